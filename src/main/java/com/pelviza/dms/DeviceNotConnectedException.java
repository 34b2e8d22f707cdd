package com.pelviza.dms;

/**
 * The device has no usable connection; thrown with the id of the device.
 */
public class DeviceNotConnectedException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeviceNotConnectedException(String deviceId) {
        super(deviceId);
    }

    public DeviceNotConnectedException(String deviceId, Throwable cause) {
        // The message stays the device id, and the cause keeps the underlying failure.
        super(deviceId, cause);
    }
}
