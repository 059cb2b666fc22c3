/*
 * SSLContextSpi behind the provider's SSLContext. It picks one X509 key manager and one X509 trust
 * manager, falling back to the platform default factories, and passes itself to the socket
 * factories it creates, which reach the managers through getKeyManager and getTrustManager. The
 * client and server session caches are created once per instance. When the system property
 * mbs.tls.initializeImplicitely is true, the context starts uninitialised, and the first factory
 * or manager request runs engineInit with all defaults.
 */
package com.zalnoren.mbs.impl.services.ssl;

import com.zalnoren.mbs.impl.services.ssl.util.Log;
import com.zalnoren.util.common.PropertyUtils;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
  * MBS TLS service implementation.
  * Provides factory methods to create SSLSockets and ServerSocketFactories.
  */
public class SSLContextSpiImpl extends SSLContextSpi {

    private X509KeyManager keyManager;
    private X509TrustManager trustManager;

    private SSLSessionContextImpl clientSessionCtx;
    private SSLSessionContextImpl serverSessionCtx;

    private Log log;

    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; if it is
     * unset or has any other value, initialized stays true and no implicit init happens.
     */
    private boolean initialized = ! Boolean.getBoolean("mbs.tls.initializeImplicitely");

    public SSLContextSpiImpl() {
        log = new Log("[TLSProvider]: ");
        clientSessionCtx = new SSLSessionContextImpl();
        serverSessionCtx = new SSLSessionContextImpl();
    }


    /**
     * Initialize the SSLContext.
     */
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) {
        // Cleared first so a repeated init never keeps managers from an earlier call when the new
        // arrays hold no X509 type.
        keyManager = null;
        trustManager = null;

        if ( km == null ) { // then use the defaults
             try {
                 KeyManagerFactory fac = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                 // A null KeyStore makes the default factory use its own configured source. Any
                 // failure is swallowed, logged only when log.errors is set, and leaves keyManager
                 // null.
                 fac.init((KeyStore) null, null);
                 km = fac.getKeyManagers();
             }
             catch(Throwable t) {
                 if (this.log.errors) {
                     log.debug(t);
                 }
             }
        }
        if (km != null) {
            for ( int i=0; i<km.length; i++ ) {
                // Only the first X509KeyManager in the array is used; any later ones are ignored.
                if ( km[i] instanceof X509KeyManager ) {
                    keyManager = (X509KeyManager)km[i];
                    break;
                }
            }
        }

        if ( tm == null ) { // then use the defaults
             try {
                 TrustManagerFactory fac = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                 fac.init((KeyStore) null);
                 tm = fac.getTrustManagers();
             }
        	catch (Throwable ex) {
                if (this.log.errors) {
					log.debug(ex);
				}
			}
        }

        if(tm!=null){
            for ( int i=0; i<tm.length; i++ ) {
                if ( tm[i] instanceof X509TrustManager ) {
                    trustManager = (X509TrustManager)tm[i];
                    break;
                }
            }
        }

        if ( sr == null ) {
            sr = new SecureRandom();
        }

        if (this.log.debug) {
            log.debug("SSLContext initiated.");
            dumpAliases(keyManager == null ? null : keyManager.getServerAliases("RSA", null), "server");
            dumpAliases(keyManager == null ? null : keyManager.getClientAliases("RSA", null), "client");
            X509Certificate[] trusted = (trustManager == null ? null : trustManager.getAcceptedIssuers());
            if (trusted == null || trusted.length == 0) {
                log.debug("  TrustManager info: No trusted certs!");
            }
            else {
				String separ = PropertyUtils.getProperty(null, "line.separator", "\r\n");
                StringBuffer sb = new StringBuffer("  TrustManager info: trusted certificates ")
                .append(trusted.length).append(":").append(separ);
                for (int i = 0; i < trusted.length; i++) {
                    sb.append("    [").append(i).append("] = ")
                            .append(trusted[i].getSubjectDN()).append(separ);
                }
                log.debug(sb.toString());
            }
        }
    }

    protected SSLSocketFactory engineGetSocketFactory() {
        checkInit();
        return new SSLSocketFactoryImpl(this);
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        checkInit();
        return new SSLServerSocketFactoryImpl(this);
    }

    /**
     * The session contexts are returned without checkInit, so they are available before any
     * initialisation.
     */
    protected SSLSessionContext engineGetServerSessionContext() {
        return this.serverSessionCtx;
    }

    protected SSLSessionContext engineGetClientSessionContext() {
        return this.clientSessionCtx;
    }

    X509KeyManager getKeyManager() {
        checkInit();
        return keyManager;
    }

    X509TrustManager getTrustManager() {
        checkInit();
        return trustManager;
    }

    private void dumpAliases(String[] aliases, String role) {
        if (aliases == null || aliases.length == 0) {
            this.log.debug("  KeyManager info: No " + role + " aliases!");

        }
        else {
            StringBuffer sb = new StringBuffer("  KeyManager info: ")
                .append(role).append(" aliases: ").append(aliases.length);
            for (int i = 0; i < aliases.length; i++) {
                sb.append(aliases[i]).append("; ");
            }
            log.debug(sb.toString());
        }
    }

    /**
     * Synchronized so that two threads making the first request run the default init only once.
     * initialized is set only after engineInit returns, so an exception from it leaves the context
     * uninitialised for the next call.
     */
    private synchronized void checkInit() {
        if (!this.initialized) {
            engineInit(null, null, null);
            this.initialized = true;
        }
    }

    /**
     * SSLEngine creation is not offered here; both overloads throw AbstractMethodError.
     */
    protected SSLEngine engineCreateSSLEngine() {
        throw new AbstractMethodError();
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        throw new AbstractMethodError();
    }
}
