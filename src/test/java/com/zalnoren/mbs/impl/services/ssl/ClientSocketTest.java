/*
 * Tests certificate handling on client sockets of the project's TLS context. A client that trusts
 * only an unrelated certificate must reject the test server unless a system property tells it to
 * trust all. Closing a socket's output stream before any handshake must close the socket. A server
 * that needs client authentication must end up with the client's certificate and principals. Each
 * test stores its listener in the server field, so the shared teardown can close it and clear the
 * trust-all property.
 */
package com.zalnoren.mbs.impl.services.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.security.HandshakeException;
import com.zalnoren.mbs.services.security.X509TrustManagerParams;
import com.zalnoren.mbs.impl.services.ssl.util.InternalZalnoRenX509Provider;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;

/**
 * Certificates in the handshake: the client's check of the server, and client authentication.
 */
public class ClientSocketTest {
  private SSLServerSocket server;

  @After
  public void closeServer() throws IOException {
    // Cleared after every test so that a trust-all setting cannot carry over into later tests in
    // the same JVM.
    System.clearProperty("mbs.tls.clnttrustall");
    // Each test must assign server first; otherwise this line throws NullPointerException.
    server.close();
  }

  @Test
  public void clientRefusesAnUntrustedServerUnlessItTrustsAll() throws Exception {
    server = Peers.serverSocket(Peers.context());
    Peers.serve(server);
    X509TrustManagerParams params = new X509TrustManagerParams();
    // The only trusted certificate comes from a CA other than the one that issued the key store's
    // entry, so the server's chain has no trust anchor.
    params.registerTrustedCertificate(getClass().getResourceAsStream("/other.pem"));
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(InternalZalnoRenX509Provider.ALGORITHM_NAME, InternalZalnoRenX509Provider.PROVIDER_NAME);
    tmf.init(params);
    // A null key manager array means this client presents no certificate of its own.
    SSLContext client = Peers.context(null, tmf.getTrustManagers());
    SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket("localhost", server.getLocalPort());
    try {
      s.startHandshake();
      fail("untrusted server accepted");
    } catch (HandshakeException expected) {
      // The failure must arrive as HandshakeException with BAD CERTIFICATE in its message; any
      // other IOException escapes the catch and fails the test.
      assertTrue(expected.getMessage(), expected.getMessage().indexOf("BAD CERTIFICATE") != -1);
    }
    // With the property set, the same context with the same trust managers must now complete a
    // handshake and an echo.
    System.setProperty("mbs.tls.clnttrustall", "true");
    Peers.connect(client, server).close();
  }

  @Test
  public void closingTheOutputStreamBeforeTheHandshakeClosesTheSocket() throws Exception {
    server = Peers.serverSocket(Peers.context());
    // Nothing accepts on this listener, so the close happens before any handshake can complete.
    SSLSocket s = (SSLSocket) Peers.context().getSocketFactory().createSocket("localhost", server.getLocalPort());
    s.getOutputStream().close();
    assertTrue(s.isClosed());
  }

  @Test
  public void serverThatNeedsClientAuthTakesTheClientsCertificateOnly() throws Exception {
    server = Peers.serverSocket(Peers.context());
    server.setNeedClientAuth(true);
    // serve records a session only after it reads the line, and connect waits for the echo, so
    // element 0 exists once connect returns.
    Vector sessions = Peers.serve(server);
    SSLSocket client = Peers.connect(Peers.context(), server);
    client.close();
    SSLSession session = (SSLSession) sessions.elementAt(0);
    // Client and server share the test key store, so the client's certificate is the "server"
    // entry as well.
    X509Certificate certificate = (X509Certificate) Peers.keyStore().getCertificate("server");
    assertEquals(certificate, session.getPeerCertificates()[0]);
    // the principals name the certificate's subject, on both sides
    assertEquals(certificate.getSubjectDN(), session.getPeerPrincipal());
    assertEquals(certificate.getSubjectDN(), session.getLocalPrincipal());
    assertEquals(certificate.getSubjectDN(), client.getSession().getLocalPrincipal());
    assertEquals(certificate.getSubjectDN(), client.getSession().getPeerPrincipal());
    try {
      // Trust managers but no key managers leave the client without a certificate, so the server,
      // which needs one, must make this connect throw.
      Peers.connect(Peers.context(null, Peers.trustManagers()), server);
      fail("a client without a certificate is served");
    } catch (IOException expected) {
    }
  }
}
