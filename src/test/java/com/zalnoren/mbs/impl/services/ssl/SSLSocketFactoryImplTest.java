/*
 * Tests the client socket factory of the project's context against an echo server from Peers. In
 * some tests the connection is routed through a small in-process HTTP CONNECT proxy set by the
 * mbs.tls.proxy.* system properties; in another it is layered over an already connected plain
 * socket. The proxy thread records each request line in requests and answers with the given status
 * line. On a 200 it pipes bytes both ways through two relay threads. Teardown clears the
 * properties, so later tests connect directly.
 */
package com.zalnoren.mbs.impl.services.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Client sockets through an HTTP CONNECT proxy, and over a connected plain socket.
 */
public class SSLSocketFactoryImplTest {
  private SSLContext context;
  private SSLServerSocket server;
  private ServerSocket proxy;

  /* the request lines the proxy got */
  private Vector requests = new Vector();

  @Before
  public void startServer() throws Exception {
    context = Peers.context();
    server = Peers.serverSocket(context);
    Peers.serve(server);
  }

  @After
  public void stop() throws IOException {
    System.clearProperty("mbs.tls.proxy.host");
    System.clearProperty("mbs.tls.proxy.port");
    System.clearProperty("mbs.tls.proxy.bypass");
    server.close();
    if (proxy != null) {
      proxy.close();
    }
  }

  /**
   * Starts a CONNECT proxy on localhost that answers each request with the status line given
   * and, on 200, relays both ways to the requested host and port.
   */
  private void startProxy(final String status) throws IOException {
    // Loopback listener on a free port; the two properties point the factory at it.
    proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    System.setProperty("mbs.tls.proxy.host", "localhost");
    System.setProperty("mbs.tls.proxy.port", String.valueOf(proxy.getLocalPort()));
    Peers.daemon(new Runnable() {
      public void run() {
        try {
          while (true) {
            Socket c = proxy.accept();
            InputStream in = c.getInputStream();
            StringBuffer request = new StringBuffer();
            // Reads one byte at a time until the blank line that ends the headers, so no TLS bytes
            // after it are taken from the stream the relay reads next.
            while (request.indexOf("\r\n\r\n") == -1) {
              request.append((char) in.read());
            }
            // Keeps only the first line, for example "CONNECT localhost:4433 HTTP/1.0".
            String line = request.substring(0, request.indexOf("\r\n"));
            requests.addElement(line);
            c.getOutputStream().write((status + "\r\nProxy-Agent: test\r\n\r\n").getBytes("US-ASCII"));
            if (status.indexOf(" 200 ") != -1) {
              // Takes the text between "CONNECT " and the next space, so "CONNECT localhost:4433
              // HTTP/1.0" gives "localhost:4433", which is then split at the colon into host and
              // port.
              String target = line.substring("CONNECT ".length(), line.indexOf(' ', "CONNECT ".length()));
              Socket t = new Socket(target.substring(0, target.indexOf(':')), Integer.parseInt(target.substring(target.indexOf(':') + 1)));
              // Each direction runs in a daemon thread of its own, so the accept loop goes
              // straight on to the next client.
              relay(in, t.getOutputStream());
              relay(t.getInputStream(), c.getOutputStream());
            } else {
              // A status other than 200 closes the connection right after the status line.
              c.close();
            }
          }
        } catch (IOException e) {
          // the proxy is closed
        }
      }
    });
  }

  private static void relay(final InputStream in, final OutputStream out) {
    Peers.daemon(new Runnable() {
      public void run() {
        try {
          byte[] b = new byte[4096];
          // Copies until end of stream and then closes the output, so a close on one side reaches
          // the other.
          for (int n; (n = in.read(b)) != -1;) {
            out.write(b, 0, n);
          }
          out.close();
        } catch (IOException e) {
          // one side closed
        }
      }
    });
  }

  private SSLSocket client() throws IOException {
    return (SSLSocket) context.getSocketFactory().createSocket("localhost", server.getLocalPort());
  }

  @Test
  public void tunnelsThroughTheProxy() throws Exception {
    startProxy("HTTP/1.0 200 Connection established");
    SSLSocket s = client();
    assertEquals("through the proxy", Peers.echo(s, "through the proxy"));
    s.close();
    assertTrue("the tunnel is closed with the socket", ((SSLSocketImpl) s).sock.isClosed());
    // The factory must request the server's host and port exactly as given, using HTTP/1.0.
    assertEquals("CONNECT localhost:" + server.getLocalPort() + " HTTP/1.0", requests.elementAt(0));
  }

  @Test
  public void bypassedHostGoesDirect() throws Exception {
    startProxy("HTTP/1.0 200 Connection established");
    // Entries are separated by ';', and the test expects "local*" to cover localhost, so the proxy
    // must see no request at all.
    System.setProperty("mbs.tls.proxy.bypass", "example.org;local*");
    SSLSocket s = client();
    assertEquals("direct", Peers.echo(s, "direct"));
    s.close();
    assertEquals(0, requests.size());
  }

  @Test
  public void proxyThatRefusesGivesIOException() throws Exception {
    // 407 is not a 200, so the proxy closes after the status line and createSocket must throw.
    startProxy("HTTP/1.0 407 Proxy Authentication Required");
    try {
      client();
      fail("a refused CONNECT gave a socket");
    } catch (IOException expected) {
      assertEquals(1, requests.size());
    }
  }

  @Test
  public void layersOverAConnectedPlainSocket() throws Exception {
    Socket plain = new Socket("localhost", server.getLocalPort());
    // With autoClose true, closing the TLS socket must also close plain.
    SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket(plain, "localhost", server.getLocalPort(), true);
    assertEquals("layered", Peers.echo(s, "layered"));
    s.close();
    assertTrue(plain.isClosed());

    plain = new Socket("localhost", server.getLocalPort());
    // With autoClose false, plain must stay open after the TLS socket closes, so the test closes
    // it itself.
    s = (SSLSocket) context.getSocketFactory().createSocket(plain, "localhost", server.getLocalPort(), false);
    assertEquals("kept open", Peers.echo(s, "kept open"));
    s.close();
    assertFalse(plain.isClosed());
    plain.close();
  }
}
