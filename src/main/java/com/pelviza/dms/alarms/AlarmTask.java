package com.pelviza.dms.alarms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * AlarmTask contains all of the AlarmActions to be performed
 * for a give Alarm
 */
public class AlarmTask extends TimerTask
{
    String key;
    Collection alarmActions = null;
    private List listeners;
    
    /**
     * Creates AlarmTask
     * @param key - key to check
     * @param actions - actions to execute when the task runs
     */
    public AlarmTask(String key, Collection actions)
    {
        this.key = key;
        alarmActions = actions;
        
        listeners = new ArrayList();
    }
    
    /**
     * Actions run one after another on the timer thread; an exception from one skips the rest, the
     * listeners and the cancel.
     */
    public void run()
    {
        if (alarmActions!=null)
        {
            Iterator alarmActionIterator = alarmActions.iterator();
            while (alarmActionIterator.hasNext())
            {
                AlarmAction action = (AlarmAction)alarmActionIterator.next();
                action.execute();
            }
        }
        notifyTaskCompleted();
        // Removal comes after notification, so listeners see the task while it is still
        // registered.
        AlarmsManager.getInstance().cancel(key, this);
    }

    /**
     * Adds a given listener to the AlarmTask-
     * listeners will be notified when task has
     * completed 
     * @param listener
     * @see AlarmTaskListener
     */
    public void addListener(AlarmTaskListener listener)
    {
        synchronized(listeners)
        {
            listeners.add(listener);
        }
    }
    
    /**
     * Removes a given AlarmTaskListener, if it
     * exists.  If not, the list of listeners
     * remains the same.
     * @param listener
     */
    public void removeListener(AlarmTaskListener listener)
    {
        synchronized(listeners)
        {
            listeners.remove(listener);
        }
    }
    
    /**
     * Notify all listeners that 
     * task has completed
     */
    public void notifyTaskCompleted()
    {
    	// Listeners run while the lock is held, over a copy of the list: a listener that adds or
    	// removes a listener from another thread waits, and from the same thread it changes only
    	// the list, not this pass.
    	synchronized(listeners)
        {
            Iterator it = new ArrayList(listeners).iterator();

            while (it.hasNext())
            {
                AlarmTaskListener listener = (AlarmTaskListener) it.next();
                listener.taskCompleted(this);
            }
        }
    }
}
