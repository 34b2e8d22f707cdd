/*
 * Callback for soft device changes; type is SD_STATE_CHANGED (0) or SD_SETTING_CHANGED (1).
 */
package com.pelviza.dms;

public interface SoftDeviceChangeListener {

    static final int SD_STATE_CHANGED = 0;

    static final int SD_SETTING_CHANGED = 1;

    void softDeviceChanged(SoftDevice softDevice, int type);

}
