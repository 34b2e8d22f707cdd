// Stand-in for the host server, not the real host.
package net.embr.fw.operation;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.embr.dp.apicomp.ServerInfo;
import net.embr.fw.application.FirmwareFromDatabase;
import net.embr.fw.application.FirmwareManager;
import net.embr.fw.application.FirmwareTarget;
import net.embr.fw.application.VersionHelper;
import net.embr.stub.HostData;
import net.embr.stub.SimulatedDevice;
import net.embr.stub.StubSession;

/**
 * Delivers the image of every flagged target of the session's loader to the device, records the
 * new EOS version in the device's record of the device table (DeviceManager.getDeviceFirmware
 * reports it) and clears the flag. The new version is the one of the image the device then runs:
 * the first dotted version a.b.c.d written in the image, or else the version under which the
 * firmware database holds that image; with neither the recorded version stays as it was.
 */
public class FirmwareUpdater implements State {
  private static final Pattern VERSION = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");

  /** The machine is the one process() is given. */
  public FirmwareUpdater(StateMachine machine) {
  }

  public State process(StateMachine sm) {
    FirmwareManager fm = (FirmwareManager) ServerInfo.getInstance().getExtension("FirmwareManager");
    StubSession session = (StubSession) sm.getSession();
    String deviceId = session.getDeviceIdentifier();
    for (FirmwareTarget target : fm.getLoader(session).getTargets()) {
      if (!target.getNeedsUpdate())
        continue;
      if (session.isEnded())
        throw new IllegalStateException("Device " + deviceId + " is not connected");
      byte[] image = target.getImage();
      int version = versionIn(image);
      if (version == 0)
        version = FirmwareFromDatabase.versionOf(target.getDeviceType(), image);
      sm.getDisplayer().show("loading target " + target.getIndex() + " (" + target.getDescription() + "), "
          + image.length + " bytes");
      session.getDeviceConnection().getTrafficReport().addBytesOut(image.length);
      SimulatedDevice.get(deviceId).loadFirmware(image, target.getIndex() == 0 ? version : 0);
      if (target.getIndex() == 0 && version > 0 && HostData.record(deviceId) != null)
        HostData.record(deviceId).setFirmwareVersion(version);
      target.setNeedsUpdate(false);
      sm.getDisplayer().show("target " + target.getIndex() + " loaded"
          + (version > 0 ? ", version " + VersionHelper.formatVersion(version) : ""));
    }
    return null;
  }

  /** The first dotted version written in the image, or 0. */
  private static int versionIn(byte[] image) {
    Matcher m = VERSION.matcher(new String(image, StandardCharsets.ISO_8859_1));
    while (m.find()) {
      int v = VersionHelper.parseVersion(m.group());
      if (v > 0)
        return v;
    }
    return 0;
  }
}
