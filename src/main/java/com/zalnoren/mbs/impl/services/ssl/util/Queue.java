/*
 * Holds bytes in a circular buffer. Writes append at last and reads consume from index, and the
 * queue is empty when the two are equal. A write that would fill every slot first moves the
 * contents to the start of a larger array.
 */
package com.zalnoren.mbs.impl.services.ssl.util;

class Queue {

  private int index = 0;
  private int last = 0;
  private byte[] buffer = null;

  Queue() {
    buffer = new byte[256];
  }

  Queue(int size) {
    buffer = new byte[size];
  }

  void write(byte[] data) {
    if (available()+data.length < buffer.length) {
      if (last < index) {
        System.arraycopy(data,0,buffer,last,data.length);

        last+=data.length;
      }
      else { // last >= index
        int a = data.length < buffer.length - last ? data.length : buffer.length - last;
        int b = data.length < buffer.length - last ? 0 : data.length - buffer.length + last;
        System.arraycopy(data,0,buffer,last,a);
        System.arraycopy(data,data.length-b,buffer,0,b);
        // With length 8, last 6 and three bytes, a = 2 bytes go to slots 6 and 7 and b = 1 byte
        // goes to slot 0, so last becomes (6+3-1) % 8 + 1 = 1. An exact fill to the end leaves
        // last at 8.
        last += (a + b - 1);
        last %= buffer.length; // wrap around
        last++;
      }
    }
    else {
      ensureCapacity(available()+data.length);
      System.arraycopy(data,0,buffer,last,data.length);
      last+=data.length;
    }
  }

  int read() {
    if (index == last)
      return -1;

    // last can equal buffer.length after a write that fills to the end, so index wraps here on the
    // next read.
    if (index == buffer.length)
      index = 0;

    return buffer[index++] & 0xFF;
  }

  /**
   * Returns -1 when the queue is empty, otherwise the number of bytes copied, which can be less
   * than len.
   */
  int read(byte[] array, int offset, int len) {
    if (index == last)
      return -1;

    if (last < index) {
      if (buffer.length - index >= len) {
        System.arraycopy(buffer,index,array,offset,len);
        index += len;
      }
      else {
        int a = buffer.length - index;
        if (a != 0) {
          System.arraycopy(buffer,index,array,offset,a);
          len -= a;
          offset += a;
        }
        int b = last >= len ? len : last;
        System.arraycopy(buffer,0,array,offset,b);
        index = b;
        len = a+b;
      }
    }
    else {
      len = last - index >= len ? len : last - index;
      System.arraycopy(buffer,index,array,offset,len);
      index += len;
    }

    return len;
  }

  int available() {
    return last < index ? buffer.length - index + last : last - index;
  }

  private void ensureCapacity(int additional) {
    // Rounds up to a multiple of 256, so 300 gives 512, and unwraps the contents to start at slot
    // 0.
    int length = (((additional - 1) >>> 8) + 1) << 8;

    byte[] tmp = new byte[length];

    if (last < index) {
      int l = available();

      System.arraycopy(buffer,index,tmp,0,buffer.length - index);
      System.arraycopy(buffer,0,tmp,buffer.length - index,last);

      last = l;
    }
    else {
      System.arraycopy(buffer,index,tmp,0,last - index);
      last = last - index;
    }

    index = 0;
    buffer = tmp;
  }
}
