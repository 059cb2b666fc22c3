/*
 * Stand-in for the maker's utility library, which can't be had: only the member
 * that this bundle calls, answered from the system properties.
 */
package com.zalnoren.util.common;

public class PropertyUtils {

  /**
   * Returns the system property <code>key</code>, or <code>def</code> where none is set.
   *
   * @param source not used by this stand-in; the callers pass <code>null</code>
   */
  public static String getProperty(Object source, String key, String def) {
    return System.getProperty(key, def);
  }
}
