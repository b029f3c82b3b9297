/*
 * A singleton Helper for EclipseLink. It builds proxies of the factory and entity manager classes
 * through ProxyUtil. It also reads the EntityManagerSetupImpl held in EntityManagerFactoryImpl's
 * setupImpl field by reflection, to get the persistence unit info or to undeploy. If the factory
 * or its setupImpl is null, getPersistenceUnitInfo logs and returns null, and undeploy logs and
 * does nothing.
 */
package org.zeroturnaround.jrebel.integration.toplink.helper;

import java.lang.reflect.Field;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitInfo;

import org.eclipse.persistence.internal.jpa.EntityManagerFactoryImpl;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.EntityManagerSetupImpl;
import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ProxyUtil;

public class EclipseLinkHelper implements Helper {

  private static final Logger log = LoggerFactory.getInstance();

  public static final String LOG_PREFIX = "JRebel-EclipseLink: ";

  private static final Helper INSTANCE = new EclipseLinkHelper();

  public static Helper getInstance() {
    return INSTANCE;
  }

  public String getLogPrefix() {
    return LOG_PREFIX;
  }

  /**
   * ProxyUtil builds a proxy of the given class whose calls go to handler, and the result is cast
   * to that class.
   */
  public EntityManagerFactoryImpl createEntityManagerFactoryProxy(MethodHandler handler) throws Throwable {
    return (EntityManagerFactoryImpl) ProxyUtil.createProxy(EntityManagerFactoryImpl.class, handler);
  }

  public EntityManagerImpl createEntityManagerProxy(MethodHandler handler) throws Throwable {
    return (EntityManagerImpl) ProxyUtil.createProxy(EntityManagerImpl.class, handler);
  }

  public PersistenceUnitInfo getPersistenceUnitInfo(EntityManagerFactory factory) throws Throwable {
    EntityManagerSetupImpl setupImpl = getSetupImpl(factory);
    if (setupImpl != null) {
      return setupImpl.getPersistenceUnitInfo();
    }
    log.log(LOG_PREFIX + "Could not get persistence unit info");
    return null;
  }

  public void undeploy(EntityManagerFactory factory) throws Throwable {
    EntityManagerSetupImpl setupImpl = getSetupImpl(factory);
    if (setupImpl != null) {
      setupImpl.undeploy();
    } else {
      log.log(LOG_PREFIX + "Could not undeploy as setupImpl is null");
    }
  }

  /**
   * A null factory gives null. Field.get throws IllegalArgumentException if factory is not an
   * EntityManagerFactoryImpl.
   */
  private static EntityManagerSetupImpl getSetupImpl(EntityManagerFactory factory) throws Throwable {
    if (factory == null) {
      return null;
    }
    return (EntityManagerSetupImpl) SETUP_IMPL_FIELD.get(factory);
  }

  /**
   * Looked up once, when the class initialises.
   */
  private static final Field SETUP_IMPL_FIELD = findSetupImplField();

  /**
   * setAccessible lets Field.get read setupImpl whatever its access modifier. Any failure is
   * echoed and the method returns null.
   */
  private static Field findSetupImplField() {
    Field field = null;
    try {
      field = EntityManagerFactoryImpl.class.getDeclaredField("setupImpl");
      field.setAccessible(true);
    } catch (Throwable t) {
      LoggerFactory.getInstance().errorEcho(t);
    }
    return field;
  }

}
