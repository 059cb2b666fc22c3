/*
 * Builds client TLS sockets that share one SSLContextSpiImpl and its client session context,
 * applying the default cipher list, supported protocols and a Config to each new SSLSocketImpl
 * through initializeSocket. Before opening a connection by host name or address, the proxy
 * settings are reloaded from Config; if a proxy is set and the host matches no skip pattern, a
 * plain socket to the proxy is tunnelled with HTTP CONNECT. The layered createSocket then wraps
 * that tunnel. Skip patterns are matched by a small wildcard matcher supporting '?' and '*'.
 */
package com.zalnoren.mbs.impl.services.ssl;

import com.zalnoren.mbs.impl.services.ssl.util.Config;
import com.zalnoren.mbs.impl.services.ssl.util.Log;
import com.zalnoren.mbs.impl.services.ssl.util.ZalnoRenSSLProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class SSLSocketFactoryImpl extends SSLSocketFactory {
  /**
   * Requested default suites; the constructor replaces this array with whatever
   * CipherSuite.checkCiphersKeys returns for it.
   */
  private String[] defaultCiphers = {
    "TLS_RSA_WITH_3DES_EDE_CBC_SHA",
    "TLS_RSA_WITH_AES_128_CBC_SHA",
    "TLS_RSA_WITH_AES_256_CBC_SHA"
  };
  
  private SSLContextSpiImpl sslContext;
  private SSLSessionContextImpl sslSessionContext;
  private Config defaultConfig;
  private Log log;

  SSLSocketFactoryImpl(SSLContextSpiImpl sslContext) {
    this.sslContext = sslContext;
    // Every socket from this factory gets this client session context, so they all share one
    // session store.
    this.sslSessionContext=(SSLSessionContextImpl)sslContext.engineGetClientSessionContext();
    log=new Log("[TLS Client]: ");
    defaultCiphers = CipherSuite.checkCiphersKeys(defaultCiphers, log);
    // Construction fails when filtering leaves no default suite, so a factory that exists always
    // has at least one.
    if (getDefaultCipherSuites()==null || getDefaultCipherSuites().length==0) {
      throw new IllegalStateException("Cannot initialize socket. No enabled ciphers available!");
    }
    defaultConfig =
      new Config(null);
  }

  public String[] getDefaultCipherSuites() {
    return defaultCiphers;
  }

  public String[] getSupportedCipherSuites() {
    return CipherSuite.getSupportedCipherSuites();
  }

  public Socket createSocket(Socket s, String host, int port,
                      boolean autoClose) {
    // The given socket is wrapped as is; tunnels are passed with autoClose true.
    return initializeSocket(new SSLSocketImpl(
      s, host, port, autoClose, sslContext, sslSessionContext));
  }

  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    // Proxy settings are reloaded on every call, so changes take effect on the next socket without
    // building a new factory.
    if (checkUsingProxySocket(host)) {
      Socket proxySocket=new Socket(
          defaultConfig.proxyHost, defaultConfig.proxyPort
      );
      // The TLS handshake runs over the tunnel, with the real target host and port given to the
      // TLS layer rather than the proxy's.
      return createSocket(getProxySocket(
          proxySocket, host, port,
          defaultConfig.proxyHost, defaultConfig.proxyPort), host, port, true
      );
    }
    return initializeSocket(new SSLSocketImpl(host, port, sslContext, sslSessionContext));
  }

  public Socket createSocket(String host, int port, InetAddress localHost,
                      int localPort) throws IOException, UnknownHostException {
    if (checkUsingProxySocket(host)) {
      // The local bind address and port apply to the connection to the proxy, not to the target.
      Socket proxySocket=new Socket(
          defaultConfig.proxyHost, defaultConfig.proxyPort, localHost, localPort);
        return createSocket(
          getProxySocket(
            proxySocket, host, port, defaultConfig.proxyHost, defaultConfig.proxyPort
          ), host, port, true);
    }
    return initializeSocket(new SSLSocketImpl(
      host, port, localHost, localPort, sslContext, sslSessionContext));
  }

  public Socket createSocket(InetAddress host, int port) throws IOException {
    if (checkUsingProxySocket(host)) {
      Socket proxySocket=new Socket(
          defaultConfig.proxyHost, defaultConfig.proxyPort);
      // The target's textual IP address becomes both the CONNECT target and the TLS host.
      return createSocket(getProxySocket(proxySocket, host.getHostAddress(), port,
        defaultConfig.proxyHost, defaultConfig.proxyPort), host.getHostAddress(), port, true);
    }
    return initializeSocket(new SSLSocketImpl(host, port, sslContext, sslSessionContext));
  }

  public Socket createSocket(InetAddress host, int port,
                      InetAddress localHost,
                      int localPort) throws IOException {
    if (checkUsingProxySocket(host)) {
      Socket proxySocket=new Socket(
          defaultConfig.proxyHost, defaultConfig.proxyPort,
          localHost, localPort);
      return createSocket(getProxySocket(proxySocket, host.getHostAddress(), port,
        defaultConfig.proxyHost, defaultConfig.proxyPort), host.getHostAddress(), port, true);
    }
    return initializeSocket(new SSLSocketImpl(
      host, port, localHost, localPort, sslContext, sslSessionContext));
  }

  /**
   * All creation paths pass through here, so protocols, suites, config and log are applied the
   * same way to every socket.
   */
  private SSLSocket initializeSocket(SSLSocketImpl socket) {
    return socket.init(
      ZalnoRenSSLProvider.SUPPORTED_PROTOCOLS,
      getDefaultCipherSuites(),
      defaultConfig,
      log
    );
  }

  private boolean checkUsingProxySocket(InetAddress host) {
    defaultConfig.loadProxyProperties();
    // A missing host or a port of zero or less turns proxying off; with no skip list, every host
    // is proxied.
    if (defaultConfig.proxyHost==null || defaultConfig.proxyPort<=0) {
      return false;
    }
    if (defaultConfig.skipProxyHosts==null) return true;
    String hostname=host.getHostName();
    // If no host name is available, the numeric address is matched against the skip patterns
    // instead.
    if (hostname==null) {
      return !skipHost(host.getHostAddress());
    }
    return !skipHost(hostname);
  }

  private boolean checkUsingProxySocket(String host) {
    defaultConfig.loadProxyProperties();
    if (defaultConfig.proxyHost==null || defaultConfig.proxyPort<=0) {
      return false;
    }
    if (defaultConfig.skipProxyHosts==null) return true;
    return !skipHost(host);
  }

  /**
   * Returns true on the first pattern that matches; an empty pattern array skips nothing.
   */
  private boolean skipHost(String host) {
    for (int i=0; i<defaultConfig.skipProxyHosts.length; i++) {
      if (wildcardMatch(host, defaultConfig.skipProxyHosts[i])) {
        return true;
      }
    }
    return false;
  }

  // Opens an HTTP CONNECT tunnel through the proxy and consumes the reply headers.
  private static Socket getProxySocket(Socket proxySocket,
        String host, int port, String proxyHost, int proxyPort) throws IOException {
    PrintStream out = new PrintStream(proxySocket.getOutputStream());
    // A bare CONNECT request line followed by an empty line; no headers are sent to the proxy.
    out.print("CONNECT "+host+":"+port+" HTTP/1.0\r\n");
    out.print("\r\n");
    out.flush();

    InputStream in = proxySocket.getInputStream();
    String line = readLine(in);

    if (line == null) {
      throw new IOException("The proxy " + proxyHost + " did not reply!");
    }

    int space = line.indexOf(" ");
    // The status line needs a three-digit code and a separator after the first space, e.g.
    // "HTTP/1.0 200 OK": space is 8, the code is "200" and the reason is "OK".
    if (space < 0 || line.length() < space + 6) {
      throw new IOException("The proxy " + proxyHost + " sent malformed HTTP reply!");
    }

    String replyStr = line.substring(space+1);
    String replyCodeStr = replyStr.substring(0, 3);
    int replyCode;
    try {
        replyCode = Integer.parseInt(replyCodeStr);
    } catch (NumberFormatException e) {
        throw new IOException("The proxy " + proxyHost + " sent malformed HTTP reply: " +
                              "unparsable response code: " + replyCodeStr + "!");
    }
    String replyReason = replyStr.substring(4);

    // Any 2xx code is accepted; 200/100 is 2, while 407/100 is 4 and throws.
    if (replyCode / 100 != 2) {
        throw new IOException("proxy " + proxyHost + " connect failed: "
                              + replyCode + " " + replyReason + "!");
    }

    // Reads and discards header lines up to the blank line, so the TLS handshake starts right
    // after the proxy's reply.
    while ((line = readLine(in)) != null) {
      if (line.length() <= 0) {
        break;
      }
    }
    return proxySocket;
  }

  /**
   * Reads single bytes until '\n' or end of stream, dropping '\r', so "OK\r\n" yields "OK"; end of
   * stream gives whatever was read, possibly "".
   */
  private static String readLine(InputStream inStr) throws IOException {
	    StringBuffer sb = new StringBuffer();
	    int b;
	    for (;;) {
	        b = inStr.read();
	        if (b == -1 || b == '\n')
	            break;
	        if (b != '\r') {
	            sb.append((char) b);
	        }
	    }
	    return sb.toString();
	}
    
  // Matches source against a pattern with '?' and '*' wildcards.
  protected static boolean wildcardMatch(String source, String pattern) {
	    if(source == null && pattern == null) return true;	  
	    if(source == null  || pattern == null) return false;
	    
	    source = source.toLowerCase(); // both are lower-cased
	    pattern = pattern.toLowerCase();
	    String[] tokens = splitOnTokens(pattern);
	    // afterStar is 1 when the last token was '*', letting the next literal jump forward in the source
	    // instead of having to match at si.
	    int afterStar = 0;
	    int si = 0;
	    int tokennum;
	    for(tokennum = 0; tokennum < tokens.length && si < source.length(); tokennum++){
		     if(tokens[tokennum].equals("?")){
		    	 si++;
		    	 afterStar=0;
		     }else if(tokens[tokennum].equals("*")) {
		    	 afterStar=1;
		     }else{
		    	 if(afterStar!=0) {
		    		 // After '*', the last occurrence of the literal is used, if it is not before si:
		    		 // for "*.local" against "host.local", si becomes 4, then 10, the full length.
		    		 if(source.lastIndexOf(tokens[tokennum]) < si) return false;
		    		 si=source.lastIndexOf(tokens[tokennum]);
		    	 } else if (!source.startsWith(tokens[tokennum],si)) return false;
		    	 si+=tokens[tokennum].length(); 
		    	 afterStar=0;
		     }
	    }
	    // Leftover tokens are allowed only when exactly one remains and it is '*' or empty; for
	    // example, "abc" against "abc*" stops with the final '*' still unread.
	    if(tokennum < tokens.length
	        && (tokennum + 1 != tokens.length || !tokens[tokennum].equals("*") && !tokens[tokennum].equals(""))) {
	    	 return false;
	    }
	    if(si > source.length()) return false;
	    // Unconsumed source is accepted only after a trailing '*', e.g. "a*" matches "abc".
	    if(si < source.length() && afterStar == 0) return false;
	    return true;
 }
    
 private static String[] splitOnTokens(String str) {
	 // A pattern with no wildcards becomes a single token that must match the whole source.
	 if(str.indexOf("?") == -1 && str.indexOf("*") == -1)
		 return new String[]{str};
	 		 
	 char[] array = str.toCharArray();
     Vector v = new Vector();
     StringBuffer sb = new StringBuffer();
     for(int i = 0; i < array.length; i++){
    	 // Each '?' or '*' becomes its own token, flushing any pending literal, so "a*b?" splits
    	 // into "a", "*", "b", "?".
    	 if(array[i] == '?' || array[i] == '*'){
    		 if(sb.length() != 0){ v.addElement(sb.toString()); sb.setLength(0);}
             v.add(new String(new char[]{array[i]}));
    	 }
    	 else sb.append(array[i]);
     }
     if(sb.length() != 0) v.addElement(sb.toString());
     
     String[] ret = new String[v.size()];
     v.copyInto(ret);
     return ret;
 }
}
