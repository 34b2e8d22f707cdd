package com.pelviza.dms.snmp;

/**
 * An SNMP notification for Serial Data Pattern events.
 */
public class SerialDataPattern
  extends PhysicalDeviceNotification
  implements DigiSnmpConstants {

  /**
   * Creates a new instance of the SerialDataPattern class
   * with associated devID.
   * @param deviceID the device identifier.
   */
  public SerialDataPattern(String deviceID) {
    // Uses the physical adapter, or the soft device when disconnected.
    super(deviceID);
    setSnmpTrapOID(DIGI_NTFY_SERIAL_DATA_PATTERN);
  }
}
