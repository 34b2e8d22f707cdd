/*
 * Drives the SOAP API end to end. rci sends RCI 1.1 to one device through deviceDoRciCommand, and
 * rci2 sends RCI 2.0 as a given user through deviceDoRciCommandv2. The tests compare whole replies
 * or substrings and undo their changes in finally blocks: DEV1's contact and zigbee channel,
 * DEV3's connection, and DEV1's stored backup. They cover sets reaching both device and cache,
 * reboot and factory default, the server-side backup, cached answers for an offline device, and
 * error ids.
 */
package com.pelviza.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pelviza.TestHost;
import com.pelviza.config.core.KvpNode;
import com.pelviza.dms.operation.ConnectionStrategyTest;

import net.embr.stub.Connections;

public class SoapApiTest {

  /**
   * Prefix of every RCI 1.1 reply compared here.
   */
  private static final String V11 = "<rci_reply version=\"1.1\">";

  private static String rci(String devid, String command) throws Exception {
    return TestHost.soap("deviceDoRciCommand", "admin", "admin", devid,
        "<rci_request version=\"1.1\">" + command + "</rci_request>");
  }

  private static String rci2(String user, String password, String command) throws Exception {
    return TestHost.soap("deviceDoRciCommandv2", user, password,
        "<rci_request version=\"2.0\">" + command + "</rci_request>");
  }

  @Test
  public void setSettingAndSetStateChangeTheDeviceAndTheCache() throws Exception {
    String d = TestHost.DEV1;
    try {
      // A successful set answers each group as an empty element, and the following query shows the
      // new value.
      assertEquals(V11 + "<set_setting><system/></set_setting></rci_reply>",
          rci(d, "<set_setting><system><contact>Night shift</contact></system></set_setting>"));
      assertTrue(rci(d, "<query_setting action=\"get_latest\"><system/></query_setting>").contains("<contact>Night shift</contact>"));
      assertEquals(V11 + "<set_state><zigbee_state/></set_state></rci_reply>",
          rci(d, "<set_state><zigbee_state><channel>16</channel></zigbee_state></set_state>"));
      assertTrue(rci(d, "<query_state><zigbee_state/></query_state>").contains("<channel>16</channel>"));
    } finally {
      // Restores the contact and channel that other tests expect as starting values.
      rci(d, "<set_setting><system><contact>Lab operations, +1 555 0100</contact></system></set_setting>");
      rci(d, "<set_state><zigbee_state><channel>15</channel></zigbee_state></set_state>");
    }
  }

  @Test
  public void rebootAndFactoryDefaultGoToTheDevice() throws Exception {
    String d = TestHost.DEV3;
    // A reboot answers with an empty reboot element.
    assertEquals(V11 + "<reboot></reboot></rci_reply>", rci(d, "<reboot/>"));
    try {
      rci(d, "<set_setting><system><contact>Temp</contact></system></set_setting>");
      assertEquals(V11 + "<set_factory_default></set_factory_default></rci_reply>", rci(d, "<set_factory_default/>"));
      // the cache was dropped, so the device's own defaults are answered
      assertTrue(rci(d, "<query_setting><system/></query_setting>").contains("<contact>Network team</contact>"));
      // the alarm groups went too: a query of both answers the one set since
      rci(d, "<set_setting><mgmt_server_alarm_actions><email_from>ops@example.com</email_from></mgmt_server_alarm_actions></set_setting>");
      assertTrue(rci(d, "<query_setting><mgmt_server_alarms/><mgmt_server_alarm_actions/></query_setting>")
          .contains("<mgmt_server_alarm_actions><email_from>ops@example.com</email_from></mgmt_server_alarm_actions>"));
    } finally {
      // Queries all settings and state so the cache holds DEV3's values again after the factory
      // default dropped it.
      rci(d, "<query_setting/>");
      rci(d, "<query_state/>");
    }
  }

  @Test
  public void backupKeepsTheSettingsOnTheServer() throws Exception {
    // The backup is stored under this key; the old bytes are kept so finally can put them back, or
    // remove the entry if there was none.
    int key = SoftDevicePersistencyManager.SD_BACKUP_KEY;
    byte[] before = SoftDevicePersistencyManager.get(TestHost.DEV1, key);
    try {
      assertEquals(V11 + "<rci_backup></rci_backup></rci_reply>", rci(TestHost.DEV1, "<rci_backup/>"));
      // The stored object is read back as a KvpNode whose XML holds DEV1's location.
      KvpNode backup = (KvpNode) SoftDevicePersistencyManager.getObject(TestHost.DEV1, key);
      assertTrue(backup.toXml().contains("<location>Building 2, rack 4</location>"));
    } finally {
      if (before == null)
        SoftDevicePersistencyManager.remove(TestHost.DEV1, key);
      else
        SoftDevicePersistencyManager.put(TestHost.DEV1, key, before);
    }
  }

  @Test
  public void offlineDeviceIsAnsweredFromTheCache() throws Exception {
    String d = TestHost.DEV3;
    // DEV3 is disconnected first and reconnected in finally, so the other tests find it online.
    ConnectionStrategyTest.disconnect(d);
    try {
      // While DEV3 is offline, queries are answered from the cache, but a set fails with error
      // 303.
      assertTrue(rci(d, "<query_setting><system/></query_setting>").contains("<location>Building 1, comms room</location>"));
      assertTrue(rci(d, "<query_state/>").contains("<product>ConnectPort WAN</product>"));
      assertEquals(V11 + "<set_setting><error id=\"303\"><desc>Device " + d + " is not available</desc></error></set_setting></rci_reply>",
          rci(d, "<set_setting><system><contact>X</contact></system></set_setting>"));
    } finally {
      Connections.deviceConnect(d);
    }
  }

  @Test
  public void deviceApiErrors() throws Exception {
    // An unprovisioned id gets error 302 at reply level, not inside a command element.
    assertEquals(V11 + "<error id=\"302\"><desc>Device not provisioned</desc></error></rci_reply>",
        rci("00000000-00000000-00409DFF-FF0000FF", "<query_setting/>"));
    // DEV2 is offline, and no cache of it can hold gps_stats (its device has none)
    assertEquals(V11 + "<query_state><error id=\"303\"><desc>Device " + TestHost.DEV2 + " is not available</desc></error></query_state></rci_reply>",
        rci(TestHost.DEV2, "<query_state><gps_stats/></query_state>"));
    // In RCI 1.1 an unknown command gets error id 1 with the text "Unknown command" inside its own
    // element.
    assertEquals(V11 + "<bogus><error id=\"1\"><desc>Unknown command</desc></error></bogus></rci_reply>",
        rci(TestHost.DEV1, "<bogus/>"));
  }

  @Test
  public void rci20Errors() throws Exception {
    String get = "<device_mgr><get_devices/></device_mgr>";
    // Error id 6 covers both a wrong password and a request without credentials; users nobody and
    // ghost get ids 7 and 8.
    assertTrue(rci2("acme", "wrong", get).contains("<device_mgr><error id=\"6\">"));
    assertTrue(rci2(null, null, get).contains("<device_mgr><error id=\"6\">"));   // no Authorization header
    assertTrue(rci2("nobody", "nobody-pw", get).contains("<device_mgr><error id=\"7\">"));
    assertTrue(rci2("ghost", "ghost-pw", get).contains("<device_mgr><error id=\"8\">"));
    // RCI 2.0 reports an unknown command as UnknownCommandException followed by the tag name.
    assertEquals("<rci_reply version=\"2.0\"><bogus><error id=\"1\"><desc>UnknownCommandException: bogus</desc></error></bogus></rci_reply>",
        rci2("admin", "admin", "<bogus/>"));
  }
}
