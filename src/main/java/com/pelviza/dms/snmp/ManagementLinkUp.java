package com.pelviza.dms.snmp;

/**
 * An SNMP Link Up notification.
 */
public class ManagementLinkUp extends SoftDeviceNotification implements DigiSnmpConstants {

  /**
   * Creates a new instance of the ManagementLinkUp class
   * with associated devID.
   * @param deviceID the device identifier.
   */
  public ManagementLinkUp(String deviceID) {
    // Always queries the soft device, never the physical adapter.
    super(deviceID);
    setSnmpTrapOID(DIGI_NTFY_MGMT_LINK_UP);
  }

}
