/*
 * Wraps TopLink Essentials internals behind the Helper interface. It builds proxies of the cmp3
 * factory and entity manager classes around a supplied MethodHandler, reads a factory's
 * persistence unit info by reflecting into its setupImpl field, and closes open factories. The
 * reflected field is looked up once when the class loads and is shared by every call.
 */
package org.zeroturnaround.jrebel.integration.toplink.helper;

import java.lang.reflect.Field;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitInfo;

import oracle.toplink.essentials.internal.ejb.cmp3.EntityManagerFactoryImpl;
import oracle.toplink.essentials.internal.ejb.cmp3.EntityManagerImpl;
import oracle.toplink.essentials.internal.ejb.cmp3.EntityManagerSetupImpl;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ProxyUtil;

public class TopLinkHelper implements Helper {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("TopLink");
  private static final Helper INSTANCE = new TopLinkHelper();

  public static Helper getInstance() {
    return INSTANCE;
  }

  /**
   * The javassist MethodHandler receives the calls made on the returned object.
   */
  public EntityManagerFactoryImpl createEntityManagerFactoryProxy(MethodHandler handler) throws Throwable {
    return (EntityManagerFactoryImpl) ProxyUtil.createProxy(EntityManagerFactoryImpl.class, handler);
  }

  public EntityManagerImpl createEntityManagerProxy(MethodHandler handler) throws Throwable {
    return (EntityManagerImpl) ProxyUtil.createProxy(EntityManagerImpl.class, handler);
  }

  /**
   * Returns null, after logging, when emf is null or its setupImpl field holds null.
   */
  public PersistenceUnitInfo getPersistenceUnitInfo(EntityManagerFactory emf) throws Throwable {
    EntityManagerSetupImpl setupImpl = getSetupImpl(emf);
    if (setupImpl != null) {
      return setupImpl.getPersistenceUnitInfo();
    }
    log.log("Could not get persistence unit info");
    return null;
  }

  public void undeploy(EntityManagerFactory emf) throws Throwable {
    // A null or already closed factory is only logged, so calling this twice closes the factory
    // once.
    if (emf == null || !emf.isOpen()) {
      log.log("Could not undeploy as setupImpl is null");
    } else {
      emf.close();
    }
  }

  private static EntityManagerSetupImpl getSetupImpl(EntityManagerFactory emf) throws Throwable {
    if (emf == null) {
      return null;
    }
    // emf must be an instance of the base factory class, or Field.get throws
    // IllegalArgumentException.
    return (EntityManagerSetupImpl)SETUP_IMPL_FIELD.get(emf);
  }

  /**
   * Holds null if the lookup failed, since lookup errors are only echoed.
   */
  private static final Field SETUP_IMPL_FIELD = findSetupImplField();

  // The setupImpl field is declared on the base factory class, not the cmp3 subclass
  private static Field findSetupImplField() {
    Field f = null;
    try {
      f = oracle.toplink.essentials.internal.ejb.cmp3.base.EntityManagerFactoryImpl.class.getDeclaredField("setupImpl");
      // Lets Field.get read the field regardless of its declared access level.
      f.setAccessible(true);
    }
    catch (Throwable e) {
      LoggerFactory.getInstance().errorEcho(e);
    }
    return f;
  }
}
