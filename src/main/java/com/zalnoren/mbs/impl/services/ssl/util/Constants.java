/*
 * Collects the numeric codes and fixed byte sequences used by the TLS code: record content types,
 * handshake types, alert levels and descriptions, certificate types, cipher suite identifiers,
 * protocol names and version bytes. Because it is an interface holding only constants, a class can
 * implement it and use the names unqualified. Several groups reuse the same numbers, so a value
 * has meaning only against the field it was read from.
 */
package com.zalnoren.mbs.impl.services.ssl.util;

public interface Constants {
  //AlgorithmType
  public static final byte RSA = 1;
  /**
   * DIFFIE_HELLMAN and DSA share 2, and NULL and ANONIMOUS share 0, so comparing against these
   * bytes cannot tell the paired names apart.
   */
  public static final byte DIFFIE_HELLMAN = 2;
  public static final byte NULL = 0;

  public static final byte ANONIMOUS = 0;

  public static final byte DSA = 2;

  //ContentType
  public static final int CHANGE_CIPHER_SPEC = 20;
  /**
   * Content types run from 20 to 23 and overlap values in other groups, such as BAD_RECORD_MAC,
   * which is also 20.
   */
  public static final int ALERT = 21;
  public static final int HANDSHAKE = 22;
  public static final int APPLICATION_DATA = 23;

  //HandshakeType
  public static final int HELLO_REQUEST = 0;
  /**
   * Handshake type codes; FINISHED (20) has the same value as CHANGE_CIPHER_SPEC, so the two can
   * only be told apart by which field they are compared with.
   */
  public static final int CLIENT_HELLO = 1;
  public static final int SERVER_HELLO = 2;
  public static final int CERTIFICATE = 11;
  public static final int SERVER_KEY_EXCHANGE = 12;
  public static final int CERTIFICATE_REQUEST = 13;
  public static final int SERVER_HELLO_DONE = 14;
  public static final int CERTIFICATE_VERIFY = 15;
  public static final int CLIENT_KEY_EXCHANGE = 16;
  public static final int FINISHED = 20;

  public static final int OPTIONAL = 0xFF;

  //AlertLevel
  public static final int WARNING = 1;
  /**
   * WARNING (1) and FATAL (2) are the only alert levels defined here.
   */
  public static final int FATAL = 2;

  //AlertDescription
  public static final int CLOSE_NOTIFY = 0;
  /**
   * Alert description codes; they all fall between 0 and 100 and so fit in one byte.
   */
  public static final int UNEXPECTED_MESSAGE = 10;
  public static final int BAD_RECORD_MAC = 20;
  public static final int DECRYPTION_FAILED = 21;
  public static final int RECORD_OVERFLOW = 22;
  public static final int DECOMPRESSION_FAILURE = 30;
  public static final int HANDSHAKE_FAILURE = 40;
  public static final int NO_CERTIFICATE = 41;
  public static final int BAD_CERTIFICATE = 42;
  public static final int UNSUPPORTED_CERTIFICATE = 43;
  public static final int CERTIFICATE_REVOKED = 44;
  public static final int CERTIFICATE_EXPIRED = 45;
  public static final int CERTIFICATE_UNKNOWN = 46;
  public static final int ILLEGAL_PARAMETER = 47;
  public static final int UNKNOWN_CA = 48;
  public static final int ACCESS_DENIED = 49;
  public static final int DECODE_ERROR = 50;
  public static final int DECRYPT_ERROR = 51;
  public static final int EXPORT_RESTRICTION = 60;
  public static final int PROTOCOL_VERSION = 70;
  public static final int INSUFFICIENT_SECURITY = 71;
  public static final int INTERNAL_ERROR = 80;
  public static final int USER_CANCELED = 90;
  public static final int NO_RENEGOTIATION = 100;

  /**
   * Certificate type codes run from 1 to 6, plus 20. RSA_SIGN and DSS_SIGN reuse the values of RSA
   * and DSA above, so the two groups must not be mixed.
   */
  public static final byte RSA_SIGN = 1;
  public static final byte DSS_SIGN = 2;
  public static final byte RSA_FIXED_DH = 3;
  public static final byte DSS_FIXED_DH = 4;
  public static final byte RSA_EPHEMERAL_DH = 5;
  public static final byte DSS_EPHEMERAL_DH = 6;
  public static final byte FORTEZZA_DMS = 20;

  /**
   * Fixed byte sequences: CLIENT and SERVER hold 15 bytes each, and CLIENT30 and SERVER30 hold 4
   * each.
   */
  public static final byte[] CLIENT = {99, 108, 105, 101, 110, 116, 32, 102, 105, 110, 105, 115, 104, 101, 100};
  public static final byte[] SERVER = {115, 101, 114, 118, 101, 114, 32, 102, 105, 110, 105, 115, 104, 101, 100};
  public static final byte[] CLIENT30 = {67, 76, 78, 84};
  public static final byte[] SERVER30 = {83, 82, 86, 82};
  public static final byte[] MS = {109, 97, 115, 116, 101, 114, 32, 115, 101, 99, 114, 101, 116};
  public static final byte[] KE = {107, 101, 121, 32, 101, 120, 112, 97, 110, 115, 105, 111, 110};
  public static final byte[] CWK = {99, 108, 105, 101, 110, 116, 32, 119, 114, 105, 116, 101, 32, 107, 101, 121};
  public static final byte[] SWK = {115, 101, 114, 118, 101, 114, 32, 119, 114, 105, 116, 101, 32, 107, 101, 121};
  public static final byte[] IVB = {73, 86, 32, 98, 108, 111, 99, 107};

//  Cipher suites:
  public static final byte[] TLS_NULL_WITH_NULL_NULL = {0, 0} ;
  /**
   * Two-byte suite identifiers, high byte first, running from {0, 0} to {0, 27} with no gaps;
   * Config repeats some of these values under shorter names.
   */
  public static final byte[] TLS_RSA_WITH_NULL_MD5 = {0, 1} ;
  public static final byte[] TLS_RSA_WITH_NULL_SHA = {0, 2} ;
  public static final byte[] TLS_RSA_EXPORT_WITH_RC4_40_MD5 = {0, 3} ;
  public static final byte[] TLS_RSA_WITH_RC4_128_MD5 = {0, 4} ;
  public static final byte[] TLS_RSA_WITH_RC4_128_SHA = {0, 5} ;
  public static final byte[] TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5 = {0, 6} ;
  public static final byte[] TLS_RSA_WITH_IDEA_CBC_SHA = {0, 7} ;
  public static final byte[] TLS_RSA_EXPORT_WITH_DES40_CBC_SHA = {0, 8} ;
  public static final byte[] TLS_RSA_WITH_DES_CBC_SHA = {0, 9};
  public static final byte[] TLS_RSA_WITH_3DES_EDE_CBC_SHA = {0, 10} ;
  public static final byte[] TLS_DH_DSS_EXPORT_WITH_DES40_CBC_SHA = {0, 11} ;
  public static final byte[] TLS_DH_DSS_WITH_DES_CBC_SHA = {0, 12} ;
  public static final byte[] TLS_DH_DSS_WITH_3DES_EDE_CBC_SHA = {0, 13} ;
  public static final byte[] TLS_DH_RSA_EXPORT_WITH_DES40_CBC_SHA = {0, 14} ;
  public static final byte[] TLS_DH_RSA_WITH_DES_CBC_SHA = {0, 15} ;
  public static final byte[] TLS_DH_RSA_WITH_3DES_EDE_CBC_SHA = {0, 16} ;
  public static final byte[] TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = {0, 17} ;
  public static final byte[] TLS_DHE_DSS_WITH_DES_CBC_SHA = {0, 18} ;
  public static final byte[] TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA = {0, 19};
  public static final byte[] TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = {0, 20};
  public static final byte[] TLS_DHE_RSA_WITH_DES_CBC_SHA = {0, 21} ;
  public static final byte[] TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA = {0, 22} ;
  // Anonimous Diffie-Hellman cipher suites:
  public static final byte[] TLS_DH_anon_EXPORT_WITH_RC4_40_MD5 = {0, 23} ;
  public static final byte[] TLS_DH_anon_WITH_RC4_128_MD5 = {0, 24} ;
  public static final byte[] TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA = {0, 25} ;
  public static final byte[] TLS_DH_anon_WITH_DES_CBC_SHA = {0, 26} ;
  public static final byte[] TLS_DH_anon_WITH_3DES_EDE_CBC_SHA = {0, 27} ;

  /**
   * Equals 0, the value Config's ban period takes when no setting is found.
   */
  public static final int BAN_FOREVER= 0;
  /**
   * 16 * 1024 = 16384 bytes.
   */
  public static final int MAX_FRAGMENT_SIZE = 16*1024;

  // supported SSL/TLS protocols
  public static final String SSL3 = "SSLv3";
  /**
   * Protocol name strings, each paired by name with one of the version byte arrays below.
   */
  public static final String TLS1="TLSv1";
  public static final String TLS1_1 = "TLSv1.1";

  /**
   * Interface fields are implicitly public static final, so these are as visible as the rest
   * despite the missing modifier. Each array is the major byte followed by the minor byte; for
   * example, TLS1_1_BYTES is {3, 2}.
   */
  static final byte[] SSL3_BYTES = new byte[]{3, 0};
  static final byte[] TLS1_BYTES = new byte[]{3, 1};
  static final byte[] TLS1_1_BYTES = new byte[]{3, 2};
}
