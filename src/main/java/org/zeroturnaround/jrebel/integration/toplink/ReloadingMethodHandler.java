/*
 * Forwards calls made on a javassist proxy to a current target: invoke asks getTarget for it,
 * which swaps in a new object from the factory whenever the checker reports an update, then calls
 * the same method reflectively.
 */
package org.zeroturnaround.jrebel.integration.toplink;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ReloadingMethodHandler implements MethodHandler {

  public interface UpdateChecker {
    boolean updated();
  }

  public interface Factory {
    Object create() throws Throwable;
  }

  private final Factory factory;
  private final UpdateChecker checker;
  private Object target;

  public ReloadingMethodHandler(Object initialTarget, Factory factory, UpdateChecker checker) {
    this.factory = factory;
    this.checker = checker;
    this.target = initialTarget;
  }

  public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
    try {
      return thisMethod.invoke(getTarget(thisMethod), args);
    } catch (InvocationTargetException e) {
      // Rethrows the target method's own exception rather than the reflection wrapper.
      throw e.getTargetException();
    }
  }

  public synchronized Object getTarget(Method callerMethod) throws Throwable {
    // Methods declared by Object skip the update check.
    if (!Object.class.equals(callerMethod.getDeclaringClass()) && checker.updated()) {
      try {
        target = factory.create();
      } catch (Throwable t) {
        // On failure the previous target stays in use.
        LoggerFactory.getInstance().error(t);
      }
    }
    return target;
  }

}
