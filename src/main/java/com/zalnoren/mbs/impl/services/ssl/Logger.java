package com.zalnoren.mbs.impl.services.ssl;

import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleContext;

/**
 * Encapsulates the logging facilities.
 */
public class Logger {
  private static final String MEASURE_ON = "tls.measureOn";
  private static final String PRINT_ON = "tls.printOn";

  private static Log log;

  /**
   * Constructor. Creates the log writer.
   *
   * @param bc a handle to the framework.
   */
  public Logger(BundleContext bc) {
    log = new Log(bc);
  }

  /**
   * Closes the log writer.
   */
  public static void close() {
    if (log != null) {
      log.close();
      log = null;
    }
  }

  /**
   * Logs a message.
   *
   * @param message the message.
   */
  public static void info(String message) {
    if (log != null) {
      log.info(message);
    }
  }

  /**
   * Logs a message. The message is logged only if the tls.measureOn property is set. If
   * the tls.printOn property is set, the message is also printed to the standard output.
   *
   * @param message the message.
   */
  public static void measure(String message) {
    if (Boolean.getBoolean(MEASURE_ON) && log != null) {
      log.info("##### " + message);
    }
    if (Boolean.getBoolean(PRINT_ON)) {
      System.out.println("[TLS] " + message);
    }
  }
}
