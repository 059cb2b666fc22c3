/*
 * Checks X509 chains for both client and server authentication through one shared routine,
 * checkTrusted. Each certificate must be inside its validity period, and each certificate must
 * name the next one as its issuer and verify under its key. The last certificate must verify under
 * the key of a currently valid certificate from the trusted array that init copies out of
 * X509TrustManagerParams. getAcceptedIssuers returns that same array.
 */
package com.zalnoren.mbs.services.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A default X509TrustManager.
 */
public class DefaultX509TrustManager implements X509TrustManager {
  private X509Certificate[] trusted = null;
  
  /**
   * Initializes this TrustManager with its parameters.
   * @param params
   */
  public void init(X509TrustManagerParams params) {
    trusted = params.getTrusted();
  }
  
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    checkTrusted(chain, authType);
  }
  
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
     checkTrusted(chain, authType);
  }
  
  public X509Certificate[] getAcceptedIssuers() {
      return trusted;
  }
  
  /**
   * Check if the certificates and the certificate chain are fine.
   * @param chain
   * @param authType
   * @throws CertificateException
   */
  protected void checkTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // The leaf is checked on its own because the loop below starts at index 1.
    chain[0].checkValidity();
    
    for (int i = 1; i < chain.length; i++) {
      chain[i].checkValidity();
      // below counts the certificates under the issuer other than the leaf. In a chain of leaf,
      // intermediate and root, the intermediate is checked with below 0 and the root with below 1.
      checkIssuer(chain[i - 1], chain[i], i - 1);
      try {
        chain[i-1].verify(chain[i].getPublicKey());
      } catch (Exception e) {
        throw new CertificateException("Error while verifying certificate with public key !" + e);
      }
    }
    
    // This runs only after every link has passed, so chain errors are reported before a missing
    // trust store.
    if (trusted == null || trusted.length == 0) {
      throw new CertificateException("No trust anchors !");
    }
    
    boolean trust = false;
    // trust is set before each attempt and cleared by any exception, so it ends true only if some
    // anchor was valid and verified the last certificate, which stops the loop.
    for (int i = 0; i < trusted.length; i++) {
      trust = true;
      try {
        trusted[i].checkValidity();
        chain[chain.length-1].verify(trusted[i].getPublicKey());
        break;
      } catch (Exception e) {
        trust = false;
      }
    }
    
    
    if (!trust)
      throw new CertificateException("Chain is not trusted.");
  }
  
  /*
   * Checks that the issuer certificate is a CA allowed to sign the subject
   * certificate, given the number of intermediate CA certificates below it.
   */
  private static void checkIssuer(X509Certificate subject, X509Certificate issuer, int below) throws CertificateException {
    if (!subject.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
      throw new CertificateException("Issuer name does not match subject of next certificate in chain.");
    }
    // getBasicConstraints gives -1 for a non-CA certificate, so even with below 0 such an issuer
    // fails.
    if (issuer.getBasicConstraints() < below) {
      throw new CertificateException("Certificate is not allowed to act as a CA: " + issuer.getSubjectX500Principal());
    }
    boolean[] keyUsage = issuer.getKeyUsage();
    // Index 5 is keyCertSign in the X.509 key usage bits; a null array means the extension is
    // absent and signing is allowed.
    if (keyUsage != null && (keyUsage.length < 6 || !keyUsage[5])) {
      throw new CertificateException("Certificate is not allowed to sign certificates: " + issuer.getSubjectX500Principal());
    }
  }
}
