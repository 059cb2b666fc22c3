package com.zalnoren.mbs.services.security;

import com.zalnoren.util.common.PropertyUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.ManagerFactoryParameters;

/**
 * Parameters for initializing a trust manager factory. The trusted certificates
 * must be registered here before the parameters are passed to the factory.
 */
public class X509TrustManagerParams implements ManagerFactoryParameters {

    private Vector trusted = new Vector(3);
    private CertificateFactory fact;
    
    /**
     * Used to register a trusted certificate.
     * @param der the certificate to register.
     * @throws CertificateException if an error in the certificate generation occurs
     */
    public void registerTrustedCertificate(InputStream der) throws CertificateException {
        initFactIfNeeded();
        trusted.addElement(fact.generateCertificate(der));
    }

    /**
     * Used to register a trusted certificate.
     * @param der the certificate to register.
     * @throws CertificateException if an error in the certificate generation occurs
     */
    public void registerTrustedCertificate(byte[] der) throws CertificateException {
        initFactIfNeeded();
        trusted.addElement(fact.generateCertificate(new ByteArrayInputStream(der)));

    }

    private void initFactIfNeeded() throws CertificateException {
        if (fact == null) {
            String provider = PropertyUtils.getProperty(null, "mbs.tls.provider.x509", null);
            if (provider == null) {
                provider = PropertyUtils.getProperty(null, "mbs.tls.provider", null);
            }
            try {
                fact = provider == null ? CertificateFactory.getInstance("X.509") : CertificateFactory.getInstance("X.509", provider);
            } catch (NoSuchProviderException e) {
                fact = CertificateFactory.getInstance("X.509");
            }
        }
    }

    /**
     * Used to register a trusted certificate.
     * @param cert the certificate to register.
     */
    public void registerTrustedCertificate(X509Certificate cert){
        trusted.addElement(cert);
    }
    
    X509Certificate[] getTrusted() {
        X509Certificate[] ret = new X509Certificate[trusted.size()];
        trusted.copyInto(ret);
        return ret;
    }

}
