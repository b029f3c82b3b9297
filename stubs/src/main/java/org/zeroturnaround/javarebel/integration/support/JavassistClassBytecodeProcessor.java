// Stand-in for the host's JavassistClassBytecodeProcessor: hands the class to process(..) as a
// CtClass of a fresh ClassPool that sees the class's loader, and returns the new bytes.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
    try {
      ClassPool cp = new ClassPool(true);
      if (cl != null) {
        cp.insertClassPath(new LoaderClassPath(cl));
      }
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

}
