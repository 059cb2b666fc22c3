/*
 * Holds the state of one SSL session: id, negotiated protocol and suite, key material,
 * certificates and principals, and named application values. Package code fills it through the
 * plain fields and through setId, setPeerCertificates and setProtocol, and the public SSLSession
 * methods read it, with peer data released only once peerVerified is set. Expiry works together
 * with the owning context. access records the time and, when a static timer exists and the session
 * is cached, replaces the pending timer notification; when that notification fires, timer
 * invalidates the session, which removes it from the context's cache.
 */
package com.zalnoren.mbs.impl.services.ssl;

import com.zalnoren.mbs.impl.services.ssl.util.Constants;
import com.zalnoren.mbs.impl.services.ssl.util.Util;
import com.zalnoren.util.timer.TimerListener;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLPermission;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;

/**
 * Implementation of the SSLSession interface.
 */
class SSLSessionImpl implements SSLSession, TimerListener {

    /** A permission to get the SSL session content */
    private static final SSLPermission GET_SESSION_CONTEXT_PERMISSION = new SSLPermission("getSSLSessionContext");

    /** Session alias. */
    String sessionAlias;

    /** If the peer is verified */
    boolean peerVerified;

    /** Local certificates. */
    X509Certificate[] localCerts;

    /** The session context. */
    private SSLSessionContextImpl sslSessionContext;

    /** The peer host and port */
    private String peerHost;

    private int peerPort;

    /**
     * The principal returned by getPeerPrincipal()
     */
    protected Principal peerPrincipal;

    /** The peer certificates. */
    private X509Certificate[] peerCertificates;

    /** Local principal. */
    Principal localPrincipal;

    /** The peer certificates chain. */
    private javax.security.cert.X509Certificate[] peerCertChain;

    /**
     * The two version bytes set by setProtocol, which getProtocol maps back to a name.
     */
    byte[] protocolVersionBytes;

    CipherSuite cipherSuite;

    byte[] cipherSuiteId;

    byte[] masterSecret;

    /**
     * invalidate is the only writer, so once false this never becomes true again.
     */
    private boolean valid = true;

    private long creationTime;

    /**
     * Stays 0 until access is first called.
     */
    private long lastAccessedTime;

    /**
     * Null until setId is called; the context uses these bytes as the cache key.
     */
    private byte[] sessionId;

    /** The values bound to this SSL session. */
    private Hashtable values = new Hashtable();

    /** cache of String[] for speed in getValueNames() */
    private String[] valueNames;

    /** the timer event which invalidates the session automatically */
    private int timerEvent;

    public SSLSessionImpl(SSLSessionContextImpl sessionContext, String peerHost, int peerPort) {
        this.sslSessionContext = sessionContext;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        // Creation time is taken from the wall clock in milliseconds.
        this.creationTime = System.currentTimeMillis();
    }

    /** {@inheritDoc} */
    public byte[] getId() {
        // The stored array itself is returned, not a copy.
        return sessionId;
    }

    /** {@inheritDoc} */
    public SSLSessionContext getSessionContext() {
        // When a SecurityManager is installed the caller needs the getSSLSessionContext
        // permission; without one the context is returned directly.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(GET_SESSION_CONTEXT_PERMISSION);
        }
        return sslSessionContext;
    }

    /** {@inheritDoc} */
    public long getCreationTime() {
        return creationTime;
    }

    /** {@inheritDoc} */
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    /** {@inheritDoc} */
    public void invalidate() {
        valid = false;
        // After this the session object still answers calls, but getSession on the context no
        // longer finds it.
        sslSessionContext.removeSession(sessionId);
    }

    /** {@inheritDoc} */
    public boolean isValid() {
        return valid;
    }

    /** {@inheritDoc} */
    public void putValue(String name, Object value) {
        // The cached name array is dropped so that getValueNames rebuilds it on its next call.
        valueNames = null;
        values.put(name, value);
        // Only the newly bound value gets a binding event.
        if (value instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
            ((SSLSessionBindingListener) value).valueBound(event);
        }
    }

    /** {@inheritDoc} */
    public Object getValue(String name) {
        return values.get(name);
    }

    /** {@inheritDoc} */
    public void removeValue(String name) {
        valueNames = null;
        Object value = values.remove(name);
        // An unbound event is sent only when a value was actually removed.
        if (value != null) {
            if (value instanceof SSLSessionBindingListener) {
                SSLSessionBindingEvent event = new SSLSessionBindingEvent(this, name);
                ((SSLSessionBindingListener) value).valueUnbound(event);
            }
        }
    }

    /** {@inheritDoc} */
    public String[] getValueNames() {
        // The field is read once into a local, so a concurrent reset to null cannot make this
        // return null; the rebuilt array is then shared with later callers until the next put or
        // remove.
        String[] cache = valueNames;
        if (cache == null) {
            synchronized (values) {
                Enumeration en = values.keys();
                cache = new String[values.size()];
                for (int i = 0; en.hasMoreElements();) {
                    cache[i++] = (String) en.nextElement();
                }
                valueNames = cache;
            }
        }
        return cache;
    }

    /** {@inheritDoc} */
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        // Peer data is released only after verification, and a copy is returned so callers cannot
        // change the stored array.
        if (!this.peerVerified) {
            throw new SSLPeerUnverifiedException("Peer not verified!");
        } else {
            return this.peerCertificates == null ? null : this.peerCertificates.clone();
        }
    }

    /** {@inheritDoc} */
    public Certificate[] getLocalCertificates() {
        return localCerts == null ? null : localCerts.clone();
    }

    /** {@inheritDoc} */
    public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        if (!this.peerVerified) {
            throw new SSLPeerUnverifiedException("Peer not verified !");
        }

        if (this.peerCertificates == null) {
            return null;
        }

        // The legacy chain is built once and cached, and each later call gets a copy of it.
        if (this.peerCertChain != null) {
            return this.peerCertChain.clone();
        }

        try {
            int len = this.peerCertificates.length;
            javax.security.cert.X509Certificate[] chain = new javax.security.cert.X509Certificate[len];
            // Filled from the end down to index 0, keeping the same order as peerCertificates.
            while (len-- > 0) {
                chain[len] = javax.security.cert.X509Certificate.getInstance(this.peerCertificates[len].getEncoded());
            }

            this.peerCertChain = chain;
            return chain.clone();

        } catch (CertificateException ce) {
            // One certificate that fails to encode or parse makes the whole result null, and
            // nothing is cached, so the next call tries again.
            return null;

        } catch (java.security.cert.CertificateException e) {
            return null;
        }
    }

    /** {@inheritDoc} */
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        if (!this.peerVerified) {
            throw new SSLPeerUnverifiedException("Peer not verified !");
        }
        return this.peerPrincipal;
    }

    /** {@inheritDoc} */
    public Principal getLocalPrincipal() {
        return this.localPrincipal;
    }

    /** {@inheritDoc} */
    public String getCipherSuite() {
        // The name comes from CipherSuite.toString.
        return cipherSuite == null ? null : cipherSuite.toString();
    }

    /** {@inheritDoc} */
    public String getProtocol() {
        // Both version bytes are compared with each known constant in turn, and any other pair
        // yields "Unknown".
        if ((protocolVersionBytes[0] == Constants.SSL3_BYTES[0]) && (protocolVersionBytes[1] == Constants.SSL3_BYTES[1])) {
            return "SSLv3";
        } else if ((protocolVersionBytes[0] == Constants.TLS1_BYTES[0]) && (protocolVersionBytes[1] == Constants.TLS1_BYTES[1])) {
            return "TLSv1";
        } else if ((protocolVersionBytes[0] == Constants.TLS1_1_BYTES[0]) && (protocolVersionBytes[1] == Constants.TLS1_1_BYTES[1])) {
            return "TLSv1.1";
        } else {
            return "Unknown";
        }
    }

    /** {@inheritDoc} */
    public String getPeerHost() {
        return peerHost;
    }

    /** {@inheritDoc} */
    public int getPeerPort() {
        return peerPort;
    }

    /** {@inheritDoc} */
    public int getPacketBufferSize() {
        // Fixed value, the same for every protocol and suite.
        return 16384;
    }

    /** {@inheritDoc} */
    public int getApplicationBufferSize() {
        return 16384;
    }

    public String toString() {
        // Suite first, then the id in hex.
        return (cipherSuite == null ? "" : cipherSuite.toString()) + " ID = " + Util.toHexString(sessionId);
    }

    /** TimerListener implementation */
    public void timer(int eventType) {
        // Only a notification carrying the current timerEvent tag counts; access increments the
        // tag when it reschedules, so a notification for an older tag is ignored.
        if (eventType == timerEvent) {
            invalidate();
            sslSessionContext.removeSession(sessionId);
        }
    }

    void setId(byte[] sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The Vector is copied into an array in order, and the peer principal is taken from the first
     * certificate's subject; null clears the certificates but leaves peerPrincipal as it was.
     */
    void setPeerCertificates(Vector certs) {
        if (certs == null) {
            this.peerCertificates = null;
        } else {
            this.peerCertificates = new X509Certificate[certs.size()];
            for (int i = 0; i < certs.size(); i++) {
                peerCertificates[i] = (X509Certificate) certs.elementAt(i);

            }
            this.peerPrincipal = peerCertificates[0].getSubjectDN();
        }
    }

    /**
     * Returns the array itself, without the verification check or the copy that the public getter
     * applies.
     */
    X509Certificate[] getPeerCertificates0() {
        return this.peerCertificates;
    }

    /**
     * Rescheduling happens only when a static timer is set and this session is still in its
     * context's cache.
     */
    void access() {
        this.lastAccessedTime = System.currentTimeMillis();
        if (SSLSessionContextImpl.timer != null && sslSessionContext.getSession(sessionId) != null) {
            synchronized (this) {
                try {
                    // The listener is removed under the old tag, and the post-increment gives the
                    // new notification a fresh tag; with timerEvent 0 it removes tag 0 and adds
                    // tag 1. A failed removal is ignored.
                    SSLSessionContextImpl.timer.removeListener(this, timerEvent++);
                } catch (Exception e) {
                    // no matter.
                }
                // A timeout of 0 adds no notification; otherwise seconds become milliseconds, so
                // 1800 becomes 1800000.
                int sessionTimeout = sslSessionContext.getSessionTimeout();
                if (sessionTimeout != 0) {
                    SSLSessionContextImpl.timer.addNotifyListener(this,
                                                               5,
                                                               0,
                                                               sessionTimeout * 1000, timerEvent);
                }
            }
        }
    }

    void setProtocol(String protocol) {
        // An unknown name throws before the field is assigned, so a failed call keeps the previous
        // version.
        this.protocolVersionBytes = getProtocolVersionBytes(protocol);
    }

    static byte[] getProtocolVersionBytes(String protocol) {
        // Names must match exactly, including case, whereas the server socket's
        // setEnabledProtocols accepts any case.
        if (protocol.equals("SSLv3")) {
            return Constants.SSL3_BYTES;
        } else if (protocol.equals("TLSv1")) {
            return Constants.TLS1_BYTES;
        } else if (protocol.equals("TLSv1.1")) {
            return Constants.TLS1_1_BYTES;
        }
        throw new IllegalArgumentException("Unknown protocol " + protocol);
    }
}
