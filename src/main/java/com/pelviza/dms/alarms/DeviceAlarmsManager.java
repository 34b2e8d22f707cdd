package com.pelviza.dms.alarms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.dms.aic.AicManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.embr.dp.api.Context;
import net.embr.dp.db.ConfigDB;
import net.embr.dp.db.DeviceInformationManager;
import net.embr.monitor.Monitor;
import net.embr.monitor.MonitorListener;
import net.embr.monitor.datapoint.DataPoint;
import net.embr.rm.db.ManagedDeviceOffering;
import net.embr.rm.db.ManagedDeviceOfferingDB;
import net.embr.rm.db.ManagedDeviceOfferingSQLObj;
import net.embr.util.db.DisplayListManager;
import net.embr.util.db.Table2;
import net.embr.util.log.Log;

/**
 * Singleton that schedules disconnection alarm actions per device and runs reconnection
 * notifications when the device comes back. Scheduled tasks for a disconnected device are keyed by
 * the device ID plus DISCONNECT_ALARM_KEY_SUFFIX, so that key must stay the same in every
 * schedule, check and cancel call.
 */
public class DeviceAlarmsManager implements MonitorListener
{
	private static final String INIT_DELAY_PROP = "device.alarms.manager.init.delay";
	private static final String DEFAULT_INIT_DELAY = "3600";
	private static final String DISCONNECT_ALARM_KEY_SUFFIX = "_disconnected_alarm";

	private static DeviceAlarmsManager self = null;
	private static Monitor monitor = null;
	
	/**
	 * Maps a device ID to the list of ReconnectAction objects waiting for that device to
	 * reconnect. Guarded by its own monitor in addReconnectAction and removeReconnectActions.
	 */
	private HashMap reconnectionActions = new HashMap();
	
	/**
	 * Get the singleton instance of this class.
	 */
	public static synchronized DeviceAlarmsManager getInstance()
	{
		if ( self == null )
			self = new DeviceAlarmsManager();
		
		return self;
	}

	/**
	 * Initialize the device alarms manager. This will fire a task that will
	 * schedule actions for all disconnected devices that have disconnection
	 * alarms with actions. 
	 */
	public synchronized void initialize()
	{
		// The delay is in seconds and defaults to 3600. A property value that is not an integer
		// throws NumberFormatException here, before the try block, so no monitor is created.
		String delay = System.getProperty( INIT_DELAY_PROP, DEFAULT_INIT_DELAY );
		int initDelay = Integer.parseInt( delay );
		
		try
		{
			// Create a monitor so we can be informed when devices are connected. 
			monitor = new Monitor( "DeviceManagementServices" );
			// The monitor must be in place before deviceConnected or deviceDataPoints is called,
			// because both use it without a null check.
			monitor.setListener( this );
			
			// Schedule a one-time initialization event to get all disconnected devices.
			ArrayList actions = new ArrayList();
			actions.add( new AlarmAction()
			{
				public void execute()
				{
					startTrackingDisconnectedDevices();
				}
			} );
			
			AlarmsManager alarms = AlarmsManager.getInstance();
			// Runs once after initDelay seconds, so connections seen during that window can happen
			// before disconnected devices are scanned.
			alarms.schedule( "DeviceAlarmsManager.initialize", actions, initDelay );
		}
		catch ( Exception e )
		{
			Log.log( this, e, 2, 66 );
		}
	}

	/**
	 * Terminate the device alarms manager.
	 */
	public synchronized void terminate()
	{
		AlarmsManager alarms = AlarmsManager.getInstance();
		alarms.terminate();
	}

	/**
	 * Notify the mamanger that a device was disconnected. This
	 * fires off a task to execute any disconnected alarm actions. It is
	 * unnecessary for the caller to lock anything.
	 *
	 * This method may be called multiple times without affecting count.
	 */
	public synchronized void deviceDisconnected( Context ctx )
	{
		String devID = ctx.getIdentifier().toString();
		deviceDisconnected( devID );
	}
	
	/**
	 * Notify the mamanger that a device was disconnected. This
	 * fires off a task to execute any disconnected alarm actions. It is
	 * unnecessary for the caller to lock anything.
	 *
	 * This method may be called multiple times without affecting count.
	 */
	public synchronized void deviceDisconnected( String devID )
	{
		// Calling this again while the earlier timer is still pending adds no second schedule.
		// That is what makes repeated calls leave the count unchanged.
		AlarmsManager alarms = AlarmsManager.getInstance();
		
		// Devices with AIC enabled are not tracked, as in startTrackingDisconnectedDevices.
		if ( AicManager.isAicEnabled( devID ) )
			return;
		
		// If this device has already been disconnected over an interval,
		// don't run the alarms again.
		if ( alarms.hasScheduledTasks( devID + DISCONNECT_ALARM_KEY_SUFFIX ) )
			return;
		
		try
		{
			// Fetch the alarms for the device, if non exist, ignore, cannot
			// schedule anything.
			KvpNode alarmSettings = AlarmHelper.queryAlarmSettings( devID );
			if ( alarmSettings == null )
				return;
	
			// Only enabled DisconnectedAlarm entries that have actions are scheduled. Several of
			// them on one device all share the same key.
			Collection alarmCol = AlarmHelper.getAlarms( devID, alarmSettings, true );
			Iterator i = alarmCol.iterator();
			while ( i.hasNext() )
			{
				Alarm alarm = ( Alarm )i.next();
				if ( !(alarm instanceof DisconnectedAlarm ) )
					continue;
	
				if ( !alarm.isEnabled() || alarm.getActions() == null )
					continue;
				
				DisconnectedAlarm da = ( DisconnectedAlarm )alarm;
				
				Collection actionsToPass = da.getActions();
				// Only wrapped actions report back through the listener. That is how each fired
				// action gets armed for reconnection; plain actions never produce a reconnection
				// notice.
				if ( da.isNotifyReconnect() )
				{
					// "Wrap" each action in the ReconncectAction class so that it
					// can be executed later when the device is reconnected.
					actionsToPass = ReconnectAction.wrapActions( devID, da.getActions(), new AlarmActionListener()
					{
						public void actionCompleted( AlarmAction action )
						{
							armReconnectionNotification( action );
						}
					} );
				}
				
				// Schedule the actions to fire after a interval.
				alarms.schedule( devID + DISCONNECT_ALARM_KEY_SUFFIX, actionsToPass, da.getTimeout() * 60 );
			}
		}
		catch ( Exception e )
		{
			Log.log( this, e );
		}
	}

	/**
	 * Notification from the management system that the device was connected. 
	 */
	public synchronized void deviceConnected( Context ctx )
	{		
		String devID = ctx.getIdentifier().toString();
		
		// Pass this on to the monitor.
		monitor.execute( ctx );
		// The cancel must stay under the same key the disconnect path used, or pending disconnect
		// actions would still fire after the device is back.
		AlarmsManager.getInstance().cancel( devID + DISCONNECT_ALARM_KEY_SUFFIX );
		
		// Fire off any reonnection notifications to be sent out when some prior alarm
		// triggered a disconnection time out.
		fireDeviceReconnectionNotifications( devID );
	}
	
	/**
	 * A device alarm must be fired. This method looks up the alarms for the given device,
	 * looks for the given alarm. If it exists, and is a device alarm and has actions and is
	 * enabled, the actions are delegated to the alarms manager to be run. 
	 */
	public void fireDeviceAlarm( String devID, int alarmIndex )
	{
		try
		{
			KvpNode alarmSettings = AlarmHelper.queryAlarmSettings( devID );
			if ( alarmSettings == null )
				return;
		
			AlarmsManager alarmMgr = AlarmsManager.getInstance();
			
			Collection col = AlarmHelper.getAlarms( devID, alarmSettings, true );			
			Iterator i = col.iterator();
			while ( i.hasNext() )
			{
				Alarm alarm = ( Alarm )i.next();
				if ( !( alarm instanceof DeviceInitiatedAlarm ) )
					continue;
				
				DeviceInitiatedAlarm d = ( DeviceInitiatedAlarm )alarm;
				if ( d.getAlarmIndex() != alarmIndex )
					continue;
				
				// If no actions are defined, or the alarm is disabled, skip it.
				if ( d.getActions() == null || !d.isEnabled() )
					continue;
				
				d.getActions();
				alarmMgr.schedule( devID, d.getActions(), 0L );
			}
		}
		catch ( Exception e )
		{
			Log.log( this, "Exception processing device alarm #" + alarmIndex + " for " + devID + ": " +
					e.toString(), 2, 66 );
		}
	}
		
	/**
	 * No-op implementation. We are only concerned about device entry points. @see deviceDataPoints
	 */
	public boolean receivedValue( Context ctx, DataPoint dataPoint, Object value )
	{
		return true;
	}

	/**
	 * Notification received from the monitoring framework. Only activities stored in
	 * datapoints with name "AlarmState*" are processed. A monitor action that is responsible
	 * for firing alarms is registered to run for each data point received that meets the
	 * above criteria.
	 */
	public void deviceDataPoints( Context ctx, List dataPoints )
	{
		try
		{
			// Only look for device init alarms in the data.			
			Iterator i = dataPoints.iterator();
			while ( i.hasNext() )
			{
				DataPoint dp = ( DataPoint )i.next();
				if ( !dp.getName().startsWith( "AlarmState" ) )
					continue;
				
				// Register the action that fires the alarm for this data point.
				monitor.addAction( dp.getName(), new DeviceMonitorAlarmAction(), 0 );
			}
		}
		catch ( Exception e )
		{
			Log.log( this, e, 2, 66 );
		}

	}
	
	/**
	 * This method is used for actions of the type ReconnnectAction. It allows the
	 * caller to expect to be notified when the action for a device would be fired on
	 * reconnection of the device.
	 * 
	 * The actionCompleted() method should be called by the ReconnectAction class when
	 * its execute() method is called. 
	 */
	public void armReconnectionNotification( AlarmAction action )
	{
		if ( action instanceof ReconnectAction )
			addReconnectAction( ( ReconnectAction )action );
	}
	
	/**
	 * Fires off all actions waiting for notification of reconnection of the given
	 * device. This method is called when the device is reconnected.
	 */
	private void fireDeviceReconnectionNotifications( String devID )
	{
		// The lock keeps addReconnectAction out until the actions have run and the entry is gone.
		// Each action runs once, and then the whole entry for the device is dropped.
		synchronized ( reconnectionActions )
		{
			Collection c = ( Collection )reconnectionActions.get( devID );
			if ( c != null )
			{
				// Fire off the reconnect action.
				Iterator i = c.iterator();
				while ( i.hasNext() )
				{
					ReconnectAction ra = ( ReconnectAction )i.next();
					ra.executeReconnectAction();
				}
				
				// Now remove all reconnect action for the device.
				removeReconnectActions( devID );
			}
		}
	}
	
	/**
	 * Adds a reconnect action to those that will be fired when the given device is
	 * reconnected.
	 */
	private void addReconnectAction( ReconnectAction action )
	{
		synchronized ( reconnectionActions )
		{
			Collection c = ( Collection )reconnectionActions.get( action.getDeviceID() );
			if ( c == null )
			{
				c = new ArrayList();
				reconnectionActions.put( action.getDeviceID(), c );
			}
			
			c.add( action );
		}
	}
	
	/**
	 * Removes all reconnect actions for the given device.
	 */
	private void removeReconnectActions( String devID )
	{
		synchronized ( reconnectionActions )
		{
			reconnectionActions.remove( devID );
		}
	}

	/**
	 * Private constructor.
	 */
	private DeviceAlarmsManager()
	{
	}	
	
	/**
	 * Scheduled task that is fired upon initialization. Gets list of disconnected devices.
	 * Schedules their disconnected alarm actions.
	 */
	private void startTrackingDisconnectedDevices()
	{
		// Get a list of devices from the DB and check connection state.
		DeviceInformationManager dimanager = DeviceInformationManager.getInstance();
		ConfigDB configDB = new ConfigDB();
		Table2 table = new Table2( configDB, new ManagedDeviceOfferingDB() );
		ManagedDeviceOfferingSQLObj sqlObj = new ManagedDeviceOfferingSQLObj();
		DisplayListManager listManager = new DisplayListManager( table, sqlObj );
		
		// A page size of -1 is passed so that every managed device is loaded into a single list.
		listManager.setPageSize( -1 );
		listManager.getItems();
		
		ArrayList list = listManager.getItemsArray();
		Iterator i = list.iterator();
		while ( i.hasNext() )
		{
			ManagedDeviceOffering mdo = ( ManagedDeviceOffering )i.next();
			
			String devID = mdo.getDeviceID();
			// Devices with AIC enabled are skipped, as are devices already connected. Only the
			// remaining ones get disconnection tracking.
			if ( AicManager.isAicEnabled( devID ) || dimanager.isConnected( devID ) )
				continue;
			
			deviceDisconnected( devID );
		}
	}
}
