package com.zalnoren.mbs.services.security;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

/**
 * AbstractKeyTrustManagerProvider can represent a JCE Crypto Service Provider
 * for X509 KeyManagers and TrustManagers.<br>
 * <br> These X509 KeyManagers and TrustManagers are implemented following the
 * Java Secure Socket Extensions.<br>
 */
abstract public class AbstractKeyTrustManagerProvider extends Provider {
  /* the default algorithms before this provider, given back by unregister */
  private String keyManagerAlgorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
  private String trustManagerAlgorithm = Security.getProperty("ssl.TrustManagerFactory.algorithm");

  /**
   * @param name
   * @param version
   * @param info
   */
  public AbstractKeyTrustManagerProvider(final String name, final float version, final String info) {
    super(name, version, info);
    
    AccessController.doPrivileged(new PrivilegedAction(){
      public Object run() {
        if (getKeyManagerFactoryClass() != null)
          put("KeyManagerFactory." + getAlgorithmName(), getKeyManagerFactoryClass());
        if (getTrustManagerFactoryClass() != null)
          put("TrustManagerFactory." + getAlgorithmName(), getTrustManagerFactoryClass());
        
        return null;
      }
    });
    
    if (getKeyManagerFactoryClass() != null && isDefault())
      Security.setProperty("ssl.KeyManagerFactory.algorithm", getAlgorithmName());
    if (getTrustManagerFactoryClass() != null && isDefault())
      Security.setProperty("ssl.TrustManagerFactory.algorithm", getAlgorithmName());
  }
  
  /**
   * Unregister this provider.
   */
  protected void unregister() {
    if (getKeyManagerFactoryClass() != null && isDefault())
      Security.setProperty("ssl.KeyManagerFactory.algorithm", keyManagerAlgorithm);
    if (getTrustManagerFactoryClass() != null && isDefault())
      Security.setProperty("ssl.TrustManagerFactory.algorithm", trustManagerAlgorithm);
  }
  
  /*
   * Returns the algorithm name supported by this provider.
   */
  abstract protected String getAlgorithmName();
  
  /*
   * Returns the name of the class implementing KeyManagerFactory interface.
   */
  abstract protected String getKeyManagerFactoryClass();
  
  /*
   * Returns the name of the class implementing TrustManagerFactory interface.
   */
  abstract protected String getTrustManagerFactoryClass();

  /**
   * Returns true if this is the default provider for this algorithm.
   * @return
   */
  protected boolean isDefault() {
    return true;
  }
}
