package com.pelviza.dms;

/**
 * Thrown with the id of the device concerned.
 */
public class DeviceNotProvisionedException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeviceNotProvisionedException(String deviceId) {
        // The message is the device id, as returned by getMessage.
        super(deviceId);
    }
}
