package com.pelviza.dms.alarms;

/**
 * One thing to do when an alarm fires (e-mail, SNMP trap, ...).
 */
public interface AlarmAction
{
    /**
     * Takes no arguments; anything the action needs must be held by it.
     */
    void execute();
}
