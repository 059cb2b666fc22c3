/*
 * Derives the keying material for one TLS connection state and applies the record-layer
 * cryptography on top of the inherited State. genMasterSecret turns the pre-master secret and both
 * randoms into sp.masterSecret. setCipherParams then expands that secret into MAC secrets, keys
 * and IVs, builds the encrypt and decrypt ciphers and picks md, so it must run after
 * genMasterSecret and before encrypt, decrypt or genRecordLayerMAC. genFinished, key derivation
 * and master-secret generation all go through PRF, which XORs an MD5-based Phash stream with a
 * SHA-1-based one; Phash in turn chains calls to HMAC.
 */
package com.zalnoren.mbs.impl.services.ssl.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements the TLS state
 */
public class TLSState extends State implements Constants {
    /**
     * One generator shared by every instance; encrypt draws from it for the random first block it
     * prepends to CBC records.
     */
    public static final Random RANDOM = new SecureRandom();

    private static final int MAX_LENGTH = 64;

    /**
     * Constructs a TLS states pair
     *
     * @param config the source of some config for the state
     * @param log    the log object
     */
    public TLSState(Config config, Log log) {
        super(config, log);
    }

    /**
     * Constructs a TLS states pair
     *
     * @param sp the negotiated session parameters
     * @param config the source of some config for the state
     * @param log the log object
     */
    public TLSState(SessionParams sp, Config config, Log log) {
        super(sp, config, log);
    }

    /**
     * Constructs a TLS states pair
     * with user defined MessageDigest instances
     * @param mdMD5  an instance of MD5 MessageDigest
     * @param mdSHA1 an instance of SHA-1 MessageDigest
     * @param config the source of some config for the state
     */
    public TLSState(final MessageDigest mdMD5, final MessageDigest mdSHA1,
                    Config config) {
        super(mdMD5, mdSHA1, config);
    }

    /**
     * Constructs a TLS states pair
     * with user defined MessageDigest instances
     *
     * @param sp     the negotiated session parameters
     * @param mdMD5  an instance of MD5 MessageDigest
     * @param mdSHA1 an instance of SHA-1 MessageDigest
     * @param config the source of some config for the state
     */
    public TLSState(final SessionParams sp, final MessageDigest mdMD5,
                    final MessageDigest mdSHA1, Config config) {
        super(sp, mdMD5, mdSHA1, config);
    }

    /**
     * Generates master secret
     * @param pms Pre-Master Secret
     */
    public void genMasterSecret(byte[] pms) {
        // The master-secret seed puts the client random first, which is the reverse of the
        // key-expansion seed built in setCipherParams.
        byte[] seed   = new byte[clientRandom.length + serverRandom.length];
        
        int offset = 0;
        
        System.arraycopy(clientRandom, 0, seed, offset, clientRandom.length);
        offset += clientRandom.length;
        System.arraycopy(serverRandom, 0, seed, offset, serverRandom.length);
        
        // The output is always 48 bytes, whatever the pre-master secret's length, because PRF only
        // splits the secret into halves and never uses its length for the output size.
        sp.masterSecret = PRF(pms, MS, seed, 48);
    }

    /**
     * Sets cipher parameters after handshake protocol completes
     *
     * @param isServer true if the local side is the server
     */
    public void setCipherParams(boolean isServer) throws SecureSocketException {
        // The key block holds two copies each of the MAC secret, the key and the IV. For example,
        // hashSize 20, keyMaterial 16 and ivSize 16 give 2*(20+16+16) = 104 bytes.
        int totalKeyBlockSize =
            2*(sp.cipherSpec.hashSize + sp.cipherSpec.keyMaterial +
            sp.cipherSpec.ivSize);
        // Key expansion seeds with the server random followed by the client random.
        byte[] seed = new byte[serverRandom.length + clientRandom.length];
        System.arraycopy(serverRandom,  0, seed, 0, serverRandom.length);
        System.arraycopy(clientRandom, 0, seed, serverRandom.length,
                         clientRandom.length);

        byte[] keyBlock = PRF(sp.masterSecret, KE, seed,
                              totalKeyBlockSize);
        
        int offset = 0;
        
        // The key block is sliced in order as client MAC, server MAC, client key, server key, then
        // the client IV and server IV. With the sizes above, the slices start at offsets 0, 20, 40
        // and 56, and the IVs at 72 and 88.
        byte[] staticWriteMACSecretC =
            new byte[sp.cipherSpec.hashSize];
        System.arraycopy(keyBlock, offset, staticWriteMACSecretC, 0,
                         sp.cipherSpec.hashSize);
        offset += sp.cipherSpec.hashSize;

        byte[] staticWriteMACSecretS =
            new byte[sp.cipherSpec.hashSize];
        System.arraycopy(keyBlock, offset, staticWriteMACSecretS, 0,
                         sp.cipherSpec.hashSize);
        offset += sp.cipherSpec.hashSize;

        byte[] staticWriteKeyC =
            new byte[sp.cipherSpec.keyMaterial];
        System.arraycopy(keyBlock, offset, staticWriteKeyC, 0,
                         sp.cipherSpec.keyMaterial);
        offset += sp.cipherSpec.keyMaterial;

        byte[] staticWriteKeyS =
            new byte[sp.cipherSpec.keyMaterial];
        System.arraycopy(keyBlock, offset, staticWriteKeyS, 0,
                         sp.cipherSpec.keyMaterial);
        offset += sp.cipherSpec.keyMaterial;

        if (sp.cipherSpec.isExportable) {
            // Exportable suites expand the write keys with client random
            // first and take the IVs from a separate block
            System.arraycopy(clientRandom, 0, seed, 0, clientRandom.length);
            System.arraycopy(serverRandom, 0, seed, clientRandom.length,
                             serverRandom.length);
            // Each short write key becomes the PRF secret, and the result has expandedKeyMaterial
            // bytes.
            staticWriteKeyC = PRF(staticWriteKeyC, CWK, seed,
                                  sp.cipherSpec.expandedKeyMaterial);
            staticWriteKeyS = PRF(staticWriteKeyS, SWK, seed,
                                  sp.cipherSpec.expandedKeyMaterial);
            // With an empty secret, PRF computes sLength = (0+1)/2 = 0, so both halves are empty
            // and HMAC pads the key to 64 zero bytes.
            keyBlock = PRF(new byte[0], IVB, seed, 2 * sp.cipherSpec.ivSize);
            // offset is reset because the IVs are now read from the start of the fresh IV block,
            // not from the tail of the key block.
            offset = 0;
        }
        
        byte[] IVC =
            new byte[sp.cipherSpec.ivSize];
        byte[] IVS =
            new byte[sp.cipherSpec.ivSize];
        System.arraycopy(keyBlock, offset, IVC, 0, sp.cipherSpec.ivSize);
        System.arraycopy(keyBlock, offset + sp.cipherSpec.ivSize, IVS, 0,
                         sp.cipherSpec.ivSize);
        
        // The "personal" values protect what this side writes, so a server uses the server-write
        // secret and a client uses the client-write secret; the "correspondent" values check what
        // the peer sent.
        personalWriteMACSecret       =
            (isServer) ? staticWriteMACSecretS : staticWriteMACSecretC;
        correspondentWriteMACSecret  =
            (isServer) ? staticWriteMACSecretC : staticWriteMACSecretS;
        
        String cipherAlgName = null;
        String provider = null;
        try {
            switch (sp.cipherSpec.bulkCipherAlgorithm) {
                case CipherSpec.NULL:
                    break;
                case CipherSpec.RC4:
                case CipherSpec.RC4_40:
                case CipherSpec.RC4_128:
                    cipherAlgName = "RC4";
                    provider = config.rc4Provider;
                    // RC4 is a stream cipher, so no IV is built for it; the later IvParameterSpec
                    // creation is skipped for "RC4".
                    IVS = null;
                    IVC = null;
                    break;
                case CipherSpec.DES40_CBC:
                case CipherSpec.DES_CBC:
                    cipherAlgName = "DES/CBC/NoPadding";
                    provider = config.desProvider;
                    break;
                case CipherSpec.TDES_EDE_CBC:
                    cipherAlgName = "DESede/CBC/NoPadding";
                    provider = config.des3Provider;
                    break;
                case CipherSpec.AES_128_CBC:
                case CipherSpec.AES_256_CBC:
                    cipherAlgName = "AES/CBC/NoPadding";
                    provider = config.aesProvider;
                    break;
                default:
                    if (log.debug) {
                        log.debug("No such cipher!");
                    }
                    throw new SecureSocketException("Unsupported cipher '"
                        + sp.cipherSpec.bulkCipherAlgorithm + "!",
                        INTERNAL_ERROR, FATAL,
                        true);
            }
            if (cipherAlgName != null) {
                // The key algorithm is the part before the first slash. "DESede/CBC/NoPadding"
                // gives "DESede", and "RC4" has no slash, so the whole string is used.
                int pos = cipherAlgName.indexOf('/');
                if (pos == -1) pos = cipherAlgName.length();
                String cipherKeyAlg = cipherAlgName.substring(0, pos);
                // When providerAllCrypt is set, it overrides the provider chosen for the specific
                // cipher.
                if(config.providerAllCrypt != null)
                    provider = config.providerAllCrypt;
                personalKey = new SecretKeySpec((isServer) ?
                                                staticWriteKeyS : staticWriteKeyC,
                                                cipherKeyAlg);
                if (!cipherAlgName.equals("RC4")) {
                    personalIVParam = new IvParameterSpec((isServer) ?
                            IVS : IVC);
                }

                // The transformation name is passed through config.getCipherAlgName before the
                // cipher is obtained.
                encryptCipher = Util.getCustomCipher(config.getCipherAlgName(cipherAlgName),
                        provider, log, " for Encrypt Cipher.");
                encryptCipher.init(Cipher.ENCRYPT_MODE, personalKey,
                                   personalIVParam);
                correspondentKey = new SecretKeySpec((isServer) ?
                                                     staticWriteKeyC : staticWriteKeyS,
                                                     cipherKeyAlg);
                if (!cipherAlgName.equals("RC4")) {
                    correspondentIVParam = new IvParameterSpec((isServer) ?
                        IVC : IVS);
                }

                decryptCipher =  Util.getCustomCipher(config.getCipherAlgName(cipherAlgName),
                        provider, log, " for Decrypt Cipher.");
                
                decryptCipher.init(Cipher.DECRYPT_MODE, correspondentKey,
                                   correspondentIVParam);
            }
            // This switch chooses the digest for record MACs. Any macAlgorithm other than MD5 or
            // SHA leaves md unchanged, and genRecordLayerMAC returns an empty MAC while md is
            // null.
            switch (sp.cipherSpec.macAlgorithm) {
                case CipherSpec.MD5:
                    md = md5;
                    break;
                case CipherSpec.SHA:
                    md = sha1;
                    break;
            }
        } catch (Exception e) {
            if (log.errors) {
                log.debug(e);
            }
            throw new SecureSocketException(INTERNAL_ERROR, FATAL, true, e);
        }
    }
    
    /**
     * Generates finished data passed on Finished msg. creation
     *
     * @param handshakeMsgs Handshake message so far
     * @param pss           prf Seed
     * @return resulting finished data passed on Finished msg. creation
     */
    public byte[] genFinished(byte[] handshakeMsgs, byte[] pss) {
        
        // The buffer holds a 4-byte handshake header followed by 12 bytes of verify data.
        byte[] data = new byte [16];
        
        byte[] md5Digest  =  digest(md5, handshakeMsgs);
        byte[] sha1Digest = digest(sha1, handshakeMsgs);
        
        // The PRF seed is the MD5 digest (16 bytes) followed by the SHA-1 digest (20 bytes), 36
        // bytes in all.
        byte[] digests = new byte[md5Digest.length + sha1Digest.length];
        
        int offset = 0;
        System.arraycopy(md5Digest, 0, digests, offset, md5Digest.length);
        offset += md5Digest.length;
        System.arraycopy(sha1Digest, 0, digests, offset, sha1Digest.length);
        
        // The header is the FINISHED type and then a three-byte big-endian length of 12.
        data[0] = FINISHED;
        data[1] = data[2] = 0;
        data[3] = 12;           //Length of the verify data = 12
        
        // pss is used as the PRF label, so the caller picks it to select which side's verify data
        // is produced.
        System.arraycopy(PRF(sp.masterSecret, pss, digests, 12), 0,
              data, 4, 12);
        
        return data;
    }

    protected byte[] genRecordLayerMAC(byte type,
                                       byte[] fragment,
                                       int off,
                                       int length,
                                       byte[] secret,
                                       long sequenceNumber) {
        if (sp.cipherSpec.macAlgorithm == CipherSpec.NA || md == null) {
            return new byte[0];
        }

        // The 13 header bytes are 8 for the sequence number, 1 for the type, 2 for the version and
        // 2 for the length, and the fragment follows them.
        byte[] data = new byte[13 + length];

        int offset = 0;

       

        // The sequence number is written big-endian. The unsigned shifts keep the sign bit from
        // leaking into the high bytes.
        data[offset++] = (byte) (sequenceNumber >>> 56);
        data[offset++] = (byte) (sequenceNumber >>> 48);
        data[offset++] = (byte) (sequenceNumber >>> 40);
        data[offset++] = (byte) (sequenceNumber >>> 32);
        data[offset++] = (byte) (sequenceNumber >>> 24);
        data[offset++] = (byte) (sequenceNumber >>> 16);
        data[offset++] = (byte) (sequenceNumber >>>  8);
        data[offset++] = (byte)  sequenceNumber;
        data[offset++] = type;
        data[offset++] = protocolVersion[0];
        data[offset++] = protocolVersion[1];
        // Only the low 16 bits of length are encoded, so any length over 65535 would be written
        // truncated.
        data[offset++] = (byte) (length >>> 8);
        data[offset++] = (byte) length;
        System.arraycopy(fragment, off, data, offset, length);

        byte[] result;
        // Access is synchronized on md because HMAC runs several digest calls on this shared,
        // stateful MessageDigest, and calls that interleave on it would corrupt the result.
        synchronized(md){
            result = HMAC(secret, data, md);
        }
        return result;
    }

    /**
     * Invokes PRF function defined in the TLS protocol document
     *
     * @param secret the secret for the pseudorandom algorithm
     * @param label  the label for the pseudorandom algorithm
     * @param seed   the seed for the pseudorandom algorithm
     * @param length the length for the pseudorandom algorithm
     * @return a <code>byte[]</code>
     */
    private synchronized byte[] PRF(byte[] secret, byte[] label, byte[] seed,
                                    int length) { 
        // For an odd length the halves share the middle byte. A 47-byte secret gives sLength 24,
        // so s1 is bytes 0..23 and s2 is bytes 23..46.
        int sLength = (secret.length + 1) / 2;
        byte[] s1 = new byte[sLength], s2 = new byte[sLength];
        byte[] labelAndSeed = new byte[label.length + seed.length];
        System.arraycopy(label, 0, labelAndSeed, 0, label.length);
        System.arraycopy(seed, 0, labelAndSeed, label.length, seed.length);
        System.arraycopy(secret, 0, s1, 0, sLength);
        System.arraycopy(secret, secret.length - sLength, s2, 0, sLength);
        // Both Phash outputs are exactly length bytes, so xor's size check passes and the SHA-1
        // stream is folded into result in place.
        byte[] result = Phash(s1, labelAndSeed, length, md5);
        xor(result, Phash(s2, labelAndSeed, length, sha1));
        return result;
    }

    private byte[] Phash(byte[] secret, byte[] seed, int length,
                         MessageDigest md) {
                
        // A starts as HMAC(secret, seed). Each round emits HMAC(secret, A||seed), and A then
        // advances to HMAC(secret, A). The new A overwrites the front of next, which works because
        // A's length is fixed for a given digest.
        byte[] result = new byte[length];
        byte[] A = HMAC(secret, seed, md);
        byte[] next = new byte[A.length + seed.length];
        System.arraycopy(A, 0, next, 0, A.length);
        System.arraycopy(seed, 0, next, A.length, seed.length);
        int left = length;
        while (left > 0) {
            byte[] current = HMAC(secret, next, md);
            int length2 = current.length;
            // The last block is truncated to the bytes still needed. For 48 bytes, SHA-1 (20-byte
            // blocks) copies 20, then 20, then 8, and MD5 (16-byte blocks) copies exactly three
            // full blocks.
            if (left <= length2) {
                System.arraycopy(current, 0, result, result.length - left,
                        left);
                    break;
                }
                System.arraycopy(current, 0, result, result.length - left,
                    length2);
                left -= length2;
                // The next A is computed only when more output is still needed, because the break
                // above exits before this point.
                A = HMAC(secret, A, md);
                System.arraycopy(A, 0, next, 0, A.length);
            }
            return result;
        }

        private byte[] HMAC(byte[] key, byte[] data, MessageDigest md) {
            // padding = 'opad' or 'ipad' constants of predefined length
            // 64 bytes - the HMAC block size
            final int RECOMMENDEDSIZE = 64;

            // Keys longer than the 64-byte block are first replaced by their digest; shorter keys
            // are zero-filled up to 64 bytes.
            if (key.length > RECOMMENDEDSIZE && md != null) {
                key = digest(md, key);
            }

            byte padding[] = new byte[RECOMMENDEDSIZE];

            System.arraycopy(key, 0, padding, 0, key.length);
            for (int i = key.length; i < RECOMMENDEDSIZE; i++) {
                padding[i] = (byte) 0x0;
            }
            
            for (int i = 0; i < padding.length; i++) {
                // This gives the key XOR 0x36 (ipad), the prefix of the inner hash.
                padding[i] ^= (byte) 0x36; // xor with '00110110'
            }

            // append data
            byte[] inner = new byte[padding.length + data.length];
            System.arraycopy(padding, 0, inner, 0, padding.length);
            System.arraycopy(data, 0, inner, padding.length, data.length);
            inner = (md != null) ? digest(md, inner) : inner;

            // 0x36 ^ 0x6A = 0x5C, so this second XOR turns the ipad bytes into key XOR 0x5C (opad)
            // without re-reading the key.
            for (int i = 0; i < padding.length; i++) {
                // change xor with '01101010'
                padding[i] ^= (byte) 0x6A;
            }

            // outer = padding + inner
            byte[] outer = new byte[inner.length + padding.length];
            System.arraycopy(padding, 0, outer, 0, padding.length);
            System.arraycopy(inner, 0, outer, padding.length, inner.length);
                        
            
            // The outer hash covers opad followed by the inner digest. If md is null, the plain
            // concatenation is returned instead.
            return (md != null) ? digest(md, outer) : outer;
        }

        /**
         * Makes xor operation on to equal size arrays.
         *
         * @param a the first array
         * @param b the second array
         */
        private static void xor(byte[] a, byte[] b) {
            // The first array is modified in place, and arrays of different lengths are rejected
            // with a RuntimeException.
            if (a.length != b.length) {
                throw new RuntimeException("xor arguments have diferent" +
                    " sizes.");
            }
            for (int i = 0; i < a.length; i++) {
                a[i] ^= b[i];
            }
        }

        /**
         * Context depended implementation. It uses specific cipher algorithm.
         *
         * @param data <code>byte[]</code> The data to be encrypted
         * @return <code>byte[]</code> The encrypted data
         */
        protected byte[] encrypt(byte[] data) {
            // With NULL the record passes through unchanged. RC4 uses update, so the cipher's
            // keystream position carries across records.
            try {
                switch (sp.cipherSpec.bulkCipherAlgorithm) {
                    case CipherSpec.NULL:
                        return data;
                    case CipherSpec.RC4:
                    case CipherSpec.RC4_40:
                    case CipherSpec.RC4_128:
                        return encryptCipher.update(data);
                    case CipherSpec.DES:
                    case CipherSpec.DES40_CBC:
                    case CipherSpec.DES_CBC:
                    case CipherSpec.TDES_EDE_CBC:
                        // For version bytes 3,2, every cipher except plain DES gets one random
                        // cipher-block-sized block prepended ahead of the data.
                        int paddingLenght = 0;
                        if(sp.cipherSpec.bulkCipherAlgorithm != CipherSpec.DES
                                && protocolVersion[0] == 3 && protocolVersion[1] ==  2){
                            paddingLenght = encryptCipher.getBlockSize();
                        }
                        //padding length
                        int padding = 7 - (7 & data.length);
                        // This padding makes data + padding + 1 a multiple of 8. For example, 21
                        // bytes give 7 - 5 = 2 and a total of 24, and 24 bytes give a padding of 7
                        // and a total of 32.
                        byte pad = (byte) padding;
                        byte[] extendedData = new byte[paddingLenght + data.length
                                                + padding + 1];
                        if(paddingLenght > 0){
                            byte[] b = new byte[paddingLenght];
                            RANDOM.nextBytes(b);
                            System.arraycopy(b, 0, extendedData, 0, b.length);
                        }
                        System.arraycopy(data, 0, extendedData, paddingLenght, data.length);
                        // padding bytes and the padding length byte
                        int i = padding + 2;
                        // i starts at padding+2 and is pre-decremented, so the last padding+1
                        // bytes, including the final length byte, all hold the value padding. With
                        // padding 2, the last three bytes are set to 2.
                        while (--i > 0) {
                            extendedData[extendedData.length - i] = pad;
                        }
                        return encryptCipher.update(extendedData);

                    case CipherSpec.AES_128_CBC:
                    case CipherSpec.AES_256_CBC:
                        
                        int extra = 0;
                        if(protocolVersion[0] == 3 && protocolVersion[1] ==  2){
                            extra = encryptCipher.getBlockSize();
                        }
                        
                        // This is the same scheme with a 16-byte block. For example, 30 bytes give
                        // 15 - 14 = 1 and a total of 32.
                        int pad_2 = 15 - (15 & data.length);
                        byte pad_3 = (byte) pad_2;
                        byte[] data_padded = new byte[extra + data.length + pad_2
                                                   + 1];
                        
                        if(extra > 0){
                            byte[] randomIV = new byte[extra];
                            RANDOM.nextBytes(randomIV);
                            System.arraycopy(randomIV, 0, data_padded, 0, randomIV.length);
                        }
                        System.arraycopy(data, 0, data_padded, extra, data.length);
                        // padding bytes and the padding length byte
                        int i_2 = pad_2 + 2;
                        while (--i_2 > 0) {
                            data_padded[data_padded.length - i_2] = pad_3;
                        }
                        
                        return encryptCipher.update(data_padded);
                }
            } catch (NullPointerException npe){
                return data;
            }catch (Exception e) {
                if (log.errors) {
                    log.debug(e);
                }
            }
            return null;
        }

        /**
         * Context depended implementation. It uses specific cipher algorithm.
         *
         * @param data <code>byte[]</code> The data to be decrypted
         * @return <code>byte[]</code> The decrypted data
         */
        protected byte[] decrypt(byte[] data) {
            // Each branch mirrors encrypt: NULL returns the data unchanged and RC4 decrypts in
            // stream order.
            switch (sp.cipherSpec.bulkCipherAlgorithm) {
                case CipherSpec.NULL:
                    return data;
                case CipherSpec.RC4:
                case CipherSpec.RC4_40:
                case CipherSpec.RC4_128:
                    try {
                        return decryptCipher.update(data);
                    } catch (NullPointerException npe){
                        return data;
                    }catch (Exception e) {
                        if (log.errors) {
                            log.debug(e);
                        }
                    }
                    break;
                case CipherSpec.DES:
                case CipherSpec.DES40_CBC:
                case CipherSpec.DES_CBC:
                case CipherSpec.TDES_EDE_CBC:
                case CipherSpec.AES_128_CBC:
                case CipherSpec.AES_256_CBC:
                    try{
                        byte[] receivedData = decryptCipher.update(data);
                        int paddingLenght = 0;
                        // The prefix-block rule matches encrypt, so the leading random block is
                        // dropped for the same versions and ciphers that added it.
                        if(sp.cipherSpec.bulkCipherAlgorithm != CipherSpec.DES
                                && protocolVersion[0] == 3 && protocolVersion[1] ==  2){
                            paddingLenght = decryptCipher.getBlockSize();
                        }

                        // The last plaintext byte gives the padding count, and that many bytes
                        // plus the length byte and the prefix block are removed. For example, 32
                        // AES bytes with a 16-byte prefix and a last byte of 1 leave 32 - 1 - 1 -
                        // 16 = 14 bytes, copied from offset 16.
                        byte[] decrdata = new byte[receivedData.length
                                                   - (receivedData[receivedData.length - 1] & 0xFF) - 1 - paddingLenght]; //padding + last byte;
                        
                        System.arraycopy(receivedData, paddingLenght, decrdata, 0, decrdata.length);
                        return decrdata;
                    }catch (NullPointerException npe){
                        return data;
                    }catch (Exception e) {
                        if (log.errors) {
                            log.debug(e);
                        }
                    }    
            }
            // The method reaches this point after a logged RC4 or CBC failure, or for an algorithm
            // with no case above, and returns null.
            return null;
        }

    }
