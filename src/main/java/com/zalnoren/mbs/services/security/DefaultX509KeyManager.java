package com.zalnoren.mbs.services.security;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.X509KeyManager;

/**
 * A default X509 key manager implementation.
 */
public class DefaultX509KeyManager implements X509KeyManager {
  private X509KeyManagerParams initParams;
  
  /**
   * Initializes this KeyManager with its parameters.
   * @param initParams
   */
  public void init(X509KeyManagerParams initParams) {
    this.initParams = initParams;
  }
  
  /**
   * Given the key type and the certificate issuers, choose a client alias
   * to authenticate the client.
   * @param keyType
   *   Type of the key
   * @param issuers
   *   Certificate issuers
   * @param socket
   *   Socket on which to authenticate
   * @return
   *   Found alias or null if none is produced
   */
  public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
    for (int i = 0; i < keyType.length; i++) {
      String[] aliases = getClientAliases(keyType[i], issuers);
      
      if (aliases != null && aliases.length > 0)
        return aliases[0]; // always return the first one
    }
    
    return null;
  }
  
  /**
   * Given the key type and the certificate issuers, choose a server alias
   * to authenticate the server.
   * @param keyType
   *   Type of the key
   * @param issuers
   *   Certificate issuers
   * @param socket
   *   Socket on which to authenticate
   * @return
   *   Found alias or null if none is produced
   */
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
    String[] aliases = getServerAliases(keyType, issuers);
    
    if (aliases != null && aliases.length > 0) {
      return aliases[0]; // always return the first one
    }
    
    return null;
  }
  
  /**
   * Returns the list of aliases that can be used for client authentication.
   * The aliases will be used by chooseClientAlias by the subclasses that don't
   * want to override this method.
   * @param keyType
   *   Type of the key
   * @param issuers
   *   Certificate issuers
   * @return
   *   Found aliases
   */
  public String[] getClientAliases(String keyType, Principal[] issuers) {
    return getAliases(keyType, issuers);
  }
  
  /**
   * Returns the list of aliases that can be used for server authentication.
   * The aliases will be used by chooseServerAlias by the subclasses that don't
   * want to override this method.
   * @param keyType
   *   Type of the key
   * @param issuers
   *   Certificate issuers
   * @return
   *   Found aliases
   */
  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return getAliases(keyType, issuers);
  }
  
  /**
   * Returns the list of aliases that can be used for certificate chain building.
   * @param keyType
   *   Type of the key
   * @param issuers
   *   Certificate issuers
   * @return
   *   Found aliases
   */
  private String[] getAliases(String keyType, Principal[] issuers) {
    String[] ret = initParams.getAliases(keyType);
    
    if (issuers != null) {
      Vector vRet = new Vector(ret.length);
      
      for (int i = 0; i < ret.length; i++) {
        X509Certificate[] certs = getCertificateChain(ret[i]);
        
        // check if one of the certs is from requested issuers
        boolean match = false;
        for (int ii = 0; ii < certs.length; ii++) {
          match = isCertificateFromAcceptableIssuers(certs[ii], issuers);
          if (match) {
            vRet.addElement(ret[i]);
            break;
          }
        }
      }
      
      ret = new String[vRet.size()];
      vRet.copyInto(ret);
    }
    
    return ret;
  }
  
  /**
   * Test a certificate for match with provided issuers.
   * 
   * @param certificate
   *   Certificate to be inspected.
   * @param issuers
   *   Issuers to be matched.
   * @return
   *   True if tested certificate matches with the provided issuers.
   */
  protected boolean isCertificateFromAcceptableIssuers(X509Certificate certificate, Principal[] issuers) {
    if (issuers == null || issuers.length == 0) return true;
    
    for (int i = 0; i < issuers.length; i++) {
      try {
        if (issuers[i].equals(certificate.getIssuerDN()) || issuers[i].equals(certificate.getIssuerX500Principal()))
          return true;
      } catch (Exception e) {}
    }
    
    return false;
  }

  /**
   * Returns the private key for a given alias.
   * @param alias
   *         The key alias
   * @return
   *         The private key
   */
  public PrivateKey getPrivateKey(String alias) {
    return initParams.getPrivateKey(alias);
  }
  
  /**
   * Returns the certificate chain for a given alias.
   * @param alias
   *         The key alias
   * @return
   *         The certificate chain
   */
  public X509Certificate[] getCertificateChain(String alias) {
    return initParams.getChain(alias);
  }
}
