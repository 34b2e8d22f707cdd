/*
 * Tests application-initiated connections. With the device-operation trigger enabled, a
 * set_setting to a disconnected DEV3 connects it and succeeds, and a forced inactivity check then
 * ends the session. idleCheck backdates a device's last activity past the inactivity timeout with
 * a given traffic delta, so one check either ends the session or, with new traffic, keeps it.
 * Another test gives ApplicationInitiatedConnectionHelper a Server stub that reports success from
 * inside connect, and the last shows a zero attempt timeout producing a timeout message.
 */
package com.pelviza.dms.aic;

import static com.pelviza.TestHost.DEV2;
import static com.pelviza.TestHost.DEV3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.pelviza.TestHost;
import com.pelviza.dms.operation.ConnectionStrategyTest;

import net.embr.dp.api.Server;
import net.embr.dp.api.Session;
import net.embr.dp.api.Strategy;
import net.embr.dp.connection.AICConnectionAttributes;
import net.embr.protocol.common.DeviceID;
import net.embr.stub.Connections;
import net.embr.util.PropertiesManager;

/** Application-initiated connections: auto-connect for a command on an offline device, inactivity timeout. */
public class AicManagerTest {

  /**
   * Sets DEV3's location to the value it already holds, so the command changes nothing on the
   * device.
   */
  static final String SAME = "<set_setting><system><location>Building 1, comms room</location></system></set_setting>";

  static String setSetting(String deviceId) throws Exception {
    return TestHost.soap("deviceDoRciCommandv2", "admin", "admin", "<rci_request version=\"2.0\"><device_mgr><do_commands>"
        + "<devices><device id=\"" + deviceId + "\"/></devices><commands>" + SAME + "</commands></do_commands></device_mgr></rci_request>");
  }

  /** Marks the device's last activity as older than the timeout, with the traffic given, and runs one inactivity check. */
  static void idleCheck(String deviceId, long trafficDelta) {
    AicManager aic = AicManager.getInstance();
    // One second past the timeout: with a timeout of 60000 ms, the activity is dated 61000 ms ago.
    long then = System.currentTimeMillis() - aic.getInactivityTimeout() - 1000;
    // The recorded traffic is the current total minus the delta, so 0 means no traffic since then
    // and 1 means one unit of new traffic.
    aic.updateDeviceActivity(deviceId, then, aic.getTotalTraffic(deviceId) - trafficDelta);
    aic.checkInactivity();
  }

  @Test
  public void commandOnOfflineDeviceConnectsItAndInactivityEndsTheSession() throws Exception {
    TestHost.start();
    PropertiesManager pm = PropertiesManager.getInstance();
    // The old value may be null; finally writes it back either way.
    String old = pm.getProperty(AicManager.DEVICE_OPERATION_TRIGGER_ENABLED, null);
    ConnectionStrategyTest.disconnect(DEV3);
    try {
      pm.setProperty(AicManager.DEVICE_OPERATION_TRIGGER_ENABLED, "true");
      String reply = setSetting(DEV3);
      // The device's reply holds the set result, so the command ran after the automatic connect.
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
      // One unit of new traffic makes the check treat DEV3 as active, so it stays connected.
      idleCheck(DEV3, 1);
      assertTrue(Connections.isConnected(DEV3));
    } finally {
      // Clears the backdated activity so later checks do not act on it; if the session ended
      // anyway, DEV3 is reconnected after the loss is seen.
      AicManager.getInstance().clearDeviceActivity(DEV3);
      if (!Connections.isConnected(DEV3)) {
        ConnectionStrategyTest.awaitLost(DEV3);
        Connections.deviceConnect(DEV3);
      }
    }
  }

  @Test
  public void helperSeesAnOutcomeThatComesDuringTheRequestAndTellsTheCallersListener() throws Exception {
    TestHost.start();
    // connect calls the success callback before it returns, with the id of the first member, to
    // test an outcome that arrives during the request.
    Server answersAtOnce = new Server() {
      public void setNewConnectionStrategy(Strategy s) {}
      public void setLostConnectionStrategy(Strategy s) {}
      public void setAIC(boolean enabled) {}
      public Session getSession(String deviceId) { return null; }
      public void connect(List members, AICConnectionAttributes attrs) {
        attrs.getSuccessCallback().onSuccess(new DeviceID(members.get(0).toString()));
      }
    };
    final List<String> told = new ArrayList<String>();
    ApplicationInitiatedConnectionHelper helper = new ApplicationInitiatedConnectionHelper("en://test/", answersAtOnce);
    try {
      assertFalse(helper.isConnected());
      helper.setConnectionStateListener(new ConnectionStateListener() {
        public void connectionStateChanged(ConnectionFailed cf) { told.add("failed"); }
        public void connectionStateChanged(ConnectionSuccessful cs) { told.add("successful"); }
      });
      helper.setTimeout(1000);
      helper.connect(DEV2);
      // The helper sees the success that came during its own connect call, and the listener is
      // told exactly once.
      assertTrue(helper.isConnected());
      assertEquals("[successful]", told.toString());
    } finally {
      AicManager.getInstance().clearDeviceActivity(DEV2);
    }
  }

  @Test
  public void connectThatTimesOutAnswersAnError() throws Exception {
    TestHost.start();
    PropertiesManager pm = PropertiesManager.getInstance();
    String old = pm.getProperty(AicManager.AIC_CONNECTION_ATTEMPT_TIMEOUT, null);
    String unknown = "00000000-00000000-00409DFF-FF0000FF";
    try {
      // A zero attempt timeout makes the connect for the unprovisioned id time out, and
      // AicManager.connect answers one message made of the id and "Request timed out".
      pm.setProperty(AicManager.AIC_CONNECTION_ATTEMPT_TIMEOUT, "0");
      assertEquals(Collections.singletonList(unknown + " Request timed out"), AicManager.connect(unknown, this));
    } finally {
      pm.setProperty(AicManager.AIC_CONNECTION_ATTEMPT_TIMEOUT, old);
    }
  }
}
