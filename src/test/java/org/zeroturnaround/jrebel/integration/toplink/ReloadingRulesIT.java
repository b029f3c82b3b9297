/*
 * Drives ReloadingMethodHandler directly, using plain lists as targets, a supplier that builds the
 * replacement, and a condition that is always true. It also checks that both factory-wrapping
 * entry points return null when given a null factory.
 */
package org.zeroturnaround.jrebel.integration.toplink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zeroturnaround.jrebel.integration.toplink.Host.output;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.integration.toplink.helper.TopLinkHelper;

/**
 * The rules the reload jobs rest on: when an EntityManager is recreated, and what gets wrapped.
 */
class ReloadingRulesIT {

  @Test
  void objectMethodsNeverRebuildTheTarget() throws Throwable {
    AtomicInteger rebuilds = new AtomicInteger();
    // Each rebuild returns a three-element list and bumps the counter, so size() tells which
    // target answered: 1 means the old list, 3 means the rebuilt one.
    ReloadingMethodHandler handler = new ReloadingMethodHandler(List.of("old"), () -> List.of("new", "er", rebuilds.incrementAndGet()), () -> true);

    // hashCode is declared on Object, so the old target answers it with no rebuild, even though
    // the condition is true.
    assertEquals(List.of("old").hashCode(), handler.invoke(null, Object.class.getMethod("hashCode"), null, new Object[0]));
    assertEquals(0, rebuilds.get());
    assertEquals(3, handler.invoke(null, List.class.getMethod("size"), null, new Object[0]));
    assertEquals(1, rebuilds.get());
  }

  @Test
  void failedRebuildIsLoggedAndTheOldTargetKept() throws Throwable {
    ReloadingMethodHandler handler = new ReloadingMethodHandler(List.of("old"), () -> {
      throw new IllegalStateException("rebuild failed");
    }, () -> true);

    // The supplier throws, so size() still answers 1 from the old list, and the exception is
    // printed to the host output.
    String out = output(() -> assertEquals(1, handler.invoke(null, List.class.getMethod("size"), null, new Object[0])));
    assertTrue(out.contains("IllegalStateException: rebuild failed"), out);
  }

  @Test
  void nullFactoryIsReturnedAsIs() throws Throwable {
    // Both wrappers hand back a null factory as it is rather than wrapping it in a proxy.
    assertNull(EntityManagerFactoryWrapper.wrapNative(TopLinkHelper.getInstance(), null, null, "unit", null));
    assertNull(EntityManagerFactoryWrapper.wrapContainer(TopLinkHelper.getInstance(), null, null, null, null));
  }

}
