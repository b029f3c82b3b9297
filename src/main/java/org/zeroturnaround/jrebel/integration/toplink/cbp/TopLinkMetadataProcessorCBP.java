/*
 * Instruments the TopLink Essentials MetadataProcessor so that a JrPersistenceUnitInfo can add
 * classes to its persistence unit and choose the root used to find META-INF/orm.xml. Units
 * described by any other PersistenceUnitInfo keep the original results.
 */
package org.zeroturnaround.jrebel.integration.toplink.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.global.eclipselink.JrPersistenceUnitInfo;

public class TopLinkMetadataProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");

    CtMethod processMethod;
    try {
     processMethod = ctClass.getDeclaredMethod("processPersistenceUnitClasses", new CtClass[0]);
    } catch (NotFoundException e) {
      // Without a no-argument processPersistenceUnitClasses, the class stays unchanged; the
      // readStandardMappingFiles lookup below has no such guard, and a missing method there throws
      // out of process.
      return;
    }
    processMethod.instrument(new ExprEditor() {

      // A new editor is made on each process call, so the flag starts false; it turns true at the
      // first excludeUnlistedClasses call and stays true.
      boolean found;

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("excludeUnlistedClasses".equals(m.getMethodName())) {
          found = true;
        }
        // Calls visited before the first excludeUnlistedClasses keep their original code; each
        // later getClassNamesFromURL keeps its result and, for a JrPersistenceUnitInfo, gains that
        // unit's rebel classes.
        if (found && "getClassNamesFromURL".equals(m.getMethodName())) {
          m.replace(
              "$_ = $proceed($$);" +
                  "if (this.m_project.getPUInfo() instanceof " + JrPersistenceUnitInfo.class.getName() + ") {" +
                  "  $_.addAll(((" + JrPersistenceUnitInfo.class.getName() + ") this.m_project.getPUInfo()).getRebelClasses());" +
                  "}"
          );
        }
      }

    });

    ctClass.getDeclaredMethod("readStandardMappingFiles").instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getPersistenceUnitRootUrl".equals(m.getMethodName())) {
          m.replace(
              "$_ = $proceed($$);" +
                  "if (m_project.getPUInfo() instanceof " + JrPersistenceUnitInfo.class.getName() + ") {" +
                  "  $_ = ((" + JrPersistenceUnitInfo.class.getName() + ") m_project.getPUInfo()).getRootWithFile($_, \"META-INF/orm.xml\");" +
                  "}"
          );
        }
      }

    });
  }

}
