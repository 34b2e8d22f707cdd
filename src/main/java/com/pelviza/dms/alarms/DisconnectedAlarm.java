package com.pelviza.dms.alarms;

/**
 * A device alarm which is triggered and enabled when a device is disconnected
 * for a period of time, as defined by <code>'timeout'</code>.
 * It also holds the information enabling the alarm to send a notification upon reconnection.
 * <p>
 * The timeout is specified in minutes.
 */
public class DisconnectedAlarm extends BaseAlarmImpl
{
	/**
	 * The timeout is in minutes. A value of 0 makes the actions fire as soon as the device is
	 * reported disconnected.
	 */
	private int timeout = 0;
	private boolean notifyReconnect;
	
	/**
	 * Create a DisconnectedAlarm object with the specified attributes.
	 * 
	 * @param timeout The number of minutes to wait before firing the appropriate actions
	 * 		  once a device has disconnected. 
	 * @param notifyReconnect Send notification upon a device reconnect.
	 * @param enabled true if this alarm is enabled, false otherwise.
	 */
	public DisconnectedAlarm( int timeout, boolean notifyReconnect, boolean enabled )
	{
		super( enabled );
		
		this.timeout = timeout;
		this.notifyReconnect = notifyReconnect;
	}
	
	/**
	 * Create a DisconnectedAlarm object with the specified attributes.
	 * 
	 * @param timeout The number of minutes to wait before firing the appropriate actions
	 * 		  once a device has disconnected. 
	 * @param notifyReconnect Send notification upon a device reconnect.
	 * @param enabled true if this alarm is enabled, false otherwise.
	 */
	public DisconnectedAlarm( String timeout, boolean notifyReconnect, boolean enabled )
	{
		super( enabled );
		
		// A timeout that cannot be parsed, or a null one, leaves the timeout at its default of 0
		// minutes.
		int intTimeout = this.timeout;
		try
		{
			intTimeout = Integer.parseInt( timeout );
		}
		catch ( Exception e )
		{
			// Don't care.
		}
		this.timeout = intTimeout;
		this.notifyReconnect = notifyReconnect;
	}
	
	/**
	 * Returns an description of this alarm.
	 */
	public String getDescription()
	{
		return ( "Disconnected device alarm" );
	}
	
	/**
	 * Returns the details of this alarm. (e.g. the 'Disconnected'
	 * alarm would have a value of '60 minutes').
	 */
	public String getDetails()
	{
        // Example: a timeout of 60 gives the text "\nDisconnect Time: 60 minutes".
        StringBuilder sb = new StringBuilder();
        
        sb.append("\nDisconnect Time: ");
        sb.append(timeout);
        sb.append(" minutes");
		
		return ( sb.toString() );
	}

	/**
	 * Sets the number of minutes to wait before firing the appropriate actions
	 * once a device has disconnected.
	 * 
	 * @param timeout The number of minutes to wait before firing the appropriate actions
	 * 		  once a device has disconnected.
	 */
	public void setTimeout( int timeout )
	{
		this.timeout = timeout;
	}
	
	/**
	 * Returns the number of minutes to wait before firing the appropriate actions
	 * once a device has disconnected.
	 * 
	 * @return The number of minutes to wait before triggering alarm actions upon 
	 * disconnection. 
	 */
	public int getTimeout()
	{
		return ( timeout );
	}

	/**
	 * Returns whether the alarm of a disconnected device should notify upon reconnection
	 * 
	 * @return <code>true</code> if notification is required upon reconnection of a disconnected device, 
	 * <code>false</code> otherwise.
	 */
	public boolean isNotifyReconnect()
	{
		return ( notifyReconnect );
	}
}
