/*
 * Keeps an in-memory map of activated soft devices keyed by device id. Devices are activated
 * lazily on lookup, and a background thread deactivates them once they have gone unreferenced past
 * a timeout. Every create and get stamps a last-reference time in a second map, and delete and
 * deactivation clear it; the pruning thread holds the manager's monitor while it scans both maps.
 * The class also keeps one persisted SoftDeviceProperties record per device in step with the
 * device: it adds the record on provisioning, deletes it on removal and refreshes it through the
 * change-listener callback. It reads records back merged with ManagedDeviceOffering rows and their
 * connection status, while initialize() defines or upgrades the persistent class and fills records
 * in a separate thread.
 */
package com.pelviza.dms;

import com.pelviza.config.util.SystemLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.ManagedDevice;
import net.embr.dp.db.ConfigDB;
import net.embr.dp.db.DeviceCache;
import net.embr.dp.db.DeviceInformationManager;
import net.embr.dp.persistent.PersistencyManager;
import net.embr.dp.persistent.PersistentClassDescriptor;
import net.embr.protocol.common.DeviceIdentifier;
import net.embr.rm.db.ManagedDeviceOffering;
import net.embr.rm.db.ManagedDeviceOfferingDB;
import net.embr.rm.db.ManagedDeviceOfferingListSQLObj;
import net.embr.rm.db.ManagedDeviceOfferingSQLObj;
import net.embr.util.PropertiesManager;
import net.embr.util.db.DisplayListManager;
import net.embr.util.db.Table2;
import net.embr.util.log.Log;

public class SoftDeviceManager implements SoftDeviceChangeListener{
    /**
     * Built only by getInstance, since the constructor is private, so one manager and one pruning
     * thread exist per class loader.
     */
    private static SoftDeviceManager instance = null;
    
    /**
     * Maps device id to its activated SoftDevice; each key should also be in
     * lastReferenceTimeCache, and every access in this class happens under the manager's monitor.
     */
    private HashMap activeSoftDeviceCache;
    /**
     * Maps device id to a Long of epoch milliseconds of the last create or get; the pruning thread
     * compares it with the inactivity timeout.
     */
    private HashMap lastReferenceTimeCache;
    private SdmPruningThread pruningThread;
    
    private SoftDeviceManager()
    {
		activeSoftDeviceCache = new HashMap();
		lastReferenceTimeCache = new HashMap();
		pruningThread = new SdmPruningThread();
		
		// A failure to start is only logged; the manager still works, but no device is then
		// deactivated automatically.
		try
		{
		    pruningThread.start();
		}
		catch (Exception e)
	    {
		    SystemLog.log("SdmPruningStartupError");
	    }
		
    }

    public static synchronized SoftDeviceManager getInstance()
    {  // kind of a singleton pattern
        // The method-level lock makes the null check and construction atomic, so concurrent first
        // callers share one instance and the listener is registered exactly once.
        if (instance == null)
        {
            instance = new SoftDeviceManager();
            SoftDeviceImpl.registerChangeListener(instance);
        }
        return instance;
    }
    
    public synchronized void createSoftDevice(String deviceId, String deviceType, String deviceVersion)
    		throws DeviceAlreadyProvisionedException
    {
		// If create throws DeviceAlreadyProvisionedException, nothing is cached or persisted.
		SoftDevice sd = SoftDeviceImpl.create(deviceId,deviceType,deviceVersion);
		
		// A new device counts as active and referenced now, so pruning leaves it alone for at
		// least the inactivity timeout.
		activeSoftDeviceCache.put(deviceId, sd);

		Date now = new Date();
		lastReferenceTimeCache.put(deviceId, Long.valueOf(now.getTime()));	
		
		// The following updates the SoftDeviceProperties table
		try{
			// A failure to persist properties is only logged; the device stays created and cached
			// without a properties row.
			SoftDeviceProperties properties = new SoftDeviceProperties(deviceId);
			PersistencyManager pm = new PersistencyManager();
			pm.addInstance(properties);
		}catch(SQLException exception){
			SystemLog.debug("Exception adding soft device properties for "+ deviceId, exception);
		}
    }
    
    public synchronized void deleteSoftDevice(String deviceId) throws DeviceNotProvisionedException
    {
		// look for it active. If it is, deactivate it and remove
		SoftDevice sd = (SoftDevice)activeSoftDeviceCache.get(deviceId);
		// Only an activated device needs deactivating, but an inactive one is still deleted below.
		if (sd  != null)
		{
		    sd.deactivate();
		    activeSoftDeviceCache.remove(deviceId);
		    lastReferenceTimeCache.remove(deviceId);
		}
	
		// now delete it all other traces 
		SoftDeviceImpl.delete(deviceId);
		
		// deleting SoftDeviceProperties
		try{			
			// The properties row is removed after the device itself, and an SQL failure here is
			// logged without undoing the deletion.
			PersistencyManager pm = new PersistencyManager();
			SoftDeviceProperties deviceProperties = 
				(SoftDeviceProperties)pm.getInstance(SoftDeviceProperties.class, deviceId);
			pm.deleteInstance(deviceProperties);
		}catch(SQLException exception){
			SystemLog.debug("Exception deleting soft device properties for "+deviceId,exception);
		}
		
    }
    
    public synchronized SoftDevice getSoftDevice(String deviceId) throws DeviceNotProvisionedException
    {
		// look for it. If it is inactive, activate it.
		SoftDevice sd = (SoftDevice)activeSoftDeviceCache.get(deviceId);
		// A miss activates the device from its stored state; if activate throws
		// DeviceNotProvisionedException it propagates and nothing is cached.
		if (sd == null)
		{
		    SystemLog.debug("Activating inactive soft device " + deviceId);
		    sd = SoftDeviceImpl.activate(deviceId);
		    activeSoftDeviceCache.put(deviceId, sd);
		}
		
		// Every lookup, hit or miss, refreshes the reference time, which keeps devices in use from
		// being pruned.
		Date now = new Date();
		lastReferenceTimeCache.put(deviceId, Long.valueOf(now.getTime()));		
		return sd;
    }

    /**
	 * Returns single soft device properties instance.
	 * @param deviceID String
	 */
	public SoftDeviceProperties getProperties(String deviceID)  {
		// Not synchronized, because it reads only persisted data and touches neither cache.
		SoftDeviceProperties deviceProperties = null;
		
		try{			
			PersistencyManager pm = new PersistencyManager();
			deviceProperties =  (SoftDeviceProperties)pm.getInstance(SoftDeviceProperties.class, deviceID);
			
			ConfigDB db = new ConfigDB();	
			Table2 table = new Table2(db, new ManagedDeviceOfferingDB());
			ManagedDeviceOffering offering = (ManagedDeviceOffering)(Object)table.get(deviceID);
			// If the offering lookup yields null, this line throws and the catch logs it, so any
			// properties already found are returned without a managed device attached.
			offering.setConnected( DeviceInformationManager.getInstance().isConnected( 
							offering.getDeviceID()));
			deviceProperties.setManagedDevice(offering);
			
		}catch(Exception exception){
			SystemLog.debug("Exception getting soft device properties for "+deviceID, exception);
		}
		
		// Callers never get null; a missing row or a failure before assignment yields an empty
		// properties object for the id.
		if( deviceProperties == null )
			deviceProperties = new SoftDeviceProperties( deviceID );
		
		return deviceProperties;
		
	}	
	
	/**
	 * Returns all objects of SoftDeviceProperties in the persistancy db referred to by deviceIdList
	 * @param deviceIdList List
	 */
	public HashMap getProperties(List<String> deviceIdList) {
		// Stays null until the properties query succeeds, so an early failure returns an empty
		// map, while a later failure returns the entries filled so far.
		HashMap responseMap = null;
		
		try{			
			PersistencyManager pm = new PersistencyManager();  
			// Only ids that have a stored properties row become keys in the result.
			ArrayList devicePropertiesList = (ArrayList)pm.getInstances(SoftDeviceProperties.class,
								deviceIdList);
			
			responseMap = new HashMap(devicePropertiesList.size());
			SoftDeviceProperties spd;
			for(int i=0; i<devicePropertiesList.size(); i++){
			    spd = (SoftDeviceProperties)devicePropertiesList.get(i);
		
			    responseMap.put(spd.getDeviceID(), spd);
			}

			ArrayList remainingDeviceIdList = new ArrayList();
			ArrayList  managedDeviceOfferingList = new ArrayList();

			int deviceIdListLen = deviceIdList.size();
			DeviceCache deviceCache = DeviceCache.getInstance();

			// Each id is resolved from DeviceCache first, and the misses are collected for one
			// batch query below.
			for( int i=0; i<deviceIdListLen; i++ ){
			    String deviceId = deviceIdList.get(i);
			    ManagedDevice md = deviceCache.getDevice(deviceId);

				if(md != null)
				{
				    ManagedDeviceOffering offering = null;
				    String type = null;
				    if( md instanceof ManagedDeviceOffering )
					offering = (ManagedDeviceOffering)md;
				    else
				    {
					int status = md.getStatus();
					// Passes the status masked to its lowest two bits as separate ints; for
					// example, status 3 gives 1 and 2, and status 2 gives 0 and 2.
					offering = new ManagedDeviceOffering(md, null, status & 1, status & 2);
				    }
				    managedDeviceOfferingList.add(offering);
				}
				else
				{
				    remainingDeviceIdList.add(deviceId);
				}
			}  		

			// load the devices that are not cached yet
			if( remainingDeviceIdList.size() > 0 ){
				ConfigDB db = new ConfigDB();	
				Table2 table = new Table2(db, new ManagedDeviceOfferingDB());
				ManagedDeviceOfferingListSQLObj query = new ManagedDeviceOfferingListSQLObj();
				query.setIdList( remainingDeviceIdList );
				DisplayListManager displayListManager = new DisplayListManager(table, query);
				displayListManager.setPageSize(-1);
				displayListManager.getItems();		
				ArrayList newList = displayListManager.getItemsArray();
				int newListLen = newList.size();
				ManagedDeviceOffering offering;
				for( int i=0; i<newListLen; i++ ){
				    offering = (ManagedDeviceOffering)newList.get(i);
				    // Loaded offerings go into DeviceCache so that later calls find them without a
				    // query.
				    deviceCache.putDevice(offering);
				    managedDeviceOfferingList.add(offering);
				}
				
			}
			
			// Connection status is set on the whole list in one call, before the offerings are
			// attached to their properties.
			DeviceInformationManager.getInstance().setConnectionStatus(managedDeviceOfferingList);
				
			int managedDeviceOfferingListLen = managedDeviceOfferingList.size();
			ManagedDeviceOffering offering;
			for(int i=0; i<managedDeviceOfferingListLen; i++){
				offering =  (ManagedDeviceOffering)managedDeviceOfferingList.get(i);	
				SoftDeviceProperties deviceProperties = (SoftDeviceProperties)responseMap.get(offering.getDeviceID());
				// Offerings for ids without a properties row are skipped.
				if (deviceProperties != null )
				{
					deviceProperties.setManagedDevice(offering);
				}
			}
						
		}catch(Exception exception){
			SystemLog.debug("Exception getting soft device properties for all devices.",exception);
		}
		
		if( responseMap == null ){
			responseMap = new HashMap();
		}
		
		return responseMap;
		
	}
	
	/**
	 * Returns all objects of SoftDeviceProperties in the persistancy db 
	 */	 
	public HashMap getProperties() {
		// Does the same as the list version but over every stored row, with the offerings loaded
		// in a single unfiltered query.
		HashMap responseMap = null;
		
		try{			
			PersistencyManager pm = new PersistencyManager();  
			ArrayList devicePropertiesList = (ArrayList)pm.getInstances(SoftDeviceProperties.class,0);
			responseMap = new HashMap(devicePropertiesList.size());
			SoftDeviceProperties spd;
			for(int i=0; i<devicePropertiesList.size(); i++){
			    spd = (SoftDeviceProperties)devicePropertiesList.get(i);
		
			    responseMap.put(spd.getDeviceID(), spd);
			}
			ConfigDB db = new ConfigDB();	
			Table2 table = new Table2(db, new ManagedDeviceOfferingDB());
			ManagedDeviceOfferingSQLObj query = new ManagedDeviceOfferingSQLObj();
			DisplayListManager displayListManager = new DisplayListManager(table, query);
			displayListManager.setPageSize(-1);
			displayListManager.getItems();			

		    // Status is set through the item array, and the same list manager is then walked with
		    // hasNext and next to attach the offerings.
		    DeviceInformationManager.getInstance().setConnectionStatus(displayListManager.getItemsArray());

			ManagedDeviceOffering offering;
			SoftDeviceProperties deviceProperties;
			
			while(displayListManager.hasNext()){
				offering =  (ManagedDeviceOffering)displayListManager.next();	
				deviceProperties = (SoftDeviceProperties)responseMap.get(offering.getDeviceID());
				if (deviceProperties != null ){
					deviceProperties.setManagedDevice(offering);
				}			
			}
						
		}catch(Exception exception){
			SystemLog.debug("Exception getting soft device properties for all devices.",exception);
		}
		
		if( responseMap == null ){
			responseMap = new HashMap();
		}
		
		return (responseMap);
		
	}  
    /**
     * updates SoftDeviceProperties for the soft device
     * @param sd com.pelviza.dms.SoftDevice
     */
    public void softDeviceChanged(SoftDevice sd, int changeType){
	// Called by SoftDeviceImpl through the listener registered in getInstance; it is not
	// synchronized and uses neither cache. Change types other than the two below are ignored.
	if( sd == null )
	    return;

	if( changeType == SD_SETTING_CHANGED || changeType == SD_STATE_CHANGED ){
	    String deviceId = "";
	    try{
		deviceId = sd.getDeviceId();

		PersistencyManager pm = new PersistencyManager();
		SoftDeviceProperties deviceProperties = 
		    (SoftDeviceProperties)pm.getInstance(SoftDeviceProperties.class,deviceId);

		// A device without a row gets one added first, so the update below has a record to target.
		if( deviceProperties == null ){    
		    deviceProperties = new SoftDeviceProperties(deviceId); 
		    pm.addInstance(deviceProperties);
		}
		// A setting change refreshes only the setting fields, and a state change only the state
		// fields.
		if( changeType == SD_SETTING_CHANGED ){
		    deviceProperties.updateSettingProperties(sd);
		} else {	
		    deviceProperties.updateStateProperties(sd);			
		}
		pm.updateInstance(deviceProperties);
	    }catch(SQLException exception){
		SystemLog.debug("Warning: Exception updating soft device properties for "+ deviceId,exception);
	    }catch(Exception exception){
		// Non-SQL exceptions are logged here rather than propagated back to the notifying code.
		Log.log( this, "Unexpected exception updating soft device propertied for " + 
			deviceId + ":" + exception.getMessage(), 4, 2 );
	    }
	}
    }

    /**
     * Called only from the pruning thread while it holds the manager's monitor; ids not in the
     * active cache are ignored. Both maps are cleared together so they stay in step.
     */
    private void deactivateSoftDevice(String deviceId)
    {
		SoftDevice sd = (SoftDevice)activeSoftDeviceCache.get(deviceId);
		if ( sd != null)
		{
		    SystemLog.debug("Deactivating soft device " + deviceId);
		    sd.deactivate();
		    activeSoftDeviceCache.remove(deviceId);
		    lastReferenceTimeCache.remove(deviceId);
		}	
    }

	/** 
	 * Adds the persistent class definition of SoftDeviceProperties to the database,
	 * or updates it when its version changed, and then fills in the instances
	 * in a background thread.
	 */
	public static void initialize()
	{		
		PersistentClassDescriptor pcd = SoftDeviceProperties.getPersClassDef();
		PersistencyManager pm = new PersistencyManager();
		try {
			// Nothing happens when the class is already defined at the current version. The
			// threads run after this method returns, so instances may not exist yet when it does.
			if( !pm.isDefined(SoftDeviceProperties.class)){
				pm.addPersistentClass(pcd);
				Thread initThread = new Thread(){
				    public void run(){
					addSoftDeviceProperties();
				    }
				};

				initThread.start();
			} else if( pm.getVersion(SoftDeviceProperties.class) != pcd.getVersion()){ 
				pm.updatePersistentClass(pcd);
				
				Thread updateThread = new Thread(){
				    public void run(){
					updateSoftDeviceProperties();
				    }  
				};
				updateThread.start();
			}
		} catch (SQLException exception){
			SystemLog.debug("Exception initializing SoftDeviceProperties.", exception);
		}
		
	}
	
	/**
	 * Walks every device known to the server's device manager and activates each through
	 * getSoftDevice, which caches it and stamps its time, so pruning later deactivates these
	 * devices.
	 */
	private static void addSoftDeviceProperties(){
		SystemLog.debug("Begin initialization SoftDeviceProperties instances.");
		SoftDeviceManager softDeviceManager = SoftDeviceManager.getInstance();
		// One object is reused for all devices, with its id and fields overwritten before each
		// addInstance.
		SoftDeviceProperties deviceProperties = new SoftDeviceProperties();
		Iterator deviceIds = ServerInfo.getInstance().getDeviceManager().getDevices();
		String deviceId;
		while(deviceIds.hasNext()){
			
			deviceId = ((DeviceIdentifier)deviceIds.next()).toString();
			
			try{
				SoftDevice softDevice = softDeviceManager.getSoftDevice(deviceId);
				deviceProperties.setDeviceID(deviceId);								
				deviceProperties.updateSettingProperties(softDevice);
				deviceProperties.updateStateProperties(softDevice);
				PersistencyManager pm = new PersistencyManager();	
				pm.addInstance(deviceProperties);
			}catch(Exception exception){
				// A failure for one device is logged and the loop moves on to the next.
				SystemLog.debug("Exception creating SoftDeviceProperties for "+deviceId,exception); 
			}
		}
		SystemLog.debug("End initialization of SoftDeviceProperties instances.");
	}
	
	private static void updateSoftDeviceProperties(){
		SystemLog.debug("Begin update of SoftDeviceProperties instances.");
		// Holds a label until the loop starts, so a failure in the query logs that label in place
		// of a device id.
		String deviceId = "getInstances"; 
		try {
			PersistencyManager pm = new PersistencyManager();	
			SoftDeviceManager softDeviceManager = SoftDeviceManager.getInstance();
			ArrayList deviceProperties = (ArrayList)pm.getInstances(SoftDeviceProperties.class,0);
			for( int i=0; i<deviceProperties.size(); i++ ){
				SoftDeviceProperties propertiesInstance = (SoftDeviceProperties)deviceProperties.get(i);
				deviceId = propertiesInstance.getDeviceID();
				SoftDevice softDevice = softDeviceManager.getSoftDevice(deviceId);
				propertiesInstance.updateSettingProperties(softDevice);
				propertiesInstance.updateStateProperties(softDevice);
				pm.updateInstance(propertiesInstance);
			}
		} catch (Exception exception){
			// Unlike addSoftDeviceProperties, one failure ends the loop and the remaining rows are
			// left unrefreshed.
			SystemLog.debug("Exception updating SoftDeviceProperties: "+deviceId, exception);
		}
		SystemLog.debug("End update of SoftDeviceProperties instances.");
	}
	
	/**
	 * Runs until interrupted, sleeping between scans and deactivating timed-out devices under the
	 * manager's monitor.
	 */
	private class SdmPruningThread extends Thread
    {
        public void run()
        {
	    setName("SdmPruningThread");
	    // Defaults are 60000 ms and 300000 ms. A device last referenced at time t is dropped at
	    // the first scan more than 300000 ms after t, so roughly five to six minutes later.
	    long scanInterval = PropertiesManager.getInstance().getNumericProperty("sd.scan.interval", 60000);
	    long inactivityTimeout = PropertiesManager.getInstance().getNumericProperty("sd.inactivity.timeout", 300000);
	    
	    // Reused and cleared on each scan. Ids are collected first and deactivated after the loop,
	    // because deactivateSoftDevice removes keys and would break the key-set iterator.
	    ArrayList devicesToDeactivate = new ArrayList(); 
	    while (true)
	    {
	        try {
	            Thread.currentThread().sleep(scanInterval);
	        }
	        catch (InterruptedException ie)
	        {
	            break;
	        }
	        
	        // Locking the outer instance keeps create, get and delete out while a scan runs.
	        synchronized (SoftDeviceManager.this)
	        {
	            devicesToDeactivate.clear();
	            
	    	    Date now = new Date();
	    	    long timeNow = now.getTime();

		    Iterator itor = activeSoftDeviceCache.keySet().iterator();
		    String deviceId;


		    // iterate through the devices, remembering any that have been
	    	    // inactive for a very long time, and updating the device reference time of any that are queued
		    while (itor.hasNext())
		    {
			deviceId = (String)itor.next();

			SoftDevice sd = (SoftDevice)activeSoftDeviceCache.get(deviceId);
			Long lastReference = (Long)lastReferenceTimeCache.get(deviceId);
			// A key missing its device or its time is deactivated to bring the maps back in step.
			if (sd == null || lastReference == null)
			{
			    SystemLog.debug("Warning, SoftDeviceManager pruning lists are not consistent");
			    devicesToDeactivate.add(deviceId);
			    continue;
			}
			
			// Refreshing the time keeps a queued device from timing out for as long as it stays
			// queued.
			if (sd.isQueued())
			{
			    // Keep queued devices active
			    lastReferenceTimeCache.put(deviceId, Long.valueOf(now.getTime()));
			    continue;
			}

			if (timeNow - lastReference.longValue() > inactivityTimeout)
			    devicesToDeactivate.add(deviceId);
		    }
		    
		    deactivateDevices(devicesToDeactivate);  
	        }
	    }
	    
	    // when we get InterrupedException, do one more clean-sweep deactivation
	    synchronized (SoftDeviceManager.this)
	    {
	        // The list may still hold ids from the last scan; deactivateSoftDevice ignores ids
	        // already removed, so duplicates do no harm.
	        devicesToDeactivate.addAll(activeSoftDeviceCache.keySet());
	        deactivateDevices(devicesToDeactivate);
	    }
        }
        
        private void deactivateDevices(Collection deviceIds)
        {
	    Iterator itor = deviceIds.iterator();
	    String deviceId;
	    while (itor.hasNext())
	    {
		// Each id gets its own try block, so one failure does not stop the rest. A deactivate that
		// throws leaves the device in both maps, where the next scan finds it again.
		try {
		    deviceId = (String)itor.next();
		    deactivateSoftDevice(deviceId);
		}
		catch (Exception e)
		{
		    SystemLog.debug("Warning: Exception devactiving SoftDevice");
		}
	    }        
       }
    }
    
}
