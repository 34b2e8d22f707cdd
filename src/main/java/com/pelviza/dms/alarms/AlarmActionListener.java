package com.pelviza.dms.alarms;

/**
 * Listener that gets notified when an AlarmAction
 * has been completed.  
 * @see AlarmAction
 * @see EmailAlarmAction
 */
public interface AlarmActionListener
{
    /**
     * Receives the action that finished, so one listener can serve several actions.
     */
    public void actionCompleted(AlarmAction action);
}
