package com.pelviza.dms.alarms;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps an alarm's actions and its enabled flag; enabled is true unless set otherwise.
 */
public abstract class BaseAlarmImpl implements Alarm
{
    /**
     * List of AlarmActions
     */
    private ArrayList actions = new ArrayList();
    private boolean enabled = true;
    
    public BaseAlarmImpl()
    {}
    
    public BaseAlarmImpl(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    /**
     * Adds an AlarmAction to the list of actions
     * take on alarm.
     * @param action
     */
    public void addAction(AlarmAction action)
    {
        // Null actions are dropped, so action types the helper does not build are ignored.
        if (action!=null)
            actions.add(action);
    }
    
    /**
     * Gets the list of actions to be taken
     * when alarm condition met.
     * @return The ArrayList of current AlarmActions
     * to take on alarm condition.
     */
    public Collection getActions()
    {
        // Returns the live list, not a copy; changes through it affect the alarm.
        return actions;
    }
    
    /**
     * Set enabled flag for alarm
     * @param enabled
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    /**
     * Get enabled flag for alarm
     * @return boolean
     */
    public boolean isEnabled()
    {
        return this.enabled;
    }
}
