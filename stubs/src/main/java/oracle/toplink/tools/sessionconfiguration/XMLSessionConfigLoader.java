// Stand-in for native TopLink's XMLSessionConfigLoader (its toplink.jar is served nowhere): finds
// the sessions XML through the class loader and parses it. Never part of the host jar.
package oracle.toplink.tools.sessionconfiguration;

import java.io.FileNotFoundException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLSessionConfigLoader {

  private final String resourceName;

  public XMLSessionConfigLoader() {
    this("sessions.xml");
  }

  public XMLSessionConfigLoader(String resourceName) {
    this.resourceName = resourceName;
  }

  public Document loadDocument(ClassLoader loader, boolean validate) throws Exception {
    URL url = loader.getResource(resourceName);
    if (url == null) {
      throw new FileNotFoundException(resourceName);
    }
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(validate);
    return factory.newDocumentBuilder().parse(url.toString());
  }

}
