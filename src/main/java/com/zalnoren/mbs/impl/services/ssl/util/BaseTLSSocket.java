/*
 * Defines the TLS socket contract of whole application-data reads and writes, read timeout,
 * closing with an optional error, closing the output side, and renegotiation.
 */
package com.zalnoren.mbs.impl.services.ssl.util;

import java.io.IOException;

public interface BaseTLSSocket extends Constants {

	public void write(byte[] applData) throws IOException, SecureSocketException;

	public byte[] read() throws IOException, SecureSocketException;

	public void setSoTimeout(int sotimeout);

	public boolean isClosed();

	public void close(SecureSocketException ssle) throws IOException;

	public void closeOut() throws IOException;

	public void renegotiateParams() throws IOException, SecureSocketException;
}
