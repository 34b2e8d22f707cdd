package com.pelviza.dms;

import com.pelviza.config.core.RciCommand;

import java.util.concurrent.Callable;

/**
 * One queued command for one device; running it hands the command to the soft device.
 */
public class DeviceCommandTarget implements Callable<Void> {

    private SoftDevice softDevice;

    private RciCommand command;

    public DeviceCommandTarget(SoftDevice softDevice, RciCommand command) {
        this.softDevice = softDevice;
        this.command = command;
    }

    public RciCommand getCommand() {
        return command;
    }

    /**
     * The result stays in the command and is read via getCommand after the call. Exceptions from
     * doCommand propagate to the caller.
     */
    public Void call() {
        softDevice.doCommand(command);
        return null;
    }
}
