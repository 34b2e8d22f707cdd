/*
 * Sends the server-side commands of do_commands (connect, disconnect, redirect, load_firmware) and
 * checks their success and failure counts or their errors. Tests that drop a device's connection
 * wait for the loss, then reconnect the device in a finally block, since the host and its
 * connections are shared with other tests.
 */
package com.pelviza.config.core;

import static com.pelviza.TestHost.DEV2;
import static com.pelviza.TestHost.DEV3;
import static com.pelviza.config.core.DoCommandsTest.dev;
import static com.pelviza.config.core.DoCommandsTest.doCommands;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.CRC32;

import org.junit.Test;

import com.pelviza.dms.operation.ConnectionStrategyTest;

import net.embr.stub.Connections;

/** The server-side commands of do_commands: connect, disconnect, redirect, load_firmware. */
public class ServerCommandsTest {

  /**
   * Cuts the first self-closing element named after the command out of the reply, such as the
   * disconnect element with its counts. The element must carry attributes to be found. If none is
   * found, the whole reply is returned, so a failing assertEquals shows it in full.
   */
  static String answer(String reply, String command) {
    int at = reply.indexOf("<" + command + " ");
    return at < 0 ? reply : reply.substring(at, reply.indexOf("/>", at) + 2);
  }

  /**
   * size and checksum are passed separately from the data, so a test can send values that do not
   * match it. The MIME encoder breaks long Base64 text into lines.
   */
  static String image(String devices, byte[] data, long size, long checksum) throws Exception {
    return doCommands(devices, "><load_firmware><image size=\"" + size + "\" checksum=\"" + checksum + "\">"
        + Base64.getMimeEncoder().encodeToString(data) + "</image></load_firmware>");
  }

  @Test
  public void disconnectThenConnectAnswersSuccesses() throws Exception {
    try {
      // The first disconnect succeeds. Once the loss is seen, a second disconnect counts a failure
      // because the device is no longer connected.
      assertEquals("<disconnect successes=\"1\" failures=\"0\"/>", answer(doCommands(dev(DEV3), "><disconnect/>"), "disconnect"));
      ConnectionStrategyTest.awaitLost(DEV3);
      assertEquals("<disconnect successes=\"0\" failures=\"1\"/>", answer(doCommands(dev(DEV3), "><disconnect/>"), "disconnect"));

      // connect brings the device back, which is checked through Connections.
      assertEquals("<connect successes=\"1\" failures=\"0\"/>", answer(doCommands(dev(DEV3), "><connect/>"), "connect"));
      assertTrue(Connections.isConnected(DEV3));
    } finally {
      Connections.deviceConnect(DEV3);
    }
  }

  @Test
  public void redirectCountsTheConnectedDevicesOnly() throws Exception {
    try {
      // The third device is connected and the second is not, so each gets its own redirect answer
      // with one success or one failure; the test then waits for the redirected device's
      // connection to be lost.
      String reply = doCommands(dev(DEV3) + dev(DEV2), "><redirect dest_url=\"en://10.1.2.3\"/>");
      assertTrue(reply, reply.contains("<device id=\"" + DEV3 + "\"><redirect dest_url=\"en://10.1.2.3\" successes=\"1\" failures=\"0\"/>"));
      assertTrue(reply, reply.contains("<device id=\"" + DEV2 + "\"><redirect dest_url=\"en://10.1.2.3\" successes=\"0\" failures=\"1\"/>"));
      ConnectionStrategyTest.awaitLost(DEV3);
    } finally {
      Connections.deviceConnect(DEV3);
    }
  }

  @Test
  public void loadFirmwareChecksImageSizeAndChecksum() throws Exception {
    byte[] data = "EOS image without a version number".getBytes(StandardCharsets.US_ASCII);
    CRC32 crc = new CRC32();
    crc.update(data);
    // The CRC-32 of the data is the checksum load_firmware accepts. A size or checksum that is off
    // by one is refused as an invalid image.
    long sum = crc.getValue();
    assertEquals("<load_firmware successes=\"1\" failures=\"0\"/>", answer(image(dev(DEV3), data, data.length, sum), "load_firmware"));
    String invalid = "<devices><load_firmware><error id=\"300\"><desc>Image is invalid, corrupted, or missing</desc></error>";
    String reply = image(dev(DEV3), data, data.length + 1, sum);
    assertTrue(reply, reply.contains(invalid));
    reply = image(dev(DEV3), data, data.length, sum + 1);
    assertTrue(reply, reply.contains(invalid));
    // The second device is not connected, so even a valid image is answered with a not-connected
    // error.
    reply = image(dev(DEV2), data, data.length, sum);
    assertTrue(reply, reply.contains("<desc>Device " + DEV2 + " not connected</desc>"));
  }
}
