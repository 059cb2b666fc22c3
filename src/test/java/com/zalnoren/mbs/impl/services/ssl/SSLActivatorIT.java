/*
 * Integration test that starts a fresh OSGi framework before each test, installs and starts the
 * stubs bundle and then the Security bundle from target/, and stops the framework after each test.
 * One test checks that starting the Security bundle registers two providers with
 * java.security.Security, loaded by a class loader other than the test's, and that stopping the
 * bundle removes them. The other test checks that a client session cache with a one-second timeout
 * empties within five seconds.
 */
package com.zalnoren.mbs.impl.services.ssl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSessionContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts Felix with the stubs bundle and the Security bundle from target/, as
 * examples/EchoLauncher.java does.
 */
public class SSLActivatorIT {
  private Framework felix;
  private Bundle security;

  @Before
  public void startFelix() throws Exception {
    Map config = new HashMap();
    // Uses a cache directory of its own, apart from the one EchoLauncher uses.
    config.put(Constants.FRAMEWORK_STORAGE, "target/felix-it-cache");
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    felix = ((FrameworkFactory) ServiceLoader.load(FrameworkFactory.class).iterator().next()).newFramework(config);
    felix.start();
    BundleContext bc = felix.getBundleContext();
    bc.installBundle("file:target/security-1.0.0-stubs.jar").start();
    security = bc.installBundle("file:target/security-1.0.0.jar");
    security.start();
  }

  @After
  public void stopFelix() throws Exception {
    felix.stop();
    // Blocks up to ten seconds, so the next test's framework is not started over one that is still
    // stopping.
    felix.waitForStop(10000);
  }

  @Test
  public void startRegistersProvidersAndStopRemovesThem() throws Exception {
    assertNotNull(Security.getProvider("Zalnoren"));
    assertNotNull(Security.getProvider("Internal Zalnoren Key/Trust Manager"));
    // A different class loader shows that the provider class came from the bundle and not from the
    // test class path.
    assertTrue(SSLContext.getInstance("TLS", "Zalnoren").getProvider().getClass().getClassLoader() != getClass().getClassLoader());
    // Stops only the Security bundle; the framework keeps running, so the removal is tied to the
    // bundle and not to the framework.
    security.stop();
    assertNull(Security.getProvider("Zalnoren"));
    assertNull(Security.getProvider("Internal Zalnoren Key/Trust Manager"));
  }

  @Test
  public void sessionExpiresThroughTimerService() throws Exception {
    // Peers adds its own providers only when none is registered under the same name, so this
    // context comes from the registered provider.
    SSLContext context = Peers.context();
    SSLSessionContext sessions = context.getClientSessionContext();
    // The timeout is in seconds, per SSLSessionContext, so a session older than one second should
    // leave the cache.
    sessions.setSessionTimeout(1);
    SSLServerSocket server = Peers.serverSocket(context);
    Peers.serve(server);
    Peers.connect(context, server).close();
    assertTrue(sessions.getIds().hasMoreElements());
    long end = System.currentTimeMillis() + 5000;
    // Polls every 100 ms for at most five seconds without using the context again, so the session
    // must expire on its own.
    while (sessions.getIds().hasMoreElements() && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertFalse(sessions.getIds().hasMoreElements());
    server.close();
  }
}
