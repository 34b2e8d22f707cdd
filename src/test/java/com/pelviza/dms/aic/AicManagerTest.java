package com.pelviza.dms.aic;

import static com.pelviza.TestHost.DEV3;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pelviza.TestHost;
import com.pelviza.dms.operation.ConnectionStrategyTest;

import net.embr.stub.Connections;
import net.embr.util.PropertiesManager;

/** Application-initiated connections: auto-connect for a command on an offline device, inactivity timeout. */
public class AicManagerTest {

  static final String SAME = "<set_setting><system><location>Building 1, comms room</location></system></set_setting>";

  static String setSetting(String deviceId) throws Exception {
    return TestHost.soap("deviceDoRciCommandv2", "admin", "admin", "<rci_request version=\"2.0\"><device_mgr><do_commands>"
        + "<devices><device id=\"" + deviceId + "\"/></devices><commands>" + SAME + "</commands></do_commands></device_mgr></rci_request>");
  }

  /** Marks the device's last activity as older than the timeout, with the traffic given, and runs one inactivity check. */
  static void idleCheck(String deviceId, long trafficDelta) {
    AicManager aic = AicManager.getInstance();
    long then = System.currentTimeMillis() - aic.getInactivityTimeout() - 1000;
    aic.updateDeviceActivity(deviceId, then, aic.getTotalTraffic(deviceId) - trafficDelta);
    aic.checkInactivity();
  }

  @Test
  public void commandOnOfflineDeviceConnectsItAndInactivityEndsTheSession() throws Exception {
    TestHost.start();
    PropertiesManager pm = PropertiesManager.getInstance();
    String old = pm.getProperty(AicManager.DEVICE_OPERATION_TRIGGER_ENABLED, null);
    ConnectionStrategyTest.disconnect(DEV3);
    try {
      pm.setProperty(AicManager.DEVICE_OPERATION_TRIGGER_ENABLED, "true");
      String reply = setSetting(DEV3);
      assertTrue(reply, reply.contains("<device id=\"" + DEV3 + "\"><set_setting><system/></set_setting></device>"));
      idleCheck(DEV3, 0);
      ConnectionStrategyTest.awaitLost(DEV3);   // and the session's end does not connect it again
    } finally {
      pm.setProperty(AicManager.DEVICE_OPERATION_TRIGGER_ENABLED, old);
      Connections.deviceConnect(DEV3);
    }
  }

  @Test
  public void trafficSinceTheLastCheckCountsAsActivity() throws Exception {
    TestHost.start();
    try {
      idleCheck(DEV3, 1);
      assertTrue(Connections.isConnected(DEV3));
    } finally {
      AicManager.getInstance().clearDeviceActivity(DEV3);
      if (!Connections.isConnected(DEV3)) {
        ConnectionStrategyTest.awaitLost(DEV3);
        Connections.deviceConnect(DEV3);
      }
    }
  }
}
