package com.pelviza.dms.alarms;

/**
 * An object used to retain the alarm index and alarm type for device alarms
 * which have not yet been implemented. This is required for the UI when changing
 * alarm value types between events that are currently implemented and events
 * that are not. This is because upon saving, alarm information which does not
 * exist will be erased, even though it may still be held in memory.
 */
public class UndefinedDeviceAlarm extends DeviceInitiatedAlarm
{
	private static final String DEFAULT_ALARM_TYPE = "UNKNOWN";
	private String type = DEFAULT_ALARM_TYPE;
	
	/**
	 * Create an UndefinedDeviceAlarm object with the specified attributes.
	 * 
	 * @param alarmIndex the index of the alarm to be initiated on the device.
	 */
	public UndefinedDeviceAlarm( int alarmIndex )
	{
		// Always disabled, so fireDeviceAlarm skips it. It is kept only to hold the index and type
		// so they are saved again.
		super( alarmIndex, false ); // Not enabled.
	}
	
	/**
	 * Create an UndefinedDeviceAlarm object with the specified attributes.
	 * 
	 * @param type The type of the undefined device alarm.
	 * @param alarmIndex the index of the alarm to be initiated on the device.
	 */
	public UndefinedDeviceAlarm( String type, int alarmIndex )
	{
		super( alarmIndex, false ); // Not enabled.
		setType( type );
	}

	/**
	 * Returns an description of this alarm.
	 */
	public String getDescription()
	{
		// Example: type "GPS" with index 4 gives "Undefined GPS device initiated alarm #4".
		return ( "Undefined " + type + " device initiated alarm #" + getAlarmIndex() );
	}
	
	/**
	 * Returns the details of this alarm.
	 */
	public String getDetails()
	{
        StringBuilder sb = new StringBuilder();
        
        sb.append("\nAlarm Type: ");
        sb.append(type);
        sb.append("\nAlarm Number: ");
        sb.append(getAlarmIndex());
		
		return ( sb.toString() );
	}

	/**
	 * Sets the type of the undefined device alarm.
	 * 
	 * @param type The type of the undefined device alarm.
	 */
	public void setType( String type )
	{
		// A null type falls back to "UNKNOWN".
		this.type = type != null ? type : DEFAULT_ALARM_TYPE;
	}
	
	/**
	 * Returns the type of the undefined device alarm.
	 * 
	 * @return The type of the undefined device alarm.
	 */
	public String getType()
	{
		return type;
	}
}
