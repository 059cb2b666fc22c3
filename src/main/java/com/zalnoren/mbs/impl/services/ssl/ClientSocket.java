/*
 * Runs the client side of an SSLv3 or TLS handshake over an SSLSocketImpl, then frames application
 * data and alerts through the protocol state it agreed. The constructor calls init, which sets a
 * null-cipher State and wraps the socket's raw streams. doHandshake may then resume a cached
 * session, send Client Hello and read Server Hello. On a full handshake it reads the server's
 * messages up to Server Hello Done, then sends its key exchange, Change Cipher Spec and Finished
 * before reading the server's. On a resumption the server's Change Cipher Spec and Finished come
 * first. Handshake bytes go into handshakeMessages for the Finished and Certificate Verify hashes,
 * and readHandshakeStruct splits records into messages through buffer.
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
import com.zalnoren.mbs.impl.services.ssl.util.x500.Name;
import com.zalnoren.mbs.services.security.X509SecureToken;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * Provides all the functionality of the Handshake Protocol with Client-side
 * with TLS or SSLv3. It covers all the messages in the protocol.
 * 
 */
public class ClientSocket implements BaseTLSSocket {
  /**
   * The logger of the Secure Socket Service.
   */
  private Log log = null;
  /**
   * Containing configuration parameters.
   */
  private Config config;
  /**
   * The underlying socket for this SSLSocket.
   */
  private SSLSocketImpl socket;
  /**
   * Defines whether the protocol is SSLv3 or TLS.
   */
  private boolean isTLS = true;
  /**
   * SessionImpl ID for the connection.
   */
  private byte[] sessionID = new byte[0];
  /**
   * State of the protocol after the Change Cipher Spec message has been
   * received.
   */
  private State pendingState;
  /**
   * Key factory for the negotiated key exchange algorithm.
   */
  private KeyFactory keyFactory;
  /**
   * Combined byte array containing the X.509 certificates chain.
   */
  private byte[] ownCertificate;
  /**
   * The Public Key received from the peer.
   */
  private PublicKey correspondentPublicKey;
  /**
   * Used to hold the handshake messages received from both sides.
   */
  private ByteArrayOutputStream handshakeMessages = new ByteArrayOutputStream();
  /**
   * Holds the data of the record in case it contains more than one handshake
   * message.
   */
  private ByteArrayInputStream buffer;
  /**
   * The protocol content type of the currently read record.
   */
  private int contentType;
  /**
   * The type of the currently read Handshake message.
   */
  private int currentHandshakeType;
  /**
   * Indicates whether the socket is closed.
   */
  private boolean closed;
  /**
   * Indicates whether the handshake incoming messages should be stored for
   * verifying finished message.
   */
  private boolean bufferHandshakeMessages = true;
  /**
   * The output stream to be used for writing data to.
   */
  private BufferedOutputStream out;
  /**
   * The input stream to be used for reading data from.
   */
  private BIS in;
  /**
   * The current state of the protocol
   */
  private State state;
  /**
   * The session that was current before an attempt to resume a cached
   * session.
   */
  private SSLSessionImpl initialSession;
  /**
   * The current SSLSession.
   */
  SSLSessionImpl sslSession;
  
  /**
   * Set by writeCertificate when the chain it sends holds no certificate. doHandshake's
   * IOException handler uses it to add a hint to the rethrown error, and its finally block clears
   * it for the next handshake.
   */
  private boolean requestedCertButClientHasNoCert;
  
  /**
   * Only stores its collaborators and runs init, so the initial state and the record streams
   * exist. No handshake starts here; doHandshake must be called before data is exchanged.
   */
  public ClientSocket(SSLSocketImpl s, boolean isTLS, Config c, SSLSessionImpl currentSession, Log log)
      throws IOException {
    socket = s;
    this.sslSession = currentSession;
    config = c;
    this.isTLS = isTLS;
    this.log = log;
    try {
      // If init cannot get the socket streams, it has already called close, so this only logs the
      // error and passes it on.
      init();
    } catch (IOException e) {
      if (log.errors) {
        log.debug(e);
      }
      throw e;
    }
  }

  /**
   * Hands the bytes to whichever State is current as an application-data record. Before a
   * handshake completes, that is the null cipher spec set in init.
   */
  public void write(byte[] data) throws IOException {
    state.write(APPLICATION_DATA, data, out);
  }

  /**
   * Reads one content-type byte. A value of -1 means the stream has ended and becomes an EOF
   * exception that is not marked as our own, so no alert is sent first.
   */
  public byte[] read() throws IOException {
    contentType = in.read();
    if (contentType == -1) {
      throw new SecureSocketException(SecureSocketException.EOF, CLOSE_NOTIFY, WARNING, false);
    }
    // During data transfer the only handshake message accepted is a Hello Request. It starts a
    // full renegotiation, and afterwards the method calls itself to return the next record's data.
    if (contentType == HANDSHAKE) {
      byte[] helloRequest = state.read(in, HANDSHAKE);
      // Only the first byte, the handshake type, is checked; the rest of the Hello Request body is
      // ignored.
      if (helloRequest[0] != HELLO_REQUEST) {
        throw new SecureSocketException(UNEXPECTED_MESSAGE, FATAL, true);
      }
      renegotiateParams();
      return read();
    }
    // Any other content type is read and decrypted by the current state, and its plaintext is
    // returned as is.
    return state.read(in, contentType);
  }
  
  /**
   * Drives the whole client handshake and switches state and pendingState in the order the record
   * layer needs. On failure it removes the session from its cache, so it cannot be resumed, and
   * closes the socket.
   */
  protected void doHandshake() throws IOException {
    long time = System.currentTimeMillis();

    boolean clientCertSent = false;
    try {
      // A configured handshake timeout of -1 means none. Otherwise the socket's own timeout is
      // saved in socket.socketTimeout and restored only after a successful handshake.
      if (config.getSocketTimeout() != -1) {
        socket.socketTimeout = socket.getSoTimeout();
        socket.setSoTimeout(config.getSocketTimeout());
      }
      if (log.debug) {
        log.debug("Client Handshake is started.");
      }

      SessionParams params = null;
      SSLSessionImpl s = null; // cached session to resume
      if (log.debug) {
        log.debug("@@ Trying to resume saved SSLSession.");
        log.debug("@@ Sessions in cache: "
            + ((SSLSessionContextImpl) sslSession.getSessionContext()).sessions.size());
      }
      byte [] sessId = null;
      // Picks the first cached session whose protocol is enabled, whose cipher suite (looked up as
      // TLSv1) is enabled, and whose peer host and port match this socket's. Any exception during
      // the search is swallowed and keeps whatever params had been set.
      try {
        // look for a cached session to the same peer host and port
        for (Enumeration enm = sslSession.getSessionContext().getIds(); enm.hasMoreElements();) {
          sessId = (byte []) enm.nextElement();
          s = (SSLSessionImpl) sslSession.getSessionContext().getSession(sessId);
          if (s != null && socket.enabledProtocols.contains(s.getProtocol())) {
            CipherSuite cs = CipherSuite.getById(s.cipherSuite.getId(), "TLSv1");
            if (socket.enabledCipherSuites.contains(cs) && s.getPeerHost().equals(socket.getSession().getPeerHost())
                && s.getPeerPort() == ((SSLSessionImpl)socket.getSession()).getPeerPort()) {
              params = new SessionParams();
              params.cipherSpec = new CipherSpec(s.cipherSuiteId);
              break;
            }
          }
        }
      } catch (Exception e) {
      }
      // initCertificates returns true when the cached session's client certificate can no longer
      // be found. In that case resumption is dropped and a full handshake follows.
      if (params != null) {
        if (initCertificates(s, null, null)) {
          params = null;
        } else {
          if (log.debug) {
            log.debug("@@ Resuming saved SSLSession with sessionId:", sessId);
          }
          // Adopts the cached session and its master secret. initialSession keeps the previous one
          // so readServerHello can restore it if the server refuses to resume.
          sessionID = sessId;
          params.masterSecret = s.masterSecret;
          socket.setSession(s);
          initialSession = sslSession;
          sslSession = s;
          isTLS = !sslSession.getProtocol().equals("SSLv3");
        }
      }
      
      if (params == null && !socket.getEnableSessionCreation()) {
        if(log.debug) {
          log.debug("@@ There are no sessions to resume!");
        }
        throw new SSLHandshakeException(
            "No SSL Sessions to resume, although it is requred!");
      }
      // A session whose id is set but empty is rejected. A null id passes and is filled in by
      // writeClientHello.
      if (sslSession.getId() != null && sslSession.getId().length < 1) {
        if(log.debug) {
          log.debug("@@ It is not allowed to resume session with sessionId \'0\'!");
        }
        throw new SSLHandshakeException(
            "It is not allowed to resume session with sessionId \'0\'!");
      }
      
      boolean shortHandshake = false;
      // An abbreviated handshake is prepared only if the cached params exist, the session's second
      // version byte fits the protocol family, and its cipher suite is still in the client list.
      // That byte is zero for SSLv3 (3.0) and non-zero for TLS. The pending state shares the
      // current state's md5 and sha1 digest objects.
      if (isTLS) {
        if (params != null && sslSession.protocolVersionBytes[1] != 0
            && isCipherSuiteSupported(sslSession.cipherSuiteId)) {
          pendingState = new TLSState(params, state.md5, state.sha1, config);
          pendingState.log = log;
          shortHandshake = true;
          pendingState.protocolVersion = sslSession.protocolVersionBytes;
        } else {
          pendingState = new TLSState(state.md5, state.sha1, config);
          pendingState.log = log;
          pendingState.protocolVersion = sslSession.protocolVersionBytes;
        }
      } else if (params != null && sslSession.protocolVersionBytes[1] == 0
          && isCipherSuiteSupported(sslSession.cipherSuiteId)) {
        pendingState = new SSL30State(params, state.md5, state.sha1, config);
        pendingState.log = log;
        shortHandshake = true;
        pendingState.protocolVersion = sslSession.protocolVersionBytes;
      } else {
        pendingState = new SSL30State(state.md5, state.sha1, config);
        pendingState.log = log;
        pendingState.protocolVersion = sslSession.protocolVersionBytes;
      }

      // Whether the handshake ends short is decided by the Server Hello, which may reject the
      // resumption that was prepared above.
      writeClientHello();

      if (!readServerHello(shortHandshake)) {
        if (log.debug) {
          log.debug("Not short handshake");
        }
        // readCertificate reads everything up to Server Hello Done and may send a Certificate. It
        // returns true only if a non-empty chain was sent, which then needs a Certificate Verify
        // after the key exchange.
        clientCertSent = readCertificate();
        writeClientKeyExchange();
        if (clientCertSent) {
          writeCertificateVerify();
          // Cleared once the verify is sent, so the EOF hint about a rejected client certificate
          // only applies to failures before this point.
          clientCertSent = false;
        }
        // Change Cipher Spec still goes out under the old state. The Finished is then written
        // under the pending state, whose output sequence starts at 0.
        writeChangeCipherSpec();
        State old = state;
        state = pendingState;
        state.sequenceNumberOut = 0;
        writeFinished();
        // The old state is restored because the server's Change Cipher Spec arrives unencrypted.
        state = old;
        readChangeCipherSpec();
        state = pendingState;
        state.sequenceNumberIn = 0;
        // The output sequence is 1 because the client's Finished has already been sent under this
        // state.
        state.sequenceNumberOut = 1;

        // The suite object is looked up again under the protocol that was actually negotiated.
        sslSession.cipherSuite = CipherSuite.getById(sslSession.cipherSuiteId,
            sslSession.getProtocol());
        pendingState = null;
        readFinished();
      } else {
        if (log.debug) {
          log.debug("Short handshake");
        }
        // In an abbreviated handshake the server sends its Change Cipher Spec and Finished first,
        // and the keys come from the resumed master secret.
        readChangeCipherSpec();
        State old = state;
        state = pendingState;
        state.sequenceNumberIn = 0;
        state.sequenceNumberOut = 0;
        readFinished();
        state = old;
        writeChangeCipherSpec();
        state = pendingState;
        // The input sequence is 1 because the server's Finished was read under this state. The
        // client's own Finished starts its output at 0.
        state.sequenceNumberIn = 1;
        state.sequenceNumberOut = 0;
        writeFinished();
        pendingState = null;
      }
      if (log.debug) {
        log.debug("Client Handshake is done.");
      }
      if (log.time) {
        log.debug("Client Handshake is done in " + (System.currentTimeMillis() - time) + " milliseconds.");
      }
      if(log.debug) {
        log.debug(socket.getLocalAddress() + ":" + socket.getLocalPort()
            + " have been connected to " + socket.getInetAddress() + ":" + socket.getPort());
      }
      if (config.getSocketTimeout() != -1) {
        socket.setSoTimeout(socket.socketTimeout);
      }
    } catch (SecureSocketException e) {
      if (sslSession != null && sslSession.getId() != null) {
         ((SSLSessionContextImpl)sslSession.getSessionContext()).removeSession(sslSession.getId());
      }
      close(e);
      throw e;
    } catch (SSLException e) {
      if (sslSession != null && sslSession.getId() != null) {
         ((SSLSessionContextImpl)sslSession.getSessionContext()).removeSession(sslSession.getId());
      }
      closeOut();
      throw e;
    } catch (IOException e) {
      if (log.debug) {
        log.debug(e);
      }
      if (sslSession != null && sslSession.getId() != null) {
         ((SSLSessionContextImpl)sslSession.getSessionContext()).removeSession(sslSession.getId());
      }
      
      // A short one-second read looks for a pending alert from the server. Such an alert surfaces
      // as a SecureSocketException and replaces the original error.
      int timeout = socket.getSoTimeout();
      socket.setSoTimeout(1000);
      
      try {
        readHandshakeStruct();
      } catch (SecureSocketException ex) {
        log.debug(ex);
        close(ex);
        throw ex;
      } catch (EOFException ex) {
        // If the stream ended while a client certificate was outstanding, the error says the
        // server may have rejected that certificate.
        if (clientCertSent) {
          throw new IOException(e.toString()
              + " (Possible reason: " + "Server has rejected client certificate!");
        }
      } catch (Exception ex) {
        log.debug(ex);
      } finally {
        try {
          socket.setSoTimeout(timeout);
        } catch (Throwable t) {
        }
      }

      closeOut();
      // Rethrows the original error, or, when the server asked for a certificate and none was
      // available, an IOException that explains this.
      throw requestedCertButClientHasNoCert? new IOException(e.toString()
          + " (Possible reason: " + "TLS/SSL Server has requested client certificate but client hasn't any!)"): e;
    } finally {
      // Runs on success and on failure, so the next handshake starts with an empty transcript and
      // a cleared flag.
      requestedCertButClientHasNoCert = false;
      handshakeMessages.reset();
    }
  }

  /**
   * Writes Client Hello containing basic information from its initial and
   * pending <i>Protocol States</i>.
   * 
   * @throws IOException
   *           when the message cannot be sent.
   */
  private void writeClientHello() throws IOException {
    if (log.debug) {
      log.debug("Writing Client Hello ... Session Id = "
          + Util.toHexString(sslSession.getId()));
    }
   
    // The 32 random bytes are kept in the pending state, because the master secret and the Server
    // Key Exchange signature both depend on them.
    pendingState.clientRandom = Util.generateRandom();

    // With no id set, the session takes the sessionID field, which is empty unless a cached
    // session is resumed, and so asks for a new session.
    if (sslSession.getId() == null) {
      sslSession.setId(sessionID);
    } else {
      sessionID = sslSession.getId();
    }
    // version, random, and the length fields of session id, cipher suites
    // and compression methods
    byte[] clientHello = new byte[2 + 32 + 1 + 2 + 1 + sslSession.getId().length
        + config.clientCipherSuiteList.length
        + config.compressionMethodList.length];

    // Offers the highest enabled version, not the session's version; readServerHello adjusts to
    // whatever the server picks.
    System.arraycopy(maxProtocolVersion(), 0, clientHello, 0, 2);
    int clientHelloPointer = 2;

    System.arraycopy(pendingState.clientRandom, 0, clientHello,
        clientHelloPointer, 32);
    clientHelloPointer += 32;

    // State.add writes each list with a length prefix of the width given last, matching the sizes
    // reserved above, and returns the next write position.
    clientHelloPointer = State.add(sslSession.getId(), clientHelloPointer,
        clientHello, 1);

    clientHelloPointer = State.add(config.clientCipherSuiteList,
        clientHelloPointer, clientHello, 2);

    clientHelloPointer = State.add(config.compressionMethodList,
        clientHelloPointer, clientHello, 1);

    writeHandshakeMessage(clientHello, CLIENT_HELLO);
    if (log.debug) {
      log.debug("Client Hello Writen.");
    }
  }
  
  /**
   * Reads Server Hello and generates pending state supported by the Server.
   * 
   * @return true if the session is resumed with an abbreviated handshake.
   * @throws IOException
   *           when the message cannot be read.
   */
  private boolean readServerHello(boolean shortHandshake) throws IOException {
    // Parses 2 version bytes, 32 random bytes, a 1-byte id length with the id, a 2-byte cipher
    // suite and a compression byte. The return value says whether the handshake continues in its
    // abbreviated form.
    if (log.debug) {
      log.debug("Reading Server Hello ...");
    }
    byte[] serverHello = readHandshakeStruct();

    if (currentHandshakeType != SERVER_HELLO) {
      throw new SecureSocketException(UNEXPECTED_MESSAGE, FATAL, true);
    }

    int serverHelloPointer = 0;
    byte[] version = new byte[2];
    System
        .arraycopy(serverHello, serverHelloPointer, version, 0, version.length);
    serverHelloPointer += version.length;
    if (log.debug) {
      log.debug("Protocol Version: " + version[0] + "." + version[1]);
    }

    // If the server picked another version, the session moves to the first enabled protocol with
    // those bytes. The pending state is rebuilt if the protocol family changed, keeping the client
    // random that was already sent.
    if (!Util.equals(sslSession.protocolVersionBytes, version)) {
      boolean r = false;
      String proto;
      for (int i = 0; i < socket.enabledProtocols.size(); i++) {
        if (Util.equals(SSLSessionImpl.getProtocolVersionBytes(
            (String) socket.enabledProtocols.elementAt(i)), version)) {
          r = true;
          proto = (String) socket.enabledProtocols.elementAt(i);
          sslSession.setProtocol(proto);
          if (log.debug) {
            log.debug("Changing protocol to: " + sslSession.getProtocol());
          }
          isTLS = !sslSession.getProtocol().equals("SSLv3");
          State old = null;
          if (isTLS) {
            if (pendingState instanceof TLSState) {
              pendingState.protocolVersion = sslSession.protocolVersionBytes;
            } else {
              old = pendingState;
              pendingState = new TLSState(pendingState.md5, pendingState.sha1,
                  config);
              pendingState.clientRandom = old.clientRandom;
              pendingState.log = log;
              pendingState.protocolVersion = sslSession.protocolVersionBytes;
            }
          } else if (!(pendingState instanceof SSL30State)) {
            old = pendingState;
            pendingState = new SSL30State(pendingState.md5, pendingState.sha1,
                config);
            pendingState.clientRandom = old.clientRandom;
            pendingState.log = log;
            pendingState.protocolVersion = sslSession.protocolVersionBytes;
          }
          break;
        }
      }
      if (r) {        
        state.protocolVersion = sslSession.protocolVersionBytes;       
      } else {
        // A version the client supports but has not enabled gives an SSLHandshakeException. An
        // unknown version gives an SSLProtocolException.
        String[] supportedProtocols = socket.getSupportedProtocols();
        for(int i=0; i<supportedProtocols.length; i++) {
          if (Util.equals(SSLSessionImpl.getProtocolVersionBytes(supportedProtocols[i]), version)) {
            throw new SSLHandshakeException ("The protocol used by the server '"  + supportedProtocols[i] + "' is not one of the enabled protocols!");
          }
        }
        throw new SSLProtocolException("This protocol [" + version[0] + ", " + version[1] + "] is not supported !");
      }
    }
    // From here on, records from the current state carry the negotiated version.
    state.protocolVersion = sslSession.protocolVersionBytes;
    pendingState.serverRandom = new byte[32];
    System.arraycopy(serverHello, serverHelloPointer, pendingState.serverRandom,
        0, 32);
    serverHelloPointer += 32;
    if (log.debug) {
      log.debug("----------------Client Side---------------");
      // This only builds debug output. The end index is the pointer plus the id length plus 1; for
      // example pointer 34 and id length 32 print bytes 35 to 66.
      int helloLength = serverHelloPointer + (serverHello[serverHelloPointer] & 0xFF) + 1;
      StringBuffer buf = new StringBuffer(helloLength);
      for (int i = serverHelloPointer + 1; i < helloLength; i++)
        buf.append(Integer.toHexString(serverHello[i] & 0xFF)).append(" ");
      log.debug("TLSServer gives sessionID : " + buf);
      log.debug("------------------------------------------");
    }

    byte[] sessionId = new byte[serverHello[serverHelloPointer++]];
    System.arraycopy(serverHello, serverHelloPointer, sessionId, 0, sessionId.length);

    // A different id from the server means resumption was refused. The earlier session is restored
    // with the negotiated protocol, and fresh SessionParams replace the cached master secret.
    // shortHandshake is forced false, while an echoed id keeps the value doHandshake chose.
    if (sslSession.getId() != null) {
      if (!Util.equals(sessionId, sslSession.getId())) {
        if (initialSession != null) {
          initialSession.setProtocol(sslSession.getProtocol());
          sslSession = initialSession;
          socket.setSession(initialSession);
          initialSession = null;
        }

        sslSession.setId(sessionId);
        pendingState.sp = new SessionParams();
        shortHandshake = false;
      }
    } else {
      sslSession.setId(sessionId);
      shortHandshake = false;
    }

    // Skips the id bytes; in every branch the stored id has the same length as the one received.
    serverHelloPointer += sslSession.getId().length;
    byte[] b = new byte[2];
    System.arraycopy(serverHello, serverHelloPointer, b, 0, 2);
    serverHelloPointer += 2;
    if (!isCipherSuiteSupported(b)) {
      throw new IOException("Unsupported cipher suite!");
    }

    // On resumption the cipher spec stays the one built from the cached session in doHandshake.
    // Otherwise the server's choice is recorded.
    if (!shortHandshake) {
      sslSession.cipherSuiteId = b;
      pendingState.sp.cipherSpec = new CipherSpec(b);
      sslSession.cipherSuite = CipherSuite.getById(b, sslSession.getProtocol());
    }
    if (log.debug) {
      log.debug("Using cipher = " + sslSession.cipherSuite, b);
    }
    // Only RSA key exchange is accepted. Any failure here, including the exception thrown for
    // other exchanges, is reported as an SSLHandshakeException.
    try {
      switch (pendingState.sp.cipherSpec.keyExchange) {
        case RSA :
          keyFactory = Util.getCustomKeyFactory("RSA",
              config.rsaKeyFactoryProvider == null
                  ? config.providerAllCrypt : config.rsaKeyFactoryProvider,
              log);
          break;
        default :
          throw new SecureSocketException("Unsupported Key Exchange "
              + pendingState.sp.cipherSpec.keyExchange + "!",
              ILLEGAL_PARAMETER, FATAL, true);
      }
    } catch (Exception e) {
      throw new SSLHandshakeException("Algorithm used by the server is not supported !");
    }
    // The compression byte is read only on a full handshake; on resumption the cached params are
    // kept.
    if (!shortHandshake) {
      pendingState.sp.compressionMethod = serverHello[serverHelloPointer++];
    }

    // On resumption no key exchange follows, so the pending state sets up its cipher parameters
    // now from the cached master secret.
    if (shortHandshake) {
      pendingState.setCipherParams(false);
    }

    if (log.debug) {
      log.debug("Server Hello Read.");
    }
    return shortHandshake;
  }

  /**
   * Instructs the peer to switch to the last agreed Cipher and Compression
   * methods.
   * 
   * @exception IOException
   *              if an I/O error occur.
   */
  private void writeChangeCipherSpec() throws IOException {
    if (log.debug) {
      log.debug("Writing Change Cipher Spec ...");
    }
    // In both handshake paths this runs while the old state is current, so the record goes out
    // under the previous cipher, and its output sequence is then reset.
    state.write(CHANGE_CIPHER_SPEC, new byte[]{0x01}, out);
    state.sequenceNumberOut = 0;
    if (log.debug) {
      log.debug("Change Cipher Spec Written");
    }
  }

  /**
   * Reads the Change Cipher Spec message expected from the server.
   * 
   * @exception IOException
   *              if an I/O error occur.
   */
  private void readChangeCipherSpec() throws IOException {
    if (log.debug) {
      log.debug("Reading Change Cipher Spec ...");
    }
    // readHandshakeStruct returns the single byte 1 for any Change Cipher Spec record, and stops
    // adding messages to the transcript from then on.
    byte[] msg = readHandshakeStruct();
    if (msg.length != 1 || msg[0] != 1) {
      throw new SecureSocketException(UNEXPECTED_MESSAGE, FATAL, true);
    }
    if (log.debug) {
      log.debug("Change Cipher Spec Read");
    }
  }

  /**
   * Reads the server certificate and the following messages up to Server
   * Hello Done.
   * 
   * @return true if a client certificate has been sent.
   */
  private boolean readCertificate() throws IOException {
    // The struct read first is passed down a chain. If it is not a Certificate,
    // readServerKeyExchange gets it, then readCertificateRequest, then readServerHelloDone, and
    // each checks currentHandshakeType before reading the next message.
    if (log.debug) {
      log.debug("Reading Server Certificate ...");
    }
    byte[] cert = readHandshakeStruct();
    Vector certificates = null;
    if (currentHandshakeType != CERTIFICATE) {
      // A server without a certificate is allowed only when clientAcceptAnon is set.
      if (!config.clientAcceptAnon) {
        throw new SecureSocketException("Peer has not present certificate!",
            NO_CERTIFICATE, FATAL, true);
      }
      if (log.debug) {
        log.debug("Server Certificate Read.1");
      }
      return readServerKeyExchange(cert);
    } else {
      try {
        certificates = Util.readCertificates(cert, config, log);
      } catch (CertificateException e1) {
        throw new SecureSocketException(BAD_CERTIFICATE, FATAL, true, e1);
      }
      if (certificates != null && certificates.size() > 0) {
        sslSession.setPeerCertificates(certificates);

        // The trust manager check is skipped if clientTrustsAll is set or no trust manager exists.
        // Expired or not-yet-valid certificates send CERTIFICATE_EXPIRED, and every other failure
        // sends BAD_CERTIFICATE.
        if (!config.clientTrustsAll && socket.sslContext.getTrustManager() != null) {
          try {
            socket.sslContext.getTrustManager()
                .checkServerTrusted(sslSession.getPeerCertificates0(), sslSession.cipherSuite.getAuthType());
          } catch (CertificateException ce) {
            if (ce instanceof CertificateExpiredException || ce instanceof CertificateNotYetValidException) {
              throw new SecureSocketException(CERTIFICATE_EXPIRED, FATAL, true, ce);
            }
            throw new SecureSocketException(BAD_CERTIFICATE, FATAL, true, ce);
          } catch (Exception e) {
            throw new SecureSocketException(BAD_CERTIFICATE, FATAL, true, e);
          }
        }
        // The key of the first certificate in the chain is used to encrypt the pre-master secret,
        // unless a Server Key Exchange replaces it.
        correspondentPublicKey = ((Certificate) certificates
            .elementAt(0)).getPublicKey();

        sslSession.peerVerified = true;
        if (log.debug) {
          log.debug("Peer Certificate: ", ((Certificate) certificates
            .elementAt(0)).toString());
        }
      } else {
        throw new SecureSocketException("Peer has not present certificate!",
            NO_CERTIFICATE, FATAL, true);
      }
    }
    if (log.debug) {
      log.debug("Server Certificate Read.2");
    }
    return readServerKeyExchange(readHandshakeStruct());
  }

  /**
   * For RSA the body holds two parameters with 2-byte lengths, then a signature with a 2-byte
   * length. If the current message is not a Server Key Exchange, it goes on to
   * readCertificateRequest unchanged.
   */
  private boolean readServerKeyExchange(byte[] serverKeyExchange ) throws IOException {
    if (log.debug) {
      log.debug("Reading Server KeyExchange ...");
    }
    if (currentHandshakeType != SERVER_KEY_EXCHANGE) {
      return readCertificateRequest(serverKeyExchange);
    }
    try {
      switch (pendingState.sp.cipherSpec.keyExchange) {
        case RSA :
          // two length-prefixed parameters followed by the length-prefixed signature
          int aPos = 0;
          // Example: a first length of 128 moves aPos to 130, and a second length of 3 moves it to
          // 135, so params is the first 135 bytes.
          int firstLength = ((serverKeyExchange[aPos] & 0xFF) << 8)
              | (serverKeyExchange[aPos + 1] & 0xFF);
          aPos += firstLength + 2;
          int secondLength = ((serverKeyExchange[aPos] & 0xFF) << 8)
              | (serverKeyExchange[aPos + 1] & 0xFF);
          aPos += secondLength + 2;

          byte[] params = new byte[aPos];
          System.arraycopy(serverKeyExchange, 0, params, 0, aPos );

          // the same parameters with their order swapped
          byte[] swapped = new byte[aPos];
          System.arraycopy(params, 0, swapped, aPos - firstLength - 2,
              firstLength + 2);
          System.arraycopy(params, firstLength + 2, swapped, 0, aPos - firstLength - 2);
          byte[] signature = new byte[(serverKeyExchange[aPos++] & 0xFF) << 8 | (serverKeyExchange[aPos++] & 0xFF)];
          
          System.arraycopy(serverKeyExchange, aPos, signature, 0, signature.length);

          // Without a server certificate, the signature is checked against the key carried in the
          // message itself.
          if (correspondentPublicKey == null) {
            keyFactory = Util.getCustomKeyFactory("RSA",
                config.rsaKeyFactoryProvider == null
                    ? config.providerAllCrypt : config.rsaKeyFactoryProvider,
                log);

            ByteArrayInputStream bis = new ByteArrayInputStream(swapped);

            BigInteger exp = Util.toBigInteger(Util.get(bis, 2));
            BigInteger modulus = Util.toBigInteger(Util.get(bis, 2));

            RSAPublicKeySpec rkeySpec = new RSAPublicKeySpec(modulus, exp);
            correspondentPublicKey = keyFactory.generatePublic(rkeySpec);
          }
          // The expected value is md5 and then sha1 over client random, server random and params,
          // 16 + 20 = 36 bytes. It is compared with the signature after RSA decryption with the
          // public key.
          MessageDigest md5 = state.md5;
          MessageDigest sha1 = state.sha1;
          md5.update(pendingState.clientRandom);
          sha1.update(pendingState.clientRandom);
          md5.update(pendingState.serverRandom);
          sha1.update(pendingState.serverRandom);
          md5.update(params);
          sha1.update(params);
          
          byte[] digest = new byte[16 + 20];
          System.arraycopy(md5.digest(), 0, digest, 0, 16);
          System.arraycopy(sha1.digest(), 0, digest, 16, 20);
                    

          Cipher cipher = Util.getCustomCipher(config
              .getCipherAlgName("RSA/ECB/PKCS1Padding"),
              config.rsaProvider == null
                  ? config.providerAllCrypt : config.rsaProvider, log,
              " for ServerKey decryption.");
          cipher.init(Cipher.DECRYPT_MODE, correspondentPublicKey);

          byte[] decrypted = cipher.doFinal(signature);
          if (log.debug) {
            log.debug("testDS1:", decrypted);
          }
          if (!Util.equals(decrypted, digest)) {
            throw new SecureSocketException("Bad signature in Key Exchange!", HANDSHAKE_FAILURE, FATAL, true);
          }
          Key peerPublicKey = null;
          
          // When a certificate was received, the key used for checking must match the
          // certificate's key, byte for byte in encoded form.
          if(sslSession.getPeerCertificates0() != null && sslSession.getPeerCertificates0().length > 0) {
            peerPublicKey = sslSession.getPeerCertificates0()[0].
            getPublicKey();
            if (!Util.equals(correspondentPublicKey.getEncoded(),
                peerPublicKey.getEncoded())) {
                  if (log.debug) {
                    log.debug("Different signatures.2");
                  }
                  throw new SecureSocketException(
                      "Different signatures in Key Exchange!",
                      BAD_CERTIFICATE, FATAL, true);
            }
          }
          
          // After verification the parameters become correspondentPublicKey, so
          // writeClientKeyExchange encrypts under this key.
          keyFactory = Util.getCustomKeyFactory("RSA",
              config.rsaKeyFactoryProvider == null
                  ? config.providerAllCrypt : config.rsaKeyFactoryProvider,
              log);

          ByteArrayInputStream bis = new ByteArrayInputStream(swapped);

          BigInteger exp = Util.toBigInteger(Util.get(bis, 2));
          BigInteger modulus = Util.toBigInteger(Util.get(bis, 2));

          RSAPublicKeySpec rkeySpec = new RSAPublicKeySpec(modulus, exp);
          correspondentPublicKey = keyFactory.generatePublic(rkeySpec);
          break;
        default :
          throw new SSLException("Unsupported PK Algorithm "
              + sslSession.cipherSuite.getKeyExchange());
      }
      if (log.debug) {
        log.debug("Server KeyExchange Read");
      }
      return readCertificateRequest(readHandshakeStruct());
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      if (log.errors) {
        log.debug(e);
      }
      throw new SecureSocketException(HANDSHAKE_FAILURE, FATAL, true, e);
    }
  }
  
  private boolean readCertificateRequest(byte[] certificateRequest) throws IOException {
    if (log.debug) {
      log.debug("Reading Certificate Request ...", certificateRequest);
    }
    // No request means the message must be Server Hello Done, and no client certificate is sent.
    if (currentHandshakeType != CERTIFICATE_REQUEST) {
      if (log.debug) {
        log.debug("Server has not requested certificate.");
      }
      readServerHelloDone(certificateRequest);
      return false;
    } 
    if (log.debug) {
      log.debug("Server has requested certificate.");
    }
    Vector ctypes= new Vector();
    Vector principals = new Vector();
    // Type names and CA names from the request guide the key manager's choice of alias in
    // initCertificates.
    parseCertificateRequest(certificateRequest, ctypes, principals);
    
    Principal[] dn = new Principal[principals.size()];
    principals.copyInto(dn);
    String[] ct = new String[ctypes.size()];
    ctypes.copyInto(ct);
    
    readServerHelloDone(readHandshakeStruct());

    // The return value is ignored here; what matters is the chain left in ownCertificate, which
    // stays empty if no alias or chain was found.
    initCertificates(null, ct, dn);
    
    // A Certificate message is always sent after a request, even with an empty chain.
    writeCertificate();

    // an empty certificate chain consists only of its 3-byte length field
    return ownCertificate.length != 3;
  }
  
  /**
   * Body layout: a 1-byte count of type bytes, a 2-byte total length of the names, then names each
   * with a 2-byte length. Unknown type bytes are skipped. Example: count 1 with an RSA_SIGN byte
   * and name length 0 gives ["RSA"] and no names.
   */
  public void parseCertificateRequest(byte[] certificateRequest, Vector retval, Vector dn) throws IOException {
    int offset = 0;
    int certificateTypeCount = 0xFF & certificateRequest[offset++];
    for (int i = offset; i < offset + certificateTypeCount; i++) {
      switch (certificateRequest[i]) {
        case RSA_SIGN:
          retval.addElement("RSA");
          break;
        case DSS_SIGN:
          retval.addElement("DSA");
          break;
        case RSA_FIXED_DH:
          retval.addElement("rsa_fixed_dh");
          break;
        case DSS_FIXED_DH:
          retval.addElement("dsa_fixed_dh");
          break;
        default:
          break;
      }
    }
    if (log.debug) {
      log.debug("Certificate Types Read: " + retval.toString());
    }
    offset = offset + certificateTypeCount;
    int distinguishedNameLength = readShort(certificateRequest, offset);
    offset += 2;
    if (log.debug) {
      log.debug("DistinguishedNameLength: " + distinguishedNameLength);
    }
    int aPos = offset;
    // Stops when aPos reaches the end of the name block. A name that fails to parse ends the
    // handshake with an IOException.
    while (aPos < offset + distinguishedNameLength) {
      int length = readShort(certificateRequest, aPos);
      aPos += 2;
      byte[] principal = new byte[length];
      System.arraycopy(certificateRequest, aPos, principal, 0, length);
      aPos += length;
      try {
        dn.addElement(new Name(principal));
      } catch (Exception e1) {
        e1.printStackTrace();
        if (log.debug) {
          log.debug(e1);
        }
        throw new IOException("Error while parsing CA DN in certificate request");
      }
    }
    if (log.debug) {
      log.debug("Distinguished Names Read: " + dn.toString());
    }
  }
  
  /**
   * Reads an unsigned big-endian 16-bit value; the bytes 0x01 0x02 give 258. The offset increments
   * do not reach the caller.
   */
  private int readShort(byte[] message, int offset) {
    return ((0xFF & message[offset++]) << 8) + 
      (0xFF & message[offset++]);
  }
  

  public void readServerHelloDone(byte[] serverHelloDone) throws SecureSocketException {
    if (log.debug) {
      log.debug("Reading Server Hello Done ...");
    }
    // The message must be Server Hello Done with an empty body; anything else is an unexpected
    // message.
    if (currentHandshakeType != SERVER_HELLO_DONE
        || serverHelloDone.length != 0) {
      throw new SecureSocketException(UNEXPECTED_MESSAGE, FATAL, true);
    }
    if (log.debug) {
      log.debug("Server Hello Done Read");
    }
  }
  
  public void writeCertificate() throws IOException {
    if (log.debug) {
      String certLen = ownCertificate != null ? (ownCertificate.length + "")
          : "cert is null";
      log.debug("Writing Client Certificate. Length is: ..." + certLen);
    }
    // A chain shorter than 4 bytes is only its 3-byte length field, so no certificate is offered.
    // The flag later explains a failed handshake.
    if (ownCertificate == null || ownCertificate.length < 4) {
      requestedCertButClientHasNoCert = true;
    }
    writeHandshakeMessage(ownCertificate, CERTIFICATE);
    if (log.debug) {
      log.debug("Client Certificate Written.");
    }
  }

  private void writeClientKeyExchange() throws IOException, SSLProtocolException {
    if (log.debug) {
      log.debug("Writing Client Key Exchange ...");
    }
    byte[] clientKeyExchange = null;
    byte[] preMasterSecret = null;

    // keyFactory was chosen in readServerHello, where only RSA is accepted.
    String kxType = keyFactory.getAlgorithm();
    if (kxType.equals("RSA")) {
      SecureRandom rand = new SecureRandom();

      // The 48-byte pre-master secret starts with the version offered in Client Hello rather than
      // the negotiated one. Its other 46 bytes come from SecureRandom, one per nextInt.
      preMasterSecret = new byte[48];
      
      byte[] protocolVersion = maxProtocolVersion();
      preMasterSecret[0] = protocolVersion[0];
      preMasterSecret[1] = protocolVersion[1];
      for (int i = 2; i < preMasterSecret.length; i++) {
        preMasterSecret[i] = (byte) rand.nextInt();
      }
      
      Cipher ciph = null;
      byte[] encryptedPreMasterSecret = null;
      try {
        ciph = Util.getCustomCipher(
            config.getCipherAlgName(kxType + "/ECB/PKCS1Padding"),
            config.rsaProvider == null
              ? config.providerAllCrypt
              : config.rsaProvider,
            log,
            " for ClientKey encryption.");
        ciph.init(Cipher.ENCRYPT_MODE, correspondentPublicKey);
        encryptedPreMasterSecret = ciph.doFinal(preMasterSecret);
      } catch (Exception e) {
        throw new SecureSocketException(e.toString(), INTERNAL_ERROR, FATAL, true);
      }

      // TLS puts a 2-byte length before the encrypted secret and SSLv3 does not. Example: a
      // 128-byte ciphertext gives a TLS body of 130 bytes starting 0x00 0x80.
      clientKeyExchange = new byte[isTLS ? encryptedPreMasterSecret.length + 2
          : encryptedPreMasterSecret.length];

      if (isTLS) {
        clientKeyExchange[0] = (byte) (encryptedPreMasterSecret.length >>> 8);
        clientKeyExchange[1] = (byte) (encryptedPreMasterSecret.length
            % 256);
      }

      System.arraycopy(encryptedPreMasterSecret, 0, clientKeyExchange,
          isTLS ? 2 : 0, encryptedPreMasterSecret.length);
    } else if (kxType.equals("DH")) {
      throw new SSLProtocolException("DH is unsupported!");
    }

    try {
      // The master secret is derived and copied into the session before the message is sent, so a
      // later handshake can resume with it.
      pendingState.genMasterSecret(preMasterSecret);

      sslSession.masterSecret = pendingState.sp.masterSecret;
      pendingState.setCipherParams(false);
    } catch (Exception e) {
      if (log.errors) {
        log.debug(e);
      }
      throw new SecureSocketException(INTERNAL_ERROR, FATAL, true, e);
    }

    // The pending state is not active yet, so this message still goes out under the current state.
    writeHandshakeMessage(clientKeyExchange, CLIENT_KEY_EXCHANGE);
    if (log.debug) {
      log.debug("Client Key Exchange Written");
    }
  }

  /**
   * Proves the client holds the private key of the certificate it sent by signing the transcript,
   * which includes the Client Key Exchange. Key types other than RSA send nothing.
   */
  public void writeCertificateVerify() throws IOException {
    if (log.debug) {
      log.debug("Writing Certificate Verify ...");
    }
    if (keyFactory.getAlgorithm().equals("RSA")) {
      byte[] digest = new byte[16 + 20];

      MessageDigest md5 = state.md5;
      MessageDigest sha1 = state.sha1;
      // For TLS the value signed is the 36-byte md5 and sha1 of the transcript. SSLv3 leaves the
      // hash to the pending SSL30State's sign method.
      if (isTLS) {
        byte[] msgs = handshakeMessages.toByteArray();
        md5.update(msgs);
        sha1.update(msgs);
        
        System.arraycopy(md5.digest(), 0, digest, 0, 16);
        System.arraycopy(sha1.digest(), 0, digest, 16, 20);
      } else {
        digest = ((SSL30State) pendingState).sign(handshakeMessages.toByteArray());
      }
      byte[] digestEncrypted = null;
      // A key manager that is an X509SecureToken signs by itself. Otherwise the hash is
      // RSA-encrypted with the private key of the session's alias.
      if (socket.sslContext.getKeyManager() instanceof X509SecureToken) {
        try {
          digestEncrypted = ((X509SecureToken) socket.sslContext.getKeyManager()).sign(digest, sslSession.sessionAlias);
        } catch (RuntimeException e) {
          throw new SecureSocketException(INTERNAL_ERROR, FATAL, true, e);
        }
      } else {
        try {
          Cipher cipher = Util.getCustomCipher(config
                  .getCipherAlgName("RSA/ECB/PKCS1Padding"),
                  config.rsaProvider == null
                      ? config.providerAllCrypt : config.rsaProvider, log,
                  " for Certificate sign.");
          cipher.init(Cipher.ENCRYPT_MODE,
              socket.sslContext.getKeyManager()
                  .getPrivateKey(sslSession.sessionAlias));
          digestEncrypted = cipher.doFinal(digest);
        } catch (Exception e) {
          e.printStackTrace();
          throw new SecureSocketException(INTERNAL_ERROR, FATAL, true, e);
        }
      }
      // State.add with width 2 puts the signature's 2-byte length before it, matching the two
      // extra bytes reserved here.
      byte[] clientVerify = new byte[2 + digestEncrypted.length];
      State.add(digestEncrypted, 0, clientVerify, 2);

      writeHandshakeMessage(clientVerify, CERTIFICATE_VERIFY);
    }
    if (log.debug) {
      log.debug("Certificate Verify Written");
    }
  }

  public void writeFinished() throws IOException {
    if (log.debug) {
      log.debug("Writing Client Finished ...");
    }
    // genFinished returns the whole message, header included, as readFinished's comparison shows,
    // so it is written directly rather than through writeHandshakeMessage.
    byte[] verify_data = pendingState.genFinished(handshakeMessages
        .toByteArray(), isTLS ? Constants.CLIENT : Constants.CLIENT30);

    state.write(HANDSHAKE, verify_data, out);
    // Added to the transcript so that the server's Finished, which a full handshake checks
    // afterwards, covers it.
    handshakeMessages.write(verify_data);
    if (log.debug) {
      log.debug("Client Finished Written");
    }
  }

  public void readFinished() throws IOException {
    if (log.debug) {
      log.debug("Reading Server Finished ...");
    }
    byte msg[] = readHandshakeStruct();

    // Rebuilds the 4-byte header, with the length in the last byte, so the result can be compared
    // with genFinished's output.
    byte full[] = new byte[msg.length + 4];
    full[0] = FINISHED;
    full[1] = 0;
    full[2] = 0;
    full[3] = (byte) msg.length;
    System.arraycopy(msg, 0, full, 4, msg.length);
    if (currentHandshakeType != FINISHED) {
      throw new SecureSocketException(UNEXPECTED_MESSAGE, FATAL, true);
    }
    byte [] verifyData = null;
    // Expected data uses the server label over the transcript without this message.
    // readHandshakeStruct stopped buffering at Change Cipher Spec, so the message was not added
    // earlier.
    if (isTLS) {
      verifyData = state.genFinished(handshakeMessages.toByteArray(),
          Constants.SERVER);
    } else {
      verifyData = state.genFinished(handshakeMessages.toByteArray(), 
          Constants.SERVER30);
    }
    if (!Util.equals(verifyData, full)) {
      throw new SecureSocketException(UNEXPECTED_MESSAGE, FATAL, true);
    }
    // Added after the check so that the client's later Finished in an abbreviated handshake covers
    // it.
    handshakeMessages.write(full);
    if (log.debug) {
      log.debug("Server Finished Read");
    }
  }

  public String toString() {
    return socket.toString()
        + sslSession.getProtocol()
        + (state == null ? "" : " " + state.toString());
  }

  public boolean isClosed() {
    return closed;
  }

  /**
   * A plain close is treated as our own close_notify warning, so close(e) sends it and waits for
   * the peer.
   */
  public void close() {
    close(new SecureSocketException(CLOSE_NOTIFY, WARNING, true));
  }

  public void closeOut() {
    close();
  }

  /**
   * Closes the socket, sending an alert to the peer.
   */
  public void close(SecureSocketException e) {
    // Runs once per socket; later calls return at once because closed is already set.
    if (closed) {
      return;
    }
    if (e.level != WARNING || e.description != CLOSE_NOTIFY) {
      if (log.debug) {
        log.debug(e);
      }
    }
    closed = true;
    try {
      if (state != null) {
        if (log.debug) {
          log.debug("### sending CLOSE_NOTIFIY/WARNING alert. is own=" + e.own);
        }
        // For our own alert, the method sends it, flushes, then reads and discards records for up
        // to 10 seconds until a read fails. A peer's alert is answered with a close_notify
        // warning. Write errors are ignored, so superClose always runs.
        if (e.own) {
          state.write(ALERT, new byte[]{(byte) e.level,
              (byte) e.description}, out);
          out.flush();
          if (log.debug) {
            log.debug("### alert sent. waiting for response alert from peer...");
          }
          long t = System.currentTimeMillis();
          try {
            while ((System.currentTimeMillis() - t) < 10000) {
              state.read(in, in.read());
            }
          } catch (Exception ex) {
          }
        } else {
          if (log.debug) {
            log.debug("### sending response alert to peer and will close.");
          }
          state.write(ALERT, new byte[]{WARNING, CLOSE_NOTIFY}, out);
        }
      }
    } catch (Exception ex1) {
      if (log.debugAll) {
        log.debug(ex1);
      }
    }
    superClose();
  }

  /**
   * Closes the underlying <code>Socket</code> objects.
   */
  private void superClose() {
    if (log.debug) {
      log.debug("Closes socket");
    }
    try {
      // With autoClose off, the streams stay open and only the output is flushed before the socket
      // itself is closed.
      if (socket.autoClose) {
        in.close();
      }
    } catch (IOException e) {
    }
    try {
      if (socket.autoClose) {
        out.close();
      } else {
        out.flush();
      }
    } catch (IOException e) {
    }
    socket.superClose();
  }

  /**
   * Creates the initial protocol state and the record streams.
   * 
   * @exception IOException
   *              if the streams of the underlying socket cannot be obtained.
   */
  private void init() throws IOException {
    // The starting state uses the null cipher suite of the chosen family and the session's version
    // bytes, so Client Hello and the messages after it are sent in the clear.
    if (isTLS) {
      state = new TLSState(config, log);
      sslSession.cipherSuite = CipherSuite.TLS_NULL_WITH_NULL_NULL;
    } else {
      state = new SSL30State(config, log);
      sslSession.cipherSuite = CipherSuite.SSL_NULL_WITH_NULL_NULL;
    }
    state.protocolVersion = sslSession.protocolVersionBytes;
    state.sp.cipherSpec = new CipherSpec(Constants.TLS_NULL_WITH_NULL_NULL);
    try {
      out = new BufferedOutputStream(socket.getSuperOutputStream());
      in = new BIS(socket.getSuperInputStream(), socket.getSoTimeout());
    } catch (IOException e) {
      if (log.errors) {
        log.debug(e);
      }
      close();
      throw e;
    }
  }

  /**
   * Initializes the local certificate chain and the alias of the private key
   * used for authentication of this side.
   *  
   * @return true if the local certificates of the session are no longer
   *         usable, otherwise false.
   * @throws SecureSocketException
   */
  private boolean initCertificates(SSLSessionImpl s, String[] keyTypes, Principal[] requestIssuers) throws SecureSocketException {
    // ownCertificate starts as an encoded empty chain, so it is never null after this call, even
    // when nothing is found.
    try {
      ownCertificate = Util.toCertificateChain(new Certificate[] {});
      if(s == null) {
        s = sslSession;
      }
      // Without a key manager, a session that still lists local certificates is reported as no
      // longer usable.
      if(socket.sslContext.getKeyManager() == null) {
        return s.localCerts != null;
      }
      if(keyTypes == null || keyTypes.length == 0) {
        keyTypes = new String[] {"RSA"};
      }

      // With no alias yet, the key manager chooses one from the requested key types (RSA by
      // default) and issuers. Finding no alias or chain still returns false, with an empty chain.
      if (s.sessionAlias == null) {
        s.sessionAlias = socket.sslContext.getKeyManager().chooseClientAlias(keyTypes, requestIssuers, socket);
        if (s.sessionAlias != null) {
          s.localCerts = socket.sslContext.getKeyManager().getCertificateChain(s.sessionAlias);
          if (s.localCerts != null) {
            ownCertificate = Util.toCertificateChain(s.localCerts);
            s.localPrincipal = s.localCerts[0].getSubjectDN();
            return false;
          }
        }
      } else {
        // For a known alias the chain is fetched again. If it is gone, the alias and certificates
        // are cleared and true is returned; otherwise the session's existing chain is encoded.
        X509Certificate[] cc = socket.sslContext.getKeyManager().getCertificateChain(s.sessionAlias);
        if (cc != null) {
          if (s.localCerts == null) {
            s.localCerts = cc;
            ownCertificate = Util.toCertificateChain(cc);
            s.localPrincipal = s.localCerts[0].getSubjectDN();
          }
          ownCertificate = Util.toCertificateChain(s.localCerts);
          return false;
        } else {
          s.sessionAlias = null;
          s.localCerts = null;
          return true;
        }
      }
      return false;
    } catch (CertificateException e1) {
      throw new SecureSocketException(INTERNAL_ERROR, FATAL, true, e1);
    }
  }

  /**
   * Sends a handshake struct to this <code>SocketImpl</code>.
   * 
   * @param data
   *          the data to be sent.
   * @param dataType
   *          the type of the message to be sent.
   * @exception IOException
   *              if an I/O error occur.
   */
  private void writeHandshakeMessage(byte[] data, int dataType)
      throws IOException {
    // Adds a 4-byte header: the type, then the length as 24 bits big-endian. A 47-byte body gets
    // 0x00 0x00 0x2F after the type byte.
    byte[] res = new byte[4 + data.length];
    res[0] = (byte) dataType;
    res[1] = (byte) (data.length >>> 16);
    res[2] = (byte) ((data.length >>> 8) & 0xFF);
    res[3] = (byte) (data.length & 0xFF);
    System.arraycopy(data, 0, res, 4, data.length);
    // The transcript records the message with its header, which is what the Finished and
    // Certificate Verify hashes cover.
    handshakeMessages.write(res);
    state.write(HANDSHAKE, res, out);
  }

  /**
   * Check if a ciphersuite given by an 2 bytes array is among
   * the cipher suites supported by the local peer.
   * 
   * @param res
   *      a 2 bytes long array representing the Ciphersuite to be checked.
   * @return
   *      true if the given ciphersuite is supported.  false otherwise.
   */
  private boolean isCipherSuiteSupported(byte[] res) {
    // The list holds 2-byte ids one after another, so it is scanned in steps of 2. For {a,b,c,d}
    // the pairs are (a,b) and (c,d).
    for (int i = 0; i < config.clientCipherSuiteList.length; i = i + 2) {
      if (res[0] == config.clientCipherSuiteList[i]
          && res[1] == config.clientCipherSuiteList[i + 1]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Performs a new handshake, on a Hello Request from the server or when the
   * application starts one.
   */
  public void renegotiateParams() throws IOException {
    // Buffering stopped at the last Change Cipher Spec, so it is turned back on here. The new
    // handshake runs under the current state, so its messages are encrypted.
    bufferHandshakeMessages = true;
    handshakeMessages.reset();
    doHandshake();
  }

  /**
   * Reads a message from this <code>SocketImpl</code>.
   * 
   * @return the data of the message read.
   * @throws IOException
   *           if an I/O error occur.
   */
  public byte[] readHandshakeStruct() throws IOException {
    // A record may hold several handshake messages, so a new record is read only when the previous
    // one is used up.
    if (buffer == null || buffer.available() == 0) {
      contentType = in.read();
      if (contentType != HANDSHAKE
          && contentType != CHANGE_CIPHER_SPEC) {
        if (contentType == ALERT) {
          // The last of three 2-byte reads leaves the alert's level and description. They are read
          // raw, not through the current state, and become an exception that is not marked as our
          // own.
          byte[] alert = new byte[2];
          in.read(alert);
          in.read(alert);
          in.read(alert);
          throw new SecureSocketException(alert[1], alert[0], false);
        } else if (contentType == -1) {
          throw new EOFException("The Input Stream is closed!");

        } else {
          throw new SecureSocketException(UNEXPECTED_MESSAGE, FATAL, true);
        }
      }
      buffer = new ByteArrayInputStream(state.read(in, contentType));
      // A Change Cipher Spec stops the transcript and empties the buffer. It always returns the
      // single byte 1, whatever the record held.
      if (contentType == CHANGE_CIPHER_SPEC) {
        bufferHandshakeMessages = false;
        buffer.read();
        buffer.read();
        return new byte[]{1};
      }
    }
    // Reads the type and, through Util.get with width 3, the body. With buffering on, the message
    // is written back to the transcript in the form it had on the wire.
    currentHandshakeType = buffer.read();
    byte[] res = Util.get(buffer, 3);
    if (bufferHandshakeMessages) {
      handshakeMessages.write(currentHandshakeType);
      Util.add(handshakeMessages, res, 3);
    }
    return res;
  }

  /**
   * Picks TLSv1.1 if it is enabled, then TLSv1, and falls back to SSLv3 whether or not SSLv3 is
   * enabled.
   */
  private byte[] maxProtocolVersion() {
    if (socket.enabledProtocols.contains("TLSv1.1")) {
      return SSLSessionImpl.getProtocolVersionBytes("TLSv1.1");
    } else if (socket.enabledProtocols.contains("TLSv1")) {
      return SSLSessionImpl.getProtocolVersionBytes("TLSv1");      
    } 
    return SSLSessionImpl.getProtocolVersionBytes("SSLv3");
  }
  
  public void setSoTimeout(int timeout) {
    // Changes only the read timeout of the input wrapper; the socket's own timeout is left as it
    // is.
    in.timeout = timeout;
  }
}
