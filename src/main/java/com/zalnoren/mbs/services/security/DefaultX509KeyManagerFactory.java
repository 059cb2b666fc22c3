package com.zalnoren.mbs.services.security;

import com.zalnoren.mbs.impl.services.ssl.util.Util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * A default key manager factory for X509 Key managers.
 * 
 */
public class DefaultX509KeyManagerFactory extends KeyManagerFactorySpi {
  private DefaultX509KeyManager keyManager = 
    createX509KeyManagerInstance();
  
  /*
   * Creates instance of DefaultX509KeyManager.
   */
  protected DefaultX509KeyManager createX509KeyManagerInstance() {
    return new DefaultX509KeyManager();
  }
  
  /**
   * Returns an array of KeyManager objects managing the key material provided
   * to this factory during initialization.
   * @return
   */
  protected KeyManager[] engineGetKeyManagers() {
    return new KeyManager[] {keyManager};
  }
  
  /**
   * Touchdown method to initialize this KeyManagerFactory providing a set
   * of parameters to configure it.
   * @param params
   * @throws InvalidAlgorithmParameterException
   */
  protected void engineInit(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException {
    if (params == null) {
      params = new X509KeyManagerParams();
    } else if (!(params instanceof X509KeyManagerParams)) {
      throw new InvalidAlgorithmParameterException("params must be of type: " + X509KeyManagerParams.class.getName());
    }
    
    KeyManager[] keyManagers = engineGetKeyManagers();
    for (int i = 0; i < keyManagers.length; i++) {
      if (keyManagers[i] instanceof DefaultX509KeyManager) {
        ((DefaultX509KeyManager) keyManagers[i]).init((X509KeyManagerParams) params);
      }
    }
  }
  
  /**
   * Initializes the KeyManagers from the specified KeyStore.
   * The KeyStore may be null, in which case the own keystore behind
   * this provider is used together with its own password.
   * @param ks
   * @param password
   * @throws KeyStoreException
   */
  protected void engineInit(KeyStore ks, char[] password) throws KeyStoreException {
    try {
      if (ks == null) {
        ks = Util.getOwnKeyStore();
        password = Util.getOwnKeyStorePassword();
      }
      
      engineInit(generateFromKeyStore(ks, password));
    } catch (GeneralSecurityException gse) {
      throw new KeyStoreException("GeneralSecurityException: " + gse.getClass() + ":" + gse.getMessage());
    }
  }
  
  /**
   * Generates a X509KeyManagerParams object from a KeyStore taking in consideration
   * only private key entries with X509 certificate chains.
   * @param ks
   * @param password
   * @return
   * @throws KeyStoreException
   * @throws NoSuchAlgorithmException
   * @throws UnrecoverableKeyException
   */
  private X509KeyManagerParams generateFromKeyStore(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException  {
    X509KeyManagerParams param = new X509KeyManagerParams();
    if (ks == null) return param;
    
    for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
      String alias = (String) aliases.nextElement();
      
      if (!ks.isKeyEntry(alias)) {
        continue;
      }
      
      Key key = ks.getKey(alias, password);
      
      if (!(key instanceof PrivateKey)) {
        continue;
      }
      
      Certificate[] cte = ks.getCertificateChain(alias);
      if (cte == null || cte.length == 0 || !(cte[0] instanceof X509Certificate))
        continue;
      X509Certificate[] certs = null;
      if (!(cte instanceof X509Certificate[])) {
        certs = new X509Certificate[cte.length];
        System.arraycopy(cte, 0, certs, 0, cte.length);
      } else {
        certs = (X509Certificate[]) cte;
      }
      
      KeyPair kp = new KeyPair(null, (PrivateKey) key);
      
      param.registerOwnCertificateChain(alias, certs);
      param.registerOwnKeyPair(alias, kp);
    }
    
    return param;
  }
}
