/*
 * Wraps EntityManagerFactory instances returned by a persistence provider in a reloading proxy.
 * Each proxy is paired with a callback that rebuilds the factory the same way it was first made:
 * createEntityManagerFactory(name, map) for native setups, or
 * createContainerEntityManagerFactory(info, map) for container setups. A per-thread flag marks a
 * rebuild in progress, and wrap returns the factory unwrapped while that flag is set.
 */
package org.zeroturnaround.jrebel.integration.toplink;

import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.integration.toplink.helper.Helper;

public class EntityManagerFactoryWrapper {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("TopLink");

  /**
   * Non-null only on a thread that is inside a rebuild; exit clears it to null rather than
   * restoring an earlier value.
   */
  private static final ThreadLocal<Boolean> monitor = new ThreadLocal<Boolean>();

  static boolean isActive() {
    return monitor.get() != null;
  }

  static void enter() {
    monitor.set(Boolean.TRUE);
  }

  static void exit() {
    monitor.set(null);
  }

  public static Object wrapNative(
      final Helper helper,
      final PersistenceProvider pp,
      EntityManagerFactory initial,
      final String emName,
      final Map<?, ?> map
  ) throws Throwable {
    return wrap(
      helper,
      initial,
      new EntityManagerFactoryMethodHandler.EntityManagerFactoryFactory() {

        public EntityManagerFactory create() {
          if (log.isTraceEnabled()) {
            log.trace("Recreating native EntityManagerFactory");
          }

          // A rebuild calls back into the provider, whose instrumented method routes its result
          // through wrapNative again; with the flag set, wrap hands back the raw factory, so the
          // handler's new target is not itself a proxy.
          enter();
          try {
            return pp.createEntityManagerFactory(emName, map);
          } finally {
            exit();
          }
        }

      }
    );
  }

  public static Object wrapContainer(
      final Helper helper,
      final PersistenceProvider pp,
      EntityManagerFactory initial,
      final PersistenceUnitInfo info,
      final Map<?, ?> map
  ) throws Throwable {
    return wrap(
      helper,
      initial,
      new EntityManagerFactoryMethodHandler.EntityManagerFactoryFactory() {

        public EntityManagerFactory create() {
          if (log.isTraceEnabled()) {
            log.trace("Recreating container EntityManagerFactory");
          }

          enter();
          try {
            return pp.createContainerEntityManagerFactory(info, map);
          } finally {
            exit();
          }
        }

      }
    );
  }

  private static EntityManagerFactory wrap(
      Helper helper,
      EntityManagerFactory initial,
      EntityManagerFactoryMethodHandler.EntityManagerFactoryFactory creator
  ) throws Throwable {

    // A null factory passes through untouched, as does one created during a rebuild on this
    // thread.
    if (initial == null || isActive()) {
      return initial;
    }

    if (log.isTraceEnabled()) {
      log.trace("Wrapping new " + MiscUtil.identityToString(initial));
    }

    return helper.createEntityManagerFactoryProxy(
      new EntityManagerFactoryMethodHandler(helper, initial, creator)
    );
  }

}
