/*
 * A ClassTransformer that forwards each transform call to a replaceable delegate, and returns null
 * (no change to the class) while no delegate is set.
 */
package org.zeroturnaround.jrebel.integration.toplink.helper;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import javax.persistence.spi.ClassTransformer;

public class DelegatingClassTransformer implements ClassTransformer {

  private ClassTransformer delegate;

  public byte[] transform(ClassLoader cl, String name, Class<?> clazz, ProtectionDomain pd, byte[] bytes) throws IllegalClassFormatException {
    if (delegate != null) {
      return delegate.transform(cl, name, clazz, pd, bytes);
    }
    return null;
  }

  /**
   * Passing null detaches the delegate.
   */
  public void setDelegate(ClassTransformer delegate) {
    this.delegate = delegate;
  }
}
