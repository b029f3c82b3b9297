package org.zeroturnaround.jrebel.integration.toplink;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.zeroturnaround.bundled.javassist.util.proxy.ProxyObject;

/**
 * What the tests share: the files they change, the host's output, the factory behind a proxy.
 */
class Host {

  /**
   * Both must resolve to file URLs, because touch turns them into a File.
   */
  static final URL ITEM = Item.class.getResource("Item.class");
  static final URL ORM = Item.class.getResource("/META-INF/orm.xml");

  interface Action {
    void run() throws Throwable;
  }

  /**
   * What the host printed while action ran; it is printed on as well.
   */
  static String output(Action action) throws Throwable {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      action.run();
    } finally {
      System.setOut(out);
      // The buffer is echoed even when action throws, so a failing assertion still shows what the
      // host printed.
      out.print(buffer);
    }
    return buffer.toString();
  }

  /**
   * Reads the private field target by reflection, so renaming that field in the handler breaks
   * every caller.
   */
  static EntityManagerFactory target(EntityManagerFactory proxy) throws Exception {
    Field target = EntityManagerFactoryMethodHandler.class.getDeclaredField("target");
    target.setAccessible(true);
    return (EntityManagerFactory) target.get(((ProxyObject) proxy).getHandler());
  }

  /**
   * Gives the file a new last-modified time, as a recompile or an edit does.
   */
  static void touch(URL url) throws Exception {
    File file = new File(url.toURI());
    // The change is 2000 ms, so it shows even on file systems with coarse timestamps. Each call
    // moves the time forward again.
    file.setLastModified(file.lastModified() + 2000);
  }

  static long persistAndCount(EntityManager em, Object entity) {
    em.getTransaction().begin();
    em.persist(entity);
    em.getTransaction().commit();
    // Counts every row of the entity, using its simple class name as the JPQL entity name.
    return ((Number) em.createQuery("select count(e) from " + entity.getClass().getSimpleName() + " e").getSingleResult()).longValue();
  }

}
