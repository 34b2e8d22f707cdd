/*
 * Checks that device-type server alarms react to the alarm states DEV1 reports when it connects.
 * Two device alarms share one SNMP trap action. DEV1 is disconnected and reconnected, then the
 * recorded list of sent traps is polled for the trap of the raised alarm only. The @After step
 * reconnects DEV1 and clears both alarm groups, so later tests start with DEV1 online and no
 * alarms.
 */
package com.pelviza.dms.alarms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelviza.TestHost;
import com.pelviza.dms.operation.ConnectionStrategyTest;
import com.pelviza.dms.snmp.DigiSnmpConstants;

import net.embr.dp.apisrvint.AbstractSnmpNotification;
import net.embr.stub.Connections;

public class DeviceInitiatedAlarmTest {
  private static final String DEV1 = TestHost.DEV1;

  @BeforeClass
  public static void start() throws Exception {
    TestHost.start();
  }

  @After
  public void restore() throws Exception {
    Connections.deviceConnect(DEV1);
    DisconnectedAlarmTest.setAlarms("");
  }

  /**
   * The trailing space after the OID stops a match on a longer OID that starts with the same
   * digits; the device id check ignores traps sent for other devices.
   */
  private static boolean hasTrap(List<String> traps, String oid) {
    for (String t : traps)
      if (t.startsWith("trap " + oid + " ") && t.contains(DEV1)) return true;
    return false;
  }

  /**
   * DEV1 reports AlarmState1=0 (clear) and AlarmState2=1 (raised) when it connects; its gpio_alarm 1
   * is an RSSI alarm, gpio_alarm 2 a serial data pattern alarm.
   */
  @Test
  public void raisedAlarmStateFiresItsAlarmsActions() throws Exception {
    String reply = DisconnectedAlarmTest.setAlarms("<mgmt_server_alarms>"
        + "<alarm index=\"1\" type=\"device\"><device_alarm_index>1</device_alarm_index><action>1</action></alarm>"
        + "<alarm index=\"2\" type=\"device\"><device_alarm_index>2</device_alarm_index><action>1</action></alarm>"
        + "</mgmt_server_alarms><mgmt_server_alarm_actions><action index=\"1\" type=\"snmptrap\"/></mgmt_server_alarm_actions>");
    assertFalse(reply, reply.contains("<error"));
    // The trap count taken here lets the loop use subList to look only at traps sent after the
    // reconnect.
    int before = AbstractSnmpNotification.getSentTraps().size();

    ConnectionStrategyTest.disconnect(DEV1);
    Connections.deviceConnect(DEV1);

    List<String> traps;
    // Polls every 20 ms for up to 5000 ms, and stops early once the serial data pattern trap
    // appears.
    long end = System.currentTimeMillis() + 5000;
    do {
      Thread.sleep(20);
      traps = AbstractSnmpNotification.getSentTraps();
      traps = traps.subList(before, traps.size());
    } while (!hasTrap(traps, DigiSnmpConstants.DIGI_NTFY_SERIAL_DATA_PATTERN) && System.currentTimeMillis() < end);
    assertTrue(traps.toString(), hasTrap(traps, DigiSnmpConstants.DIGI_NTFY_SERIAL_DATA_PATTERN));
    // Alarm 1 watches the device alarm that reports clear, so its low-RSSI trap must not be sent.
    assertFalse(traps.toString(), hasTrap(traps, DigiSnmpConstants.DIGI_NTFY_LOW_RSSI));
  }
}
