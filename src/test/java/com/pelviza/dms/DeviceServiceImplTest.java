/*
 * Checks the DeviceService extension as another plug-in would use it, looked up by name through
 * ServerInfo. setUp waits up to five seconds for both DEV1 and DEV3 to report a systemLocation
 * before the tests read properties. getProperties with false leaves out dataServiceToken, and with
 * true includes it.
 */
package com.pelviza.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pelviza.TestHost;

import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.DeviceService;

public class DeviceServiceImplTest {

  /**
   * Set once in setUp and shared by every test.
   */
  private static DeviceService service;

  @BeforeClass
  public static void setUp() throws Exception {
    TestHost.start();
    // reached as another plug-in reaches it
    service = (DeviceService) ServerInfo.getInstance().getExtension("DeviceService");
    // The loop has no assertion of its own; if the values never arrive, the tests fail on their
    // comparisons.
    for (long end = System.currentTimeMillis() + 5000; (service.getProperty(TestHost.DEV1, "systemLocation").isEmpty()
        || service.getProperty(TestHost.DEV3, "systemLocation").isEmpty()) && System.currentTimeMillis() < end;)
      Thread.sleep(50);
  }

  @Test
  public void otherPluginsReadTheDevicesProperties() {
    assertEquals("x4-lab-01", service.getProperty(TestHost.DEV1, "hostName"));
    assertEquals("Lab operations, +1 555 0100", service.getProperty(TestHost.DEV1, "systemContact"));
    Map<String, String> p = service.getProperties(TestHost.DEV1, false);
    assertEquals("Building 2, rack 4", p.get("systemLocation"));
    assertEquals("ConnectPort X4", p.get("deviceTypeName"));
    assertFalse(p.containsKey("dataServiceToken"));
    // With true, the server-only token is included in the map.
    assertEquals("cwm_ds_lab", service.getProperties(TestHost.DEV1, true).get("dataServiceToken"));
  }

  @Test
  public void emptyTokenKeepsTheDefaultAndUnknownNamesAreEmpty() {
    // DEV3's device sends an empty dataServiceToken: the default stays
    assertEquals("cwm_ds", service.getProperties(TestHost.DEV3, true).get("dataServiceToken"));
    assertEquals("cwm_ds", service.getProperty(TestHost.DEV3, "dataServiceToken"));
    // Both an unknown name and a property the device lacks come back as "" rather than null.
    assertEquals("", service.getProperty(TestHost.DEV3, "noSuchProperty"));
    assertEquals("", service.getProperty(TestHost.DEV3, "zigbeePanID"));
  }
}
