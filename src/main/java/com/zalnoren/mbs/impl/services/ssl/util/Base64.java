package com.zalnoren.mbs.impl.services.ssl.util;

/**
 * Decodes the Base64 body of PEM encoded certificates and keys.
 */
public class Base64 {

  /**
   * Decodes Base64 data; line breaks and other characters outside the alphabet are skipped.
   * @param data the Base64 text, as found between the dashed PEM lines.
   * @return the decoded bytes.
   */
  public static byte[] decode(byte[] data) {
    return java.util.Base64.getMimeDecoder().decode(data);
  }
}
