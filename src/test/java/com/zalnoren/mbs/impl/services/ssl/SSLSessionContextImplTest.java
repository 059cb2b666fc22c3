package com.zalnoren.mbs.impl.services.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSessionContext;

import org.junit.Test;

/**
 * The session contexts of the Zalnoren SSLContext, filled by its client and server sockets.
 */
public class SSLSessionContextImplTest {

  private static int count(SSLSessionContext sessions) {
    int n = 0;
    for (Enumeration e = sessions.getIds(); e.hasMoreElements(); e.nextElement()) {
      n++;
    }
    return n;
  }

  @Test
  public void cacheHoldsNoMoreThanItsSize() throws Exception {
    SSLContext client = Peers.context();
    client.getClientSessionContext().setSessionCacheSize(1);
    SSLServerSocket first = Peers.serverSocket(Peers.context());
    SSLServerSocket second = Peers.serverSocket(Peers.context());
    Peers.serve(first);
    Peers.serve(second);
    Peers.connect(client, first).close();
    Peers.connect(client, second).close();
    assertEquals(1, count(client.getClientSessionContext()));
    first.close();
    second.close();
  }
}
