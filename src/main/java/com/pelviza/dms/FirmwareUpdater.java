/*
 * Pushes EOS firmware to connected devices, using either a caller-supplied image (bytes or a
 * stream) or an image looked up by version in the firmware database. The public overloads check
 * their input and then pass it to a private list loop or straight to the private per-device
 * method. The list loop first requires every device to report the same device type, then updates
 * the devices one by one and counts the successes. The per-device method finds or auto-connects
 * the session, configures target 0 of the FirmwareManager loader, and runs a StateMachine starting
 * in the firmware-update state. The FirmwareManager is fetched once, in the constructor.
 */
package com.pelviza.dms;

import com.pelviza.dms.aic.AicManager;
import com.pelviza.dms.main.Startup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import net.embr.dp.api.Server;
import net.embr.dp.api.Session;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.ddi.DDI;
import net.embr.fw.application.FirmwareFromDatabase;
import net.embr.fw.application.FirmwareManager;
import net.embr.fw.application.FirmwareTarget;
import net.embr.fw.application.ImageUnavailableException;
import net.embr.fw.application.VersionHelper;
import net.embr.fw.operation.Displayer;
import net.embr.fw.operation.StateMachine;
import net.embr.util.log.Log;

public class FirmwareUpdater {
    /**
     * Target index passed to the loader's getTarget; PhysicalDeviceAdapterManager also uses it to
     * read the stored firmware version of a device.
     */
    public static final int EOS_TARGET = 0;
    
    /**
     * Stays null when the server has no FirmwareManager extension; every update checks it before
     * touching a device.
     */
    public FirmwareManager fm = null;
    
    public FirmwareUpdater() {
        fm = getFirmwareManager();
    }
    
    /**
     * The version string is parsed into the int form, and a null image tells the per-device method
     * to fetch the image from the database.
     */
    public int updateEOS(List deviceIds, String version)
        throws FirmwareUpdateException {
        assertVersion(version);
        return updateEOS(deviceIds, VersionHelper.parseVersion(version), null);
    }
    
    /**
     * Passes -1 as the version, which is never checked on this path because a non-null image makes
     * the per-device method ignore the version.
     */
    public int updateEOS(List deviceIds, byte[] image)
        throws FirmwareUpdateException {
        assertImage(image);
        return updateEOS(deviceIds, -1, image);
    }
    
    /**
     * Reads the whole stream into memory in 1024-byte chunks and then takes the byte-array path;
     * an IOException is rethrown as FirmwareUpdateException with only its message.
     */
    public int updateEOS(List deviceIds, InputStream image)
        throws FirmwareUpdateException {
        assertStream(image);
        try {
            ByteArrayOutputStream collector = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read = 0;
            // The loop ends on the first read that returns 0 or -1 (end of stream).
            do{
                read = image.read(buffer);
                if (read > 0) {
                    collector.write(buffer, 0, read);
                } 
            } while (read > 0);
            return updateEOS(deviceIds, -1, collector.toByteArray());
        } catch (IOException ex) {
            throw new FirmwareUpdateException(ex.getMessage());
        }
    }
    
    public void updateEOS(String device, String version)
        throws FirmwareUpdateException {
        assertVersion(version);
        updateEOS(device, VersionHelper.parseVersion(version));
    }
    
    /**
     * The single-device path checks that the version is positive and that a manager exists, but
     * skips the device-type check that the list path makes.
     */
    public void updateEOS(String deviceId, int version) 
        throws FirmwareUpdateException {
        assertVersion(version);
        assertFirmwareManager(fm);
        updateEOS(deviceId, version, null);
    }
    
    /**
     * Checks run in order: list, manager, then device types. The type check resolves a session for
     * every device, so one disconnected device fails the whole call before any device is touched.
     * After that, each device's failure is logged and skipped. For example, with three devices
     * where the second is not connected, the call returns 2.
     */
    private int updateEOS(List deviceIds, int version, byte[] image)  
        throws FirmwareUpdateException {
        assertDeviceList(deviceIds);
        assertFirmwareManager(fm);
        int updated = 0;
        assertSessionState(deviceIds);
        Iterator it = deviceIds.iterator();
        while (it.hasNext()) {
            try{
                String id = (String)it.next();
                updateEOS(id, version, image);
                updated++;
            }catch(FirmwareUpdateException ex) {
                Log.log(this, 
                        "Update firmware failure: "+ex.getMessage()+".", 
                        4, 512);
                // Code 100 is set only when the database has no image for the requested version.
                // All devices share one type, so the remaining lookups would fail the same way,
                // and the loop stops.
                if(ex.isErrorCode(100))
                    break; //we wont succeed for all the devices
            }
        }
        return updated;
    }
    
    private void updateEOS(String deviceId, int version, byte[] image)
        throws FirmwareUpdateException {
        if (deviceId == null || "".equals(deviceId))
            throw new FirmwareUpdateException("Invalid device ID");
        
        // getSession may auto-connect the device; null means it still has no session.
        Session ses = getSession(deviceId);
        if (ses == null)
            throw new FirmwareUpdateException("Device not connected");
        // The loader is obtained per session, and target 0 is the EOS image slot that gets
        // configured below.
        FirmwareTarget target = fm.getLoader(ses).getTarget(EOS_TARGET);
        target.setDescription("On demand EOS firmware update");
        if (image != null) {
            target.setImage(image);
        }else {
            FirmwareFromDatabase ffd = new FirmwareFromDatabase();
            // The version is set on the target before the lookup because getImageFor receives the
            // target, which also carries the device type named in the error below.
            target.setVersion(version);
            try{
                target.setImage(ffd.getImageFor(target));
            }catch (ImageUnavailableException ex) {
                FirmwareUpdateException fue =
                    new FirmwareUpdateException("Firmware version " +
                                                VersionHelper.formatVersion(version) +
                                                " unavailable for " +
                                                "device type " +
                                                target.getDeviceType());
                fue.setErrorCode(100);
                throw fue;
            }
        }
        // The target is flagged for update before the state machine runs, and the state machine
        // gets a Displayer built from the device's DDI connector.
        target.setNeedsUpdate(true);
        StateMachine sm = new StateMachine(ses, createDisplayer(ses));
        // process() drives the update starting from this firmware-update state, using the session
        // and displayer given to the StateMachine.
        sm.setState(new net.embr.fw.operation.FirmwareUpdater(sm));
        sm.process();
    }
    
    /**
     * Returns null if the server registered under Startup's name is missing. If the device has no
     * session, one auto-connect attempt is made and the lookup is repeated.
     */
    private Session getSession(String deviceId) {
        Server srv = getServerInfo().getServer(Startup.getName());
        if (srv == null)
            return null;
        Session ses = srv.getSession(deviceId);
        if (ses == null && AicManager.autoConnect(deviceId, this))
            ses = srv.getSession(deviceId);
        return ses;
    }
    
    private ServerInfo getServerInfo() {
        return ServerInfo.getInstance();
    }    
    
    private FirmwareManager getFirmwareManager() {
        return (FirmwareManager)getServerInfo().getExtension("FirmwareManager");
    }
    
    private Displayer createDisplayer(Session ses) {
        // Expects the session to have a DDI connector under "connector_ddi"; the Displayer is
        // built from its device DI.
        DDI ddi = (DDI)ses.getConnector("connector_ddi");
        return new Displayer(ddi.getDeviceDI());
    }
    
    private void assertDeviceList(List deviceIds) 
        throws FirmwareUpdateException {
        if (deviceIds == null)
            throw new FirmwareUpdateException("Null device list");
        if(deviceIds.isEmpty())
            throw new FirmwareUpdateException("Empty devie list");
            
    }
    
    private void assertFirmwareManager(FirmwareManager fm)
        throws FirmwareUpdateException {
        if (fm == null)
            throw new FirmwareUpdateException("Firmware manager extension is not available");
    }
    
    /**
     * Compares every device's type with the first device's type. For example, [A:x, B:x, C:y]
     * throws at C. A device with no session throws "not connected" here.
     */
    private void assertSessionState(List deviceIds)
        throws FirmwareUpdateException {
        Iterator it = deviceIds.iterator();
        String first = null;
        while (it.hasNext()) {
            String id = (String)it.next();
            if (first == null) {
                first = getDeviceType(id);
                continue;
            }
            if(!first.equals(getDeviceType(id)))
                throw new FirmwareUpdateException("Request specifies dissimilar device types");
        }          
    }
    
    private String getDeviceType(String deviceId)
        throws FirmwareUpdateException {
        Session ses = getSession(deviceId);
        if (ses == null)
            throw new FirmwareUpdateException("Device " + deviceId + " not connected");
        return ses.getDeviceType();
    }
    
    /**
     * Zero and negative versions are rejected, so a parsed version must be at least 1.
     */
    private void assertVersion(int version)
        throws FirmwareUpdateException{
        if (version <= 0)
            throw new FirmwareUpdateException("Version " + version + " invalid");
    }
    
    private void assertVersion(String version)
        throws FirmwareUpdateException{
        if (version == null || "".equals(version))
            throw new FirmwareUpdateException("Null or blank version");
    }
    
    private void assertImage(byte[] image)
        throws FirmwareUpdateException {
        if (image == null)
            throw new FirmwareUpdateException("Null firmware image");
        if (image.length <= 0)
            throw new FirmwareUpdateException("Firmware image size of " +
                    image.length + " invalid");
    }
    
    /**
     * The size check uses available(), which is the stream's estimate of the bytes readable
     * without blocking.
     */
    private void assertStream(InputStream image)
        throws FirmwareUpdateException {
        if (image == null)
            throw new FirmwareUpdateException("Null firmware image stream");
        try {
            if (image.available() <= 0)
                throw new FirmwareUpdateException("Firmware stream size of " +
                        image.available() + " invalid");
        } catch (IOException ex) {
            throw new FirmwareUpdateException(ex.getMessage());
        }
    }
}
