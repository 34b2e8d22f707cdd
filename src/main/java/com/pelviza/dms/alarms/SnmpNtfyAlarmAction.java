package com.pelviza.dms.alarms;

import com.pelviza.dms.snmp.DeviceNotification;

import net.embr.dp.apisrvint.SnmpException;
import net.embr.util.log.Log;

/**
 * An alarm action which sends the specified SNMP notification as a result of 
 * the alarm firing.
 */
public class SnmpNtfyAlarmAction implements AlarmAction
{
	
	/**
	 * The SNMP notification to be sent by this action.
	 */
	public DeviceNotification ntfy = null;
	
	/**
	 * Create a SnmpNtfyAlarmAction object with the specified notification.
	 * 
	 * @param ntfy The SNMP notification to be sent.
	 */
	public SnmpNtfyAlarmAction( DeviceNotification ntfy )
	{
		this.ntfy = ntfy;
	}

	/**
	 * Builds and sends the notification.
	 */
    public void execute()
	{
		try 
		{
			// Only SnmpException is caught and logged. A null ntfy or any other runtime exception
			// goes on to the caller.
			ntfy.buildNotification();
			ntfy.sendNotification();
		}
		catch ( SnmpException e ) 
		{
			Log.log( this, e.getMessage(), 4, 2050 );
		}
	}
}
