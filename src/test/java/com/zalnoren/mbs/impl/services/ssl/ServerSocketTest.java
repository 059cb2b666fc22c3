/*
 * Runs the project's client and server sockets against each other, both from contexts built by
 * Peers, and checks what they negotiate. Each protocol is paired with a suite named for it. The
 * suite used must be the one the client enables from those the server allows. The server must
 * answer an openssl client that offers a later version with TLSv1.1. When mbs.tls.bantime is set,
 * a peer must be banned after a fatal alert. Teardown clears that property and closes the listener
 * if a test opened one.
 */
package com.zalnoren.mbs.impl.services.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Test;

/**
 * The project's client against its own server, both from the Zalnoren SSLContext.
 */
public class ServerSocketTest {
  private SSLServerSocket server;

  @After
  public void closeServer() throws IOException {
    System.clearProperty("mbs.tls.bantime");
    if (server != null) {
      server.close();
    }
  }

  /**
   * Limits the client to one suite and, when protocol is not null, to one protocol, so the client
   * offers a single choice.
   */
  private SSLSocket client(SSLContext context, String protocol, String suite) throws IOException {
    SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket("localhost", server.getLocalPort());
    if (protocol != null) {
      s.setEnabledProtocols(new String[] {protocol});
    }
    s.setEnabledCipherSuites(new String[] {suite});
    return s;
  }

  @Test
  public void echoesForEachProtocol() throws Exception {
    SSLContext context = Peers.context();
    server = Peers.serverSocket(context);
    Peers.serve(server);
    // Each row pairs a protocol with a suite; the SSLv3 row spells its suite with the SSL_ prefix.
    String[][] cases = {
      {"SSLv3", "SSL_RSA_WITH_AES_128_CBC_SHA"},
      {"TLSv1", "TLS_RSA_WITH_AES_128_CBC_SHA"},
      {"TLSv1.1", "TLS_RSA_WITH_AES_256_CBC_SHA"}};
    for (int i = 0; i < cases.length; i++) {
      SSLSocket s = client(context, cases[i][0], cases[i][1]);
      // The echo completes the connection before the session's protocol and suite are checked.
      assertEquals("line " + i, Peers.echo(s, "line " + i));
      assertEquals(cases[i][0], s.getSession().getProtocol());
      assertEquals(cases[i][1], s.getSession().getCipherSuite());
      s.close();
    }
  }

  @Test(timeout = 60000)
  public void answersAClientThatOffersALaterVersionWithTLSv11() throws Exception {
    server = Peers.serverSocket(Peers.context());
    Vector sessions = Peers.serve(server);
    // -legacy_server_connect lets openssl connect to a server that lacks secure renegotiation
    // support; its error output is discarded so it cannot block the process.
    Process openssl = new ProcessBuilder(new String[] {"openssl", "s_client", "-connect", "127.0.0.1:" + server.getLocalPort(),
        "-cipher", "AES128-SHA:@SECLEVEL=0", "-legacy_server_connect", "-quiet"})
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try {
      OutputStream w = openssl.getOutputStream();
      w.write("later\n".getBytes("US-ASCII"));
      w.flush();
      // With -quiet, s_client writes only the data it receives, so the first line read is the
      // echo.
      assertEquals("later", new BufferedReader(new InputStreamReader(openssl.getInputStream(), "US-ASCII")).readLine());
      // serve stores the session before it writes the echo, so element 0 exists once the line has
      // come back.
      assertEquals("TLSv1.1", ((SSLSession) sessions.elementAt(0)).getProtocol());
    } finally {
      openssl.destroy();
    }
  }

  @Test
  public void usesTheSuiteEnabledOnBothSides() throws Exception {
    String[] suites = {
      "TLS_RSA_WITH_RC4_128_MD5",
      "TLS_RSA_WITH_3DES_EDE_CBC_SHA",
      "TLS_RSA_WITH_AES_256_CBC_SHA",
      "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA"};
    SSLContext context = Peers.context();
    server = Peers.serverSocket(context);
    // The server allows all four suites, and the loop lets the client enable one at a time, so
    // each handshake must settle on that one.
    server.setEnabledCipherSuites(suites);
    Peers.serve(server);
    for (int i = 0; i < suites.length; i++) {
      SSLSocket s = client(context, null, suites[i]);
      assertEquals(suites[i], Peers.echo(s, suites[i]));
      assertEquals(suites[i], s.getSession().getCipherSuite());
      s.close();
    }
  }

  @Test
  public void bansAPeerAfterAFatalAlert() throws Exception {
    // Turns banning on for this test only; teardown clears the property again.
    System.setProperty("mbs.tls.bantime", "60000");
    SSLContext context = Peers.context();
    server = Peers.serverSocket(context);
    server.setEnabledCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_CBC_SHA"});
    Peers.serve(server);
    SSLSocket s = client(context, null, "TLS_RSA_WITH_AES_128_CBC_SHA");
    Peers.echo(s, "before");
    s.close();
    try {
      // The client offers only a suite the server does not enable, so the handshake ends in a
      // fatal alert.
      Peers.echo(client(context, null, "TLS_RSA_WITH_RC4_128_SHA"), "no common suite");
      fail("handshake without a common suite");
    } catch (IOException expected) {
    }
    try {
      // The same client with a suite both sides share must fail as well, which shows the refusal
      // comes from the ban and not from negotiation.
      Peers.echo(client(context, null, "TLS_RSA_WITH_AES_128_CBC_SHA"), "banned");
      fail("banned peer served");
    } catch (IOException expected) {
    }
  }
}
