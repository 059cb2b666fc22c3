package com.zalnoren.mbs.impl.services.ssl.util;

import com.zalnoren.mbs.impl.services.ssl.SSLSocketImpl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * SSLSocket output stream. The stream is not buffered.
 */
public class TLSOutputStream extends OutputStream {

	/**
	 * A reference to sslSocket object
	 */
	private SSLSocketImpl sslSocket;

	private BaseTLSSocket baseTLSSocket;

	public TLSOutputStream(SSLSocketImpl sslSocket) {
		this.sslSocket = sslSocket;
	}

	public void setBaseTLSSocket(BaseTLSSocket baseTLSSocket) {
		this.baseTLSSocket = baseTLSSocket;
	}


	/**
	 * Writes the specified byte (the low eight bits of the argument b)
	 * to the output stream.
	 *
	 * @param b the <code>byte</code>.
	 */
	public synchronized void write(int b) throws IOException {
		checkHandshake();

		if (!baseTLSSocket.isClosed()) {
			try {
				baseTLSSocket.write(new byte[]{(byte) b});
				return;
			} catch (SecureSocketException ex) {
				baseTLSSocket.close(ex);
				throw ex;
			}
		} else {
			throw new IOException("Unable to write. Socket closed.");
		}
	}

	/**
	 * Writes <b>b.length</b> bytes from the specified byte array
	 * to the output stream. The method writes 'b.length' bytes
	 * from offset 0.
	 */
	public synchronized void write(byte[] b) throws IOException {
		checkHandshake();

		if (!baseTLSSocket.isClosed()) {
			try {
				baseTLSSocket.write(b);
				return;
			} catch (SecureSocketException ex) {
				baseTLSSocket.close(ex);
				throw ex;
			}
		} else {
			throw new IOException("Unable to write. Socket closed.");
		}
	}

	/**
	 * Writes specified number of bytes in the output stream
	 * from the given array of bytes starting with specified offset.
	 *
	 * @param b   a byte array
	 * @param off an offset in the byte array
	 * @param len a number of bytes that should be consumed
	 *            from the array
	 */
	public synchronized void write(byte[] b, int off, int len) throws IOException {

		checkHandshake();
		byte[] byteArray = new byte[len];
		System.arraycopy(b, off, byteArray, 0, len);
		write(byteArray);
	}

	private void checkHandshake() throws IOException {
		if (baseTLSSocket == null) {
			synchronized (sslSocket) {
				if (baseTLSSocket == null) {
					sslSocket.startHandshake();
				}
			}
		}
		sslSocket.checkHandShakeComplete();
	}

	/**
	 * Closes output stream.
	 * Throws IOException.
	 */
	public void close() throws IOException {

		if (baseTLSSocket == null) {
			sslSocket.close();
			return;
		}
		baseTLSSocket.closeOut();
	}

}//class TLSOutputStream
