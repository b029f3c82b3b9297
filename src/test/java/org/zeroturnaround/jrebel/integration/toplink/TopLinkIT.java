/*
 * Checks the plug-in against TopLink Essentials. The Persistence factory is a proxy subclass that
 * rebuilds when an entity or orm.xml timestamp changes and closes the factory it replaced. A
 * container factory given an extra class folder through JrPersistenceUnitInfo maps the entities
 * found there and rebuilds when a file appears in that folder. Building a factory logs the TopLink
 * version, and TopLinkWeaver skips TopLink's own classes. Host.target reads the handler's target
 * field by reflection, which lets the tests tell the old factory from the new one.
 */
package org.zeroturnaround.jrebel.integration.toplink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zeroturnaround.jrebel.integration.toplink.Host.ITEM;
import static org.zeroturnaround.jrebel.integration.toplink.Host.ORM;
import static org.zeroturnaround.jrebel.integration.toplink.Host.output;
import static org.zeroturnaround.jrebel.integration.toplink.Host.persistAndCount;
import static org.zeroturnaround.jrebel.integration.toplink.Host.target;
import static org.zeroturnaround.jrebel.integration.toplink.Host.touch;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.spi.PersistenceUnitTransactionType;

import oracle.toplink.essentials.ejb.cmp3.EntityManagerFactoryProvider;
import oracle.toplink.essentials.ejb.cmp3.persistence.SEPersistenceUnitInfo;
import oracle.toplink.essentials.internal.ejb.cmp3.EntityManagerFactoryImpl;
import oracle.toplink.essentials.internal.weaving.TopLinkWeaver;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyObject;
import org.zeroturnaround.jrebel.integration.global.eclipselink.JrPersistenceUnitInfo;

class TopLinkIT {

  @Test
  void seFactoryIsRebuiltWhenAnEntityOrMappingFileChanges() throws Throwable {
    // A one-element array lets the lambda passed to output hand the factory back out.
    EntityManagerFactory[] emf = new EntityManagerFactory[1];
    String out = output(() -> emf[0] = Persistence.createEntityManagerFactory("toplink"));
    // Plain, which carries no annotations, must be reported as skipped by the annotation scan.
    assertTrue(out.contains("Skipping '" + Plain.class.getName() + "' - no annotations"), out);
    assertTrue(emf[0] instanceof EntityManagerFactoryImpl && emf[0] instanceof ProxyObject);
    EntityManager earlier = emf[0].createEntityManager();
    assertEquals(1, persistAndCount(earlier, new Item()));

    EntityManagerFactory first = target(emf[0]);
    assertFalse(output(() -> emf[0].createEntityManager()).contains("Reconfiguring"));
    // With no change, the handler keeps the very same target instance.
    assertSame(first, target(emf[0]));

    touch(ITEM);
    out = output(() -> assertEquals(2, persistAndCount(emf[0].createEntityManager(), new Item())));
    assertTrue(out.contains("Reconfiguring EntityManagerFactory due to changes in [" + ITEM + "]"), out);
    // The replaced factory has been closed.
    assertFalse(first.isOpen());
    // The new target is the provider's own factory, not a proxy wrapped inside a proxy.
    assertFalse(target(emf[0]) instanceof ProxyObject);

    touch(ORM);
    out = output(() -> emf[0].createEntityManager().close());
    assertTrue(out.contains("Reconfiguring EntityManagerFactory due to changes in [" + ORM + "]"), out);

    // The EntityManager handed out first switches at its next call
    touch(ITEM);
    // Created before any rebuild, this EntityManager still counts 3, so it reaches the rows
    // written through the newer factories.
    out = output(() -> assertEquals(3, persistAndCount(earlier, new Item())));
    assertTrue(out.contains("Reconfiguring EntityManagerFactory"), out);
    emf[0].close();
  }

  @Test
  void containerFactoryTakesTheExtraFolderAndWatchesIt(@TempDir Path dir) throws Throwable {
    Path extra = dir.resolve("extra");
    // The extra folder gets Extra's class file at its package path and a copy of orm.xml, while
    // the unit's own root is an empty folder, so both mappings can come only from the extra
    // folder.
    Path extraClass = extra.resolve(Extra.class.getName().replace('.', '/') + ".class");
    Files.createDirectories(extraClass.getParent());
    Files.createDirectories(extra.resolve("META-INF"));
    try (InputStream in = Extra.class.getResourceAsStream("Extra.class")) {
      Files.copy(in, extraClass);
    }
    try (InputStream in = ORM.openStream()) {
      Files.copy(in, extra.resolve("META-INF/orm.xml"));
    }
    SEPersistenceUnitInfo info = new SEPersistenceUnitInfo();
    info.setPersistenceUnitName("container");
    info.setPersistenceUnitRootUrl(Files.createDirectory(dir.resolve("root")).toUri().toURL());
    info.setClassLoader(getClass().getClassLoader());
    info.setNewTempClassLoader(getClass().getClassLoader());
    info.setTransactionType(PersistenceUnitTransactionType.RESOURCE_LOCAL);
    info.setManagedClassNames(new ArrayList<String>());
    // No managed class names are listed and unlisted classes are allowed, so Extra can be picked
    // up only by scanning.
    info.setExcludeUnlistedClasses(false);
    info.setJarFileUrls(new ArrayList<URL>());
    info.setMappingFileNames(new ArrayList<String>());
    Properties properties = new Properties();
    properties.load(getClass().getResourceAsStream("/container.properties"));
    info.setProperties(properties);

    // A container unit gets no DDL from the provider
    try (Connection db = DriverManager.getConnection(properties.getProperty("toplink.jdbc.url"), "sa", "")) {
      db.createStatement().execute("create table EXTRA (ID bigint primary key)");
      db.createStatement().execute("create table PLAIN (ID bigint primary key)");
    }
    EntityManagerFactory emf = new EntityManagerFactoryProvider()
        .createContainerEntityManagerFactory(new JrPersistenceUnitInfo(info, extra.toFile()), new HashMap<Object, Object>());
    assertTrue(emf instanceof ProxyObject);
    assertEquals(1, persistAndCount(emf.createEntityManager(), new Extra()));
    assertEquals(1, persistAndCount(emf.createEntityManager(), new Plain()));

    // A new file in the watched folder triggers a rebuild even though no registered file changed,
    // so the log lists no names, hence the empty brackets.
    Files.createFile(extra.resolve("added.txt"));
    String out = output(() -> emf.createEntityManager().close());
    assertTrue(out.contains("Reconfiguring EntityManagerFactory due to changes in []"), out);
    emf.close();
  }

  @Test
  void buildingTheFactoryReportsTheTopLinkVersion() throws Throwable {
    String out = output(() -> Persistence.createEntityManagerFactory("toplink").close());
    // This is an exact match, so the check breaks if the build supplies a different TopLink
    // Essentials jar.
    assertTrue(out.contains("Version of toplink: 2.1-b60f-fcs"), out);
  }

  @Test
  void weaverLeavesTopLinkClassesAlone() throws Exception {
    TopLinkWeaver weaver = new TopLinkWeaver(null, new HashMap<Object, Object>());
    byte[] bytes = { 1, 2, 3 };
    // TopLink's own classes come back as the very same array whether they are named with slashes
    // or with dots.
    assertSame(bytes, weaver.transform(null, "oracle/toplink/essentials/Some", null, null, bytes));
    assertSame(bytes, weaver.transform(null, "oracle.toplink.essentials.Some", null, null, bytes));
    // Any other class yields null, meaning it is left unchanged.
    assertNull(weaver.transform(null, "org/example/Some", null, null, bytes));
  }

}
