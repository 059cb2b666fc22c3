/*
 * A server socket that holds SSL settings and applies them to each connection it accepts: enabled
 * protocols and suites, client mode, the client-auth flags and session creation. The factory must
 * call init right after construction, because init stores the shared Config and Log and enables
 * the starting suites, and accept reads the log. accept builds an SSLSocketImpl tied to the
 * context's server session context, copies every setting onto it, and only then lets implAccept
 * attach the incoming connection. The provider's shared protocol list serves as a marker meaning
 * all supported protocols are enabled.
 */
package com.zalnoren.mbs.impl.services.ssl;

import com.zalnoren.mbs.impl.services.ssl.util.Config;
import com.zalnoren.mbs.impl.services.ssl.util.Log;
import com.zalnoren.mbs.impl.services.ssl.util.ZalnoRenSSLProvider;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLServerSocket;

/**
 * Server socket which can be configured for SSL communication
 */
class SSLServerSocketImpl extends SSLServerSocket {

    /* Security context */
    private SSLContextSpiImpl sslContext;

    /* Socket configuration  */
    private Config config;

    /* Enabled protocols */
    private Vector enabledProtocols = ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS_LIST;

    /* Enabled cipher suites */
    private Vector enabledCipherSuites;

    /* The sockets serviced by that server will create new session or not */
    private boolean sessionCreation = true;

    /** Use server or client mode for 
     * for the SSL handshake
     * */
    private boolean useClientMode;

    /* The sockets serviced by this server socket must want the client authentication or not */
    private boolean wantClientAuth;

    /* The sockets serviced by this server socket must need the client authentication or not */
    private boolean needClientAuth;

    /* Debug object */
    private Log log;

    /**
     * Each constructor passes only its binding arguments to ServerSocket and keeps the context, so
     * suites, config and log stay unset until init.
     */
    public SSLServerSocketImpl(SSLContextSpiImpl sslContext) throws IOException {
        super();
        this.sslContext = sslContext;
    }

    public SSLServerSocketImpl(int port, SSLContextSpiImpl sslContext) throws IOException {
        super(port);
        this.sslContext = sslContext;
    }

    public SSLServerSocketImpl(int port, int backlog, SSLContextSpiImpl sslContext) throws IOException {
        super(port, backlog);
        this.sslContext = sslContext;
    }

    public SSLServerSocketImpl(int port, int backlog, InetAddress ifAddress, SSLContextSpiImpl sslContext) throws IOException {
        super(port, backlog, ifAddress);
        this.sslContext = sslContext;
    }

    public void setEnabledCipherSuites(String[] suites) {
        // The whole array is validated before anything is cleared, so one unknown name throws and
        // leaves the previous suite list as it was.
        if ((suites == null) || (suites.length == 0)) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < suites.length; i++) {
            if (CipherSuite.forName(suites[i]) == null) {
                throw new IllegalArgumentException("Unsupported suite: " + suites[i]);
            }
        }
        // The Vector is created on the first call and reused on later ones.
        if (enabledCipherSuites == null) {
            enabledCipherSuites = new Vector();
        } else {
            enabledCipherSuites.clear();
        }
        for (int i = 0; i < suites.length; i++) {
            CipherSuite suite = CipherSuite.forName(suites[i]);
            // The contains check skips a suite that is already in the list, so a name given twice
            // is stored once and the order of first appearance is kept.
            if (!enabledCipherSuites.contains(suite)) {
                enabledCipherSuites.add(suite);
            }
        }
    }

    public String[] getEnabledCipherSuites() {
        // Null only before any suites have been enabled; once init has run this is never null.
        if (enabledCipherSuites == null) {
            return null;
        }
        String[] ret = null;
        try {
            ret = new String[enabledCipherSuites.size()];
            int i = 0;
            Enumeration el = enabledCipherSuites.elements();
            while (el.hasMoreElements()) {
                // The stored CipherSuite objects are turned back into names, in the order they
                // were enabled.
                ret[i++] = ((CipherSuite) el.nextElement()).getCipherSuiteName();
            }
        } catch (Exception ex) {
            // Any failure while copying is rethrown unchecked, carrying only the text of the
            // original exception.
            throw new RuntimeException(ex.toString());
        }
        return ret;
    }

    public String[] getSupportedCipherSuites() {
        return CipherSuite.getSupportedCipherSuites();
    }

    public String[] getSupportedProtocols() {
        return ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS;
    }

    public void setEnabledProtocols(String[] protocols) {
        if ((protocols == null) || (protocols.length == 0)) {
            throw new IllegalArgumentException();
        }
        // Identity comparison: only the provider's own array, as returned by
        // getSupportedProtocols, restores the shared-list marker, while an equal but distinct
        // array goes through the checks below.
        if (protocols == ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS) {
            this.enabledProtocols = ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS_LIST;
        } else {
            // Every name is checked case-insensitively against the three accepted versions before
            // the list is touched, so one bad entry leaves the current protocols unchanged.
            for (int i = 0; i < protocols.length; i++) {
                if (protocols[i].equalsIgnoreCase("SSLv3") || protocols[i].equalsIgnoreCase("TLSv1") || protocols[i].equalsIgnoreCase("TLSv1.1")) {
                    continue;
                } else {
                    throw new IllegalArgumentException("Unsupported protocol: " + protocols[i]);
                }
            }
            // A private Vector replaces the shared list instead of clearing it, because clear on
            // the shared reference would empty the provider's list for every socket.
            if (this.enabledProtocols == ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS_LIST) {
                this.enabledProtocols = new Vector();
            } else {
                this.enabledProtocols.clear();
            }
            for (int i = 0; i < protocols.length; i++) {
                // Names are stored in canonical spelling without duplicates; for example {"tlsv1",
                // "TLSv1", "sslv3"} yields [TLSv1, SSLv3].
                if (protocols[i].equalsIgnoreCase("SSLv3")) {
                    if (!enabledProtocols.contains("SSLv3")) {
                        this.enabledProtocols.add("SSLv3");
                    }
                } else if (protocols[i].equalsIgnoreCase("TLSv1")) {
                    if (!enabledProtocols.contains("TLSv1")) {
                        this.enabledProtocols.add("TLSv1");
                    }
                } else if (protocols[i].equalsIgnoreCase("TLSv1.1")) {
                    if (!enabledProtocols.contains("TLSv1.1")) {
                        this.enabledProtocols.add("TLSv1.1");
                    }
                }
            }
        }
    }

    public String[] getEnabledProtocols() {
        // In the marker case the provider's array itself is returned; otherwise a new array is
        // filled from the private Vector.
        if (enabledProtocols == ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS_LIST) {
            return ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS;
        } else {
            String[] ret = new String[enabledProtocols.size()];
            enabledProtocols.copyInto(ret);
            return ret;
        }
    }

    public void setNeedClientAuth(boolean param) {
        this.needClientAuth = param;
    }

    public boolean getNeedClientAuth() {
        return this.needClientAuth;
    }

    public void setWantClientAuth(boolean param) {
        this.wantClientAuth = param;
    }

    public boolean getWantClientAuth() {
        return this.wantClientAuth;
    }

    /** 
     * Sets if this socket needs to do client mode for the SSL handshake
     * */
    public void setUseClientMode(boolean useClientMode) {
        this.useClientMode = useClientMode;
    }

    /**
     * Gets if the socket handshake should be started in the client mode 
     * */
    public boolean getUseClientMode() {
        return this.useClientMode;
    }

    public void setEnableSessionCreation(boolean flag) {
        this.sessionCreation = flag;
    }

    public boolean getEnableSessionCreation() {
        return this.sessionCreation;
    }

    /**
     * Settings are read on each call, so a change affects only connections accepted after it.
     */
    public Socket accept() throws IOException {
        try {
            // Every accepted socket gets the same server session context from the security
            // context.
            SSLSocketImpl impl = new SSLSocketImpl(sslContext, (SSLSessionContextImpl) sslContext.engineGetServerSessionContext());
            // The socket is fully configured before implAccept attaches the incoming connection to
            // it.
            impl.init(getEnabledProtocols(), getEnabledCipherSuites(), config, log);
            impl.setUseClientMode(useClientMode);
            impl.setNeedClientAuth(needClientAuth);
            impl.setWantClientAuth(wantClientAuth);
            impl.setEnableSessionCreation(sessionCreation);
            implAccept(impl);
            return impl;
        } catch (IOException e) {
            // Interrupted I/O, which includes an accept timeout, is rethrown without logging, and
            // every IOException is rethrown unchanged.
            if (log.debugAll && !(e instanceof InterruptedIOException)) {
                log.debug(e);
            }
            throw e;
        } catch (Exception e) {
            if (log.debugAll) {
                log.debug(e);
            }
            // Any other failure becomes an IOException with the same message, so callers only ever
            // see the declared exception type.
            throw new IOException(e.getMessage());
        }
    }


    /**
     * Returns this so the factory can hand the socket back in one expression; an empty or unknown
     * suite array makes setEnabledCipherSuites throw IllegalArgumentException.
     */
    SSLServerSocketImpl init(String[] enabledCipherSuites, Config cfg, Log log) {
        this.config = cfg;
        this.log = log;
        setEnabledCipherSuites(enabledCipherSuites);
        return this;
    }
}
