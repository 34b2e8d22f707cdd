/*
 * Singleton that tracks the physical device adapters of connected devices in a map keyed by device
 * ID. Provisioning calls go to the persisted RCI adapter store. Connection events load or
 * reactivate an adapter and cache it, and disconnection events deactivate it and drop it from the
 * cache. A lookup returns the cached adapter, with one auto-connect attempt if it is missing. On
 * connection, the firmware version recorded by the server is compared with the one the soft device
 * reports; a difference invalidates the cached device data before pending operations run.
 */
package com.pelviza.dms;

import com.pelviza.config.util.SystemLog;
import com.pelviza.dms.aic.AicManager;

import java.util.HashMap;

import net.embr.dp.apicomp.DeviceMember;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.DeviceFirmware;
import net.embr.fw.application.VersionHelper;

public class PhysicalDeviceAdapterManager {

    private static PhysicalDeviceAdapterManager instance = null;

    /**
     * Holds device ID to adapter entries; entries are added only on connection and removed on
     * disconnection or deletion.
     */
    private HashMap activePdaCache;

    private PhysicalDeviceAdapterManager() {
        activePdaCache = new HashMap();
    }

    /**
     * The instance is created on the first call and returned on every later call.
     */
    public static PhysicalDeviceAdapterManager getInstance() {
        if (instance == null) {
            instance = new PhysicalDeviceAdapterManager();
        }
        return instance;
    }

    public void createPhysicalDeviceAdapter(String deviceId, String purpose,
            String url) throws DeviceAlreadyProvisionedException {
        RciDevicePhysicalDeviceAdapter.create(deviceId, purpose, url);
    }

    /**
     * The cached adapter is deactivated and dropped before the persisted copy is deleted. If
     * nothing is persisted, DeviceNotProvisionedException is still thrown after the cache entry is
     * removed.
     */
    public void deletePhysicalDeviceAdapter(String deviceId)
        throws DeviceNotProvisionedException {
        PhysicalDeviceAdapter pda = (PhysicalDeviceAdapter) activePdaCache
            .get(deviceId);
        if (pda != null) {
            pda.deactivate();
            activePdaCache.remove(deviceId);
        }
        RciDevicePhysicalDeviceAdapter.delete(deviceId);
    }

    public PhysicalDeviceAdapter getPhysicalDeviceAdapter(String deviceId)
        throws DeviceNotConnectedException {
        PhysicalDeviceAdapter pda = (PhysicalDeviceAdapter) activePdaCache
            .get(deviceId);

        if (pda == null) {
            // The cache is read again after a successful auto-connect; if it is still empty, the
            // device is reported as not connected.
            if (AicManager.autoConnect(deviceId, this)) {
                pda = (PhysicalDeviceAdapter) activePdaCache.get(deviceId);
            }
            if (pda == null) {
                throw new DeviceNotConnectedException(deviceId);
            }
        }
        // A DeviceNotConnectedException from validate passes through unchanged; any other
        // exception is logged and wrapped with the device ID.
        try {
            pda.validate();
        } catch (DeviceNotConnectedException e) {
            throw e;
        } catch (Exception e) {
            SystemLog.log(e);
            throw new DeviceNotConnectedException(deviceId, e);
        }
        return pda;
    }

    /**
     * A cached adapter is reactivated in place; otherwise the persisted adapter is loaded and
     * cached. An unprovisioned device is logged and ignored, and its soft device is not touched.
     */
    public void handleDeviceConnection(String deviceId) {
        PhysicalDeviceAdapter pda = (PhysicalDeviceAdapter) activePdaCache
            .get(deviceId);
        if (pda != null) {
            pda.reactivate();
        } else {
            try {
                pda = RciDevicePhysicalDeviceAdapter
                    .activate(deviceId);
                activePdaCache.put(deviceId, pda);
            } catch (DeviceNotProvisionedException e) {
                SystemLog.log("UnauthorizedDeviceConnection", e);
                return;
            }
        }
        try {
            SoftDevice sd = SoftDeviceManager.getInstance().getSoftDevice(deviceId);
            if (sd != null) {
                // Invalidate cached data if the firmware version changed
                DeviceFirmware df = ServerInfo.getInstance().getDeviceManager().getDeviceFirmware(new DeviceMember(deviceId), FirmwareUpdater.EOS_TARGET);
                // With no firmware record the old version counts as 0. Any parseable reported
                // version that differs from it, for example 0 against a reported version,
                // invalidates the cache while keeping soft attributes.
                int oldFirmwareVersion = (df != null ? df.getVersion() : 0);
                String newFirmwareVersion = sd.getDeviceFirmwareVersion();
                if(newFirmwareVersion != null && VersionHelper.parseVersion(newFirmwareVersion) != oldFirmwareVersion) {
                    sd.invalidateCachedDeviceData(true);
                }
                sd.doPendingOperationsAysynchronously();
            }
        } catch (Exception e) {
            SystemLog.log("DeviceConnectionFailure-doPendingOperations", e);
        }
    }

    public void handleDeviceDisconnection(String deviceId) {
        PhysicalDeviceAdapter pda = (PhysicalDeviceAdapter) activePdaCache
            .get(deviceId);
        if (pda != null) {
            pda.deactivate();
            activePdaCache.remove(deviceId);
        }
    }

}
