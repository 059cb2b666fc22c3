/*
 * Wraps a stream so that one read call keeps reading until the requested length is filled, the
 * stream ends, or read interruptions have lasted longer than timeout milliseconds.
 */
package com.zalnoren.mbs.impl.services.ssl.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class BIS extends BufferedInputStream {
  
  public long timeout;

  public BIS(InputStream is, int t) {
    super(is);
    timeout = t;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    int off0 = off;
    //read all data from this stream or timeout
    long start = System.currentTimeMillis();
    while (len > 0) {
      try {
        int last = super.read(buf, off, len);
        if (last == -1) {
          // End of stream returns -1 only when nothing was read in this call; otherwise the bytes
          // gathered so far are returned.
          if (off0 == off) {
            return -1;
          }

          break;
        }

        off += last;
        len -= last;
      } catch (InterruptedIOException iioe) {
        //check if timeout occurred
        if (System.currentTimeMillis() - start > timeout) {
          // If the timeout has passed, partial data is returned; the exception is rethrown only
          // when no bytes arrived.
          if (off0 < off) {
            return off - off0;
          }
          throw iioe;
        }
      }
    }
    return off - off0;
  }
}
