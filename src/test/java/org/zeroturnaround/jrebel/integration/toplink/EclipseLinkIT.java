/*
 * Checks the plug-in against EclipseLink: a factory from Persistence and one from the provider's
 * container call both come back as javassist proxies. After an entity class file or orm.xml gets a
 * new timestamp, the next call through a proxy rebuilds the factory and logs which file changed.
 * Host.touch changes the files, Host.output captures the host's log, and persistAndCount shows
 * that rows written before a rebuild are still counted after it.
 */
package org.zeroturnaround.jrebel.integration.toplink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zeroturnaround.jrebel.integration.toplink.Host.ITEM;
import static org.zeroturnaround.jrebel.integration.toplink.Host.ORM;
import static org.zeroturnaround.jrebel.integration.toplink.Host.output;
import static org.zeroturnaround.jrebel.integration.toplink.Host.persistAndCount;
import static org.zeroturnaround.jrebel.integration.toplink.Host.touch;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.spi.ClassTransformer;

import org.eclipse.persistence.internal.jpa.EntityManagerFactoryImpl;
import org.eclipse.persistence.internal.jpa.deployment.SEPersistenceUnitInfo;
import org.eclipse.persistence.jpa.PersistenceProvider;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyObject;
import org.zeroturnaround.jrebel.integration.toplink.helper.DelegatingClassTransformer;

/**
 * Runs in a JVM of its own, with EclipseLink's JPA 2.0 and no TopLink Essentials.
 */
class EclipseLinkIT {

  @Test
  void seFactoryIsRebuiltWhenAnEntityOrMappingFileChanges() throws Throwable {
    EntityManagerFactory emf = Persistence.createEntityManagerFactory("eclipselink");
    // The factory is a proxy subclass of EclipseLink's implementation class, so it passes both
    // instanceof checks.
    assertTrue(emf instanceof EntityManagerFactoryImpl && emf instanceof ProxyObject);
    EntityManager earlier = emf.createEntityManager();
    assertEquals(1, persistAndCount(earlier, new Item()));
    // With no timestamp changed, creating another EntityManager must not rebuild.
    assertFalse(output(() -> emf.createEntityManager()).contains("Reconfiguring"));

    touch(ITEM);
    // A count of 2 after the rebuild shows the row persisted before it is still in the database
    // that the new factory uses.
    String out = output(() -> assertEquals(2, persistAndCount(emf.createEntityManager(), new Item())));
    assertTrue(out.contains("Reconfiguring EntityManagerFactory due to changes in [" + ITEM + "]"), out);
    // The SE factory registered no weaver, and undeploy reports that in its log.
    assertTrue(out.contains("No weaver to remove during undeploy."), out);

    touch(ORM);
    // A change to orm.xml, not only to a class file, triggers the rebuild; the createEntityManager
    // call alone drives it.
    out = output(() -> emf.createEntityManager().close());
    assertTrue(out.contains("Reconfiguring EntityManagerFactory due to changes in [" + ORM + "]"), out);

    // The EntityManager handed out first switches at its next call
    touch(ITEM);
    // A count of 3 shows this early EntityManager now sees the rows written through the rebuilt
    // factories.
    out = output(() -> assertEquals(3, persistAndCount(earlier, new Item())));
    assertTrue(out.contains("Reconfiguring EntityManagerFactory"), out);
    emf.close();
  }

  @Test
  void containerFactoryIsRebuiltBehindOneWeaverForTheSession() throws Throwable {
    final List<ClassTransformer> transformers = new ArrayList<ClassTransformer>();
    // Subclassed to capture each ClassTransformer the provider registers through addTransformer.
    SEPersistenceUnitInfo info = new SEPersistenceUnitInfo() {
      @Override
      public void addTransformer(ClassTransformer transformer) {
        transformers.add(transformer);
      }
    };
    info.setPersistenceUnitName("container");
    // The root is the test class folder, so the Item class file the unit maps is the same file
    // that touch(ITEM) changes.
    info.setPersistenceUnitRootUrl(Item.class.getResource("/"));
    info.setManagedClassNames(new ArrayList<String>(List.of(Item.class.getName())));
    info.setJarFileUrls(new ArrayList<URL>());
    info.setClassLoader(getClass().getClassLoader());
    info.setNewTempClassLoader(getClass().getClassLoader());
    Properties properties = new Properties();
    properties.load(getClass().getResourceAsStream("/container.properties"));
    info.setProperties(properties);
    EntityManagerFactory emf = new PersistenceProvider().createContainerEntityManagerFactory(info, new HashMap<Object, Object>());
    assertTrue(emf instanceof ProxyObject);

    // This cast succeeds only if what was registered is the plug-in's DelegatingClassTransformer
    // rather than the provider's own transformer.
    DelegatingClassTransformer weaver = (DelegatingClassTransformer) transformers.get(0);
    String out = output(() -> assertEquals(1, persistAndCount(emf.createEntityManager(), new Item())));
    // The deploy log must report a weaver as found, and must not name a null one.
    assertTrue(out.contains("found during deploy.") && !out.contains("Weaver 'null'"), out);
    byte[] item = ITEM.openStream().readAllBytes();
    String itemName = Item.class.getName().replace('.', '/');
    // While the unit is deployed, Item's real class bytes come back transformed, so the result is
    // not null.
    assertNotNull(weaver.transform(null, itemName, null, null, item));

    touch(ITEM);
    out = output(() -> assertEquals(2, persistAndCount(emf.createEntityManager(), new Item())));
    assertTrue(out.contains("Reconfiguring EntityManagerFactory due to changes in [" + ITEM + "]"), out);
    // The old weaver is removed during the rebuild.
    assertTrue(out.contains("Removing weaver"), out);
    // The same delegating instance is registered again, so the list holds it twice instead of a
    // second transformer.
    assertEquals(List.of(weaver, weaver), transformers);
    // It still transforms, now on behalf of the rebuilt deployment.
    assertNotNull(weaver.transform(null, itemName, null, null, item));

    emf.close();
    // After close it returns null, which for a ClassFileTransformer means the bytes are left
    // unchanged.
    assertNull(weaver.transform(null, itemName, null, null, item));
  }

}
