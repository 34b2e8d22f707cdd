/*
 * Checks the device_mgr commands that act on the server's device table, sent over SOAP as the
 * admin user unless another user is given. dm wraps a body in a version 2.0 device_mgr request.
 * prop builds a server-class property element of a given value type, and device puts properties
 * under a device id. Tests that change the shared host's data, by modifying or deleting a device,
 * put it back in a finally block so later tests see the devices as the data file gives them.
 */
package com.pelviza.config.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.pelviza.TestHost;

import net.embr.dp.apisrvint.DeviceManagerImpl;
import net.embr.stub.HostData;

/** device_mgr create, modify, delete, get_devices and get_properties (ServerDeviceStrategy). */
public class ServerDeviceStrategyTest {

  /**
   * Returns the whole rci_reply text, which some tests compare exactly.
   */
  private static String dm(String user, String password, String body) throws Exception {
    return TestHost.soap("deviceDoRciCommandv2", user, password,
        "<rci_request version=\"2.0\"><device_mgr>" + body + "</device_mgr></rci_request>");
  }

  private static String dm(String body) throws Exception {
    return dm("admin", "admin", body);
  }

  /**
   * type is the element name holding the value, such as string or integer. prop always uses class
   * server; a property of class client is refused, as the modify test shows.
   */
  private static String prop(String name, String type, String value) {
    return "<property class=\"server\" name_attr=\"" + name + "\"><" + type + ">" + value + "</" + type + "></property>";
  }

  private static String device(String id, String props) {
    return "<device id=\"" + id + "\">" + props + "</device>";
  }

  @Test
  public void getDevicesListsTheDeviceTableWithinTheUsersSpace() throws Exception {
    // As admin, all three devices are listed in order; the second user sees only the first device.
    assertEquals("<rci_reply version=\"2.0\"><device_mgr><get_devices><device id=\"" + TestHost.DEV1 + "\"/><device id=\""
        + TestHost.DEV2 + "\"/><device id=\"" + TestHost.DEV3 + "\"/></get_devices></device_mgr></rci_reply>",
        dm("<get_devices/>"));
    assertEquals("<rci_reply version=\"2.0\"><device_mgr><get_devices><device id=\"" + TestHost.DEV1
        + "\"/></get_devices></device_mgr></rci_reply>", dm("acme", "acme-pw", "<get_devices/>"));
  }

  @Test
  public void createAnswersTheLicenceRefusalOrTheDuplicate() throws Exception {
    // This id is not in the host's table, and its creation is refused for lack of a licence. The
    // second entry fails because that device already exists. The new id must not appear
    // afterwards.
    String newId = "00000000-00000000-00409DFF-FF0000AA";
    String type = prop("deviceTypeName", "string", "ConnectPort X4");
    String reply = dm("<create_devices>" + device(newId, type) + device(TestHost.DEV2, type) + "</create_devices>");
    assertTrue(reply, reply.contains("<desc>No available license for device " + newId + "</desc>"));
    assertTrue(reply, reply.contains("<desc>Device " + TestHost.DEV2 + " already exists</desc>"));
    assertFalse(dm("<get_devices/>").contains(newId));
  }

  @Test
  public void modifySetsServerPropertiesAndRefusesBadOnes() throws Exception {
    try {
      // Three properties are set in one modify. restriction is sent as an integer, but
      // get_properties answers it as a string.
      String reply = dm("<modify_devices>" + device(TestHost.DEV2, prop("hostName", "string", "mgr-wh")
          + prop("lastKnownAddress", "string", "10.0.0.2") + prop("restriction", "integer", "1")) + "</modify_devices>");
      assertFalse(reply, reply.contains("<error"));
      String props = dm("<get_properties><devices><device id=\"" + TestHost.DEV2 + "\"/></devices></get_properties>");
      assertTrue(props, props.contains("<property name_attr=\"hostName\"><string>mgr-wh</string></property>"));
      assertTrue(props, props.contains("<property name_attr=\"lastKnownAddress\"><string>10.0.0.2</string></property>"));
      assertTrue(props, props.contains("<property name_attr=\"restriction\"><string>1</string></property>"));
      // Modifying restriction alone leaves hostName as set before, so properties that are not
      // listed are kept.
      dm("<modify_devices>" + device(TestHost.DEV2, prop("restriction", "integer", "0")) + "</modify_devices>");
      props = dm("<get_properties><devices><device id=\"" + TestHost.DEV2 + "\"/></devices></get_properties>");
      assertTrue(props, props.contains("<property name_attr=\"hostName\"><string>mgr-wh</string></property>"));

      // The host name given is already used by another device, so the second device refuses it.
      // The third device's property of class client is refused with its own error in the same
      // reply.
      reply = dm("<modify_devices>" + device(TestHost.DEV2, prop("hostName", "string", "x4-lab-01"))
          + device(TestHost.DEV3, "<property class=\"client\" name_attr=\"hostName\"><string>x</string></property>")
          + "</modify_devices>");
      assertTrue(reply, reply.contains("Host Name x4-lab-01 is already being used."));
      assertTrue(reply, reply.contains("<desc>PropertyClassNotSupportedException: class: client</desc>"));
    } finally {
      // as in the data file: no host name, address 127.0.0.1, not restricted
      dm("<modify_devices>" + device(TestHost.DEV2, prop("hostName", "string", "") + prop("lastKnownAddress", "string", "127.0.0.1")
          + prop("restriction", "integer", "0")) + "</modify_devices>");
    }
  }

  @Test
  public void deleteRemovesTheDeviceAndAnswersUnknownIds() throws Exception {
    String unknown = "00000000-00000000-00409DFF-FF0000AB";
    try {
      // Deleting the second device answers its empty element, while the unknown id answers an
      // UnknownDeviceException error. Afterwards the device is gone from get_devices, and
      // get_properties returns an empty element.
      String reply = dm("<delete_devices>" + device(TestHost.DEV2, "") + device(unknown, "") + "</delete_devices>");
      assertTrue(reply, reply.contains("<device id=\"" + TestHost.DEV2 + "\"/>"));
      assertTrue(reply, reply.contains("<desc>UnknownDeviceException: net.embr.rm.facade.UnknownDeviceException: " + unknown));
      assertFalse(dm("<get_devices/>").contains(TestHost.DEV2));
      assertEquals("<rci_reply version=\"2.0\"><device_mgr><get_properties/></device_mgr></rci_reply>",
          dm("<get_properties><devices><device id=\"" + TestHost.DEV2 + "\"/></devices></get_properties>"));
    } finally {
      // the host puts the device back: it reloads its data file and announces the device
      HostData.load(new File(System.getProperty("host.data", "stubs/host-data.xml")));
      // Comes after the reload, which brings the device's data back, so the device is announced
      // with its properties in place.
      DeviceManagerImpl.getInstance().fireAddDevice(TestHost.DEV2);
    }
  }

  @Test
  public void getPropertiesAnswersAllDevicesOrTheListedOnes() throws Exception {
    // Without a devices list, every device of the table is answered, each starting with its
    // deviceTypeName property.
    String all = dm("<get_properties/>");
    for (String id : new String[] {TestHost.DEV1, TestHost.DEV2, TestHost.DEV3})
      assertTrue(all, all.contains("<device id=\"" + id + "\"><property name_attr=\"deviceTypeName\">"));
    assertTrue(all, all.contains("<property name_attr=\"hostName\"><string>x4-lab-01</string></property>"));

    // The list holds a known id, an unknown id and an entry without an id. Only the known device
    // is answered with its properties, the unknown id gives no device element at all, and the
    // entry without an id answers an error.
    String listed = dm("<get_properties><devices><device id=\"" + TestHost.DEV3
        + "\"/><device id=\"00000000-00000000-00409DFF-FF0000AC\"/><device/></devices></get_properties>");
    assertTrue(listed, listed.contains("<device><error id=\"1\"><desc>DeviceIdNotSpecifiedException."));
    assertTrue(listed, listed.contains("<device id=\"" + TestHost.DEV3 + "\">"));
    assertTrue(listed, listed.contains("<property name_attr=\"deviceTypeName\"><string>ConnectPort WAN</string></property>"));
    assertTrue(listed, listed.contains("<property name_attr=\"systemLocation\"><string>Building 1, comms room</string></property>"));
    // split counts the occurrences of "<device id=": one occurrence gives two parts, so exactly
    // one device with an id is in the reply, which confirms the unknown id is left out.
    assertEquals(listed, 1, listed.split("<device id=").length - 1);
  }
}
