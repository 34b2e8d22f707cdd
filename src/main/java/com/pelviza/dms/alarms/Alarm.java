package com.pelviza.dms.alarms;

import java.util.Collection;

/**
 * An alarm configured for a device: its enabled flag, the actions to run when it fires, and the
 * text used in notifications.
 */
public interface Alarm
{
    boolean isEnabled();

    /**
     * Untyped collection; its elements are the AlarmActions given to addAction.
     */
    Collection getActions();

    void addAction(AlarmAction action);

    String getDescription();

    String getDetails();
}
