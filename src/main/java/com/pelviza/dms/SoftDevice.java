/*
 * Server-side view of one device: identity and location, a device dictionary, cached settings and
 * state, and command execution either directly or through a queue of futures, with a flag marking
 * whether the device is enqueued. It is Serializable.
 */
package com.pelviza.dms;

import com.pelviza.config.core.RciCommand;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;

public interface SoftDevice extends Serializable {

    String getDeviceType();
    String getDeviceVersion();
    String getDeviceFirmwareVersion();
    String getDeviceId();
    String getSystemLocation();
    String getGpsLocation();
    
    public DeviceDictionary getDeviceDictionary()
        throws Exception;

    String getCachedDeviceSetting(String settingGroup, String settingName);
    String getCachedDeviceState(String stateGroup, String stateName);

    /**
     * PhysicalDeviceAdapterManager passes true when a connecting device reports a firmware version
     * different from the stored one.
     */
    void invalidateCachedDeviceData(boolean keepSoftAttrs);

    void doCommand(RciCommand cmd);

    void submitCommand(DeviceQueueingFuture future);

    void doPendingOperationsAysynchronously();
    
    void deactivate();
    
    /**
     * The enqueued flag is kept by the implementation alongside the queue returned by
     * getCommandQueue.
     */
    boolean isQueued();
    void setEnqueued(boolean enqueued);
    
    BlockingQueue<DeviceQueueingFuture> getCommandQueue();
}
