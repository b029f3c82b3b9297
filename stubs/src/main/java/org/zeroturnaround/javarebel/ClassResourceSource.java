// Stand-in for the host's ClassResourceSource: finds class files by class name.
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {

  /**
   * The class file of the named class (dots), or null when there is none.
   */
  URL getClassResource(String className);

}
