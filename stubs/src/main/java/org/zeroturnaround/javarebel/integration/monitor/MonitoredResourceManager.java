// Stand-in for the host's MonitoredResourceManager: remembers the last-modified time of each
// resource registered under a configuration, and reports which of them changed since.
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.LoggerFactory;

public class MonitoredResourceManager {

  private static final Map<Object, Map<String, Long>> resources = new WeakHashMap<Object, Map<String, Long>>();

  private static volatile Object conf;

  /**
   * Makes conf the current configuration. The host's other integrations (e.g. the Spring session
   * factory one) call this; tries and tests call it in their place.
   */
  public static void setConf(Object current) {
    conf = current;
  }

  public static Object getConf() {
    return conf;
  }

  /**
   * Registers url under the current configuration.
   */
  public static void registerConf(URL url) {
    registerConf(url, conf);
  }

  public static void registerConf(ClassLoader cl, String className, Object conf) {
    registerConf(cl.getResource(className.replace('.', '/') + ".class"), conf);
  }

  /**
   * The resource is a Class (its class file), a URL or a URL string.
   */
  public static synchronized void registerConf(Object resource, Object conf) {
    try {
      URL url;
      if (resource instanceof Class) {
        url = ((Class<?>) resource).getResource("/" + ((Class<?>) resource).getName().replace('.', '/') + ".class");
      } else if (resource instanceof String) {
        url = new URL((String) resource);
      } else {
        url = (URL) resource;
      }
      if (url == null || conf == null) {
        return;
      }
      Map<String, Long> times = resources.get(conf);
      if (times == null) {
        resources.put(conf, times = new HashMap<String, Long>());
      }
      times.put(url.toString(), lastModified(url));
    } catch (Exception e) {
      LoggerFactory.getInstance().error(e);
    }
  }

  /**
   * Names of the resources of conf whose last-modified time changed since the last look.
   */
  public static synchronized Set<String> modified(Object conf) {
    Set<String> result = new TreeSet<String>();
    Map<String, Long> times = conf == null ? null : resources.get(conf);
    if (times != null) {
      for (Map.Entry<String, Long> e : times.entrySet()) {
        try {
          long now = lastModified(new URL(e.getKey()));
          if (now != e.getValue()) {
            e.setValue(now);
            result.add(e.getKey());
          }
        } catch (Exception ex) {
          LoggerFactory.getInstance().error(ex);
        }
      }
    }
    return result;
  }

  private static long lastModified(URL url) throws Exception {
    if ("file".equals(url.getProtocol())) {
      return new File(url.toURI()).lastModified();
    }
    return url.openConnection().getLastModified();
  }

}
