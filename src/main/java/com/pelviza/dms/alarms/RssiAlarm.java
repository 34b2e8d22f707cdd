package com.pelviza.dms.alarms;

/**
 * A device alarm which is triggered when the RSSI leve goes below <code>'rssiLevel'</code>
 * for <code>'period'</code> number of minutes.
 * <p>
 * The period is specified in minutes.
 * The RSSI level is specified in dB.
 */
public class RssiAlarm extends DeviceInitiatedAlarm
{
	/**
	 * The period is in minutes and defaults to 300. The RSSI level is in dB and defaults to 0.
	 */
	private int period = 300;
	private int rssiLevel = 0;

	/**
	 * Create a RssiAlarm object with the specified attributes.
	 * 
	 * @param period The period of time to wait before firing the alarm, after crossing the lower threshold.
	 * @param rssiLevel The level threshold, expressed in dB, after which the RSSI level is considered too low.
	 * @param alarmIndex the index of the alarm to be initiated on the device.
	 * @param enabled true if this alarm is enabled, false otherwise.
	 */
	public RssiAlarm( int period, int rssiLevel, int alarmIndex, boolean enabled )
	{
		super( alarmIndex, enabled );
		
		this.period = period;
		this.rssiLevel = rssiLevel;
	}	
	
	/**
	 * Create a RssiAlarm object with the specified attributes.
	 * 
	 * @param period The period of time to wait before firing the alarm, after crossing the lower threshold.
	 * @param rssiLevel The level threshold, expressed in dB, after which the RSSI level is considered too low.
	 * @param alarmIndex the index of the alarm to be initiated on the device.
	 * @param enabled true if this alarm is enabled, false otherwise.
	 */
	public RssiAlarm( String period, String rssiLevel, int alarmIndex, boolean enabled )
	{
		super( alarmIndex, enabled );
		
		// Each value falls back to its default on its own when it cannot be parsed, so one bad
		// field does not reset the other.
		int intPeriod = this.period;
		try
		{
			intPeriod = Integer.parseInt( period );
		}
		catch ( Exception e )
		{
			// Don't care.
		}
		this.period = intPeriod;

		int intRssiLevel = this.rssiLevel;
		try
		{
			intRssiLevel = Integer.parseInt( rssiLevel );
		}
		catch ( Exception e )
		{
			// Don't care.
		}
		this.rssiLevel = intRssiLevel;
	}	
	
	/**
	 * Returns a description of this alarm.
	 */
	public String getDescription()
	{
		return ( "RSSI level alarm" );
	}
	
	/**
	 * Returns the details of this alarm. (i.e. the 'RSSI Level'
	 * alarm would have a value of '15 dB, Time: 15 minutes').
	 */
	public String getDetails()
	{
        // Example: a level of 15 and a period of 15 give "\nRSSI Level: 15 dB\nTime: 15 minutes".
        StringBuilder sb = new StringBuilder();
        
        sb.append("\nRSSI Level: ");
        sb.append(rssiLevel);
        sb.append(" dB");
        sb.append("\nTime: ");
        sb.append(period);
        sb.append(" minutes");
		
		return ( sb.toString() );
	}	

	/**
	 * Sets the period of time for which the rssi level of the device
	 * should be below <code>'rssiLevel'</code>.
	 * 
	 * @param period The period of time for which the rssi level of the device
	 * 		  should be below <code>'rssiLevel'</code>.
	 */
	public void setPeriod( int period )
	{
		this.period = period;
	}
	
	/**
	 * Returns the period of time for which the rssi level of the device
	 * should be below <code>'rssiLevel'</code>.
	 * 
	 * @return The period of time for which the rssi level of the device
	 * 		   should be below <code>'rssiLevel'</code>.
	 */
	public int getPeriod()
	{
		return ( period );
	}

	/**
	 * Sets the rssi level threshold for the device
	 * for a time defined by <code>'period'</code>.
	 * 
	 * @param rssiLevel The rssi level threshold for the device
	 * 		  for a time defined by <code>'period'</code>.
	 */
	public void setRssiLevel( int rssiLevel )
	{
		this.rssiLevel = rssiLevel;
	}
	
	/**
	 * Returns the rssi level threshold for the device
	 * for a time defined by <code>'period'</code>.
	 * 
	 * @return The rssi level threshold for the device
	 * 		   for a time defined by <code>'period'</code>.
	 */
	public int getRssiLevel()
	{
		return ( rssiLevel );
	}
}
