package com.pelviza.dms.alarms;

/**
 * The action of type "none": does nothing.
 */
public class NullAlarmAction implements AlarmAction
{
    /**
     * Empty on purpose, so a "none" action can sit in an alarm's action list like any other.
     */
    public void execute()
    {
    }
}
