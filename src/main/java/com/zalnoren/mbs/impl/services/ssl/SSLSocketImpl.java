/*
 * An SSLSocket that runs TLS or SSL either over an existing Socket held in sock or over its own
 * connection made through the superclass. Protocol and cipher-suite choices are validated and
 * stored here. The package-level init(protocols, suites, config, log) must run before
 * startHandshake, because the handshake reads config and log. startHandshake picks the preferred
 * enabled protocol and writes the suite ids into config. It then builds a ClientSocket or
 * ServerSocket engine, attaches it to the TLS streams, runs the handshake and keeps the resulting
 * session. Handshake state flags share this object's monitor, so threads in checkHandShakeComplete
 * wait until the handshake finishes or fails.
 */
package com.zalnoren.mbs.impl.services.ssl;

import com.zalnoren.mbs.impl.services.ssl.util.BaseTLSSocket;
import com.zalnoren.mbs.impl.services.ssl.util.Config;
import com.zalnoren.mbs.impl.services.ssl.util.Constants;
import com.zalnoren.mbs.impl.services.ssl.util.Log;
import com.zalnoren.mbs.impl.services.ssl.util.ZalnoRenSSLProvider;
import com.zalnoren.mbs.impl.services.ssl.util.SecureSocketException;
import com.zalnoren.mbs.impl.services.ssl.util.TLSInputStream;
import com.zalnoren.mbs.impl.services.ssl.util.TLSOutputStream;
import com.zalnoren.mbs.impl.services.ssl.util.Util;
import com.zalnoren.mbs.services.security.HandshakeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class SSLSocketImpl extends SSLSocket {
    /**
     * The socket, used in the constructor, where the underlying socket is
     * specified.
     */
    Socket sock;

    /* Whether closing this socket closes sock too */
    boolean autoClose = true;

    SSLContextSpiImpl sslContext;

    /* Enabled cipher suites */
    Vector enabledCipherSuites;

    /* Enabled protocols */
    Vector enabledProtocols = ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS_LIST;

    int socketTimeout;

    /* Configurable settings */
    private Config config;

    /* Logging */
    private Log log;

    /* The base TLS socket, that process SSL communication */
    private BaseTLSSocket socket;

    /* Current session */
    private SSLSessionImpl sslSession;

    /* Can the socket be used as client */
    private boolean useClientMode = true;

    /* Request client certificate */
    private boolean wantClientAuth;

    /* Require client certificate */
    private boolean needClientAuth;

    /* Is session creation enabled */
    private boolean enableSessionCreation = true;

    /**
     * Set on the first handshake attempt and never cleared here; once it is true, setUseClientMode
     * throws.
     */
    private boolean handshakeStarted;

    /**
     * Set only by handShakeCompleted under this monitor; it sends later startHandshake calls down
     * the renegotiation path and ends waits in checkHandShakeComplete.
     */
    private boolean handshakeDone;

    /**
     * Set on any handshake failure, together with notifyAll, so waiters throw instead of blocking
     * forever; each first-handshake attempt clears it again.
     */
    private boolean handshakeBroken;

    /**
     * Created lazily by the first addHandshakeCompletedListener; the vector's own monitor guards
     * both adding and notifying.
     */
    private Vector handshakeListeners;

    /* Provides implementation of the InputStream's methods */
    private TLSInputStream inStream;

    /* Provides implementation of the OutputStream's methods */
    private TLSOutputStream outStream;

    /**
     * Creates an unconnected socket; the session is built with a null host and port 0.
     */
    public SSLSocketImpl(
            SSLContextSpiImpl context,
            SSLSessionContextImpl sessionContext) {
        init(context, sessionContext, null, 0);
    }

    /**
     * Layers TLS over an already created socket; host and port only label the session, and nothing
     * connects here.
     */
    public SSLSocketImpl(
            Socket socket,
            String host,
            int port,
            boolean autoClose,
            SSLContextSpiImpl context,
            SSLSessionContextImpl sessionContext) {
        // sock and autoClose are assigned before init, so every later delegation and close
        // decision sees the wrapped socket.
        this.sock = socket;
        this.autoClose = autoClose;
        init(context, sessionContext, host, port);
    }

    public SSLSocketImpl(
            String host,
            int port,
            SSLContextSpiImpl context,
            SSLSessionContextImpl sessionContext) throws IOException,
            UnknownHostException {
        // The superclass constructor opens the connection; sock stays null, so option and stream
        // calls go to the superclass.
        super(host, port);
        init(context, sessionContext, host, port);
    }

    public SSLSocketImpl(
            InetAddress host,
            int port,
            SSLContextSpiImpl context,
            SSLSessionContextImpl sessionContext) throws IOException {
        super(host, port);
        // getHostAddress gives the numeric address text, so the session records an address, not a
        // resolved name.
        init(context, sessionContext, host.getHostAddress(), port);
    }

    public SSLSocketImpl(
            String host,
            int port,
            InetAddress localHost,
            int localPort,
            SSLContextSpiImpl context,
            SSLSessionContextImpl sessionContext) throws IOException,
            UnknownHostException {
        super(host, port, localHost, localPort);
        init(context, sessionContext, host, port);
    }

    public SSLSocketImpl(
            InetAddress host,
            int port,
            InetAddress localHost,
            int localPort,
            SSLContextSpiImpl context,
            SSLSessionContextImpl sessionContext) throws IOException {
        super(host, port, localHost, localPort);
        init(context, sessionContext, host.getHostAddress(), port);
    }

    /**
     * @see javax.net.ssl.SSLSocket#getSupportedCipherSuites()
     */
    public String[] getSupportedCipherSuites() {
        return CipherSuite.getSupportedCipherSuites();
    }

    /**
     * @see javax.net.ssl.SSLSocket#setEnabledCipherSuites(java.lang.String[])
     */
    public void setEnabledCipherSuites(String[] suites) {
        // A null or empty array is rejected before anything changes.
        if (suites == null || suites.length == 0) {
            throw new IllegalArgumentException(
                    "Enabled Cipher Suites cannot be null!");
        }

        // Every name is checked before the list is cleared, so one unknown name leaves the
        // previous selection intact.
        for (int i = 0; i < suites.length; i++) {
            if (CipherSuite.forName(suites[i]) == null) {
                throw new IllegalArgumentException(
                        "Unsupported suite: " + suites[i]);
            }
        }

        if (enabledCipherSuites == null) {
            enabledCipherSuites = new Vector();
        } else {
            enabledCipherSuites.clear();
        }
        // Duplicates are dropped and the order of first appearance kept; ["A","B","A"] stores A
        // then B, which is the byte order startHandshake later writes.
        for (int i = 0; i < suites.length; i++) {
            CipherSuite cs = CipherSuite.forName(suites[i]);
            if (!enabledCipherSuites.contains(cs)) {
                enabledCipherSuites.add(cs);
            }
        }
    }

    /**
     * @see javax.net.ssl.SSLSocket#getEnabledCipherSuites()
     */
    public String[] getEnabledCipherSuites() {
        // Stays null until a cipher-suite list is set, directly or through the package init.
        if (enabledCipherSuites == null)
            return null;

        // Any failure while copying names is rethrown as a RuntimeException that carries only the
        // message text.
        try {
            String[] cipherSuites = new String[enabledCipherSuites.size()];
            Enumeration i = enabledCipherSuites.elements();
            int k = 0;
            while (i.hasMoreElements()) {
                CipherSuite cs = (CipherSuite) i.nextElement();
                cipherSuites[k] = cs.getCipherSuiteName();
                k++;
            }
            return cipherSuites;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * @see javax.net.ssl.SSLSocket#getSupportedProtocols()
     */
    public String[] getSupportedProtocols() {
        return ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS;
    }

    /**
     * @see javax.net.ssl.SSLSocket#setEnabledProtocols(java.lang.String[])
     */
    public void setEnabledProtocols(String[] protocols) {
        // A null or empty array is rejected with no message.
        if (protocols == null || protocols.length == 0)
            throw new IllegalArgumentException();
        // An identity test, not an equality test: passing the provider's own SUPPORTED_PROTOCOLS
        // array, as getSupportedProtocols returns it, restores the shared default list.
        if (protocols == ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS) {
            enabledProtocols = ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS_LIST;
            return;
        }

        // Only SSLv3, TLSv1 and TLSv1.1 are accepted, compared ignoring case; one bad entry throws
        // before the stored list changes.
        for (int i = 0; i < protocols.length; i++) {
            if ((!protocols[i].equalsIgnoreCase("SSLv3"))
                    && (!protocols[i].equalsIgnoreCase("TLSv1"))
                    && (!protocols[i].equalsIgnoreCase("TLSv1.1"))) {
                throw new IllegalArgumentException(
                        "Unsupported protocol: " + protocols[i]);
            }
        }
        // The default is the provider's shared list, so a new Vector replaces it instead of
        // clearing it; otherwise clear() would empty the provider's list.
        if (enabledProtocols == ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS_LIST) {
            enabledProtocols = new Vector();
        } else {
            enabledProtocols.clear();
        }
        for (int i = 0; i < protocols.length; i++) {
            if (!enabledProtocols.contains(protocols[i])) {
                enabledProtocols.add(protocols[i]);
            }
        }
    }

    /**
     * @see javax.net.ssl.SSLSocket#getEnabledProtocols()
     */
    public String[] getEnabledProtocols() {
        // Pairs with the identity test in setEnabledProtocols: while the shared list is in use,
        // the provider's array is returned directly.
        if (enabledProtocols == ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS_LIST) {
            return ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS;
        }
        String[] protocols = new String[enabledProtocols.size()];
        enabledProtocols.copyInto(protocols);
        return protocols;
    }

    /**
     * @see javax.net.ssl.SSLSocket#getSession()
     */
    public SSLSession getSession() {
        // Returns the session made in the private init until a handshake replaces it with the
        // engine's session.
        return sslSession;
    }

    /**
     * @see javax.net.ssl.SSLSocket#addHandshakeCompletedListener
     *      (javax.net.ssl.HandshakeCompletedListener)
     */
    public void addHandshakeCompletedListener(HandshakeCompletedListener l) {
        if (l == null)
            throw new NullPointerException();

        // Lazy creation is done under this monitor so two concurrent adds cannot each install
        // their own vector.
        synchronized (this) {
            if (handshakeListeners == null) {
                handshakeListeners = new Vector();
            }
        }

        synchronized (handshakeListeners) {
            // Adding a listener that is already registered does nothing.
            if (!handshakeListeners.contains(l)) {
                handshakeListeners.add(l);
            }
        }
    }

    /**
     * @see javax.net.ssl.SSLSocket#removeHandshakeCompletedListener
     *      (javax.net.ssl.HandshakeCompletedListener)
     */
    public void
            removeHandshakeCompletedListener(HandshakeCompletedListener l) {
        if (handshakeListeners != null) {
            handshakeListeners.remove(l);
        }
    }

    /**
     * @see javax.net.ssl.SSLSocket#startHandshake()
     */
    public synchronized void startHandshake() throws IOException {
        // After a completed handshake, another call renegotiates on the existing engine; close()
        // sets socket to null, which is why a null engine means closed.
        if (handshakeDone) {
            if (socket != null) {
                socket.renegotiateParams();
                handShakeCompleted();
            } else {
                throw new IOException("Socket is closed !");
            }
        } else {
            handshakeStarted = true;
            handshakeBroken = false;
            String protocol = null;
            // Chooses the highest enabled version: for enabled {SSLv3, TLSv1} the session gets
            // TLSv1.
            if (enabledProtocols.contains("TLSv1.1")) {
                protocol = "TLSv1.1";
            } else if (enabledProtocols.contains("TLSv1")) {
                protocol = "TLSv1";
            } else if (enabledProtocols.contains("SSLv3")) {
                protocol = "SSLv3";
            }
            sslSession.setProtocol(protocol);

            if (enabledCipherSuites != null) {
                // Each suite contributes its two id bytes, suite i at offsets 2i and 2i+1, so
                // three suites give a six-byte array; when no suites were set, config keeps its
                // lists.
                byte[] sv = new byte[enabledCipherSuites.size() * 2];
                for (int i = 0; i < enabledCipherSuites.size(); i++) {
                    CipherSuite cs =
                            (CipherSuite) enabledCipherSuites.elementAt(i);
                    sv[i * 2] = cs.getId()[0];
                    sv[i * 2 + 1] = cs.getId()[1];
                }
                // The ids go to the client or server list in config, depending on the current
                // mode.
                if (useClientMode) {
                    config.clientCipherSuiteList = sv;
                } else {
                    config.serverCipherSuiteList = sv;
                }
            }

            try {
                if (useClientMode) {
                    // The engine is told it uses TLS unless the chosen protocol is SSLv3.
                    boolean tls = !sslSession.getProtocol().equals("SSLv3");
                    socket =
                            new ClientSocket(
                                    this,
                                    tls,
                                    config,
                                    sslSession,
                                    log);
                    // Both streams are pointed at the new engine before the handshake runs, so
                    // stream traffic after this point goes through it.
                    inStream.setBaseTLSSocket(socket);
                    outStream.setBaseTLSSocket(socket);
                    ((ClientSocket) socket).doHandshake();
                    // After the handshake, the session held by the engine becomes this socket's
                    // session.
                    sslSession = ((ClientSocket) socket).sslSession;
                } else {
                    // Server order: build the engine, init it with config and this socket, attach
                    // the streams, create the engine's streams, then handshake.
                    socket = new ServerSocket(log, sslSession);
                    ((ServerSocket) socket).init(config, this);
                    inStream.setBaseTLSSocket(socket);
                    outStream.setBaseTLSSocket(socket);
                    ((ServerSocket) socket).createStreams();
                    ((ServerSocket) socket).doHandshake(true);
                    sslSession = ((ServerSocket) socket).sslSession;
                }
                // Waiters are released and listeners notified before the session is cached.
                handShakeCompleted();

                // The session is cached only when session creation is enabled and the id is
                // non-empty; a zero-length id is never stored.
                if ((getEnableSessionCreation() && sslSession.getId().length != 0)) {
                    if (log.debug) {
                        log.debug(
                                "@@ Saving SSLSession, with sessionId: ",
                                Util.toHexString(sslSession.getId()));
                    }
                    ((SSLSessionContextImpl) sslSession
                            .getSessionContext()).addSession(sslSession);
                }
                // Runs after every successful first handshake, cached or not.
                sslSession.access();
            } catch (SecureSocketException exc) {
                // The broken flag and notifyAll let threads blocked in checkHandShakeComplete fail
                // at once.
                synchronized (this) {
                    handshakeBroken = true;
                    this.notifyAll();
                }
                // The alert level and description carry over; the exception's own flag picks
                // LOCAL_SOURCE, otherwise PEER_SOURCE.
                throw new HandshakeException(
                        exc.level,
                        exc.description,
                        exc.own ? HandshakeException.LOCAL_SOURCE : HandshakeException.PEER_SOURCE,
                        exc.nested);
            } catch (IOException exc) {
                synchronized (this) {
                    handshakeBroken = true;
                    this.notifyAll();
                }
                throw exc;
            }
        }
    }

    /**
     * @see javax.net.ssl.SSLSocket#setUseClientMode(boolean)
     */
    public void setUseClientMode(boolean mode) {
        // The mode is fixed once any handshake has started, even one that failed.
        if (handshakeStarted) {
            throw new IllegalArgumentException("Handshake already started!");
        } else {
            useClientMode = mode;
        }
    }

    /**
     * @see javax.net.ssl.SSLSocket#getUseClientMode()
     */
    public boolean getUseClientMode() {
        return useClientMode;
    }

    /**
     * @see javax.net.ssl.SSLSocket#setNeedClientAuth(boolean)
     */
    public void setNeedClientAuth(boolean value) {
        needClientAuth = value;
    }

    /**
     * @see javax.net.ssl.SSLSocket#getNeedClientAuth()
     */
    public boolean getNeedClientAuth() {
        return needClientAuth;
    }

    /**
     * @see javax.net.ssl.SSLSocket#setWantClientAuth(boolean)
     */
    public void setWantClientAuth(boolean value) {
        wantClientAuth = value;
    }

    /**
     * @see javax.net.ssl.SSLSocket#getWantClientAuth()
     */
    public boolean getWantClientAuth() {
        return wantClientAuth;
    }

    /**
     * @see javax.net.ssl.SSLSocket#setEnableSessionCreation(boolean)
     */
    public void setEnableSessionCreation(boolean flag) {
        // Read by startHandshake to decide whether a new session is added to its session context.
        enableSessionCreation = flag;
    }

    /**
     * @see javax.net.ssl.SSLSocket#getEnableSessionCreation()
     */
    public boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    /**
     * Returns at once when the handshake is done; otherwise it blocks on this monitor until
     * handShakeCompleted or a failure path calls notifyAll.
     */
    public synchronized void checkHandShakeComplete() throws IOException {
        // A failure recorded before the call throws without waiting.
        if (handshakeBroken) {
            throw new IOException("Error occured, while opening socket!");
        }
        while (!handshakeDone) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // The interrupt status is restored before it is turned into an
                // InterruptedIOException, so callers can still see it.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for the handshake");
            }
            // Checked after each wake-up, because the failure paths also notify.
            if (handshakeBroken) {
                throw new IOException("Error occured, while opening socket!");
            }
        }
    }

    /**
     * @see java.net.Socket#getInetAddress()
     */
    public InetAddress getInetAddress() {
        // A null sock means this object is itself the connected socket, so the superclass answers;
        // the same rule holds for every option getter and setter below.
        return (sock == null) ? super.getInetAddress()
                : sock.getInetAddress();
    }

    /**
     * @see java.net.Socket#getLocalAddress()
     */
    public InetAddress getLocalAddress() {
        return (sock == null) ? super.getLocalAddress() : sock
                .getLocalAddress();
    }

    /**
     * @see java.net.Socket#getPort()
     */
    public int getPort() {
        return (sock == null) ? super.getPort() : sock.getPort();
    }

    /**
     * @see java.net.Socket#getLocalPort()
     */
    public int getLocalPort() {
        return (sock == null) ? super.getLocalPort() : sock.getLocalPort();
    }

    /**
     * @see java.net.Socket#setTcpNoDelay(boolean)
     */
    public void setTcpNoDelay(boolean on) throws SocketException {
        if (sock == null) {
            super.setTcpNoDelay(on);
        } else {
            sock.setTcpNoDelay(on);
        }
    }

    /**
     * @see java.net.Socket#getTcpNoDelay()
     */
    public boolean getTcpNoDelay() throws SocketException {
        return (sock == null) ? super.getTcpNoDelay() : sock.getTcpNoDelay();
    }

    /**
     * @see java.net.Socket#setSoLinger(boolean, int)
     */
    public void setSoLinger(boolean on, int linger) throws SocketException {
        if (sock == null) {
            super.setSoLinger(on, linger);
        } else {
            sock.setSoLinger(on, linger);
        }
    }

    /**
     * @see java.net.Socket#getSoLinger()
     */
    public int getSoLinger() throws SocketException {
        return (sock == null) ? super.getSoLinger() : sock.getSoLinger();
    }

    /**
     * @see java.net.Socket#sendUrgentData(int)
     */
    public void sendUrgentData(int data) {
        // Urgent data is refused on every call, wrapped socket or not.
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * @see java.net.Socket#setSoTimeout(int)
     */
    public void setSoTimeout(int timeout) throws SocketException {
        if (sock == null) {
            super.setSoTimeout(timeout);
        } else {
            sock.setSoTimeout(timeout);
        }
        // Once a handshake engine exists, it receives the timeout as well as the transport.
        if (socket != null) {
            socket.setSoTimeout(timeout);
        }
    }

    /**
     * @see java.net.Socket#getSoTimeout()
     */
    public int getSoTimeout() throws SocketException {
        // Reads the value from the transport only.
        return (sock == null) ? super.getSoTimeout() : sock.getSoTimeout();
    }

    /**
     * @see java.net.Socket#setSendBufferSize(int)
     */
    public void setSendBufferSize(int size) throws SocketException {
        if (sock == null) {
            super.setSendBufferSize(size);
        } else {
            sock.setSendBufferSize(size);
        }
    }

    /**
     * @see java.net.Socket#getSendBufferSize()
     */
    public int getSendBufferSize() throws SocketException {
        return (sock == null) ? super.getSendBufferSize() : sock
                .getSendBufferSize();
    }

    /**
     * @see java.net.Socket#setReceiveBufferSize(int)
     */
    public void setReceiveBufferSize(int size) throws SocketException {
        if (sock == null) {
            super.setReceiveBufferSize(size);
        } else {
            sock.setReceiveBufferSize(size);
        }
    }

    /**
     * @see java.net.Socket#getReceiveBufferSize()
     */
    public int getReceiveBufferSize() throws SocketException {
        return (sock == null) ? super.getReceiveBufferSize() : sock
                .getReceiveBufferSize();
    }

    /**
     * @see java.net.Socket#close()
     */
    public void close() throws IOException {
        // With an engine, closing sends a close-notify warning alert marked as locally raised,
        // then drops the engine, so a later startHandshake reports a closed socket.
        if (socket != null) {
            socket.close(
                    new SecureSocketException(
                            Constants.CLOSE_NOTIFY,
                            Constants.WARNING,
                            true));
            socket = null;
        } else if (sock != null) {
            // A wrapped socket is closed only when autoClose was requested at construction.
            if (autoClose) {
                sock.close();
            }
        } else {
            super.close();
        }
    }

    /**
     * Closes both TLS streams and then the transport, swallowing every IOException so each step is
     * tried even after an earlier one fails.
     */
    synchronized void superClose() {
        try {
            inStream.close();
        } catch (IOException exc) {
        }
        try {
            outStream.close();
        } catch (IOException exc) {
        }
        // As in close(), a wrapped socket is left open unless autoClose is set.
        if (sock != null) {
            try {
                if (autoClose) {
                    sock.close();
                }
            } catch (IOException ex) {
            }
        } else {
            try {
                super.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * @see java.net.Socket#getInputStream()
     */
    public InputStream getInputStream() throws IOException {
        // Every constructor sets inStream through the private init, so the raw stream is returned
        // only if it is null.
        return (inStream == null) ? getSuperInputStream() : inStream;
    }

    /**
     * @see java.net.Socket#getOutputStream()
     */
    public OutputStream getOutputStream() throws IOException {
        return (outStream == null) ? getSuperOutputStream() : outStream;
    }

    /**
     * The plain transport stream, taken from the wrapped socket or the superclass, without TLS
     * processing.
     */
    InputStream getSuperInputStream() throws IOException {
        return (sock == null) ? super.getInputStream() : sock
                .getInputStream();
    }

    OutputStream getSuperOutputStream() throws IOException {
        return (sock == null) ? super.getOutputStream() : sock
                .getOutputStream();
    }

    /**
     * Replaces the current session outright, with no check on the handshake state.
     */
    void setSession(SSLSessionImpl s) {
        sslSession = s;
    }

    /**
     * Must run before startHandshake, which reads config and log; protocols and suites go through
     * the public setters, so they get the same checks, and this is returned for chaining.
     */
    SSLSocketImpl init(
            String[] protocols,
            String[] cipherSuites,
            Config config,
            Log log) {
        setEnabledProtocols(protocols);
        setEnabledCipherSuites(cipherSuites);
        this.config = config;
        this.log = log;
        return this;
    }

    /**
     * Called by every constructor: keeps the context, builds a fresh session from the session
     * context, host and port, and binds both TLS streams to this socket.
     */
    private void init(
            SSLContextSpiImpl context,
            SSLSessionContextImpl sessionContext,
            String host,
            int port) {
        sslContext = context;
        sslSession = new SSLSessionImpl(sessionContext, host, port);
        inStream = new TLSInputStream(this);
        outStream = new TLSOutputStream(this);
    }

    private void handShakeCompleted() {
        // The done flag and wake-up happen under this monitor, while listeners are called outside
        // it, so a slow listener does not hold this socket's lock.
        synchronized (this) {
            handshakeDone = true;
            notifyAll();
        }

        // With no listeners, no event is built.
        if ((handshakeListeners == null)
                || (handshakeListeners.size() == 0)) {
            return;
        }

        // One event, carrying the current session, is shared by every listener.
        HandshakeCompletedEvent e = new HandshakeCompletedEvent(this,
                sslSession);
        synchronized (handshakeListeners) {
            Enumeration listeners = handshakeListeners.elements();
            while (listeners.hasMoreElements()) {
                HandshakeCompletedListener l =
                        (HandshakeCompletedListener) listeners
                                .nextElement();
                // Anything a listener throws is swallowed, so one failing listener neither stops
                // the others nor fails the handshake.
                try {
                    l.handshakeCompleted(e);
                } catch (Throwable exc) {
                }
            }
        }
    }
}
