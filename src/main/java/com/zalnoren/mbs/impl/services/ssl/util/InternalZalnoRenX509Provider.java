package com.zalnoren.mbs.impl.services.ssl.util;

import com.zalnoren.mbs.services.security.AbstractKeyTrustManagerProvider;
import com.zalnoren.mbs.services.security.DefaultX509KeyManagerFactory;
import com.zalnoren.mbs.services.security.DefaultX509TrustManagerFactory;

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
    return DefaultX509KeyManagerFactory.class.getName();
  }

  /** {@inheritDoc} */
  protected String getTrustManagerFactoryClass() {
    return DefaultX509TrustManagerFactory.class.getName();
  }

  /** {@inheritDoc} */
  protected boolean isDefault() {
    return false;
  }
}
