package com.pelviza.dms.snmp;

/**
 * An SNMP notification for Excessive Cellular Data events.
 */
public class ExcessiveCellularData extends PhysicalDeviceNotification implements DigiSnmpConstants {

  /**
   * Creates a new instance of the ExcessiveCellularData class
   * with associated devID.
   * @param deviceID the device identifier.
   */
  public ExcessiveCellularData(String deviceID) {
    // The trap OID is set after the base constructor and is used when the notification is sent.
    super(deviceID);
    setSnmpTrapOID(DIGI_NTFY_EXCESSIVE_CELLULAR_DATA);
  }
}
