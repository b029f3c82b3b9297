// Stand-in for the host's persistence unit info of a unit whose classes also live in extra class
// folders: delegates to the container's unit info and looks into those folders.
package org.zeroturnaround.jrebel.integration.global.eclipselink;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;

import org.zeroturnaround.javarebel.watcher.Watcher;

public class JrPersistenceUnitInfo implements PersistenceUnitInfo {

  private final PersistenceUnitInfo delegate;
  private final File[] folders;

  public JrPersistenceUnitInfo(PersistenceUnitInfo delegate, File... folders) {
    this.delegate = delegate;
    this.folders = folders;
  }

  /**
   * Names of the classes found in the extra folders.
   */
  public List<String> getRebelClasses() {
    List<String> names = new ArrayList<String>();
    for (File folder : folders) {
      for (String path : files(folder).keySet()) {
        if (path.endsWith(".class")) {
          String name = path.substring(folder.getPath().length() + 1, path.length() - ".class".length());
          names.add(name.replace(File.separatorChar, '.'));
        }
      }
    }
    return names;
  }

  /**
   * The extra folder that holds file, else root.
   */
  public URL getRootWithFile(URL root, String file) throws MalformedURLException {
    for (File folder : folders) {
      if (new File(folder, file).isFile()) {
        return folder.toURI().toURL();
      }
    }
    return root;
  }

  /**
   * A watcher whose hasChanged() is true once after a file in the extra folders is added, removed
   * or modified.
   */
  public Watcher buildWatcher() {
    return new Watcher() {

      private Map<String, Long> last = files();

      public synchronized boolean hasChanged() {
        Map<String, Long> now = files();
        boolean changed = !now.equals(last);
        last = now;
        return changed;
      }

    };
  }

  private Map<String, Long> files() {
    Map<String, Long> files = new TreeMap<String, Long>();
    for (File folder : folders) {
      files.putAll(files(folder));
    }
    return files;
  }

  // The path and last-modified time of each file below dir
  private static Map<String, Long> files(File dir) {
    Map<String, Long> files = new TreeMap<String, Long>();
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          files.putAll(files(child));
        } else {
          files.put(child.getPath(), child.lastModified());
        }
      }
    }
    return files;
  }

  public String getPersistenceUnitName() {
    return delegate.getPersistenceUnitName();
  }

  public String getPersistenceProviderClassName() {
    return delegate.getPersistenceProviderClassName();
  }

  public PersistenceUnitTransactionType getTransactionType() {
    return delegate.getTransactionType();
  }

  public DataSource getJtaDataSource() {
    return delegate.getJtaDataSource();
  }

  public DataSource getNonJtaDataSource() {
    return delegate.getNonJtaDataSource();
  }

  public List<String> getMappingFileNames() {
    return delegate.getMappingFileNames();
  }

  public List<URL> getJarFileUrls() {
    return delegate.getJarFileUrls();
  }

  public URL getPersistenceUnitRootUrl() {
    return delegate.getPersistenceUnitRootUrl();
  }

  public List<String> getManagedClassNames() {
    return delegate.getManagedClassNames();
  }

  public boolean excludeUnlistedClasses() {
    return delegate.excludeUnlistedClasses();
  }

  public SharedCacheMode getSharedCacheMode() {
    return delegate.getSharedCacheMode();
  }

  public ValidationMode getValidationMode() {
    return delegate.getValidationMode();
  }

  public Properties getProperties() {
    return delegate.getProperties();
  }

  public String getPersistenceXMLSchemaVersion() {
    return delegate.getPersistenceXMLSchemaVersion();
  }

  public ClassLoader getClassLoader() {
    return delegate.getClassLoader();
  }

  public void addTransformer(ClassTransformer transformer) {
    delegate.addTransformer(transformer);
  }

  public ClassLoader getNewTempClassLoader() {
    return delegate.getNewTempClassLoader();
  }

}
