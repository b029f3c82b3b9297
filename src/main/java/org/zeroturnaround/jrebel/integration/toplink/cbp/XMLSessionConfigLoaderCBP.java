/*
 * Makes the native session configuration loader record the file it reads. Every getResource call
 * inside loadDocument(ClassLoader, boolean) is wrapped so that its URL is registered with
 * MonitoredResourceManager whenever a conf is current.
 */
package org.zeroturnaround.jrebel.integration.toplink.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class XMLSessionConfigLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m;
    try {
      m = ctClass.getDeclaredMethod("loadDocument", cp.get(new String[] {ClassLoader.class.getName(), boolean.class.getName() }));
    } catch (NotFoundException e) {
      // A loader without this overload is left unchanged.
      return;
    }

    m.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matched by method name alone, so a getResource call on any receiver type is wrapped.
        if ("getResource".equals(m.getMethodName())) {
          m.replace(
              "{" +
              "  java.net.URL url = $proceed($$);" +
              "  if (" + MonitoredResourceManager.class.getName() + ".getConf() != null) {" +
              "    " + MonitoredResourceManager.class.getName() + ".registerConf(url);" +
              "  }" +
              "  $_ = url;" +
              "}"
          );
        }
      }

    });
  }

}
