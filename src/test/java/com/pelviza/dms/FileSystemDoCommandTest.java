package com.pelviza.dms;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;

import com.pelviza.TestHost;

/** do_command target="file_system" through RCI 2.0 device_mgr do_commands. */
public class FileSystemDoCommandTest {

  /**
   * XPath prefix to the results of the one do_command of the first device. Requests are then
   * picked by element name.
   */
  private static final String FS = "/rci_reply/device_mgr/do_commands/device/do_command/";

  /** Runs the file_system requests on the devices (ids separated by spaces) and answers the reply. */
  static String fs(String deviceIds, String requests) throws Exception {
    // The ids are split on spaces into one device element each: "A B" gives <device
    // id="A"/><device id="B"/>. All of them get the same requests.
    return TestHost.soap("deviceDoRciCommandv2", "admin", "admin",
        "<rci_request version=\"2.0\"><device_mgr><do_commands><devices><device id=\"" + deviceIds.replace(" ", "\"/><device id=\"")
        + "\"/></devices><commands><do_command target=\"file_system\">" + requests
        + "</do_command></commands></do_commands></device_mgr></rci_request>");
  }

  /**
   * Evaluated as a string, so a path that matches nothing answers "" rather than failing.
   */
  static String xpath(String xml, String expr) throws Exception {
    return XPathFactory.newInstance().newXPath().evaluate(expr, DocumentBuilderFactory.newInstance()
        .newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
  }

  @Test
  public void putListGetRemoveOnDosLikeDevice() throws Exception {
    // DEV3 reports fs_rci_version -1: the paths reach it with backslashes
    String put = fs(TestHost.DEV3, "<put_file name=\"/logs/a.txt\"><data>aGVsbG8gd29ybGQ=</data></put_file>"
        + "<put_file name=\"/logs/sub/b.txt\"><data>Yg==</data></put_file>");
    // The reply gives the path as the device received it, not as it was sent.
    assertEquals("\\logs\\a.txt", xpath(put, FS + "put_file[1]/@name"));
    try {
      String got = fs(TestHost.DEV3, "<ls dir=\"/logs\"/><get_file name=\"/logs/a.txt\"/>");
      assertEquals("\\logs", xpath(got, FS + "ls/@dir"));
      assertEquals("11", xpath(got, FS + "ls/file[@name='a.txt']/@length"));
      assertEquals("sub", xpath(got, FS + "ls/dir/@name"));
      assertEquals("aGVsbG8gd29ybGQ=", xpath(got, FS + "get_file/data"));
    } finally {
      // Removing the directory also removes the files and sub directory below it. The get_file
      // after this relies on that.
      assertEquals("\\logs", xpath(fs(TestHost.DEV3, "<rm name=\"/logs\"/>"), FS + "rm/@name"));
    }
    String gone = fs(TestHost.DEV3, "<get_file name=\"/logs/a.txt\"/>");
    assertEquals("300", xpath(gone, FS + "get_file/error/@id"));
    assertEquals("File not found", xpath(gone, FS + "get_file/error/hint"));
  }

  @Test
  public void eachDeviceOfOneRequestGetsItsOwnPaths() throws Exception {
    // DEV3 first: its DOS-like paths must not reach DEV1 (fs_rci_version 1), which gets the same command next
    fs(TestHost.DEV3 + " " + TestHost.DEV1, "<put_file name=\"/mix/d.txt\"><data>Yg==</data></put_file>");
    try {
      // Each device lists the directory with its own separator, so each ls is picked by its dir
      // attribute.
      assertEquals("1", xpath(fs(TestHost.DEV1, "<ls dir=\"/mix\"/>"), FS + "ls[@dir='/mix']/file[@name='d.txt']/@length"));
      assertEquals("1", xpath(fs(TestHost.DEV3, "<ls dir=\"/mix\"/>"), FS + "ls[@dir='\\mix']/file[@name='d.txt']/@length"));
    } finally {
      fs(TestHost.DEV3 + " " + TestHost.DEV1, "<rm name=\"/mix\"/>");
    }
  }

  @Test
  public void eachRequestKeepsItsOwnResult() throws Exception {
    // a failed request first: the next request's result stays beside it, not inside it
    String reply = fs(TestHost.DEV3, "<get_file name=\"/none.txt\"/><ls dir=\"/\"/>");
    assertEquals("Error servicing file_system request", xpath(reply, FS + "get_file/error/desc"));
    assertEquals("\\", xpath(reply, FS + "ls/@dir"));
    assertEquals("0", xpath(reply, "count(" + FS + "get_file/ls)"));
    // a device that is not connected: a warning for the request, under its name
    String offline = fs(TestHost.DEV2, "<ls dir=\"/\"/>");
    assertEquals("303", xpath(offline, FS + "ls/warning/@id"));
    assertEquals("Device not available", xpath(offline, FS + "ls/warning/desc"));
  }
}
