package com.pelviza.dms.aic;

import com.pelviza.dms.main.Startup;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.embr.dp.api.Server;
import net.embr.dp.apicomp.DeviceMember;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.DeviceManagerImpl;
import net.embr.dp.db.DeviceInformationManager;
import net.embr.protocol.common.DeviceID;
import net.embr.protocol.server.DeviceConnection;
import net.embr.protocol.server.DeviceConnectionManager;
import net.embr.protocol.server.TrafficReport;
import net.embr.rm.facade.RelationshipManager;
import net.embr.util.PropertiesManager;
import net.embr.util.log.Log;

/**
 * <p>Singleton which manages device activity to ensure that
 * idle AIC connections are terminated.</p>
 *
 */
public class AicManager
{
  /**
   * Server properties for configuring AIC.
   */
  public static final String INACTIVITY_TIMEOUT =
    "devmgmtservices.aic.inactivity.timeout";
  public static final String AIC_CONNECTION_ATTEMPT_TIMEOUT =
    "devmgmtservices.aic.connection.attempt.timeout";
  public static final String DEVICE_OPERATION_TRIGGER_ENABLED =
    "devmgmtservices.aic.device.operation.trigger.enabled";

  // Name of the device management service
  private static final String DEV_MGMT_SERVCIE_NAME = "management-console";

  /** Default connection attempt timeout (ms) */
  public static final long DEFAULT_CONNECTION_ATTEMPT_TIMEOUT = 30000;
  
  /** Default inactivity timeout (ms) */
  public static final long DEFAULT_INACTIVITY_TIMEOUT = 300000;

  /** Actual smallest allowable sample rate (ms) */
  private static final long MIN_SAMPLE_RATE = 15000;
  
  /** Singleton */
  private static AicManager instance = null;
  
  /**
   * <p>Tracks device activity for automatic disconnect of inactive devices.
   * Keys are device identifiers (strings).  Values are Activity objects.</p>
   */
  private HashMap deviceActivity;
  
  /** Global, default idle timeout (ms) */
  private long inactiveTimeout;
  
  /**
   * Inactivity detection can be completely disabled by setting
   * the timeout to zero.
   */
  private boolean inactivityDetectionDisabled;
  
  /**
   * <p>Inactivity listeners.</p>
   */
  private ArrayList listeners;
  
  /**
   * <p>Thread that performs periodic inactivity checks.</p>
   */
  private Thread timer;
  
  /**
   * <p>Flag checked by the timer thread
   * indicating if it should continue running or not.
   */
  private boolean run;
  
  /**
   * <p>Identifies (by their identifier strings) devices
   * for which AIC operations are in progress.  Used to
   * synchronize access to devices to prevent one AIC
   * attempt from stomping on another.</p>
   */
  private HashMap deviceLock;
  
  
  /**
   * <p>Constructor.</p>
   */
  private AicManager() {
    // Any failure here leaves the remaining fields null, and later calls then fail inside their
    // own catch blocks.
    try {
      deviceActivity = new HashMap();
      inactivityDetectionDisabled = false;
      // Must run after the disabled flag is cleared, because reading the property can set that
      // flag to true.
      inactiveTimeout = getInactivityTimeoutProperty();
      listeners = new ArrayList();
      run = false;
      deviceLock = new HashMap();
    } catch (Exception e) {
      logMinor("AicManager constructor" +
        " unexpected exception: " + e.getMessage());
    }
  }
  

  /**
   * <p>Returns A reference to the singleton instance.</p>
   * @return an instance of AicManager
   */
  public static synchronized AicManager getInstance() {
    if (instance == null) {
      instance = new AicManager();
    }
    
    return instance;
  }
  
  
  /**
   * <p>Updates activity for the specified device by setting
   * the current timestamp and retrieving latest traffic stats.</p>
   * @param deviceId - device identifier
   */
  public void updateDeviceActivity(
    String deviceId
  ) {
    updateDeviceActivity(
      deviceId,
      System.currentTimeMillis(),
      getTotalTraffic(deviceId));
  }
  
  
  /**
   * <p>Updates activity for the specified device with the current
   * timestamp and the specified traffic amount.  Does NOT retrieve
   * traffic stats.</p>
   * @param deviceId - device identifier
   * @param bytes - most recent total traffic amount
   */
  public void updateDeviceActivity(
    String deviceId,
    long bytes
  ) {
    updateDeviceActivity(
      deviceId,
      System.currentTimeMillis(),
      bytes);
  }
  
  
  /**
   * <p>Updates activity for the specified device and timestamp.
   * Called by an update request for the device.</p>
   * @param deviceId - device identifier
   * @param time - activity timestamp (in ms-since-1970 format)
   * @param bytes - most recent total traffic amount
   */
  public void updateDeviceActivity(
            String deviceId,
            long time,
            long bytes
            ) {
    try {
      if (inactivityDetectionDisabled) {
        return;
      }
      
      synchronized(deviceActivity) {
        // Replacing the entry resets the idle clock. For example, a put at time T with a 300000 ms
        // timeout makes the device eligible for timeout at T + 300000.
        deviceActivity.put(deviceId, new Activity(time, bytes));
        // Runs while the activity map is locked, so the timer thread cannot read the map until the
        // start attempt finishes.
        startTimerRelentlessly();
      }
    } catch (Exception e) {
      logMinor("AicManager.updateDeviceActivity()" +
        " unexpected exception: " + e.getMessage());
    }
  }
  
  
  /**
   * <p>Removes the specified device from activity tracking.
   * Called by a clean disconnect.</p>
   * @param deviceId
   */
  public void clearDeviceActivity(
            String deviceId
            ) {
    try {
      synchronized(deviceActivity) {
        deviceActivity.remove(deviceId);
        
        // Stop the timer if no more devices are being tracked.
        if (deviceActivity.isEmpty()) {
          stopTimer();
        }
      }
    } catch (Exception e) {
      logMinor("AicManager.clearDeviceActity()" +
        " unexpected exception: " + e.getMessage());
    }
  }
  
  
  /**
   * <p>Checks the inactivity of all active devices according to
   * the latest traffic stats.  Listeners are notified of devices
   * for which there has been no traffic within the inactivity
   * timeout.</p>
   */
  public void checkInactivity() {
  try {
    synchronized(deviceActivity) {
      long currentTime = System.currentTimeMillis();
      // updateDeviceActivity only replaces the value for a key that is already present, so the
      // map's key set does not change and this iterator stays valid.
      Iterator iter = deviceActivity.keySet().iterator();
      while (iter.hasNext()) {
        String deviceId = (String)iter.next();
        Activity idata = (Activity)deviceActivity.get(deviceId);
        long traffic = getTotalTraffic(deviceId);
        // Traffic is cumulative, so any increase counts as activity. Traffic that stays the same
        // or drops, such as 0 after the connection is gone, counts as idle.
        if (traffic > idata.bytes) {
          updateDeviceActivity(deviceId, traffic);
        }
        else {
          // Timeout?
          if (currentTime - idata.time >= inactiveTimeout) {
            // Listeners run while the map is locked. If one calls clearDeviceActivity on this same
            // thread, the map changes under this iterator and the loop ends in the catch.
            notifyInactivity(deviceId);
          }
        }
      }
    }
  } catch (Exception e) {
    logMinor("AicManager.checkInactivity()" +
      " unexpected exception: " + e.getMessage());
  }
  }
  
  
  /**
   * <p>Adds an inactivity listener.</p>
   * @param listener inactivity listener to add
   */
  public void addListener(
            AicInactivityListener listener
            ) {
    synchronized(listeners) {
      listeners.add(listener);
    }
  }
  
  
  /**
   * <p>Removes an inactivity listener.</p>
   * @param listener inactivity listener to remove
   */
  public void removeListener(
            AicInactivityListener listener
            ) {
    synchronized(listeners) {
      listeners.remove(listener);
    }
  }
  
  
  /**
   * <p>Notifies all listeners of inactivity.</p>
   * @param deviceId - device identifier of the inactive device
   */
  public void notifyInactivity(
            String deviceId
            ) {
    // A listener that calls addListener or removeListener from inside its callback changes the
    // list during iteration and throws from here.
    synchronized (listeners) {
      Iterator iter = listeners.iterator();
      while (iter.hasNext()) {
        ((AicInactivityListener)iter.next()).inactivity(deviceId);
      }
    }
  }
  
  
  /**
   * <p>Returns the current inactive timeout value.</p>
   */
  public long getInactivityTimeout() {
    return inactiveTimeout;
  }
  
  
  /**
   * <p>Returns the device's most recent total traffic amount.</p>
   * @param deviceId - device identifier string
   * @return long most recent total byte amount
   */
  public long getTotalTraffic(
                  String deviceId
                  ) {
    DeviceID jDeviceId = new DeviceID(deviceId);
    DeviceConnection dc =
      DeviceConnectionManager.getInstance().getDeviceConnection(jDeviceId);
    if (dc != null) {
      // Retrieve device information and calculate inbound + outbound traffic.
      TrafficReport tr = dc.getTrafficReport();
      // Adds bytes in and bytes out. For example, 1200 in plus 800 out gives 2000.
      return tr.getBytesIn() + tr.getBytesOut();
    }
    
    // Returns 0 when there is no live connection, so a device without a connection never shows new
    // traffic.
    return 0;
  }
  
  
  /**
   * <p>Returns the lock for the specified device.</p>
   * @param deviceId - device identifier string
   * @return Object synchronization lock for the device
   */
  private Object getDeviceLock(String deviceId) {
    synchronized (deviceLock) {
      Object lock = deviceLock.get(deviceId);
      // Creates one lock object per device id and keeps it forever, so every connect for the same
      // device shares the same monitor.
      if (lock == null) {
        lock = new Object();
        deviceLock.put(deviceId, lock);
      }
      return lock;
    }
  }
  
  
  /**
   * <p>Returns global per-device inactivity timeout property.
   * Value is in milliseconds.  Default timeout is returned if none
   * defined.</p>
   */
  private long getInactivityTimeoutProperty() {
    long result = DEFAULT_INACTIVITY_TIMEOUT;
    String value = 
      PropertiesManager.getInstance().getProperty(
        INACTIVITY_TIMEOUT,
        null);
    if (value != null) {
      try {
        // Convert minutes to milliseconds since inactiveTimeout value
        // is in milliseconds.  An invalid value leaves the default.
        result = 60 * 1000 * Long.parseLong(value);
        // A value of 0 disables detection, and the 0 timeout is still stored. A negative value
        // does not disable it.
        if (result == 0) {
          inactivityDetectionDisabled = true;
        }
      } catch (Exception e) {}
    }
    
    return result;
  }
  
  
  /**
   * <p>Returns boolean value of device operation trigger enablement.</p>
   * @return boolean indicating if device operation triggers are enabled
   */
  public boolean isDeviceOperationTriggerEnabled() {
    return PropertiesManager.getInstance().getBooleanProperty(
      DEVICE_OPERATION_TRIGGER_ENABLED, false);
  }
  
  
  /**
   * <p>Returns AIC connection timeout property.
   * Value is in milliseconds.  Default timeout is returned if none
   * defined.</p>
   */
  public long getAicConnectionTimeoutProperty() {
    long result = DEFAULT_CONNECTION_ATTEMPT_TIMEOUT;
    String value = 
      PropertiesManager.getInstance().getProperty(
        AIC_CONNECTION_ATTEMPT_TIMEOUT,
        null);
    if (value != null) {
      try {
        // Convert seconds to milliseconds since result value is in 
        // milliseconds. An invalid value leaves the default.
        result = 1000 * Long.parseLong(value);
      } catch (Exception e) {}
    }
    
    return result;
  }
  

  /**
   * <p>Performs up to five attempts to start the AIC
   * inactivity timer thread: recreate task and start, or start.</p>
   */
  private void startTimerRelentlessly() {
    // Four retries to start the timer.
    for (int i = 0; i < 5; i++) {
      // Start the timer if it's not running.
      try {
        startTimer();
        // Stops retrying as soon as the thread is alive.
        if(timer.isAlive()){
          return;
        }
      } catch (Exception e) {
        logMinor("AicManager.startTimerRentlessly()"+
          " unexpected exception: " + e.getMessage());
        e.printStackTrace();
      }
      
      // Didn't start.  Recover timer and retry.
      try {
        // Each failed attempt applies a stronger recovery step: stop the timer, then stop it
        // again, then drop the reference, then interrupt the thread. The last pass only logs.
        switch (i) {
          case 0:
            try { stopTimer(); } catch (Exception e) { logMinor("AicManager.startTimerRelentlessly retry[1] stopTimer exception: " + e.getMessage()); }
            logMinor("AicManager.startTimerRelentlessly() retry[1] attempting restart");
            break;
          case 1:
            try { stopTimer(); } catch (Exception e) { logMinor("AicManager.startTimerRelentlessly retry[2] stopTimer exception: " + e.getMessage()); e.printStackTrace(); }
            logMajor("AicManager.startTimerRelentlessly() retrt[2] attempting restart");
            break;
          case 2:
            timer = null;
            stopTimer();
            logMajor("AicManager.startTimerRelentlessly() retrt[3] attempting restart");
            break;
          case 3:
            if (timer != null) {
              timer.interrupt();
            }
            logMajor("AicManager.startTimerRelentlessly() retrt[4] attempting restart");
            break;
          case 4:
            logMajor("FATAL ERROR: AicManager inactivity monitoring is not functioning");
        }
      } catch (Exception e) {
        logMajor("AicManager inactivity monitoring is not functioning properly");
      }
    }
  }
  
  
  /**
   * <p>Starts the AIC inactivity timer thread.</p>
   * @throws Exception if an error occurs trying to start the timer
   */
  private void startTimer() throws Exception {
    // A thread that has ended is kept here while this field is still set. Only stopTimer clears
    // the reference, so a new thread can be created.
    if (timer == null) {
      run = true;
      timer = new Thread() {
        public void run() {
          // `run` is shared with any thread started later, which sets it back to true, so the
          // interrupt from stopTimer is what ends this thread.
          while (run) {
            try {
              Thread.sleep(smartSampleRate());
              // Goes through getInstance rather than the enclosing instance.
              AicManager.getInstance().checkInactivity();
            } catch (InterruptedException e) {
              return;
            }
            catch (Exception e) {
              logMinor("AicManager.startTimer().timer"+
              " unexpected exception: " + e.getMessage());
            }
          }
        }
      };
      
      timer.setName("AicInactivityTimer");
    }
    
    if (!timer.isAlive()) {
      timer.start();
    }
  }
  
  
  /**
   * <p>Returns the amount of time that activity should be checked (in ms).
   * This takes into consideration the minimum limit.</p>
   * @return amount of time that activity should be checked (in ms)
   * @throws Exception
   */
  private long getSampleRate() throws Exception {
    // One fifth of the timeout plus 3 s, with a floor of 15 s. For example, 300000 gives 63000,
    // and 60000 gives 15000 once the floor applies.
    long sampleRate = (inactiveTimeout / 5) + 3000;
    if (sampleRate < MIN_SAMPLE_RATE) {
      sampleRate = MIN_SAMPLE_RATE;
    }
    return sampleRate;
  }  
  
  
  /**
   * <p>Returns the actual (check) amount of time that activity
   * should be checked based on inactiveTimeout and relative
   * to the 'oldest' device.</p>
   * @return amount of time that activity should be checked (in ms)
   * @throws Exception
   */
  private long smartSampleRate() throws Exception {
    // Get the activity time range over all device activities (using the
    // synchronized set).  If the time range of activities is out-of-scope
    // of inactiveTimout, then use inactiveTimeout and determine the
    // activity sample rate.
    long oldestActivity = 0;
    // When the map is empty, both stay 0. That makes msToTimeout hugely negative, so the result
    // becomes MIN_SAMPLE_RATE.
    long newestActivity = 0;
    synchronized (deviceActivity) {
     Iterator iter = deviceActivity.keySet().iterator();
     while (iter.hasNext()) {
       String key = (String)iter.next();
       Activity data = (Activity)deviceActivity.get(key);
       // Get earliest timestamp.
       if (oldestActivity == 0) {
         oldestActivity = data.time;
       }
       if (data.time < oldestActivity) {
         oldestActivity = data.time;
       }
       // Get most recent timestamp.
       if (data.time > newestActivity) {
         newestActivity = data.time;
       }
     }
    }

    // Calculate the number of ms until an inactivity timeout is reached for
    // the oldest device.
    long currentTime = System.currentTimeMillis();
    // For example, activity at T with a 300000 ms timeout, checked at T + 280000, gives 20000 ms
    // to timeout.
    long msToTimeout = (oldestActivity + inactiveTimeout) - currentTime;

    // Calculate the number of ms that has elapsed since a device
    // had activity.
    long msSinceActivity = currentTime - newestActivity;

    // Determine the sample rate. First, get a default sample rate based
    // on the inactivity timeout.
    long sampleRate = getSampleRate();
    
    // If it has been less than a calculated sample rate since
    // a device had activity, then set it to 30 seconds.
    // This value will get replaced by a sample sooner if needed below.
    if (msSinceActivity < sampleRate) {
      // A fixed 30 s check interval is used after recent activity, even when the computed rate is
      // smaller, for example the 15000 floor.
      sampleRate = 30000;
    }

    // If we are about to timeout, then use the msToTimeout for the
    // sample rate.  Unless msToTimeout is less that the MIN_SAMPLE_RATE.
    if (msToTimeout < sampleRate) {
      // Check if the time to timeout is less than the smallest allowed 
      // sample rate.  If it is, then give it the smallest sample rate.
      if (msToTimeout < MIN_SAMPLE_RATE) {
        // Never sleeps less than 15 s, so a timeout can be noticed up to about 15 s late.
        msToTimeout = MIN_SAMPLE_RATE;
      }
      return msToTimeout;
    }
    else {
      // Then return the sample rate.
      return sampleRate;
    }
  }
  
  
  /**
   * <p>Stops the AIC inactivity timer thread.</p>
   * @throws Exception if an error occurs trying to stop the timer
   */
  private void stopTimer() throws Exception {
    // Interrupting wakes the thread from its sleep so it can see that `run` is false and exit.
    run = false;
    if (timer != null){
      timer.interrupt();
    }
    // The reference is dropped at once without waiting for the old thread to finish.
    timer = null;
  }
  
  
  /**
   * <p>Barf out a message at MAJOR severity.</p>
   * @param msg message text
   */
  private void logMajor(
            String msg
            ) {
    Log.log(this, msg, 8, 2);
  }
  
  
  /**
   * <p>Barf out a message at MINOR severity.</p>
   * @param msg message text
   */
  private void logMinor(
            String msg
            ) {
    Log.log(this, msg, 4, 2);
  }
  
  
  /**
   * <p>Barf out a message at INFO severity.</p>
   * @param msg message text
   */
  private void logInfo(
            String msg
            ) {
    Log.log(this, msg, 2, 2);
  }
  
  
  /**
   * <p>Barf out a message at DEBUG severity.</p>
   * @param msg message text
   */
  private void logDebug(
            String msg
            ) {
    Log.log(this, msg, 1, 2);
  }
  
  
  /**
   * <p>Returns boolean indicating if AIC is
   * enabled for the specified device.</p>
   * @param deviceId device identifier
   * @return boolean indicating AIC enablement
   */
  public static boolean isAicEnabled(String deviceId) {
    boolean result = false;

    try {
      // Check if the property has been enabled.
      if (! getInstance().isDeviceOperationTriggerEnabled()) {
        return false;
      }      
    
      // Validate that connection information is available.
      result = getInstance().isLkaKnown(deviceId);
    } catch (Exception e) {
      String msg =
        "AicManager.isAicEnabled()" +
        " unexpected exception: " + e.getMessage();
      getInstance().logMinor(msg);
    }
    
    return result;
  }
  
  
  /**
   * <p>Returns boolean indicating if the specified device has
   * a valid last-known address.</p>
   * @param deviceId device identifier
   * @return boolean indicating last-known address validity
   */
  private boolean isLkaKnown(String deviceId) {
    boolean result = false;
  
    try {
    String lkAddress = DeviceManagerImpl.getInstance().getLastKnownAddress(
                         new DeviceMember(deviceId));
    
    result = (lkAddress != null) && (lkAddress.length() > 0);
    if (result) {
      try {
        // A name that cannot be resolved counts as no known address.
        InetAddress.getByName(lkAddress);
      } catch (UnknownHostException e) {
        result = false;
      }
    }
    } catch (Exception e) {
      logMinor("AicManager.isLkaKnown()"+
        " unexpected exception: " + e.getMessage());
    }
    
    return result;
  }
  
  
  /**
   * <p>Utility method which initiates an AIC
   * device operation on the caller's thread
   * and returns a boolean flag indicating if
   * it succeeded or not.</p>
   * @param deviceId device identifier
   * @param logSource logging source
   * @return true if no errors were reported, false otherwise
   */
  public static boolean autoConnect(String deviceId, Object logSource) {
    // Disabled?
    if (! isAicEnabled(deviceId)) {
      return false;
    }
          
    // Try to connect.
    return (connect(deviceId, logSource) == null);
  }
  
  
  /**
   * <p>Utility method which initiates an AIC
   * device operation on the caller's thread
   * and returns a list of errors encountered
   * if it failed.</p>
   * @param deviceId device identifier
   * @param logSource logging source
   * @return list of errors, or null for success
   */
  public static List connect(String deviceId, Object logSource) {
    // Connections are synchronized per-device
    synchronized(getInstance().getDeviceLock(deviceId)) {
      try {
        // Make sure we're not already connected before we initiate the
        // request to connect.

        DeviceInformationManager devinfomgr=DeviceInformationManager.getInstance();

        // Skips the attempt when the device is already connected and returns null, the same value
        // as success.
        if(!devinfomgr.isConnected(deviceId)){
          ApplicationInitiatedConnectionHelper helper =
            new ApplicationInitiatedConnectionHelper(
              getServiceUrl(), getServer());
  
          // Initiate auto-connect to the device.
          helper.clearErrors();
          helper.connect(deviceId);
          
          // A timeout throws instead of returning errors; the catch below reports it as the error.
          List errors = helper.getErrors();
          if (errors != null) {
            Log.log(logSource,
              "Application initiated connection failed with errors: " +
              formatErrors(errors),
              2, 2);
          }
  
          // Successful if errors are absent.
          return errors;
        }
      } catch (Exception e)  {
        Log.log(logSource,
          "Application initiated connection attempt exception: " +
          e.getMessage(),
          4, 2);
        return Collections.singletonList(deviceId + " " + e.getMessage());
      }
    }    
    // The already-connected case ends here with null.
    return null;
  }
  
  
  /**
   * <p>Formats error list as a newline-delimited string
   * for logging.</p>
   * @param errors list of failure error strings
   * @return formatted list
   */
  private static String formatErrors(
                  List errors
                  ) {
    StringBuilder sb = new StringBuilder("");
    
    if (errors != null) {
      Iterator iter = errors.iterator();
      while (iter.hasNext()) {
        sb.append((String)iter.next() + "\n");
      }
    }
    
    return sb.toString();
  }
  
  
  /**
   * <p>Returns Embrane Server.</p>
   * @return Server Embrane Server.
   */
  private static Server getServer() {
    return getSI().getServer(Startup.getName());
  }
  
  
  /**
   * <p>Returns Embrane ServerInfo.</p>
   * @return ServerInfo Embrane ServerInfo
   */
  private static ServerInfo getSI() {
    return ServerInfo.getInstance();
  }
  
  
  /** 
   * <p>Returns the management service URL for this server.</p>
   */
  private static String getServiceUrl() {
    String serviceUrl = null;
    RelationshipManager rm = new RelationshipManager();

    // Always true; the host name is tried first, then the IP address, then the local address.
    if (serviceUrl==null) {
      try {
        //get the hostname from the service
        serviceUrl = rm.getService(DEV_MGMT_SERVCIE_NAME).getHostName();
      }
      catch (Exception e) {}
    }
    if (serviceUrl==null) {
      try {
        //didn't work, try to get the ip address instead
        serviceUrl = rm.getService(DEV_MGMT_SERVCIE_NAME).getIpAddress();
      }
      catch (Exception e) { }
    }
    if (serviceUrl==null) {
      //still didn't get it, then just use the local host address as a last resort
      String ip = null;
      try {
        ip = InetAddress.getLocalHost().getHostAddress().toString();
      }
      catch (Exception e) {
        ip = "unknown";
      }
      serviceUrl = "en://" + ip + "/";
    }
    return serviceUrl;
  }
  
  
  /**
   * <p>Inner class for tracking activity of a device.</p>
   */
  private class Activity {
    /**
     * <p>Time of most recent traffic
     * (or connection time, before traffic exists),
     * in ms-since-1970 format.</p>
     */
    public long time;
    
    /**
     * <p>Amount of most recent traffic (bytes).</p>
     */
    public long bytes;
    
    
    /**
     * <p>Constructor.</p>
     */
    public Activity(long time, long bytes) {
      this.time = time;
      this.bytes = bytes;
    }
  }
}
