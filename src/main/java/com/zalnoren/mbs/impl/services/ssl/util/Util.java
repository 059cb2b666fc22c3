/*
 * Helpers for a TLS-style handshake layer: length-prefixed byte encoding and decoding, byte, hex
 * and BigInteger conversions, PEM-to-raw certificate handling, framing and parsing of certificate
 * chains, the 32-byte random value that starts with Unix time, and provider-aware lookups of JCA
 * engines that fall back to the default provider. Key and trust stores are loaded from the
 * standard javax.net.ssl properties read through PropertyUtils. add and get share one big-endian
 * length layout with _3bytesToInt, so the output of toCertificateChain is the layout
 * readCertificates parses. The public mutable statics defaultProvider and isServer are not read
 * anywhere in this class.
 */
package com.zalnoren.mbs.impl.services.ssl.util;

import com.zalnoren.util.common.PropertyUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * General class with common functions.
 */
public class Util {

	public static final String RSA_TYPE = "RSA";

	/** The current security provider. */
	public static Provider defaultProvider;

	/**
	 * If the current Instance is server.
	 */
	public static boolean isServer;

	/**
	 * Add (length)+(array of bytes) to the OutputStream.
	 * @param out The target OutputStream.
	 * @param arr The array of bytes.
	 * @param lb Number of bytes for the length.
	 * @throws IllegalArgumentException on IOException.
	 */
	public static void add(final OutputStream out, final byte[] arr, int lb) throws IllegalArgumentException {
		try {
			// The cases deliberately fall through, so lb bytes of the length are written
			// big-endian and only its low lb bytes survive the casts. For arr.length 300 and lb 2
			// this writes 0x01, 0x2C and then the data. Any other lb writes the data with no
			// prefix.
			switch (lb) {
			case 3:
				out.write((byte) (arr.length >>> 16));
			case 2:
				out.write((byte) (arr.length >>> 8));
			case 1:
				out.write((byte) (arr.length));
			}
			out.write(arr);
		} catch (Exception e) {
			// Every exception is wrapped here, including a NullPointerException for a null arr, so
			// callers only ever see IllegalArgumentException.
			throw new IllegalArgumentException("This is in fact IOException : " + e.getMessage());
		}
	}

	/** Compare two arrays of bytes. */
	public static boolean equals(final byte[] b1, final byte[] b2) {
		// Null on either side gives false, so two null arrays are not equal.
		if (b1 == null || b2 == null) {
			return false;
		}
		if (b1.length != b2.length) {
			return false;
		}
		for (int i = 0; i < b1.length; i++) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}
		return true;
	}

	static final String HEX = "0123456789abcdef";

	/** Return a string with the hexadecimal representation of the array arr. */
	public static String toHexString(final byte[] arr) {
		if (arr == null) {
			return null;
		}
		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			// The byte is promoted with sign extension, so the mask keeps just the high nibble.
			// For byte -1 (0xFF) this appends "f" here and "f" below, giving "ff", and each byte
			// always yields exactly two lowercase characters.
			buf.append(HEX.charAt((arr[i] >>> 4) & 0x0F));
			buf.append(HEX.charAt(arr[i] & 0x0F));
		}
		return buf.toString();
	}

	/**
	 * If the given certificate is in a BASE64 format, read it in raw format.
	 */
	public static byte[] prepareCertificate(byte[] cert) throws CertificateParsingException {
		// A PEM block is recognised by four leading dashes. Any other input is returned untouched
		// as raw bytes, and arrays shorter than four bytes throw ArrayIndexOutOfBoundsException.
		if (cert[0] == '-' && cert[1] == '-' && cert[2] == '-' && cert[3] == '-') {
			cert = read(cert);
		}
		return cert;
	}

	/**
	 * @internal Read certificate in a BASE64 format and read it in raw format.
	 */
	public static byte[] read(final byte[] cert) throws CertificateParsingException {
		// start gives the index just past the tenth dash from the front and end gives the index
		// just before the tenth dash from the back. In the PEM form these are the five-dash runs
		// that close the BEGIN line and open the END line, so the slice covers the body between
		// them.
		int i = start(cert);
		// The +1 is needed because end returns an inclusive index.
		final byte[] cnt = new byte[(end(cert) - i) + 1];

		System.arraycopy(cert, i, cnt, 0, cnt.length);
		try {
			return Base64.decode(cnt);
		} catch (Exception e) {
			throw new CertificateParsingException(e.toString());
		}
	}

	/**
	 * Dashes are counted wherever they appear, not only in one run, so any ten dashes before the
	 * body are enough.
	 */
	private static int start(final byte[] cert) throws CertificateParsingException {
		int mc = 0;

		for (int i = 0; i < cert.length; i++) {
			if (cert[i] == '-') {
				++mc;
			}
			if (mc == 10) {
				return i + 1;
			}
		}
		throw new CertificateParsingException("Wrong BASE64 Structure");
	}

	private static int end(final byte[] cert) throws CertificateParsingException {
		int mc = 0;

		for (int i = cert.length - 1; i >= 0; i--) {
			if (cert[i] == '-') {
				++mc;
			}
			if (mc == 10) {
				return i - 1;
			}
		}
		throw new CertificateParsingException("Wrong BASE64 Structure");
	}

	/** Return a byte array prepared for the CERTIFICATE handshake message from a given chain of certificates. */
	public static byte[] toCertificateChain(final Certificate[] chain) throws CertificateParsingException, CertificateEncodingException {
		// A null chain yields null rather than an empty framed message.
		if (chain != null) {
			final ByteArrayOutputStream all = new ByteArrayOutputStream();

			for (int i = 0; i < chain.length; i++) {
				/* Add (lenght)+(certificate_i) to the byte[] out. */
				add(all, prepareCertificate(chain[i].getEncoded()), 3);
			}
			// The certificates, each with a 3-byte length, are framed again with one outer 3-byte
			// length. Two certificates of 500 and 700 bytes give 503 + 703 = 1206 inner bytes and
			// 1209 bytes in total.
			final byte[] arr = all.toByteArray();
			all.reset();
			add(all, arr, 3);
			return all.toByteArray();
		}
		return null;
	}

	/** Return a certificate chain from a byte array. */
	public static Vector readCertificates(final byte[] message, final Config config, final Log logger) throws CertificateException {
		CertificateFactory cFactory = null;

		try {
			// x509CertProvider is preferred and providerAllCrypt is the fallback. Any failure
			// leaves cFactory null, which is reported below as a missing factory.
			cFactory = getCustomX509CertificateFactory(config.x509CertProvider == null ? config.providerAllCrypt : config.x509CertProvider, logger);
		} catch (Exception e) {
			// nop
		}

		if (cFactory != null) {

			int pos = 0;
			int max = _3bytesToInt(message, pos);

			// The outer header should equal the message length minus its own 3 bytes. A mismatched
			// header above 16 is rejected. A mismatched header of 16 or less is replaced by the
			// implicit length, so a 500-byte message with header 0 is parsed with max 497.
			if (max != message.length - 3) {
				if (max > 16) {
					throw new CertificateException("The certificate message has illegal length header!");
				} else {
					if (logger.errors) {
						logger.debug("The certificate message has illegal length header! Try to use implicit length!");
					}
					max = message.length - 3;
				}
			}
			pos = 3;
			final Vector chain = new Vector();
			int len;

			while (max > pos) {
				// Each entry is a 3-byte big-endian length followed by that many certificate
				// bytes. pos is advanced past the length here and past the body below.
				len = ((0xFF & message[pos++]) << 16) | ((0xFF & message[pos++]) << 8) | (0xFF & message[pos++]);
				// The stream is limited to the len bytes of this entry, so the factory cannot read
				// into the next certificate.
				chain.add(cFactory.generateCertificate(new ByteArrayInputStream(message, pos, len)));
				pos += len;
			}
			return chain;
		} else {
			throw new CertificateException("No X.509 Certificate Factory!");
		}
	}

	/**
	 * Scans from the last element to the first. A null array gives false, and a null obj throws
	 * NullPointerException when the array is non-null.
	 */
	public static boolean contains(final String[] array, final String obj) {
		if (array == null) {
			return false;
		}

		for (int i = array.length; i-- > 0;) {
			if (obj.equals(array[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads three bytes as an unsigned big-endian value; for example 0x00 0x04 0xB6 gives 1206.
	 */
	private static int _3bytesToInt(final byte[] arr, int from) {
		return ((0xFF & arr[from++]) << 16) | ((0xFF & arr[from++]) << 8) | (0xFF & arr[from]);
	}

	/** Return a byte array with GMT Unix time representation. */
	public static byte[] toGMTUnixTime() {
		// Seconds since the epoch, of which only the low 32 bits are kept, stored big-endian.
		final long millisec = System.currentTimeMillis();

		final byte[] result = new byte[4];
		final long bigSec = (millisec / 1000);
		result[0] = (byte) (bigSec >>> 24);
		result[1] = (byte) ((bigSec >>> 16) & 0xFF);
		result[2] = (byte) ((bigSec >>> 8) & 0xFF);
		result[3] = (byte) (bigSec & 0xFF);
		return result;
	}

	/** Return a byte array of random bytes. */
	public static byte[] generateRandom() {
		// Four bytes of time followed by 28 SecureRandom bytes make up the 32-byte value.
		final byte[] random = new byte[32];
		final byte[] randomBytes = new byte[28];
		new SecureRandom().nextBytes(randomBytes);

		System.arraycopy(toGMTUnixTime(), 0, random, 0, 4);
		System.arraycopy(randomBytes, 0, random, 4, randomBytes.length);
		return random;
	}

	/**
	 * Return byte array with the length read from the InputStream and the data read after that length.
	 * @param s The InputStream to read.
	 * @param lb Number of bytes to be read for the length.
	 * @throws IllegalArgumentException on IOException or if fewer bytes than the length are read.
	 */
	public static byte[] get(final InputStream s, int lb) throws IllegalArgumentException {
		int size = 0;

		byte[] result = null;
		try {
			// Mirrors add, with the same fall-through reading lb length bytes big-endian. Any
			// other lb leaves size 0, so an empty array is returned without reading.
			switch (lb) {
			case 3:
				size = (s.read() & 0xFF) << 16;
			case 2:
				size |= (s.read() & 0xFF) << 8;
			case 1:
				size |= (s.read() & 0xFF);
			}
			if (size == -1) {
				throw new IllegalArgumentException();
			}
			result = new byte[size];
			if (size == 0) {
				return result;
			}

			// A single read call must fill the whole buffer, and a shorter read is treated as
			// failure.
			if (s.read(result) < result.length) {
				throw new Exception();
			}
			return result;
		} catch (Exception e) {
			// For the bare exceptions thrown above the message is null.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/** Return a BigInteger created from the given array of bytes. */
	public static BigInteger toBigInteger(final byte[] arr) {

		// A leading zero byte forces a non-negative value, so {0xFF} becomes 255 rather than -1.
		final byte[] temp = new byte[arr.length + 1];

		System.arraycopy(arr, 0, temp, 1, arr.length);
		return new BigInteger(temp);
	}

	/** Return a array of bytes with the number of bytes from the BigInteger. */
	public static byte[] toByteArray(final BigInteger b) {

		byte[] arr = b.toByteArray();

		// Drops the sign byte BigInteger adds when the top bit is set: 255 encodes as {0x00, 0xFF}
		// and becomes {0xFF}. The value 0 keeps its single zero byte, and at most one byte is
		// removed.
		if (arr[0] == 0 && arr.length != 1) {
			byte[] res = new byte[arr.length - 1];
			System.arraycopy(arr, 1, res, 0, res.length);
			arr = res;
		}
		return arr;
	}

	/** Create clear text of the public key. */
	public static byte[] toByteArray(final PublicKey key) {
		// Each number is written with a 2-byte length using BigInteger.toByteArray directly, so
		// sign bytes are kept, unlike toByteArray(BigInteger). RSA writes exponent then modulus,
		// DH writes p, g, y, and any other key type yields null.
		if (key instanceof RSAPublicKey) {
			final RSAPublicKey rsa = (RSAPublicKey) key;

			final ByteArrayOutputStream s = new ByteArrayOutputStream();
			add(s, rsa.getPublicExponent().toByteArray(), 2);
			add(s, rsa.getModulus().toByteArray(), 2);
			return s.toByteArray();
		} else if (key instanceof DHPublicKey) {
			final DHPublicKey dh = (DHPublicKey) key;

			final DHParameterSpec params = dh.getParams();
			final ByteArrayOutputStream s = new ByteArrayOutputStream();
			add(s, params.getP().toByteArray(), 2);
			add(s, params.getG().toByteArray(), 2);
			add(s, dh.getY().toByteArray(), 2);
			return s.toByteArray();
		} else {
			return null;
		}
	}

	/** Create from the string, presentation of hexadecimal digits, array of bytes. */
	public static byte[] stringToByteArray(final String s) {
		// Each pair of characters is parsed as one hex byte, so an odd trailing character is
		// ignored: "0aff1" gives {0x0A, 0xFF}. Non-hex input throws NumberFormatException.
		final byte[] b = new byte[s.length() / 2];

		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	/** Get the Cipher from a given provider. */
	public static Cipher getCustomCipher(final String type, final String provider, final Log logger, final String purpose) throws Exception {
		// Tries the named provider first; a failure there is only logged and the lookup falls back
		// to the default provider, whose exceptions do propagate. purpose is appended to the log
		// lines.
		Cipher result = null;
		boolean customProviderUsed = false;

		if (provider != null) {
			customProviderUsed = true;
			if (logger.debugAll) {
				logger.debug("Trying to get cipher [" + type + "] from provider [" + provider + "].");
			}
			try {
				result = Cipher.getInstance(type, provider);
				if (logger.debugAll) {
					logger.debug("Using cipher [" + type + "] from provider [" + provider + "]" + purpose);
				}
				return result;
			} catch (Exception e) {
				if (logger.debugAll) {
					logger.debug("Error getting cipher [" + type + "] from provider [" + provider + "] !");
					logger.debug(e);
				}
			}
		}
		if (customProviderUsed) {
			if (logger.debugAll) {
				logger.debug("Error geting cipher [" + type + "] from custom provider [" + provider + "], so we'll use default one" + purpose);
			}
		}
		return Cipher.getInstance(type);
	}

	/** Get the KeyFactory from a given provider. */
	public static KeyFactory getCustomKeyFactory(final String type, final String provider, final Log logger) throws Exception {
		// Same provider-then-default lookup as getCustomCipher, for a KeyFactory.
		KeyFactory result = null;
		boolean customProviderUsed = false;

		if (provider != null) {
			customProviderUsed = true;
			if (logger.debugAll) {
				logger.debug("Trying to get keyFactory [" + type + "] from provider [" + provider + "].");
			}
			try {
				result = KeyFactory.getInstance(type, provider);
				if (logger.debugAll) {
					logger.debug("Using keyFactory [" + type + "] from provider [" + provider + "].");
				}
				return result;
			} catch (Exception e) {
				if (logger.debugAll) {
					logger.debug("Error getting keyFactory [" + type + "] from provider [" + provider + "] !");
					logger.debug(e);
				}
			}
		}
		if (customProviderUsed) {
			if (logger.debugAll) {
				logger.debug("Error geting keyFactory [" + type + "] from custom provider [" + provider + "], so we'll use default one.");
			}
		}
		return KeyFactory.getInstance(type);
	}

	/** Get the X.509 CertificateFactory from a given provider. */
	public static CertificateFactory getCustomX509CertificateFactory(final String provider, final Log logger) throws Exception {
		CertificateFactory result = null;

		boolean customProviderUsed = false;

		if (provider != null) {
			customProviderUsed = true;
			if (logger.debugAll) {
				logger.debug("Trying to get Certificate Factory [X.509] from provider [" + provider + "].");
			}
			try {
				// The provider is asked for "X.509" and then for "X509", and only when both names
				// fail does the lookup move to the default provider. The log records the first
				// failure.
				result = CertificateFactory.getInstance("X.509", provider);
				if (logger.debugAll) {
					logger.debug("Using Certificate Factory [X.509] from provider [" + provider + "]");
				}
				return result;
			} catch (Exception e) {
				try {
					result = CertificateFactory.getInstance("X509", provider);
					if (logger.debugAll) {
						logger.debug("Using Certificate Factory [X509] from provider [" + provider + "]");
					}
					return result;
				} catch (Exception e1) {
					if (logger.debugAll) {
						logger.debug("Error getting Certificate Factory [X.509] from provider [" + provider + "] !");
						logger.debug(e);
					}
				}
			}
		}
		if (customProviderUsed) {
			if (logger.debugAll) {
				logger.debug("Error geting Certificate Factory [X.509] from custom provider [" + provider + "], so we'll use default one");
			}
		}
		// The default lookup tries the same two spellings, and if the second one fails its
		// exception propagates.
		try {
			result = CertificateFactory.getInstance("X.509");
		} catch (Exception e) {
			result = CertificateFactory.getInstance("X509");
		}
		return result;
	}

	/** Get the KeyPairGenerator from a given provider. */
	public static KeyPairGenerator getCustomKeyPairGenerator(final String type, final String provider, final Log logger) throws NoSuchAlgorithmException {
		// Same provider-then-default lookup for a KeyPairGenerator, but only
		// NoSuchAlgorithmException can leave it.
		KeyPairGenerator result = null;
		boolean customProviderUsed = false;

		if (provider != null) {
			customProviderUsed = true;
			if (logger.debugAll) {
				logger.debug("Trying to get keyPairGenerator [" + type + "] from provider [" + provider + "].");
			}
			try {
				result = KeyPairGenerator.getInstance(type, provider);
				if (logger.debugAll) {
					logger.debug("Using keyPairGenerator [" + type + "] from provider [" + provider + "].");
				}
				return result;
			} catch (Exception e) {
				if (logger.debugAll) {
					logger.debug("Error getting keyPairGenerator [" + type + "] from provider [" + provider + "] !");
					logger.debug(e);
				}
			}
		}
		if (customProviderUsed) {
			if (logger.debugAll) {
				logger.debug("Error geting keyPairGenerator [" + type + "] from custom provider [" + provider + "], so we'll use default one.");
			}
		}
		return KeyPairGenerator.getInstance(type);
	}

	/** Get the MessageDigest from a given provider. */
	public static MessageDigest getCustomMD(final String type, final String provider, final Log logger) throws Exception {
		// Same provider-then-default lookup for a MessageDigest.
		MessageDigest result = null;
		boolean customProviderUsed = false;

		if (provider != null) {
			customProviderUsed = true;
			if (logger.debugAll) {
				logger.debug("Trying to get message digest [" + type + "] from provider [" + provider + "].");
			}
			try {
				result = MessageDigest.getInstance(type, provider);
				if (logger.debugAll) {
					logger.debug("Using message digest [" + type + "] from provider [" + provider + "].");
				}
				return result;
			} catch (Exception e) {
				if (logger.debugAll) {
					logger.debug("Error getting message digest [" + type + "] from provider [" + provider + "] !");
					logger.debug(e);
				}
			}
		}
		if (customProviderUsed) {
			if (logger.debugAll) {
				logger.debug("Error geting message digest [" + type + "] from custom provider [" + provider + "], so we'll use default one.");
			}
		}
		return MessageDigest.getInstance(type);
	}

	/** Logger. */
	private static Log logger = new Log("[TLSProvider]: ");

	/** Retrieves the key store that contains the private key for server. */
	public static KeyStore getOwnKeyStore() throws KeyStoreException {
		String filename = PropertyUtils.getProperty(null, "javax.net.ssl.keyStore", null);
		String type = PropertyUtils.getProperty(null, "javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
		String provider = PropertyUtils.getProperty(null, "javax.net.ssl.keyStoreProvider", "");
		final char[] pass = getOwnKeyStorePassword();

		KeyStore ks = null;
		FileInputStream file = null;
		// PKCS11 requires the keyStore property to be exactly "NONE", so leaving it unset also
		// throws.
		if ("PKCS11".equals(type) && !"NONE".equals(filename)) {
			throw new IllegalArgumentException("If javax.net.ssl.keyStoreType is 'PKCS11', then javax.net.ssl.keyStore" + " must be 'NONE'.");
		}
		// For "NONE", an unset property or a file that cannot be opened, file stays null.
		// KeyStore.load with a null stream then creates an empty store instead of failing.
		if (!"NONE".equals(filename) && filename != null) {
			file = openStream(filename);
		}
		try {
			// An empty keyStoreType skips loading, and the method returns null.
			if (type.length() > 0) {
				if (provider.length() > 0) {
					ks = KeyStore.getInstance(type, provider);
				}
				else {
					ks = KeyStore.getInstance(type);
				}
				ks.load(file, pass);
			}
			if (file != null) {
				file.close();
			}
		} catch (Exception e) {
			try {
				if (file != null) {
					file.close();
				}
			} catch (Exception ee) {
				// just skip it
			}
			if (logger.debugAll) {
				logger.debug("Error reading own key store !");
				logger.debug(e);
			}
			throw new KeyStoreException(e.toString());
		}
		return ks;
	}

	/** Retrieves the password for retrieving keys from the server key store. */
	public static char[] getOwnKeyStorePassword() {
		// An empty or unset password becomes null rather than an empty array.
		char[] pass;
		String passwd = PropertyUtils.getProperty(null, "javax.net.ssl.keyStorePassword", "");
		pass = passwd.toCharArray();
		if (pass.length == 0) {
			pass = null;
		}
		return pass;
	}

	/** Retrieves the key store that contains the trusted CA certificates. */
	public static KeyStore getTrustStore() throws KeyStoreException {
		String filename = PropertyUtils.getProperty(null, "javax.net.ssl.trustStore", null);
		String type = PropertyUtils.getProperty(null, "javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
		String provider = PropertyUtils.getProperty(null, "javax.net.ssl.trustStoreProvider", "");
		String passwd = PropertyUtils.getProperty(null, "javax.net.ssl.trustStorePassword", "");
		char[] pass = passwd.toCharArray();
		if (pass.length == 0) {
			pass = null;
		}
		final String javaHome = PropertyUtils.getProperty(null, "java.home", null);
		KeyStore ks = null;
		FileInputStream file = null;
		// Without a trustStore property, jssecacerts under java.home/lib/security is tried first
		// and cacerts second. "NONE" opens nothing and leaves the store empty.
		if (!"NONE".equals(filename)) {
			if (filename != null) {
				file = openStream(filename);
			}
			else {
				file = openStream(new File(javaHome + File.separator + "lib" + File.separator + "security" + File.separator + "jssecacerts").getAbsolutePath());
				if (file == null) {
					file = openStream(new File(javaHome + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts").getAbsolutePath());
				}
			}
		}

		try {
			// Loading, closing and error handling follow the same steps as getOwnKeyStore.
			if (type.length() > 0) {
				if (provider.length() > 0) {
					ks = KeyStore.getInstance(type, provider);
				}
				else {
					ks = KeyStore.getInstance(type);
				}
				ks.load(file, pass);
			}
			if (file != null) {
				file.close();
			}
		} catch (Exception e) {
			try {
				if (file != null) {
					file.close();
				}
			} catch (Exception ee) {
				// just skip it
			}
			if (logger.debugAll) {
				logger.debug("Error reading trust key store !");
				logger.debug(e);
			}
			throw new KeyStoreException(e.toString());
		}
		return ks;
	}

	/**
	 * Open file stream and return it.
	 * @param path file path to open
	 * @return FileInputStream opened, if error occurs return null
	 */
	private static FileInputStream openStream(final String path) {
		// A missing file gives null instead of an exception, and callers pass that null on to
		// KeyStore.load.
		FileInputStream file = null;
		try {
			file = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			// just skip it;
		}
		return file;
	}
}
