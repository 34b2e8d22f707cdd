// Stand-in for the host server, not the real host.
package net.embr.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The host's settings. A key that is not set gives the caller's default.
 */
public class PropertiesManager {
  private static final PropertiesManager instance = new PropertiesManager();

  private final Properties properties = new Properties();

  private PropertiesManager() {
  }

  public static PropertiesManager getInstance() {
    return instance;
  }

  public String getProperty(String key, String def) {
    String value = properties.getProperty(key);
    return value == null ? def : value;
  }

  /** def when unset or not a number. */
  public long getNumericProperty(String key, long def) {
    String value = properties.getProperty(key);
    if (value == null)
      return def;
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public boolean getBooleanProperty(String key, boolean def) {
    String value = properties.getProperty(key);
    return value == null ? def : Boolean.parseBoolean(value.trim());
  }

  /** Sets a key (the way an administrator or a test would); null removes it. */
  public void setProperty(String key, String value) {
    if (value == null)
      properties.remove(key);
    else
      properties.setProperty(key, value);
  }

  /**
   * Merges a properties file (ServerInfo.loadProperties): keys the host already holds keep their
   * value, the others are added.
   */
  public void load(InputStream in) throws IOException {
    Properties file = new Properties();
    file.load(in);
    synchronized (properties) {
      for (String key : file.stringPropertyNames()) {
        if (properties.getProperty(key) == null)
          properties.setProperty(key, file.getProperty(key));
      }
    }
  }
}
