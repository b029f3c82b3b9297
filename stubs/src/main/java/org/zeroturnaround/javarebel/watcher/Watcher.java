// Stand-in for the host's Watcher.
package org.zeroturnaround.javarebel.watcher;

public interface Watcher {

  /**
   * True once after what it watches changed.
   */
  boolean hasChanged();

}
