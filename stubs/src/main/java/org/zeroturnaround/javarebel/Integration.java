// Stand-in for the host's Integration: keeps the registered bytecode processors in order.
package org.zeroturnaround.javarebel;

import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Integration {

  // Each entry holds the dotted class names a processor is for, or null for every class
  private final List<Map.Entry<Collection<String>, ClassBytecodeProcessor>> processors =
      new CopyOnWriteArrayList<Map.Entry<Collection<String>, ClassBytecodeProcessor>>();

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor cbp) {
    addIntegrationProcessor(cl, new String[] { className }, cbp);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor cbp) {
    processors.add(new SimpleEntry<Collection<String>, ClassBytecodeProcessor>(Arrays.asList(classNames), cbp));
  }

  public void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor cbp) {
    processors.add(new SimpleEntry<Collection<String>, ClassBytecodeProcessor>(null, cbp));
  }

  int count() {
    return processors.size();
  }

  /**
   * Runs the processors for this class in registration order; one that throws is logged and
   * skipped.
   */
  byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
    String dotted = classname.replace('/', '.');
    for (Map.Entry<Collection<String>, ClassBytecodeProcessor> p : processors) {
      if (p.getKey() == null || p.getKey().contains(dotted)) {
        try {
          bytecode = p.getValue().process(cl, classname, bytecode);
        } catch (Throwable t) {
          LoggerFactory.getInstance().echo("Processor " + p.getValue().getClass().getName() + " failed on " + dotted);
          LoggerFactory.getInstance().errorEcho(t);
        }
      }
    }
    return bytecode;
  }

}
