package com.pelviza.dms.snmp;

import com.pelviza.dms.DeviceNotProvisionedException;
import com.pelviza.dms.SoftDevice;
import com.pelviza.dms.SoftDeviceManager;

/**
 * Represents the generic SNMP notification handler for a soft device.
 */
public abstract class SoftDeviceNotification extends DeviceNotification {

  /**
   * Creates a new instance of the SoftDeviceNotification class
   * with associated devID.
   * @param deviceID the device identifier.
   */
  public SoftDeviceNotification(String deviceID) {
    super(deviceID);
  }
  
  /**
   * This method builds the notification.
   */
  public void buildNotification() {
    // The soft device is resolved at build time; a null result is reported as an error description
    // by the base class.
    super.setDeviceAdapter(getSoftDevice(super.getDeviceID()));
    super.buildNotification();
  }
  
  /**
   * Returns a Soft Device object that matches specified devID.
   * @param deviceID the device identifier.
   * @return a Soft Device object that matches specified devID.
   */
  private SoftDevice getSoftDevice(String deviceID) {
    // An unprovisioned device leaves this null instead of throwing.
    SoftDevice softDevice = null;
    try {
      SoftDeviceManager manager = SoftDeviceManager.getInstance();
      softDevice = manager.getSoftDevice(deviceID);
    } catch (DeviceNotProvisionedException e) {

    }
    
    return softDevice;
  }
}
