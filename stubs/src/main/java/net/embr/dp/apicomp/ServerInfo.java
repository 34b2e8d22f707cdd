// Stand-in for the host server, not the real host.
package net.embr.dp.apicomp;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.embr.dp.api.Server;
import net.embr.dp.api.srvint.DeviceManager;
import net.embr.dp.apisrvint.DeviceManagerImpl;
import net.embr.stub.StubDDNSManager;
import net.embr.stub.StubFirmwareManager;
import net.embr.stub.StubGatewayPersistencyManager;
import net.embr.stub.StubGroupManager;
import net.embr.stub.StubLkaManager;
import net.embr.stub.StubServer;
import net.embr.util.PropertiesManager;

/**
 * The host as a plug-in sees it: extensions by name, mapped applications with their Server, the
 * device manager and the settings. The host's own extensions (GroupManager, DDNSManager,
 * LkaManager, FirmwareManager, GatewayPersistencyManager) are registered from the start.
 */
public class ServerInfo {
  /** A properties file that is missing or cannot be read. */
  public static class LoadPropertiesException extends Exception {
    public LoadPropertiesException(String message) {
      super(message);
    }

    public LoadPropertiesException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  private static ServerInfo instance;

  private final Map<String, Object> extensions = new HashMap<String, Object>();
  /** mapped path -> application name */
  private final Map<String, String> mappedPaths = new HashMap<String, String>();
  /** application name -> its Server, while a path maps to it */
  private final Map<String, Server> servers = new HashMap<String, Server>();

  private ServerInfo() {
  }

  public static synchronized ServerInfo getInstance() {
    if (instance == null) {
      // Published before the host's extensions are built, so they may look the host up.
      instance = new ServerInfo();
      instance.registerExtension("GroupManager", StubGroupManager.getInstance());
      instance.registerExtension("DDNSManager", new StubDDNSManager());
      instance.registerExtension("LkaManager", new StubLkaManager());
      instance.registerExtension("FirmwareManager", new StubFirmwareManager());
      instance.registerExtension("GatewayPersistencyManager", new StubGatewayPersistencyManager());
    }
    return instance;
  }

  /** The Server of a mapped application; null while no path maps to it. */
  public synchronized Server getServer(String appName) {
    return servers.get(appName);
  }

  public DeviceManager getDeviceManager() {
    return DeviceManagerImpl.getInstance();
  }

  public synchronized void registerExtension(String name, Object extension) {
    extensions.put(name, extension);
  }

  public synchronized void unRegisterExtension(String name) {
    extensions.remove(name);
  }

  /** null when nothing is registered under the name. */
  public synchronized Object getExtension(String name) {
    return extensions.get(name);
  }

  /** Maps a path to an application; the application's Server exists from then on. */
  public synchronized void addMappedApplication(String path, String appName) {
    mappedPaths.put(path, appName);
    if (!servers.containsKey(appName))
      servers.put(appName, new StubServer(appName));
  }

  /** Removes the path; an application no other path maps to loses its Server. */
  public synchronized void removeMappedApplication(String path) {
    String appName = mappedPaths.remove(path);
    if (appName != null && !mappedPaths.containsValue(appName))
      servers.remove(appName);
  }

  /** Merges the classpath resource into PropertiesManager. */
  public void loadProperties(String name) throws LoadPropertiesException {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null)
      loader = ServerInfo.class.getClassLoader();
    InputStream in = loader.getResourceAsStream(name);
    if (in == null)
      throw new LoadPropertiesException("Properties file " + name + " not found");
    try {
      PropertiesManager.getInstance().load(in);
    } catch (IOException | IllegalArgumentException e) {
      throw new LoadPropertiesException("Properties file " + name + " could not be read: " + e, e);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
  }
}
