/*
 * Checks that SoftDeviceManager's property view of a device follows RCI 1.1 changes sent over
 * SOAP: set_setting updates setting-backed properties and set_state updates state-backed ones.
 * setUp waits up to five seconds for DEV1's systemContact and DEV3's firmwareVersion to be filled.
 * Each test saves the original values, changes them, writes them back in finally, and then asserts
 * that the restore took effect.
 */
package com.pelviza.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pelviza.TestHost;

public class SoftDevicePropertiesTest {

  @BeforeClass
  public static void setUp() throws Exception {
    TestHost.start();
    for (long end = System.currentTimeMillis() + 5000; (prop(TestHost.DEV1, "systemContact").isEmpty()
        || prop(TestHost.DEV3, "firmwareVersion").isEmpty()) && System.currentTimeMillis() < end;)
      Thread.sleep(50);
  }

  static String prop(String dev, String name) {
    // Reads the manager directly rather than going over SOAP, so the check sees the server-side
    // view.
    return SoftDeviceManager.getInstance().getProperties(dev).getProperty(name);
  }

  static String rci(String dev, String command) throws Exception {
    return TestHost.soap("deviceDoRciCommand", "admin", "admin", dev,
        "<rci_request version=\"1.1\">" + command + "</rci_request>");
  }

  static String setContact(String contact) throws Exception {
    return rci(TestHost.DEV1, "<set_setting><system><contact>" + contact + "</contact></system></set_setting>");
  }

  @Test
  public void setSettingUpdatesTheProperty() throws Exception {
    String before = prop(TestHost.DEV1, "systemContact");
    // Fixes the starting value, so the test fails if another test left a different contact behind.
    assertEquals("Lab operations, +1 555 0100", before);
    try {
      setContact("Night shift");
      assertEquals("Night shift", prop(TestHost.DEV1, "systemContact"));
      assertEquals("Building 2, rack 4", prop(TestHost.DEV1, "systemLocation"));   // untouched field kept
    } finally {
      setContact(before);
    }
    assertEquals(before, prop(TestHost.DEV1, "systemContact"));
  }

  @Test
  public void partlyFailedSetAndSetStateUpdateTheirProperties() throws Exception {
    String description = prop(TestHost.DEV1, "systemDescription");
    String firmware = prop(TestHost.DEV3, "firmwareVersion");
    try {
      // the unknown group fails on the device; the system group still goes through
      String reply = rci(TestHost.DEV1, "<set_setting><system><description>Spare</description></system>"
          + "<no_such_group><x>1</x></no_such_group></set_setting>");
      // The reply reports the unknown group, yet the system group's description is still applied.
      assertTrue(reply, reply.contains("Unknown group"));
      assertEquals("Spare", prop(TestHost.DEV1, "systemDescription"));
      // a state change reaches the state-backed property
      rci(TestHost.DEV3, "<set_state><device_info><firmwaresoftrevstr>9.9.9</firmwaresoftrevstr></device_info></set_state>");
      assertEquals("9.9.9", prop(TestHost.DEV3, "firmwareVersion"));
    } finally {
      rci(TestHost.DEV1, "<set_setting><system><description>" + description + "</description></system></set_setting>");
      rci(TestHost.DEV3, "<set_state><device_info><firmwaresoftrevstr>" + firmware + "</firmwaresoftrevstr></device_info></set_state>");
    }
    // Confirms the values written back in finally reached the properties.
    assertEquals(description, prop(TestHost.DEV1, "systemDescription"));
    assertEquals(firmware, prop(TestHost.DEV3, "firmwareVersion"));
  }
}
