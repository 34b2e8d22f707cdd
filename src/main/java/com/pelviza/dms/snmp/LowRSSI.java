package com.pelviza.dms.snmp;

/**
 * An SNMP notification for Low RSSI events on the device.
 */
public class LowRSSI extends PhysicalDeviceNotification implements DigiSnmpConstants {

  /**
   * Creates a new instance of the LowRSSI class
   * with associated devID.
   * @param deviceID the device identifier.
   */
  public LowRSSI(String deviceID) {
    // Uses the physical adapter, or the soft device when disconnected.
    super(deviceID);
    setSnmpTrapOID(DIGI_NTFY_LOW_RSSI);
  }
}
