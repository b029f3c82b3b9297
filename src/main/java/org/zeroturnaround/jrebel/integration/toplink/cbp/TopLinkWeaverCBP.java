/*
 * Makes the weaver's transform return its fifth argument at once for any class named under
 * oracle/toplink; turning dots into slashes lets dotted and slash-form names match alike.
 */
package org.zeroturnaround.jrebel.integration.toplink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TopLinkWeaverCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("transform").insertBefore(
        "if ($2 != null && $2.replace('.', '/').startsWith(\"oracle/toplink\"))" +
        "  return $5;"
    );
  }
}
