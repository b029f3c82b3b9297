/*
 * Stands behind a proxy for an EntityManagerFactory and rebuilds the real factory when its
 * configuration changes. invoke sends createEntityManager down a path that first asks updated()
 * whether monitored resources or the watcher report a change. On a change, that path undeploys the
 * current target and builds a new one with the supplied EntityManagerFactoryFactory. Every other
 * call goes reflectively to whichever target is current. The target field is the shared state, and
 * outside the constructor it is read and written only under this handler's monitor.
 */
package org.zeroturnaround.jrebel.integration.toplink;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.watcher.Watcher;
import org.zeroturnaround.jrebel.integration.global.eclipselink.JrPersistenceUnitInfo;
import org.zeroturnaround.jrebel.integration.toplink.ReloadingMethodHandler.Factory;
import org.zeroturnaround.jrebel.integration.toplink.ReloadingMethodHandler.UpdateChecker;
import org.zeroturnaround.jrebel.integration.toplink.helper.Helper;

class EntityManagerFactoryMethodHandler implements MethodHandler, UpdateChecker {

  static final Logger log = LoggerFactory.getInstance().productPrefix("TopLink");

  private final Helper helper;
  private final EntityManagerFactoryFactory emfFactory;
  private final Object conf;
  private final Watcher watcher;

  /**
   * Replaced on each rebuild, so it cannot be final; getTarget and the rebuild in create() both
   * synchronize on this handler.
   */
  private EntityManagerFactory target;

  public EntityManagerFactoryMethodHandler(
      Helper helper,
      EntityManagerFactory initialTarget,
      EntityManagerFactoryFactory factory
  ) throws Throwable {
    this.helper = helper;
    this.emfFactory = factory;
    this.conf = helper.getPersistenceUnitInfo(initialTarget);
    this.target = initialTarget;
    // Only a JrPersistenceUnitInfo can supply a watcher; for any other conf it stays null and
    // updated() relies on monitored resources alone.
    this.watcher = (conf instanceof JrPersistenceUnitInfo) ? ((JrPersistenceUnitInfo) conf).buildWatcher() : null;
  }

  private synchronized EntityManagerFactory getTarget() {
    return target;
  }

  public Object invoke(
      Object       self,
      Method       thisMethod,
      Method       proceed,
      Object[]     args
  ) throws Throwable {
    if ("createEntityManager".equals(thisMethod.getName())) {
      return invokeCreateEntityManager(thisMethod, args);
    }

    return invokeInternal(thisMethod, args);
  }

  private Object invokeCreateEntityManager(final Method method, final Object[] args) throws Throwable {
    // The rebuild reuses the method and args of this createEntityManager call, so each time
    // create() runs it opens the entity manager the same way as the first call did.
    Factory entityManagerFactory = new Factory() {
      public Object create() throws Throwable {
        synchronized (EntityManagerFactoryMethodHandler.this) {
          // Holding the lock across undeploy and rebuild means other threads in getTarget block
          // until the new target is in place, rather than seeing the undeployed one.
          helper.undeploy(target);
          target = emfFactory.create();

          if (log.isTraceEnabled()) {
            log.trace("Recreating EntityManager");
          }

          return invokeInternal(method, args);
        }
      }
    };

    Object result;
    if (updated()) {
      result = entityManagerFactory.create();
    } else {
      result = invokeInternal(method, args);
    }

    if (log.isTraceEnabled()) {
      log.trace("Wrapping new " + MiscUtil.identityToString(result));
    }

    MethodHandler mh = new ReloadingMethodHandler(result, entityManagerFactory, this);
    return helper.createEntityManagerProxy(mh);
  }

  private Object invokeInternal(Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(getTarget(), args);
    } catch (InvocationTargetException e) {
      // Unwraps the reflective wrapper so callers of the proxy see the exception the factory
      // threw, not InvocationTargetException.
      throw e.getTargetException();
    }
  }

  public boolean updated() {
    Set<String> modified = MonitoredResourceManager.modified(conf);
    if (modified.size() > 0 || (watcher != null && watcher.hasChanged())) {
      log.echo("Reconfiguring EntityManagerFactory due to changes in " + modified);

      return true;
    }

    return false;
  }

  public static interface EntityManagerFactoryFactory {

    public EntityManagerFactory create();

  }

}
