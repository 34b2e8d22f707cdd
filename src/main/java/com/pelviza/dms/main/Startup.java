/*
 * Starts and stops the device management plugin through the shared ServerInfo singleton. start
 * loads properties, registers this module and a DeviceServiceImpl as extensions, maps the path to
 * the application name, installs connection strategies on that application's server, adds the
 * device listener, then initializes soft devices and alarms. pluginsLoaded then hooks listeners
 * into other plugins' managers, and shutdown undoes the alarms, the extensions and the path
 * mapping.
 */
package com.pelviza.dms.main;

import com.pelviza.dms.DeviceServiceImpl;
import com.pelviza.dms.SoftDeviceManager;
import com.pelviza.dms.aic.AicInactiveSessionStrategy;
import com.pelviza.dms.aic.AicManager;
import com.pelviza.dms.alarms.DeviceAlarmsManager;
import com.pelviza.dms.operation.DeviceUpdateListener;
import com.pelviza.dms.operation.LostConnectionStrategy;
import com.pelviza.dms.operation.OperationStrategy;

import net.embr.dp.api.Application;
import net.embr.dp.api.PluginModule;
import net.embr.dp.api.Server;
import net.embr.dp.api.srvint.DeviceManager;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.LkaManager;
import net.embr.util.log.Log;

/**
 * Entry point for Device Management Services plugin module.
 */
public class Startup implements Application, PluginModule {
  
  /**
   * Path mapped to the application name in start and removed again in shutdown.
   */
  private static final String PATH = "devmgmtservices";
  private static final String PROPERTIES_FILE = "devmgmtservices.properties";
  private static final String APP_NAME = "DeviceManagementServices";
  
  /*
   * (non-Javadoc)
   * @see net.embr.dp.api.Application#getName()
   */
  public static String getName() {
    return APP_NAME;
  }
  
  private Server getServer(String appName) {
    return getServerInfo().getServer(appName);
  }
  
  private DeviceManager getDM(){
    return getServerInfo().getDeviceManager();
  }
  
  /*
   * (non-Javadoc)
   * @see net.embr.dp.api.Application#start()
   */
  public void start() {
    // One try covers every step, so the first exception is logged and skips all later steps, while
    // earlier registrations stay in place.
    try {
      // Property load failures are logged inside loadProperties and do not stop start.
      loadProperties();
      
      ServerInfo si = getServerInfo();
      si.registerExtension(getName(), this);
      DeviceServiceImpl deviceSvcImpl = new DeviceServiceImpl();
      si.registerExtension("DeviceService", deviceSvcImpl); 
      
      
      si.addMappedApplication(PATH, getName());
      // The server is fetched by application name only after the path has been mapped to that
      // name.
      Server server = getServer(getName());
      server.setNewConnectionStrategy(new OperationStrategy());
      server.setLostConnectionStrategy(new LostConnectionStrategy());
      
      getDM().addListener(new DeviceUpdateListener());
      
      SoftDeviceManager.initialize();
      DeviceAlarmsManager.getInstance().initialize();
      
      Log.log(this, "Started " + getName() + ".", 2, 66);
    }
    catch (Exception e) {
      Log.log(this, e, 2, 66);
    }
  }

  /*
   * (non-Javadoc)
   * @see net.embr.dp.api.Application#shutdown()
   */
  public void shutdown() {
    // Alarms are terminated before the extensions and path are removed; the strategies and device
    // listener set in start are not removed here.
    DeviceAlarmsManager.getInstance().terminate();
    
    // The extension names here must match those registered in start for the unregister calls to
    // find them.
    ServerInfo si = getServerInfo();
    si.unRegisterExtension(getName());
    si.unRegisterExtension("DeviceService");
    si.removeMappedApplication(PATH);
  }
  
  private void loadProperties() {
    try {
      ServerInfo si = getServerInfo();
      si.loadProperties(PROPERTIES_FILE);
    }      
    catch (ServerInfo.LoadPropertiesException e) {
      Log.log(this, "Exception loading " + getName() + " properties: " + e.toString(), 4, 64);
    }
  }

  /*
   * (non-Javadoc)
   * @see net.embr.dp.api.PluginModule#pluginsLoaded()
   */
  public void pluginsLoaded() {
    
    // The LkaManager extension may be absent, and then no last-known-address listener is added.
    // This OperationStrategy is a separate instance from the one set on the server in start.
    LkaManager lkaManager = (LkaManager)getServerInfo().getExtension("LkaManager");
    if (lkaManager != null){
      lkaManager.addListener(new OperationStrategy());
    }
    
    AicManager.getInstance().addListener(new AicInactiveSessionStrategy());
  }

  private ServerInfo getServerInfo(){
    return ServerInfo.getInstance();
  }
}
