package com.zalnoren.mbs.services.security;

import com.zalnoren.mbs.impl.services.ssl.util.Util;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * A default factory for X509TrustManager.
 */
public class DefaultX509TrustManagerFactory extends TrustManagerFactorySpi {
  private DefaultX509TrustManager trustManager = 
    createX509TrustManagerInstance();
  
  /*
   * Creates instance of DefaultX509TrustManager.
   */
  protected DefaultX509TrustManager createX509TrustManagerInstance() {
    return new DefaultX509TrustManager();
  }
  
  /**
   * Returns one trust manager for the supplied trust material.
   * @return
   */
  protected TrustManager[] engineGetTrustManagers() {
    return new TrustManager[] {trustManager};
  }
  
  /**
   * Touchdown method to initialize this TrustManagerFactory providing a set
   * of parameters to configure it.
   * @param params
   * @throws InvalidAlgorithmParameterException
   */
  protected void engineInit(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException {
    if (params == null) {
      params = new X509TrustManagerParams();
    } else if (!(params instanceof X509TrustManagerParams)) {
      throw new InvalidAlgorithmParameterException("params must be of type: " + X509TrustManagerParams.class.getName());
    }
    
    TrustManager[] trustManagers = engineGetTrustManagers();
    for (int i = 0; i < trustManagers.length; i++) {
      if (trustManagers[i] instanceof DefaultX509TrustManager) {
        ((DefaultX509TrustManager) trustManagers[i]).init((X509TrustManagerParams) params);
      }
    }
  }
  
  /**
   * Initializes the TrustManagers from the specified KeyStore.
   * If the KeyStore is null, the trust store behind this provider is used.
   * @param ts
   * @throws KeyStoreException
   */
  protected void engineInit(KeyStore ts) throws KeyStoreException {
	  try {
      if (ts == null) {
        ts = Util.getTrustStore();
      }

      engineInit(generateFromKeyStore(ts));
    } catch (InvalidAlgorithmParameterException iape) {
      throw new KeyStoreException("InvalidAlgorithmParameterException: " + iape.getMessage());
    }
  }
  
  /**
   * Generates a X509TrustManagerParams object from a KeyStore taking in consideration
   * only X509 certificate entries and the first X509 certificate of key entries.
   * @param ks
   * @return
   * @throws KeyStoreException
   */
  private X509TrustManagerParams generateFromKeyStore(KeyStore ks) throws KeyStoreException {
    X509TrustManagerParams params = new X509TrustManagerParams();

    if (ks == null) return params;

    for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
      String alias = (String) aliases.nextElement();
      
      if (ks.isCertificateEntry(alias)) {
        Certificate ce = ks.getCertificate(alias);
        
        if (ce instanceof X509Certificate) {
          params.registerTrustedCertificate((X509Certificate) ce);
        }
      } else if (ks.isKeyEntry(alias)) {
        Certificate[] certs = ks.getCertificateChain(alias);
        
        if (certs == null || certs.length <= 0 || 
            !(certs[0] instanceof X509Certificate)) {
          continue;
        }

        params.registerTrustedCertificate((X509Certificate) certs[0]);
      }
    }

    return params;
  }

}
