/*
 * Prints debug lines to standard output, each prefixed with the header, and sets its public flags
 * from system properties in the constructor, where the debugall property turns every flag on.
 */
package com.zalnoren.mbs.impl.services.ssl.util;

import com.zalnoren.util.common.PropertyUtils;

public class Log {

  public final static String DEBUG_ALL = "mbs.tls.debugall"; //$NON-NLS-1$
  public final static String DEBUG = "mbs.tls.debug"; //$NON-NLS-1$
  public final static String ERRORS = "mbs.tls.errors"; //$NON-NLS-1$
  public final static String TIME = "mbs.tls.time"; //$NON-NLS-1$
  public final static String ARRAY_PRINT = "mbs.tls.arrayprint"; //$NON-NLS-1$
  public final static String PRINT_TRACE = "mbs.tls.printtrace"; //$NON-NLS-1$
  
  public boolean debugAll;
  public boolean debug;
  public boolean errors;
  public boolean time;
  public boolean printArrays;
  public boolean printTraces;

  private String header;

  public Log(String header) {
    this.header = header;
    debugAll = Boolean.getBoolean(DEBUG_ALL);
    debug = Boolean.getBoolean(DEBUG) || debugAll;
    errors = Boolean.getBoolean(ERRORS)|| debugAll;
    time = Boolean.getBoolean(TIME)|| debugAll;
    printArrays = "false".equals(PropertyUtils.getProperty(null, ARRAY_PRINT, null)) ? false : Boolean.getBoolean(ARRAY_PRINT) || debugAll; //$NON-NLS-1$
    // This is computed before errors is raised from debug below, so debug alone does not turn
    // traces on. A value of "false" from PropertyUtils turns arrays or traces off even under
    // debugall.
    printTraces = "false".equals(PropertyUtils.getProperty(null, PRINT_TRACE, null)) ? false : Boolean.getBoolean(PRINT_TRACE) || debugAll || errors; //$NON-NLS-1$

    if (!errors && debug)
      errors = true;
  }

  public synchronized void debug(Throwable e) {
    // A null throwable prints the header followed by null.
    if (e != null)
      System.out.println(header + e.getMessage());
    else
      System.out.println(header + e);
    if (printTraces && e != null)
      e.printStackTrace();
  }

  public synchronized void debug(String str) {
    System.out.println(header + str);
  }

  /**
   * The object is printed through its toString on a second line only when it is non-null.
   */
  public synchronized void debug(String str, Object array) {
    System.out.println(header + str);
    if (array != null)
      System.out.println(array);
  }

  /**
   * The length is always printed. The contents follow as unsigned values only when printArrays is
   * set and the array is non-empty, so {-1, 2} prints as [255, 2].
   */
  public synchronized void debug(String str, byte[] array) {
    if (array == null)
      System.out.println(header + str + " null"); //$NON-NLS-1$
    else {
      StringBuffer sb = null;
      if (printArrays && array.length != 0) {
        sb = new StringBuffer("["); //$NON-NLS-1$
        for(int i=0; i < array.length-1; i++) {
          sb.append(array[i] & 0xff).append(", "); //$NON-NLS-1$
        }
        sb.append(array[array.length-1] & 0xff).append(']');
      }


      System.out.println(header + str + " length: " + array.length); //$NON-NLS-1$
      if (sb != null)
        System.out.println(sb);
    }
  }
}
