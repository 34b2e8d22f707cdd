package com.pelviza.dms.alarms;

/**
 * A device alarm which is triggered when data matching a pattern is received 
 * on the specified serial port.
 */
public class PatternMatchAlarm extends DeviceInitiatedAlarm
{
	/**
	 * The port defaults to 0 and the pattern defaults to an empty string. A null pattern never
	 * replaces the current one, either here or in setPattern.
	 */
	private int port = 0;
	private String pattern = "";
	
	/**
	 * Create a PatternMatchAlarm object with the specified attributes.
	 * 
	 * @param port The serial port to watch for the pattern.
	 * @param pattern A <code>String</code> representing the pattern to search for.
	 * @param alarmIndex the index of the alarm to be initiated on the device.
	 * @param enabled true if this alarm is enabled, false otherwise.
	 */
	public PatternMatchAlarm( int port, String pattern, int alarmIndex, boolean enabled )
	{
		super( alarmIndex, enabled );
		
		this.port = port;
		if ( pattern != null )
			this.pattern = pattern;
	}
	
	/**
	 * Create a PatternMatchAlarm object with the specified attributes.
	 * 
	 * @param port The serial port to watch for the pattern as a <code>String</code>
	 * @param pattern A <code>String</code> representing the pattern to search for.
	 * @param alarmIndex the index of the alarm to be initiated on the device.
	 * @param enabled true if this alarm is enabled, false otherwise.
	 */
	public PatternMatchAlarm( String port, String pattern, int alarmIndex, boolean enabled )
	{
		this( 0, pattern, alarmIndex, enabled );
		
		// A port that cannot be parsed, or a null one, keeps the port at 0.
		int intPort = this.port;
		try
		{
			intPort = Integer.parseInt( port );
		}
		catch ( Exception e )
		{
			// Don't care.
		}
		this.port = intPort;
	}
	
	/**
	 * Returns an description of this alarm.
	 */
	public String getDescription()
	{
		return ( "Serial data pattern match alarm" );
	}
	
	/**
	 * Returns the details of this alarm. (i.e. the 'Pattern Match'
	 * alarm would have a value of 'Port 2, Pattern: test').
	 */
	public String getDetails()
	{
        // Example: port 2 with the pattern "test" gives "\nSerial Port: 2\nPattern: test".
        StringBuilder sb = new StringBuilder();
        
        sb.append("\nSerial Port: ");
        sb.append(port);
        sb.append("\nPattern: ");
        sb.append(pattern);
		
		return ( sb.toString() );
	}

	/**
	 * Sets the serial port to watch for the pattern.
	 * 
	 * @param port The serial port to watch for the pattern.
	 */
	public void setPort( int port )
	{
		this.port = port;
	}
	
	/**
	 * Returns the serial port being watched for the pattern.
	 * 
	 * @return The serial port being watched for the pattern.
	 */
	public int getPort()
	{
		return ( port );
	}

	/**
	 * Sets the pattern to search for.
	 * 
	 * @param pattern A <code>String</code> representing the pattern to search for.
	 */
	public void setPattern( String pattern )
	{
		if ( pattern != null )
			this.pattern = pattern;
	}
	
	/**
	 * Returns the pattern being searched for.
	 * 
	 * @return The pattern being searched for.
	 */
	public String getPattern()
	{
		return ( pattern );
	}
}
