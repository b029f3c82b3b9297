// Stand-in for the host's VersionStats: logs a framework's version.
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {

  /**
   * Logs the Implementation-Version of the package of klass under the given name.
   */
  public static void reportPackageImplVersion(String name, Class<?> klass) {
    Package p = klass.getPackage();
    LoggerFactory.getInstance().log("Version of " + name + ": " + (p == null ? null : p.getImplementationVersion()));
  }

}
