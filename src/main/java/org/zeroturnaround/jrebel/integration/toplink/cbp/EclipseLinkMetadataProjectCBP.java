/*
 * Patches EclipseLink's metadata project class so that each accessor and each entity mappings file
 * added to it is registered with MonitoredResourceManager, together with the persistence unit
 * info. isEclipseLink2 first checks which EclipseLink API is on the class path. process then
 * inserts code of the matching form after addAccessor and after addEntityMappings.
 */
package org.zeroturnaround.jrebel.integration.toplink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.toplink.helper.EclipseLinkHelper;

public class EclipseLinkMetadataProjectCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the inserted source use short names such as Annotation and LoggerFactory.
    cp.importPackage("java.lang.annotation");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    // The two branches differ in what getJavaClass returns: here its annotations are checked with
    // isEmpty, and registration uses the class loader and class name instead of the class itself.
    if (isEclipseLink2(cp)) {
      // The inserted code runs after addAccessor's body, where $1 is the accessor passed in.
      // Classes with no annotations are logged and not registered.
      ctClass.getDeclaredMethod("addAccessor").insertAfter(
        "{" +
        "  if ($1.getJavaClass() != null && $1.getJavaClass().getAnnotations() != null && !$1.getJavaClass().getAnnotations().isEmpty()) " +
        "  " + MonitoredResourceManager.class.getName() + ".registerConf(m_persistenceUnitInfo.getClassLoader(), $1.getJavaClassName(), m_persistenceUnitInfo);" +
        "  else" +
        "    LoggerFactory.getInstance().log(\"" + EclipseLinkHelper.LOG_PREFIX + "Skipping '\" + $1.getJavaClassName() + \"' - no annotations\");" +
        "}");

      // In this API the mapping file is read through getMappingFileOrURL.
      ctClass.getDeclaredMethod("addEntityMappings").insertAfter(
        "{" +
        "  " + MonitoredResourceManager.class.getName() + ".registerConf($1.getMappingFileOrURL(), m_persistenceUnitInfo);" +
        "}");
    } else {
      // Here getJavaClass gives a java.lang.Class, whose getAnnotations returns an array, so
      // emptiness is checked by length.
      ctClass.getDeclaredMethod("addAccessor").insertAfter(
        "{" +
        "  Class klass = $1.getJavaClass();" +
        "  Annotation[] as = klass.getAnnotations();" +
        "  if (as != null && as.length > 0) " +
        "  " + MonitoredResourceManager.class.getName() + ".registerConf(klass, m_persistenceUnitInfo);" +
        "  else" +
        "    LoggerFactory.getInstance().log(\"" + EclipseLinkHelper.LOG_PREFIX + "Skipping '\" + klass.getName() + \"' - no annotations\");" +
        "}");

      ctClass.getDeclaredMethod("addEntityMappings").insertAfter(
        "{" +
        "  " + MonitoredResourceManager.class.getName() + ".registerConf($1.getMappingFile(), m_persistenceUnitInfo);" +
        "}");
    }
  }

  /**
   * Returns true only when XMLEntityMappings declares getMappingFileOrURL. If XMLEntityMappings
   * itself cannot be found, cp.get throws NotFoundException to the caller.
   */
  private boolean isEclipseLink2(ClassPool cp) throws NotFoundException {
    CtClass ctClass = cp.get("org.eclipse.persistence.internal.jpa.metadata.xml.XMLEntityMappings");
    boolean result = false;
    try {

      ctClass.getDeclaredMethod("getMappingFileOrURL");
      result = true;
    } catch (NotFoundException e) {
      // Do nothing
    }
    return result;
  }

}
