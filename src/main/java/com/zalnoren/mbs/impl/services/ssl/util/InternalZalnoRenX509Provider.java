package com.zalnoren.mbs.impl.services.ssl.util;

import com.zalnoren.mbs.services.security.AbstractKeyTrustManagerProvider;

import java.security.Security;

/**
 * Internal algorithm implementation for key and trust managers for x509 algorithm
 *
 */
public class InternalZalnoRenX509Provider extends AbstractKeyTrustManagerProvider {
  /**
   * internal algorithm name for the default implementation of <code>KeyManager</code> and <code>TrustManager</code>
   */
  public static final String ALGORITHM_NAME = "InternalProsystX509";
  
  /** the internal x509 provider name */
  public static final String PROVIDER_NAME = "Internal Zalnoren Key/Trust Manager";
  static Class keyManagerFactoryClass;
  static Class trustManagerFactoryClass;

  /** constructor */
  public InternalZalnoRenX509Provider() {
    super(PROVIDER_NAME, 1.0f, "Internal Examplecorp Security Key and Trust Managers Provider");
  }
  
  /** {@inheritDoc} */
  public void register() {
    Security.insertProviderAt(this, 1);
  }

  /** {@inheritDoc} */
  public void unregister() {
    super.unregister();
    Security.removeProvider(PROVIDER_NAME);
  }

  /** {@inheritDoc} */
  protected String getAlgorithmName() {
    return ALGORITHM_NAME;
  }

  /** {@inheritDoc} */
  protected String getKeyManagerFactoryClass() {
    // load the factory class once and cache it
    return (keyManagerFactoryClass == null ? (keyManagerFactoryClass = classForName("com.zalnoren.mbs.services.security.DefaultX509KeyManagerFactory")) : keyManagerFactoryClass).getName();
  }

  /** {@inheritDoc} */
  protected String getTrustManagerFactoryClass() {
    // load the factory class once and cache it
    return (trustManagerFactoryClass == null ? (trustManagerFactoryClass = classForName("com.zalnoren.mbs.services.security.DefaultX509TrustManagerFactory")) : trustManagerFactoryClass).getName();
  }

  /** {@inheritDoc} */
  protected boolean isDefault() {
    return false;
  }
  
  static Class classForName(String clazz) {
    try {
      return Class.forName(clazz);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
