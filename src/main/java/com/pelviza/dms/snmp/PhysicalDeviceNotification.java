package com.pelviza.dms.snmp;

import com.pelviza.dms.DeviceNotConnectedException;
import com.pelviza.dms.DeviceNotProvisionedException;
import com.pelviza.dms.PhysicalDeviceAdapterManager;
import com.pelviza.dms.SoftDeviceManager;

/**
 * Represents the generic SNMP notification handler for a physical device.
 */
public class PhysicalDeviceNotification extends DeviceNotification implements DigiSnmpConstants {
  

  /**
   * Creates a new instance of the PhysicalDeviceNotification
   * class with associated devID.
   * @param deviceID the device identifier.
   */
  public PhysicalDeviceNotification(String deviceID) {
    super(deviceID);
  }
  
  /**
   * This method builds the notification.
   */
  public void buildNotification() {
    // The adapter is resolved at build time, not at construction, so the latest connection state
    // is used.
    super.setDeviceAdapter(getPhyDevice(super.getDeviceID()));
    super.buildNotification();
  }
  
  /**
   * Returns a physical device object that matches the specified devID,
   * or the soft device if the physical device is not connected.
   * @param deviceID the device identifier.
   * @return a device object that matches the specified devID.
   */
  private Object getPhyDevice(String deviceID) {
    // Stays null when the device is neither connected nor provisioned, which the base class
    // reports as an error description.
    Object device = null;
    try {
      PhysicalDeviceAdapterManager phyMgr = PhysicalDeviceAdapterManager.getInstance();
      device = phyMgr.getPhysicalDeviceAdapter(deviceID);
    } catch (DeviceNotConnectedException e) {
      try {
        // Not connected: fall back to the soft device
        SoftDeviceManager manager = SoftDeviceManager.getInstance();
        device = manager.getSoftDevice(deviceID);
      } catch (DeviceNotProvisionedException e1) {

      }
    }    
    return device;
  }
}
