/*
 * Tests zigbee do_command requests sent to one gateway device through RCI 2.0 device_mgr
 * do_commands. zb adds action get_latest when latest is true, which goes to the gateway; without
 * it the reply comes from the server's gateway cache, which earlier get_latest requests fill. So
 * each test discovers with get_latest first, then queries or changes nodes from the cache, and in
 * finally writes back the node's values or discovers again.
 */
package com.pelviza.dms;

import static com.pelviza.dms.FileSystemDoCommandTest.xpath;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.pelviza.TestHost;

/** do_command target="zigbee" through RCI 2.0 device_mgr do_commands, with the gateway cache. */
public class ZigbeeDoCommandTest {

  /**
   * XPath prefix to the results of the single do_command sent to the single device.
   */
  private static final String ZB = "/rci_reply/device_mgr/do_commands/device/do_command/";
  /**
   * GW and NODE are the extended addresses of the coordinator and of one node in DEV1's network.
   */
  private static final String GW = "00:13:A2:00:40:0A:12:34!";
  private static final String NODE = "00:13:A2:00:40:4B:9A:01!";

  /** Runs the zigbee requests on one device (action get_latest when latest) and answers the reply. */
  static String zb(String deviceId, boolean latest, String requests) throws Exception {
    return TestHost.soap("deviceDoRciCommandv2", "admin", "admin",
        "<rci_request version=\"2.0\"><device_mgr><do_commands><devices><device id=\"" + deviceId
        + "\"/></devices><commands><do_command target=\"zigbee\"" + (latest ? " action=\"get_latest\"" : "")
        + ">" + requests + "</do_command></commands></do_commands></device_mgr></rci_request>");
  }

  @Test
  public void discoverAndQueryNodes() throws Exception {
    String found = zb(TestHost.DEV1, true, "<discover/>");
    // Two devices are found: the coordinator and the node.
    assertEquals("2", xpath(found, "count(" + ZB + "discover/device[@found='true'])"));
    assertEquals("sensor-dock-1", xpath(found, ZB + "discover/device[ext_addr='" + NODE + "']/node_id"));
    // the discovered network is answered from the gateway cache
    String cached = zb(TestHost.DEV1, false, "<discover/>");
    assertEquals("coordinator", xpath(cached, ZB + "discover/device[ext_addr='" + GW + "']/type"));
    String a = " addr=\"" + NODE + "\"/>";
    // Four requests, each closed by a and carrying the node's addr, come back in order under their
    // own tags, each repeating the addr.
    String q = zb(TestHost.DEV1, false, "<query_setting" + a + "<query_state" + a + "<get_descriptor" + a + "<get_binding" + a);
    assertEquals(NODE, xpath(q, ZB + "query_setting/@addr"));
    assertEquals("analog", xpath(q, ZB + "query_setting/io/d1"));
    assertEquals("-61", xpath(q, ZB + "query_state/radio/rssi"));
    // The starting logical type is 2; setsReachTheCache sets 1 and writes 2 back.
    assertEquals("2", xpath(q, ZB + "get_descriptor/node_desc/logical_type"));
    assertEquals(GW, xpath(q, ZB + "get_binding/entry/dst_addr"));
  }

  @Test
  public void setsReachTheCache() throws Exception {
    zb(TestHost.DEV1, true, "<discover/>");
    String at = " addr=\"" + NODE + "\"";
    // Loads the node's settings and descriptor into the cache so the cached requests below have
    // something to change.
    zb(TestHost.DEV1, true, "<query_setting" + at + "/><get_descriptor" + at + "/>");
    try {
      // The set and the query go in one request; the query sees the new sleep period and still
      // shows io/d1, so a set merges into the cached settings instead of replacing them.
      String set = zb(TestHost.DEV1, false, "<set_setting" + at + "><radio><sleep_period>3000</sleep_period></radio></set_setting>"
          + "<set_descriptor" + at + "><node_desc><logical_type>1</logical_type></node_desc></set_descriptor>"
          + "<query_setting" + at + "/><get_descriptor" + at + "/>");
      assertEquals(NODE, xpath(set, ZB + "set_setting/@addr"));
      assertEquals("3000", xpath(set, ZB + "query_setting/radio/sleep_period"));
      assertEquals("analog", xpath(set, ZB + "query_setting/io/d1"));
      assertEquals("1", xpath(set, ZB + "get_descriptor/node_desc/logical_type"));
      // the gateway holds it too
      String latest = zb(TestHost.DEV1, true, "<query_setting" + at + "/>");
      assertEquals("3000", xpath(latest, ZB + "query_setting/radio/sleep_period"));
    } finally {
      // Writes back 2000 and 2; the get_latest check above shows that such sets also reach the
      // gateway.
      zb(TestHost.DEV1, false, "<set_setting" + at + "><radio><sleep_period>2000</sleep_period></radio></set_setting>"
          + "<set_descriptor" + at + "><node_desc><logical_type>2</logical_type></node_desc></set_descriptor>");
    }
  }

  @Test
  public void removedAndUnknownNodesAndOfflineGateway() throws Exception {
    zb(TestHost.DEV1, true, "<discover/>");
    try {
      // After remove_node, a cached discover lists only the coordinator, and a query of the
      // removed node fails with 300.
      String r = zb(TestHost.DEV1, false, "<remove_node addr=\"" + NODE + "\"/><discover/><query_state addr=\"" + NODE + "\"/>");
      assertEquals(NODE, xpath(r, ZB + "remove_node/@addr"));
      assertEquals("1", xpath(r, "count(" + ZB + "discover/device)"));
      assertEquals("300", xpath(r, ZB + "query_state/error/@id"));
      assertEquals("Zigbee node at address " + NODE + " not found in server cache", xpath(r, ZB + "query_state/error/desc"));
    } finally {
      // Discovering again puts the node back in the cache for the other tests.
      zb(TestHost.DEV1, true, "<discover/>");
    }
    // set_binding is not supported: no result for it
    assertEquals("0", xpath(zb(TestHost.DEV1, false, "<set_binding addr=\"" + NODE + "\"/>"), "count(" + ZB + "*)"));
    // DEV2 is offline, so discover gets warning 303 instead of a device list.
    String off = zb(TestHost.DEV2, true, "<discover/>");
    assertEquals("303", xpath(off, ZB + "discover/warning/@id"));
    assertEquals("Gateway not available", xpath(off, ZB + "discover/warning/desc"));
  }
}
