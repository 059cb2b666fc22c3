/*
 * Starts an openssl s_server limited to TLSv1, with client renegotiation allowed and -rev so that
 * each line comes back reversed. A client socket of the project's context is then driven against
 * it. The test requires a second startHandshake on an open socket to run a complete new handshake,
 * counted through a HandshakeCompletedListener, and data to keep flowing afterwards. The process
 * is destroyed after the test even when it fails.
 */
package com.zalnoren.mbs.impl.services.ssl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Test;

/**
 * The project's client against a TLSv1 openssl s_server that allows client renegotiation.
 */
public class RenegotiationTest {
  private Process openssl;

  @After
  public void stopOpenssl() {
    // openssl is still null when the test failed before the process started.
    if (openssl != null) {
      openssl.destroy();
    }
  }

  private static String resource(String name) throws Exception {
    return new File(RenegotiationTest.class.getResource("/" + name).toURI()).getPath();
  }

  @Test(timeout = 60000)
  public void secondStartHandshakeRenegotiates() throws Exception {
    // Binding to port 0 and closing again yields a port that is free at this moment, which openssl
    // is then told to use.
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    openssl = new ProcessBuilder(new String[] {"openssl", "s_server", "-accept", "127.0.0.1:" + port,
        "-cert", resource("server.pem"), "-key", resource("server.key"), "-tls1", "-cipher", "AES128-SHA@SECLEVEL=0",
        "-legacy_renegotiation", "-client_renegotiation", "-rev", "-quiet"}).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // Tries to connect up to 101 times, 100 ms apart, about ten seconds in all, until openssl is
    // listening; the last failure is rethrown.
    for (int i = 0; ; i++) {
      try {
        new Socket("127.0.0.1", port).close();
        break;
      } catch (java.io.IOException notYet) {
        if (i == 100) {
          throw notYet;
        }
        Thread.sleep(100);
      }
    }

    SSLSocket s = (SSLSocket) Peers.context().getSocketFactory().createSocket("localhost", port);
    final Vector events = new Vector();
    s.addHandshakeCompletedListener(new HandshakeCompletedListener() {
      public void handshakeCompleted(HandshakeCompletedEvent e) {
        events.addElement(e);
      }
    });
    s.startHandshake();
    assertEquals("TLSv1", s.getSession().getProtocol());
    // Because of -rev, "abc" comes back as "cba".
    assertEquals("cba", Peers.echo(s, "abc"));
    s.startHandshake();
    // One event for the first handshake and one for the renegotiation; the listener must fire for
    // both.
    assertEquals(2, events.size());
    assertEquals("fed", Peers.echo(s, "def"));
    s.close();
  }
}
