/*
 * Physical device adapter that sends RCI commands to one device over an EDP connection. The static
 * create, delete and activate methods manage the adapter that SoftDevicePersistencyManager stores
 * under PDA_CORE_KEY. All instance fields are transient; custom serialization writes a revision
 * number and the device ID, and deserializing rebuilds the connection. doCommand and reactivate
 * are synchronized, so a command and a connection rebuild on the same adapter do not overlap.
 */
package com.pelviza.dms;

import com.pelviza.config.core.RciCommand;
import com.pelviza.config.core.RciCommandError;
import com.pelviza.config.core.RciConnection;
import com.pelviza.config.util.SystemLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;

import net.embr.util.log.Log;

public class RciDevicePhysicalDeviceAdapter
    implements PhysicalDeviceAdapter {

    static final long serialVersionUID = 5084684171197714699L;

    /**
     * Revision tag written after the default fields; readObject chooses what to read based on it.
     */
    private static final int UNKNOWN_REV = 0;

    private static final int REV_0001 = 1;

    private static final int CURRENT_REV = REV_0001;

    /**
     * Transient, but writeObject writes it explicitly after the revision number.
     */
    transient String deviceId;

    /**
     * Never serialized; reactivate builds it again after each connection or deserialization.
     */
    transient RciConnection deviceConnection;

    @Override
    public synchronized void doCommand(RciCommand cmd) {
        try {
            SystemLog.debug("Sending "
                + cmd.getName() + " command to physical device " + deviceId);
            deviceConnection.sendCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            cmd.addProcessingError(e);
        }
        Collection coll = cmd.getErrors();
        Iterator i = coll.iterator();
        while (i.hasNext()) {
            RciCommandError e = (RciCommandError) i.next();
            if(e.getErrorCode() == RciCommandError.PROCESSING_ERROR) {
                String logStr[] = {cmd.getName(), deviceId, e.getDescription()};
                SystemLog.log("RciProcessingError", logStr, logStr, 3);
            } else {
                SystemLog.debug("RciDeviceProcessingError: " + e.toString());
            }
        }
        SystemLog.debug("Device completed " + cmd.getName() + " on "
            + deviceId + " with " + coll.size() + " errors.");
    }

    @Override
    public void validate() throws DeviceNotConnectedException {
    }

    /**
     * A failed lookup is logged and treated as "not provisioned", so a new adapter is written. An
     * existing adapter raises DeviceAlreadyProvisionedException. purpose and url are not stored.
     */
    public static PhysicalDeviceAdapter create(String deviceId, String purpose,
        String url) throws DeviceAlreadyProvisionedException {
        PhysicalDeviceAdapter pda = null;
        try {
            pda = (PhysicalDeviceAdapter) SoftDevicePersistencyManager
                .getObject(deviceId, SoftDevicePersistencyManager.PDA_CORE_KEY);
        } catch (Exception e) {
            String message = "Unexpected exception creating Physical Device Adapter: "
                    + e.getMessage();
            Log.log(RciDevicePhysicalDeviceAdapter.class, message, 4, 2);
        }
        if (pda != null)
            throw new DeviceAlreadyProvisionedException(deviceId);
        pda = new RciDevicePhysicalDeviceAdapter(deviceId, purpose, url);
        SoftDevicePersistencyManager.putObject(deviceId,
            SoftDevicePersistencyManager.PDA_CORE_KEY, pda);
        return pda;
    }

    /**
     * The persisted adapter is deactivated before its entry is removed; a missing or unreadable
     * entry raises DeviceNotProvisionedException.
     */
    public static void delete(String deviceId)
        throws DeviceNotProvisionedException {
        PhysicalDeviceAdapter pda = null;
        try {
            pda = (PhysicalDeviceAdapter) SoftDevicePersistencyManager
                .getObject(deviceId, SoftDevicePersistencyManager.PDA_CORE_KEY);
        } catch (Exception e) {
            String message = "Unexpected exception deleteing Physical Device Adapter: "
                    + e.getMessage();
            Log.log(RciDevicePhysicalDeviceAdapter.class, message, 4, 2);
        }
        if (pda == null)
            throw new DeviceNotProvisionedException(deviceId);
        pda.deactivate();
        SoftDevicePersistencyManager.remove(deviceId,
            SoftDevicePersistencyManager.PDA_CORE_KEY);
    }

    /**
     * Loads the persisted adapter and gives it a fresh connection; PhysicalDeviceAdapterManager
     * calls this when a device connects and no adapter is cached.
     */
    public static PhysicalDeviceAdapter activate(String deviceId)
        throws DeviceNotProvisionedException {
        PhysicalDeviceAdapter pda = null;
        try {
            pda = (PhysicalDeviceAdapter) SoftDevicePersistencyManager
                .getObject(deviceId, SoftDevicePersistencyManager.PDA_CORE_KEY);
        } catch (Exception e) {
            String message = "Unexpected exception activating Physical Device Adapter: "
                    + e.getMessage();
            Log.log(RciDevicePhysicalDeviceAdapter.class, message, 4, 2);
        }
        if (pda == null)
            throw new DeviceNotProvisionedException(deviceId);
        pda.reactivate();
        return pda;
    }

    @Override
    public synchronized void reactivate() {
        try {
            deviceConnection = new RciEdpConnection("DeviceManagementServices",
                deviceId);
        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }

    @Override
    public synchronized void deactivate() {
    }

    /**
     * Connects immediately so that the adapter returned by create is usable without an activate
     * call.
     */
    private RciDevicePhysicalDeviceAdapter(String deviceId, String purpose,
        String url) {
        this.deviceId = deviceId;
        reactivate();
    }

    /**
     * The order must match readObject: default fields, then the revision int, then the device ID.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(CURRENT_REV);
        out.writeObject(deviceId);
    }

    /**
     * Revision 1 reads the ID and reconnects, then falls through to the break. Revision 0 or any
     * unknown revision leaves deviceId null and the adapter without a connection.
     */
    private void readObject(ObjectInputStream in) throws IOException,
        ClassNotFoundException {
        in.defaultReadObject();
        int rev = in.readInt();
        switch (rev) {
            case REV_0001:
                // rev 0001 fields
                deviceId = (String) in.readObject();
                reactivate();

            case UNKNOWN_REV:
            default:
                break;
        }
    }
}
