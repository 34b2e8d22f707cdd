package com.pelviza.dms.alarms;

/**
 * Listener that gets notified when an AlarmTask
 * has been completed.  
 * @see AlarmTask
 *
 */
public interface AlarmTaskListener
{
    /**
     * Called on the timer thread after all the task's actions have run.
     */
    public void taskCompleted(AlarmTask task);
}
