package org.zeroturnaround.jrebel.integration.toplink;

/**
 * An entity with no annotations, mapped in META-INF/orm.xml.
 */
public class Plain {

  /**
   * Without annotations, this is mapped only through orm.xml.
   */
  long id;

}
