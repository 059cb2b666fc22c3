/*
 * Implements the SSL 3.0 key schedule and MACs on top of the md5 and sha1 digests, random values
 * and session params that come from State. genMasterSecret turns the pre-master secret into the
 * 48-byte sp.masterSecret. setCipherParams then expands that secret into MAC secrets, keys and
 * IVs, builds this side's encrypt and decrypt ciphers and picks the record MAC digest md.
 * genFinished, sign and genRecordLayerMAC all use the nested pad1/pad2 hash over the master secret
 * or a write MAC secret. The shared digests are fed salts and secrets before the helper
 * digest(...) finishes each hash, so any bytes already pending in them would be mixed into the
 * result.
 */
package com.zalnoren.mbs.impl.services.ssl.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SSL30State extends State implements Constants{

  /**
   * SSL 3.0 MAC pads: 0x36 (inner) and 0x5C (outer), 48 bytes for MD5 and 40 for SHA; they are
   * filled once in the static block and only read afterwards.
   */
  private static byte[] pad1MD5   = new byte[48];
  private static byte[] pad2MD5   = new byte[48];
  private static byte[] pad1SHA   = new byte[40];
  private static byte[] pad2SHA   = new byte[40];

  static {

    for (int i = 0; i < 48; i++) {
      pad1MD5[i] = 0x36;
      pad2MD5[i] = 0x5C;
    }

    for (int i = 0; i < 40; i++) {
      pad1SHA[i] = 0x36;
      pad2SHA[i] = 0x5C;
    }
  }

  public SSL30State(Config c, Log l) {
    super(c, l);
  }

  public SSL30State(MessageDigest md5, MessageDigest sha1, Config c) {
    super(md5, sha1, c);
  }

  public SSL30State(SessionParams sp, MessageDigest md5, MessageDigest sha1, Config c) {
    super(sp, md5, sha1, c);
  }

  /**
   * Builds three 16-byte rounds, each MD5(preMaster + SHA(salt + preMaster + clientRandom +
   * serverRandom)), with salts 'A', 'BB', 'CCC', giving the 48-byte master secret that is stored
   * in sp.
   */
  public void genMasterSecret(byte[] preMasterSecret) {
    // The input is laid out as preMasterSecret, clientRandom, serverRandom; a 48-byte pre-master
    // and two 32-byte randoms give 112 bytes.
    byte[] hashValue = new byte[preMasterSecret.length + clientRandom.length + serverRandom.length];
    int pos = 0;
    System.arraycopy(preMasterSecret, 0, hashValue, pos, preMasterSecret.length);
    pos = pos + preMasterSecret.length;
    System.arraycopy(clientRandom, 0, hashValue, pos, clientRandom.length);
    pos = pos + clientRandom.length;
    System.arraycopy(serverRandom, 0, hashValue, pos, serverRandom.length);
    byte[] masterSecret = new byte[48];
    // The salt goes into sha1 first and the pre-master into md5 first, so the inner SHA and the
    // outer MD5 each see their prefix before digest(...) adds the rest.
    sha1.update((byte)65);
    md5.update(preMasterSecret);
    System.arraycopy(digest(md5, digest(sha1, hashValue)), 0, masterSecret, 0, 16);

    sha1.update((byte)66);
    sha1.update((byte)66);
    md5.update(preMasterSecret);
    System.arraycopy(digest(md5, digest(sha1, hashValue)), 0, masterSecret, 16, 16);
    
    sha1.update((byte)67);
    sha1.update((byte)67);
    sha1.update((byte)67);
    md5.update(preMasterSecret);
    System.arraycopy(digest(md5, digest(sha1, hashValue)), 0, masterSecret, 32, 16);
    sp.masterSecret = masterSecret;
  }

  /**
   * Builds a 40-byte Finished handshake message: a 4-byte header, then the 16-byte MD5 part and
   * the 20-byte SHA part.
   */
  public byte[] genFinished(byte[] sender, byte[] mesHash) {
    byte[] finished = new byte[40];
    finished[0] = FINISHED;
    finished[1] = 0x00;
    finished[2] = 0x00;
    // The 24-bit body length is 0x000024 = 36, which is 16 + 20.
    finished[3] = 0x24;
    System.arraycopy(finishedPartHash(md5, sender, sp.masterSecret, mesHash), 0, finished, 4, 16);
    System.arraycopy(finishedPartHash(sha1, sender, sp.masterSecret, mesHash), 0, finished, 20, 20);
    return finished;
  }

  public void setCipherParams(boolean isServer) throws SecureSocketException {

    // Both directions need a MAC secret, a key and an IV, hence the doubling; for example hashSize
    // 20, keyMaterial 16 and ivSize 0 give (20+16+0)*2 = 72 bytes.
    int keyBlockSize = (sp.cipherSpec.hashSize + sp.cipherSpec.keyMaterial + sp.cipherSpec.ivSize)<<1;
    byte[] keyBlock = new byte[keyBlockSize];

    // each 16-byte block is salted with 'A', 'BB', 'CCC', ...
    try {
      // For 72 bytes the loop runs at i = 0, 16, 32, 48 and 64, and the last pass copies only 8
      // bytes; at i = 16 the inner loop feeds 'B' (0x42) twice.
      for (int i = 0; i < keyBlockSize; i += 16) {
        for (int j = 0; j < ((i >>> 4) + 1); j++)
          sha1.update((byte)(0x41 + i/16));
        System.arraycopy(keyBlockPart(sha1), 0, keyBlock, i, (16 <= (keyBlockSize - i) ? 16 : (keyBlockSize - i)));
      }
    } catch (Exception e) {
      if (log.errors)log.debug(e);
    }

    int startPos = 0;

    // The key block is sliced in this order: client MAC secret, server MAC secret, client key,
    // server key, then, for non-export suites, client IV and server IV.
    byte[] clientWriteHMAC = new byte[sp.cipherSpec.hashSize];
    System.arraycopy(keyBlock, startPos, clientWriteHMAC,0, sp.cipherSpec.hashSize);
    startPos += sp.cipherSpec.hashSize;

    byte[] serverWriteHMAC = new byte[sp.cipherSpec.hashSize];
    System.arraycopy(keyBlock, startPos, serverWriteHMAC,0, sp.cipherSpec.hashSize);
    startPos += sp.cipherSpec.hashSize;

    byte[] clientWriteKey = new byte[sp.cipherSpec.keyMaterial];
    System.arraycopy(keyBlock, startPos, clientWriteKey,0, sp.cipherSpec.keyMaterial);
    startPos += sp.cipherSpec.keyMaterial;

    byte[] serverWriteKey = new byte[sp.cipherSpec.keyMaterial];
    System.arraycopy(keyBlock, startPos, serverWriteKey,0, sp.cipherSpec.keyMaterial);
    startPos += sp.cipherSpec.keyMaterial;

    // Export suites replace each write key with MD5(key + own random + other random), client first
    // for the client key and server first for the server key, truncated to expandedKeyMaterial,
    // which must not exceed MD5's 16 bytes.
    if (sp.cipherSpec.isExportable) {

      md5.update(clientWriteKey);
      md5.update(clientRandom);

      byte[] temp = new byte[sp.cipherSpec.expandedKeyMaterial];
      System.arraycopy(digest(md5, serverRandom), 0,temp, 0, temp.length);
      clientWriteKey = temp;

      md5.update(serverWriteKey);
      md5.update(serverRandom);
      temp = new byte[sp.cipherSpec.expandedKeyMaterial];
      System.arraycopy(digest(md5, clientRandom), 0,temp, 0, temp.length);
      serverWriteKey = temp;
    }

    byte[] clientWriteIV = new byte[sp.cipherSpec.ivSize];
    byte[] serverWriteIV = new byte[sp.cipherSpec.ivSize];

    // Export IVs come from MD5 over the two randoms, not from the key block: clientRandom then
    // serverRandom for the client, and the reverse for the server.
    if (sp.cipherSpec.isExportable) {
      md5.update(clientRandom);
      byte[] temp = new byte[sp.cipherSpec.ivSize];
      System.arraycopy(digest(md5, serverRandom), 0, temp, 0, sp.cipherSpec.ivSize);
      clientWriteIV = temp;
      md5.update(serverRandom);
      temp = new byte[sp.cipherSpec.ivSize];
      System.arraycopy(digest(md5, clientRandom), 0, temp, 0, sp.cipherSpec.ivSize);
      serverWriteIV = temp;
    } else {
      System.arraycopy(keyBlock, startPos, clientWriteIV, 0, sp.cipherSpec.ivSize);
      startPos += sp.cipherSpec.ivSize;
      System.arraycopy(keyBlock, startPos, serverWriteIV, 0, sp.cipherSpec.ivSize);
    }
    // "Personal" is this side's outgoing direction, so a server signs with the server MAC secret
    // and checks the client's records with the client MAC secret.
    if (isServer) {
      personalWriteMACSecret = serverWriteHMAC;
      correspondentWriteMACSecret = clientWriteHMAC;
    } else {
      personalWriteMACSecret = clientWriteHMAC;
      correspondentWriteMACSecret = serverWriteHMAC;
    }
    try {

      String xform = null;
      String algorithm = null;
      String crypt = null;
      // A NULL cipher leaves xform null, so no Cipher objects are built; an unknown cipher throws,
      // and the catch below rewraps it with the original as nested.
      switch (sp.cipherSpec.bulkCipherAlgorithm) {
        case CipherSpec.NULL:
          break;
        case CipherSpec.RC4:
        case CipherSpec.RC4_40:
        case CipherSpec.RC4_128:
          xform = "RC4";
          // RC4 is a stream cipher, so its IVs are dropped and no IvParameterSpec is built for it
          // further down.
          clientWriteIV = null;
          serverWriteIV = null;
          crypt = config.rc4Provider;
          break;
        case CipherSpec.DES:
        case CipherSpec.DES40_CBC:
        case CipherSpec.DES_CBC:
          xform = "DES/CBC/NoPadding";
          crypt = config.desProvider;
          break;
        case CipherSpec.TDES_EDE_CBC:
          xform = "DESede/CBC/NoPadding";
          crypt = config.des3Provider;
          break;
        case CipherSpec.AES_128_CBC:
        case CipherSpec.AES_256_CBC:
          xform = "AES/CBC/NoPadding";
          crypt = config.aesProvider;
          break;
        default:
          if (log.debug)log.debug("No such cipher!");
          throw new SecureSocketException("Unsupported cipher '" +
            sp.cipherSpec.bulkCipherAlgorithm + "!",
            INTERNAL_ERROR,
            FATAL, true);
      }
      if (xform != null) {
        // The key algorithm is the text before the first '/': "DESede/CBC/NoPadding" gives
        // "DESede", and "RC4", which has no '/', is used whole.
        int comma = xform.indexOf('/');
        if (comma == -1) {
          comma = xform.length();
        }
        algorithm = xform.substring(0, comma);
        // When a single provider is configured for all ciphers, it overrides the per-algorithm
        // provider chosen above.
        if (config.providerAllCrypt!=null){
            crypt = config.providerAllCrypt;
        }
        personalKey = new SecretKeySpec(isServer ? serverWriteKey : clientWriteKey, algorithm);
        if (!xform.equals("RC4"))
          personalIVParam = new IvParameterSpec(isServer ? serverWriteIV : clientWriteIV);
        encryptCipher = Util.getCustomCipher(config.getCipherAlgName(xform),crypt,log, " for Encrypt Cipher.");
        encryptCipher.init(Cipher.ENCRYPT_MODE, personalKey, personalIVParam);
        correspondentKey = new SecretKeySpec(isServer ? clientWriteKey : serverWriteKey, algorithm);
        if (!xform.equals("RC4"))
          correspondentIVParam = new IvParameterSpec(isServer ? clientWriteIV : serverWriteIV);
        decryptCipher = Util.getCustomCipher(config.getCipherAlgName(xform),crypt,log, " for Decrypt Cipher.");
        decryptCipher.init(Cipher.DECRYPT_MODE, correspondentKey, correspondentIVParam);
      }
      // For any other MAC algorithm (such as NA), md keeps its previous value; genRecordLayerMAC
      // returns before using md in that case.
      switch (sp.cipherSpec.macAlgorithm) {
        case CipherSpec.MD5:
          md = md5;
          break;
        case CipherSpec.SHA:
          md = sha1;
          break;
        default:
          break;
      }
    } catch (Exception e) {
      if (log.errors)log.debug(e);
      throw new SecureSocketException(INTERNAL_ERROR, FATAL, true, e);
    }
  }

  /**
   * Computes hash(masterSecret + pad2 + hash(sender + mesHash + masterSecret + pad1)) with the
   * given digest; the pads are chosen by the digest's algorithm name, so any digest not named
   * "MD5" gets the 40-byte SHA pads.
   */
  private byte[] finishedPartHash(MessageDigest dig, byte[] sender, byte[] masterSecret, byte[] mesHash) {
    byte[] pad1 = dig.getAlgorithm().equals("MD5") ? pad1MD5 : pad1SHA;
    byte[] pad2 = dig.getAlgorithm().equals("MD5") ? pad2MD5 : pad2SHA;
    dig.update(sender);
    dig.update(mesHash);
    dig.update(masterSecret);
    byte[] aux = digest(dig, pad1);
    dig.update(masterSecret);
    dig.update(pad2);
    return digest(dig, aux);
  }

  /**
   * Computes the SSL 3.0 record MAC: inner hash over secret, pad1, the 8-byte sequence number,
   * content type, 2-byte length and the record bytes, then an outer hash over secret, pad2 and the
   * inner hash.
   */
  protected byte[] genRecordLayerMAC(byte contentType, byte[] record, int offset, int len, byte[] writeMacSecret, long sequence_number) {
    // no MAC algorithm
    if (sp.cipherSpec.macAlgorithm == CipherSpec.NA)
      return new byte[0];

    byte[] mac;
    byte[] pad1 = sp.cipherSpec.macAlgorithm == CipherSpec.MD5 ? pad1MD5 : pad1SHA;
    byte[] pad2 = sp.cipherSpec.macAlgorithm == CipherSpec.MD5 ? pad2MD5 : pad2SHA;

    // md is one of the shared digests, so the whole two-pass hash is done under its lock to keep
    // concurrent callers from interleaving updates.
    synchronized (md) {
      md.update(writeMacSecret);
      md.update(pad1);
      // The sequence number is written big-endian, most significant byte first.
      md.update((byte)(sequence_number >>> 56));
      md.update((byte)(sequence_number >>> 48));
      md.update((byte)(sequence_number >>> 40));
      md.update((byte)(sequence_number >>> 32));
      md.update((byte)(sequence_number >>> 24));
      md.update((byte)(sequence_number >>> 16));
      md.update((byte)(sequence_number >>> 8));
      md.update((byte)sequence_number);
      md.update(contentType);
      // The length takes two bytes big-endian, so a len of 300 is written as 0x01 0x2C; lengths
      // above 65535 lose their high bits.
      md.update((byte)(len >>> 8));
      md.update((byte)len);
      md.update(record, offset, len);
      byte[] hash = md.digest();
      md.update(writeMacSecret);
      md.update(pad2);
      md.update(hash);
      mac = md.digest();
    }
    return mac;
  }

  /**
   * One 16-byte key block round: MD5(masterSecret + SHA(salt + masterSecret + serverRandom +
   * clientRandom)); the caller has already fed the salt into dig.
   */
  private byte[] keyBlockPart(MessageDigest dig) {
    dig.update(sp.masterSecret);
    dig.update(serverRandom);
    md5.update(sp.masterSecret);
    byte[] digsha1 = digest(dig, clientRandom);
    return digest(md5, digsha1);
  }

  /**
   * Signs data with the same nested pad construction as Finished, but with data first: hash(master
   * + pad2 + hash(data + master + pad1)), once with MD5 and once with SHA.
   */
  public byte[] sign(byte[] data) {
    md5.update(data);
    md5.update(sp.masterSecret);
    md5.update(pad1MD5);
    byte[] innerHash = md5.digest();
    md5.update(sp.masterSecret);
    md5.update(pad2MD5);
    md5.update(innerHash);

    sha1.update(data);
    sha1.update(sp.masterSecret);
    sha1.update(pad1SHA);
    innerHash = sha1.digest();
    sha1.update(sp.masterSecret);
    sha1.update(pad2SHA);
    sha1.update(innerHash);

    // 36 bytes: the 16-byte MD5 result followed by the 20-byte SHA-1 result.
    byte[] signature = new byte[16+20];
    System.arraycopy(md5.digest(), 0, signature, 0, 16);
    System.arraycopy(sha1.digest(), 0, signature, 16, 20);
    return signature;
  }
}
