/*
 * Rewrites EclipseLink's EntityManagerSetupImpl so that predeploy hands out a per-session
 * DelegatingClassTransformer whose delegate can be swapped. A static map added to the class holds
 * these wrappers, keyed by sessionName. predeploy reuses or creates the session's wrapper and
 * points it at the real transformer. deploy sees weaver as null. undeploy clears the weaver and
 * detaches the delegate, so the same wrapper can take a new transformer on the next predeploy.
 */
package org.zeroturnaround.jrebel.integration.toplink.cbp;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.toplink.helper.EclipseLinkHelper;

public class EntityManagerSetupImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports make DelegatingClassTransformer and LoggerFactory resolvable in the inserted
    // source.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.integration.toplink.helper");

    // Skip classes without "weaver" field
    try {
      // The inserted code reads and writes weaver, so a class without that field is left
      // unchanged.
      ctClass.getDeclaredField("weaver");
    } catch (NotFoundException e) {
      return;
    }

    // Static map from session name to the DelegatingClassTransformer of that session
    CtField weaversField = new CtField(cp.get(Map.class.getName()), "__weavers", ctClass);
    // The field is static, so every instance of the patched class shares one map, created by the
    // HashMap initializer given to addField.
    weaversField.setModifiers(Modifier.STATIC);
    ctClass.addField(weaversField, "new " + HashMap.class.getName() + "()");

    // Wrap the class transformer returned by predeploy in a per-session DelegatingClassTransformer
    ctClass.getDeclaredMethod("predeploy").insertAfter(
            "{" +
            "  if ($_ != null) {" +
                   // Create the DelegatingClassTransformer if not already defined!
            "    DelegatingClassTransformer dct = (DelegatingClassTransformer)__weavers.get(sessionName);" +
            "    if (dct == null) {" +
            "      dct = new DelegatingClassTransformer();" +
            "      __weavers.put(sessionName, dct);" +
            "    }" +
            "    dct.setDelegate($_);" +
            "    $_ = dct;" +
            "  }" +
            "}");

    // Each read of weaver inside deploy logs the field's current value and then yields null. The
    // field itself keeps its value.
    ctClass.getDeclaredMethod("deploy").instrument(new ExprEditor() {

              public void edit(FieldAccess f) throws CannotCompileException {
                if ("weaver".equals(f.getFieldName())
                        && f.isReader()) {
                  // Log the weaver and read it as null during deploy
                  f.replace("LoggerFactory.getInstance().log(\"" + EclipseLinkHelper.LOG_PREFIX + "Weaver '\" + weaver + \"' found during deploy.\");" +
                            "$_ = null;");
                }
              }
            });

    //Clear the class transformer on undeploy
    ctClass.getDeclaredMethod("undeploy").insertAfter(
            "{" +
            "  if (this.weaver != null) {" +
            "    LoggerFactory.getInstance().log(\"" + EclipseLinkHelper.LOG_PREFIX + "Removing weaver '\" + weaver + \"' during undeploy.\");" +
            "    this.weaver.clear();" +
            "    this.weaver = null;" +
                 // Clear the transformer as well during undeploy!
            "    DelegatingClassTransformer dct = (DelegatingClassTransformer)__weavers.get(sessionName);" +
            "    if (dct != null) {" +
            "      dct.setDelegate(null);" +
            "    }" +
            "  }" +
            "  else {" +
            "    LoggerFactory.getInstance().log(\"" + EclipseLinkHelper.LOG_PREFIX + "No weaver to remove during undeploy.\");" +
            "  }" +
            "}");
  }

}
