package com.pelviza.dms.operation;

import com.pelviza.dms.PhysicalDeviceAdapterManager;
import com.pelviza.dms.aic.AicManager;
import com.pelviza.dms.alarms.DeviceAlarmsManager;

import net.embr.dp.api.Context;
import net.embr.dp.api.Session;
import net.embr.dp.api.Strategy;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apicomp.log.InfoLog;
import net.embr.dp.apicomp.log.MinorLog;
import net.embr.dp.apisrvint.DDNSClient;
import net.embr.dp.apisrvint.DDNSManager;

/**
 * This class implements the <code>Strategy</code> interface for handling 
 * disconnect sessions. When a disconnect occurs, the device activity is
 * cleared, the physical device adapter and alarms are notified and, if
 * configured, the DDNS name-address binding is removed.
 */
public class LostConnectionStrategy implements Strategy {
  
  /*
   * (non-Javadoc)
   * @see net.embr.dp.api.Strategy#execute(net.embr.dp.api.Context)
   */
  public void execute(Context context) {
    // Activity is cleared first so inactivity handling does not act on a device that is already
    // gone.
    String deviceId = context.getIdentifier().toString();
    AicManager.getInstance().clearDeviceActivity(deviceId);
    handleDisconnect(context);
    updateAlarms(context);
    updateDDNS(context);
  }
  
  private void handleDisconnect(Context context){
    String deviceId = context.getIdentifier().toString();
    PhysicalDeviceAdapterManager.getInstance().handleDeviceDisconnection(deviceId);
  }
  
  private void updateAlarms(Context context) {
    DeviceAlarmsManager.getInstance().deviceDisconnected(context);
  }
  
  private void updateDDNS(Context context) {
    String deviceId = context.getIdentifier().toString();
    DDNSClient ddnsClient = getDDNSClient(deviceId);
    if (ddnsClient == null){
      return;
    }
    // The binding is only removed when the client asks for it; otherwise the DNS record outlives
    // the session.
    if (ddnsClient.isRemoveOnDisconnect()){
      Session session = context.getSession();
      // This property is set by OperationStrategy only after a successful DDNS update, so a null
      // value means there is nothing to remove.
      SessionInfo sessionInfo = (SessionInfo) session.getProperty("devmgmtservices.session.info");
      if (sessionInfo == null){
        return;
      }
      
      String hostName = sessionInfo.getHostName();
      if (hostName == null || "".equals(hostName)){
        return; // DDNS update not available.
      }
      
      String ipAddress = sessionInfo.getIpAddress();
      if (ipAddress == null || ipAddress.length() == 0){
        return;
      }
      
      // Delete the name-address binding from the DNS server.
      // Don't care about clearing the session property since the device has disconnected.
      if (ddnsClient.delete(hostName, ipAddress)){
        context.getSession().log("DDNS update successful", new InfoLog(this));
      } else {
        context.getSession().log("DDNS update failed with error[" + ddnsClient.getResponseCode() + "]: " + ddnsClient.getErrorMessage(), new MinorLog(this));
      }
    }
  }
  
  private DDNSClient getDDNSClient(String deviceId){
    DDNSManager ddnsManager = (DDNSManager)ServerInfo.getInstance().getExtension("DDNSManager");
    if (ddnsManager != null){
      return ddnsManager.getDDNSClient(deviceId);
    }
    return null;
  }
}
