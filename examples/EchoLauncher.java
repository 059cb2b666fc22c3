/*
 * Boots an OSGi framework found through ServiceLoader, installs and starts two bundles from
 * target/, checks that their security providers are registered, and uses them for one TLS round
 * trip over loopback. The key store named on the command line feeds both the key manager and the
 * trust manager, so the same certificate identifies the server and is trusted by the client. A
 * one-connection server thread echoes a line back to the client in the main thread. Stopping the
 * framework at the end shows whether the providers left java.security.Security with their bundle.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.ServiceLoader;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts Felix with the stubs bundle and the Security bundle from target/, runs one TLS echo
 * through the "Zalnoren" provider, and stops the framework again.
 * <p>
 * java -cp target/lib/org.apache.felix.framework.jar examples/EchoLauncher.java KEYSTORE.p12 PASSWORD
 */
public class EchoLauncher {

  public static void main(String[] args) throws Exception {
    // Exactly two arguments are accepted, the PKCS#12 file and its password; anything else exits
    // with status 2 before the framework is created.
    if (args.length != 2) {
      System.err.println("usage: EchoLauncher KEYSTORE.p12 PASSWORD");
      System.exit(2);
    }
    HashMap config = new HashMap();
    config.put("org.osgi.framework.storage", "target/felix-cache");
    // onFirstInit wipes the cache directory when the framework is first initialised, so bundles
    // left from an earlier run are not reused.
    config.put("org.osgi.framework.storage.clean", "onFirstInit");
    // Takes the first FrameworkFactory on the class path; with none there, next() throws
    // NoSuchElementException.
    FrameworkFactory factory = (FrameworkFactory) ServiceLoader.load(FrameworkFactory.class).iterator().next();
    Framework felix = factory.newFramework(config);
    felix.start();
    BundleContext bc = felix.getBundleContext();
    Bundle stubs = bc.installBundle("file:target/security-1.0.0-stubs.jar");
    Bundle security = bc.installBundle("file:target/security-1.0.0.jar");
    stubs.start();
    security.start();

    // A provider that failed to register shows up here as "not registered", before the lookups by
    // provider name below throw.
    printProvider("Zalnoren");
    printProvider("Internal Zalnoren Key/Trust Manager");

    // The same password unlocks the store and, in kmf.init, its private keys.
    char[] password = args[1].toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    FileInputStream in = new FileInputStream(args[0]);
    ks.load(in, password);
    in.close();
    // Both factories are looked up by provider name, so they come from that provider or the call
    // throws.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("InternalProsystX509", "Internal Zalnoren Key/Trust Manager");
    kmf.init(ks, password);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("InternalProsystX509", "Internal Zalnoren Key/Trust Manager");
    tmf.init(ks);
    SSLContext context = SSLContext.getInstance("TLS", "Zalnoren");
    context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

    // Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
    // client.
    final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
        .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Thread echo = new Thread("echo server") {
      public void run() {
        try {
          // Serves exactly one connection: one line is read, written back with autoflush, and the
          // socket is closed; an exception is only printed.
          Socket s = server.accept();
          BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
          PrintStream w = new PrintStream(s.getOutputStream(), true, "UTF-8");
          w.println(r.readLine());
          s.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    echo.start();

    SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket("localhost", server.getLocalPort());
    // PrintStream records write errors instead of throwing, so a broken connection surfaces at the
    // readLine that follows.
    PrintStream w = new PrintStream(client.getOutputStream(), true, "UTF-8");
    BufferedReader r = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
    w.println("hello through Zalnoren");
    System.out.println("echoed: " + r.readLine());
    System.out.println("protocol: " + client.getSession().getProtocol());
    System.out.println("cipher suite: " + client.getSession().getCipherSuite());
    client.close();
    // Waits at most ten seconds for the echo thread, then closes the listener whether or not the
    // thread finished.
    echo.join(10000);
    server.close();

    // stop returns before the framework has stopped; waitForStop blocks up to ten seconds so the
    // provider check below sees the state after the bundles stopped.
    felix.stop();
    felix.waitForStop(10000);
    System.out.println(Security.getProvider("Zalnoren") == null
        ? "framework stopped: provider Zalnoren is gone" : "framework stopped: provider Zalnoren is still there");
  }

  /**
   * Looks the provider up by name in java.security.Security and prints its name, version string
   * and info, or that it is missing.
   */
  private static void printProvider(String name) {
    Provider p = Security.getProvider(name);
    System.out.println(p == null ? name + ": not registered" : "provider " + p.getName() + " " + p.getVersionStr() + ": " + p.getInfo());
  }
}
