/*
 * Rewrites a persistence provider so that both factory-creating methods return their result
 * through EntityManagerFactoryWrapper. Each call passes the provider, the created factory and the
 * original arguments, so the wrapper can repeat that call later. The helper class given at
 * construction decides whose static getInstance() the generated code calls.
 */
package org.zeroturnaround.jrebel.integration.toplink.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.toplink.EntityManagerFactoryWrapper;

public class EntityManagerFactoryProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  // TopLinkHelper or EclipseLinkHelper, whichever fits the provider
  private final Class<?> helper;

  public EntityManagerFactoryProviderCBP(Class<?> helper) {
    this.helper = helper;
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("javax.persistence");

    // In insertAfter source, $_ is the return value, $0 the provider, and $1 and $2 the name and
    // map, so the factory the method returns is replaced by whatever wrapNative gives back.
    ctClass
        .getDeclaredMethod("createEntityManagerFactory", cp.get(new String[] { String.class.getName(), Map.class.getName() }))
        .insertAfter(
            "$_ = (EntityManagerFactory) "
                + EntityManagerFactoryWrapper.class.getName()
                + ".wrapNative(" + helper.getName() + ".getInstance(), $0, $_, $1, $2);"
        );
    ctClass
        .getDeclaredMethod("createContainerEntityManagerFactory")
        .insertAfter(
            "$_ = (EntityManagerFactory) "
                + EntityManagerFactoryWrapper.class.getName()
                + ".wrapContainer(" + helper.getName() + ".getInstance(), $0, $_, $1, $2);"
        );
  }

}
