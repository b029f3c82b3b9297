// Stand-in for the host's MiscUtil.
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {

  /**
   * What Object.toString would print, whatever the class overrides.
   */
  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

}
