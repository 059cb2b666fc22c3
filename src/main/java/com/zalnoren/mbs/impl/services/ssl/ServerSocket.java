/*
 * Runs the server side of an SSLv3 or TLS handshake on an accepted socket, then carries
 * application data over the negotiated record layer. The first read or write calls doHandshake. It
 * reads a ClientHello in record or SSLv2 form, picks a protocol, cipher suite and compression
 * method or resumes a cached session, and writes the server flight. processSecondHandshakeStep
 * then takes the client's reply and both Finished messages. Handshake messages sent and received
 * are appended to handshakeMessages, whose bytes feed the Finished and CertificateVerify checks.
 * close exchanges closure alerts and records failing peers in the ban map held by config.
 */
package com.zalnoren.mbs.impl.services.ssl;

import com.zalnoren.mbs.impl.services.ssl.util.BIS;
import com.zalnoren.mbs.impl.services.ssl.util.BaseTLSSocket;
import com.zalnoren.mbs.impl.services.ssl.util.CipherSpec;
import com.zalnoren.mbs.impl.services.ssl.util.Config;
import com.zalnoren.mbs.impl.services.ssl.util.Constants;
import com.zalnoren.mbs.impl.services.ssl.util.Log;
import com.zalnoren.mbs.impl.services.ssl.util.SSL30State;
import com.zalnoren.mbs.impl.services.ssl.util.SecureSocketException;
import com.zalnoren.mbs.impl.services.ssl.util.SessionParams;
import com.zalnoren.mbs.impl.services.ssl.util.State;
import com.zalnoren.mbs.impl.services.ssl.util.TLSState;
import com.zalnoren.mbs.impl.services.ssl.util.Util;
import com.zalnoren.mbs.services.security.X509SecureToken;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Random;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * One instance handles one connection. init(Config, SSLSocketImpl) and createStreams must both run
 * before read, write or renegotiateParams, since the handshake uses socket and config and all
 * record traffic goes through in and out.
 */
public class ServerSocket implements BaseTLSSocket {
    /**
     * Replaced by a cached session when setSessionID resumes one, so after the handshake it may no
     * longer be the object passed to the constructor.
     */
    SSLSessionImpl sslSession;

    private Log log;
    private SSLSocketImpl socket;
    private Config config;

    /**
     * Certificate types offered in CertificateRequest; the empty authority list means the request
     * names no authorities.
     */
    private static byte[] serverSupportedCertificates = new byte[]{RSA_SIGN, DSS_SIGN};
    private static byte[] certificateAuthorities = new byte[0];

    /**
     * Static, so one key serves every anonymous handshake in the process. initCertificates creates
     * it lazily, and it is used instead of keyPair for ServerKeyExchange and for decrypting the
     * ClientKeyExchange.
     */
    static KeyPair secondKey;
    /**
     * Built by initCertificates from the own certificate's public key and the key manager's
     * private key, or generated when there is no certificate.
     */
    KeyPair keyPair;

    /**
     * Set by initCertificates when no certificate chain is available; then Certificate and
     * CertificateRequest are skipped and ServerKeyExchange is sent.
     */
    private boolean anonymous = false;
    private byte[] clientCipherSuiteList;
    private byte[] clientCompressionMethodList;
    /**
     * Version bytes from the ClientHello, kept so readClientKeyExchange can compare them with the
     * first two bytes of the decrypted premaster secret.
     */
    private byte[] clientHelloProtocolVersion;

    private KeyPairGenerator keyPairGen;
    private byte[] ownCertificate;

    /**
     * Transcript of handshake messages in wire order, each with its four-byte header. doHandshake
     * nulls it when it finishes, so read and renegotiateParams create a new one before a
     * renegotiation.
     */
    private ByteArrayOutputStream handshakeMessages;
    /**
     * Decrypted payload of the current handshake record. readHandshakeStruct takes messages from
     * it and reads a new record only once it is drained, so several messages packed into one
     * record are handled in turn.
     */
    private ByteArrayInputStream buffer;
    private int contentType;
    /**
     * Type byte of the message readHandshakeStruct returned last; processSecondHandshakeStep
     * decides which message arrived by checking it.
     */
    private int currentHandshakeType;

    /**
     * True when setSessionID resumed a cached session, which selects the abbreviated message
     * order.
     */
    private boolean isShortHandshake;
    private boolean isHandshakeMade;
    private boolean closed;

    /**
     * Last failure time for this peer from config.connections, or -1 if none; when it equals
     * BAN_FOREVER, close leaves the entry untouched.
     */
    private long lastTime = -1;
    
    public BufferedOutputStream out;
    public BIS in;
    /**
     * Created by init and replaced by setProtocolVersion and setSessionID, so code must reach it
     * through this field rather than through a reference taken earlier in the handshake.
     */
    public State state;

    public ServerSocket(Log log, SSLSessionImpl sslSession) {
        this.log = log;
        this.sslSession = sslSession;
    }

    /**
     * Package-private setup that stores the socket and config and opens the first transcript; it
     * must precede doHandshake.
     */
    void init(Config config, SSLSocketImpl socket) {
        this.socket = socket;
        handshakeMessages = new ByteArrayOutputStream();
        this.config= config;
    }

    /**
     * Handshakes on first use and then calls itself again, now taking the else branch; afterwards
     * each call sends buf as one APPLICATION_DATA record through state.
     */
    public void write(byte[] buf) throws IOException {
        if (!isHandshakeMade) {
            doHandshake(true);
            write(buf);
        } else {    //Send application data
            state.write(APPLICATION_DATA, buf, out);
        }
    }

    /**
     * Like write, it completes the handshake first. Afterwards it reads the type byte of the next
     * record. End of stream raises an EOF exception marked not own. A handshake record from the
     * client starts a renegotiation, and the application data that follows it is then returned.
     */
    public byte[] read() throws IOException {
        if (!isHandshakeMade) {
            doHandshake(true);

            return read();
        } else {    //Read application data
            // Marking one byte lets reset return the type byte to the stream, because doHandshake
            // reads the record type itself.
            in.mark(1);
            contentType = in.read();

            if (contentType == -1) {
                throw new SecureSocketException(SecureSocketException.EOF, CLOSE_NOTIFY,
                        FATAL, false);
            } else if (contentType == HANDSHAKE) { //Renegotiation: the handshake reads the record again
                in.reset();
                handshakeMessages = new ByteArrayOutputStream();
                // Passing false skips init, so the records of the renegotiation are read and
                // written under the state already negotiated.
                doHandshake(false);
                return read();
            }

            return state.read(in, contentType);
        }
    }

    /**
     * Runs one complete handshake. initialize is true for the first handshake, where init builds a
     * fresh state with the null cipher suite, and false for a renegotiation, which keeps the
     * current state. Any failure closes the connection, with an alert where possible, and is
     * rethrown.
     */
    protected void doHandshake(boolean initialize) throws IOException {

        long ms=System.currentTimeMillis();
        
        try {
            // The configured handshake timeout replaces the socket's own while the handshake runs;
            // the previous value is saved in socket.socketTimeout and restored only after the
            // handshake succeeds.
            if (config.getSocketTimeout()!=-1) {
                socket.socketTimeout=socket.getSoTimeout();
                socket.setSoTimeout(config.getSocketTimeout());
            }

            if (log.debug) {
                log.debug("Server Handshake is started: "+this);
            }
            //Check whether the peer is banned
            Long time=(Long)config.connections.get(socket.getInetAddress());
            if (time!=null) {
                //If the time is 0 we ban the client forever!
                lastTime=time.longValue();
                if (lastTime==BAN_FOREVER)
                    throw new SecureSocketException("Peer is Banned forever!", CLOSE_NOTIFY, FATAL, true);
                
                // Example: with banPeriod 60000 and a failure recorded 20000 ms ago, 20000 < 60000
                // and the peer is refused. The refusal is a fatal reason, so close stamps the peer
                // again and the period restarts from this attempt.
                if (System.currentTimeMillis()-lastTime<config.banPeriod)
                    throw new SecureSocketException("Peer is temoprary Banned!", CLOSE_NOTIFY, FATAL, true);
            }

            if (initialize) {
                init();
            }

            // Any first byte other than the handshake record type is taken as the high byte of an
            // SSLv2 record header and passed on to readClientHelloV2.
            contentType = in.read();

            //Anything other than a handshake record is read as an SSLv2 ClientHello
            if (contentType != HANDSHAKE) {
                if (contentType == -1) {
                    throw new SecureSocketException(SecureSocketException.EOF, CLOSE_NOTIFY,
                    FATAL, true); // is Own - because we have not read anything
                }
                readClientHelloV2(contentType);    //ClientHelloV2
            } else {
                readClientHello();
            }

            writeServerHello();

            if (!isShortHandshake) {    //If not a short handshake then write ServerLoginData
                if (!anonymous) {
                    writeCertificate();    //ServerCertificate
                }

                // ServerKeyExchange is sent when the second byte of the chosen suite id is one of
                // the listed values, and in anonymous mode. writeServerKeyExchange handles RSA key
                // exchange only and throws SSLHandshakeException for anything else.
                if ((sslSession.cipherSuiteId[1] >= 0x11 &&
                        sslSession.cipherSuiteId[1] <= 0x1B) ||
                        sslSession.cipherSuiteId[1] == 0x03 ||
                        sslSession.cipherSuiteId[1] == 0x06 ||
                        sslSession.cipherSuiteId[1] == 0x08) {

                    writeServerKeyExchange();    //ServerKeyExchange
                } else if (anonymous) {
                    writeServerKeyExchange();    //ServerKeyExchange
                }

                // A CertificateRequest goes out only when the socket needs or wants client
                // authentication and the server has a certificate of its own.
                if ((socket.getNeedClientAuth() ||
                        socket.getWantClientAuth()) && !anonymous) {
                    writeCertificateRequest();    //CertificateRequest
                }

                writeServerHelloDone();    //ServerHelloDone

            } else {    //Resumed session
                // For a resumed session the server speaks first. Its ChangeCipherSpec and Finished
                // go out, then the client's ChangeCipherSpec is checked here, and its Finished is
                // read in processSecondHandshakeStep.
                writeChangeCipherSpec();

                writeFinished();

                readChangeCipherSpec();
            }

            processSecondHandshakeStep();

            // Set only after every step succeeded; any exception leaves it false.
            isHandshakeMade = true;

            if (log.debug) {
                log.debug("Server Handshake is done.");
            }
            if (log.time) {
                log.debug("Server Handshake is done in "+(System.currentTimeMillis()-ms)+" milliseconds.");	
            }

                        if (log.debug) {
                log.debug(socket.getLocalAddress()+":"+socket.getLocalPort()+" have been accepted connection from "+socket.getInetAddress()+":"+socket.getPort());
            }

            if (config.getSocketTimeout()!=-1) {
                socket.setSoTimeout(socket.socketTimeout);
            }
            
        } catch (SecureSocketException e) {
            close(e);
            throw e;
        } catch (SSLException e) {    //Send alert
            // closeOut sends a close_notify warning. Because that reason is a warning
            // close_notify, close records no ban entry for an SSLException.
            closeOut();

            throw e;
        } catch (IOException e) {    //Send alert
            try { //Try to read the alert
                // Tries to read one more handshake message, so an alert the client sent in
                // response surfaces as a SecureSocketException. readAlert marks it not own, so
                // close answers with close_notify instead of waiting. Any other exception from
                // this attempt is ignored, and the original one is rethrown after close_notify.
                readHandshakeStruct();
            } catch (SecureSocketException e2) {
                close(e2);
                throw e2;
            } catch (Exception e3) {
            }

            closeOut();

            throw e;
        } finally {
            // Runs on success and failure alike, so the transcript never outlives one handshake.
            handshakeMessages = null;
        }
    }

    /**
     * Reads the client's part of the handshake. A full handshake expects an optional Certificate
     * and then ClientKeyExchange. A CertificateVerify follows only if a peer chain was stored,
     * then ChangeCipherSpec and Finished; after that the server's ChangeCipherSpec and Finished go
     * out. For a resumed session only the client Finished remains.
     */
    private void processSecondHandshakeStep() throws IOException {
        byte[] clientKeyExchange;

        if (isShortHandshake) {
            // Inbound sequence numbers start at zero again after the client's ChangeCipherSpec;
            // in.read supplies the record type for state.read.
            state.sequenceNumberIn = 0;
            readFinished(state.read(in, in.read()));
        } else {
            contentType = in.read();

            if (contentType != HANDSHAKE) {
                if (contentType == ALERT) { //Read the alert
                    readAlert();
                }
                throw new SecureSocketException(UNEXPECTED_MESSAGE,
                        FATAL, true);
            }

            clientKeyExchange = state.read(in, contentType);
            // The first record's payload is wrapped so that readHandshakeStruct parses messages
            // from it and appends each to the transcript.
            buffer = new ByteArrayInputStream(clientKeyExchange);
            clientKeyExchange = readHandshakeStruct();

            // A client that must authenticate has to start with Certificate; any other first
            // message fails with NO_CERTIFICATE unless the server is anonymous.
            if (socket.getNeedClientAuth() &&
                    currentHandshakeType != CERTIFICATE && !anonymous) {    //Client must send certificate
                throw new SecureSocketException("Peer has not present certificate!", NO_CERTIFICATE,
                        FATAL, true);
            }

            boolean isCertificate = (currentHandshakeType == CERTIFICATE);
            if (isCertificate) {    //Client consigned certificate
                readCertificate(clientKeyExchange);
                // After a Certificate the next message is fetched, either from the rest of the
                // same record or from a new one.
                clientKeyExchange = readHandshakeStruct();
            }

            if (currentHandshakeType == CLIENT_KEY_EXCHANGE) {
                readClientKeyExchange(clientKeyExchange);
            } else if (!isCertificate) {
                throw new SecureSocketException(UNEXPECTED_MESSAGE,
                        FATAL, true);
            }

            // By the time readCertificateVerify runs, readHandshakeStruct has already added the
            // CertificateVerify to the transcript, and readCertificateVerify cuts it off again
            // before hashing.
            if (isCertificate && currentHandshakeType ==
                CLIENT_KEY_EXCHANGE) {
                if (sslSession.getPeerCertificates0() != null &&
                        sslSession.getPeerCertificates0().length > 0) {
                    readCertificateVerify(readHandshakeStruct());
                }
            }

            readChangeCipherSpec();

            // Called only after the client's ChangeCipherSpec has been checked and before its
            // Finished record is read.
            state.setCipherParams(true);

            state.sequenceNumberIn = 0;

            readFinished(state.read(in, in.read()));

            // readFinished has appended the client Finished to the transcript by now, so the
            // server Finished covers it.
            writeChangeCipherSpec();

            writeFinished();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * An ordinary close is a close_notify warning started on this side, so it waits for the peer's
     * reply and leaves no ban entry.
     */
    public void close() {
        close(new SecureSocketException(CLOSE_NOTIFY, WARNING, true));
    }

    public void closeOut() {
        close();
    }

    /**
     * Does nothing on a second call. Any reason other than a close_notify warning is logged and
     * stamps the peer's address with the current time in config.connections. That starts the ban
     * period checked by doHandshake, though an entry equal to BAN_FOREVER is not overwritten. The
     * underlying socket is closed whether or not the alert exchange worked.
     */
    public void close(SecureSocketException e) {
        if (closed) {
            return;
        }

        if (!(e.level==WARNING && e.description==CLOSE_NOTIFY)) {
            if (log.debug) {
                log.debug(e);
            }
            if (lastTime!=BAN_FOREVER && !closed)
                config.connections.put(socket.getInetAddress(), new Long(System.currentTimeMillis()));
        }
        
        try {
            // state is null when the handshake failed before init, and then no alert is written.
            if (state!=null) {
                //Exchange closure alerts with the peer before disconnecting.
                if (log.debug) {
                    log.debug("### sending CLOSE_NOTIFIY/WARNING alert. is own="+e.own);
                }
                
                // own marks closures started on this side. The alert carries e's level and
                // description and is flushed. Records are then read and discarded until reading
                // throws or 10000 ms pass.
                if (e.own) {
                    //The initiator of the disconnect writes the closure alert.
                    state.write(ALERT, new byte[]{(byte)e.level,(byte)e.description}, out);

                    out.flush();
                    if (log.debug) {
                        log.debug("### alert sent. waiting for response alert from peer...");
                    }

                    long time=System.currentTimeMillis();
                    try {
                        //Now we will wait for a close_notify alert from peer
                        while (System.currentTimeMillis()-time<10000) {
                            state.read(in, in.read());
                            //read until connection closed on client side
                        }
                    } catch (Exception ignore) {
                    //Client closed his connection.
                    }
                } else {
                    //The responder replies with its closure alert and closes the connection.
                    if (log.debug) {
                        log.debug("### sending response alert to peer and will close.");
                    }
                    
                    // When the peer started the closure, the reply is a close_notify warning
                    // whatever e holds; superClose then flushes or closes out, which sends it.
                    state.write(ALERT, new byte[]{WARNING, CLOSE_NOTIFY}, out);
                }

            }
        } catch (Exception e2) {  //Don't care about this exceptions!
            if (log.debugAll) {
                log.debug(e2);
            }
        }

        closed = true;

        superClose();
    }

    /**
     * When socket.autoClose is false the raw streams stay open and out is only flushed;
     * IOExceptions are ignored so socket.superClose is reached in every case.
     */
    private void superClose() {
        if (log.debug) {
            log.debug("Closes socket");
        }

        try {
            if (socket.autoClose) {
                in.close();
            }
        } catch (IOException ioe) {
        }
        try {
            if (socket.autoClose) {
                out.close();
            } else {
                out.flush();
            }
        } catch (IOException ioe) {
        }
        
        socket.superClose();

        closed = true;
    }

    /**
     * Builds the initial state for the protocol currently on the session, with the null cipher
     * suite and cipher spec, so the hello messages are processed before any suite has been chosen.
     */
    private void init() {
        long ms=System.currentTimeMillis();
        if (!sslSession.getProtocol().equals("SSLv3")) {
            state = new TLSState(config, log);

            sslSession.cipherSuite = CipherSuite.TLS_NULL_WITH_NULL_NULL;
        } else {
            state = new SSL30State(config, log);

            sslSession.cipherSuite = CipherSuite.SSL_NULL_WITH_NULL_NULL;
        }

        state.protocolVersion = sslSession.protocolVersionBytes;
        state.sp.cipherSpec =
                new CipherSpec(Constants.TLS_NULL_WITH_NULL_NULL);

        if (log.time) {
            log.debug("TLSServerSocket -> init() execute time is "+(System.currentTimeMillis()-ms)+" milliseconds.");	
        }
    }

    /**
     * Returns true when the session must not be resumed. That happens when a server alias was
     * chosen now, when the stored alias no longer has a chain, or when client authentication is
     * needed or wanted while the session holds no peer certificates. If ownCertificate is still
     * null after the first part, the connection becomes anonymous with a generated key pair.
     */
    private boolean initCertificates() throws SecureSocketException {
        boolean noResume = false;

        try {
            if (socket.sslContext.getKeyManager() != null) {

                //No alias chosen yet, so choose one.
                if (sslSession.sessionAlias==null) {
                    sslSession.sessionAlias =
                            socket.sslContext.getKeyManager().chooseServerAlias("RSA",
                            null, socket);
                    noResume=true;
                } else { //Check if previous alias is valid. If not, then get a new one.
                    if (socket.sslContext.getKeyManager().getCertificateChain(sslSession.sessionAlias)==null) {
                        sslSession.sessionAlias =
                                socket.sslContext.getKeyManager().chooseServerAlias("RSA",
                                null, socket);
                        noResume = true;
                    }
                }

                // The chain is loaded only for a newly chosen alias; for a kept alias
                // ownCertificate comes from setSessionID on resumption or from an earlier
                // handshake on this connection.
                if (noResume && sslSession.sessionAlias != null) {
                    sslSession.localCerts = socket.sslContext.getKeyManager().getCertificateChain(sslSession.sessionAlias);
                    if (sslSession.localCerts != null) {
                        ownCertificate = Util.toCertificateChain(sslSession.localCerts);

                        sslSession.localPrincipal =
                                sslSession.localCerts[0].getSubjectDN();
                    }
                }

            }
        } catch (CertificateException e) {
            throw new SecureSocketException(INTERNAL_ERROR,
                    FATAL, true, e);
        }


        try {
            keyPairGen = Util.getCustomKeyPairGenerator("RSA",
                    config.rsaKeyPairGeneratorProvider == null ? config.providerAllCrypt
                    : config.rsaKeyPairGeneratorProvider, log);
            
            if (ownCertificate == null) {
                keyPairGen.initialize(2048);
                keyPair = keyPairGen.generateKeyPair();
                anonymous = true;
            } else {
                keyPair =
                        new KeyPair(sslSession.localCerts[0].getPublicKey(),
                        socket.sslContext.getKeyManager().getPrivateKey(sslSession.
                        sessionAlias));
            }

            if (anonymous) {
                if (log.debug) {
                    log.debug("### Anonymous mode. reason: Own Certificate is null");
                }
                
                if (secondKey==null) {
                    if (log.debug) {
                        log.debug("Creating second key ...");
                    }
                    
                    // Exponent bytes 1, 0, 1 give the public exponent 65537; the key size matches
                    // the one used for keyPair.
                    RSAKeyGenParameterSpec spec = 
                            new RSAKeyGenParameterSpec(2048,new BigInteger(new byte[]{1,0,1}));
		    keyPairGen.initialize(spec);
                    secondKey=keyPairGen.generateKeyPair();
                }
                
                if (log.debug) {
                    log.debug("Using KeyPairHolder with secondKey, because we are anonymous.");
                }		

            } else {
                // Forces a full handshake when client authentication is needed or wanted but the
                // session carries no peer certificates, so the client receives a
                // CertificateRequest.
                if ((socket.getNeedClientAuth() ||
                        socket.getWantClientAuth()) &&
                        (sslSession.getPeerCertificates0()== null ||
                        sslSession.getPeerCertificates0().length == 0) && !noResume) {    //Want client authentication, but peer has not present certs
                    noResume = true;
                }
            }
        } catch (GeneralSecurityException e) {
            if (log.debugAll) {
                log.debug("Error generating key pair !");
                log.debug(e);
            }

            throw new SecureSocketException(INTERNAL_ERROR,
                    FATAL, true, e);
        }

        return noResume;
    }

    /**
     * Reads the record straight from in, not through state.read. It takes the type byte, skips two
     * version bytes, then requires exactly 0x00 0x01 0x01: a length of 1 followed by the message
     * byte 1. An alert record becomes the peer's alert, end of stream a fatal close_notify,
     * anything else UNEXPECTED_MESSAGE.
     */
    private void readChangeCipherSpec() throws IOException {
        contentType = in.read();

        if (contentType != CHANGE_CIPHER_SPEC) {
            if (contentType == ALERT) { //Read the alert
                readAlert();
            }

            if (contentType == -1) {
                throw new SecureSocketException(CLOSE_NOTIFY,
                        FATAL, false);
            }

            throw new SecureSocketException(UNEXPECTED_MESSAGE,
                    FATAL, true);
        }

        byte[] buf = new byte[3];

        //Skip the protocol version
        in.read(buf, 0, 2);

        in.read(buf);
        if (buf[0] != 0 || buf[1] != 1 || buf[2] != 1) {
            throw new SecureSocketException(UNEXPECTED_MESSAGE,
                    FATAL, true);
        }
    }

    private void writeChangeCipherSpec() throws IOException {
        if (log.debug) {
            log.debug("Writting Change Cipher Spec ...");
        }

        // The message is the single byte 1; it goes through writeRLStruct and is not added to the
        // transcript.
        state.writeRLStruct(CHANGE_CIPHER_SPEC, new byte[]{1}, out);

        if (log.debug) {
            log.debug("Change Cipher Spec Written");
        }
    }

    /**
     * The record payload starts with the four-byte handshake header. Then come the version (2
     * bytes), the random (32), a one-byte session id length and the id, a two-byte cipher suite
     * list length and the list, then a one-byte count and the compression methods. Example: with a
     * 32-byte id, the id starts at index 35 of buf and the suite list length at 67.
     */
    private void readClientHello() throws IOException {
        if (log.debug) {
            log.debug("Reading ClientHello ...");
        }

        byte[] clientHello = state.read(in, HANDSHAKE);
        if (clientHello[0] != CLIENT_HELLO) {
            throw new SecureSocketException(UNEXPECTED_MESSAGE,
                    FATAL, true);
        }

        byte[] buf = new byte[clientHello.length - 4];

        System.arraycopy(clientHello, 4, buf, 0, buf.length);

        setProtocolVersion(buf[0], buf[1]);

        if (log.debug) {
            log.debug("Protocol Version: " + buf[0] + '.' + buf[1]);
        }

        int index = 2;

        byte[] clientRandom = new byte[32];
        System.arraycopy(buf, index, clientRandom, 0, 32);
        index += 32;

        byte[] sessionId = new byte[buf[index++]];
        System.arraycopy(buf, index, sessionId, 0, sessionId.length);

        // The client's minor version must match the cached session's for it to be resumed.
        isShortHandshake = setSessionID(sessionId, buf[1]);

        if (initCertificates()) {    //Certificates changed, so the session can not be resumed
            // A null id skips the cache lookup, so a fresh session id is made and a full handshake
            // follows.
            isShortHandshake = setSessionID(null, buf[1]);
        }

        // The ClientHello, header included, opens the transcript.
        handshakeMessages.write(clientHello);

        state.clientRandom = clientRandom;
        index += sessionId.length;

        // A resumed session keeps the suite from the cache, so the offered lists are not parsed.
        if (!isShortHandshake) {
            // Two-byte big-endian length: bytes 0x00 0x04 give 4, which is two suite ids.
            int size = (buf[index++] & 0xFF) << 8 | buf[index++] & 0xFF;
            clientCipherSuiteList = new byte[size];
            System.arraycopy(buf, index, clientCipherSuiteList, 0,
                    clientCipherSuiteList.length);
            index += clientCipherSuiteList.length;

            clientCompressionMethodList = new byte[buf[index++]];
            System.arraycopy(buf, index, clientCompressionMethodList, 0,
                    clientCompressionMethodList.length);

            // The suite is chosen in server preference order, and both state.sp and the session
            // receive the result.
            sslSession.cipherSuiteId =
                    takeCipherSuite(clientCipherSuiteList);
            state.sp.cipherSpec =
                    new CipherSpec(sslSession.cipherSuiteId);
            sslSession.cipherSuite =
                    CipherSuite.getById(sslSession.cipherSuiteId,
                    sslSession.getProtocol());

            state.sp.compressionMethod =
                    takeCompressionMethod(clientCompressionMethodList);
        }

        if (log.debug) {
            log.debug("ClientHello read.");
        }
    }

    /**
     * byte1 is the first header byte, already read by doHandshake. The body that follows holds a
     * type byte and the version at offsets 1 and 2. Then come three two-byte lengths for cipher
     * specs, session id and challenge, followed by those three fields in that order.
     */
    private void readClientHelloV2(int byte1) throws IOException {
        if (log.debug) {
            log.debug("Reading ClientHelloV2 ...");
        }


        //In SSL 2.0, the length field is a two-byte field. The most significant bit
        //of the length field must be discarded for the actual length calculation.
        //For example, the actual length of a record with two-byte length = 0x8123
        //is (0x123).
        int byte2 = in.read();

        if (byte2 == -1) {
            throw new IOException("Unexpected EOF");
        }

        int remains = ((byte1 & 0x7f) << 8) | (byte2 & 0xff);
        byte[] clientHelloV2 = new byte[remains];

        int read;

        // read may return fewer bytes than asked, so the loop continues until the body is
        // complete; end of stream leaves remains above zero and raises the exception below.
        while (remains != 0 &&
                (read = in.read(clientHelloV2, clientHelloV2.length - remains, remains)) != -1) {
            remains -= read;
        }

        if (remains != 0) {
            throw new IOException("Unexpected EOF");
        }
        if (log.debug)
            log.debug("clinetHello: ", clientHelloV2);
            
        setProtocolVersion(clientHelloV2[1], clientHelloV2[2]);

        if (log.debug) {
            log.debug("Protocol Version: " + clientHelloV2[1] + '.' +
                    clientHelloV2[2]);
        }

        int index = 3;

        int csLength =
                (clientHelloV2[index++] & 0xFF) << 8 | clientHelloV2[index++] & 0xFF;

        int idLength =
                (clientHelloV2[index++] & 0xFF) << 8 | clientHelloV2[index++] & 0xFF;

        int chLength =
                (clientHelloV2[index++] & 0xFF) << 8 | clientHelloV2[index++] & 0xFF;

        clientCipherSuiteList = new byte[csLength];
        System.arraycopy(clientHelloV2, index, clientCipherSuiteList, 0,
                clientCipherSuiteList.length);

        index += clientCipherSuiteList.length;

        byte[] sessionId = new byte[idLength];
        System.arraycopy(clientHelloV2, index, sessionId, 0, sessionId.length);

        // The lookup uses the minor version at offset 2; on the retry below the id is null, so the
        // byte passed there is not consulted.
        isShortHandshake = setSessionID(sessionId, clientHelloV2[2]);

        if (initCertificates()) {    //Certificates changed, so the session can not be resumed
            isShortHandshake = setSessionID(null, clientHelloV2[1]);
        }

        // The transcript receives the body only, without the two header bytes.
        handshakeMessages.write(clientHelloV2, 0, clientHelloV2.length);

        index += idLength;

        state.clientRandom = new byte[32];

        // The challenge is right-aligned in the 32-byte client random with zeros in front; for a
        // 16-byte challenge, bytes 16 to 31 are filled and 0 to 15 stay zero.
        System.arraycopy(clientHelloV2, index, state.clientRandom,
                32 - chLength, chLength);

        if (!isShortHandshake) {
            sslSession.cipherSuiteId =
                    takeCipherSuiteV2(clientCipherSuiteList);

            state.sp.cipherSpec =
                    new CipherSpec(sslSession.cipherSuiteId);
            sslSession.cipherSuite =
                    CipherSuite.getById(sslSession.cipherSuiteId,
                    sslSession.getProtocol());

            state.sp.compressionMethod = 0; //In SSLv2 compression method is not supported
        }

        if (log.debug) {
            log.debug("ClientHello v2 read.");
        }
    }

    /**
     * The body holds the version, the new server random and the session id with a one-byte length,
     * then the two-byte suite id and the compression byte. With a 32-byte id it is 2 + 32 + 1 + 32
     * + 2 + 1 = 70 bytes, with the suite id at 67 and 68 and compression at 69. For a resumed
     * session sslSession is the cached one, so the client's own id is echoed back.
     */
    private void writeServerHello() throws IOException {
        if (log.debug) {
            log.debug("Writing ServerHello ...");
        }

        // 2 bytes version, 32 bytes random, 1 byte sid_len, sid, 2 bytes cipher suite, 1 byte compression
        byte[] buf = new byte[2 + 32 + 1 + sslSession.getId().length +
                2 + 1];

        System.arraycopy(sslSession.protocolVersionBytes, 0, buf, 0, 2);

        // The server random is kept in state, where writeServerKeyExchange includes it in the
        // signed digest.
        state.serverRandom = Util.generateRandom();
        System.arraycopy(state.serverRandom, 0, buf, 2, 32);

        State.add(sslSession.getId(), 2 + 32, buf, 1);
        if (log.debug) {
            log.debug("----------------Server Side---------------");
            log.debug("TLSServer gives sessionID : " +
                    Util.toHexString(sslSession.getId()));
            log.debug("------------------------------------------");
        }

        System.arraycopy(sslSession.cipherSuiteId, 0, buf,
                buf.length - 3,
                2);

        buf[buf.length - 1] = state.sp.compressionMethod;

        writeHandshakeMessage(buf, SERVER_HELLO);

        // In a resumed session the next server records are ChangeCipherSpec and Finished, so the
        // cipher parameters are set right after ServerHello.
        if (isShortHandshake) {
            state.setCipherParams(true);
        }

        if (log.debug) {
            log.debug("ServerHello written.");
        }
    }

    /**
     * Four zero bytes: handshake type 0 with a zero 24-bit length. It is written through
     * state.write and is not added to the transcript.
     */
    private void writeHelloRequest() throws IOException {
        state.write(HANDSHAKE, new byte[4], out);
    }

    private void writeCertificate() throws IOException {
        if (log.debug) {
            log.debug("Writting ServerCertificate ...");
        }

        writeHandshakeMessage(ownCertificate, CERTIFICATE);

        if (log.debug) {
            log.debug("ServerCertificate written.");
        }
    }

    /**
     * Handles RSA key exchange only. The parameters are the encoded public key of keyPair, or of
     * secondKey when anonymous, with its two length-prefixed fields reordered. They are signed
     * together with both randoms.
     */
    private void writeServerKeyExchange() throws IOException {
        if (log.debug) {
            log.debug("Writing ServerKeyExchange ...");
        }

        switch (state.sp.cipherSpec.keyExchange) {
            case RSA:

                KeyPair holder;
                if (!anonymous) {
                    holder = keyPair;
                } else {
                    holder = secondKey;
                }

                byte[] encodedKey = Util.toByteArray(holder.getPublic());
                byte[] params = new byte[encodedKey.length];

                //The encoded key holds two length-prefixed fields
                int pos = 0;
                // Example: a first field of 3 bytes and a second of 128 give pos = 2 + 3 + 2 + 128
                // = 135; encodedKey[0..4] is copied to params[130..134] and encodedKey[5..134] to
                // params[0..129].
                int length = (encodedKey[pos++] & 0xFF) << 8 | encodedKey[pos++] & 0xFF;

                pos = pos + length;

                int secondLength = (encodedKey[pos++] & 0xFF) << 8 | encodedKey[pos++] & 0xFF;
                pos = pos + secondLength;

                //Swap the order of the two fields
                System.arraycopy(encodedKey, 0, params, (pos - length -2),(length + 2));

                System.arraycopy(encodedKey, (length + 2), params, 0,(pos - length -2));

                /*
                 * RSA signature
                 */
                MessageDigest md5 = state.md5;
                MessageDigest sha = state.sha1;

                // The signed value is the MD5 digest followed by the SHA-1 digest of client
                // random, server random and params, 16 + 20 = 36 bytes. digest() resets state.md5
                // and state.sha1 afterwards.
                md5.update(state.clientRandom);
                sha.update(state.clientRandom);
                md5.update(state.serverRandom);
                sha.update(state.serverRandom);
                md5.update(params);
                sha.update(params);

                byte[] toSign = new byte[36];
                byte[] md5Digest = md5.digest();
                byte[] shaDigest = sha.digest();

                System.arraycopy(md5Digest, 0, toSign, 0, 16);
                System.arraycopy(shaDigest, 0, toSign, 16, 20);

                byte[] signature = null;
                Cipher rsa = null;

                // A key manager that is an X509SecureToken signs with the session alias itself.
                // Otherwise the 36 bytes are encrypted with the private key under
                // RSA/ECB/PKCS1Padding. Either failure becomes INTERNAL_ERROR.
                if (socket.sslContext.getKeyManager() != null &&
                        socket.sslContext.getKeyManager() instanceof
                        X509SecureToken) {
                    try {
                        signature =
                                ((X509SecureToken)socket.sslContext.getKeyManager()).
                                sign(toSign, sslSession.sessionAlias);
                    } catch (Exception e) {
                        throw new SecureSocketException(INTERNAL_ERROR,
                                FATAL, true, e);
                    }
                } else {
                    try {
                        rsa = Util.getCustomCipher(
                                config.getCipherAlgName("RSA/ECB/PKCS1Padding"),
                                config.rsaProvider == null ? config.providerAllCrypt : config.rsaProvider,
                                log," for ServerKey encryption.");

                        rsa.init(Cipher.ENCRYPT_MODE, holder.getPrivate());
                        signature = rsa.doFinal(toSign);
                    } catch (Exception e) {
                        throw new SecureSocketException(INTERNAL_ERROR,
                                FATAL, true, e);
                    }
                }

                if (log.debug) {
                    log.debug("---------------> signed dS: ", signature);
                }

                // The body is params followed by the signature with a two-byte length; for a
                // 256-byte signature the prefix bytes are 0x01 0x00.
                byte[] buf = new byte[params.length + signature.length + 2];
                System.arraycopy(params, 0, buf, 0, params.length);
                State.add(signature, params.length, buf, 2);

                if (log.debug) {
                    log.debug("serverKeyExchange: ", buf);
                }

                writeHandshakeMessage(buf, SERVER_KEY_EXCHANGE);

                if (log.debug) {
                    log.debug("ServerKeyExchange written.");
                }

                break;
            default:
                throw new SSLHandshakeException(
                        "Algorithm used by the server is not supported !");
        }
    }

    private void writeServerHelloDone() throws IOException {
        if (log.debug) {
            log.debug("Writing ServerHelloDone ...");
        }

        // An empty body, so only the four-byte header is sent.
        writeHandshakeMessage(new byte[0], SERVER_HELLO_DONE);

        if (log.debug) {
            log.debug("ServerHelloDone written");
        }
    }

    private void writeCertificateRequest() throws IOException {
        if (log.debug) {
            log.debug("Writing ServerCertificateRequest ...");
        }

        // With two certificate types and no authorities the body is 2 + 0 + 3 = 5 bytes: a
        // one-byte type count, the types, and a two-byte authority length of zero.
        byte[] buf = new byte[serverSupportedCertificates.length +
                certificateAuthorities.length + 3];
        State.add(serverSupportedCertificates, 0, buf, 1);
        State.add(certificateAuthorities,
                serverSupportedCertificates.length + 1, buf, 2);

        writeHandshakeMessage(buf, CERTIFICATE_REQUEST);

        if (log.debug) {
            log.debug("ServerCertificateRequest written.");
        }
    }

    /**
     * Parses the client's chain and stores it on the session. An empty chain is an error only when
     * authentication is needed, not when merely wanted. When config.serverTrustsAll is false and a
     * trust manager exists, the chain is checked with the suite's auth type. Expired or
     * not-yet-valid certificates map to CERTIFICATE_EXPIRED, other failures to BAD_CERTIFICATE.
     */
    private void readCertificate(byte[] certs) throws IOException {
        Vector chain = null;

        if (log.debug) {
            log.debug("Reading ClientCertificate ...");
        }

        if (currentHandshakeType != CERTIFICATE) {
            if (socket.getNeedClientAuth() && !anonymous) {

                if (log.debug) {
                    log.debug(
                            "Unauthorized access !\nCertificate is needed, but is not consigned !");
                }

                throw new SecureSocketException("Peer has not present certificate!",
                        NO_CERTIFICATE,
                        FATAL, true);
            }
        } else {
            try {
                chain = Util.readCertificates(certs, config, log);
            } catch (CertificateException e) {
                throw new
                        SecureSocketException(BAD_CERTIFICATE,
                        FATAL, true, e);
            }

            if (chain == null || chain.size() == 0) {
                if (socket.getNeedClientAuth()) {
                    throw new SecureSocketException("Peer has not present certificate!",
                            NO_CERTIFICATE,
                            FATAL, true);
                }
            } else {
                sslSession.setPeerCertificates(chain);

                if (!config.serverTrustsAll) {
                    try {
                        if (socket.sslContext.getTrustManager() != null) {
                            socket.sslContext.getTrustManager().checkClientTrusted(sslSession.getPeerCertificates0(),
                                    sslSession.cipherSuite.getAuthType());
                        }
                    } catch (CertificateException e) {
                        if (e instanceof CertificateExpiredException ||
                                e instanceof CertificateNotYetValidException) {
                            throw new SecureSocketException(CERTIFICATE_EXPIRED,
                                    FATAL, true, e);
                        }

                        throw new
                                SecureSocketException(BAD_CERTIFICATE,
                                FATAL, true, e);
                    } catch (Exception e) {
                        throw new
                                SecureSocketException(BAD_CERTIFICATE,
                                FATAL, true, e);
                    }
                }

                sslSession.peerVerified = true;
            }
        }

        if (log.debug) {
            log.debug("ClientCertificate Read.");
        }
    }

    /**
     * The body holds the encrypted premaster secret, which TLS prefixes with two length bytes and
     * SSLv3 does not. Decryption goes through the key manager when it is an X509SecureToken.
     * Otherwise it uses the private key of keyPair, or of secondKey when anonymous. Errors become
     * a null result, handled by the check below, and the master secret is then derived and stored
     * on the session.
     */
    private void readClientKeyExchange(byte[] buf) throws IOException {
        if (log.debug) {
            log.debug("Reading ClientKeyExchange ...");
        }

        byte[] clientKeyExchange;
        if (sslSession.protocolVersionBytes[1] != 0) {
            //In TLS the encrypted secret is prefixed by its length. Cut the first 2 bytes.
            clientKeyExchange = new byte[buf.length - 2];
            System.arraycopy(buf,2,clientKeyExchange,0,clientKeyExchange.length);
        } else {
            clientKeyExchange = buf;
        }

        KeyPair holder = keyPair;
        if (anonymous) {
            holder = secondKey;
        }

        if (log.debug) {
            log.debug("Client Key Exchange: ", clientKeyExchange);
        }
            
        byte[] preMasterSecret = null;
        String alg = keyPairGen.getAlgorithm();

        if (alg.equals("RSA")) {
            if (socket.sslContext.getKeyManager() != null &&
                    socket.sslContext.getKeyManager() instanceof
                    X509SecureToken) {

                try {
                    preMasterSecret =
                            ((X509SecureToken)socket.sslContext.getKeyManager()).
                            decrypt(clientKeyExchange, sslSession.sessionAlias);
                } catch (Exception e) {
                    preMasterSecret = null;
                }
            } else {
                try {
                    Cipher rsa = Util.getCustomCipher(
                            config.getCipherAlgName(
                            alg+"/ECB/PKCS1Padding"),
                            config.rsaProvider == null ? config.providerAllCrypt : config.rsaProvider,
                            log," for ClientKey decryption.");
                    rsa.init(Cipher.DECRYPT_MODE, holder.getPrivate());
                    preMasterSecret = rsa.doFinal(clientKeyExchange);
                } catch (Exception e) {
                    preMasterSecret = null;
                }
            }

            //A secret that fails to decrypt or names another version is replaced by a random
            //one, so the handshake fails at the Finished check alike for both (RFC 2246 7.4.7.1)
            if (preMasterSecret == null || preMasterSecret.length != 48 || (clientHelloProtocolVersion[0] !=
                    preMasterSecret[0] ||
                    clientHelloProtocolVersion[1] !=
                    preMasterSecret[1])
                    && (!Boolean.getBoolean("mbs.tls.allowSessionVersionInsteadClientHelloVersion") || 
                    (clientHelloProtocolVersion[0] !=
                    sslSession.protocolVersionBytes[0] ||
                    clientHelloProtocolVersion[1] !=
                    sslSession.protocolVersionBytes[1]))) {
                // Example: a ClientHello of 3.1 and a decrypted secret starting with 3, 0 trigger
                // the replacement. That holds unless the system property
                // mbs.tls.allowSessionVersionInsteadClientHelloVersion is true and the session's
                // version bytes equal the ClientHello's. A null result or a length other than 48
                // triggers it in every case.
                preMasterSecret = new byte[48];
                RANDOM.nextBytes(preMasterSecret);
            }

            if (log.debug) {
                log.debug("Decrypted Client Key Exchange: ", preMasterSecret);
            }
        } else if (alg.equals("DH")) { //Not implemented
            throw new SecureSocketException(UNEXPECTED_MESSAGE,
                    FATAL, true);
        }

        try {
            state.genMasterSecret(preMasterSecret);
            // The master secret is copied to the session so setSessionID can resume it later.
            sslSession.masterSecret = state.sp.masterSecret;
            if (log.debug) {
                log.debug("Client master secret: ", sslSession.masterSecret);
            }
        } catch (IOException e) {
            if (log.errors) {
                log.debug(e);
            }

            throw new
                    SecureSocketException(HANDSHAKE_FAILURE,
                    FATAL, true, e);
        }

        if (log.debug) {
            log.debug("ClientKeyExchange read.");
        }
    }

    /**
     * The body is a two-byte length and the client's signature. The expected value comes from the
     * transcript without this message; readHandshakeStruct already appended its four header bytes
     * and body, so those are cut from the end. The signature is decrypted with the first peer
     * certificate's public key and compared byte for byte, and any failure is BAD_CERTIFICATE.
     */
    private void readCertificateVerify(byte[] buffer) throws IOException {
        if (log.debug) {
            log.debug("Reading ClientCertificateVerify ...");
        }

        int index = 0;

        if (keyPairGen.getAlgorithm().equals("RSA")) {

            int size = (buffer[index++]&0xFF) << 8 | buffer[index++]&0xFF;

            byte[] digestEncrypted = new byte[size];

            System.arraycopy(buffer, index, digestEncrypted, 0,
                    digestEncrypted.length);

            PublicKey clientCertificatePublicKey =
                    sslSession.getPeerCertificates0()[0].getPublicKey();

            byte[] shouldBeCertificateVerifyClient = new byte[36];

            MessageDigest md5 = state.md5;
            MessageDigest sha1 = state.sha1;

            // Example: a transcript of 1500 bytes and a 258-byte body leave 1500 - 4 - 258 = 1238
            // bytes to hash.
            byte[] b =
                    new byte[handshakeMessages.toByteArray().length - 4 -
                    buffer.length];

            //All handshake messages before this CertificateVerify
            System.arraycopy(handshakeMessages.toByteArray(), 0, b, 0,
                    b.length);

            // For SSLv3 the SSL30State computes the expected value; TLS uses MD5 then SHA-1 of the
            // bytes, 36 bytes in total.
            if (sslSession.protocolVersionBytes[1] == 0) { //SSLv3
                shouldBeCertificateVerifyClient = ((SSL30State)state).sign(b);
            } else {
                md5.update(b);
                sha1.update(b);

                System.arraycopy(md5.digest(), 0,
                        shouldBeCertificateVerifyClient, 0, 16);
                System.arraycopy(sha1.digest(), 0,
                        shouldBeCertificateVerifyClient, 16, 20);
            }
            byte[] certificateVerifyClientDecrypted;

            try {
                Cipher rsa = Util.getCustomCipher(
                        config.getCipherAlgName("RSA/ECB/PKCS1Padding"),
                        config.rsaProvider == null ? config.providerAllCrypt : config.rsaProvider,
                        log," for Certificate sign.");

                rsa.init(Cipher.DECRYPT_MODE, clientCertificatePublicKey);
                certificateVerifyClientDecrypted =
                        rsa.doFinal(digestEncrypted);
            } catch (Exception e) {
                e.printStackTrace();
                throw new SecureSocketException("Peer certificate verification failed!",
                        BAD_CERTIFICATE,
                        FATAL, true);
            }

            if (!Util.equals(certificateVerifyClientDecrypted,
                    shouldBeCertificateVerifyClient)) {
                throw new SecureSocketException("Peer certificate verification failed!",
                        BAD_CERTIFICATE,
                        FATAL, true);
            }

            if (log.debug) {
                log.debug("ClientCertificateVerify read.");
            }
        } else {
            throw new SecureSocketException(UNEXPECTED_MESSAGE,
                    FATAL, true);
        }
    }

    /**
     * peerFinished is the decrypted record payload. It must equal what genFinished derives from
     * the transcript with the client label for the negotiated protocol. Only after the match is it
     * appended, so a server Finished written later covers it.
     */
    private void readFinished(byte[] peerFinished) throws IOException {
        if (log.debug) {
            log.debug("Reading ClientFinished ...");
        }

        if (sslSession.protocolVersionBytes[1] != 0) {    //TLSv1
            byte[] clientFinished = state.genFinished(handshakeMessages.toByteArray(), Constants.CLIENT);

                if (!Util.equals(clientFinished, peerFinished)) {
                    if (log.debug) {
                        log.debug("Not equal finished v3.1!");
                    }

                    throw new SecureSocketException(UNEXPECTED_MESSAGE,
                            FATAL, true);
                }
        } else {    //SSL version 3.0
            byte[] clientFinished = state.genFinished(
                    handshakeMessages.toByteArray(), Constants.CLIENT30);

            if (!Util.equals(clientFinished, peerFinished)) {
                if (log.debug) {
                    log.debug("Not equal finished v3.0!");
                }

                throw new SecureSocketException(UNEXPECTED_MESSAGE,
                        FATAL, true);
            }
        }

        handshakeMessages.write(peerFinished);

        if (log.debug) {
            log.debug("ClientFinished read.");
        }
    }

    /**
     * The server value uses the server label. It joins the transcript before sending, so in a
     * resumed handshake the client Finished read afterwards is checked against a transcript that
     * includes it.
     */
    private void writeFinished() throws IOException {
        if (log.debug) {
            log.debug("Writing ServerFinished ...");
        }

        byte[] buf = null;

        if (sslSession.protocolVersionBytes[1] != 0) {    //TLSv1
            buf = state.genFinished(handshakeMessages.toByteArray(),
                    Constants.SERVER);
        } else {
            buf = ((SSL30State)state).genFinished(handshakeMessages.toByteArray(),
                    Constants.SERVER30);
        }

        handshakeMessages.write(buf);

        state.write(HANDSHAKE, buf, out);

        if (log.debug) {
            log.debug("ServerFinished written.");
        }
    }

    /**
     * Prefixes buf with the type and a 24-bit big-endian length, then appends the result to the
     * transcript before writing it. Example: a 300-byte body gives the header bytes type, 0x00,
     * 0x01, 0x2C.
     */
    private void writeHandshakeMessage(byte[] buf,
            int type) throws IOException {
        byte[] msg = new byte[buf.length + 4];
        msg[0] = (byte)type;
        msg[1] = (byte)(buf.length >>> 16);
        msg[2] = (byte)((buf.length >>> 8) & 0xFF);
        msg[3] = (byte)(buf.length & 0xFF);
        System.arraycopy(buf, 0, msg, 4, buf.length);
        handshakeMessages.write(msg);

        state.writeRLStruct(HANDSHAKE, msg, out);
    }

    /**
     * The outer loop walks the server's list, so the server's order wins: with server list A, B
     * and client list B, A, suite A is chosen. Both lists hold two-byte ids, and no match is a
     * fatal HANDSHAKE_FAILURE.
     */
    private byte[] takeCipherSuite(byte[] requestedSuite) throws
            SecureSocketException {

        if (log.debug) {
            log.debug("\tClient cipher list = ", requestedSuite);
        }

        int length;
        byte[] cs = config.serverCipherSuiteList;
        for (int i = 0; i < cs.length; i = i + 2) {
            length = requestedSuite.length;

            for (int j = 0; j < length; j = j + 2) {
                if (requestedSuite[j] == cs[i] &&
                        requestedSuite[j + 1] == cs[i + 1]) {
                    if (log.debug) {
                        log.debug("Using cipher = ", new byte[]{cs[i], cs[i + 1]});
                    }

                    return new byte[]{cs[i], cs[i + 1]};
                }
            }
        }

        if (log.debug) {
            log.debug("Cipher Suites Not Matching!");
        }

        if (log.debug) {
            log.debug("\tCS List   = ", cs);
        }

        if (log.debug) {
            log.debug("\tRequested = ", requestedSuite);
        }

        throw new
                SecureSocketException("Cipher Suites Not Matching!",
                HANDSHAKE_FAILURE,
                FATAL, true);
    }

    /**
     * Checks only the server's configured list; setSessionID uses it to refuse a session whose
     * suite is no longer enabled.
     */
    private boolean isCipherSuiteSupported(byte[] suite) {
        byte[] cs = config.serverCipherSuiteList;
        for (int i = 0; i < cs.length; i = i + 2) {

            if (suite[0] == cs[i] &&
                    suite[1] == cs[i + 1]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike cipher suites, the client's order wins here, since the outer loop walks the offered
     * methods. An empty offer or no common method is a fatal HANDSHAKE_FAILURE.
     */
    private byte takeCompressionMethod(byte[] offered) throws
            SecureSocketException {

        byte[] cm = config.compressionMethodList;
        for (int i = 0; i < offered.length; i++) {
            for (int j = 0; j < cm.length; j++) {
                if (offered[i] == cm[j]) {
                    return cm[j];
                }
            }
        }

        if (log.debug) {
            log.debug("Compression Method Not Matching!");
        }

        if (log.debug) {
            log.debug("\tCM List   = ", cm);
        }

        if (log.debug) {
            log.debug("\tRequested = ", offered);
        }

        throw new
                SecureSocketException("Compression Method Not Matching!",
                HANDSHAKE_FAILURE,
                FATAL, true);
    }

    /**
     * SSLv2 entries are three bytes, and only the second and third are compared with the server's
     * two-byte ids. The server's order wins as in takeCipherSuite.
     */
    private byte[] takeCipherSuiteV2(byte[] requestedSuite) throws
            SecureSocketException {

        if (log.debug) {
            log.debug("\tClient cipher listV2 = ", requestedSuite);
        }

        int length;

        for (int i = 0; i < config.serverCipherSuiteList.length; i = i + 2) {
            length = requestedSuite.length;

            for (int j = 0; j < length; j = j + 3) {
                if (requestedSuite[j + 1] == config.serverCipherSuiteList[i] &&
                        requestedSuite[j + 2] == config.serverCipherSuiteList[i + 1]) {
                    if (log.debug) {
                        log.debug("Using cipher = ",
                                new byte[]{config.serverCipherSuiteList[i],
                                config.serverCipherSuiteList[i + 1]});
                    }

                    return new byte[]{config.serverCipherSuiteList[i], config.serverCipherSuiteList[i + 1]};
                }
            }
        }

        if (log.debug) {
            log.debug("Cipher Suites Not Matching!");
        }

        if (log.debug) {
            log.debug("\tCM List   = ", config.compressionMethodList);
        }

        if (log.debug) {
            log.debug("\tRequested = ", requestedSuite);
        }

        throw new
                SecureSocketException("Cipher Suites Not Matching!",
                HANDSHAKE_FAILURE,
                FATAL, true);
    }

    /**
     * Resumes when the client's id is in the session context, its minor version equals
     * minorVersion and its suite is still supported. It then returns true, and the new state
     * carries the cached master secret and the digest objects of the replaced state. socket and
     * sslSession both switch to the cached session. Otherwise the current session gets a fresh
     * random id and false is returned; a null or empty id skips the lookup.
     */
    private boolean setSessionID(byte[] sessionId,
            byte minorVersion) {
        if (sslSession != null && sslSession.getSessionContext() != null &&
                sessionId != null && sessionId.length > 0) {

            if (log.debug) {
                log.debug("@@ Sessions in cache: " +
                        ((SSLSessionContextImpl)sslSession.getSessionContext()).sessions.
                        size());
                log.debug("@@ Search for saved session. Session Id: ",
                        sessionId);
            }

            SSLSessionImpl ssl = (SSLSessionImpl)((SSLSessionContextImpl)sslSession.getSessionContext()).
                    getSession(sessionId);

            if (ssl != null) {
                if (log.debug) {
                    log.debug("@@ Found SSLSession: " + ssl);
                }

                //Both SSLv3 and TSLv1 can not be mixed.

                if (ssl.protocolVersionBytes[1] == minorVersion &&
                        isCipherSuiteSupported(ssl.cipherSuiteId)) {
                    SessionParams parameters = new SessionParams();
                    parameters.cipherSpec =
                            new CipherSpec(ssl.cipherSuiteId);
                    parameters.masterSecret = ssl.masterSecret;

                    if (minorVersion != 0) {
                        state = new TLSState(parameters, state.md5, state.sha1, config);
                    } else {
                        state = new
                                SSL30State(parameters, state.md5, state.sha1, config);
                    }

                    state.protocolVersion = ssl.protocolVersionBytes;
                    socket.setSession(ssl);
                    sslSession = ssl;

                    if (ssl.localCerts != null) {

                        try {
                            ownCertificate = Util.toCertificateChain(ssl.localCerts);
		        } catch (Exception ce) {
                            if (log.debug)
                                log.debug("Error making certificate chain !", ce);
                        }
                        ssl.localPrincipal =
                                ssl.localCerts[0].getSubjectDN();
                    }

                    // The state constructors used above take no log, so it is set here.
                    state.log = log;

                    if (log.debug) {
                        log.debug("@@ Resume session", sessionId);
                    }

                    return true;
                }
            }
        }

        sslSession.setId(generateSessionID());

        return false;
    }

    /**
     * Draws 32 random bytes and redraws while the session context already holds a session with
     * that id.
     */
    private byte[] generateSessionID() {

        byte[] sessionID = new byte[32];

        RANDOM.nextBytes(sessionID);

        if (sslSession != null && sslSession.getSessionContext() != null) {
            while (((SSLSessionContextImpl)sslSession.getSessionContext()).getSession(sessionID) != null) {
                RANDOM.nextBytes(sessionID);
            }
        }

        return sessionID;
    }

    /**
     * Shared by all instances for session ids and for the replacement premaster secret.
     */
    public static final Random RANDOM = new SecureRandom();

    /**
     * Records the ClientHello version and aligns session protocol and state with it. Minor 0
     * switches to SSLv3 only when the session is on another protocol and SSLv3 is enabled. Major 3
     * with minor 1 selects TLSv1 and any higher minor selects TLSv1.1, so 3.3 maps to TLSv1.1. The
     * state changes from the SSLv3 class only if TLSv1 is enabled, and any other version is fatal.
     */
    private void setProtocolVersion(byte major,
            byte minor) throws
            SecureSocketException {

        if (log.debug) {
            log.debug("Set Protocol Version: " + major + '.' + minor);
        }

        clientHelloProtocolVersion = new byte[]{major, minor};

        if (minor == 0) { //SSLv3.0
            if (!sslSession.getProtocol().equals("SSLv3") &&
                    socket.enabledProtocols.contains("SSLv3")) {
                sslSession.setProtocol("SSLv3");
                state = new SSL30State(state.md5, state.sha1, config);
                state.log = log;
                state.protocolVersion = sslSession.protocolVersionBytes;
            }
        } else if (major == 3 && minor >= 1) { //TLSv1.0, or TLSv1.1 for TLSv1.1 and later
            if (sslSession.getProtocol().equals("SSLv3") && socket.enabledProtocols.contains("TLSv1")) {
                state = new TLSState(state.md5, state.sha1, config);
                state.log = log;
            }
            sslSession.setProtocol((minor == 1)?"TLSv1":"TLSv1.1");
            state.protocolVersion = sslSession.protocolVersionBytes;
        } else {

            throw new
                    SecureSocketException("Unknown version {"+major+"."+minor+'}' ,
                    CLOSE_NOTIFY,
                    FATAL, true);
        }
    }

    /**
     * Returns the body of the next handshake message and leaves its type in currentHandshakeType.
     * When buffer is drained a new record is read, which must be a handshake record; an alert
     * record surfaces as the peer's alert, any other type as UNEXPECTED_MESSAGE. The message joins
     * the transcript unless it is a Finished.
     */
    public byte[] readHandshakeStruct() throws IOException {
        if (buffer.available() == 0) {
            contentType = in.read();

            if (contentType != HANDSHAKE) {
                if (contentType == ALERT) { //Read the alert
                    readAlert();
                }
                throw new SecureSocketException(UNEXPECTED_MESSAGE,
                        FATAL, true);
            }

            buffer = new ByteArrayInputStream(state.read(in,
                    contentType));
        }

        currentHandshakeType = buffer.read();
        byte[] buf = Util.get(buffer, 3);

        if (currentHandshakeType!=FINISHED) {
            handshakeMessages.write(currentHandshakeType);
            Util.add(handshakeMessages, buf, 3);
        }

        return buf;
    }

    /**
     * Starts a server-side renegotiation. It opens a new transcript, sends the HelloRequest and
     * runs the handshake without init, so the current state keeps handling records. The null
     * branch is needed because doHandshake leaves handshakeMessages null.
     */
    public void renegotiateParams() throws IOException {
        if (handshakeMessages != null) {
            handshakeMessages.reset();
        } else {
            handshakeMessages = new ByteArrayOutputStream();
        }

        //Send HelloRequest
        writeHelloRequest();
        doHandshake(false);
    }

    /**
     * Wraps the socket's underlying streams; the BIS wrapper receives the socket timeout at
     * creation, and setSoTimeout later updates only that value.
     */
    void createStreams() throws IOException {
        out = new BufferedOutputStream(socket.getSuperOutputStream());
        in = new BIS(socket.getSuperInputStream(),socket.getSoTimeout());
    }

    /**
     * The type byte is already consumed, so the remaining five bytes are read raw: two version
     * bytes, two length bytes, then level and description. The resulting exception is not own, so
     * close replies with close_notify instead of waiting for the peer.
     */
    private void readAlert() throws IOException {
        byte[] buf = new byte[2];
        in.read(buf);//version
        in.read(buf);//length
        in.read(buf);//level and description

        throw new SecureSocketException(buf[1], buf[0], false);
    }

    /**
     * Changes only the timeout field of the BIS wrapper, not the socket option.
     */
    public void setSoTimeout(int timeout) {
        in.timeout = timeout;
    }
}
