// Stand-in for native TopLink's XMLProjectReader (its toplink.jar is served nowhere): reads a
// project XML through the class loader and parses it. Never part of the host jar.
package oracle.toplink.tools.workbench;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLProjectReader {

  public static Document read(String fileName, ClassLoader classLoader) throws Exception {
    InputStream in = classLoader.getResourceAsStream(fileName);
    if (in == null) {
      throw new FileNotFoundException(fileName);
    }
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    } finally {
      in.close();
    }
  }

}
