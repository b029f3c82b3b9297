/*
 * Instruments the TopLink Essentials MetadataProject so that, as entity descriptors and mapping
 * files are added, they are registered with MonitoredResourceManager under the project's m_PUInfo.
 */
package org.zeroturnaround.jrebel.integration.toplink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TopLinkMetadataProjectCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the inserted source use Annotation, URL, Iterator and LoggerFactory by
    // short name.
    cp.importPackage("java.lang.annotation");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      ctClass.getDeclaredField("m_PUInfo");
    } catch (NotFoundException e) { // no m_PUInfo field: leave the class untouched
      return;
    }

    // $1 is the descriptor just added; its Java class is examined after the original method has
    // run.
    ctClass.getDeclaredMethod("addDescriptor").insertAfter(
        // Only classes that carry annotations are registered for monitoring
        "{" +
        "  Class klass = $1.getJavaClass();" +
        "  Annotation[] as = klass.getAnnotations();" +
        "  if (as != null && as.length > 0)" +
        "    " + MonitoredResourceManager.class.getName() + ".registerConf(klass, m_PUInfo);" +
        "  else" +
        "    LoggerFactory.getInstance().productPrefix(\"TopLink\").log(\"Skipping '\" + klass.getName() + \"' - no annotations\");" +
        "}"
    );

    // $1 is a map whose keys are cast to URL and each registered; its values are never read.
    ctClass.getDeclaredMethod("setMappingFiles").insertAfter(
        "{" +
        "  Iterator it = $1.keySet().iterator();" +
        "  while (it.hasNext()) {" +
        "    URL url = (URL) it.next();" +
        "    " + MonitoredResourceManager.class.getName() + ".registerConf(url, m_PUInfo);" +
        "  }" +
        "}"
    );
  }

}
