package com.pelviza.dms.operation;

import static com.pelviza.TestHost.DEV1;
import static com.pelviza.TestHost.DEV3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.pelviza.TestHost;
import com.pelviza.dms.SoftDevice;
import com.pelviza.dms.SoftDeviceManager;

import net.embr.dp.apicomp.ServerInfo;
import net.embr.fw.application.VersionHelper;
import net.embr.stub.Connections;
import net.embr.stub.HostData;
import net.embr.stub.SimulatedDevice;
import net.embr.stub.StubDDNSManager;
import net.embr.stub.StubLkaManager;

/** OperationStrategy / LostConnectionStrategy as the host runs them when a device connects or its session ends. */
public class ConnectionStrategyTest {

  /** The address the device's host name is bound to in the host's DNS zone, or null. */
  public static String dns(String deviceId) throws Exception {
    // The DDNSManager extension is looked up only after the host has been started.
    TestHost.start();
    return ((StubDDNSManager) ServerInfo.getInstance().getExtension("DDNSManager")).lookup(HostData.record(deviceId).getHostName());
  }

  /** Waits until the lost-connection strategy of an ended session has run (its last step removes the DDNS binding). */
  public static void awaitLost(String deviceId) throws Exception {
    long deadline = System.currentTimeMillis() + 5000;
    // Waits, up to 5 s, for both the session end and the removal of the DDNS binding. Only the
    // session end is asserted.
    while ((Connections.isConnected(deviceId) || dns(deviceId) != null) && System.currentTimeMillis() < deadline)
      Thread.sleep(20);
    assertTrue(deviceId + " still connected", !Connections.isConnected(deviceId));
  }

  /** Ends the device's session the way the host does when the device goes away, and waits for the strategy. */
  public static void disconnect(String deviceId) throws Exception {
    TestHost.start();
    // done() runs the lost-connection strategy, and awaitLost waits for its effects.
    Connections.getSession(deviceId).done();
    awaitLost(deviceId);
  }

  static String doCommand(String deviceId, String command) throws Exception {
    return TestHost.soap("deviceDoRciCommandv2", "admin", "admin", "<rci_request version=\"2.0\"><device_mgr><do_commands>"
        + "<devices><device id=\"" + deviceId + "\"/></devices><commands>" + command + "</commands></do_commands></device_mgr></rci_request>");
  }

  /** The soft device's cached location or firmware version, polled until it is the wanted one (priming runs on another thread). */
  static String cached(String deviceId, String what, String wanted) throws Exception {
    SoftDevice sd = SoftDeviceManager.getInstance().getSoftDevice(deviceId);
    long deadline = System.currentTimeMillis() + 5000;
    while (true) {
      String v = "location".equals(what) ? sd.getCachedDeviceSetting("system", "location") : sd.getDeviceFirmwareVersion();
      // Returns the last value even after the deadline, so the caller's assertEquals shows what
      // was cached.
      if (wanted.equals(v) || System.currentTimeMillis() > deadline)
        return v;
      Thread.sleep(20);
    }
  }

  /** What the host records and the device reports after it took a new firmware image. */
  static void newFirmware(String deviceId, String version) {
    // Both the device and the host record are set, so they report the same version on the next
    // connect.
    SimulatedDevice.get(deviceId).loadFirmware(new byte[] { 1 }, VersionHelper.parseVersion(version));
    HostData.record(deviceId).setFirmwareVersion(VersionHelper.parseVersion(version));
  }

  /** Sets a setting on the device itself, behind the module's back. */
  static void setOnDevice(String deviceId, String location) throws Exception {
    SimulatedDevice.get(deviceId).handle(("<rci_request version=\"1.1\"><set_setting><system><location>" + location
        + "</location></system></set_setting></rci_request>").getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void sessionEndAndNewConnectionMoveAdapterAndDdnsBinding() throws Exception {
    String same = "<set_setting><system><location>Building 2, rack 4</location></system></set_setting>";
    assertEquals("127.0.0.1", dns(DEV1));
    disconnect(DEV1);
    try {
      assertNull(dns(DEV1));
      String reply = doCommand(DEV1, same);
      // Error 303 is the reply for a device that is not connected.
      assertTrue(reply, reply.contains("<error id=\"303\">"));
    } finally {
      Connections.deviceConnect(DEV1);
    }
    assertEquals("127.0.0.1", dns(DEV1));
    String reply = doCommand(DEV1, same);
    // A successful set is echoed with an empty system element.
    assertTrue(reply, reply.contains("<set_setting><system/></set_setting>"));
  }

  @Test
  public void cacheIsDroppedAndPrimedAgainOnlyWhenTheFirmwareChanged() throws Exception {
    String home = "Building 1, comms room";
    try {
      // The device is changed while disconnected, so the module's cache does not see it.
      disconnect(DEV3);
      setOnDevice(DEV3, "Elsewhere");
      Connections.deviceConnect(DEV3);
      // The firmware is unchanged, so the cache keeps the old location instead of the device's.
      assertEquals(home, cached(DEV3, "location", home));

      disconnect(DEV3);
      // The firmware changes while disconnected, so the next connect drops the cache and primes it
      // from the device.
      newFirmware(DEV3, "3.1.9.0");
      Connections.deviceConnect(DEV3);
      assertEquals("Elsewhere", cached(DEV3, "location", "Elsewhere"));
      assertEquals("3.1.9.0", cached(DEV3, "firmware", "3.1.9.0"));
    } finally {
      // Disconnects only when still connected, since a failure may have left DEV3 either way.
      if (Connections.isConnected(DEV3))
        disconnect(DEV3);
      setOnDevice(DEV3, home);
      newFirmware(DEV3, "3.1.2.0");
      Connections.deviceConnect(DEV3);
    }
    assertEquals("3.1.2.0", cached(DEV3, "firmware", "3.1.2.0"));
    assertEquals(home, cached(DEV3, "location", home));
  }

  @Test
  public void lastKnownAddressUpdateRebindsTheHostName() throws Exception {
    TestHost.start();
    StubLkaManager lka = (StubLkaManager) ServerInfo.getInstance().getExtension("LkaManager");
    try {
      // The last known address rebinds the host name to the new address at once.
      lka.lkaUpdate(Connections.getSession(DEV1), "10.9.8.7");
      assertEquals("10.9.8.7", dns(DEV1));
      disconnect(DEV1);   // the new binding goes with the session
      assertNull(dns(DEV1));
    } finally {
      Connections.deviceConnect(DEV1);
    }
    // A new connection binds the name back to 127.0.0.1.
    assertEquals("127.0.0.1", dns(DEV1));
  }
}
