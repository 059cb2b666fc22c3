/*
 * An SSLHandshakeException that carries a TLS alert level, an alert description and whether the
 * error arose locally or at the peer, plus an optional nested throwable. The constructor builds a
 * readable message from these values before storing them, and the getters return them unchanged.
 * The printStackTrace overrides append the nested throwable's trace after this one.
 */
package com.zalnoren.mbs.services.security;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.net.ssl.SSLHandshakeException;

/**
 * An exception that used for completing TLS-handshake protocol.
 * The exception is thrown when during the handshaking an error occurs.
 */
public class HandshakeException extends SSLHandshakeException {

  // alert levels
  public static final int WARNING = 1;
  /**
   * Alert level codes; levelToString names only these two.
   */
  public static final int FATAL = 2;
  
  // alert descriptions
  public static final int CLOSE_NOTIFY = 0;    
  /**
   * Alert description codes passed as alertType and turned into text by typeToString.
   */
  public static final int UNEXPECTED_MESSAGE = 10; 
  public static final int BAD_RECORD_MAC = 20;     
  public static final int DECRYPTION_FAILED = 21;         
  public static final int RECORD_OVERFLOW = 22;           
  public static final int DECOMPRESSION_FAILURE = 30; 
  public static final int HANDSHAKE_FAILURE = 40;     
  public static final int NO_CERTIFICATE = 41;
  public static final int BAD_CERTIFICATE = 42;
  public static final int UNSUPPORTED_CERTIFICATE = 43;
  public static final int CERTIFICATE_REVOKED = 44;
  public static final int CERTIFICATE_EXPIRED = 45;
  public static final int CERTIFICATE_UNKNOWN = 46;
  public static final int ILLEGAL_PARAMETER = 47; 
  public static final int UNKNOWN_CA = 48; 
  public static final int ACCESS_DENIED = 49;
  public static final int DECODE_ERROR = 50;               
  public static final int DECRYPT_ERROR = 51;   
  public static final int EXPORT_RESTRICTION = 60;         
  public static final int PROTOCOL_VERSION = 70;   
  public static final int INSUFFICIENT_SECURITY = 71;     
  public static final int INTERNAL_ERROR = 80; 
  public static final int USER_CANCELED = 90;         
  public static final int NO_RENEGOTIATION = 100;
  
  private static final long serialVersionUID = 1L;
  
  /**
   * Kept here rather than passed to super, so the printStackTrace overrides below are what show
   * it.
   */
  private Throwable nestedT;
  
  private int errorSource;
  
  private int alertLevel;
  
  private int alertType;
  
  public final static int LOCAL_SOURCE = 1;  
  
  public final static int PEER_SOURCE = 2; 
  
  /**
   * These are aliases with the same values as LOCAL_SOURCE and PEER_SOURCE, so a caller cannot
   * tell the two naming schemes apart.
   */
  public final static int CLIENT_ERROR = LOCAL_SOURCE;
  
  public final static int SERVER_ERROR = PEER_SOURCE;
  
  /*
   * Constructs an exception.
   */
  public HandshakeException(int alertLevel, int alertType, int errorSource) {
    // With a null throwable, the message gets no nested-exception part.
    this(alertLevel, alertType, errorSource, null);
  }
  
  /*
   * Constructs an exception.
   */
  public HandshakeException(int alertLevel, int alertType, int errorSource, Throwable throwable) {
    // The message is built by a static helper because the super call must come before any field is
    // set.
    super(getDetails(alertLevel, alertType, errorSource, throwable));
    
    this.alertLevel = alertLevel;
    this.alertType = alertType;
    this.errorSource = errorSource;
    
    nestedT = throwable;
  }
  
  /*
   * Returns the nested exception.
   */
  public Exception getException() {
    // For a null or non-Exception nested throwable, such as an Error, a new RuntimeException is
    // returned, not thrown.
    if (nestedT instanceof Exception) return (Exception) nestedT;
    return new RuntimeException("this method should not be called. " +
      "nested exception is throwable and cannot be returned.");
  }
  
  /*
   * Returns the nested exception.
   */
  public Throwable getNestedException() {
    return nestedT;
  }
  
  /*
   * Returns the error source as error code.
   */
  public int getErrorCode() {
    // Returns the same field as getErrorSource.
    return errorSource;
  }
  
  /*
   * Returns the error source.
   */
  public int getErrorSource() {
    return errorSource;
  }
  
  /*
   * Returns the alert level.
   */
  public int getAlertLevel() {
    return alertLevel;
  }
  
  /*
   * Gets the alert type.
   */
  public int getAlertType() {
    return alertType;
  }
  
  /*
   * Logs the stack trace information
   */
  public void printStackTrace() {
    // Goes through the PrintStream override so the nested trace is printed too.
    printStackTrace(System.err);
  }
  
  /*
   * Logs the stack trace information
   */
  public void printStackTrace(PrintStream ps) {
    // Holding the stream's lock keeps both traces together against other code that locks the same
    // stream.
    synchronized (ps) {
      super.printStackTrace(ps);
      if (nestedT != null) {
        ps.println("NestedException:");
        nestedT.printStackTrace(ps);
      }
    }
  }
  
  /*
   * Logs the stack trace information
   */
  public void printStackTrace(PrintWriter pw) {
    synchronized (pw) {
      super.printStackTrace(pw);
      if (nestedT != null) {
        pw.println("NestedException:");
        nestedT.printStackTrace(pw);
      }
    }
  }
  
  /*
   * Returns the details information about HandshakeException.
   */
  private static String getDetails(int alertLevel, int alertType, int errorSource,
    Throwable throwable) {
    StringBuffer buff = new StringBuffer();
    
    // Any errorSource other than LOCAL_SOURCE, including an unknown value, is reported as a peer
    // source. For example, FATAL, BAD_CERTIFICATE and LOCAL_SOURCE give "Local Source, Alert :
    // level - FATAL, description - BAD CERTIFICATE".
    buff.append((errorSource == LOCAL_SOURCE ? "Local Source," : 
      "Peer Source,"));
    buff.append(" Alert : level - ");
    buff.append(levelToString(alertLevel));
    buff.append(", description - ");
    buff.append(typeToString(alertType));
    
    if (throwable != null){
      // It stays empty when the nested message is null, so no ":null" text appears.
      String detail = "";
      if (throwable.getMessage() != null) {
        detail = ":" + throwable.getMessage(); 
      }
      
      // Appending the Class gives its toString form, "class " followed by the full name.
      buff.append(", nested exception - " + throwable.getClass() + detail);
    }
    
    return buff.toString();
  }
  
  /*
   * Returns the details information about the level of the alert.
   */
  private static String levelToString(int errorType) {
    switch (errorType) {
      case WARNING: return "WARNING";
      case FATAL: return "FATAL";
      // An unlisted level, such as 3, becomes "UNKNOWN (3)".
      default:    return "UNKNOWN (" + errorType + ")";
    }
  }
  
  /*
   * Returns the details information about the type of the alert.
   */
  private static String typeToString(int alertType) {
    // Not every declared description has a case. DECRYPTION_FAILED, UNKNOWN_CA, DECODE_ERROR,
    // DECRYPT_ERROR, EXPORT_RESTRICTION, USER_CANCELED and NO_RENEGOTIATION fall to the default,
    // so UNKNOWN_CA prints as "ALERT ID = 48".
    switch (alertType) {
      case CLOSE_NOTIFY: return "CLOSE NOTIFY";
      case UNEXPECTED_MESSAGE: return "UNEXPECTED MESSAGE";
      case BAD_RECORD_MAC: return "BAD RECORD MAC";
      case RECORD_OVERFLOW: return "RECORD OVERFLOW";
      case DECOMPRESSION_FAILURE: return "DECOMPRESSION FAILURE";
      case HANDSHAKE_FAILURE: return "HANDSHAKE FAILURE";
      case NO_CERTIFICATE: return "NO CERTIFICATE";
      case BAD_CERTIFICATE: return "BAD CERTIFICATE";
      case UNSUPPORTED_CERTIFICATE: return "UNSUPPORTED CERTIFICATE";
      case CERTIFICATE_REVOKED: return "CERTIFICATE REVOKED";
      case CERTIFICATE_EXPIRED: return "CERTIFICATE EXPIRED";
      case CERTIFICATE_UNKNOWN: return "CERTIFICATE UNKNOWN";
      case ILLEGAL_PARAMETER: return "ILLEGAL PARAMETER";
      case ACCESS_DENIED: return "ACCESS DENIED";
      case PROTOCOL_VERSION: return "PROTOCOL VERSION";
      case INSUFFICIENT_SECURITY: return "INSUFFICIENT SECURITY";
      case INTERNAL_ERROR: return "INTERNAL_ERROR";
      default:    return "ALERT ID = " + alertType;

    }
  }
}
