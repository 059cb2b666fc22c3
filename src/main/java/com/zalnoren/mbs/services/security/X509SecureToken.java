package com.zalnoren.mbs.services.security;

import javax.net.ssl.SSLException;
import javax.net.ssl.X509KeyManager;

/**
 * SecureToken interface.
 */
public interface X509SecureToken extends X509KeyManager {
  
  /**
   * Decrypt the content using a secure token.
   * @param toDecrypt
   *   The bytes to decrypt
   * @param alias
   *   The alias to use
   * @return
   *   The decrypted bytes
   * @throws SSLException
   */
  public byte[] decrypt(byte[] toDecrypt, String alias) throws SSLException;

  /**
   * Sign the content using a secure token.
   * @param toSign
   *   The bytes to sign
   * @param alias
   *   The alias to use
   * @return
   *   The signed bytes
   * @throws SSLException
   */
  public byte[] sign(byte[] toSign, String alias) throws SSLException;
}
