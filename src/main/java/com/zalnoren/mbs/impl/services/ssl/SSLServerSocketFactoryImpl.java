/*
 * Builds SSL server sockets that share the factory's security context, one Config and one Log. The
 * constructor passes a fixed pair of default suites through CipherSuite.checkCiphersKeys and
 * refuses to build the factory if none remain. Each createServerSocket overload binds a new
 * SSLServerSocketImpl in its own way and hands it to initializeSocket. initializeSocket calls init
 * with the default suites, the shared Config and the Log, so every socket starts with the same
 * enabled suites.
 */
package com.zalnoren.mbs.impl.services.ssl;

import com.zalnoren.mbs.impl.services.ssl.util.Config;
import com.zalnoren.mbs.impl.services.ssl.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * A ServerSockets Factory instances of this class are for use by
 * SSLServerSocket
 */
class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {

    /**
     * Starting candidates only; the constructor replaces this array with what checkCiphersKeys
     * returns, so afterwards it holds just the suites that passed that check.
     */
    private String[] defaultCiphers = {
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA"
    };

    /* Debug object */
    private Log log;

    /* Security context */
    private SSLContextSpiImpl sslContext;

    /* Socket configuration */
    private Config defaultConfig;

    SSLServerSocketFactoryImpl(SSLContextSpiImpl sslContext) {
        this.sslContext = sslContext;
        this.log = new Log("[TLS Server]: ");
        // The log has to exist before this call because it is passed in, and the result overwrites
        // the field that getDefaultCipherSuites returns.
        defaultCiphers = CipherSuite.checkCiphersKeys(defaultCiphers, log);
        // Null and empty are both rejected, so a built factory always has at least one default
        // suite; otherwise socket init would fail later in setEnabledCipherSuites, which throws on
        // an empty array.
        if ((getDefaultCipherSuites() == null) || (getDefaultCipherSuites().length == 0)) {
            throw new IllegalStateException("Cannot initialize socket! No enabled ciphers available!");
        }
        // A single Config is built here and the same instance goes to every socket this factory
        // creates.
        this.defaultConfig = new Config(null);
    }

    /**
     * @see SSLServerSocketFactory#getDefaultCipherSuites()
     */
    public String[] getDefaultCipherSuites() {
        // The field array itself is returned, not a copy, so writing to its elements changes the
        // suites given to sockets created afterwards.
        return this.defaultCiphers;
    }

    /**
     * @see SSLServerSocketFactory#getSupportedCipherSuites()
     */
    public String[] getSupportedCipherSuites() {
        return CipherSuite.getSupportedCipherSuites();
    }

    /**
     * @see ServerSocketFactory#createServerSocket()
     */
    public ServerSocket createServerSocket() throws IOException {
        // The no-argument ServerSocket constructor leaves the socket unbound, so the caller must
        // bind it before accept.
        return initializeSocket(new SSLServerSocketImpl(sslContext));
    }

    /**
     * @see ServerSocketFactory#createServerSocket(int)
     */
    public ServerSocket createServerSocket(int port) throws IOException {
        SSLServerSocketImpl sslSocket = new SSLServerSocketImpl(port, sslContext);
        return initializeSocket(sslSocket);
    }

    /**
     * @see ServerSocketFactory#createServerSocket(int, int)
     */
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        SSLServerSocketImpl sslSocket = new SSLServerSocketImpl(port, backlog, sslContext);
        return initializeSocket(sslSocket);
    }

    /**
     * @see ServerSocketFactory#createServerSocket(int, int,
     *      java.net.InetAddress)
     */
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
        SSLServerSocketImpl sslSocket = new SSLServerSocketImpl(port, backlog, ifAddress, sslContext);
        return initializeSocket(sslSocket);
    }

    private SSLServerSocket initializeSocket(SSLServerSocketImpl sslSocket) {
        // init stores the config and log, then enables the suites, and returns the same socket,
        // which lets it be returned here directly.
        return sslSocket.init(getDefaultCipherSuites(), defaultConfig, log);
    }
}
