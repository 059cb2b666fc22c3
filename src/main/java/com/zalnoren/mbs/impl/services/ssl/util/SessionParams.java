/*
 * Holds the negotiated cipher spec, compression method and master secret of a session; SSL30State
 * reads cipherSpec and stores masterSecret here.
 */
package com.zalnoren.mbs.impl.services.ssl.util;

public class SessionParams {

  public CipherSpec cipherSpec = null;
  public byte compressionMethod;
  public byte[] masterSecret;

  public SessionParams() {
    super();
  }
  /**
   * Prints each byte as unpadded lowercase hex followed by a space; masking with 0xff turns -1
   * into "ff" and not "ffffffff", so {0x0A, 0xFF} gives "a ff ".
   */
  public static String toString(byte[] ar) {
    if (ar == null)
      return "NULL";
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < ar.length; ++i) {
      sb.append(Integer.toHexString(ar[i]&0xff));
      sb.append(" ");
    }
    return sb.toString();
  }
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(cipherSpec == null ? "" : cipherSpec.toString());
    buf.append(" ID = ");
    return buf.toString();
  }
}
