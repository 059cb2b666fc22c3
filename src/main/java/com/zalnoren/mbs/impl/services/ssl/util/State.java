package com.zalnoren.mbs.impl.services.ssl.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Record layer connection state: secrets, keys, ciphers, digests and
 * sequence numbers used to protect and read record layer fragments
 */
public abstract class State implements Constants {

	/* Log */
	public Log log;
	/** SessionParams holds the session's params */
	public SessionParams sp;


	/* protocol version */
	public byte[] protocolVersion;
	public byte[] serverRandom;
	public byte[] clientRandom;
	public byte[] personalWriteMACSecret;
	public byte[] correspondentWriteMACSecret;
	public Key personalKey;
	public Key correspondentKey;
	public IvParameterSpec personalIVParam;
	public IvParameterSpec correspondentIVParam;
	public long sequenceNumberIn = 0L;
	public long sequenceNumberOut = 0L;
	public Cipher encryptCipher;
	public Cipher decryptCipher;
	public MessageDigest md5;
	public MessageDigest sha1;
	public MessageDigest md; //the current one

	/** Configuration Parameters*/
	protected Config config;

	/**
	 * Create a new State object and initialize the needed parameters
	 */
	public State(Config config, Log log) {
		this(new SessionParams(), config, log);
	}

	/**
	 * Create a new State object and initialize the needed parameters
	 */
	public State(SessionParams sp, Config config, Log log) {
		this.sp = sp;
		this.log = log;
		this.config = config;

		try {
			md5 = Util.getCustomMD("MD5", (config.md5Provider == null ? config.providerAllCrypt : config.md5Provider), log);
			sha1 = Util.getCustomMD("SHA-1", (config.sha1Provider == null ? config.providerAllCrypt : config.sha1Provider), log);
		} catch (Exception e) {
			if (log.errors) {
				log.debug(e);
			}
		}
	}

	/**
	 *  Create a new State object and initialize the needed parameters
	 */
	public State(MessageDigest md5, MessageDigest sha1, Config config) {
		this(new SessionParams(), md5, sha1, config);
	}

	/**
	 * Create a new State object and initialize the needed parameters
	 * @param md5 object to use
	 * @param sha1 object to use
	 */
	public State(SessionParams sp, MessageDigest md5, MessageDigest sha1, Config config) {
		this.sp = sp;
		this.md5 = md5;
		this.sha1 = sha1;
		this.config = config;
	}

	/**
	 * writes the data of the given content type of the Record Layer
	 * to the given stream. The data is fragmented into 16K fragments
	 * if necessary
	 * @param contentType the type of the content
	 * @param data the data to be written
	 * @param stream the output stream on which the data is to be written
	 */
	public void write(int contentType, byte[] data, OutputStream stream) throws IOException {
		if (log.debugAll) {
			log.debug("Writing message of content type " + contentType, data);
		}
		int offset = 0;
		do {
			int fragmentLength = data.length - offset;
			if (MAX_FRAGMENT_SIZE <= fragmentLength) {
				fragmentLength = MAX_FRAGMENT_SIZE;
			}
			writeFragment(contentType, data, stream, offset, fragmentLength);
			offset += fragmentLength;
		} while (offset != data.length);
		if (log.debugAll) {
			log.debug("Message written.");
		}
	}

	/**
	 * reads data from the given stream
	 * @param stream the stream from which the data should be read
	 * @param contentType the content type of the data
	 * @return the read data
	 * @throws SecureSocketException
	 */
	public byte[] read(InputStream stream, int contentType) throws SecureSocketException {
		if (contentType == -1) {
			throw new SecureSocketException("Unexpected socket close!", CLOSE_NOTIFY, FATAL, false);
		}
		try {
			byte[] receivedFragment;
			byte[] fragmentWithoutMAC;
			receivedFragment = decrypt(readRLStruct(stream, log));
			if (log.debugAll) {
				log.debug("Read fragment of content type " + contentType);
			}
			if (md != null) {
				if (!isRecordLayerMACCorrect(receivedFragment, (receivedFragment.length - sp.cipherSpec.hashSize), contentType)) {
					throw new SecureSocketException(BAD_RECORD_MAC, FATAL, true);
				}
				if (contentType == ALERT) {
					throw new SecureSocketException(receivedFragment[1], receivedFragment[0], false);
				}
				fragmentWithoutMAC = new byte[receivedFragment.length - sp.cipherSpec.hashSize];
				System.arraycopy(receivedFragment, 0, fragmentWithoutMAC, 0, fragmentWithoutMAC.length);
				sequenceNumberIn++;

				if (log.debugAll) {
					log.debug("Message read.1", fragmentWithoutMAC);
				}
				return fragmentWithoutMAC;
			} else {
				if (contentType == ALERT) {
					throw new SecureSocketException(receivedFragment[1], receivedFragment[0], false);
				}
				if (log.debugAll) {
					log.debug("Message read.", receivedFragment);
				}
				return receivedFragment;
			}
		} catch (SecureSocketException e) {
			throw e;
		} catch (Exception e) {
			if (log.errors) {
				log.debug(e);
			}
			throw new SecureSocketException(e.getMessage(), CLOSE_NOTIFY, FATAL, false);
		}
	}

	/**
	 * generates the master secret
	 * @param premaster the premaster secret
	 */
	public abstract void genMasterSecret(byte[] premaster) throws IOException;


	/**
	 * initializes the encrypt and decrypt cipher
	 * @param client represents the client
	 */
	public abstract void setCipherParams(boolean client) throws SecureSocketException;


	/**
	 * Generates the finished message that will be sent to the other part of the handshake.
	 * @param label a string that should be used to perform some differentiation
	 * @param seed should include all hashes up till now (handshake messages)
	 * @return the finished message that should be sent to the other part of the handshake
	 */
	public abstract byte[] genFinished(byte[] label, byte[] seed);


	/**
	 * adds headers for Record Layer compatibility to the given fragment and writes
	 * the fragment in the given stream
	 * @param contentType the type of the content
	 * @param fragment the fragment to be sent
	 * @param stream the stream on which the data should be written
	 */
	public void writeRLStruct(int contentType, byte[] fragment, OutputStream stream) throws IOException {
		try {

			if (log.debugAll) {
				log.debug("Sending fragment: content type = " + contentType);
			}
			stream.write(contentType);
			stream.write(protocolVersion[0]);
			stream.write(protocolVersion[1]);
			Util.add(stream, fragment, 2);
			stream.flush();
			if (log.debugAll) {
				log.debug("Fragment sent.");
				log.debug("\t", fragment);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			if (log.errors) {
				log.debug(e);
			}
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * reads from the given stream in order to extract the content of
	 * Record Layer structure. The two version bytes and the two length
	 * bytes of the header are read first, then the content itself
	 * @param stream the stream from which the data could be read
	 * @return the content of the current fragment
	 * @throws SecureSocketException
	 */
	public static byte[] readRLStruct(InputStream stream, Log log) throws IOException, SecureSocketException {
		int length;
		byte[] content;
		byte[] tmpBuf;

		if (log.debugAll) {
			log.debug("Reading fragment ...");
		}
		tmpBuf = new byte[2];
		tmpBuf = readFully(tmpBuf, stream);
		tmpBuf = readFully(tmpBuf, stream);
		length = ((tmpBuf[0] & 0xFF) << 8) | (tmpBuf[1] & 0xFF);

		if (length > 18432) {
			throw new SecureSocketException("Record overflow! -> " + length, CLOSE_NOTIFY, FATAL, true);
		}

		content = new byte[length];
		int i = 0;
		do {
			int count = stream.read(content, i, (length - i));
			if (count == -1) {
				throw new IOException("Unexpected socket close!");
			}
			i += count;
		} while (i < length);
		if (log.debugAll) {
			log.debug("Fragment read.");
			log.debug("\t", content);
		}
		return content;
	}

	private static byte[] readFully(byte[] buf, int offset, int len, InputStream stream) throws IOException {
		int bytesRead = 0;
		do {
			bytesRead = stream.read(buf, offset, len);
			if (bytesRead == -1) {
				return buf;
			}
			offset += bytesRead;
			len -= bytesRead;
		} while (len > 0);
		return buf;
	}

	private static byte[] readFully(byte[] buf, InputStream stream) throws IOException {
		return readFully(buf, 0, buf.length, stream);
	}

	public String toString() {
		return sp == null ? "Not initialized" : sp.toString();
	}

	public static int add(byte[] src, int toOffset, byte[] dest, int prefixLen) throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
		if ((toOffset + prefixLen + src.length) > dest.length) {
			throw new ArrayIndexOutOfBoundsException(toOffset + prefixLen + src.length);
		}
		switch (prefixLen) {
			case 0:
				break;    //	do not write any length
			//   of bytes!
			case 1:    //	write length of bytes
				dest[toOffset++] = (byte) (src.length & 0xFF);
				break;    //	in 1 byte
			case 2:    //	write length of bytes
				dest[toOffset++] = (byte) (src.length >>> 8 & 0xFF);
				dest[toOffset++] = (byte) (src.length & 0xFF);
				break;    //	in 2 bytes
			default:
				throw new IllegalArgumentException("Unsupported prefLen = " + prefixLen);
		}
		System.arraycopy(src, 0, dest, toOffset, src.length);
		return toOffset + src.length;
	}


	/**
	 * generates the encrypted message digest
	 * @param contentType the type of the data that should be encrypted
	 * @param content the content that should be encrypted
	 * @param offset offset of the value that should be encrypted
	 * @param len the length of the content starting from the given offset
	 * @param macSecret MAC secret
	 * @param seqNum sequence number
	 * @return The content's digest
	 */
	protected abstract byte[] genRecordLayerMAC(byte contentType,
												byte content[],
												int offset,
												int len,
												byte macSecret[],
												long seqNum);


	/**
	 * check is MAC of this RecodLayer object is correct
	 *
	 * @return true if MAC is correct or false otherwise
	 */
	protected boolean isRecordLayerMACCorrect(byte[] data, int mesOffset, int contentType) {
		if (mesOffset < 0 || mesOffset > data.length) {
			if (log.debug) {
				log.debug("\tfor fragment", data);
			}
			return false;
		}
		byte[] digest = genRecordLayerMAC((byte) contentType, data, 0, mesOffset, correspondentWriteMACSecret, sequenceNumberIn);
		int macLength = data.length - mesOffset;
		int dif = macLength ^ digest.length;
		int count = Math.min(macLength, digest.length);
		for (int i = 0; i < count; i++) {
			dif |= data[mesOffset + i] ^ digest[i];
		}
		if (dif != 0) {
			if (log.debug) {
				log.debug("Mac error:", digest);
			}
			if (log.debug) {
				log.debug("\tfor fragment", data);
			}
			return false;
		}
		return true;
	}

	protected byte[] encrypt(byte[] plain) {
		try {
			switch (sp.cipherSpec.bulkCipherAlgorithm) {
				case CipherSpec.NULL: {
					return plain;
				}
				// stream ciphers
				case CipherSpec.RC4:
				case CipherSpec.RC4_40:
				case CipherSpec.RC4_128: {
					return encryptCipher.update(plain);
				}
				// 8-byte block ciphers
				case CipherSpec.DES:
				case CipherSpec.DES40_CBC:
				case CipherSpec.DES_CBC:
				case CipherSpec.TDES_EDE_CBC: {
					int pad_length = 8 - (plain.length & 7);      //  size of padding
					byte pad = (byte) (pad_length - 1);    //  padding byte
					byte[] padded = new byte[plain.length + pad_length];
					for (int j = padded.length - 1; j >= plain.length; j--) {
						padded[j] = pad;
					}
					System.arraycopy(plain, 0, padded, 0, plain.length);
					return encryptCipher.update(padded);
				}
				// 16-byte block ciphers
				case CipherSpec.AES_128_CBC:
				case CipherSpec.AES_256_CBC: {
					int pad_length = 15 ^ ((plain.length) & 0x0F);
					byte pad = (byte) pad_length;
					byte[] padded2 = new byte[plain.length + pad_length + 1];
					for (int j = padded2.length - 1; j >= plain.length; j--) {
						padded2[j] = pad;
					}
					System.arraycopy(plain, 0, padded2, 0, plain.length);
					return encryptCipher.update(padded2);
				}
			}//switch bulkCipherAlg
		} catch (NullPointerException n) {
			return plain;
		} catch (Exception e) {
			if (log.errors) {
				log.debug(e);
			}
			return null;
		}
		return null;
	}

	protected byte[] decrypt(byte[] crypt) throws Exception {
		try {
			switch (sp.cipherSpec.bulkCipherAlgorithm) {
				case CipherSpec.NULL: {
					return crypt;
				}
				// stream ciphers
				case CipherSpec.RC4:
				case CipherSpec.RC4_40:
				case CipherSpec.RC4_128: {
					return decryptCipher.update(crypt);
				}
				// block ciphers: strip the padding
				case CipherSpec.DES:
				case CipherSpec.DES40_CBC:
				case CipherSpec.DES_CBC:
				case CipherSpec.TDES_EDE_CBC:
				case CipherSpec.AES_128_CBC:
				case CipherSpec.AES_256_CBC: {
					byte[] padded = decryptCipher.update(crypt);
					int padLength = padded[padded.length - 1] & 0xFF;
					if (padLength + 1 > padded.length - sp.cipherSpec.hashSize) {
						// malformed padding: keep the record so that the MAC check rejects it
						padLength = 0;
					}
					byte[] plain2 = new byte[padded.length - padLength - 1];
					System.arraycopy(padded, 0, plain2, 0, plain2.length);
					return plain2;
				}
			}//switch bulkCipherAlg
		} catch (NullPointerException n) {
			return crypt;
		} catch (Exception e) {
			if (log.errors) {
				log.debug(e);
			}
			throw new Exception(e.getMessage());
		}
		return null;
	}

	/**
	 * Generates MD5/SHA hash from given data and MessageDigest object.
	 * It is recommended object to be set to its initial state. Otherwise
	 * unexpected result might be returned.
	 * @param md MessageDigest object to be used for hash generation
	 * @param input the data to be used for generating of the hash
	 * @return the generated hash
	 */
	protected static byte[] digest(MessageDigest md, byte[] input) {
		md.update(input);
		return md.digest();
	}

	private void writeFragment(int contentType, byte[] data, OutputStream stream, int offset, int fragmentLength) throws IOException {
		if (md != null) {
			byte[] mac = genRecordLayerMAC((byte) contentType, data, offset, fragmentLength, personalWriteMACSecret, sequenceNumberOut);
			byte[] raw = new byte[fragmentLength + mac.length];
			System.arraycopy(data, offset, raw, 0, fragmentLength);
			System.arraycopy(mac, 0, raw, fragmentLength, mac.length);
			writeRLStruct(contentType, encrypt(raw), stream);
		} else {
			byte[] fragment = data;
			if (offset != 0 || fragmentLength != data.length) {
				fragment = new byte[fragmentLength];
				System.arraycopy(data, offset, fragment, 0, fragmentLength);
			}
			writeRLStruct(contentType, fragment, stream);
		}
		sequenceNumberOut++;
	}
}
