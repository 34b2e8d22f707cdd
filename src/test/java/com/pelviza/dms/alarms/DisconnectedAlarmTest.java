package com.pelviza.dms.alarms;

import static com.pelviza.dms.operation.ConnectionStrategyTest.disconnect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelviza.TestHost;

import net.embr.stub.Connections;

public class DisconnectedAlarmTest {
  private static final String DEV1 = TestHost.DEV1;
  private static final String DEV3 = TestHost.DEV3;
  /**
   * A copy-on-write list, because the sink thread adds mails while test threads read the size and
   * the entries.
   */
  private static final List<String> mails = new CopyOnWriteArrayList<String>();
  private static ServerSocket smtp;
  private static String oldSmtpHost;

  @BeforeClass
  public static void startSmtpSink() throws Exception {
    TestHost.start();
    // Bound to loopback with a backlog of 5. If the port is already taken, this throws and none of
    // the class's tests run.
    smtp = new ServerSocket(25, 5, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread(DisconnectedAlarmTest::serveSmtp, "smtp-sink");
    // A daemon thread, so a sink blocked in accept does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
    // setProperty returns the previous value, which stopSmtpSink uses to restore the property or
    // clear it.
    oldSmtpHost = System.setProperty("log.email.smtphost", "127.0.0.1");
  }

  @AfterClass
  public static void stopSmtpSink() throws Exception {
    // Closing the socket makes the blocked accept throw, which ends the sink loop through its
    // catch.
    smtp.close();
    if (oldSmtpHost == null) System.clearProperty("log.email.smtphost");
    else System.setProperty("log.email.smtphost", oldSmtpHost);
  }

  /** A minimal SMTP server: keeps the DATA text of each mail. */
  private static void serveSmtp() {
    // Serves one connection at a time and answers 250 to every line outside DATA, 354 to DATA and
    // 221 to QUIT. The loop's update step flushes the reply after each line it reads.
    try {
      while (true) {
        try (Socket s = smtp.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
          Writer out = new OutputStreamWriter(s.getOutputStream(), "US-ASCII");
          out.write("220 sink\r\n");
          out.flush();
          StringBuilder data = null;
          for (String l; (l = in.readLine()) != null; out.flush()) {
            // A lone "." ends the DATA section; the mail is stored without that line, with its
            // lines joined by '\n'.
            if (data != null && l.equals(".")) { mails.add(data.toString()); data = null; out.write("250 ok\r\n"); }
            else if (data != null) data.append(l).append('\n');
            else if (l.startsWith("DATA")) { data = new StringBuilder(); out.write("354 go on\r\n"); }
            else if (l.startsWith("QUIT")) { out.write("221 bye\r\n"); out.flush(); break; }
            else out.write("250 ok\r\n");
          }
        }
      }
    } catch (IOException closed) {
    }
  }

  @After
  public void restore() throws Exception {
    // A test may leave a device offline, so both devices are reconnected before their alarm groups
    // are emptied.
    for (String id : new String[] {DEV1, DEV3}) {
      Connections.deviceConnect(id);
      setAlarms(id, "");
    }
    mails.clear();
  }

  static String setAlarms(String alarmsAndActions) throws Exception {
    return setAlarms(DEV1, alarmsAndActions);
  }

  static String setAlarms(String deviceId, String alarmsAndActions) throws Exception {
    // An empty argument becomes both groups as empty elements, which clears them; any other text
    // is sent unchanged inside set_setting.
    return TestHost.soap("deviceDoRciCommand", "admin", "admin", deviceId, "<rci_request version=\"1.1\"><set_setting>"
        + (alarmsAndActions.isEmpty() ? "<mgmt_server_alarms/><mgmt_server_alarm_actions/>" : alarmsAndActions)
        + "</set_setting></rci_request>");
  }

  /** A disconnected alarm with one high-priority e-mail action. */
  static String emailAlarm(int timeout) {
    // notify_reconnected is on, so a reconnect after the alarm fired sends a second mail.
    return "<mgmt_server_alarms><alarm index=\"1\" type=\"disconnected\"><state>on</state><timeout>" + timeout
        + "</timeout><notify_reconnected>on</notify_reconnected><action>1</action></alarm></mgmt_server_alarms>"
        + "<mgmt_server_alarm_actions><email_from>dms@example.com</email_from><action index=\"1\" type=\"email\">"
        + "<to>ops@example.com</to><subject>Lab X4 lost</subject><body>Check the lab link</body>"
        + "<details>on</details><priority>high</priority></action></mgmt_server_alarm_actions>";
  }

  static void awaitMails(int n) throws InterruptedException {
    // Waits up to 5 s for at least n mails, then asserts exactly n, so an extra mail also fails
    // the test.
    for (long end = System.currentTimeMillis() + 5000; mails.size() < n && System.currentTimeMillis() < end;)
      Thread.sleep(20);
    assertEquals(mails.toString(), n, mails.size());
  }

  @Test
  public void emailGoesOutAfterTheTimeoutAndAgainOnReconnect() throws Exception {
    // A timeout of 0 makes the mail go out right after the disconnect, so the body reports
    // "Disconnect Time: 0 minutes".
    assertFalse(setAlarms(emailAlarm(0)).contains("<error"));
    disconnect(DEV1);
    awaitMails(1);
    String mail = mails.get(0);
    assertTrue(mail, mail.contains("Subject: Lab X4 lost") && mail.contains("\nImportance: high")
        && mail.contains("Check the lab link\n\nDevice: " + DEV1) && mail.contains("Disconnect Time: 0 minutes"));

    Connections.deviceConnect(DEV1);
    awaitMails(2);
    mail = mails.get(1);
    // The reconnect mail quotes the subject and body of the alarm it follows.
    assertTrue(mail, mail.contains("Subject: Reconnected device notification")
        && mail.contains("corresponding to the previous alarm:\n\n    Lab X4 lost\n    Check the lab link"));
  }

  @Test
  public void pendingAlarmIsCancelledOnReconnect() throws Exception {
    // DEV3: a device type whose gpio_alarm group is empty
    setAlarms(DEV3, emailAlarm(60));
    // A timeout of 60 keeps the alarm pending; the task is keyed by the device id plus
    // "_disconnected_alarm".
    disconnect(DEV3);
    AlarmsManager alarms = AlarmsManager.getInstance();
    assertTrue(alarms.hasScheduledTasks(DEV3 + "_disconnected_alarm"));
    Connections.deviceConnect(DEV3);
    // The reconnect cancels the task before its mail is due, so no mail is sent.
    assertFalse(alarms.hasScheduledTasks(DEV3 + "_disconnected_alarm"));
    assertTrue(mails.toString(), mails.isEmpty());
  }

  @Test
  public void everyListenerIsToldWhenOneRemovesItselfOnCompletion() {
    final List<String> told = new ArrayList<String>();
    // The task is run on the test thread, so its listeners are called before run returns.
    AlarmTask task = new AlarmTask(DEV3 + "_disconnected_alarm", null);
    // Each listener removes itself inside its own callback. The list must still show both of them,
    // in order, so a removal during notification cannot skip the next listener.
    for (final String name : new String[] {"first", "second"})
      task.addListener(new AlarmTaskListener() {
        public void taskCompleted(AlarmTask t) {
          t.removeListener(this);
          told.add(name);
        }
      });
    task.run();
    assertEquals("[first, second]", told.toString());
  }

  @Test
  public void devicesAlreadyDisconnectedAreTrackedAtStart() throws Exception {
    disconnect(DEV1);
    // configured while the device is offline: kept by the server
    assertFalse(setAlarms(emailAlarm(0)).contains("<error"));
    assertTrue(mails.isEmpty());
    // An init delay of 0 lets initialize check the devices at once; the finally block puts back
    // the old value or clears it.
    String old = System.setProperty("device.alarms.manager.init.delay", "0");
    try {
      // initialize finds DEV1 already offline and runs its alarm with timeout 0, which gives
      // exactly one mail.
      DeviceAlarmsManager.getInstance().initialize();
    } finally {
      if (old == null) System.clearProperty("device.alarms.manager.init.delay");
      else System.setProperty("device.alarms.manager.init.delay", old);
    }
    awaitMails(1);
    assertTrue(mails.get(0), mails.get(0).contains("Subject: Lab X4 lost"));
  }
}
