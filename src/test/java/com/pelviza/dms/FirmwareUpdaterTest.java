package com.pelviza.dms;

import static com.pelviza.TestHost.DEV1;
import static com.pelviza.TestHost.DEV3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.pelviza.TestHost;

import net.embr.dp.apicomp.DeviceMember;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.fw.application.FirmwareFromDatabase;
import net.embr.fw.application.VersionHelper;

/** Firmware updates through FirmwareUpdater and the host's firmware manager. */
public class FirmwareUpdaterTest {

  static String recorded(String deviceId) {
    return VersionHelper.formatVersion(ServerInfo.getInstance().getDeviceManager().getDeviceFirmware(new DeviceMember(deviceId), FirmwareUpdater.EOS_TARGET).getVersion());
  }

  static byte[] image(String version) {
    return ("EOS image, release " + version + "\n").getBytes(StandardCharsets.US_ASCII);
  }

  /** Puts DEV3 back on the firmware of the data file. */
  static void restore() throws Exception {
    new FirmwareUpdater().updateEOS(Arrays.asList(DEV3), image("3.1.2.0"));
    assertEquals("3.1.2.0", recorded(DEV3));
  }

  @Test
  public void updateByVersionTakesTheImageOfTheFirmwareDatabase() throws Exception {
    TestHost.start();
    FirmwareFromDatabase.addImage("ConnectPort WAN", VersionHelper.parseVersion("3.1.8.0"), "EOS image".getBytes(StandardCharsets.US_ASCII));
    try {
      // The return value counts the updated devices: 1 for DEV3 here, and 0 below when no image
      // matches.
      assertEquals(1, new FirmwareUpdater().updateEOS(Arrays.asList(DEV3), "3.1.8.0"));
      assertEquals("3.1.8.0", recorded(DEV3));
      // no image of that version: nothing is updated
      assertEquals(0, new FirmwareUpdater().updateEOS(Arrays.asList(DEV3), "9.9.9.9"));
      assertEquals("3.1.8.0", recorded(DEV3));
    } finally {
      restore();
    }
  }

  @Test
  public void dissimilarDeviceTypesAreRefused() throws Exception {
    TestHost.start();
    try {
      new FirmwareUpdater().updateEOS(Arrays.asList(DEV1, DEV3), image("3.1.7.0"));
      fail("dissimilar device types accepted");
    } catch (FirmwareUpdateException e) {
      assertEquals("Request specifies dissimilar device types", e.getMessage());
    }
    assertEquals("3.1.2.0", recorded(DEV3));
  }

  @Test
  public void aServerWithoutFirmwareManagerIsRefused() throws Exception {
    TestHost.start();
    // The registered manager is kept so finally can register it again for the other tests.
    Object fm = ServerInfo.getInstance().getExtension("FirmwareManager");
    ServerInfo.getInstance().unRegisterExtension("FirmwareManager");
    try {
      new FirmwareUpdater().updateEOS(DEV3, "3.1.8.0");
      fail("updated without a firmware manager");
    } catch (FirmwareUpdateException e) {
      assertEquals("Firmware manager extension is not available", e.getMessage());
    } finally {
      ServerInfo.getInstance().registerExtension("FirmwareManager", fm);
    }
  }
}
