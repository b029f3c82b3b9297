/*
 * Makes the native project reader record the project file it loads. Inside read(String,
 * ClassLoader), each getResourceAsStream call declared on java.lang.ClassLoader first registers
 * the matching resource URL with MonitoredResourceManager, then runs as before.
 */
package org.zeroturnaround.jrebel.integration.toplink.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class XMLProjectReaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("read", cp.get(new String[] {String.class.getName(), ClassLoader.class.getName() })).instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("java.lang.ClassLoader".equals(m.getClassName()) && "getResourceAsStream".equals(m.getMethodName())) {
          // Registration happens only while a conf is current and uses $0.getResource($1), the
          // same loader and name as the stream call; the stream result is not changed.
          m.replace(
              "{" +
                "  if (" + MonitoredResourceManager.class.getName() + ".getConf() != null) {" +
                "    " + MonitoredResourceManager.class.getName() + ".registerConf($0.getResource($1));" +
                "  }" +
                "  $_ = $proceed($$);" +
                "}"
            );
        }
      }

    });
  }

}
