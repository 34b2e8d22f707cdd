/*
 * Drives device_mgr do_commands through the SOAP helper and checks the text of the RCI reply with
 * substring tests. doCommands wraps a device list and a command into a version 2.0 request. The
 * command string begins with the rest of the commands start tag, so a caller can add attributes
 * such as verbose before closing it. The tests read and change settings on the shared host, and
 * the one that changes a setting puts it back in a finally block.
 */
package com.pelviza.config.core;

import static com.pelviza.TestHost.DEV1;
import static com.pelviza.TestHost.DEV2;
import static com.pelviza.TestHost.DEV3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pelviza.TestHost;

/** device_mgr do_commands over SOAP (ServerDeviceStrategy.doDoCommands / processCommand). */
public class DoCommandsTest {

  /**
   * commands is inserted right after "<commands", so it must begin with ">" or with attributes
   * followed by ">". For example, " verbose=\"true\"><x/>" yields "<commands
   * verbose=\"true\"><x/></commands>".
   */
  static String doCommands(String user, String password, String devices, String commands) throws Exception {
    return TestHost.soap("deviceDoRciCommandv2", user, password, "<rci_request version=\"2.0\"><device_mgr><do_commands>"
        + "<devices>" + devices + "</devices><commands" + commands + "</commands></do_commands></device_mgr></rci_request>");
  }

  /**
   * Runs as the admin user, whose space holds every device of the host, as the star test shows.
   */
  static String doCommands(String devices, String commands) throws Exception {
    return doCommands("admin", "admin", devices, commands);
  }

  /**
   * An id of "*" is passed unchanged and selects every device in the calling user's space.
   */
  static String dev(String id) {
    return "<device id=\"" + id + "\"/>";
  }

  @Test
  public void eachListedDeviceAnswersItsOwnSettings() throws Exception {
    // The middle entry has no id, so it answers a DeviceIdNotSpecifiedException error. The listed
    // devices before and after it still get their own settings, so one bad entry does not stop the
    // rest.
    String reply = doCommands(dev(DEV1) + "<device/>" + dev(DEV3), "><query_setting><system/></query_setting>");
    assertTrue(reply, reply.contains("<device><error id=\"1\"><desc>DeviceIdNotSpecifiedException."));
    assertTrue(reply, reply.contains("<device id=\"" + DEV1 + "\"><query_setting><system><contact>Lab operations, +1 555 0100"));
    assertTrue(reply, reply.contains("<device id=\"" + DEV3 + "\"><query_setting><system><contact>Network team"));
  }

  @Test
  public void aggregateAnswersTheIntersectionAndVerboseListsEveryDevice() throws Exception {
    // With aggregate, the per-device answers are replaced by one answer under devices that holds
    // only values all devices report alike. verbose still lists each device, here as an empty
    // element.
    String reply = doCommands(dev(DEV1) + dev(DEV3), " verbose=\"true\"><query_state aggregate=\"true\"><device_registry/></query_state>");
    // fs_rci_version differs (1 / -1), file_system_rci is "on" on both
    assertTrue(reply, reply.contains("<devices><query_state><device_registry><file_system_rci>on</file_system_rci>"
        + "</device_registry></query_state></devices>"));
    // The aggregate attribute is taken off the command before the command is echoed in the reply.
    assertFalse(reply, reply.contains("aggregate"));
    assertTrue(reply, reply.contains("<device id=\"" + DEV1 + "\"/>"));
    assertTrue(reply, reply.contains("<device id=\"" + DEV3 + "\"/>"));
  }

  @Test
  public void groupAndStarSelectTheDevicesOfTheGroupOrAdminSpace() throws Exception {
    String cmd = "><query_state><device_info/></query_state>";
    // A group given by name and the star as seen by the second user must select the same single
    // device, so that group and that user's space hold the same devices.
    for (String reply : new String[] {
        doCommands("<group name_attr=\"acme/\"/>", cmd),
        doCommands("acme", "acme-pw", dev("*"), cmd) }) {
      assertTrue(reply, reply.contains("<device id=\"" + DEV1 + "\"><query_state><device_info><product>ConnectPort X4"));
      assertFalse(reply, reply.contains(DEV2));
      assertFalse(reply, reply.contains(DEV3));
    }
    // As admin, the star covers all three devices.
    String all = doCommands(dev("*"), cmd);
    for (String id : new String[] { DEV1, DEV2, DEV3 })
      assertTrue(all, all.contains("<device id=\"" + id + "\">"));
  }

  @Test
  public void restoreSetsTheSettingsOfTheBackupAgain() throws Exception {
    String system = "><query_setting><system/></query_setting>";
    String home = "Building 1, comms room";
    // rci_backup must run before the change so that rci_restore has data to restore.
    assertTrue(doCommands(dev(DEV3), "><rci_backup/>").contains("<rci_backup/>"));
    try {
      doCommands(dev(DEV3), "><set_setting><system><location>Moved away</location></system></set_setting>");
      assertTrue(doCommands(dev(DEV3), system).contains("<location>Moved away</location>"));
      String reply = doCommands(dev(DEV3), "><rci_restore/>");
      // An indexOf of -1 means the reply holds no error element.
      assertEquals(reply, -1, reply.indexOf("<error"));
      reply = doCommands(dev(DEV3), system);
      assertTrue(reply, reply.contains("<location>" + home + "</location>"));
    } finally {
      // Puts the location back even when an assertion fails, since later tests share the host.
      doCommands(dev(DEV3), "><set_setting><system><location>" + home + "</location></system></set_setting>");
    }
  }

  @Test
  public void restoreWithoutBackupAndUnknownCommandAnswerErrors() throws Exception {
    // The second device has no backup, so error 300 comes under that device's own rci_restore.
    String reply = doCommands(dev(DEV2), "><rci_restore/>");
    assertTrue(reply, reply.contains("<device id=\"" + DEV2 + "\"><rci_restore><error id=\"300\"><desc>Backup data for device "
        + DEV2 + " is not available"));
    reply = doCommands(dev(DEV1), "><frobnicate/>");
    // An unknown command is answered once under devices, not once per device.
    assertTrue(reply, reply.contains("<devices><frobnicate><error id=\"1\"><desc>CommandNotRecognizedException."));
  }
}
