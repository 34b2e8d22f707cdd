/*
 * Turns a monitor notification into a device alarm: when the new value of a data point is anything
 * but "0", the digits after the "AlarmState" prefix become the alarm index passed with the
 * resource ID to DeviceAlarmsManager.fireDeviceAlarm.
 */
package com.pelviza.dms.alarms;

import javax.management.Notification;

import net.embr.monitor.action.BaseDataPointAction;
import net.embr.monitor.filter.FilterOutput;
import net.embr.monitor.main.MonitorConstants;
import net.embr.util.log.Log;

public class DeviceMonitorAlarmAction extends BaseDataPointAction implements MonitorConstants
{
	public DeviceMonitorAlarmAction()
	{
		super( "DeviceMonitorAlarmAction" );
	}
	
	public void execute( Notification n, Object ctx )
	{
		FilterOutput o = ( FilterOutput )n.getUserData();
		if ( o == null )
			return;
		
		// Null name or value become "", so an empty value still counts as non-zero and goes on to
		// parsing.
		String dp = o.getDataPointName() ==  null ? "" : o.getDataPointName().toString();
		String newValue = o.getNewValue() == null ? "" : o.getNewValue().toString();
		
		String devID = o.getResourceID();
		
		int alarmIndex = -1;
		// A value of 0 means the alarm state is clear; anything else fires the alarm.
		if ( !newValue.equals( "0" ) )
		{
			try
			{
				// For example, "AlarmState3" gives index 3; a short or non-numeric name throws
				// here and is only logged, so nothing fires.
				alarmIndex = Integer.parseInt( dp.substring( "AlarmState".length() ) );
				DeviceAlarmsManager dam = DeviceAlarmsManager.getInstance();
				
				dam.fireDeviceAlarm( devID, alarmIndex );				
			}
			catch ( Exception e )
			{
				Log.log( this, e, 4, 516 );
			}
		}
	}
}
