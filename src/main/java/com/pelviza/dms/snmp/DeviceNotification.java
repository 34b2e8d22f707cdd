package com.pelviza.dms.snmp;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceQuerySettingCommand;
import com.pelviza.config.core.RCIDeviceQueryStateCommand;
import com.pelviza.dms.PhysicalDeviceAdapter;
import com.pelviza.dms.SoftDevice;
import com.pelviza.dms.alarms.AlarmHelper;

import net.embr.dp.apisrvint.AbstractSnmpNotification;
import net.embr.util.net.IPAddress;

/**
 * Represents the base class for Digi device SNMP notifications.
 * This class extends the abstract SNMP notification class
 * {@link net.embr.dp.apisrvint.AbstractSnmpNotification} to provide Digi 
 * device specific SNMP notifications. It contains common functionality to 
 * query the corresponding physical or soft device for additional information 
 * to be added to the SNMP notifications.  It also implements Digi device 
 * specific SNMP notification fields.
 */
public abstract class DeviceNotification extends AbstractSnmpNotification implements DigiSnmpConstants {
  
  private static final String PROCESSING_ERROR = "Error processing notification: ";
  
  /**
   * Fields default to empty or "0" so bindings can still be built when a device query fails.
   */
  private String deviceID = "";
  private String contact = "";
  private String description = "";
  private String location = "";
  private String globalIP = "";
  private String uptime = "0";
  
  /**
   * Either a SoftDevice or a PhysicalDeviceAdapter; any other non-null type fails the cast in the
   * queries and ends in the error description.
   */
  private Object deviceAdapter = null;
  
  /**
   * Creates a new instance of the DeviceNotification class
   * with associated devID.
   * @param deviceID the device identifier.
   */
  public DeviceNotification(String deviceID) {
    this.deviceID = deviceID;
  }
  
  /**
   * Returns the device identification.
   * @return the devID.
   */
  public String getDeviceID() {
    return deviceID;
  }
  
  /**
   * Sets the device adapter that is used to query the device for configuration 
   * data to be sent for the trap.
   * @param deviceAdapter the device adapter to set.
   */
  public void setDeviceAdapter(Object deviceAdapter) {
    this.deviceAdapter = deviceAdapter;
  }

  /*
   * (non-Javadoc)
   * @see net.embr.dp.apisrvint.AbstractSnmpNotification#buildNotification()
   */
  public void buildNotification() {
    // The query must run before uptime is read below.
    querySoftDevice();
    getGlobalIPAddress();
    // uptime is converted to 1/100 of a second
    setSystemUptime(Long.parseLong(uptime) * 100);
    addDeviceID();
    addContact();
    addLocation();
    addDescription();
    addGlobalIP();
  }
  
  /**
   * Adds the Device ID to the SNMP notification.
   */
  private void addDeviceID() {
    Vbs vbs = new Vbs(DIGI_DID_DEVICE_ID, deviceID);
    addVariableBinding(vbs);
  }
  
  /**
   * Adds the contact information to the SNMP notification.
   */
  private void addContact() {
    Vbs vbs = new Vbs(DIGI_DID_CONTACT, contact);
    addVariableBinding(vbs);
  }
  
  /**
   * Adds the location information to the SNMP notification.
   */
  private void addLocation() {
    Vbs vbs = new Vbs(DIGI_DID_LOCATION, location);
    addVariableBinding(vbs);
  }

  /**
   * Adds the description to the SNMP notification.
   */
  private void addDescription() {
    Vbs vbs = new Vbs(DIGI_DID_DESCRIPTION, description);
    addVariableBinding(vbs);
  }
  
  /**
   * Adds the global IP address to the SNMP notification.
   */
  private void addGlobalIP() {
    Vbs vbs = new Vbs(DIGI_DID_GLOBAL_IP, new IPAddress(globalIP));
    addVariableBinding(vbs);
  }

  /**
   * Queries a soft device for device settings and state data.
   */
  public void querySoftDevice() {
    if (deviceAdapter == null) {
      // The error is reported in the description binding, so a trap is still sent when no device
      // can be reached.
      description = PROCESSING_ERROR + "Device communication not available";
      return;
    }
    getSystemInfoSettings();
    getDeviceState();
  }
  
  /**
   * Queries the soft device system settings.
   */
  public void getSystemInfoSettings() {
    try {
      KvpNode queryRequest = new KvpNode();
      queryRequest.addChild(new KvpNode("system"));
      RCIDeviceQuerySettingCommand query = new RCIDeviceQuerySettingCommand(queryRequest);
      if (deviceAdapter instanceof SoftDevice) {
        ((SoftDevice)deviceAdapter).doCommand(query);
      }
      else {
        ((PhysicalDeviceAdapter)deviceAdapter).doCommand(query);
      }
      // On query errors the fields keep their earlier values.
      if (query.hasErrors()) {
        return;
      }
      KvpNode resultNode = query.getResultData();
      KvpNode systemNode = resultNode.getChild("system");
  
      contact = getStringField(systemNode, "contact");
      // Any exception replaces the description with an error text, while contact and location keep
      // what was already read.
      description = getStringField(systemNode, "description");
      location = getStringField(systemNode, "location");
      
    }
    catch(Exception e) {
      description = PROCESSING_ERROR + e.getMessage();
    }
  }
  
  /**
   * Queries the soft device state.
   */
  private void getDeviceState() {
    try {
      KvpNode queryRequest = new KvpNode();
      queryRequest.addChild(new KvpNode("device_stats"));
      RCIDeviceQueryStateCommand query = new RCIDeviceQueryStateCommand(queryRequest);
      if (deviceAdapter instanceof SoftDevice) {
        ((SoftDevice)deviceAdapter).doCommand(query);
      }
      else {
        ((PhysicalDeviceAdapter)deviceAdapter).doCommand(query);
      }
      if (query.hasErrors()) {
        return;
      }
      KvpNode resultNode = query.getResultData();
      KvpNode deviceNode = resultNode.getChild("device_stats");
  
      // A missing stats node or field yields an empty string, which leaves uptime at "0".
      String value = getStringField(deviceNode, "uptime");
      if (value.length() > 0) {
        uptime = value;
      }
    }
    catch(Exception e) {
      description = PROCESSING_ERROR + e.getMessage();
    }
  }
  
  /**
   * Gets a string field.
   * @param node the parent node.
   * @param fieldName the fieldName name.
   * @return String.
   */
  private String getStringField(KvpNode node, String fieldName) {
    String data = "";
    
    if (node != null) {
      KvpNode fieldNode = node.getChild(fieldName);
      if (fieldNode != null) {
        data = fieldNode.getStringValue();
      }
    }
    return data;
  }
  
  /**
   * Obtains the global IP address from the gateway.
   */
  private void getGlobalIPAddress() {
    // Called after the device query; the value is parsed as an IP address when its binding is
    // built.
    globalIP = AlarmHelper.getGlobalIP(deviceID);
  }
}
