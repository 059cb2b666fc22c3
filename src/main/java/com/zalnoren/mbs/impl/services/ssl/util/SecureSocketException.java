/*
 * Exception that carries an SSL alert: its level, its description code, whether this side raised
 * it (own) and an optional nested cause. Messages come from the caller or from the alert
 * description. toString adds an alert summary unless the level is -1. printStackTrace also prints
 * the nested trace. isEOF and isCNW let callers tell an end of stream or a warning-level close
 * notify apart from real errors.
 */
package com.zalnoren.mbs.impl.services.ssl.util;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.net.ssl.SSLException;

public class SecureSocketException extends SSLException implements Constants {
	
	/**
	 * Message text that isEOF matches exactly; an exception created with this message signals end
	 * of stream.
	 */
	public static final String EOF = "EOF";
  public int level;
  public int description;
  /**
   * True when the alert was raised by this side, false when it was received from the peer;
   * toString prints "Own" or "Received" to match.
   */
  public boolean own;
  /**
   * Cause kept here as well as in the alert fields; the printStackTrace overrides print its trace
   * after this one.
   */
  public Throwable nested;

  public static final String NO_COMPRESION_METHOD_IN_COMMON_STR = "Compression Method Not Matching!";
  public static final String NO_CIPHER_SUITE_IN_COMMON_STR = "Cipher Suites Not Matching!";
  public static final String CORRUPTED_MASTER_SECRET_STR = "Corrupted Master Secret!";
  public static final String NO_CERTIFICATE_STR = "Server has requested certificate!";
  public static final String BANNED_TEMPORARY_STR = "Peer is temoprary Banned!";
  public static final String BANNED_FOREVER_STR = "Peer is Banned forever!";
  public static final String NO_PEER_CERTIFICATE = "Peer has not present certificate!";
  public static final String CRYPT_IS_NOT_AVAILABLE_STR = "Crypt is not available!";
  public static final String CERTIFICATE_REVOKED_BY_PEER = "Certificate has been revoked by peer!";
  public static final String CERTIFICATE_VERIFICATION_FAILED = "Peer certificate verification failed!";
  public static final String DIFFERENT_SIGNATURES_IN_KEYEXCHANGE_STR = "Different signatures in Key Exchange!";
  public static final String PEER_CERTIFICATE_EXPIRED = "Peer certificate is expired!";


  public SecureSocketException(int description, int level, boolean own) {
    super(alertToString(description));
    this.level = level;
    this.description = description;
    this.own = own;
  }

  public SecureSocketException(String message, int description, int level, boolean own) {
    super(message);
    this.level = level;
    this.description = description;
    this.own = own;
  }

  public SecureSocketException(int description, int level, boolean own, Throwable nested) {
    super(alertToString(description));
    this.level = level;
    this.description = description;
    this.own = own;
    this.nested = nested;
  }
  /**
   * Falls back to the alert description text when no message was given, for example when the
   * message constructor is passed null.
   */
  public String getMessage(){
    String s = super.getMessage();
    if (s==null){
      s = alertToString();
    }

    return s;
  }
  /**
   * With level -1 only the raw message is shown; otherwise, for example, an own fatal
   * BAD_RECORD_MAC alert with message "X" shows "X, Own Alert : level - FATAL, description - BAD
   * RECORD MAC".
   */
  public String toString() {
  	return SecureSocketException.class.getName() + ": " + (level == -1 ? super.getMessage() : getDetails(super.getMessage()));
  }
  // true unless the alert is fatal
  public boolean getExitcode() {
    return (level != FATAL);
  }

  public boolean isEOF() {
  	return (EOF.equals(super.getMessage()));
  }
  
  // close notify received as a warning
  public boolean isCNW(){
    return (description == CLOSE_NOTIFY && level== WARNING);
  }

  public void printStackTrace() {
    printStackTrace(System.err);
  }

  /**
   * Locks the stream so the nested trace comes right after this one and is not interleaved with
   * output from other threads.
   */
  public void printStackTrace(PrintStream err) {
    synchronized (err) {
      super.printStackTrace(err);
      if (nested != null) {
        err.println("NestedException:");
        nested.printStackTrace(err);
      }
    }
  }
  public void printStackTrace(PrintWriter err) {
    synchronized (err) {
      super.printStackTrace(err);
      if (nested != null) {
        err.println("NestedException:");
        nested.printStackTrace(err);
      }
    }
  }

  private String getDetails(String msg) {
    StringBuffer buf = new StringBuffer();

    if (msg != null) {
      buf.append(msg);
      buf.append(", ");
    }
    buf.append(own ? "Own" : "Received");
    buf.append(" Alert : level - ");
    buf.append(levelToString());
    buf.append(", description - ");
    buf.append(alertToString());

    return buf.toString();
  }
  private String levelToString() {
    switch (level) {
      case WARNING:
        return "WARNING";
      case FATAL:
        return "FATAL";
      default:
        // Unexpected levels keep their number, for example level 7 gives "UNKNOWN (7)".
        return "UNKNOWN ("+level+")";
    }
  }
  private String alertToString() {
    return alertToString(description);
  }
  /**
   * Static so the constructors can use it in their super(...) call; codes without a name show
   * their number, for example 99 gives "ALERT ID = 99".
   */
  private static String alertToString(int description) {
    switch (description) {
      case CLOSE_NOTIFY: return "CLOSE NOTIFY";
      case UNEXPECTED_MESSAGE: return "UNEXPECTED MESSAGE";
      case BAD_RECORD_MAC: return "BAD RECORD MAC";
      case RECORD_OVERFLOW: return "RECORD OVERFLOW";
      case DECOMPRESSION_FAILURE: return "DECOMPRESSION FAILURE";
      case HANDSHAKE_FAILURE: return "HANDSHAKE FAILURE";
      case NO_CERTIFICATE: return "NO CERTIFICATE";
      case BAD_CERTIFICATE: return "BAD CERTIFICATE";
      case UNSUPPORTED_CERTIFICATE:
        return "UNSUPPORTED CERTIFICATE";
      case CERTIFICATE_REVOKED:
        return "CERTIFICATE REVOKED";
      case CERTIFICATE_EXPIRED:
        return "CERTIFICATE EXPIRED";
      case CERTIFICATE_UNKNOWN:
        return "CERTIFICATE UNKNOWN";
      case ILLEGAL_PARAMETER:
        return "ILLEGAL PARAMETER";
      case ACCESS_DENIED: return "ACCESS DENIED";
      case PROTOCOL_VERSION: return "PROTOCOL VERSION";
      case INSUFFICIENT_SECURITY:
        return "INSUFFICIENT SECURITY";
      default:
        return "ALERT ID = " + description;
    }
  }
}
