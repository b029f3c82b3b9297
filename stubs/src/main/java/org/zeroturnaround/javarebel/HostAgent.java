// Stand-in for the host agent (Premain-Class): loads the plug-ins named by -Drebel.plugins and
// runs their registered bytecode processors on each class as it loads.
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.jar.JarFile;

public class HostAgent {

  public static void premain(String args, Instrumentation inst) throws Exception {
    final Integration integration = IntegrationFactory.getInstance();
    inst.addTransformer(new ClassFileTransformer() {

      public byte[] transform(ClassLoader cl, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
        if (name == null) {
          return null;
        }
        byte[] result = integration.process(cl, name, bytes);
        return result == bytes ? null : result;
      }

    });

    final ClassLoader system = ClassLoader.getSystemClassLoader();
    ClassResourceSource crs = new ClassResourceSource() {

      public URL getClassResource(String className) {
        return system.getResource(className.replace('.', '/') + ".class");
      }

    };
    String plugins = System.getProperty("rebel.plugins", "");
    for (String path : plugins.split(",")) {
      if (path.trim().length() == 0) {
        continue;
      }
      JarFile jar = new JarFile(path.trim());
      inst.appendToSystemClassLoaderSearch(jar);
      String className = jar.getManifest().getMainAttributes().getValue("JavaRebel-Plugin");
      Plugin plugin = (Plugin) system.loadClass(className).getDeclaredConstructor().newInstance();
      if (plugin.checkDependencies(system, crs)) {
        int before = integration.count();
        plugin.preinit();
        LoggerFactory.getInstance().echo("Plugin '" + plugin.getName() + "' enabled: "
            + (integration.count() - before) + " bytecode processors registered");
      } else {
        LoggerFactory.getInstance().echo("Plugin '" + plugin.getName() + "' not enabled: its dependencies are not on the class path");
      }
    }
  }

}
