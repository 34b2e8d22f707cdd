package com.pelviza.dms.alarms;

/**
 * A place-holder object used for unimplemented alarms.
 */
public class UndefinedAlarm extends BaseAlarmImpl
{
	private static final String DEFAULT_DESCRIPTION = "Undefined alarm";
	private String description = DEFAULT_DESCRIPTION;
	
	/**
	 * Create an UndefinedAlarm object with the specified attributes.
	 */
	public UndefinedAlarm()
	{
		// Always disabled, so the manager never schedules its actions.
		super( false ); // Not enabled.
	}
	
	/**
	 * Create an UndefinedAlarm object with the specified attributes.
	 * 
	 * @param description The description of the undefined alarm.
	 */
	public UndefinedAlarm( String description )
	{
		super( false ); // Not enabled.
		setDescription( description );
	}
	
	/**
	 * Sets the description of the undefined alarm.
	 * 
	 * @param description The description of the undefined alarm.
	 */
	public void setDescription( String description )
	{
		// A null description falls back to "Undefined alarm". The same text is returned as both
		// the description and the details.
		this.description = description != null ? description : DEFAULT_DESCRIPTION;
	}

	/**
	 * Returns an description of this alarm.
	 */
	public String getDescription()
	{
		return ( description );
	}
	
	/**
	 * Returns the details of this alarm. (i.e. the 'Undefined'
	 * alarm value would be an undefined alarm description).
	 */
	public String getDetails()
	{
		return ( description );
	}
}
