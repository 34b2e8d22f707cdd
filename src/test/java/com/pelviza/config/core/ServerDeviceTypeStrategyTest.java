/*
 * Creates, lists and deletes device types through device_type_mgr over SOAP as admin, checking the
 * echoed types and the device counts that get_device_types gives. Created types are deleted in
 * finally blocks so the shared host keeps only the types of its device table.
 */
package com.pelviza.config.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pelviza.TestHost;

/** device_type_mgr through SOAP deviceDoRciCommandv2 (ServerDeviceTypeStrategy). */
public class ServerDeviceTypeStrategyTest {

  private static String types(String body) throws Exception {
    return TestHost.soap("deviceDoRciCommandv2", "admin", "admin",
        "<rci_request version=\"2.0\"><device_type_mgr>" + body + "</device_type_mgr></rci_request>");
  }

  @Test
  public void createListsAndDeleteRemovesADeviceType() throws Exception {
    String type = "<device_type name_attr=\"Mgr Test Type\"/>";
    try {
      String created = types("<create_device_types>" + type + "</create_device_types>");
      assertTrue(created, created.contains("<create_device_types>" + type + "</create_device_types>"));
      String list = types("<get_device_types/>");
      // A type just created counts no devices.
      assertTrue(list, list.contains("<device_type name_attr=\"Mgr Test Type\"><total_devices>0</total_devices></device_type>"));
      // types of the device table count the devices using them
      assertTrue(list, list.contains("<device_type name_attr=\"ConnectPort X4\"><total_devices>2</total_devices></device_type>"));
      assertTrue(list, list.contains("<device_type name_attr=\"ConnectPort WAN\"><total_devices>1</total_devices></device_type>"));
    } finally {
      // Deleting echoes the removed type; the check after the finally block confirms it no longer
      // appears in the list.
      String deleted = types("<delete_device_types>" + type + "</delete_device_types>");
      assertTrue(deleted, deleted.contains("<delete_device_types>" + type + "</delete_device_types>"));
    }
    assertFalse(types("<get_device_types/>").contains("Mgr Test Type"));
  }

  @Test
  public void aDeviceTypeWithAnEmptyNameIsSkipped() throws Exception {
    try {
      // The type with an empty name is left out of the echo and is not created, while the other
      // type in the same request still is.
      String created = types("<create_device_types><device_type name_attr=\"\"/>"
          + "<device_type name_attr=\"Mgr Other Type\"/></create_device_types>");
      assertTrue(created, created.contains(
          "<create_device_types><device_type name_attr=\"Mgr Other Type\"/></create_device_types>"));
      assertFalse(types("<get_device_types/>").contains("name_attr=\"\""));
    } finally {
      types("<delete_device_types><device_type name_attr=\"Mgr Other Type\"/></delete_device_types>");
    }
  }
}
