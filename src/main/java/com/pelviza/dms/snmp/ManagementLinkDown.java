package com.pelviza.dms.snmp;

/**
 * An SNMP Link Down notification.
 */
public class ManagementLinkDown extends SoftDeviceNotification implements DigiSnmpConstants {

  /**
   * Creates a new instance of the ManagementLinkDown class
   * with associated devID.
   * @param deviceID the device identifier.
   */
  public ManagementLinkDown(String deviceID) {
    // Always queries the soft device, never the physical adapter.
    super(deviceID);
    setSnmpTrapOID(DIGI_NTFY_MGMT_LINK_DOWN);
  }

}
