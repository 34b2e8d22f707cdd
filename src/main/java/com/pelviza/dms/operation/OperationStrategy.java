package com.pelviza.dms.operation;

import com.pelviza.dms.PhysicalDeviceAdapterManager;
import com.pelviza.dms.alarms.DeviceAlarmsManager;

import net.embr.dp.api.Context;
import net.embr.dp.api.Logging;
import net.embr.dp.api.Session;
import net.embr.dp.api.Strategy;
import net.embr.dp.apicomp.DeviceMember;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apicomp.log.DebugApp;
import net.embr.dp.apicomp.log.InfoLog;
import net.embr.dp.apicomp.log.MinorLog;
import net.embr.dp.apisrvint.DDNSClient;
import net.embr.dp.apisrvint.DDNSManager;
import net.embr.dp.apisrvint.DeviceManagerImpl;
import net.embr.dp.apisrvint.LkaUpdateListener;
import net.embr.rm.utility.AutoProvisionUtility;

/**
 * This class implements the <code>Strategy</code> interface for handling
 * new sessions. When a new session is detected, the physical device adapter
 * and alarms are notified and, if enabled, the DDNS name-address binding is
 * updated. It also handles last known address updates.
 */
public class OperationStrategy implements Strategy, LkaUpdateListener {
  
  /*
   * (non-Javadoc)
   * @see net.embr.dp.api.Strategy#execute(net.embr.dp.api.Context)
   */
  public void execute(Context context) {
    // The returned session is not used here.
    context.getSession();
    handleConnection(context);
    updateAlarms(context);
    updateDDNS(context);
  }
  
  /*
   * (non-Javadoc)
   * @see net.embr.dp.apisrvint.LkaUpdateListener#lkaConnection(net.embr.dp.api.Session)
   */
  public void lkaConnection(Session session) {
    // An LKA connection triggers auto provisioning only; no adapter, alarm or DDNS handling runs
    // on this path.
    AutoProvisionUtility.autoProvision(session);
  }
  
  /*
   * (non-Javadoc)
   * @see net.embr.dp.apisrvint.LkaUpdateListener#lkaUpdate(net.embr.dp.api.Session, java.lang.String)
   */
  public void lkaUpdate(Session session, String ipAddress){
    updateDDNS(session.getDeviceIdentifier(), ipAddress, session, session.getLogging());
  }
  
  private void handleConnection(Context context){
    String deviceId = context.getIdentifier().toString();
    PhysicalDeviceAdapterManager.getInstance().handleDeviceConnection(deviceId);
  }
  
  private void updateAlarms(Context context) {
    DeviceAlarmsManager.getInstance().deviceConnected(context);
  }
  
  private void updateDDNS(Context context) {
    Session session = context.getSession();
    // A null address makes the update fall back to the device's last known address.
    updateDDNS(session.getDeviceIdentifier(), null, session, session.getLogging());
  }
  
  /**
   * The address, when given, wins over the last known address.
   */
  private void updateDDNS(String sDeviceId, String ipAddress, Session session, Logging logging){
    DeviceMember deviceMember = new DeviceMember(sDeviceId);
    DDNSClient ddnsClient = getDDNSClient(sDeviceId);
    
    if (ddnsClient == null){
      return;
    }
    
    if (ddnsClient.isDDNSEnabled()){
      
      String hostName = getDM().getHostName(deviceMember);
      // A device without a host name has no DDNS binding and is skipped silently.
      if (hostName == null || "".equals(hostName)){
        return;
      }

      if (ipAddress == null){
        ipAddress = getDM().getLastKnownAddress(deviceMember);
      }
      if (ipAddress == null || ipAddress.length() == 0){
        logging.log("DDNS update failed. No last known address.", new DebugApp(this));
        return;
      }
      
      // Save the name-address binding in the DNS server.
      if (ddnsClient.supersede(hostName, ipAddress)){
        saveDDNS(session, hostName, ipAddress);
        logging.log("DDNS update successful", new InfoLog(this));
      } else {
        logging.log("DDNS update failed with error[" + ddnsClient.getResponseCode() + "]: " + ddnsClient.getErrorMessage(), new MinorLog(this));
      }
    }
  }
  
  /**
   * Must use the same property key that LostConnectionStrategy reads.
   */
  private void saveDDNS(Session session, String hostName, String ipAddress){
    // Save host name and IP address as session property so that the name-address binding
    // can be removed on disconnect.
    if (session != null){
      SessionInfo sessionInfo = new SessionInfo();
      sessionInfo.setHostName(hostName);
      sessionInfo.setIpAddress(ipAddress);
      session.setProperty("devmgmtservices.session.info", sessionInfo);
    }
  }
  
  private DeviceManagerImpl getDM(){
    return DeviceManagerImpl.getInstance();
  }
  
  private DDNSClient getDDNSClient(String deviceId){
    DDNSManager ddnsManager = (DDNSManager)ServerInfo.getInstance().getExtension("DDNSManager");
    if (ddnsManager != null){
      return ddnsManager.getDDNSClient(deviceId);
    }
    return null;
  }
}
