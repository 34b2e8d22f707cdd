package com.pelviza.dms.alarms;

import com.pelviza.dms.snmp.ManagementLinkUp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This class is not a generic alarm. It is a MetaAlarm that may be used to wrap
 * other alarm actions. It allows for registration with objects that wish to be 
 * notified when the action is fired or prepared to be fired if/when a device is
 * connected.
 */
public class ReconnectAction implements AlarmAction
{
	private AlarmAction action = null;
	private String deviceID;
	private ArrayList listeners = null;
	
	/**
	 * Creates an reconnection object that wraps an AlarmAction mechnism. 
	 */
	public ReconnectAction( AlarmAction action, String deviceID )
	{
		this.action = action;
		this.deviceID = deviceID;
		listeners = new ArrayList();
	}
	
	/**
	 * Executes the wrapped action and notifies the registered listeners.
	 */
	public void execute()
	{
		// The listeners are notified only after the wrapped action returns normally. An exception
		// from the action skips the notification.
		action.execute();
		
		notifyActionCompleted();
	}
	
	/**
	 * Execute the embedded action for the reconnection of the device.
	 */
	public void executeReconnectAction()
	{
		// Do any munging to the action to make sure it will fire off appropriately.
		if ( action instanceof EmailAlarmAction )
		{
			EmailAlarmAction a = ( EmailAlarmAction )action;
			
			// The old subject and body are indented inside the new body, so the reconnection email
			// shows which alarm it answers.
			String previous = "\n" + a.getSubject() + "\n" + a.getBody();

			a.setBody( "Reconnected device notification corresponding to the previous alarm:\n" + indentBody( previous ) );
			a.setSubject( "Reconnected device notification (" + deviceID + ")" );
			a.execute();
		}
		else if ( action instanceof SnmpNtfyAlarmAction )
		{
			// Instead of the original trap, a new link-up notification is sent for the device.
			SnmpNtfyAlarmAction a = new SnmpNtfyAlarmAction( new ManagementLinkUp( deviceID ) );
			a.execute();
		}
		else if ( action instanceof NullAlarmAction )
		{
			action.execute();
		}
		else
		{
			// No idea what this thing is, it gets fired off.
			action.execute();
		}
	}

	/*
	 * Takes a block of text and indents it at the beginning of each line
	 */
	private String indentBody(String body)
	{
		String pad = "    ";		
		
		// Extra zero-filled room marks the end of the text.
		char[] cBody = new char[body.length() + 50];
		body.getChars(0, body.length(), cBody, 0);
		
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0 ; cBody[i] != 0 ; ++i)
		{
			if (cBody[i] == '\n')
			{
				sb.append("\n" + pad);
			}
			else
			{
				sb.append(cBody[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Wraps all these individual actions in this type of action. This kind of
	 * alias allows us to register for a notification to be fired when the action
	 * is being executed. The original action should not be executed directly
	 * but rather through this wrapper's executeReconnectAction() method.
	 */
	public static Collection wrapActions( String deviceID, Collection actions )
	{
		return ( wrapActions( deviceID, actions, null ) );
	}
	
	/**
	 * Wraps all these individual actions in this type of action. This kind of
	 * alias allows us to register for a notification to be fired when the action
	 * is being executed. The original action should not be executed directly
	 * but rather through this wrapper's executeReconnectAction() method.
	 */
	public static Collection wrapActions( String deviceID, Collection actions, AlarmActionListener listener )
	{
		// Returns a new list in the same order as the input. The collection passed in is left
		// unchanged.
		Collection result = new ArrayList( actions.size() );
		Iterator i = actions.iterator();
		while ( i.hasNext() )
		{
			AlarmAction action = ( AlarmAction )i.next();

			ReconnectAction ra = new ReconnectAction( action, deviceID );
			if ( listener != null )
				ra.addListener( listener );
			result.add( ra );
		}
		
		return ( result );
	}

	public String getDeviceID()
	{
		return ( deviceID );
	}
	
	/**
	 * Adds a listener to be notified of the execution of the action.
	 */
	public void addListener( AlarmActionListener listener )
	{
		synchronized ( listeners )
		{
			listeners.add( listener );
		}
	}

	/**
	 * Removes a previously registered listener.
	 */
	public void removeListener( AlarmActionListener listener )
	{
		synchronized ( listeners )
		{
			listeners.remove( listener );
		}		
	}

	/**
	 * If any listeners have registered for notification, the execution of this
	 * action results in notifying all of these listeners that it has been
	 * called.
	 */
	public void notifyActionCompleted()
	{
		synchronized ( listeners )
		{
			Iterator i = listeners.iterator();
			while ( i.hasNext() )
			{
				AlarmActionListener listener = ( AlarmActionListener )i.next();
				// The listener runs while this object's listener lock is held.
				listener.actionCompleted( this );
			}
		}
	}
}
