package com.pelviza.dms;

import com.pelviza.config.core.RciCommand;

import java.io.Serializable;

/**
 * The server's link to a real device: sends RCI commands to it. Stored serialized per device.
 */
public interface PhysicalDeviceAdapter extends Serializable {

    void doCommand(RciCommand cmd);

    /**
     * Reports through DeviceNotConnectedException that the device is not connected.
     */
    void validate() throws DeviceNotConnectedException;

    void reactivate();

    void deactivate();
}
