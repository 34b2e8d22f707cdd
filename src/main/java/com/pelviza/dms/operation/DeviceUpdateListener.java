/*
 * Keeps physical device adapters and soft devices in step with the device table. On add it looks
 * up the device type and creates both for the identifier. On delete it removes both and then calls
 * deleteGateway. Provisioning conflicts are logged, not rethrown.
 */
package com.pelviza.dms.operation;

import com.pelviza.dms.DeviceAlreadyProvisionedException;
import com.pelviza.dms.DeviceNotProvisionedException;
import com.pelviza.dms.PhysicalDeviceAdapterManager;
import com.pelviza.dms.SoftDeviceManager;
import com.pelviza.dms.ZigbeePersistencyHelper;

import net.embr.dp.api.srvint.DeviceManagerListener;
import net.embr.dp.apisrvint.DeviceManagerImpl;
import net.embr.protocol.common.DeviceID;
import net.embr.util.log.Log;

/**
 * Implementation of the <code>DeviceManagerListener</code> interface that
 * creates and deletes physical device adapters and soft devices on device
 * table updates.
 */
public class DeviceUpdateListener implements DeviceManagerListener {
  
  /*
   * (non-Javadoc)
   * @see net.embr.dp.api.srvint.DeviceManagerListener#addDevice(java.lang.String)
   */
  public void addDevice(String deviceIdentifier) {
    PhysicalDeviceAdapterManager phyDevAdapterMgr = PhysicalDeviceAdapterManager.getInstance();
    SoftDeviceManager softDevMgr = SoftDeviceManager.getInstance();
    
    // The type comes from the device manager singleton, not from the listener event.
    String deviceType = getDM().getType(new DeviceID(deviceIdentifier));
    // Both creations share one try, so if the adapter already exists the soft device is not
    // created either.
    try {
      // Both objects are created with the fixed version "1.0".
      phyDevAdapterMgr.createPhysicalDeviceAdapter(deviceIdentifier, deviceType, "1.0");
      softDevMgr.createSoftDevice(deviceIdentifier, deviceType, "1.0");
    } catch (DeviceAlreadyProvisionedException e) {
      Log.log(this, "Exception adding device ID " + deviceIdentifier + ": " + e.toString(), 4, 64);
    }
  }

  /*
   * (non-Javadoc)
   * @see net.embr.dp.api.srvint.DeviceManagerListener#deleteDevice(java.lang.String)
   */
  public void deleteDevice(String deviceIdentifier) {
    PhysicalDeviceAdapterManager phyDevAdapterMgr = PhysicalDeviceAdapterManager.getInstance();
    SoftDeviceManager softDevMgr = SoftDeviceManager.getInstance();

    // If adapter deletion throws DeviceNotProvisionedException, the soft device and gateway
    // deletions are skipped.
    try {
      phyDevAdapterMgr.deletePhysicalDeviceAdapter(deviceIdentifier);
      softDevMgr.deleteSoftDevice(deviceIdentifier);
      new ZigbeePersistencyHelper().deleteGateway(deviceIdentifier);
    } catch (DeviceNotProvisionedException e) {
      Log.log(this, "Exception deleting device ID " + deviceIdentifier + ": " + e.toString(), 4, 64);
    }
  } 
  
  private DeviceManagerImpl getDM(){
    return DeviceManagerImpl.getInstance();
  }
}
