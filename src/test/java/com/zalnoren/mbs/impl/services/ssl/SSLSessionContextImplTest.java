/*
 * Checks the client and server session caches of contexts built by Peers. A second connection from
 * the same client context must resume the first session, and both sides must hold it under the
 * same id. Invalidating the session must force a new one. A cache size of one must keep a single
 * entry after connections to two servers.
 */
package com.zalnoren.mbs.impl.services.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

/**
 * The session contexts of the Zalnoren SSLContext, filled by its client and server sockets.
 */
public class SSLSessionContextImplTest {

  /**
   * Counts ids by walking the enumeration, because SSLSessionContext has no size method.
   */
  private static int count(SSLSessionContext sessions) {
    int n = 0;
    for (Enumeration e = sessions.getIds(); e.hasMoreElements(); e.nextElement()) {
      n++;
    }
    return n;
  }

  @Test
  public void resumesTheSessionUntilItIsInvalidated() throws Exception {
    SSLContext client = Peers.context();
    // A separate server context keeps the server cache apart from the client's, so each getSession
    // check below looks at one side only.
    SSLContext serverContext = Peers.context();
    SSLServerSocket server = Peers.serverSocket(serverContext);
    Peers.serve(server);
    SSLSocket s = Peers.connect(client, server);
    byte[] id = s.getSession().getId();
    s.close();
    s = Peers.connect(client, server);
    // An equal id on the second connection means the session was resumed rather than negotiated
    // again.
    assertArrayEquals(id, s.getSession().getId());
    s.close();
    assertEquals(1, count(client.getClientSessionContext()));
    assertArrayEquals(id, (byte[]) client.getClientSessionContext().getIds().nextElement());
    assertNotNull(client.getClientSessionContext().getSession(id));
    assertNotNull(serverContext.getServerSessionContext().getSession(id));

    // An invalidated session must not be offered again, so the next connection gets a new id.
    client.getClientSessionContext().getSession(id).invalidate();
    s = Peers.connect(client, server);
    assertFalse(Arrays.equals(id, s.getSession().getId()));
    s.close();
    server.close();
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
    // Two servers with separate contexts produce two distinct sessions; with size 1, only one may
    // stay in the cache.
    Peers.connect(client, second).close();
    assertEquals(1, count(client.getClientSessionContext()));
    first.close();
    second.close();
  }
}
