/*
 * Defines SNMP object identifiers as dotted strings. Each one is built by appending an arc to its
 * parent constant, so a subtree can be moved by changing one node.
 */
package com.pelviza.dms.snmp;

/**
 * Constant definitions for Digi SNMP trap and device specific data.
 */
public interface DigiSnmpConstants {

  /**
   * Standard SNMP private enterprises arc; the subtrees below it belong to individual enterprises.
   */
  public static final String ENTERPRISE = "1.3.6.1.4.1";
  public static final String DIGI_ENTERPRISE = ENTERPRISE + ".332";

  // Devices
  public static final String DIGI_PRODUCTS = DIGI_ENTERPRISE + ".11";
  public static final String DIGI_CONNECT = DIGI_PRODUCTS + ".6";
  // Device Information
  public static final String DIGI_DEVICE_IDENTITY = DIGI_CONNECT + ".2";
  /**
   * Worked value: 1.3.6.1.4.1 + .332 + .11 + .6 + .2 + .1 gives 1.3.6.1.4.1.332.11.6.2.1.
   */
  public static final String DIGI_DID_DESCRIPTION = DIGI_DEVICE_IDENTITY + ".1";
  public static final String DIGI_DID_CONTACT = DIGI_DEVICE_IDENTITY + ".2";
  public static final String DIGI_DID_LOCATION = DIGI_DEVICE_IDENTITY + ".3";        
  public static final String DIGI_DID_DEVICE_ID = DIGI_DEVICE_IDENTITY + ".4";
  public static final String DIGI_DID_GLOBAL_IP = DIGI_DEVICE_IDENTITY + ".5";

  // Notifications
  public static final String DIGI_NOTIFICATION = DIGI_CONNECT + ".100";
  /**
   * Notification OIDs sit under .100 of the product subtree, beside the device identity fields
   * under .2.
   */
  public static final String DIGI_NTFY_MGMT_LINK_DOWN = DIGI_NOTIFICATION + ".1";
  public static final String DIGI_NTFY_LOW_RSSI = DIGI_NOTIFICATION + ".2";
  public static final String DIGI_NTFY_SERIAL_DATA_PATTERN = DIGI_NOTIFICATION + ".3";
  public static final String DIGI_NTFY_EXCESSIVE_CELLULAR_DATA = DIGI_NOTIFICATION + ".4";
  public static final String DIGI_NTFY_MGMT_LINK_UP = DIGI_NOTIFICATION + ".5"; 
}
