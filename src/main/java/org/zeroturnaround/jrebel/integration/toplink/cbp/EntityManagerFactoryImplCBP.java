/*
 * Adds a version report to the TopLink Essentials EntityManagerFactoryImpl. After each constructor
 * that CBPs selects as a leaf constructor, the instance reports its package implementation version
 * under the key toplink through VersionStats.
 */
package org.zeroturnaround.jrebel.integration.toplink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class EntityManagerFactoryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Importing the package lets the inserted source name VersionStats without qualification.
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(FrameworkVersionDetectors.class.getName());

    CBPs.process(cp, ctClass).
        insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"toplink\", getClass());");
  }

}
