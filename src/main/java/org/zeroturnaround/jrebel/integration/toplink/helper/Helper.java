package org.zeroturnaround.jrebel.integration.toplink.helper;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitInfo;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;

/**
 * What the reloading proxies need from a JPA provider: TopLinkHelper for TopLink Essentials,
 * EclipseLinkHelper for EclipseLink.
 */
public interface Helper {

  /**
   * The proxy sends its calls to handler; Host.target reads the factory behind it from that
   * handler's target field.
   */
  EntityManagerFactory createEntityManagerFactoryProxy(MethodHandler handler) throws Throwable;

  EntityManager createEntityManagerProxy(MethodHandler handler) throws Throwable;

  PersistenceUnitInfo getPersistenceUnitInfo(EntityManagerFactory factory) throws Throwable;

  void undeploy(EntityManagerFactory factory) throws Throwable;

}
