// Stand-in for the host's ClassBytecodeProcessor: rewrites the bytes of a class as it loads.
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {

  /**
   * The class name comes with slashes ("a/b/C"). Returns the new bytes, or the given ones.
   */
  byte[] process(ClassLoader cl, String classname, byte[] bytecode);

}
