/*
 * Builds key and trust managers with the project's internal provider and checks them with standard
 * JCA classes. Key managers get PEM or DER keys and certificate chains through
 * X509KeyManagerParams. They must choose the "server" alias and return a private key whose
 * signature verifies with the certificate's public key. A DSA key is checked against a public key
 * computed from its own parameters. The trust manager must accept a chain from its registered CA
 * and reject another CA's certificate. Factories initialised with null must read the javax.net.ssl
 * store properties, which teardown clears.
 */
package com.zalnoren.mbs.services.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.impl.services.ssl.Peers;
import com.zalnoren.mbs.impl.services.ssl.util.InternalZalnoRenX509Provider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.KeyFactory;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The InternalProsystX509 factories, initialised from X509KeyManagerParams and
 * X509TrustManagerParams with keys and certificates made by openssl, or from the
 * javax.net.ssl system properties.
 */
public class X509ManagerParamsTest {
  /**
   * Fixed input for each sign-and-verify round.
   */
  private static final byte[] DATA = "signed data".getBytes();

  @BeforeClass
  public static void registerProviders() {
    // Loading Peers runs its static registration, and the call is a no-op when the providers are
    // already present; either way they exist before the first lookup by name.
    Peers.registerProviders();
  }

  @After
  public void clearProperties() {
    // Clears every property the system store test sets, so later tests do not pick up these
    // stores.
    String[] names = {"keyStore", "keyStoreType", "keyStorePassword", "trustStore", "trustStoreType", "trustStorePassword"};
    for (int i = 0; i < names.length; i++) {
      System.clearProperty("javax.net.ssl." + names[i]);
    }
  }

  /**
   * Reads a test resource fully into memory, since the params take raw bytes.
   */
  private static byte[] resource(String name) throws Exception {
    InputStream in = X509ManagerParamsTest.class.getResourceAsStream("/" + name);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[1024];
    for (int n; (n = in.read(b)) != -1;) {
      out.write(b, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  /**
   * Returns the factory's first key manager, cast to the X509 interface the tests call.
   */
  private static X509KeyManager keyManager(X509KeyManagerParams params) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(InternalZalnoRenX509Provider.ALGORITHM_NAME, InternalZalnoRenX509Provider.PROVIDER_NAME);
    kmf.init(params);
    return (X509KeyManager) kmf.getKeyManagers()[0];
  }

  private static X509TrustManager trustManager(X509TrustManagerParams params) throws Exception {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(InternalZalnoRenX509Provider.ALGORITHM_NAME, InternalZalnoRenX509Provider.PROVIDER_NAME);
    tmf.init(params);
    return (X509TrustManager) tmf.getTrustManagers()[0];
  }

  private static X509Certificate certificate(String name) throws Exception {
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(X509ManagerParamsTest.class.getResourceAsStream("/" + name));
  }

  /**
   * Signs DATA with priv and verifies the result with pub on the same Signature object; this is
   * true only when the two keys form a pair.
   */
  private static boolean verifies(String algorithm, PrivateKey priv, PublicKey pub) throws Exception {
    Signature s = Signature.getInstance(algorithm);
    s.initSign(priv);
    s.update(DATA);
    byte[] signature = s.sign();
    s.initVerify(pub);
    s.update(DATA);
    return s.verify(signature);
  }

  @Test
  public void keyManagerTakesRsaKeysAsPkcs1AndPkcs8() throws Exception {
    String pk8 = new String(resource("server-pk8.pem"), "US-ASCII");
    // Cuts from the first newline, just after the BEGIN line, to the END line, leaving Base64 that
    // the MIME decoder turns into the DER of the same key.
    byte[] der = Base64.getMimeDecoder().decode(pk8.substring(pk8.indexOf('\n'), pk8.indexOf("-----END")));
    // The same RSA key in three forms, as named in the test: PKCS#1 PEM, PKCS#8 PEM and raw DER;
    // each form must give a working key manager.
    byte[][] keys = {resource("server.key"), resource("server-pk8.pem"), der};
    for (int i = 0; i < keys.length; i++) {
      X509KeyManagerParams params = new X509KeyManagerParams();
      // The chain is ordered leaf first, then the CA that issued it.
      params.registerOwnCertificateChain("server", new byte[][] {resource("server.pem"), resource("ca.pem")});
      params.registerOwnKeyPair("server", keys[i]);
      X509KeyManager km = keyManager(params);
      assertEquals("server", km.chooseServerAlias("RSA", null, null));
      // With the CA's subject offered as the acceptable issuer, the chosen client alias must still
      // be "server".
      assertEquals("server", km.chooseClientAlias(new String[] {"RSA"}, new Principal[] {certificate("ca.pem").getSubjectX500Principal()}, null));
      assertTrue("key " + i, verifies("SHA256withRSA", km.getPrivateKey("server"), km.getCertificateChain("server")[0].getPublicKey()));
    }
  }

  @Test
  public void keyManagerTakesOpensslDsaKeys() throws Exception {
    X509KeyManagerParams params = new X509KeyManagerParams();
    // Registers a key pair only, with no certificate chain, under the alias "dsa".
    params.registerOwnKeyPair("dsa", resource("dsa.key"));
    DSAPrivateKey key = (DSAPrivateKey) keyManager(params).getPrivateKey("dsa");
    // the public key y = g^x mod p
    DSAPublicKeySpec pub = new DSAPublicKeySpec(key.getParams().getG().modPow(key.getX(), key.getParams().getP()),
        key.getParams().getP(), key.getParams().getQ(), key.getParams().getG());
    // A signature that verifies with the computed public key shows that p, q, g and x were all
    // read correctly.
    assertTrue(verifies("SHA256withDSA", key, KeyFactory.getInstance("DSA").generatePublic(pub)));
  }

  @Test
  public void trustManagerAcceptsChainsOfItsCaOnly() throws Exception {
    X509TrustManagerParams params = new X509TrustManagerParams();
    params.registerTrustedCertificate(resource("ca.pem"));
    X509TrustManager tm = trustManager(params);
    // A leaf followed by its CA must pass; returning without an exception means the chain is
    // trusted.
    tm.checkServerTrusted(new X509Certificate[] {certificate("server.pem"), certificate("ca.pem")}, "RSA");
    try {
      // other.pem alone, issued by a different CA, must be rejected with CertificateException.
      tm.checkServerTrusted(new X509Certificate[] {certificate("other.pem")}, "RSA");
      fail("a chain of another CA is trusted");
    } catch (CertificateException expected) {
    }
  }

  @Test
  public void factoriesInitialisedWithNullTakeTheSystemStores() throws Exception {
    // The same PKCS#12 file serves as both the key store and the trust store.
    String store = new File(getClass().getResource("/server.p12").toURI()).getPath();
    System.setProperty("javax.net.ssl.keyStore", store);
    System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
    System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStore", store);
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(InternalZalnoRenX509Provider.ALGORITHM_NAME, InternalZalnoRenX509Provider.PROVIDER_NAME);
    // A null store and password make the factory fall back to the system properties set above.
    kmf.init(null, null);
    assertEquals("server", ((X509KeyManager) kmf.getKeyManagers()[0]).chooseServerAlias("RSA", null, null));
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(InternalZalnoRenX509Provider.ALGORITHM_NAME, InternalZalnoRenX509Provider.PROVIDER_NAME);
    // The cast selects init(KeyStore) over the ManagerFactoryParameters overload, because a bare
    // null would be ambiguous.
    tmf.init((KeyStore) null);
    ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(new X509Certificate[] {certificate("server.pem"), certificate("ca.pem")}, "RSA");
  }
}
