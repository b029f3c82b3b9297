/*
 * Registers bytecode processors for TopLink Essentials, native TopLink and EclipseLink classes,
 * mostly keyed by class name. Through these processors, entity manager factories get wrapped for
 * reloading, and mapping files and entity classes get registered for change monitoring. preinit
 * only registers processors and changes no class itself. checkDependencies decides whether the
 * plugin applies at all, and the remaining methods describe it.
 */
package org.zeroturnaround.jrebel.integration.toplink;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.generic.NopConstructorCBP;
import org.zeroturnaround.jrebel.integration.toplink.cbp.EclipseLinkMetadataProjectCBP;
import org.zeroturnaround.jrebel.integration.toplink.cbp.EntityManagerFactoryImplCBP;
import org.zeroturnaround.jrebel.integration.toplink.cbp.EntityManagerFactoryProviderCBP;
import org.zeroturnaround.jrebel.integration.toplink.cbp.EntityManagerSetupImplCBP;
import org.zeroturnaround.jrebel.integration.toplink.cbp.TopLinkMetadataProcessorCBP;
import org.zeroturnaround.jrebel.integration.toplink.cbp.TopLinkMetadataProjectCBP;
import org.zeroturnaround.jrebel.integration.toplink.cbp.TopLinkWeaverCBP;
import org.zeroturnaround.jrebel.integration.toplink.cbp.XMLProjectReaderCBP;
import org.zeroturnaround.jrebel.integration.toplink.cbp.XMLSessionConfigLoaderCBP;
import org.zeroturnaround.jrebel.integration.toplink.helper.EclipseLinkHelper;
import org.zeroturnaround.jrebel.integration.toplink.helper.TopLinkHelper;

public class TopLinkPlugin implements Plugin {

  public void preinit() {
    // The plugin's own class loader is passed with every registration.
    final ClassLoader cl = this.getClass().getClassLoader();
    final Integration integration = IntegrationFactory.getInstance();

    // The provider class gets the wrapping processor with TopLinkHelper, so the proxies it builds
    // go through the TopLink Essentials helper.
    integration.addIntegrationProcessor(
      cl,
      "oracle.toplink.essentials.ejb.cmp3.EntityManagerFactoryProvider",
      new EntityManagerFactoryProviderCBP(TopLinkHelper.class)
    );

    // Four implementation classes share one NopConstructorCBP instance; the non-base
    // EntityManagerFactoryImpl also gets EntityManagerFactoryImplCBP below, so two processors are
    // registered for that class.
    integration.addIntegrationProcessor(
      cl,
      new String[] {
        "oracle.toplink.essentials.internal.ejb.cmp3.base.EntityManagerFactoryImpl",
        "oracle.toplink.essentials.internal.ejb.cmp3.EntityManagerFactoryImpl",
        "oracle.toplink.essentials.internal.ejb.cmp3.base.EntityManagerImpl",
        "oracle.toplink.essentials.internal.ejb.cmp3.EntityManagerImpl"
      },
      NopConstructorCBP.getInstance()
    );
    integration.addIntegrationProcessor(
      cl,
      "oracle.toplink.essentials.internal.ejb.cmp3.EntityManagerFactoryImpl",
      new EntityManagerFactoryImplCBP()
    );
    integration.addIntegrationProcessor(
      cl,
      "oracle.toplink.essentials.internal.ejb.cmp3.metadata.MetadataProject",
      new TopLinkMetadataProjectCBP()
    );
    integration.addIntegrationProcessor(
      cl,
      "oracle.toplink.essentials.internal.ejb.cmp3.metadata.MetadataProcessor",
      new TopLinkMetadataProcessorCBP()
    );
    // Native non-JPA configuration is covered by the session loader and project reader processors,
    // which register the XML resources they read for monitoring.
    integration.addIntegrationProcessor(
      cl,
      "oracle.toplink.tools.sessionconfiguration.XMLSessionConfigLoader",
      new XMLSessionConfigLoaderCBP()
    );
    integration.addIntegrationProcessor(
      cl,
      "oracle.toplink.tools.workbench.XMLProjectReader",
      new XMLProjectReaderCBP()
    );
    // Registered without a class name, so this processor filters on the slash-form name it
    // receives: a name such as oracle/toplink/x/MySession, under oracle/toplink and ending in
    // Session, goes through NopConstructorCBP, and any other class gets its bytecode back
    // unchanged.
    integration.addIntegrationProcessor(
      cl,
      new ClassBytecodeProcessor() {

        public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
          if (classname.startsWith("oracle/toplink") && classname.endsWith("Session")) {
            return NopConstructorCBP.getInstance().process(cl, classname, bytecode);
          }
          return bytecode;
        }

        public int priority() {
          return 1;
        }

      }
    );
    // The weaver processor makes transform skip classes under oracle/toplink.
    integration.addIntegrationProcessor(
      cl,
      "oracle.toplink.essentials.internal.weaving.TopLinkWeaver",
      new TopLinkWeaverCBP()
    );

    // EclipseLink: the same provider wrapping, through EclipseLinkHelper
    integration.addIntegrationProcessor(
      cl,
      "org.eclipse.persistence.jpa.PersistenceProvider",
      new EntityManagerFactoryProviderCBP(EclipseLinkHelper.class)
    );
    // EclipseLink's factory and entity manager implementations get the same NopConstructorCBP as
    // their TopLink Essentials counterparts.
    integration.addIntegrationProcessor(
      cl,
      new String[] {
        "org.eclipse.persistence.internal.jpa.EntityManagerFactoryImpl",
        "org.eclipse.persistence.internal.jpa.EntityManagerImpl"
      },
      NopConstructorCBP.getInstance()
    );
    integration.addIntegrationProcessor(
      cl,
      "org.eclipse.persistence.internal.jpa.metadata.MetadataProject",
      new EclipseLinkMetadataProjectCBP()
    );
    integration.addIntegrationProcessor(
      cl,
      "org.eclipse.persistence.internal.jpa.EntityManagerSetupImpl",
      new EntityManagerSetupImplCBP()
    );
  }

  /**
   * Either marker class is enough: the JPA essentials provider or the native XML session loader.
   * The EclipseLink provider counts as well.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The lookups run left to right and stop at the first marker found.
    return crs.getClassResource("oracle.toplink.essentials.ejb.cmp3.EntityManagerFactoryProvider") != null ||
           crs.getClassResource("oracle.toplink.tools.sessionconfiguration.XMLSessionConfigLoader") != null ||
           crs.getClassResource("org.eclipse.persistence.jpa.PersistenceProvider") != null;
  }

  public String getId() {
    return "toplink_plugin";
  }

  public String getName() {
    return "TopLink plugin";
  }

  public String getDescription() {
    // The description is HTML list items joined into one string.
    return
        "<li>Reloads an EntityManagerFactory (SessionFactory) when any of the mapping files or annotated entity classes change.</li>" +
        "<li>Works with JPA configuration and non-JPA configuration if using org.springframework.orm.toplink.LocalSessionFactoryBean (<b>requires TopLinkSpringPlugin</b>).</li>" +
        "<li><em>Limitations: </em>Custom non-JPA configuration cannot be supported as we do not know how the configuration was loaded.</li>";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
