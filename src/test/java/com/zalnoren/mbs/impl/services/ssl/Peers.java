package com.zalnoren.mbs.impl.services.ssl;

import com.zalnoren.mbs.impl.services.ssl.util.InternalZalnoRenX509Provider;
import com.zalnoren.mbs.impl.services.ssl.util.ZalnoRenSSLProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: the providers as SSLActivator registers them (unless a framework already has),
 * contexts from the test key store (server.p12: the key entry "server" issued by "Test CA",
 * which is also a trusted entry), and a line echo server.
 */
public class Peers {
  public static final char[] PASSWORD = "changeit".toCharArray();

  static {
    registerProviders();
  }

  /** Registers the providers as SSLActivator does, unless a framework already has. */
  public static synchronized void registerProviders() {
    if (Security.getProvider(ZalnoRenSSLProvider.PROVIDER_NAME) == null) {
      Security.insertProviderAt(new ZalnoRenSSLProvider(), 1);
      Security.insertProviderAt(new InternalZalnoRenX509Provider(), 1);
    }
  }

  public static KeyStore keyStore() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    InputStream in = Peers.class.getResourceAsStream("/server.p12");
    ks.load(in, PASSWORD);
    in.close();
    return ks;
  }

  public static KeyManager[] keyManagers() throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(InternalZalnoRenX509Provider.ALGORITHM_NAME, InternalZalnoRenX509Provider.PROVIDER_NAME);
    kmf.init(keyStore(), PASSWORD);
    return kmf.getKeyManagers();
  }

  public static TrustManager[] trustManagers() throws Exception {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(InternalZalnoRenX509Provider.ALGORITHM_NAME, InternalZalnoRenX509Provider.PROVIDER_NAME);
    tmf.init(keyStore());
    return tmf.getTrustManagers();
  }

  /** A "TLS" context of the Zalnoren provider with the given managers. */
  public static SSLContext context(KeyManager[] km, TrustManager[] tm) throws Exception {
    SSLContext context = SSLContext.getInstance("TLS", ZalnoRenSSLProvider.PROVIDER_NAME);
    context.init(km, tm, null);
    return context;
  }

  /** A context with the key and the trust of the test key store. */
  public static SSLContext context() throws Exception {
    return context(keyManagers(), trustManagers());
  }

  public static SSLServerSocket serverSocket(SSLContext context) throws IOException {
    return (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
  }

  /**
   * Accepts connections in a daemon thread and echoes one line on each, in a thread of its own.
   * @return the server side sessions of the echoes done.
   */
  public static Vector serve(final SSLServerSocket server) {
    final Vector sessions = new Vector();
    daemon(new Runnable() {
      public void run() {
        try {
          while (true) {
            final SSLSocket s = (SSLSocket) server.accept();
            daemon(new Runnable() {
              public void run() {
                try {
                  BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                  PrintStream w = new PrintStream(s.getOutputStream(), true, "UTF-8");
                  String line = r.readLine();
                  sessions.addElement(s.getSession());
                  w.println(line);
                  s.close();
                } catch (IOException e) {
                  // the handshake failed; the client sees it
                }
              }
            });
          }
        } catch (IOException e) {
          // the server socket is closed
        }
      }
    });
    return sessions;
  }

  /** Runs r in a daemon thread. */
  public static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  /** Sends a line on the socket and returns the line that comes back. */
  public static String echo(Socket s, String line) throws IOException {
    PrintStream w = new PrintStream(s.getOutputStream(), true, "UTF-8");
    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
    w.println(line);
    return r.readLine();
  }

  /** Connects to the server with a socket of the context and echoes one line. */
  public static SSLSocket connect(SSLContext context, SSLServerSocket server) throws IOException {
    SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket("localhost", server.getLocalPort());
    if (!"ping".equals(echo(s, "ping"))) {
      throw new IOException("no echo");
    }
    return s;
  }
}
