package com.pelviza.dms.alarms;

/**
 * An alarm raised by the device itself; the index is the number of the device's gpio_alarm/alarm
 * entry, matched against the data point AlarmStateN.
 */
public abstract class DeviceInitiatedAlarm extends BaseAlarmImpl
{
    /**
     * Set only in the constructor, so the alarm entry it matches never changes.
     */
    private int alarmIndex;

    public DeviceInitiatedAlarm(int alarmIndex, boolean enabled)
    {
        super(enabled);
        this.alarmIndex = alarmIndex;
    }

    public int getAlarmIndex()
    {
        return alarmIndex;
    }
}
