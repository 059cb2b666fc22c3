package com.zalnoren.mbs.services.security;

import com.zalnoren.mbs.impl.services.ssl.util.KeyPairFactory;
import com.zalnoren.util.common.PropertyUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.ManagerFactoryParameters;

/**
 * Wraps parameters for X509KeyManager initialization.
 */
public class X509KeyManagerParams implements ManagerFactoryParameters {
  private CertificateFactory fact;
  
  private Hashtable ownCerts = new Hashtable(3);
  private Hashtable ownKeys = new Hashtable(3);
  private Vector aliases = new Vector(3);
  
  /**
   * Constructs parameters class for KeyManagers.
   */
  public X509KeyManagerParams() {
  }
  
  /**
   * Registers one's certificate chain.
   * @param alias
   * @param chain
   * @throws CertificateException
   */
  public void registerOwnCertificateChain(String alias, InputStream[] chain) throws CertificateException {
    initFactIfNeeded();
    
    X509Certificate[] ch = new X509Certificate[chain.length];
    for (int i = 0; i < ch.length; i++)
      ch[i] = (X509Certificate) fact.generateCertificate(chain[i]);
    
    if (ownCerts.put(alias, ch) == null)
      aliases.addElement(alias);
  }
  
  /**
   * Registers one's certificate chain.
   * @param alias
   * @param chain
   * @throws CertificateException
   */
  public void registerOwnCertificateChain(String alias, byte[][] chain) throws CertificateException {
    initFactIfNeeded();
    
    X509Certificate[] ch = new X509Certificate[chain.length];
    for (int i = 0; i < ch.length; i++)
      ch[i] = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(chain[i]));
    
    if (ownCerts.put(alias, ch) == null)
      aliases.addElement(alias);
  }
  
  /*
   * Initializes certificate factory if not yet initialized.
   */
  private void initFactIfNeeded() throws CertificateException {
    if (fact == null) {
      String prov = PropertyUtils.getProperty(null, "mbs.tls.provider.x509", null);
      
      if (prov == null) {
        prov = PropertyUtils.getProperty(null, "mbs.tls.provider", null);
      }
      
      try {
        fact = prov == null ? CertificateFactory.getInstance("X.509") : CertificateFactory.getInstance("X.509", prov);
      } catch (NoSuchProviderException nspe) {
        fact = CertificateFactory.getInstance("X.509");
      }
    }
  }
  
  /**
   * Registers one's certificate chain.
   * @param alias
   * @param chain
   */
  public void registerOwnCertificateChain(String alias, X509Certificate[] chain) {
    if (ownCerts.put(alias, chain) == null)
      aliases.addElement(alias);
  }
  
  /**
   * Registers one's keypair.
   * @param alias
   * @param key
   * @throws InvalidKeyException
   */
  public void registerOwnKeyPair(String alias, InputStream key) throws InvalidKeyException {
    ownKeys.put(alias, KeyPairFactory.generateKeyPair(key));
  }
  
  /**
   * Registers one's keypair.
   * @param alias
   * @param key
   * @throws InvalidKeyException
   */
  public void registerOwnKeyPair(String alias, byte[] key) throws InvalidKeyException {
    ownKeys.put(alias, KeyPairFactory.generateKeyPair(key));

  }
  
  /**
   * Registers one's keypair.
   * @param alias
   * @param pair
   */
  public void registerOwnKeyPair(String alias, KeyPair pair) {
    ownKeys.put(alias, pair);
  }
  
  /**
   * Returns the private key for a given alias.
   * @param alias
   * @return
   */
  PrivateKey getPrivateKey(String alias) {
    KeyPair kp = (KeyPair) ownKeys.get(alias);
    if (kp != null) {
      return kp.getPrivate();
    }
    return null;
  }
  
  /**
   * Returns all registered aliases; the key type is not considered.
   * @param keyType
   * @return
   */
  String[] getAliases(String keyType) {
    String[] ret = new String[aliases.size()];
    aliases.copyInto(ret);
    return ret;
  }
  
  /**
   * Returns the certificate chain for a given alias.
   * @param alias
   * @return
   */
  X509Certificate[] getChain(String alias) {
    return (X509Certificate[]) ownCerts.get(alias);
  }
  
}
