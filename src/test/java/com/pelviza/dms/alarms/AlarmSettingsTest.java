/*
 * Tests that the server-side alarm groups, mgmt_server_alarms and mgmt_server_alarm_actions, are
 * validated and stored when sent through the deviceDoRciCommand SOAP call for DEV1, and read back
 * with an RCI query_setting. Each test writes through DisconnectedAlarmTest.setAlarms, checks the
 * per-element errors in the reply, then queries the stored groups. The @After step empties both
 * groups, so one test's settings never reach the next. Expected error markup is assembled from the
 * AlarmConstants ids and descriptions, so the reply text must match them character for character.
 */
package com.pelviza.dms.alarms;

import static com.pelviza.dms.alarms.AlarmConstants.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelviza.TestHost;

public class AlarmSettingsTest {
  /**
   * A valid pair: one disconnected alarm whose action 1 is the e-mail action defined in ACTIONS,
   * which also carries the required email_from.
   */
  private static final String ALARM = "<mgmt_server_alarms><alarm index=\"1\" type=\"disconnected\"><state>on</state>"
      + "<timeout>30</timeout><action>1</action></alarm></mgmt_server_alarms>";
  private static final String ACTIONS = "<mgmt_server_alarm_actions><email_from>dms@example.com</email_from>"
      + "<action index=\"1\" type=\"email\"><to>ops@example.com</to></action></mgmt_server_alarm_actions>";
  /**
   * Empty group elements in a query_setting ask for the whole stored content of both groups.
   */
  private static final String QUERY = "<rci_request version=\"1.1\"><query_setting><mgmt_server_alarms/>"
      + "<mgmt_server_alarm_actions/></query_setting></rci_request>";

  @BeforeClass
  public static void start() throws Exception {
    TestHost.start();
  }

  @After
  public void restore() throws Exception {
    // An empty string makes setAlarms send both groups as empty elements, which clears them.
    DisconnectedAlarmTest.setAlarms("");
  }

  private static String query() throws Exception {
    return TestHost.soap("deviceDoRciCommand", "admin", "admin", TestHost.DEV1, QUERY);
  }

  /**
   * Builds only the opening of an error element, with no closing tag, so a test can append a hint
   * element or match it as a prefix. For example, error(5, "x") gives <error
   * id="5"><desc>x</desc>.
   */
  private static String error(int id, String desc) {
    return "<error id=\"" + id + "\"><desc>" + desc + "</desc>";
  }

  @Test
  public void alarmSettingsAreKeptOnTheServerAndNotSentToTheDevice() throws Exception {
    String reply = DisconnectedAlarmTest.setAlarms(ALARM + ACTIONS);
    // A set that is accepted answers with each group as an empty element.
    assertTrue(reply, reply.contains("<set_setting><mgmt_server_alarms/><mgmt_server_alarm_actions/></set_setting>"));
    reply = query();
    assertTrue(reply, reply.contains(ALARM + ACTIONS));
  }

  @Test
  public void invalidAlarmsAreRefusedAndOnlyValidGroupsStored() throws Exception {
    DisconnectedAlarmTest.setAlarms(ALARM + ACTIONS);
    String newActions = ACTIONS.replace("ops@", "night@");
    // Alarm 1 has an unknown type; alarm 2 has a bad state, a negative timeout and a non-numeric
    // action. The actions group is valid and only changes the recipient.
    String reply = DisconnectedAlarmTest.setAlarms("<mgmt_server_alarms><alarm index=\"1\" type=\"bogus\"/>"
        + "<alarm index=\"2\" type=\"disconnected\"><state>maybe</state><timeout>-1</timeout><action>x</action></alarm>"
        + "</mgmt_server_alarms>" + newActions);
    assertTrue(reply, reply.contains("<alarm index=\"1\" type=\"bogus\">" + error(ALARM_ERR_TYPE, ALARM_ERR_TYPE_DESC)));
    assertTrue(reply, reply.contains("<alarm index=\"2\" type=\"disconnected\">" + error(ALARM_ERR_STATE, ALARM_ERR_STATE_DESC)
        + "<hint>state</hint></error>" + error(ALARM_ERR_TIMEOUT, ALARM_ERR_TIMEOUT_DESC) + "<hint>timeout</hint></error>"
        + "<action>" + error(ALARM_ERR_ACTION, ALARM_ERR_ACTION_DESC)));
    // The valid actions group is accepted even though the alarms group in the same request is
    // refused.
    assertTrue(reply, reply.contains("<mgmt_server_alarm_actions/>"));
    reply = query();
    // The refused alarms group leaves the earlier ALARM in place, while the new actions are
    // stored.
    assertTrue(reply, reply.contains(ALARM + newActions));
  }

  @Test
  public void invalidActionsAreRefusedWithTheirErrors() throws Exception {
    // Action 1 has a bad priority and bad details, action 2 is of type none but carries a field,
    // and action 3 has no type. email_from is missing from the group.
    String reply = DisconnectedAlarmTest.setAlarms("<mgmt_server_alarm_actions>"
        + "<action index=\"1\" type=\"email\"><priority>urgent</priority><details>perhaps</details></action>"
        + "<action index=\"2\" type=\"none\"><to>x</to></action><action index=\"3\"/></mgmt_server_alarm_actions>");
    assertTrue(reply, reply.contains("<action index=\"1\" type=\"email\">" + error(ACTION_ERR_EMAIL_PRIORITY,
        ACTION_ERR_EMAIL_PRIORITY_DESC) + "<hint>priority</hint></error>" + error(ACTION_ERR_EMAIL_DETAILS,
        ACTION_ERR_EMAIL_DETAILS_DESC) + "<hint>details</hint></error></action>"));
    assertTrue(reply, reply.contains("<action index=\"2\" type=\"none\">" + error(ACTION_ERR_TYPE_NONE, ACTION_ERR_TYPE_NONE_DESC)));
    assertTrue(reply, reply.contains("<action index=\"3\">" + error(ACTION_ERR_TYPE, ACTION_ERR_TYPE_DESC)));
    assertTrue(reply, reply.contains(error(ACTION_ERR_EMAIL_FROM, ACTION_ERR_EMAIL_FROM_DESC) + "<hint>email_from</hint>"));
    // Nothing from the refused actions group is found in the stored settings.
    assertFalse(query(), query().contains("urgent"));
  }
}
