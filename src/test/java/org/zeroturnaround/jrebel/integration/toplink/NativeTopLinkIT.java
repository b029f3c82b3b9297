/*
 * Checks two plug-in rules for native TopLink. Sessions and project XML files loaded while a
 * configuration is current are registered under it in MonitoredResourceManager, so a later
 * timestamp change is reported for that configuration. TopLink Essentials' ClientSession gains a
 * public no-arg constructor, and UnitOfWorkImpl does not.
 */
package org.zeroturnaround.jrebel.integration.toplink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.zeroturnaround.jrebel.integration.toplink.Host.touch;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import oracle.toplink.essentials.internal.sessions.UnitOfWorkImpl;
import oracle.toplink.essentials.threetier.ClientSession;
import oracle.toplink.tools.sessionconfiguration.XMLSessionConfigLoader;
import oracle.toplink.tools.workbench.XMLProjectReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;

class NativeTopLinkIT {

  @Test
  void configFilesAreRecordedUnderTheCurrentConfiguration(@TempDir Path dir) throws Exception {
    // Both files are written to a temp folder that their own URLClassLoader serves, so the loaders
    // find them by name, and their file URLs are the keys that get registered.
    URL sessions = Files.writeString(dir.resolve("sessions.xml"), "<toplink-sessions/>").toUri().toURL();
    URL project = Files.writeString(dir.resolve("project.xml"), "<project/>").toUri().toURL();
    ClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() });

    // With no current configuration both load, and nothing is recorded
    assertNotNull(new XMLSessionConfigLoader().loadDocument(loader, false));
    assertNotNull(XMLProjectReader.read("project.xml", loader));

    // The host's Spring session factory integration sets the configuration it builds
    Object conf = new Object();
    MonitoredResourceManager.setConf(conf);
    try {
      new XMLSessionConfigLoader().loadDocument(loader, false);
      XMLProjectReader.read("project.xml", loader);
    } finally {
      // Reset in finally so that a failure cannot leave a configuration current for later tests in
      // this JVM.
      MonitoredResourceManager.setConf(null);
    }
    // No file has changed yet, so the first look is empty. Each later look reports only the file
    // touched since the previous one, because modified stores the new time as it reports it.
    assertEquals(Set.of(), MonitoredResourceManager.modified(conf));
    touch(sessions);
    assertEquals(Set.of(sessions.toString()), MonitoredResourceManager.modified(conf));
    touch(project);
    assertEquals(Set.of(project.toString()), MonitoredResourceManager.modified(conf));
  }

  @Test
  void topLinkSessionClassesGetANoArgConstructor() throws Exception {
    assertNotNull(ClientSession.class.getConstructor());
    // UnitOfWorkImpl must be left without a no-arg constructor.
    assertThrows(NoSuchMethodException.class, () -> UnitOfWorkImpl.class.getConstructor());
  }

}
