/*
 * Launches a fresh JVM that runs this class's empty main with the options in the host.args system
 * property, and checks the host's printed line on whether the TopLink plug-in was enabled. The
 * class path is this test's code location plus any provider jar named by the toplink.jar,
 * native.jar or eclipselink.jar property.
 */
package org.zeroturnaround.jrebel.integration.toplink;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Starts an app under the host agent with the plug-in jar, as a user does, and reads what the host
 * answers.
 */
class ActivationIT {

  /**
   * The app: it does nothing, the host speaks before it runs.
   */
  public static void main(String[] args) {
  }

  /**
   * The command is the running JVM's java binary, then host.args split on single spaces (so no
   * option may contain a space), then a class path of this test's code source plus the given jars.
   * For example, start() with no jars puts only the test classes on the path.
   */
  static String start(String... jars) throws Exception {
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
    command.addAll(Arrays.asList(System.getProperty("host.args").split(" ")));
    List<String> classPath = new ArrayList<>(List.of(Path.of(ActivationIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString()));
    classPath.addAll(Arrays.asList(jars));
    command.addAll(List.of("-cp", String.join(File.pathSeparator, classPath), ActivationIT.class.getName()));
    // Stderr is merged into stdout so a stack trace from the host shows in the returned text;
    // reading all output before waitFor keeps the child from blocking on a full pipe.
    Process app = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(app.getInputStream().readAllBytes());
    app.waitFor();
    // Echoed so the child's output can be read in the test log when an assertion fails.
    System.out.print(out);
    return out;
  }

  @Test
  void enabledByTopLinkEssentialsOnlyWhenItIsThere() throws Exception {
    assertTrue(start().contains("Plugin 'TopLink plugin' not enabled"));
    // With TopLink Essentials the plug-in must register exactly 13 processors, so adding or
    // removing one breaks this check.
    assertTrue(start(System.getProperty("toplink.jar")).contains("Plugin 'TopLink plugin' enabled: 13 bytecode processors registered"));
  }

  @Test
  void enabledByNativeTopLink() throws Exception {
    assertTrue(start(System.getProperty("native.jar")).contains("Plugin 'TopLink plugin' enabled"));
  }

  @Test
  void enabledByEclipseLink() throws Exception {
    assertTrue(start(System.getProperty("eclipselink.jar")).contains("Plugin 'TopLink plugin' enabled"));
  }

}
