/*
 * Drives the module's device-table listener through the DeviceManagerImpl fire methods. Deleting
 * DEV2 removes its soft device, its persisted core object and its entry in the device_mgr
 * get_properties reply; adding it back recreates all three. Adding a device that is already
 * provisioned keeps its existing soft device.
 */
package com.pelviza.dms.operation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.pelviza.TestHost;
import com.pelviza.dms.DeviceNotProvisionedException;
import com.pelviza.dms.SoftDevice;
import com.pelviza.dms.SoftDeviceManager;
import com.pelviza.dms.SoftDevicePersistencyManager;

import net.embr.dp.apisrvint.DeviceManagerImpl;

/** Device-table updates as the host's DeviceManager fires them to the registered DeviceUpdateListener. */
public class DeviceUpdateListenerTest {

  /**
   * Sends a version 2.0 device_mgr get_properties request for one device over SOAP and returns the
   * raw reply text.
   */
  private static String properties(String id) throws Exception {
    return TestHost.soap("deviceDoRciCommandv2", "admin", "admin", "<rci_request version=\"2.0\"><device_mgr>"
        + "<get_properties><devices><device id=\"" + id + "\"/></devices></get_properties></device_mgr></rci_request>");
  }

  @Test
  public void deleteAndAddRemoveAndCreateSoftDeviceAndAdapter() throws Exception {
    TestHost.start();
    String id = TestHost.DEV2; // not connected
    try {
      // The finally block adds the device back with fireAddDevice, so later tests still find DEV2
      // even when an assert here fails.
      DeviceManagerImpl.getInstance().fireDeleteDevice(id);
      try {
        // For an unknown id, getSoftDevice throws DeviceNotProvisionedException instead of
        // returning null.
        SoftDeviceManager.getInstance().getSoftDevice(id);
        fail("soft device still there");
      } catch (DeviceNotProvisionedException expected) {
      }
      assertNull(SoftDevicePersistencyManager.getObject(id, SoftDevicePersistencyManager.PDA_CORE_KEY));
      // After the delete, the device id appears nowhere in the properties reply.
      assertFalse(properties(id).contains(id));
    } finally {
      DeviceManagerImpl.getInstance().fireAddDevice(id);
    }
    assertNotNull(SoftDeviceManager.getInstance().getSoftDevice(id));
    assertNotNull(SoftDevicePersistencyManager.getObject(id, SoftDevicePersistencyManager.PDA_CORE_KEY));
    String props = properties(id);
    // The recreated entry reports its device type name as a string property.
    assertTrue(props, props.contains("<property name_attr=\"deviceTypeName\"><string>ConnectPort X4</string></property>"));
  }

  @Test
  public void addingAProvisionedDeviceKeepsItsSoftDevice() throws Exception {
    TestHost.start();
    SoftDevice before = SoftDeviceManager.getInstance().getSoftDevice(TestHost.DEV1);
    DeviceManagerImpl.getInstance().fireAddDevice(TestHost.DEV1);
    // assertSame checks identity, so the add must not replace the existing soft device with a new
    // equal one.
    assertSame(before, SoftDeviceManager.getInstance().getSoftDevice(TestHost.DEV1));
  }
}
