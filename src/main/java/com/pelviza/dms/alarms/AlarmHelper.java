package com.pelviza.dms.alarms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceQuerySettingCommand;
import com.pelviza.config.core.RciCommandError;
import com.pelviza.config.core.RciProtocol;
import com.pelviza.dms.DeviceNotProvisionedException;
import com.pelviza.dms.SoftDevice;
import com.pelviza.dms.SoftDeviceManager;
import com.pelviza.dms.snmp.DeviceNotification;
import com.pelviza.dms.snmp.ExcessiveCellularData;
import com.pelviza.dms.snmp.LowRSSI;
import com.pelviza.dms.snmp.ManagementLinkDown;
import com.pelviza.dms.snmp.SerialDataPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.embr.dp.api.srvint.DeviceManager;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apiint.APIDeviceIdentifier;

/**
 * Static helpers that turn queried alarm settings into Alarm and AlarmAction objects and that
 * check alarm settings in a request.
 */
public class AlarmHelper
{
    /**
     * Given a device id, and a KvpNode containing the configuration
     * alarm settings, creates the appropriate Alarm object and its 
     * given AlarmAction
     * 
     * @param deviceId - to create Email action type
     * @param queryNode - KvpNode containing the result of querying
     * the device's alarm settings
     * @param excludeDisabledAlarms - Flag to exclude alarms that are disabled
     * @return Collection of Alarm objects
     */
    public static Collection getAlarms(String deviceId, KvpNode queryNode, boolean excludeDisabledAlarms)
    {
        // Returned empty, never null, when the query holds no alarm group.
        ArrayList alarmList = new ArrayList();
        Alarm alarm = null;

        // get alarm settings for device
        KvpNode alarmsNode = queryNode.getGroup(AlarmConstants.ALARMS_TAG);
        // May be null; createAlarm reads it only for "device" alarms, which then throw if it is
        // missing.
        KvpNode deviceAlarmsNode = queryNode.getGroup(AlarmConstants.DEVICE_ALARMS_TAG);
        KvpNode actionsNode = queryNode.getGroup(AlarmConstants.ACTIONS_TAG);

        // no alarms
        if (alarmsNode == null)
            return alarmList;

        // alarms
        ArrayList alarms = new ArrayList();
        alarmsNode.getChildren(AlarmConstants.ALARM_TAG, alarms);

        // iterate through each alarm and create AlarmAction
        Iterator alarmIterator = alarms.iterator();
        while (alarmIterator.hasNext())
        {
            KvpNode alarmNode = (KvpNode) alarmIterator.next();
            // A null result means the alarm was disabled and skipped, so it gets no actions and is
            // left out of the list.
            alarm = createAlarm(alarmNode, deviceAlarmsNode, excludeDisabledAlarms);

            if (alarm != null)
            {
                // Actions are attached before the alarm is added, so callers always see complete
                // alarms.
                createAlarmActions(alarm, deviceId, alarmNode, actionsNode);
                alarmList.add(alarm);
            }
        }

        return alarmList;
    }

    /**
     * Creates Alarm objects based on alarm setting node
     * 
     * @param alarmNode - KvnNode containing alarm settings for device
     * @param deviceAlarmNodes - KvpNodes containing device-initiated alarm settings
     * @param excludeDisabledAlarms - Flag to exclude alarms that are disabled
     * @return Alarm object
     */
    private static Alarm createAlarm(KvpNode alarmNode, KvpNode deviceAlarmNodes, boolean excludeDisabledAlarms)
    {
        String alarmType = null;
        BaseAlarmImpl alarm = null;
        boolean enabled = true;

        // A missing type attribute throws here, as the method calls equalsIgnoreCase on it.
        alarmType = alarmNode.getAttribute(AlarmConstants.TYPE_ATTR);

        // Device alarms keep their settings in the gpio_alarm group, found by index; other types
        // keep settings on the alarm node itself.
        if (alarmType.equalsIgnoreCase(AlarmConstants.ALARM_TYPE_DEVICE))
        {
            // device-initiated alarms
            int index = 0;
            KvpNode indexNode = alarmNode.getChild(AlarmConstants.DEVICE_ALARM_INDEX_TAG);

            // get device alarm index
            if (indexNode != null && indexNode.getStringValue().length() > 0)
                index = Integer.parseInt(indexNode.getStringValue());

            // Throws if the query had no gpio_alarm group, because deviceAlarmNodes is then null.
            KvpNode deviceAlarmNode = deviceAlarmNodes.getChild(AlarmConstants.ALARM_TAG, index);

            // if alarm index not found, create unsupported alarm and return
            if (deviceAlarmNode == null)
                return new UndefinedDeviceAlarm(index);

            // Get alarm state and
            // don't create alarm is state is off
            KvpNode stateNode = deviceAlarmNode.getChild(AlarmConstants.STATE_TAG);

            // With no state node the alarm counts as enabled.
            if (stateNode != null)
                enabled = RciProtocol.parseOnOff(stateNode.getStringValue()); // on/off (true/false)

            // do not create alarm if not enabled and we are only
            // getting enabled alarms
            if (excludeDisabledAlarms && enabled == false)
                return null;

            // get trigger mode
            KvpNode triggerModeNode = deviceAlarmNode.getChild(AlarmConstants.TRIGGER_MODE_TAG);

            // The trigger mode picks the concrete alarm class; a missing or empty mode gives an
            // UndefinedDeviceAlarm.
            if (triggerModeNode != null && triggerModeNode.getStringValue().length() > 0)
            {
                String triggerMode = triggerModeNode.getStringValue();
                String period = null;
                String byteRate = null;

                // rssi alarm type
                if (triggerMode.equalsIgnoreCase(AlarmConstants.ALARM_TYPE_RSSI))
                {
                    String rssi = null;
                    KvpNode periodNode = deviceAlarmNode.getChild(AlarmConstants.PERIOD_TAG);

                    if (periodNode != null)
                        period = periodNode.getStringValue();

                    KvpNode rssiNode = deviceAlarmNode.getChild(AlarmConstants.RSSI_LEVEL_TAG);

                    if (rssiNode != null)
                        rssi = rssiNode.getStringValue();

                    // Period and rssi are passed as raw strings and may be null; RssiAlarm parses
                    // them.
                    alarm = new RssiAlarm(period, rssi, index, enabled);
                }
                // cell-data alarm type
                else if (triggerMode.equalsIgnoreCase(AlarmConstants.ALARM_TYPE_CELL_DATA_RATE))
                {
                    String cellDataType = null;
                    KvpNode periodNode = deviceAlarmNode.getChild(AlarmConstants.PERIOD_TAG);

                    if (periodNode != null)
                        period = periodNode.getStringValue();

                    KvpNode cellDataTypeNode = deviceAlarmNode.getChild(AlarmConstants.CELL_DATA_TYPE_TAG);

                    if (cellDataTypeNode != null)
                        cellDataType = cellDataTypeNode.getStringValue();

                    KvpNode cellDataNode = deviceAlarmNode.getChild(AlarmConstants.CELL_DATA_TAG);

                    if (cellDataNode != null)
                        byteRate = cellDataNode.getStringValue();

                    // CellDataAlarm falls back to its defaults for values it cannot parse.
                    alarm = new CellDataAlarm(period, cellDataType, byteRate, index, enabled);
                }
                // pattern match alarm type
                else if (triggerMode.equalsIgnoreCase(AlarmConstants.ALARM_TYPE_PATTERN_MATCH))
                {
                    String port = null;
                    String pattern = null;
                    KvpNode portNode = deviceAlarmNode.getChild(AlarmConstants.PORT_TAG);

                    if (portNode != null)
                        port = portNode.getStringValue();

                    KvpNode patternNode = deviceAlarmNode.getChild(AlarmConstants.PATTERN_MATCH_STRING_TAG);

                    if (patternNode != null)
                        pattern = patternNode.getStringValue();

                    alarm = new PatternMatchAlarm(port, pattern, index, enabled);
                }
                // unsupported trigger mode
                else
                {
                    // The unknown trigger mode is kept so it can show in the alarm's description.
                    alarm = new UndefinedDeviceAlarm(triggerMode, index);
                }
            }

            // missing trigger mode
            else
            {
                alarm = new UndefinedDeviceAlarm(index);
            }
        }
        else
        {
            // Get alarm state and
            // don't create alarm is state is off
            KvpNode stateNode = alarmNode.getChild(AlarmConstants.STATE_TAG);

            // The same enabled rule as for device alarms: no state node means enabled.
            if (stateNode != null)
                enabled = RciProtocol.parseOnOff(stateNode.getStringValue()); // on/off (true/false)

            // do not create alarm if not enabled and we are only
            // getting enabled alarms
            if (excludeDisabledAlarms && enabled == false)
                return null;

            if (alarmType.equalsIgnoreCase(AlarmConstants.ALARM_TYPE_DISCONNECTED))
            {
                String timeoutCount = null;
                KvpNode timeoutNode = alarmNode.getChild(AlarmConstants.TIMEOUT_TAG);

                if (timeoutNode != null)
                    timeoutCount = timeoutNode.getStringValue();

                boolean notifyReconnected = false;
                KvpNode reconnectNode = alarmNode.getChild(AlarmConstants.NOTIFY_RECONNECT);
                
                if (reconnectNode != null)
                    notifyReconnected = RciProtocol.parseOnOff(reconnectNode.getStringValue()); // on/off (true/false)
                
                // Timeout stays a string here and may be null.
                alarm = new DisconnectedAlarm(timeoutCount, notifyReconnected, enabled);
            }
            else
            {
                // Unknown alarm types are still returned, not dropped, so they show up to callers.
                alarm = new UndefinedAlarm("Undefined " + alarmType + " alarm");
            }
        }

        return alarm;
    }

    /**
     * Query device for its current alarm settings
     * 
     * @param deviceId - device to query
     * @return KvpNode with alarm settings
     */
    public static KvpNode queryAlarmSettings(String deviceId) 
        throws DeviceNotProvisionedException
    {
        // Builds a query with empty alarm, action and device alarm groups, so the device fills in
        // all three in one round trip.
        SoftDeviceManager sdm = SoftDeviceManager.getInstance();
        SoftDevice softDevice = sdm.getSoftDevice(deviceId);

        KvpNode query = new KvpNode();

        // add alarm setting node
        KvpNode alarmNode = new KvpNode(AlarmConstants.ALARMS_TAG);
        query.addChild(alarmNode);

        // add alarm actions setting node
        KvpNode actionsNode = new KvpNode(AlarmConstants.ACTIONS_TAG);
        query.addChild(actionsNode);

        // add device alarm setting node
        KvpNode deviceAlarmNode = new KvpNode(AlarmConstants.DEVICE_ALARMS_TAG);
        query.addChild(deviceAlarmNode);

        // do device setting query
        RCIDeviceQuerySettingCommand querySettings = new RCIDeviceQuerySettingCommand(query);

        // Returns null if the command reports errors; callers must check before passing the result
        // to getAlarms.
        softDevice.doCommand(querySettings);

        if (querySettings.hasErrors())
            return null;

        // return query result
        return querySettings.getResultData();
    }

    /**
     * Validate alarm settings for device
     * 
     * @param requestNode
     * @param responseNode
     */
    public static void validateAlarms(KvpNode requestNode, KvpNode responseNode)
    {
        // validate alarms attributes and create errors if any
        KvpNode alarmsNode = requestNode.getGroup(AlarmConstants.ALARMS_TAG);
        // Errors go into new group nodes added to responseNode; the request is left as it is.
        KvpNode actionsNode = requestNode.getGroup(AlarmConstants.ACTIONS_TAG);
        boolean hasEmailAction = false;

        if (alarmsNode != null)
        {
            KvpNode newAlarmsNode = new KvpNode(AlarmConstants.ALARMS_TAG);

            // validate each alarm
            ArrayList alarms = new ArrayList();
            alarmsNode.getChildren(AlarmConstants.ALARM_TAG, alarms);
            Iterator it = alarms.iterator();

            while (it.hasNext())
            {
                KvpNode child = (KvpNode) it.next();
                validateAlarm(child, newAlarmsNode);
            }

            // Added even when no alarm failed, so the response always echoes the alarms group it
            // was given.
            responseNode.addChild(newAlarmsNode);
        }

        if (actionsNode != null)
        {
            KvpNode newActionsNode = new KvpNode(AlarmConstants.ACTIONS_TAG);

            // validate each action
            ArrayList actions = new ArrayList();
            actionsNode.getChildren(AlarmConstants.ACTION_TAG, actions);
            Iterator it = actions.iterator();

            while (it.hasNext())
            {
                KvpNode child = (KvpNode) it.next();
                String type = child.getAttribute(AlarmConstants.TYPE_ATTR);

                // Exact, case-sensitive match, as in validateAction and in action creation.
                if (type != null && type.equals(AlarmConstants.ACTION_TYPE_EMAIL))
                    hasEmailAction = true;

                validateAction(child, newActionsNode);
            }

            // if the email action is specified, then,
            // validate the email FROM node
            if (hasEmailAction)
            {
                KvpNode emailFrom = actionsNode.getChild(AlarmConstants.EMAIL_FROM_TAG);

                if (emailFrom == null || emailFrom.getStringValue().length() == 0)
                {
                    // bad or missing email FROM address
                    RciCommandError error = new RciCommandError(AlarmConstants.ACTIONS_TAG,
                                                                AlarmConstants.ACTION_ERR_EMAIL_FROM,
                                                                1, AlarmConstants.ACTION_ERR_EMAIL_FROM_DESC);
                    error.addHint(AlarmConstants.EMAIL_FROM_TAG);
                    newActionsNode.addError(error);
                }
            }

            responseNode.addChild(newActionsNode);
        }
    }

    /**
     * Validate alarm
     * 
     * @param alarmNode
     * @param alarmsNode
     */
    private static void validateAlarm(KvpNode alarmNode, KvpNode alarmsNode)
    {
        // Only "device" and "disconnected" are accepted here; any other type, even in another
        // case, is an error.
        String type = alarmNode.getAttribute(AlarmConstants.TYPE_ATTR);

        // alarm type not supplied
        if (type == null || 
        	(!type.equals(AlarmConstants.ALARM_TYPE_DEVICE) && !type.equals(AlarmConstants.ALARM_TYPE_DISCONNECTED)))
        {
            alarmsNode.addErrorNode(alarmNode, new RciCommandError(AlarmConstants.ALARM_TAG,
                                                                   AlarmConstants.ALARM_ERR_TYPE,
                                                                   1, AlarmConstants.ALARM_ERR_TYPE_DESC));
        }
    	else
    	{
            // Device alarms get no state or timeout check here; only disconnected alarms do.
            if (type.equals(AlarmConstants.ALARM_TYPE_DISCONNECTED))
            {
                KvpNode stateNode = alarmNode.getChild(AlarmConstants.STATE_TAG);

                if (stateNode != null && !RciProtocol.isOnOff(stateNode.getStringValue()))
                {
                    RciCommandError error = new RciCommandError(AlarmConstants.ALARM_TAG,
                                                                AlarmConstants.ALARM_ERR_STATE,
                                                                1, AlarmConstants.ALARM_ERR_STATE_DESC);
                    error.addHint(AlarmConstants.STATE_TAG);
                    alarmsNode.addErrorNode(alarmNode, error);
                }

                // validate timeout count
                KvpNode timeoutNode = alarmNode.getChild(AlarmConstants.TIMEOUT_TAG);

                if (timeoutNode != null)
                {
                    try
                    {
                        // Zero is allowed; negative and non-numeric values give the same timeout
                        // error.
                        if (Integer.parseInt(timeoutNode.getStringValue()) < 0)
                            throw new NumberFormatException();
                    }
                    catch (NumberFormatException nfe)
                    {
                        RciCommandError error = new RciCommandError(AlarmConstants.ALARM_TAG,
                                                                    AlarmConstants.ALARM_ERR_TIMEOUT,
                                                                    1, AlarmConstants.ALARM_ERR_TIMEOUT_DESC);
                        error.addHint(AlarmConstants.TIMEOUT_TAG);
                        alarmsNode.addErrorNode(alarmNode, error);
                    }
                }
            }
    	}
    	
        // Check validity of each action reference
        ArrayList actionsList = new ArrayList();
        // Collects action reference errors under a copy of the alarm with the same index, merged
        // only when it has errors.
        KvpNode errorNode = new KvpNode(AlarmConstants.ALARM_TAG, "", alarmNode.getIndex());

        alarmNode.getChildren(AlarmConstants.ACTION_TAG, actionsList);

        Iterator it = actionsList.iterator();
        while (it.hasNext())
        {
            KvpNode child = (KvpNode) it.next();
            try
            {
                // An action reference must be a non-negative integer; whether that index exists is
                // not checked.
                if (Integer.parseInt(child.getStringValue()) < 0)
                    throw new NumberFormatException();
            }
            catch (NumberFormatException nfe)
            {
                errorNode.addErrorNode(child, new RciCommandError(AlarmConstants.ACTION_TAG,
                                                                  AlarmConstants.ALARM_ERR_ACTION,
                                                                  1, AlarmConstants.ALARM_ERR_ACTION_DESC));
            }
        }

        if (errorNode.hasErrors())
            alarmsNode.mergeChild(errorNode);
    }

    /**
     * Validate action
     * 
     * @param actionNode
     * @param actionsNode
     */
    private static void validateAction(KvpNode actionNode, KvpNode actionsNode)
    {
        // Types are matched case-sensitively; anything not none, email or snmptrap is an error.
        String type = actionNode.getAttribute(AlarmConstants.TYPE_ATTR);

        if (type == null)
        {
        	// bad or no action type
            actionsNode.addErrorNode(actionNode, 
                    new RciCommandError(AlarmConstants.ACTION_TAG, 
                                        AlarmConstants.ACTION_ERR_TYPE, 
                                        1, 
                                        AlarmConstants.ACTION_ERR_TYPE_DESC));
        }
        else
        {        
            // validate none type
            if (type.equals(AlarmConstants.ACTION_TYPE_NONE))
            {
                // if there are elements in the none action, notify that it is incorrect
                if (actionNode.getChildCount() > 0)
                {
                    actionsNode.addErrorNode(actionNode, 
                            new RciCommandError(AlarmConstants.ACTION_TAG, 
                                                AlarmConstants.ACTION_ERR_TYPE_NONE, 
                                                1, 
                                                AlarmConstants.ACTION_ERR_TYPE_NONE_DESC));
                }
            }
            
            // validate email type
            else if (type.equals(AlarmConstants.ACTION_TYPE_EMAIL))
            {
                // validate priority 
                KvpNode priorityNode = actionNode.getChild(AlarmConstants.EMAIL_PRIORITY_TAG);

                // Priority must be "high" or "normal", in any case; a missing priority is allowed.
                if (priorityNode != null && !priorityNode.getStringValue().equalsIgnoreCase("high") && 
                        !priorityNode.getStringValue().equalsIgnoreCase("normal"))
                {
                    // bad priority
                    RciCommandError error = new RciCommandError(AlarmConstants.EMAIL_PRIORITY_TAG,
                                                                AlarmConstants.ACTION_ERR_EMAIL_PRIORITY,
                                                                1, AlarmConstants.ACTION_ERR_EMAIL_PRIORITY_DESC);
                    error.addHint(AlarmConstants.EMAIL_PRIORITY_TAG);
                    actionsNode.addErrorNode(actionNode, error);
                }

                // validate details 
                // used to advise to include or not include a detail segment in email body
                KvpNode detailsNode = actionNode.getChild(AlarmConstants.EMAIL_DETAILS_TAG);

                // details must be an on/off value when present.
                if (detailsNode != null && !RciProtocol.isOnOff(detailsNode.getStringValue()))
                {
                    // bad details field
                    RciCommandError error = new RciCommandError(AlarmConstants.EMAIL_DETAILS_TAG,
                                                                AlarmConstants.ACTION_ERR_EMAIL_DETAILS,
                                                                1, AlarmConstants.ACTION_ERR_EMAIL_DETAILS_DESC);
                    error.addHint(AlarmConstants.EMAIL_DETAILS_TAG);
                    actionsNode.addErrorNode(actionNode, error);
                }
            }
            
            // validate SNMP trap type
            else if (type.equals(AlarmConstants.ACTION_TYPE_SNMP_TRAP))
            {
                // if there are elements in the snmp trap action, notify that it is incorrect
                if (actionNode.getChildCount() > 0)
                {
                    actionsNode.addErrorNode(actionNode, 
                            new RciCommandError(AlarmConstants.ACTION_TAG, 
                                                AlarmConstants.ACTION_ERR_TYPE_NONE, 
                                                1, 
                                                AlarmConstants.ACTION_ERR_TYPE_NONE_DESC));
                }
            }
            
            // bad or no action type
            else 
            {
                actionsNode.addErrorNode(actionNode, 
                        new RciCommandError(AlarmConstants.ACTION_TAG, 
                                            AlarmConstants.ACTION_ERR_TYPE, 
                                            1, 
                                            AlarmConstants.ACTION_ERR_TYPE_DESC));
            }
        }
    }

    /**
     * Create AlarmAction objects for a given alarm
     * 
     * @param alarm - Parent alarm
     * @param deviceId - to grab Global IP of device
     * @param alarmNode - KvpNode containing the alarm's action references
     * @param actionsNode
     */
    private static void createAlarmActions(Alarm alarm, String deviceId, KvpNode alarmNode, KvpNode actionsNode)
    {
        // Without an actions group the alarm is kept with no actions.
        if (actionsNode == null)
            return;
        
        // get all actions settings
        ArrayList actions = new ArrayList();
        alarmNode.getChildren(AlarmConstants.ACTION_TAG, actions);

        // iterate through each action and create an Action object
        Iterator it = actions.iterator();
        while (it.hasNext())
        {
            KvpNode child = (KvpNode) it.next();

            // Child text is an index into the actions group; non-numeric text throws here, since
            // this path does not validate.
            KvpNode actionNode = actionsNode.getChild(AlarmConstants.ACTION_TAG,
                                                      Integer.parseInt(child.getStringValue()));

            if (actionNode != null)
            {
                // A missing type attribute throws; a "none" type leaves action null, which
                // addAction ignores.
                String type = actionNode.getAttribute(AlarmConstants.TYPE_ATTR);
                AlarmAction action = null;

                if (type.equals(AlarmConstants.ACTION_TYPE_EMAIL))
                    action = createEmailAction(deviceId, alarm, actionNode, actionsNode);
                
                if (type.equals(AlarmConstants.ACTION_TYPE_SNMP_TRAP))
                    action = createSnmpTrapAction(deviceId, alarm);

                alarm.addAction(action);
            }
        }
    }

    /**
     * Create AlarmAction for type e-mail
     * 
     * @param deviceId
     * @param alarm
     * @param actionNode
     * @param actionsNode
     * @return AlarmAction object
     */
    private static AlarmAction createEmailAction(String deviceId, Alarm alarm, KvpNode actionNode,
                                          KvpNode actionsNode)
    {
        String subject = null;
        String priority = null;
        StringBuilder emailBodyBldr = new StringBuilder();

        String fromAddr = null;
        String toAddr = null;
        String ccAddr = null;

        // from
        KvpNode fromNode = actionsNode.getChild(AlarmConstants.EMAIL_FROM_TAG);

        if (fromNode != null)
            fromAddr = fromNode.getStringValue();

        // to
        KvpNode toNode = actionNode.getChild(AlarmConstants.EMAIL_TO_TAG);

        if (toNode != null)
            toAddr = toNode.getStringValue();

        // cc
        KvpNode ccNode = actionNode.getChild(AlarmConstants.EMAIL_CC_TAG);

        if (ccNode != null)
            ccAddr = ccNode.getStringValue();

        // subject
        KvpNode subjectNode = actionNode.getChild(AlarmConstants.EMAIL_SUBJECT_TAG);

        if (subjectNode != null)
            subject = subjectNode.getStringValue();

        // default subject if not supplied
        if (subject == null || subject.trim().length()==0)
            subject = alarm.getDescription() + " (" + deviceId + ")";

        // append body and check value
        KvpNode bodyNode = actionNode.getChild(AlarmConstants.EMAIL_BODY_TAG);

        if (bodyNode != null)
        {
            String bodyStr = bodyNode.getStringValue();

            if (bodyStr != null && bodyStr.trim().length()>0)
                emailBodyBldr.append(bodyStr);
        }

        // include device id and global IP to email body
        emailBodyBldr.append("\n\nDevice: " + deviceId);
        emailBodyBldr.append("\nDevice Global IP Address: " + getGlobalIP(deviceId));

        // append given details to email body
        KvpNode detailNode = actionNode.getChild(AlarmConstants.EMAIL_DETAILS_TAG);

        if (detailNode != null)
        {
            // Details are added only when details is on; a missing details node means none.
            boolean showDetails = RciProtocol.parseOnOff(detailNode.getStringValue());

            if (showDetails)
                emailBodyBldr.append(alarm.getDetails());
        }

        emailBodyBldr.append("\n");

        // priority
        KvpNode priorityNode = actionNode.getChild(AlarmConstants.EMAIL_PRIORITY_TAG);

        if (priorityNode != null)
            priority = priorityNode.getStringValue();

        // Priority may be null when not set.
        return new EmailAlarmAction(fromAddr, toAddr, ccAddr, subject, emailBodyBldr.toString(), priority);
    }
    
    /**
     * Create AlarmAction for type snmptrap
     * 
     * @param deviceId
     * @param alarm
     * @return AlarmAction
     */
    private static AlarmAction createSnmpTrapAction(String deviceId, Alarm alarm)
    {
        // Alarm types not listed here leave notification null, and it is still wrapped.
        DeviceNotification notification = null;
        
        if (alarm instanceof PatternMatchAlarm)
        {
            notification = new SerialDataPattern(deviceId); 
        }
        else if (alarm instanceof RssiAlarm)
        {
            notification = new LowRSSI(deviceId);
        }
        else if (alarm instanceof DisconnectedAlarm)
        {
            notification = new ManagementLinkDown(deviceId);
        }
        else if (alarm instanceof CellDataAlarm)
        {
            notification = new ExcessiveCellularData(deviceId);
        }
        
        return new SnmpNtfyAlarmAction(notification);
    }

    /**
     * Get the global IP address for a device
     * 
     * @param deviceId - Device ID of device to get IP address
     * @return Global IP Address as String
     */
    public static String getGlobalIP(String deviceId)
    {
        String ipAddress = "";
        DeviceManager dm = ServerInfo.getInstance().getDeviceManager();
        
        // The lookup is skipped when there is no device manager or the id is null or empty.
        if (dm!=null&&deviceId!=null&&!"".equals(deviceId))
        	ipAddress = dm.getGlobalIP(
                    new APIDeviceIdentifier(deviceId));
        
        if (ipAddress==null||"".equals(ipAddress))
        	ipAddress = "0.0.0.0";

        return (ipAddress);
    }
}
