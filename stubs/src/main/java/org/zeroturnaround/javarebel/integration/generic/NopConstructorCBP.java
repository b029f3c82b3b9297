// Stand-in for the host's NopConstructorCBP: gives a class a public no-arg constructor that only
// calls the superclass's no-arg constructor, so that a proxy subclass can be instantiated.
package org.zeroturnaround.javarebel.integration.generic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javassist.bytecode.AccessFlag;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class NopConstructorCBP implements ClassBytecodeProcessor {

  private static final NopConstructorCBP INSTANCE = new NopConstructorCBP();

  public static NopConstructorCBP getInstance() {
    return INSTANCE;
  }

  /**
   * The bytecode is emitted directly, with no compiler check of the superclass: its own no-arg
   * constructor may be one that this processor adds when it loads.
   */
  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
    try {
      ClassFile cf = new ClassFile(new DataInputStream(new ByteArrayInputStream(bytecode)));
      if (cf.isInterface()) {
        return bytecode;
      }
      for (MethodInfo m : cf.getMethods()) {
        if (m.isConstructor() && "()V".equals(m.getDescriptor())) {
          return bytecode;
        }
      }
      Bytecode code = new Bytecode(cf.getConstPool(), 1, 1);
      code.addAload(0);
      code.addInvokespecial(cf.getSuperclass(), MethodInfo.nameInit, "()V");
      code.addOpcode(Opcode.RETURN);
      MethodInfo ctor = new MethodInfo(cf.getConstPool(), MethodInfo.nameInit, "()V");
      ctor.setAccessFlags(AccessFlag.PUBLIC);
      ctor.setCodeAttribute(code.toCodeAttribute());
      cf.addMethod(ctor);

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      cf.write(new DataOutputStream(out));
      return out.toByteArray();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
