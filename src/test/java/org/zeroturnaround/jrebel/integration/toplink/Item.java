/*
 * An entity with a generated id, which the tests persist, count and touch to force rebuilds.
 */
package org.zeroturnaround.jrebel.integration.toplink;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Item {

  @Id
  @GeneratedValue
  Long id;

  String name;

}
