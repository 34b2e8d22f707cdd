package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.KvpNodeAttributeFilter;
import com.pelviza.config.core.RCIDeviceBackupCommand;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.core.RCIDeviceQuerySettingCommand;
import com.pelviza.config.core.RCIDeviceQueryStateCommand;
import com.pelviza.config.core.RCIDeviceRebootCommand;
import com.pelviza.config.core.RCIDeviceRestoreCommand;
import com.pelviza.config.core.RCIDeviceSetFactoryDefaultCommand;
import com.pelviza.config.core.RCIDeviceSetSettingCommand;
import com.pelviza.config.core.RCIDeviceSetStateCommand;
import com.pelviza.config.core.RciCommand;
import com.pelviza.config.core.RciCommandError;
import com.pelviza.config.util.SystemLog;
import com.pelviza.dms.alarms.AlarmHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.embr.util.PropertiesManager;

public class SoftDeviceImpl implements SoftDevice
{
	/**
	 * Fixing the UID keeps previously persisted instances readable after the class changes. The
	 * field layout itself is versioned separately through CURRENT_REV.
	 */
	static final long serialVersionUID = 2073397080734820116L;

	// Serialization revisions ....
	private static final int UNKNOWN_REV = 0;
	private static final int REV_0001 = 1;
	/**
	 * When a new layout is added, bump this and add a matching case in readObject. Older revisions
	 * must still be readable, because persisted objects use the revision they were written with.
	 */
	private static final int CURRENT_REV = REV_0001;

	private static ArrayList changeListeners = new ArrayList();
	
	/**
	 * The queue is bounded, so submitCommand rejects rather than blocks once this many futures are
	 * pending. The limit is read from server.softdevice.commandQueueSize.
	 */
	private static int commandQueueCapacity = 1000;     
	
	static {
		PropertiesManager props = PropertiesManager.getInstance();
		String num = props.getProperty("server.softdevice.commandQueueSize", "1000");
		try {
			// A non-numeric property value leaves the default of 1000 in place. A negative or zero
			// value parses without error and would then make the LinkedBlockingQueue constructor
			// throw an IllegalArgumentException.
			commandQueueCapacity = Integer.parseInt(num);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	public static SoftDevice create(String devId, String devType,
	                                String devVer) throws DeviceAlreadyProvisionedException
	{
		// Verify that device with devId is not already provisioned.
		// Create new device if not, otherwise throw.
		SoftDevice sd = null;
		try {
			// Any failure to read the stored object counts as "not provisioned". A corrupt entry
			// can therefore be overwritten by a fresh device.
			sd = (SoftDevice)SoftDevicePersistencyManager.getObject(devId,
			                            SoftDevicePersistencyManager.SD_CORE_KEY);
		} catch (Exception e) { /* treated as absent */ }

		if (null != sd) throw new DeviceAlreadyProvisionedException(devId);

		sd = new SoftDeviceImpl(devType, devVer, devId);
		// The new device is persisted right away, so a later activate with the same id finds it
		// and another create throws.
		SoftDevicePersistencyManager.putObject(devId, 
		                      SoftDevicePersistencyManager.SD_CORE_KEY, sd);
		return sd;
	}
	
	public static void delete(String devId) throws DeviceNotProvisionedException
	{
		SoftDeviceImpl sd = null;
		try {
			sd = (SoftDeviceImpl)SoftDevicePersistencyManager.getObject(devId,
			                                    SoftDevicePersistencyManager.SD_CORE_KEY);
		} catch (Exception e) { /* treated as absent */ }
		
		// Verify that device with devId was provisioned. Report error if not.
		if (null == sd) throw new DeviceNotProvisionedException(devId);
		
		// Removal is keyed by device id alone, so this covers every key stored for the device, not
		// just the core object.
		SoftDevicePersistencyManager.remove(devId);
	}

	public static SoftDevice activate(String devId) throws DeviceNotProvisionedException
	{
		SoftDevice sd = null;
		try {
			sd = (SoftDevice)SoftDevicePersistencyManager.getObject(devId,
			                                    SoftDevicePersistencyManager.SD_CORE_KEY);
		} catch (Exception e) { /* treated as absent */ }

		if (null == sd) throw new DeviceNotProvisionedException(devId);
		
		return sd;
	}

	/**
	 * Synchronized with doCommand, so the final persist cannot interleave with a command that is
	 * still updating the caches.
	 */
	public synchronized void deactivate()
	{
		// Make sure all cached RCI data is in persistent store for the
		// device so that no more references can be made to it.
		persistAllData();
	}
	
	/**
	 * Duplicates and null are ignored, so each listener is notified at most once per persist.
	 */
	public static synchronized void registerChangeListener(SoftDeviceChangeListener listener)
	{
		synchronized (changeListeners) {
			if (null == listener || changeListeners.contains(listener)) return;		
			changeListeners.add(listener);
		}
	}

	transient String deviceType;		// <devicetype>
	transient String deviceVersion;
	transient String deviceId;
	
	transient KvpNode cachedSettingTree = null;	// composite XML tree
	transient boolean cachedSettingTreeIsComplete = false;

	transient KvpNode cachedStateTree = null;	// composite XML tree
	transient boolean cachedStateTreeIsComplete = false;
	
	transient PhysicalDeviceAdapter deviceAdapter;
	
	transient BlockingQueue<DeviceQueueingFuture> commandQueue;
	/**
	 * Set by callers through setEnqueued. This class only holds the flag.
	 */
	transient AtomicBoolean enqueued = new AtomicBoolean(false);
	
	// Information for intercepting ALARM operations
	private static KvpNodeAttributeFilter softAttrFilter =
		new KvpNodeAttributeFilter("soft_attr", "1", false, true);
	
	private static final String[] softAttrGroups = {
		"mgmt_server_alarms",
		"mgmt_server_alarm_actions"
	};
	
	public SoftDeviceImpl(String devType, String devVer, String devId)
	{
		deviceType = devType;
		deviceVersion = devVer;
		deviceId = devId;
		cachedSettingTree = null;
		cachedStateTree = null;
		commandQueue = new LinkedBlockingQueue<DeviceQueueingFuture> (commandQueueCapacity);
	}

	public String getSystemLocation()
	{
		return getCachedDeviceSetting("system", "location");
	}
	
	public String getGpsLocation()
	{
		String location = null;
		final String group = "gps_stats";
		final String lat = "latitude";
		final String lon = "longitude";
		final String hdop = "hdop";
		String latValue = null;
		String lonValue = null;
		KvpNode positionNode = null;
		// Starting at 1000 means any parsable HDOP below 1000 is accepted. A group with HDOP of
		// 1000 or more, or one that cannot be parsed, is never chosen.
		double minHDOP = 1000.0;
		LinkedList list = new LinkedList();
		Iterator iter;
		KvpNode gpsNode;
		KvpNode stateTree = getCachedStateTree();
		if (null != stateTree)
			stateTree.getChildren(group, list);
		iter = list.iterator();
		// Pick the position with the lowest horizontal dilution of precision
		while (iter.hasNext()) {
			gpsNode = (KvpNode)iter.next();
			KvpNode hdopNode = gpsNode.getChild(hdop);
			if (null == hdopNode)
				continue;
			String value = hdopNode.getStringValue();
			if (null == value)
				continue;
			try {
				double newHDOP = Double.parseDouble(value);
				// Strictly less, so on a tie the first group in child order wins. With HDOP values
				// 1.2, 0.9 and 0.9, the second group is picked.
				if (newHDOP < minHDOP) {
					minHDOP = newHDOP;
					positionNode = gpsNode;
				}
			} catch (NumberFormatException e) {
			}
		}
		if (positionNode != null) {
			KvpNode latNode = positionNode.getChild(lat);
			KvpNode lonNode = positionNode.getChild(lon);
			// The chosen group is assumed to have latitude and longitude children. If either is
			// missing, this throws a NullPointerException.
			latValue = latNode.getStringValue();
			lonValue = lonNode.getStringValue();
			StringBuilder buf = new StringBuilder(latValue);
			buf.append(' ');
			buf.append(lonValue);
			// The result is the two raw strings joined by a single space, for example "45.1
			// -93.2". If no group qualifies, null is returned.
			location = buf.toString();
		} 

		return location;
	}
	
	public String getDeviceType()
	{
		return deviceType;
	}

	public String getDeviceVersion()
	{
		return deviceVersion;
	}
	
	public String getDeviceId()
	{
		return deviceId;
	}	

	public String getDeviceFirmwareVersion()
	{
		return getCachedDeviceState("device_info", "firmwaresoftrevstr");
	}

	// -- DeviceDictionary access ----------------------------------------
	
	public DeviceDictionary getDeviceDictionary() throws Exception
	{
		DeviceDictionaryManager ddm = DeviceDictionaryManager.getInstance();
		return ddm.getDeviceInfo(deviceType, deviceVersion);
	}

	// -- Cached Setting Tree -----------------------------------------------

	private KvpNode getCachedSettingTree()
	{
		if (null == cachedSettingTree) {
			loadSettingData();
		}
		return cachedSettingTree;
	}
	
	// -- Cached State Tree -----------------------------------------------------
	
	private KvpNode getCachedStateTree()
	{
		if (null == cachedStateTree) {
			loadStateData();
		}
		return cachedStateTree;
	}
	
	public String getCachedDeviceSetting(String groupName, String settingName)
	{
		// An absent tree, group or setting yields "" rather than null.
		String value = "";
		KvpNode group = null;
		KvpNode groupSetting = null;

		getCachedSettingTree();
		if (null != cachedSettingTree) {
			group = cachedSettingTree.getChild(groupName);
			if (null != group) {
				groupSetting = group.getChild(settingName);
				if (null != groupSetting) value = groupSetting.getStringValue();
			}
		}
		return value;
	}	

	public String getCachedDeviceState(String groupName, String settingName)
	{
		String value = "";
		KvpNode group = null;
		KvpNode groupSetting = null;

		getCachedStateTree();
		if (null != cachedStateTree) {
			group = cachedStateTree.getChild(groupName);
			if (null != group) {
				groupSetting = group.getChild(settingName);
				if (null != groupSetting) value = groupSetting.getStringValue();
			}
		}
		return value;
	}

	/**
	 * Returns deviceAdapter, an instance of PhysicalDeviceAdapter class.  Refreshes
	 * deviceAdapter to ensure that a valid object is obtained from PhysicalDeviceAdapterManager
	 * 
	 * @return PhysicalDeviceAdapter deviceAdapter
	 */
	private PhysicalDeviceAdapter refreshPhysicalDeviceAdapter()
	{
		try {
			// The adapter is fetched again on every command because the device may have connected
			// or disconnected since the last one. A null value means offline.
			deviceAdapter = PhysicalDeviceAdapterManager.getInstance().getPhysicalDeviceAdapter(deviceId);
		} catch (DeviceNotConnectedException ex) {
			deviceAdapter = null;
		}
		return deviceAdapter;
	}
	
	/**
	 * Synchronized so the commands of one device run one at a time against its shared cached
	 * trees.
	 */
	public synchronized void doCommand(RciCommand command)
	{
		StringBuilder buffer = new StringBuilder("SoftDevice performing ");
		buffer.append(command.getName());
		buffer.append(" command on ");
		buffer.append(getDeviceId());
		SystemLog.debug(buffer.toString());		

		// Do we need to clear the result here?  This takes care of the
		// recursive processing of commands when sent down the hierarchy
		// using the proxy.
		command.clearResult();
		
		if (command instanceof RCIDeviceQuerySettingCommand) {
			doQuerySettingCommand((RCIDeviceQuerySettingCommand)command);
		} else if (command instanceof RCIDeviceQueryStateCommand) {
			doQueryStateCommand((RCIDeviceQueryStateCommand)command);
		} else if (command instanceof RCIDeviceSetSettingCommand) {
			doSetSettingCommand((RCIDeviceSetSettingCommand)command);
		} else if (command instanceof RCIDeviceSetStateCommand) {
			doSetStateCommand((RCIDeviceSetStateCommand)command);
		} else if (command instanceof RCIDeviceRebootCommand) {
			doRebootCommand((RCIDeviceRebootCommand)command);
		} else if (command instanceof RCIDeviceSetFactoryDefaultCommand) {
			doSetFactoryDefaultCommand((RCIDeviceSetFactoryDefaultCommand)command);			
		} else if (command instanceof RCIDeviceBackupCommand) {
			doBackupCommand((RCIDeviceBackupCommand)command);
		} else if (command instanceof RCIDeviceRestoreCommand) {
			doRestoreCommand((RCIDeviceRestoreCommand)command);
		} else if (command instanceof RCIDeviceDoCommand){
			doDoCommand((RCIDeviceDoCommand)command);
		} else {
			doUnidentifiedCommand(command);
		}
		
		buffer.setLength(0);
		buffer.append("SoftDevice completed ");
		buffer.append(command.getName());
		buffer.append(" command on ");
		buffer.append(getDeviceId());
		SystemLog.debug(buffer.toString());	
	}
	
	protected void doQuerySettingCommand(RCIDeviceQuerySettingCommand command)
	{	
		// Query local cache if it exists or if a set of one or more nodes 
		// to query has been specified. Try the query from the cache unless
		// a getLatest has been requested or if its cached data has not
		// been initialized. 
		KvpNode reqXmlTree = command.getParameters();
		// A null request, or one with no children, means the whole tree is wanted.
		boolean isFullQuery = null == reqXmlTree || reqXmlTree.getChildCount() == 0;
		boolean satisfied = false;
		
		// Since we are only interested in getting the soft alarm configuration
		// settings, set a filter on the command, we shall remove the filter
		// prior to returning the result.
		if (!isFullQuery) {
			// Make sure alarm settings, if any are marked as "soft"
			markSoftAttributes(reqXmlTree);
		}
		
		// Try to initialize cached data
		getCachedSettingTree();
				
		// If cached tree exists, try to satisfy the query from local cache if
		// we are not asked explicitly to retrieve the data from the device.
		if (!command.hasGetLatestOption())
			satisfied = handleFromCachedSettingTree(command, reqXmlTree, isFullQuery);
		if (satisfied) return;
		
		// Check to see if a device adapter is available. If not, then
		// check if query can be satisfied from the cached image. If so
		// then the result was set and return; otherwise we need to fail.
		refreshPhysicalDeviceAdapter();
		if (null != deviceAdapter) {
		    // Delegate the request to the adapter
			command.setXmlFilter(softAttrFilter);
			deviceAdapter.doCommand(command);
			command.setXmlFilter(null);

			// If the query succeeds then update the cached tree for future use
			if (!command.hasErrors()) {
				if (null == cachedSettingTree) 
					cachedSettingTree = new KvpNode();
				
				// If this was a full query bring alarm settings into
				// the result so they can be returned to the caller
				if (isFullQuery) {
					// A full refresh replaces the cache. The soft alarm groups live only in the
					// cache, not on the device, so they are saved before clear() and merged into
					// the result, and then back into the cache by the merge below.
					KvpNode softAttrs = getSoftAttributes(cachedSettingTree);
					cachedSettingTree.clear();
					// The flag is set only after a successful full query. A partial merge never
					// marks the cache complete.
					cachedSettingTreeIsComplete = true;
					command.getResultData().merge(softAttrs);
				}
				
				// TODO: Need a more general approach
				cachedSettingTree.merge(command.getResultData());
				persistSettingData();
				persistCoreData();
			}
		} else {	
			// Try to complete the query from cached data
			satisfied = handleFromCachedSettingTree(command, reqXmlTree, isFullQuery);
			
			// A query failure will be returned only if the cached data is not available
			// and the device is not connected.
			if (!satisfied) {
				// Code 303 means unavailable. It is reported only when the device is offline and
				// the cache cannot answer.
				command.addError(new RciCommandError("", 303,
						                          1, "Device " + deviceId + " is not available"));
			}
		}
	}

	protected boolean handleFromCachedSettingTree(RCIDeviceQuerySettingCommand command,
	                                              KvpNode reqXmlTree, boolean isFullQuery)
	{
		boolean satisfied = false;
		// A null cache means nothing can be answered locally, so the caller falls through to the
		// device or an error.
		if (null == cachedSettingTree) return satisfied;
		
		
		// Simple case, if this is a full query and our cached tree is
		// complete, then we simply return the cached tree.
		if (isFullQuery) {
			if (cachedSettingTreeIsComplete) {
				command.setResultData((KvpNode)cachedSettingTree.copy());
				satisfied = true;
			}
		} else {
			boolean needDevice = false;
			KvpNode resultTree = new KvpNode();
			ArrayList list = new ArrayList();
			Iterator iter = reqXmlTree.getChildren(list).iterator();
			while (iter.hasNext()) {
				KvpNode request = (KvpNode)iter.next();
				KvpNode data = cachedSettingTree.getChild(request.getName());
				if (data != null)
					resultTree.addChild((KvpNode)data.copy());
				else
					needDevice = true;
			}
			if (!needDevice) {
				command.setResultData(resultTree);
				satisfied = true;
			} else if (containsOnlySoftAttributes(reqXmlTree)) {
				command.setResultData(resultTree);
				satisfied = true;
			}
		}
		return satisfied;
	}
	
	protected void doSetSettingCommand(RCIDeviceSetSettingCommand command)
	{
		refreshPhysicalDeviceAdapter();
		getCachedSettingTree();

		// Make sure alarm settings are marked "soft"
		markSoftAttributes(command.getParameters());
		
		// success = some parameters are alarm settings only ||
		//           successful completion by physical device
		if (!containsOnlySoftAttributes(command.getParameters()) && deviceAdapter == null) {
			queueCommand(command);
		} else {
			// If anything beyond alarm settings are included in
			// the command then pass it to the adapter for processing.
			if (null != deviceAdapter) {
				// Since we are dealing with alarm, make sure to set the
				// filter so that we know we are in alarm context.
				command.setXmlFilter(softAttrFilter);
				deviceAdapter.doCommand(command);
				command.setXmlFilter(null);
			}
			
			// Validate the alarm configuration and remove any alarm configurations
			// that the device (or the soft device) is not currently able to handle.
			validateSoftAttributes(command.getParameters(), command.getResultData());
			
			if (!command.hasErrors()) {
				// Done, merged requested changed and done
				if (null == cachedSettingTree) cachedSettingTree = new KvpNode();
				
				// TODO: More general approach.

				// .. someone succeeded so apply successful changes
				cachedSettingTree.merge(command.getParameters());
			} else {
				if (null != cachedSettingTree){
					KvpNode xmlTree = command.getParameters();
					KvpNode errTree = command.getResultData();
					// A command-level error means no per-group result can be relied on, so nothing
					// is cached. Otherwise, only the groups without errors are merged from the
					// request.
					if (!errTree.hasLocalErrors()) {
						ArrayList list = new ArrayList();
						Iterator iter = errTree.getChildren(list).iterator();
						while (iter.hasNext()) {
							KvpNode setting = (KvpNode)iter.next();
							if (setting.hasErrors()) continue;
							cachedSettingTree.mergeChild(
							  xmlTree.getChild(setting.getName()));
						}
					}
				}
			}
			persistSettingData();
			persistCoreData();
		}
	}

	protected void doQueryStateCommand(RCIDeviceQueryStateCommand command)
	{
		// Query local cache if it exists or if this is a full query or if a
		// set of one or more nodes to query has been specified.

		KvpNode reqXmlTree = command.getParameters();
		boolean isFullQuery = null == reqXmlTree || reqXmlTree.getChildCount() == 0;
		boolean satisfied = false;

		// Try to initialize cached data
		getCachedStateTree();
		
		// If cached tree exists, try to satisfy the query from local cache if
		// we are not asked explicitly to retrieve the data from the device.
		if (!command.hasGetLatestOption())
			satisfied = handleFromCachedStateTree(command, reqXmlTree, isFullQuery);
		if (satisfied) return;

		// Check to see if a device adapter is available. If not, then
		// check if query can be satisfied from the cached image. If so
		// then the result was set and return; otherwise we need to fail.
		refreshPhysicalDeviceAdapter();
		if (null != deviceAdapter) {
		    // Delegate the request to the adapter
			deviceAdapter.doCommand(command);

			// If the query succeeds then update the cached tree for future use
			if (!command.hasErrors()) {

				if (null == cachedStateTree)
					cachedStateTree = new KvpNode();

				// TODO: Need a more general approach
				if (isFullQuery) {
					cachedStateTree.clear();
					cachedStateTreeIsComplete = true;
				}
				cachedStateTree.merge(command.getResultData());
				persistStateData();
				persistCoreData();
			}
		} else {	
			// Try to complete the query from cached data
			satisfied = handleFromCachedStateTree(command, reqXmlTree, isFullQuery);
			
			// A query failure will be returned only if the cached data is not available
			// and the device is not connected.
			if (!satisfied) {
				command.addError(new RciCommandError("", 303,
						                          1, "Device " + deviceId + " is not available"));
			}
		}
	}

	protected boolean handleFromCachedStateTree(RCIDeviceQueryStateCommand command,
                                                KvpNode reqXmlTree, boolean isFullQuery)
	{
		boolean satisfied = false;
		if (null == cachedStateTree) return satisfied;
		
		// Simple case, if this is a full query and our cached tree is
		// complete, then we simply return the cached tree.
		if (isFullQuery) {
			if (cachedStateTreeIsComplete) {
				command.setResultData((KvpNode)cachedStateTree.copy());
				satisfied = true;
			}
		} else {
			boolean needDevice = false;
			KvpNode resultTree = new KvpNode();
			ArrayList list = new ArrayList();
			Iterator iter = reqXmlTree.getChildren(list).iterator();
			while (iter.hasNext()) {
				KvpNode request = (KvpNode)iter.next();
				KvpNode data = cachedStateTree.getChild(request.getName());
				if (data != null)
					resultTree.addChild((KvpNode)data.copy());
				else
					needDevice = true;
			}
			if (!needDevice) {
				command.setResultData(resultTree);
				satisfied = true;
			}
		}
		return satisfied;
	}

	protected void doSetStateCommand(RCIDeviceSetStateCommand command)
	{
		refreshPhysicalDeviceAdapter();
		getCachedStateTree(); 

		if (null != deviceAdapter) {
			deviceAdapter.doCommand(command);

			if (!command.hasErrors()) {
				// Done, merged requested changed and done
				if (null == cachedStateTree) {
					cachedStateTree = new KvpNode();
				}
				cachedStateTree.merge(command.getParameters());
				persistStateData();
				persistCoreData();
			} else {
				// Apply only the changes that went through without errors
				if (null != cachedStateTree) {
					KvpNode xmlTree = command.getParameters();
					KvpNode errTree = command.getResultData();
					if (!errTree.hasLocalErrors()) {
						ArrayList list = new ArrayList();
						Iterator iter = errTree.getChildren(list).iterator();
						while (iter.hasNext()) {
							KvpNode state = (KvpNode)iter.next();
							if (state.hasErrors()) continue;
							cachedStateTree.mergeChild(xmlTree.getChild(state.getName()));
						}
					}
				}
				persistStateData();
				persistCoreData();
			}
		} else {
			queueCommand(command);
		}
	}

	protected void doDoCommand(RCIDeviceDoCommand command)
	{
		DeviceDoCommandStrategy strategy = new DeviceDoCommandStrategy();
		// The strategy handles some do-commands itself. When it reports true, the device is not
		// involved.
		if (strategy.execute(this, command)) return;
		
		refreshPhysicalDeviceAdapter();
		if (null != deviceAdapter) {
			deviceAdapter.doCommand(command);
		} else {
			queueCommand(command);
		}
	}

	protected void doRebootCommand(RCIDeviceRebootCommand command)
	{
		doUnidentifiedCommand(command);
	}

	protected void doSetFactoryDefaultCommand(RCIDeviceSetFactoryDefaultCommand command)
	{
		markSoftAttributes(command.getParameters());
		// Soft alarm groups are marked and the filter is set so the adapter treats them in alarm
		// context during the reset.
		command.setXmlFilter(softAttrFilter);
		doUnidentifiedCommand(command);
		command.setXmlFilter(null);
		
		// If the command succeeded then we clear cached tree data if any
		// but leave the tree as is. 

		if (!command.hasErrors()) {
			// TODO: More general approach.
			invalidateCachedDeviceData(false);
			persistSettingData();
			persistCoreData();
		}
	}

	protected void doBackupCommand(RCIDeviceBackupCommand command)
	{
		refreshPhysicalDeviceAdapter();
		getCachedSettingTree();
		
		// If we have a complete cached tree use it for the backup,
		// otherwise check if the device is available and initiate a
		// query of the full settings tree.
		if (null != cachedSettingTree && cachedSettingTreeIsComplete) {
			SoftDevicePersistencyManager.putObject(deviceId, 
  		                       SoftDevicePersistencyManager.SD_BACKUP_KEY, 
		                             cachedSettingTree);
		} else {
			if (null != deviceAdapter) {
				RCIDeviceQuerySettingCommand qcmd = new RCIDeviceQuerySettingCommand();
				// This call goes directly, not through doCommand, because the monitor is already
				// held. A successful full query refreshes cachedSettingTree and marks it complete.
				doQuerySettingCommand(qcmd);
				if (qcmd.hasErrors()) {
					Iterator iter = qcmd.getErrors().iterator();
					while (iter.hasNext()) {
						command.addError((RciCommandError)iter.next());
					}
				} else {
					// Setting tree will be cached by querying
					SoftDevicePersistencyManager.putObject(deviceId, 
					                       SoftDevicePersistencyManager.SD_BACKUP_KEY, 
					                             cachedSettingTree);
				}
			} else {
				// Note: if not connected we produce an error just as we should
				//       at the dispatch level: this is really an access error.
				command.addError(new RciCommandError("", 303,
                 1, "Device " + deviceId + " is not available"));
			}
		}
	}

	protected void doRestoreCommand(RCIDeviceRestoreCommand command)
	{
		refreshPhysicalDeviceAdapter();
		getCachedSettingTree();
		
		// The restore goes through doSetSettingCommand, so the same rules apply. Alarm groups are
		// applied locally, and everything else needs a connected device.
		KvpNode backupSettings = (KvpNode)SoftDevicePersistencyManager.getObject(
		                                        deviceId, 
		                                        SoftDevicePersistencyManager.SD_BACKUP_KEY);
		if (null != backupSettings) {
			RCIDeviceSetSettingCommand scmd = new RCIDeviceSetSettingCommand(backupSettings);
			doSetSettingCommand(scmd);
			if (scmd.hasErrors()) {
				Iterator iter = scmd.getErrors().iterator();
				while (iter.hasNext()) {
					command.addError((RciCommandError)iter.next());
				}
			}
		} else {
			command.addProcessingError(
		                 "Backup data for device " + deviceId + " is not available " +
			             "for restore operation");
		}
	}

	protected void doUnidentifiedCommand(RciCommand command)
	{
		refreshPhysicalDeviceAdapter();
		if (null != deviceAdapter )
		{
			deviceAdapter.doCommand(command);
		}
		else{
			queueCommand(command);
		}
	}
	
	/**
	 * This starts a new thread on every call. The work itself synchronizes on this device, so
	 * overlapping runs are serialized rather than concurrent.
	 */
	public void doPendingOperationsAysynchronously()
	{
		new Thread() {
			public void run() {
				doPendingOperations();
			}
		}.start();
	}
	
	protected synchronized void doPendingOperations()
	{
		Iterator iter;

		refreshPhysicalDeviceAdapter();
		// Priming needs a connected device. It returns quietly when offline.
		if (null == deviceAdapter) return;
		
		if (settingCacheIsStale()) {
			RCIDeviceQuerySettingCommand command = new RCIDeviceQuerySettingCommand();
			// doCommand re-enters the same monitor, which Java allows. A full query both refreshes
			// the cache and sets the complete flag.
			doCommand(command);
			if (command.hasErrors()) {
				iter = command.getErrors().iterator();
				while (iter.hasNext()) {
					RciCommandError err = (RciCommandError)iter.next();
					SystemLog.debug("Error asynchronously fetching configuration settings for " +
					                "device " + deviceId + ": " + err.toString());
				}
			}
		}
		
		if (stateCacheIsStale()) {
			RCIDeviceQueryStateCommand command = new RCIDeviceQueryStateCommand();
			doCommand(command);
			if (command.hasErrors()) {
				iter = command.getErrors().iterator();
				while (iter.hasNext()) {
					RciCommandError err = (RciCommandError)iter.next();
					SystemLog.debug("Error asynchronously fetching state for device " +
					                        deviceId + ": " + err.toString());
				}
			}
		}
	}
	
	private void queueCommand(RciCommand command)
	{
		//currently, send error
		command.addError(new RciCommandError("", 303,
        	                                        1, "Device " + deviceId + " is not available"));
	}
	
	private boolean settingCacheIsStale()
	{
		KvpNode tree = getCachedSettingTree();
		// "Stale" here only means absent or empty. A cache that is populated is never refreshed by
		// this check.
		if (null != tree && tree.getChildCount() != 0) return false;

		// For now, we check if the property for (re)priming the cache is set.
		String prop = PropertiesManager.getInstance().getProperty("sd.autoprime.settings", "true");
		return "true".equalsIgnoreCase(prop);
	}

	private boolean stateCacheIsStale()
	{
		KvpNode tree = getCachedStateTree();
		if (null != tree && tree.getChildCount() != 0) return false;

		// For now, we check if the property for (re)priming the cache is set.
		String prop = PropertiesManager.getInstance().getProperty("sd.autoprime.state", "true");
		return "true".equalsIgnoreCase(prop);
	}
		
	public void invalidateCachedDeviceData(boolean keepSoftAttrs)
	{
		// Clear cached settings data and restore alarm settings ?
		KvpNode settings = getCachedSettingTree();
		if (null != settings) {
			KvpNode softAttrs = null;
			// The alarm groups exist only in the cache, so they must be captured before clear() to
			// survive. When keepSoftAttrs is false, they are lost.
			if (keepSoftAttrs) softAttrs = getSoftAttributes(cachedSettingTree);
			settings.clear();
			if (keepSoftAttrs && null != softAttrs)
				settings.merge(softAttrs);
		}
		cachedSettingTreeIsComplete = false;

		// Clear cached state data
		KvpNode state = getCachedStateTree();
		if (null != state) state.clear();
		cachedStateTreeIsComplete = false;			
		
		persistAllData();
	}

	private void persistAllData()
	{
		persistSettingData();
		persistStateData();
		persistCoreData();
	}

	private void persistSettingData()
	{
		if (null != cachedSettingTree) {
			SoftDevicePersistencyManager.putObject(deviceId, 
	                      SoftDevicePersistencyManager.SD_SETTINGS_KEY,
			                                cachedSettingTree);
			fireDeviceChanged(SoftDeviceChangeListener.SD_SETTING_CHANGED);
		}
	}

	private void persistStateData()
	{
		if (null != cachedStateTree) {
			SoftDevicePersistencyManager.putObject(deviceId, 
		                            SoftDevicePersistencyManager.SD_STATE_KEY,
		                                    cachedStateTree);
			fireDeviceChanged(SoftDeviceChangeListener.SD_STATE_CHANGED);
		}
	}

	private void persistCoreData()
	{
		// TODO: Should implement checks to see whether this is really needed
		SoftDevicePersistencyManager.putObject(deviceId, 
                                   SoftDevicePersistencyManager.SD_CORE_KEY,
		                                  this);
	}
	
	private void loadSettingData()
	{
		if (null == cachedSettingTree) {
			cachedSettingTree = (KvpNode)SoftDevicePersistencyManager.getObject(deviceId, 
					                  SoftDevicePersistencyManager.SD_SETTINGS_KEY);
		}
	}
	
	private void loadStateData()
	{
		if (null == cachedStateTree) {
			cachedStateTree = (KvpNode)SoftDevicePersistencyManager.getObject(deviceId, 
					                  SoftDevicePersistencyManager.SD_STATE_KEY);
		}
	}

	private void fireDeviceChanged(int type)
	{
		synchronized(changeListeners) {
			Iterator iter = changeListeners.iterator();
			while (iter.hasNext()) {
				SoftDeviceChangeListener listener = (SoftDeviceChangeListener)iter.next();
				// Listeners run while the list lock is held and on the caller's thread, which
				// usually also holds the device monitor. A slow listener therefore blocks both.
				listener.softDeviceChanged(this, type);
			}
		}
	}

	private void markSoftAttributes(KvpNode settings)
	{
		KvpNode group;
		for (int i = 0; i < softAttrGroups.length; i++) {
			// Only these top-level groups are marked. Nested alarm settings elsewhere are not
			// matched.
			group = settings.getChild(softAttrGroups[i]);
			if (group != null) {
				group.setHiddenAttribute("soft_attr", "1");
			}
		}
	}
	
	private KvpNode getSoftAttributes(KvpNode settings)
	{
		KvpNode group, soft = new KvpNode();
		for (int i = 0; i < softAttrGroups.length; i++) {
			group = settings.getChild(softAttrGroups[i]);
			if (group != null) {
				// The found group objects are added directly without copying. Callers clear the
				// source tree right afterwards, and this relies on clear() leaving the moved nodes
				// intact.
				soft.addChild(group);
			}
		}
		return soft;
	}
	
	private boolean containsOnlySoftAttributes(KvpNode settings)
	{
		KvpNode group;
		ArrayList groups = new ArrayList();
		settings.getChildren(groups);
		Iterator iter = groups.iterator();
		while (iter.hasNext()) {
			group = (KvpNode)iter.next();
			String attr = group.getHiddenAttribute("soft_attr");
			// A node with no soft_attr marker, or with an empty one, makes the whole request count
			// as non-soft. An empty tree counts as only soft.
			if (null == attr || attr.length() == 0) return false;
		}
		return true;
	}
	
	private void validateSoftAttributes(KvpNode inSettings, KvpNode outSettings)
	{
		// Validate and make any corrections to the soft alarm configuration
		// settings not successfully completed by the device.
		AlarmHelper.validateAlarms(inSettings, outSettings);

		// Apply corrected changes
		if (null != cachedSettingTree) {
			KvpNode group = outSettings.getChild("mgmt_server_alarms");
			if (group != null && !group.hasErrors()) {
				// An alarm group that validated without errors is removed so the merge that
				// follows writes it fresh instead of combining it with stale entries.
				cachedSettingTree.removeChild(group.getName());
			}

			group = outSettings.getChild("mgmt_server_alarm_actions");
			if (group != null && !group.hasErrors()) {
				cachedSettingTree.removeChild(group.getName());
			}			
		}
	}
	
	/**
	 * Only this revision tag and these fields are written, so the settings and state trees never
	 * travel with the core object. They are stored under their own keys and reloaded on demand,
	 * and readObject must read them back in the same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeInt(CURRENT_REV);

		out.writeObject(deviceType);
		out.writeObject(deviceVersion);
		out.writeObject(deviceId);
		out.writeBoolean(cachedSettingTreeIsComplete);
		out.writeBoolean(cachedStateTreeIsComplete);
	}

	/**
	 * An unrecognised revision reads no further fields. deviceId, the trees, the adapter and the
	 * queue then stay at their default null, and commandQueue stays null, so submitCommand would
	 * fail on such an object.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		int rev = in.readInt();
		
		// Each serialization revision reads the fields written for it.
		switch (rev) {
			case REV_0001:
				deviceType = (String)in.readObject();
				deviceVersion = (String)in.readObject();
				deviceId = (String)in.readObject();
				cachedSettingTreeIsComplete = in.readBoolean();
				cachedStateTreeIsComplete = in.readBoolean();
	
				// The trees are left null so the first getter call loads them lazily from the
				// persistency store. The queue and flag are rebuilt because transient fields come
				// back as null or false after deserialization, and field initialisers do not run.
				cachedSettingTree = null;
				cachedStateTree = null;
				deviceAdapter = null;
				commandQueue = new LinkedBlockingQueue<DeviceQueueingFuture> (commandQueueCapacity);
				enqueued = new AtomicBoolean(false);
		}
	}

	
	public void submitCommand(DeviceQueueingFuture future) 
	{
		// offer never blocks. On a full queue the command gets error 300, and the future is
		// dropped.
		if(!commandQueue.offer(future))
		{
			//the queue is full!
			future.getDeviceTarget().getCommand().addError(new RciCommandError("", RciCommandError.PROCESSING_ERROR,
	    	                                        1, "Device " + deviceId + " has no available queue space."));
		}
		
	}

	@Override
	public boolean isQueued() 
	{
		return enqueued.get();
	}
	
	@Override
	public void setEnqueued(boolean isEnqueued) 
	{
		enqueued.set(isEnqueued);
		
	}
	
	@Override
	public BlockingQueue<DeviceQueueingFuture> getCommandQueue() 
	{
		return commandQueue;
	}
}
