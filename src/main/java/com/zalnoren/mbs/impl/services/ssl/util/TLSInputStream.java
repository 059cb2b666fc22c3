package com.zalnoren.mbs.impl.services.ssl.util;

import com.zalnoren.mbs.impl.services.ssl.SSLSocketImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class TLSInputStream extends InputStream {

	private SSLSocketImpl sslSocket;

	private BaseTLSSocket baseTLSSocket;

	/**
	 * buffered input
	 */
	private Queue inp = null;

	public TLSInputStream(SSLSocketImpl sslSocket) {
		this.sslSocket = sslSocket;
		inp = new Queue();
	}

	public void setBaseTLSSocket(BaseTLSSocket baseTLSSocket) {
		this.baseTLSSocket = baseTLSSocket;
	}


	/**
	 * Reads a byte of data from this input stream.
	 * If no buffered data is available, records are read from the
	 * underlying socket until some data arrives or the socket is closed.
	 *
	 * @return the next byte of data, or <code>-1</code> if the end of the
	 *         stream is reached.
	 * @throws IOException if reading from the socket fails
	 */
	public synchronized int read() throws IOException {

		checkHandshake();

		try {
			byte[] b = null;
			while ((inp.available() == 0) && !baseTLSSocket.isClosed()) {
				b = baseTLSSocket.read();
				if (b != null && b.length != 0) {
					inp.write(b);
					break;
				}
			}
			return inp.read();
		} catch (InterruptedIOException e) {
			throw e;
		} catch (Exception e) {
			if (e instanceof SecureSocketException) {
				SecureSocketException src = (SecureSocketException) e;
				if (!src.isEOF()) {
					try {
						baseTLSSocket.close(src);
					} catch (Exception ex) {
					}
					if (!((SecureSocketException) e).isCNW()) {
						throw src;
					}
				}
			} else if (!(e instanceof IOException)) {
				try {
					baseTLSSocket.close(new SecureSocketException(e.getMessage(), Constants.CLOSE_NOTIFY, Constants.FATAL, false));
				} catch (Exception ex) {
				}
			}
		}
		return -1;
	}

	/**
	 * Reads up to <b>length</b> bytes of data from this
	 * TLSInput stream into an array of bytes. This method blocks until
	 * at least <b>1</b> byte of input is available or the socket is closed.<p>
	 * Returns: the number of bytes read, or <code>-1</code> if the end of
	 * the stream has been reached.
	 *
	 * @param b      the buffer to be filled from the stream.
	 * @param offset the index in <b>b</b> that will receive the
	 *               first byte read from the stream.
	 * @param length the maximum number of bytes to read.
	 */
	public synchronized int read(byte[] b, int offset, int length) throws IOException {

		checkHandshake();

		try {
			byte[] by = null;
			while ((inp.available() == 0) && !baseTLSSocket.isClosed()) {
				by = baseTLSSocket.read();
				if (by != null && by.length != 0) {
					inp.write(by);
					break;
				}
			}
			return inp.read(b, offset, length);
		} catch (InterruptedIOException e) {
			throw e;
		} catch (Exception e) {
			if (e instanceof SecureSocketException) {
				SecureSocketException src = (SecureSocketException) e;
				if (!src.isEOF()) {
					try {
						baseTLSSocket.close(src);
					} catch (Exception ex) {
					}
					if (!((SecureSocketException) e).isCNW()) {
						throw src;
					}
				}
			} else if (!(e instanceof IOException)) {
				try {
					baseTLSSocket.close(new SecureSocketException(e.getMessage(), Constants.CLOSE_NOTIFY, Constants.FATAL, false));
				} catch (Exception ex) {
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the numbers of bytes available.
	 */
	public int available() throws IOException {

		checkHandshake();

		return inp.available();
	}

	/*
	 * start HandShake under certain conditions
	 */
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
}
