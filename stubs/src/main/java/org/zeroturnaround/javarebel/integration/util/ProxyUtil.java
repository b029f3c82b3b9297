// Stand-in for the host's ProxyUtil: a javassist proxy subclass made through the no-arg constructor.
package org.zeroturnaround.javarebel.integration.util;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

public class ProxyUtil {

  public static Object createProxy(Class<?> superclass, MethodHandler handler) throws Exception {
    ProxyFactory factory = new ProxyFactory();
    factory.setSuperclass(superclass);
    return factory.create(new Class[0], new Object[0], handler);
  }

}
