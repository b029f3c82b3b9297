package org.zeroturnaround.jrebel.integration.toplink;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The entity that a container unit finds only in its extra class folder.
 */
@Entity
public class Extra {

  /**
   * No generated value: the test persists one Extra, with id 0.
   */
  @Id
  long id;

}
