/*
 * Tests the DeviceProps servlet over plain HTTP. get fetches the XML for one device id, checks
 * that the root is a device element, and flattens it into a map with the id under the empty key
 * and each property's first string text under its name_attr. The tests first wait for cached
 * settings to arrive, then compare values for a known device and for an unprovisioned id.
 */
package com.pelviza.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.pelviza.TestHost;

public class DevicePropsServletTest {

  /** GETs the servlet and answers the device id (under "") and its properties by name. */
  static Map<String, String> get(String deviceId) throws Exception {
    // The device id goes into the query string without URL encoding.
    URL url = new URL("http://localhost:" + TestHost.start().port() + "/devmgmtservices/DeviceProps?deviceID=" + deviceId);
    Element device;
    try (InputStream in = url.openStream()) {
      device = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    }
    assertEquals("device", device.getTagName());
    Map<String, String> props = new HashMap<String, String>();
    props.put("", device.getAttribute("id"));
    NodeList l = device.getElementsByTagName("property");
    for (int i = 0; i < l.getLength(); i++) {
      Element p = (Element) l.item(i);
      // Only the first string child is read; a repeated name_attr would overwrite the earlier
      // entry in the map.
      props.put(p.getAttribute("name_attr"), p.getElementsByTagName("string").item(0).getTextContent());
    }
    return props;
  }

  @Test
  public void getAnswersTheDevicesPropertiesAsXml() throws Exception {
    Map<String, String> p = get(TestHost.DEV1);
    // Polls every 50 ms for up to 5 seconds until systemLocation is non-empty; if it never fills,
    // the assertions below fail.
    for (long end = System.currentTimeMillis() + 5000; p.get("systemLocation").isEmpty()
        && System.currentTimeMillis() < end; p = get(TestHost.DEV1))
      Thread.sleep(50);
    assertEquals(TestHost.DEV1, p.get(""));
    assertEquals("Building 2, rack 4", p.get("systemLocation"));   // from the cached settings
    assertEquals("44.9780 -93.2652", p.get("gpsLocation"));        // the gps_stats with the lowest hdop
    assertEquals("ConnectPort X4", p.get("deviceTypeName"));       // run-time, from the device table
    assertEquals("true", p.get("connectionStatus"));
    assertEquals("x4-lab-01", p.get("hostName"));
    assertFalse("server-only property exposed", p.containsKey("dataServiceToken"));
    // 15 properties plus the id entry stored under "".
    assertEquals(15, p.size() - 1);
  }

  @Test
  public void unknownDeviceAnswersEmptyProperties() throws Exception {
    Map<String, String> p = get("00000000-00000000-00409DFF-FF0000FF");
    assertEquals("00000000-00000000-00409DFF-FF0000FF", p.get(""));
    // get returns "" rather than null, so an unknown device still lists these properties, with
    // empty values.
    assertEquals("", p.get("connectionStatus"));
    assertEquals("", p.get("systemContact"));
  }
}
