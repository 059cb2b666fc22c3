/*
 * Turns a two-byte cipher suite identifier into the parameters needed to set up a record layer:
 * bulk cipher, MAC algorithm, exportability, key exchange, and key, IV and hash sizes. The
 * constructor works the identifier out from the bytes, picks the algorithms by suite, then calls
 * cipherCompSet and macCompSet to fill in the sizes. The name of each recognised suite is added to
 * the static ciphers vector, which every instance shares.
 */
package com.zalnoren.mbs.impl.services.ssl.util;

import java.util.Vector;

public class CipherSpec implements Constants {
  //vector with available cipher specs
  public static final Vector ciphers = new Vector();
  
  //cipher types
  public static final byte STREAM     = (byte)0x01;
  public static final byte BLOCK      = (byte)0x02;
  
  //bulk cipher algorithm constants
  public static final byte NULL       = (byte)0x00;
  public static final byte RC4        = (byte)0x01;
  public static final byte RC2        = (byte)0x02;
  public static final byte DES        = (byte)0x03;
  public static final byte TDES       = (byte)0x04;
  public static final byte DES40      = (byte)0x05;
  public static final byte FORTEZZA   = (byte)0x06;
  public static final byte AES        = (byte)0x07;
  /**
   * The constructor stores these codes in bulkCipherAlgorithm, and cipherCompSet switches on them
   * to choose sizes.
   */
  public static final byte IDEA_CBC        = (byte)0x0B;
  public static final byte RC2_CBC_40      = (byte)0x0C;
  public static final byte RC4_40          = (byte)0x0D;
  public static final byte RC4_128         = (byte)0x0E;
  public static final byte DES40_CBC       = (byte)0x0F;
  public static final byte DES_CBC         = (byte)0x10;
  public static final byte TDES_EDE_CBC    = (byte)0x11;
  public static final byte AES_128_CBC     = (byte)0x12;
  public static final byte AES_256_CBC     = (byte)0x13;

  //mac algorithm constants
  public static final byte MD5   = (byte)0x01;
  public static final byte SHA   = (byte)0x02;
  public static final byte NA    = (byte)0x00;
  
  //cipher specification
  public byte bulkCipherAlgorithm;
  /**
   * These fields are all filled in by the constructor and are not changed again by this class.
   */
  public byte macAlgorithm;
  public byte cipherType;
  public byte cipherSize;
  public boolean isExportable;
  public byte hashSize;
  public byte keyMaterial;
  public byte expandedKeyMaterial;
  public byte ivSize;
  public byte keyExchange;
  
  //cipher spec ID
  private int cSpec;
  
  public CipherSpec(byte[] b) {
    // Both bytes are masked so a negative byte does not sign-extend. For example, {0x00, 0x2F}
    // gives 0x002F, which is AES_128_CBC with SHA.
    cSpec = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
    // These defaults are NULL cipher, SHA MAC, exportable, and RSA key exchange. Each case
    // overrides only what differs, and unknown identifiers keep all of the defaults.
    byte bulkCipher = 0;
    byte macAlg = SHA;
    isExportable = true;
    keyExchange = RSA;
    
    switch (cSpec) {
    case 0x0000:
      // Suite 0x0000 has no MAC and no key exchange, so both are set to NA.
      macAlg = NA;
      keyExchange = NA;
      break;
    case 0x0001:
      macAlg = MD5;
      isExportable = false;
      break;
    case 0x0002:
      isExportable = false;
      break;
    case 0x0003:
      bulkCipher = RC4_40;
      macAlg = MD5;    
      break;
    case 0x0004:
      bulkCipher = RC4_128;
      macAlg = MD5;
      isExportable = false;
      break;
    case 0x0005:
      bulkCipher = RC4_128;
      isExportable = false;
      break;
    case 0x0006:
      bulkCipher = RC2_CBC_40;
      macAlg = MD5;
      break;
    case 0x0007:
      bulkCipher = IDEA_CBC;
      isExportable = false;
      break;
    case 0x0008:
      bulkCipher = DES40_CBC;
      break;
    case 0x0009:
      bulkCipher = DES_CBC;
      isExportable = false;
      break;
    case 0x000A:
      bulkCipher = TDES_EDE_CBC;
      isExportable = false;
      break;
    case 0x0062:
      bulkCipher = DES_CBC;
      break;
    case 0x0064:
      bulkCipher = RC4;
      break;
    case 0x002F:
      bulkCipher = AES_128_CBC;
      isExportable = false;
      break;
    case 0x0035:
      bulkCipher = AES_256_CBC;
      isExportable = false;
      break;
    }
    
    cipherCompSet(bulkCipher);
    macCompSet(macAlg);
    
    // Unknown suites are left out, but a known suite is appended again each time it is
    // constructed, so the vector can hold duplicates.
    if (!toString().startsWith("Unknown ")) {
      ciphers.add(toString());
    }
  }
  
  /**
   * The defaults describe a block cipher with cipherSize 8, 5 key bytes expanded to 16, and an
   * 8-byte IV, and the cases override from there. For example, RC4_40 becomes a stream cipher with
   * no IV but keeps 5 bytes expanded to 16. AES_256_CBC keeps block type and cipherSize 8 but sets
   * 32 key bytes and a 16-byte IV.
   */
  private void cipherCompSet(byte bulkCipherAlgorithm) {
    this.bulkCipherAlgorithm = bulkCipherAlgorithm;
    cipherType = BLOCK;
    cipherSize = 0x08;
    keyMaterial = 0x05;
    expandedKeyMaterial = 0x10;
    ivSize = 0x08;
    
    switch (bulkCipherAlgorithm) {
    case NULL:
      cipherType = STREAM;
      cipherSize = 0x00;
      keyMaterial = 0x00;
      expandedKeyMaterial = 0x00;
      ivSize = 0x00;
      break;
    case RC4: 
      cipherType = STREAM;
      cipherSize = 0x00;
      keyMaterial = 0x07;
      ivSize = 0x00;
      break;
    case RC4_128: 
      cipherType = STREAM;
      cipherSize = 0x00;
      keyMaterial = 0x10; 
      ivSize = 0x00;
      break;
    case RC4_40: 
      cipherType = STREAM;
      cipherSize = 0x00;
      ivSize = 0x00;
      break;
    case IDEA_CBC: 
      keyMaterial = 0x10;
      break;
    case DES40_CBC: 
       expandedKeyMaterial = 0x08;
       break;
    case DES_CBC: 
      keyMaterial = 0x08;
      expandedKeyMaterial = 0x08;
      break;
    case TDES_EDE_CBC: 
      keyMaterial = 0x18;
      expandedKeyMaterial = 0x18;
      break;
    case AES_128_CBC: 
      keyMaterial = 0x10;
      ivSize = 0x10;
      break;
    case AES_256_CBC: 
      keyMaterial = 0x20;
      ivSize = 0x10;
      break;
    } 
  }

  /**
   * hashSize is the digest length: 16 for MD5 and 20 for SHA. Any other code leaves hashSize
   * unchanged.
   */
  private void macCompSet(byte macAlgorithm) {
    this.macAlgorithm = macAlgorithm;
    switch (macAlgorithm) {
    case NA:
      hashSize = 0x00;
      break;
    case MD5:
      hashSize = 0x10;
      break;
    case SHA:
      hashSize = 0x14;
      break;
    } 
  }
  
  /**
   * The name comes only from cSpec. An unknown identifier such as {0x00, 0x33} gives "Unknown
   * cipher suite: {0, 51}", and the constructor uses that prefix to skip registering it.
   */
  public String toString() {
    switch (cSpec) {
    case 0x0000: return "NULL NULL NULL";
    case 0x0001: return "RSA NULL MD5";
    case 0x0002: return "RSA NULL SHA1";
    case 0x0003: return "RSA RC4_*40 MD5";
    case 0x0004: return "RSA RC4_128 MD5";
    case 0x0005: return "RSA RC4_128 SHA1";
    case 0x0006: return "RSA RC2_CBC_*40 MD5";
    case 0x0007: return "RSA IDEA_CBC SHA1";
    case 0x0008: return "RSA DES_*40 SHA1";
    case 0x0009: return "RSA DES_CBC SHA1";
    case 0x000A: return "RSA TDES_EDE_CBC SHA1";
    case 0x0062: return "RSA  DES_CBC_* SHA1";
    case 0x0064: return "RSA RC4_*56 SHA1";
    case 0x002F: return "RSA AES_128 SHA1";
    case 0x0035: return "RSA AES_256 SHA1";
    default: return "Unknown cipher suite: {" + ((cSpec >> 8) & 0xff) + ", " + (cSpec & 0xff) + "}";
    }
  }
}
