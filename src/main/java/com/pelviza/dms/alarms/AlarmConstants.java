/*
 * Holds the tag names, attribute values and error code/description pairs that AlarmHelper uses to
 * read alarm settings from KvpNode trees and to build RciCommandError entries during validation.
 * Alarm errors and action errors both number from 1 to 5, so a code identifies its error only
 * together with the node tag it is reported against.
 */
package com.pelviza.dms.alarms;

public class AlarmConstants
{
    // SMTP server
    public static final String SMTP_HOST = "log.email.smtphost";

    // alarm tags
    public static final String ALARMS_TAG = "mgmt_server_alarms";
    /**
     * Besides the numbered action children, this group carries the single email_from child that
     * every email action shares.
     */
    public static final String ACTIONS_TAG = "mgmt_server_alarm_actions";
    public static final String DEVICE_ALARMS_TAG = "gpio_alarm";
    public static final String ALARM_TAG = "alarm";
    /**
     * Selects which gpio_alarm child holds the device alarm's settings; an absent or empty value
     * means index 0.
     */
    public static final String DEVICE_ALARM_INDEX_TAG = "device_alarm_index";
    public static final String ACTION_TAG = "action";
    public static final String EMAIL_FROM_TAG = "email_from";
    public static final String EMAIL_TO_TAG = "to";
    public static final String EMAIL_CC_TAG = "cc";
    public static final String EMAIL_SUBJECT_TAG = "subject";
    public static final String EMAIL_BODY_TAG = "body";
    public static final String EMAIL_DETAILS_TAG = "details";
    public static final String EMAIL_PRIORITY_TAG = "priority";
    /**
     * Compared ignoring case against rssi, cell_data and pattern_match; any other value yields an
     * UndefinedDeviceAlarm.
     */
    public static final String TRIGGER_MODE_TAG = "trigger_mode";
    public static final String RSSI_LEVEL_TAG = "rssi";
    public static final String PERIOD_TAG = "period";
    public static final String CELL_DATA_TYPE_TAG = "cell_data_type";
    public static final String CELL_DATA_TAG = "cell_data";
    public static final String PATTERN_MATCH_STRING_TAG = "match_string";
    public static final String PORT_TAG = "port";
    public static final String TYPE_ATTR = "type";
    public static final String TIMEOUT_TAG = "timeout";
    public static final String STATE_TAG = "state";
    public static final String NOTIFY_RECONNECT = "notify_reconnected";
    /**
     * validateAlarm accepts only these two exact type strings, while createAlarm compares them
     * ignoring case.
     */
    public static final String ALARM_TYPE_DISCONNECTED = "disconnected";
    public static final String ALARM_TYPE_DEVICE = "device";
    /**
     * Same text as RSSI_LEVEL_TAG, but used as a trigger_mode value rather than a child tag name.
     */
    public static final String ALARM_TYPE_RSSI = "rssi";
    public static final String ALARM_TYPE_CELL_DATA_RATE = "cell_data";
    public static final String ALARM_TYPE_PATTERN_MATCH = "pattern_match";
    /**
     * Action types are matched case-sensitively; a none action produces a null action, which
     * BaseAlarmImpl.addAction discards.
     */
    public static final String ACTION_TYPE_EMAIL = "email";
    public static final String ACTION_TYPE_NONE = "none";
    public static final String ACTION_TYPE_SNMP_TRAP = "snmptrap";

    // alarm errors
    public static final int ALARM_ERR_TYPE = 1;
    public static final String ALARM_ERR_TYPE_DESC = "invalid or missing alarm type";
    public static final int ALARM_ERR_STATE = 2;
    public static final String ALARM_ERR_STATE_DESC = "invalid alarm state";
    /**
     * Raised when the timeout does not parse as an int or is negative.
     */
    public static final int ALARM_ERR_TIMEOUT = 3;
    public static final String ALARM_ERR_TIMEOUT_DESC = "invalid alarm timeout";
    public static final int ALARM_ERR_ACTION = 4;
    public static final String ALARM_ERR_ACTION_DESC = "invalid alarm action reference";
    public static final int ALARM_ERR_MAX_ACTIONS = 5;
    public static final String ALARM_ERR_MAX_ACTIONS_DESC = "too many actions for alarm (only 1 action per alarm supported)";

    // alarm action errors
    public static final int ACTION_ERR_TYPE = 1;
    public static final String ACTION_ERR_TYPE_DESC = "invalid or missing alarm action type";
    /**
     * Accepted priorities are high or normal, ignoring case; an absent priority passes.
     */
    public static final int ACTION_ERR_EMAIL_PRIORITY = 2;
    public static final String ACTION_ERR_EMAIL_PRIORITY_DESC = "invalid email priority";
    /**
     * Checked once per actions group, and only if some action has type email.
     */
    public static final int ACTION_ERR_EMAIL_FROM = 3;
    public static final String ACTION_ERR_EMAIL_FROM_DESC = "invalid or missing email FROM address";
    public static final int ACTION_ERR_EMAIL_DETAILS = 4;
    public static final String ACTION_ERR_EMAIL_DETAILS_DESC = "invalid email body details";
    /**
     * validateAction reports this code for a none or snmptrap action that has any child elements.
     */
    public static final int ACTION_ERR_TYPE_NONE = 5;
    public static final String ACTION_ERR_TYPE_NONE_DESC = "alarm action type none but not empty";
}
