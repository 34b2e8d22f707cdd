/*
 * Carries out server-side device management requests from RCI commands. Each top-level section of
 * the command's parameters goes to its own handler: create, modify, delete, list devices, read
 * properties, or run commands. Each handler builds a KvpNode result tree and stores it with
 * createResult followed by setResultData. Create, modify and delete share one loop that hands each
 * device node to a mutation strategy. Listing, properties and do_commands first resolve device IDs
 * from explicit ids, groups or the caller's namespace, where the single entry "*" means every
 * device. Failures are reported as "error" nodes with a "desc" child inside the response rather
 * than thrown to the caller.
 */
package com.pelviza.config.core;

import com.pelviza.config.util.Base64;
import com.pelviza.config.util.SystemLog;
import com.pelviza.dms.DeviceConnecter;
import com.pelviza.dms.DeviceDisconnecter;
import com.pelviza.dms.DeviceNotProvisionedException;
import com.pelviza.dms.DeviceRedirecter;
import com.pelviza.dms.FirmwareUpdateException;
import com.pelviza.dms.FirmwareUpdater;
import com.pelviza.dms.SoftDevice;
import com.pelviza.dms.SoftDeviceManager;
import com.pelviza.dms.SoftDeviceProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import net.embr.dp.api.srvint.DeviceLicenseException;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.apisrvint.GroupManager;
import net.embr.dp.apisrvint.GroupManagerException;
import net.embr.dp.db.ConfigDB;
import net.embr.dp.exist.ExistDBPortal;
import net.embr.rm.db.ManagedDeviceOffering;
import net.embr.rm.db.ManagedDeviceOfferingDB;
import net.embr.rm.db.ManagedDeviceOfferingSQLObj;
import net.embr.rm.facade.AddDeviceHookException;
import net.embr.rm.facade.DeviceIdentifier;
import net.embr.rm.facade.DeviceTypeInfo;
import net.embr.rm.facade.DuplicateDeviceException;
import net.embr.rm.facade.PersistenceException;
import net.embr.rm.facade.RelationshipManager;
import net.embr.rm.facade.UnknownDeviceException;
import net.embr.rm.facade.UnknownOfferingException;
import net.embr.rm.utility.HostNameUtils;
import net.embr.util.db.DisplayListManager;
import net.embr.util.db.Table2;

/**
 * Strategy for the server's device sections. Its public entry point, execute, is synchronized, so
 * one instance processes one command at a time. The userNamespace read by the handlers comes from
 * the superclass.
 */
public final class ServerDeviceStrategy extends RCIServerStrategy {

/*
** Constructors
*/
	public ServerDeviceStrategy(String aUserNamespace) {
		// The namespace given here limits what an all-devices request resolves to in
		// assembleDeviceIDList: an empty namespace means every device, otherwise the members of
		// the group with that name.
		super(aUserNamespace);
	}
	
/*
** Public Methods
*/

	/*
	** Interface composite
	*/
	
	public synchronized void execute(RciCommand aCommand) {
		// Sections are gathered into a HashSet, so they are handled in no defined order. Every
		// handler calls createResult and setResultData on the same command in that order.
		HashSet aChildren = new HashSet();
		aCommand.getParameters().getChildren(aChildren);
		Iterator i = aChildren.iterator();
		while (i.hasNext()) 
		{
            final KvpNode aNode = (KvpNode)i.next();
			// Dispatch is by exact section name, and any other name goes to doGenericUnrecognized.
			// The casts assume the command is an RciCommandImpl; any other implementation would
			// raise ClassCastException here.
			if ( aNode.getName().equals("create_devices") )
				doCreateDevices( aNode, (RciCommandImpl)aCommand );
			else if (aNode.getName().equals("modify_devices") )
				doModifyDevices( aNode, (RciCommandImpl)aCommand );
			else if (aNode.getName().equals("delete_devices") )
				doDeleteDevices( aNode, (RciCommandImpl)aCommand );
			else if (aNode.getName().equals("get_devices") )
				doGetDevices( aNode, (RciCommandImpl)aCommand );
			else if (aNode.getName().equals("get_properties") )
				doGetProperties( aNode, (RciCommandImpl)aCommand );
			else if (aNode.getName().equals("do_commands") )
				doDoCommands( aNode, (RciCommandImpl)aCommand );
			else
				doGenericUnrecognized( aNode, (RciCommandImpl)aCommand );
		}
	}
	
	/*
	** Response composite to manipulate devices (create/modify/delete)
	*/
	
	private void doCreateDevices(KvpNode aNode, RciCommandImpl aCommand) {
		// true puts DoUpdateDevice in add mode, which requires a device type and registers the
		// device before setting its properties.
		DoGenericDeviceMutation anAddThing = new DoUpdateDevice(true);
		doGenericDeviceMutation(aNode, aCommand, anAddThing);
	}
	
	private void doModifyDevices(KvpNode aNode, RciCommandImpl aCommand) {
		// false puts DoUpdateDevice in modify mode, where a missing hostName property keeps the
		// stored host name.
		DoGenericDeviceMutation aModThing = new DoUpdateDevice(false);
		doGenericDeviceMutation(aNode, aCommand, aModThing);
	}
	
	private void doDeleteDevices(KvpNode aNode, RciCommandImpl aCommand) {
		// Deletion goes through the same per-device loop and only swaps in the removal strategy.
		DoGenericDeviceMutation aModThing = new DoRemoveDevice();
		doGenericDeviceMutation(aNode, aCommand, aModThing);
	}

	/**
	 * A single RelationshipManager serves every device in the request. Each "device" child is
	 * handed to the strategy, and the node it returns is added under a node named after the
	 * request section, for example "create_devices". Because strategies put their failures inside
	 * the returned node, one bad device does not stop the others.
	 */
	private void doGenericDeviceMutation(KvpNode aNode, RciCommandImpl aCommand, DoGenericDeviceMutation aModThing) {
		RelationshipManager aRelation = new RelationshipManager();
		
		// populate the devices
		
		KvpNode aChildNode = new KvpNode();
		// Echoing the section name lets the response mirror the request structure.
		aChildNode.setName(aNode.getName());
		ArrayList aNodes = new ArrayList();
		aNode.getChildren("device", aNodes);
		Iterator i = aNodes.iterator();
		while (i.hasNext()) {
			// DoRemoveDevice returns an unnamed node that wraps its "device" node, while
			// DoUpdateDevice returns the "device" node itself. Both are added here as returned.
			KvpNode aNewChild = aModThing.execute(aRelation, (KvpNode)i.next());
			aChildNode.addChild(aNewChild);
		}
		
		KvpNode aResultNode = new KvpNode();
		aResultNode.addChild(aChildNode);

		// return the results
		
		aCommand.createResult();
		// The finished tree, a root holding the named section node, becomes the command's result
		// data.
		aCommand.setResultData(aResultNode);
	}

	/**
	 * A per-device mutation: it takes one request "device" node and returns the response for it,
	 * with errors embedded as "error" children instead of thrown.
	 */
	private interface DoGenericDeviceMutation
	{
		public KvpNode execute(RelationshipManager aRelation, KvpNode aNode);
	}

	private final class DoRemoveDevice implements DoGenericDeviceMutation
	{
		/**
		 * The steps run in a fixed order: drop the host name from the host name cache, delete the
		 * relationship record, delete ExistDB data, remove group memberships, then disconnect. An
		 * exception in any step skips the steps after it; for example, a PersistenceException from
		 * the delete leaves the ExistDB data and group memberships in place.
		 */
		public synchronized KvpNode execute(RelationshipManager aRelation, KvpNode aNode) {
			// get the device id from the command
			
			String aDevID = aNode.getAttribute("id");
			
			// A missing id becomes "", so the response still carries an id attribute. The lookups
			// below then run with "".
			if ( null == aDevID ) 
				aDevID = "";
			KvpNode aDeviceResultNode = new KvpNode();
			aDeviceResultNode.setName("device");
			aDeviceResultNode.setAttribute("id", aDevID);
			
			// remove the host name, the device and its group memberships
					
			try
			{
				// The host name is read from the device record before that record is deleted on
				// the next step.
				HostNameUtils.removeDeviceHostName(aRelation.getHostName(aRelation.getDID(aDevID)));

				// remove the device
				aRelation.deleteDevicesByRange(aRelation.getDID(aDevID), 1);
				//remove any data from ExistDB for this device.
				ExistDBPortal.deleteDevice(aDevID);

				// The GroupManager is fetched as a named server extension and cast to its type.
				GroupManager aGroupManager = (GroupManager)ServerInfo.getInstance().getExtension("GroupManager");
				aGroupManager.removeDeviceFromGroups(aDevID);
					
				// A disconnect failure is swallowed, so a device that has no live connection is
				// still reported as removed.
				try {
					DeviceDisconnecter disconnecter = new DeviceDisconnecter();
					disconnecter.disconnect(aDevID);
				} catch ( DeviceDisconnecter.DeviceDisconnecterException e ) {
					// ignore, don't die because of this
				}
			}	
			catch ( UnknownDeviceException e ) 
			{
				// Every catch below builds the same shape: an "error" node with id "1" and a
				// "desc" naming the exception type, added to the device node.
				KvpNode aDeviceErrorNode = new KvpNode("error");
				aDeviceErrorNode.setAttribute("id", "1");
				KvpNode aDescNode = new KvpNode("desc");
				aDescNode.setStringValue("UnknownDeviceException: " + e.toString());
				aDeviceErrorNode.addChild(aDescNode);
				aDeviceResultNode.addChild(aDeviceErrorNode);
			}
			catch ( PersistenceException e ) 
			{
				KvpNode aDeviceErrorNode = new KvpNode("error");
				aDeviceErrorNode.setAttribute("id", "1");
				KvpNode aDescNode = new KvpNode("desc");
				aDescNode.setStringValue("PersistenceException: " + e.toString());
				aDeviceErrorNode.addChild(aDescNode);
				aDeviceResultNode.addChild(aDeviceErrorNode);
			}
			catch ( GroupManagerException e )
			{
				KvpNode aDeviceErrorNode = new KvpNode("error");
				aDeviceErrorNode.setAttribute("id", "1");
				KvpNode aDescNode = new KvpNode("desc");
				aDescNode.setStringValue("GroupManagerException: " + e.toString());
				aDeviceErrorNode.addChild(aDescNode);
				aDeviceResultNode.addChild(aDeviceErrorNode);
			}
					
			// The device node is wrapped in an unnamed node before it is returned.
			KvpNode aResultNode = new KvpNode();
			aResultNode.addChild(aDeviceResultNode);
			return aResultNode;
		}
	}

	/**
	 * Adds or modifies one device. The mode is fixed at construction by doAddDevice and decides
	 * whether a type is required, which host name duplicate check runs, and whether the device is
	 * registered or updated.
	 */
	private final class DoUpdateDevice implements DoGenericDeviceMutation
	{
		/**
		 * true selects add behaviour, false selects modify. It is set once in the constructor.
		 */
		boolean doAddDevice = false;
		
		public DoUpdateDevice(boolean isAdd) {
			doAddDevice = isAdd;
		}

		/**
		 * Works in three phases: read the request's properties until the first problem, check the
		 * device id, then, only if no error was recorded, apply the changes and echo the resulting
		 * property values. Any exception during the apply phase becomes the single error node on
		 * the response.
		 */
		public synchronized KvpNode execute(RelationshipManager aRelation, KvpNode aNode) {
			// extract the desired properties
	
			String aDevID = "";
			KvpNode aDeviceErrorNode = null;
			
			String aDeviceType = "";
			String aLastKnownAddress = "";
			String aRestriction = "";
			String aHostName = doAddDevice ? "" : null;   // null on a modify: none given, the stored one stays
	
			// Each "property" child must carry class "server" and one of four known names. The
			// first property that fails ends the loop with break; later properties are not read,
			// and any values already read are never applied because the error blocks the update.
			ArrayList aPropertyValues = new ArrayList();
			aNode.getChildren("property", aPropertyValues);
			Iterator i = aPropertyValues.iterator();
			while (i.hasNext()) {
				KvpNode aPropertyValue = (KvpNode)i.next();
	
				// get the class of the property
	
				String aClass = aPropertyValue.getAttribute("class");
	
				// get the name of the property
	
				String aPropertyName = aPropertyValue.getAttribute("name_attr");
	
				// get the desired values if they exist - string, integer
	
				KvpNode aStringValue = aPropertyValue.getChild("string");
				// Only "restriction" reads the "integer" child. The other three names read the
				// "string" child, and a missing child of the expected kind is an error.
				KvpNode aIntegerValue = aPropertyValue.getChild("integer");
	
				// class must be "server"
	
				if (null == aClass) {
					// A missing class is checked first, so a property with neither class nor name
					// reports only the missing class.
					aDeviceErrorNode = new KvpNode("error");
					aDeviceErrorNode.setAttribute("id", "1");
					KvpNode aDescNode = new KvpNode("desc");
					aDescNode.setStringValue("PropertyClassNotSpecifiedException.");
					aDeviceErrorNode.addChild(aDescNode);
					break;
				}
				else if (null == aPropertyName) {
					aDeviceErrorNode = new KvpNode("error");
					aDeviceErrorNode.setAttribute("id", "1");
					KvpNode aDescNode = new KvpNode("desc");
					aDescNode.setStringValue("PropertyNameNotSpecifiedException: class: " + aClass);
					aDeviceErrorNode.addChild(aDescNode);
					break;
				}
				else if (!aClass.equals("server")) {
					aDeviceErrorNode = new KvpNode("error");
					aDeviceErrorNode.setAttribute("id", "1");
					KvpNode aDescNode = new KvpNode("desc");
					aDescNode.setStringValue("PropertyClassNotSupportedException: class: " + aClass);
					aDeviceErrorNode.addChild(aDescNode);
					break;
				}
				else if (aPropertyName.equals("deviceTypeName")) {
					if (null != aStringValue)
						aDeviceType = aStringValue.getStringValue();
					else {
						aDeviceErrorNode = new KvpNode("error");
						aDeviceErrorNode.setAttribute("id", "1");
						KvpNode aDescNode = new KvpNode("desc");
						aDescNode.setStringValue("PropertyStringValueMissingException: class: " + aClass + ", name: " + aPropertyName);
						aDeviceErrorNode.addChild(aDescNode);
						break;
					}
				}
				else if (aPropertyName.equals("lastKnownAddress")) {
					if (null != aStringValue)
						aLastKnownAddress = aStringValue.getStringValue();
					else {
						aDeviceErrorNode = new KvpNode("error");
						aDeviceErrorNode.setAttribute("id", "1");
						KvpNode aDescNode = new KvpNode("desc");
						aDescNode.setStringValue("PropertyStringValueMissingException: class: " + aClass + ", name: " + aPropertyName);
						aDeviceErrorNode.addChild(aDescNode);
						break;
					}
				}
				else if (aPropertyName.equals("restriction")) {
					// The restriction is kept as the text of the integer node. Later, "0"
					// unrestricts, any other non-empty text restricts, and "" changes nothing.
					if (null != aIntegerValue)
						aRestriction = aIntegerValue.getStringValue();
					else {
						aDeviceErrorNode = new KvpNode("error");
						aDeviceErrorNode.setAttribute("id", "1");
						KvpNode aDescNode = new KvpNode("desc");
						aDescNode.setStringValue("PropertyIntegerValueMissingException: class: " + aClass + ", name: " + aPropertyName);
						aDeviceErrorNode.addChild(aDescNode);
						break;
					}
				}
				else if (aPropertyName.equals("hostName")) {
					if (null != aStringValue)
						aHostName = aStringValue.getStringValue();
					else {
						aDeviceErrorNode = new KvpNode("error");
						aDeviceErrorNode.setAttribute("id", "1");
						KvpNode aDescNode = new KvpNode("desc");
						aDescNode.setStringValue("PropertyStringValueMissingException: class: " + aClass + ", name: " + aPropertyName);
						aDeviceErrorNode.addChild(aDescNode);
						break;
					}		
				}
				else {
					// Any name other than the four handled above is rejected, which stops
					// processing of this device.
					aDeviceErrorNode = new KvpNode("error");
					aDeviceErrorNode.setAttribute("id", "1");
					KvpNode aDescNode = new KvpNode("desc");
					aDescNode.setStringValue("PropertyNameNotRecognizedException: class: " + aClass + ", name: " + aPropertyName);
					aDeviceErrorNode.addChild(aDescNode);
					break;
				}
			}
	
			// get the device id
				
			aDevID = aNode.getAttribute("id");
			// The id check runs after the property loop and replaces any property error. For
			// example, a request with no id and an unknown property reports only
			// DeviceIdNotSpecifiedException.
			if ( null == aDevID ) 
			{
				aDevID = "";
				aDeviceErrorNode = new KvpNode("error");
				aDeviceErrorNode.setAttribute("id", "1");
				KvpNode aDescNode = new KvpNode("desc");
				aDescNode.setStringValue("DeviceIdNotSpecifiedException.");
				aDeviceErrorNode.addChild(aDescNode);
			}
					
			KvpNode aDeviceResultNode = new KvpNode();
			aDeviceResultNode.setName("device");
			aDeviceResultNode.setAttribute("id", aDevID);
	
			// Changes are applied only when parsing found no error, so a rejected request never
			// writes anything.
			if ( null == aDeviceErrorNode ) 
			{
				DeviceIdentifier aDID = aRelation.getDID(aDevID);
				try 
				{		
					// The exception thrown here is caught by the catch-all below, so the response
					// reads "Exception: " followed by the exception text.
					if (doAddDevice && "".equals(aDeviceType))
						throw new DeviceTypeNotSpecifiedException("Device type not specified for new device.");
						
					// In add mode oldHostName stays "", and that value is later passed to
					// removeDeviceHostName.
					String oldHostName = "";
					boolean isDuplicateHostName = false;
					// If the add operation is performed make sure the host name
					// does not already exist in the cache.
					if (doAddDevice) {
						// In add mode the given host name is checked for duplicates as it is,
						// including "" when no host name was sent.
						isDuplicateHostName = HostNameUtils.isDuplicate(aHostName);
					} else {
						// Get the original host name so if it is a modification
						// we can remove the old one from the cache.
						oldHostName = aRelation.getHostName(aDID);
						// In modify mode a missing host name means keep the stored one. For
						// example, with "pump-7" stored and no hostName property, the host name
						// stays "pump-7", equals the old one, and is not checked for duplicates.
						// Sending "pump-8" while another device uses it makes isDuplicate true.
						// Sending "" skips the check and stores an empty host name.
						if (null == aHostName)
							aHostName = oldHostName;
						if (!"".equals(aHostName) && !oldHostName.equals(aHostName)) {
							isDuplicateHostName = HostNameUtils.isDuplicate(aHostName);
						} 
					}
					// Only perform the modification operation if the host name
					// is not already in use.
					if (!isDuplicateHostName) 
					{
						
						// A new device is registered under the "DeviceManagement" offering and
						// then added to ExistDB. Both run before any property is set.
						if (doAddDevice) {
							aRelation.addNewDevice(new DeviceTypeInfo(aDeviceType), aDID, "DeviceManagement");
							ExistDBPortal.addDevice(aDID);
						}
						else {
							// In modify mode the type is written only when one was given and it
							// differs from the stored type.
							if (!"".equals(aDeviceType)) {
								String existingDeviceType = aRelation.getDeviceType(aDID);
								if ( existingDeviceType.equals(aDeviceType) != true )
									aRelation.setDeviceTypeByRange(aDID, 1, aDeviceType);
							}
						}
						
						// The echoed type is the requested value, so a modify without
						// deviceTypeName echoes "" rather than the stored type.
						KvpNode aPropertyNode = new KvpNode("property");
						aPropertyNode.setAttribute("class", "server");
						aPropertyNode.setAttribute("name_attr", "deviceTypeName");
						KvpNode aTheStringValue = new KvpNode("string");
						aTheStringValue.setStringValue(aDeviceType);
						aPropertyNode.addChild(aTheStringValue);
						aDeviceResultNode.addChild(aPropertyNode);
						
						// For example, "1" or "5" restricts the device, "0" unrestricts it, and ""
						// leaves it unchanged. Each call covers a range of one, just this device.
						if ("".equals(aRestriction) != true) {
							if ("0".equals(aRestriction) != true)
								aRelation.restrictDevicesByRange(aDID, 1);
							else
								aRelation.unrestrictDevicesByRange(aDID, 1);
						}
			
						aPropertyNode = new KvpNode("property");
						aPropertyNode.setAttribute("class", "server");
						aPropertyNode.setAttribute("name_attr", "restriction");
						KvpNode aTheIntegerValue = new KvpNode("integer");
						aTheIntegerValue.setStringValue(aRestriction);
						aPropertyNode.addChild(aTheIntegerValue);
						aDeviceResultNode.addChild(aPropertyNode);
			
						// The last known address is written only when one was given and it differs
						// from the stored value.
						if ("".equals(aLastKnownAddress) != true) {
							String existingLastKnownAddress = aRelation.getLastKnownAddress(aDID);
							if (existingLastKnownAddress.equals(aLastKnownAddress) != true)
								aRelation.setLastKnownAddress(aDID, aLastKnownAddress);
						}
			
						aPropertyNode = new KvpNode("property");
						aPropertyNode.setAttribute("class", "server");
						aPropertyNode.setAttribute("name_attr", "lastKnownAddress");
						aTheStringValue = new KvpNode("string");
						aTheStringValue.setStringValue(aLastKnownAddress);
						aPropertyNode.addChild(aTheStringValue);
						aDeviceResultNode.addChild(aPropertyNode);
						
						// The host name is stored even when it did not change. This is reached
						// only after the duplicate check passed.
						aRelation.setHostName(aDID, aHostName);
						
						// At this point we know the modification occured
						HostNameUtils.removeDeviceHostName(oldHostName);
						// The cache is updated by removing the old name and adding the new one
						// under the device identifier's string form. A modify that keeps the same
						// name removes it and adds it back.
						HostNameUtils.addDeviceHostName(aDID.toString(), aHostName);
						
						aPropertyNode = new KvpNode("property");
						aPropertyNode.setAttribute("class", "server");
						aPropertyNode.setAttribute("name_attr", "hostName");
						aTheStringValue = new KvpNode("string");
						aTheStringValue.setStringValue(aHostName);
						aPropertyNode.addChild(aTheStringValue);
						aDeviceResultNode.addChild(aPropertyNode);
						
					} else {
						// The duplicate check runs before every write in this block, so a
						// duplicate leaves the device untouched. This exception is caught by the
						// catch-all, and the response reads "Exception: " followed by its text.
						throw new DuplicateHostNameException("Host Name " + aHostName + " is already being used.");
					}
					
				} 
				catch ( AddDeviceHookException e ) 
				{
					// Each catch replaces aDeviceErrorNode with an "error" node with id "1" and a
					// "desc" naming the failure. The node is attached after the try.
					aDeviceErrorNode = new KvpNode("error");
					aDeviceErrorNode.setAttribute("id", "1");
					KvpNode aDescNode = new KvpNode("desc");
					aDescNode.setStringValue("AddDeviceHookException: " + e.toString());
					aDeviceErrorNode.addChild(aDescNode);				
				}
				catch ( UnknownDeviceException e ) 
				{
					aDeviceErrorNode = new KvpNode("error");
					aDeviceErrorNode.setAttribute("id", "1");
					KvpNode aDescNode = new KvpNode("desc");
					aDescNode.setStringValue("UnknownDeviceException: " + e.toString());
					aDeviceErrorNode.addChild(aDescNode);				
				}
				catch ( UnknownOfferingException e ) 
				{
					aDeviceErrorNode = new KvpNode("error");
					aDeviceErrorNode.setAttribute("id", "1");
					KvpNode aDescNode = new KvpNode("desc");
					aDescNode.setStringValue("UnknownOfferingException: " + e.toString());
					aDeviceErrorNode.addChild(aDescNode);				
				}
				catch (DuplicateDeviceException e) {
					aDeviceErrorNode = new KvpNode("error");
					aDeviceErrorNode.setAttribute("id", "1");
					KvpNode aDescNode = new KvpNode("desc");
					// The exception message is used as the device name in the description text.
					aDescNode.setStringValue("Device " + e.getMessage() + " already exists");
					aDeviceErrorNode.addChild(aDescNode);
				}
				catch ( PersistenceException e ) 
				{
					aDeviceErrorNode = new KvpNode("error");
					aDeviceErrorNode.setAttribute("id", "1");
					KvpNode aDescNode = new KvpNode("desc");
					aDescNode.setStringValue("PersistenceException: " + e.toString());
					aDeviceErrorNode.addChild(aDescNode);				
				}
				catch(DeviceLicenseException e)
				{
					aDeviceErrorNode = new KvpNode("error");
					aDeviceErrorNode.setAttribute("id", "1");
					KvpNode aDescNode = new KvpNode("desc");
					aDescNode.setStringValue("No available license for device " + e.getMessage());
					aDeviceErrorNode.addChild(aDescNode);																	
				}
				catch ( Exception e ) 
				{
					// The catch-all also receives this class's own DeviceTypeNotSpecifiedException
					// and DuplicateHostNameException.
					aDeviceErrorNode = new KvpNode("error");
					aDeviceErrorNode.setAttribute("id", "1");
					KvpNode aDescNode = new KvpNode("desc");
					aDescNode.setStringValue("Exception: " + e.toString());
					aDeviceErrorNode.addChild(aDescNode);				
				}
			}
					
			// The error is added after any property echoes already added, so a failure partway
			// through yields some properties followed by the error.
			if (null != aDeviceErrorNode)
				aDeviceResultNode.addChild(aDeviceErrorNode);
			
			return aDeviceResultNode;
		}
	}

	/**
	 * Thrown when an add request has no device type. It is raised and caught inside
	 * DoUpdateDevice.
	 */
	public class DeviceTypeNotSpecifiedException extends Exception {

		public DeviceTypeNotSpecifiedException(String error) {
			super(error);
		}

	}
	
	/**
	 * Thrown when a requested host name is already in use. It is caught by the catch-all in
	 * DoUpdateDevice.
	 */
	public class DuplicateHostNameException extends Exception {
		
		public DuplicateHostNameException(String error) {
			super(error);
		}
		
	}

	/*
	** Response composite to return device list
	*/
			
	private void doGetDevices(KvpNode aNode, RciCommandImpl aCommand) {
		// The request node's content is not read. A null device list makes assembleDeviceIDList
		// resolve the whole namespace, which is every offering when the namespace is "" and
		// otherwise the namespace group's provisioned members.
		KvpNode aDevicesNode = new KvpNode();
		aDevicesNode.setName("get_devices");
		KvpNode aErrorNode = new KvpNode();
		List<String> deviceIDList = assembleDeviceIDList(null, true, userNamespace, aErrorNode);
		// Ids with no managed device offering are dropped, so only registered devices are listed.
		List<ManagedDeviceOffering> aList = getManagedDeviceOfferings(deviceIDList);		
		Iterator i = aList.iterator();		
		while (i.hasNext()) {
			KvpNode aDeviceNode = new KvpNode();
			aDeviceNode.setName("device");
			ManagedDeviceOffering aDevice = (ManagedDeviceOffering)i.next();
			aDeviceNode.setAttribute("id", aDevice.getDeviceID());
			aDevicesNode.addChild(aDeviceNode);
		}

		KvpNode aResultNode = new KvpNode();
		aResultNode.addChild(aDevicesNode);

		// return the results
		
		aCommand.createResult();
		aCommand.setResultData(aResultNode);
	}
	
	/*
	** Response composite to return device properties
	*/
			
	private void doGetProperties(KvpNode aNode, RciCommandImpl aCommand) {
		// Targets come from the "devices" child, and with none given the request means all devices
		// in the namespace. Errors from resolving the ids are gathered in aErrorNode and appended
		// after the device nodes.
		KvpNode aErrorNode = new KvpNode();
		List<String> deviceIDList = assembleDeviceIDList(aNode.getChild("devices"), true, userNamespace, aErrorNode);
		KvpNode aDevicesNode = new KvpNode();
		aDevicesNode.setName("get_properties");
		
		SoftDeviceManager aSoftDeviceManager = SoftDeviceManager.getInstance();
		HashMap aMap = null;

		// The "*" sentinel asks SoftDeviceManager for every device's properties. Otherwise only
		// the listed ids are requested.
		if (isAllDevices(deviceIDList))
			aMap = aSoftDeviceManager.getProperties();
		else
			aMap = aSoftDeviceManager.getProperties(deviceIDList);

		Set aSet = aMap.keySet();
		PropertyNodeFormatter aFormatter = new PropertyNodeFormatter();
		// One name list is reused and cleared for each device, so each device node gets only its
		// own property names.
		ArrayList aNames = new ArrayList();
		Iterator i = aSet.iterator();
		while (i.hasNext()) {
			KvpNode aDeviceNode = new KvpNode();
			aDeviceNode.setName("device");

			String aDeviceID = (String)i.next();
			aDeviceNode.setAttribute("id", aDeviceID);

			SoftDeviceProperties aProps = (SoftDeviceProperties)aMap.get(aDeviceID);
			aNames.clear();
			aProps.getPropertyNames(aNames);
			Iterator j = aNames.iterator();
			while (j.hasNext()) {
				String aName = (String)j.next();
				KvpNode aPropertyNode = aFormatter.makeNode(aName, aProps.getProperty(aName));
				aDeviceNode.addChild(aPropertyNode);
			}
			
			aDevicesNode.addChild(aDeviceNode);
		}
		// Resolution errors, such as a device entry with no id or an unknown group, end up in the
		// same "get_properties" section as the results.
		aDevicesNode.mergeChild(aErrorNode);

		KvpNode aResultNode = new KvpNode();
		aResultNode.addChild(aDevicesNode);

		// return the results
		
		aCommand.createResult();
		aCommand.setResultData(aResultNode);
	}
	
	/*
	** Response composite to return appended command responses
	*/
			
	private void doDoCommands(KvpNode aNode, RciCommandImpl aCommand) {
		/*
		** Get the device id list into a device id list
		*/
        
		KvpNode aErrorNode = new KvpNode();
		// Resolves the targets, including group members, to managed device offerings. The
		// request's commands then run either once per device or once across all devices, depending
		// on each command's aggregate attribute.
		List<String> deviceIDList = assembleDeviceIDList(aNode.getChild("devices"), true, userNamespace, aErrorNode);
        
		/*
		** Get the managed device offerings
		*/
        
		List<ManagedDeviceOffering> aMDOList = getManagedDeviceOfferings(deviceIDList);
        
		/*
		** Construct the responses
		*/
		
		KvpNode aCommandsIn = aNode.getChild("commands");
		// A missing "commands" element is recorded as an error and replaced by an empty one. No
		// commands then run, and no verbose attribute is present.
		if (null == aCommandsIn) {
			aErrorNode.addError(new RciCommandError("", 1, 1, "CommandsNotSpecifiedException."));
			aCommandsIn = new KvpNode("commands");
		}
		ArrayList commandInList = new ArrayList();
		aCommandsIn.getChildren(commandInList);
		
		KvpNode aCommandsOut = new KvpNode();
		aCommandsOut.setName("do_commands");

		ArrayList aggregateCommandList = new ArrayList();
		ArrayList individualCommandList = new ArrayList();
		
		Iterator it = commandInList.iterator();
		while (it.hasNext()) {
			KvpNode aCommandIn = (KvpNode)it.next();
			String aAggregate = aCommandIn.getAttribute("aggregate");
			// Only the exact text "true" marks a command as aggregate. Any other value, or none,
			// runs it per device.
			if ((null != aAggregate) && "true".equals(aAggregate))
				aggregateCommandList.add(aCommandIn);
			else
				individualCommandList.add(aCommandIn);
		}

		// Individual commands run for every device and every command. Each run gets a one-element
		// device list, so every response belongs to a single device.
		if (0 < individualCommandList.size()) {
			Iterator i = aMDOList.iterator();
			while (i.hasNext()) {
				ManagedDeviceOffering aMDO = (ManagedDeviceOffering)i.next();
				it = individualCommandList.iterator();
				while (it.hasNext()) {
					KvpNode anInPropNode = (KvpNode)it.next();
			        // remove the aggregate attribute
                    KvpNode anInPropCopy = (KvpNode)anInPropNode.copy(false);
		            // The copy has no children and no aggregate attribute. processCommand fills it
		            // with successful output, and it becomes the response element only if it
		            // changed.
		            anInPropCopy.removeAttribute("aggregate");
                    
					KvpNode aResultNode = new KvpNode();
					ArrayList aList = new ArrayList(1);
					aList.add(aMDO);
					// processCommand puts successful output into the copy and per-device errors
					// into aResultNode.
					processCommand(aList, anInPropNode, anInPropCopy, aResultNode);
                    KvpNode aDeviceResponseNode = new KvpNode();
                    
					// Successful output is wrapped in a "device" node carrying the device id.
					if (anInPropCopy.hasChanged()) {
						KvpNode aDeviceNode = new KvpNode();
						aDeviceNode.setName("device");
						aDeviceNode.setAttribute("id", aMDO.getDeviceID());
						aDeviceNode.addChild(anInPropCopy);
						aDeviceResponseNode.addChild(aDeviceNode);
					}

					// When both output and errors exist, they are merged into one node. When there
					// are only errors, the error tree is used directly.
					if (aResultNode.hasChanged()) {
                        if (anInPropCopy.hasChanged()) {
                            aDeviceResponseNode.merge(aResultNode);
                        }
                        else
                            aDeviceResponseNode = aResultNode;
                        
					}

                    if (anInPropCopy.hasChanged() || aResultNode.hasChanged()) {
                        // The response is added keyed on the id attribute. Nothing is added when
                        // the command produced neither output nor errors.
                        aCommandsOut.addChildrenOnAttribute(aDeviceResponseNode, "id");
                    }
				}
			}
		}
		// Each aggregate command runs once over the whole device list. Successful output goes
		// under one shared "devices" node, and per-device errors go into the section keyed on id.
		if (0 < aggregateCommandList.size()) {
			KvpNode aDevicesNode = new KvpNode();
			aDevicesNode.setName("devices");
            // Clearing the flag here means hasChanged below reflects only the command outputs
            // added in this loop, so an empty "devices" node is not emitted.
            aDevicesNode.resetChanged();
			it = aggregateCommandList.iterator();
			while (it.hasNext()) {
				KvpNode anInPropNode = (KvpNode)it.next();
                
                // remove the aggregate attribute
                KvpNode anInPropCopy = (KvpNode)anInPropNode.copy(false);
		        anInPropCopy.removeAttribute("aggregate");

				KvpNode aResultNode = new KvpNode();
                
				processCommand(aMDOList, anInPropNode, anInPropCopy, aResultNode);
                
				if (anInPropCopy.hasChanged())
					aDevicesNode.addChild(anInPropCopy);

				if (aResultNode.hasChanged()) {
					aCommandsOut.addChildrenOnAttribute(aResultNode, "id");
				}
			}
			if (aDevicesNode.hasChanged())
				aCommandsOut.addChild(aDevicesNode);
		}

        // With verbose="true", every resolved device gets an empty "device" node keyed on id, so
        // devices that produced nothing still appear in the response.
        String aVerboseResponse = aCommandsIn.getAttribute("verbose");
        if ((null != aVerboseResponse) && "true".equals(aVerboseResponse))
        {
            Iterator i = aMDOList.iterator();
            while (i.hasNext()) {
			    ManagedDeviceOffering aMDO = (ManagedDeviceOffering)i.next();
		        KvpNode aDeviceNode = new KvpNode("device");
			    aDeviceNode.setAttribute("id", aMDO.getDeviceID());
			    KvpNode aDeviceWrap = new KvpNode();
			    aDeviceWrap.addChild(aDeviceNode);
			    aCommandsOut.addChildrenOnAttribute(aDeviceWrap, "id");
            }   
        }
		// Errors from id resolution and a missing commands element are added last.
		aCommandsOut.mergeChild(aErrorNode);
				
		KvpNode aResultNode = new KvpNode();
		aResultNode.addChild(aCommandsOut);

        // return the results
        
        aCommand.createResult();
		aCommand.setResultData(aResultNode);
	}

	/**
	 * Known device command names are wrapped in an RciCommand and sent to each device's soft
	 * device. Any other name is treated as a server-side command run against the device id list.
	 * Output goes into anOutPropNode, and errors go into aResultNode through processCommandError.
	 */
	private void processCommand(List aMDOList, KvpNode anInPropNode, KvpNode anOutPropNode, KvpNode aResultNode) {
        //create RciCommand object
		RciCommand aRciCommand = null;
		String aCommandName = anInPropNode.getName();
		if (aCommandName.equals("query_setting"))
			aRciCommand = new RCIDeviceQuerySettingCommand(anInPropNode);
		else if (aCommandName.equals("set_setting"))
			aRciCommand = new RCIDeviceSetSettingCommand(anInPropNode);
		else if (aCommandName.equals("query_state"))
			aRciCommand = new RCIDeviceQueryStateCommand(anInPropNode);
		else if (aCommandName.equals("set_state"))
			aRciCommand = new RCIDeviceSetStateCommand(anInPropNode);
		else if (aCommandName.equals("reboot"))
			aRciCommand = new RCIDeviceRebootCommand();
		else if (aCommandName.equals("set_factory_default"))
			aRciCommand = new RCIDeviceSetFactoryDefaultCommand(anInPropNode);
		else if (aCommandName.equals("rci_backup"))
			aRciCommand = new RCIDeviceBackupCommand();
		else if (aCommandName.equals("rci_restore"))
			aRciCommand = new RCIDeviceRestoreCommand();
		else if (aCommandName.equals("do_command"))
			aRciCommand = new RCIDeviceDoCommand(anInPropNode);

        // The same RciCommand object is sent to every device in the list, and its result is read
        // after each device.
        if(null != aRciCommand)
        {
            //it is a command that needs to go to the EOS device
			int aSuccessCount = 0;			
			//if it is aggregate, the result will be the intersection
			
			KvpNode anAggregateNode = new KvpNode();
			Iterator i = aMDOList.iterator();
			while (i.hasNext()) {
				//check the device.
				ManagedDeviceOffering aMDO = (ManagedDeviceOffering)i.next();
				try
				{
					//get the device SoftDevice from SoftDeviceManager, or let it handle device not provisioned exception.
					SoftDeviceManager aSoftDeviceManager = SoftDeviceManager.getInstance();
					// A device that is not provisioned raises DeviceNotProvisionedException here,
					// which is reported as error 302.
					SoftDevice aSoftDevice = aSoftDeviceManager.getSoftDevice(aMDO.getDeviceID());
					
				    //execute the command
				    SystemLog.debug("Sending " + aRciCommand.getName() + " command to soft device " + 
									aSoftDevice.getDeviceId());
				    aSoftDevice.doCommand(aRciCommand);
				}
				catch(DeviceNotProvisionedException e)
				{
					//report the device as not provisioned
				    aRciCommand.addError(new RciCommandError("", 302, 1, "Device not provisioned"));
				}
				catch(Exception e)
				{
					//internal processing exception.
					//need to add an log the error and pass it by the user.
					aRciCommand.addProcessingError(e);
				}
				//get result
				RciCommandResultImpl aResult = (RciCommandResultImpl)aRciCommand.getResult();
				// A device whose result has errors is reported under its own id and left out of
				// the aggregate.
				if(true == aResult.hasErrors())
				{
					processCommandError(aResultNode, anInPropNode, aResult.getErrorData(), aResult.getResultData(), 
										aMDO.getDeviceID());
				}
				else
				{
					// outstanding-intersection : record the number of results
					if ( 1 < ++aSuccessCount )
					{
						// The first success seeds the aggregate by merge, and each later success
						// is intersected into it. For an aggregate command over three devices, the
						// output keeps only what intersect retains across all three successful
						// results. An individual command has one device, so only the merge path
						// runs.
						anAggregateNode.intersect(aResult.getResultData());
					}
					else
					{
						KvpNode aSourceNode = aResult.getResultData();
						// The true flag passed to merge here is also passed to mergeChildrenFrom
						// when the aggregate is copied out.
						anAggregateNode.merge(aSourceNode, true);
					}
				}
			}
			// outstanding-intersection : clean up the result
			anOutPropNode.mergeChildrenFrom(anAggregateNode, true);

			// save the 'changed' condition
			anOutPropNode.setChanged();
        }
		else { 	// server-side commands
            // Server-side commands act on the whole id list in one call. Their helpers return how
            // many devices succeeded.
            ArrayList aDeviceIDList = new ArrayList(aMDOList.size());
            
            Iterator i = aMDOList.iterator();
            while (i.hasNext()) {
                aDeviceIDList.add(((ManagedDeviceOffering)i.next()).getDeviceID());
            }
            
			if (aCommandName.equals("disconnect") ) {
				try {
					DeviceDisconnecter disconnecter = new DeviceDisconnecter();
					// For example, with 5 ids and 3 disconnected, the response gets successes="3"
					// and failures="2".
					int disconnected = disconnecter.disconnect(aDeviceIDList);
					anOutPropNode.setAttribute("successes", String.valueOf(disconnected));
					anOutPropNode.setAttribute("failures", String.valueOf(aDeviceIDList.size() - disconnected));
					anOutPropNode.setChanged();
				} catch (DeviceDisconnecter.DeviceDisconnecterException e) {
					// Server-side errors carry no device id, so processCommandError files them
					// under a "devices" node.
					processCommandError(aResultNode, anInPropNode, new RciCommandResultImpl(null, e).getErrorData(), null, null); 
				} catch (Exception e) {
					processCommandError(aResultNode, anInPropNode, new RciCommandResultImpl(null, e).getErrorData(), null, null); 
				}
			} else if ( aCommandName.equals("redirect") ) {
				try {
					String redirectUrl = anInPropNode.getAttribute("dest_url");
					// With no dest_url nothing is done and the copy is not marked changed, so the
					// command produces no response.
					if ( null != redirectUrl ) {
						DeviceRedirecter redirecter = new DeviceRedirecter();
						int redirected = redirecter.redirect(aDeviceIDList, redirectUrl);
						anOutPropNode.setAttribute("successes", String.valueOf(redirected));
						anOutPropNode.setAttribute("failures", String.valueOf(aDeviceIDList.size() - redirected));
						anOutPropNode.setChanged();
					}
				} catch (DeviceRedirecter.DeviceRedirecterException e) {
					processCommandError(aResultNode, anInPropNode, new RciCommandResultImpl(null, e).getErrorData(), null, null); 
				} catch (Exception e) {
					processCommandError(aResultNode, anInPropNode, new RciCommandResultImpl(null, e).getErrorData(), null, null); 
				}
			} else if ( aCommandName.equals("connect") ) {
				try {
					DeviceConnecter connecter = new DeviceConnecter();
					int connected = connecter.connect(aDeviceIDList);
					// successes and failures
					anOutPropNode.setAttribute("successes", String.valueOf(connected));
					anOutPropNode.setAttribute("failures", String.valueOf(aDeviceIDList.size() - connected));
					// add the error to the response
					if ( connected != aDeviceIDList.size() ) {
						// Partial success adds one processing error listing all of the connecter's
						// errors, next to the counts.
						anOutPropNode.addChild((new RciCommandError("", RciCommandError.PROCESSING_ERROR, 1, connecter.getAllErrors())).toNode());
					}
					anOutPropNode.setChanged();
				} catch( DeviceConnecter.DeviceConnecterException e ) {
					processCommandError(aResultNode, anInPropNode, new RciCommandResultImpl(null, e).getErrorData(), null, null); 
				} catch (Exception e) {
					processCommandError(aResultNode, anInPropNode, new RciCommandResultImpl(null, e).getErrorData(), null, null); 
				}
			} else if ( aCommandName.equals("load_firmware") ) {
				try {
					// Without an "image" child nothing is loaded and no response is produced.
					KvpNode anImageNode = anInPropNode.getChild("image");
					if (null != anImageNode) {
						String aSize = anImageNode.getAttribute("size");
						String aChecksum = anImageNode.getAttribute("checksum");
						// The image travels as Base64 text and is decoded to raw bytes before it
						// is checked.
						byte[] aData = Base64.decode(anImageNode.getStringValue());
						

						int size = aData.length;
						
						// The CRC32 of the decoded bytes must equal the checksum attribute read as
						// a decimal long. A missing or non-numeric size or checksum makes parseInt
						// or parseLong throw NumberFormatException, which the catch-all reports.
						CRC32 crc32 = new CRC32();
						crc32.reset();
						crc32.update(aData);
						long cksum = crc32.getValue();
						
						int anExpectedSize = Integer.parseInt(aSize);
						long anExpectedChecksum = Long.parseLong(aChecksum);
						// An empty image is rejected even when size "0" and checksum "0" both
						// match, the CRC32 of zero bytes being 0.
						if ( (size == anExpectedSize) && (cksum == anExpectedChecksum) && (aData.length > 0) ) {
							// The image content is good do the firmware load and get result.
							FirmwareUpdater aFwUpdate = new FirmwareUpdater();
							// The updater returns the number of devices that loaded the image,
							// which feeds the success and failure counts.
							int aLoadCount = aFwUpdate.updateEOS(aDeviceIDList, aData);
							// add the # of successes/ failure to the node
							anOutPropNode.setAttribute("successes", String.valueOf(aLoadCount));
							anOutPropNode.setAttribute("failures", String.valueOf(aDeviceIDList.size() - aLoadCount));
							anOutPropNode.setChanged();
						} else {
							// The app sent a bad image or no image for some reason.
							// throw an exception and get out.
							throw new Exception("Image is invalid, corrupted, or missing");
						}
					}
				} catch (FirmwareUpdateException e) {
					processCommandError(aResultNode, anInPropNode, new RciCommandResultImpl(null, e).getErrorData(), null, null); 
				} catch (Exception e) {
					processCommandError(aResultNode, anInPropNode, new RciCommandResultImpl(null, e).getErrorData(), null, null); 
				}
			}
			else {
				// An unknown name becomes an error filed under "devices", since it has no device
				// id.
				KvpNode anErrorNode = new KvpNode("error");
				anErrorNode.setAttribute("id", "1");
				KvpNode aDescNode = new KvpNode("desc");
				aDescNode.setStringValue("CommandNotRecognizedException.");
				anErrorNode.addChild(aDescNode);				
				processCommandError(aResultNode, anInPropNode, anErrorNode, null, null);
			}
		}
	}
	
	/**
	 * Builds an error entry shaped like the request command: a copy of the command without
	 * children or aggregate attribute, holding the error contents and any partial result. It is
	 * filed under the device id when one is given, otherwise under "devices". The results node is
	 * then marked changed so callers include it.
	 */
	private void processCommandError(KvpNode aResultsNode, KvpNode anInPropNode, KvpNode aContentsNode, KvpNode aResultNode, String aDeviceID) {
		// Copy input prop node so we can attach the error to it without
		// altering the original.
		KvpNode aInPropCopy = (KvpNode)anInPropNode.copy(false);
		// The aggregate attribute should never be returned on any of the response nodes
		aInPropCopy.removeAttribute("aggregate");

		// Empty error or result nodes are skipped, so only content-bearing children are attached.
		if (null != aContentsNode && aContentsNode.getChildCount() > 0) {
			aInPropCopy.addChild(aContentsNode);
		}
		if (null != aResultNode && aResultNode.getChildCount() > 0) {
			aInPropCopy.addChild(aResultNode);
		}
		
		KvpNode aACMDError = new KvpNode();
		if (null != aDeviceID) {
			// Normal things are supposed to go here, the individual device error.
			aACMDError.setName("device");
			aACMDError.setAttribute("id", aDeviceID);
		} else {
			// Some sort of general error, put it under devices
			aACMDError.setName("devices");
		}
		
		aACMDError.addChild(aInPropCopy);
		KvpNode aACMDErrWrap = new KvpNode();
		aACMDErrWrap.addChild(aACMDError);
		
		// Device errors are merged keyed on id, grouping them with that device's other entries.
		// General errors are merged by node name.
		if (null != aDeviceID)
			aResultsNode.addChildrenOnAttribute(aACMDErrWrap, "id");
		else
			aResultsNode.addChildrenOnName(aACMDError);
		aResultsNode.setChanged();
	}

	/*
	** Public Static Methods
	*/

	public static List assembleDeviceIDList(KvpNode aDeviceListNode, boolean forDoCommands, String aNamespace, KvpNode aErrorNode) {
		// Builds the list of target ids. With no list node, or a device id of "*", it resolves to
		// all devices: the namespace group's provisioned members, or ["*"] when the namespace is
		// "". Otherwise it collects the explicit ids plus, when forDoCommands is set, the
		// provisioned members of each named group. For example, device "A" plus group "lab"
		// holding B and an unprovisioned C gives [A, B]. Problems are added to aErrorNode when it
		// is not null.
		boolean aDoAllDevices = false;
		ArrayList aDeviceIDList = new ArrayList();
		GroupManager aGroupManager = (GroupManager)ServerInfo.getInstance().getExtension("GroupManager");
		if (null != aDeviceListNode) {
			ArrayList aDeviceList = new ArrayList();
			aDeviceListNode.getChildren("device", aDeviceList);
			Iterator i = aDeviceList.iterator();
			while (i.hasNext()) {
				KvpNode aDevNode = (KvpNode)i.next();
				String aDevID = aDevNode.getAttribute("id");
				if ( null != aDevID ) {
					// "*" ends the scan, so entries after it are not read.
					if (aDevID.equals("*")) {
						aDoAllDevices = true;
						break;
					}
					else 
						aDeviceIDList.add(new String(aDevID));
				}
				else {
					// A device entry without an id is reported but does not stop the scan of the
					// remaining entries.
					if(null != aErrorNode)
					{
						KvpNode aErrorDevice = new KvpNode("device");
						KvpNode anError = new KvpNode("error");
						anError.setAttribute("id", "1");
						KvpNode aDescNode = new KvpNode("desc");
						aDescNode.setStringValue("DeviceIdNotSpecifiedException.");
						anError.addChild(aDescNode);
						aErrorDevice.addChild(anError);

						aErrorNode.addChild(aErrorDevice);
					}
				}
			}
		}
		else {
			// If there is no device node then they are all devices
			aDoAllDevices = true;
		}
		if (!aDoAllDevices)
		{
			if (forDoCommands)
			{
				// Only do_commands callers expand "group" entries. Entries without a name, or
				// naming an unknown group, each add a group error.
				ArrayList aList = new ArrayList();
				//collect the provisioned members of each requested group
				aDeviceListNode.getChildren("group", aList);
				KvpNode aGroupNode;
				String aGroupName;
				Iterator i = aList.iterator();
				while (i.hasNext())
				{
					aGroupNode = (KvpNode) i.next();
					aGroupName = aGroupNode.getAttribute("name_attr");
				
					try
					{
						if(null != aGroupName)
						{
							//get the KvpGroup from the group manager
							KvpGroup aGroup = (KvpGroup)aGroupManager.getGroup(aGroupName);		
							if(null != aGroup)
							{
								ArrayList aMemberList = (ArrayList)aGroup.getMembers();
								//need to check the members to see if they are still known by relationship manager
								RelationshipManager aRelation = new RelationshipManager();
								Iterator j = aMemberList.iterator();
								while(j.hasNext())
								{
									String aMemId = (String) j.next();
									// Only members the relationship manager reports as provisioned
									// are kept, so stale group entries are skipped.
									if(aRelation.isProvisioned(new DeviceIdentifier(aMemId)) == true)
										aDeviceIDList.add(aMemId);
								}
							}
							else
								throw new GroupManagerException("group " + aGroupName + " not found.");
						}
						else
							throw new GroupManagerException("group name not specified.");
					}	
					catch ( GroupManagerException e ) 
					{
						if(null != aErrorNode)
						{
							KvpNode aErrorGroup = new KvpNode("group");
							aErrorGroup.setAttribute("name_attr", aGroupName);
							KvpNode anError = new KvpNode("error");
							anError.setAttribute("id", "1");
							KvpNode aDescNode = new KvpNode("desc");
							aDescNode.setStringValue("GroupManagerException: " + e.toString());
							anError.addChild(aDescNode);								
							aErrorGroup.addChild(anError);							

							aErrorNode.addChild(aErrorGroup);					
						}
					}			
				}
			}
		}
		else
		{
			// A non-empty namespace limits "all devices" to the members of the group named after
			// it.
			if(!"".equals(aNamespace)) {
				KvpGroup aGroup = null;
				try
				{
					//get the KvpGroup from the group manager
					aGroup = (KvpGroup)aGroupManager.getGroup(aNamespace);
				}
				catch(GroupManagerException gme)
				{
					// A failed lookup is treated like a missing group: the list stays empty and no
					// error is added.
					aGroup = null;
				}
				
				if(null != aGroup)
				{	
					ArrayList aMemberList = (ArrayList)aGroup.getMembers();
					//need to check the members to see if they are still known by relationship manager
					RelationshipManager aRelation = new RelationshipManager();
					Iterator j = aMemberList.iterator();
					while(j.hasNext())
					{
						String aMemId = (String) j.next();
						if(aRelation.isProvisioned(new DeviceIdentifier(aMemId)) == true)
							aDeviceIDList.add(aMemId);
					}
				}
			} else {
				// "*" is the sentinel that isAllDevices and the lookups downstream treat as every
				// device.
				aDeviceIDList.add("*");
			}
    	}
		return aDeviceIDList;
	}	
	
	public static boolean isAllDevices(List aDeviceIDList)
	{
		// Only a list whose single entry is "*" means all devices. An empty list returns false.
		if(aDeviceIDList.size() == 1)
		{
			String aValue = (String) aDeviceIDList.get(0);
			return aValue.equals("*");
		}
		return false;
	}
	
	public static List getManagedDeviceOfferings(List aDeviceIDList)
	{
		// For "*", every offering is read through DisplayListManager with a page size of -1.
		// Otherwise each id is looked up in turn, so the result follows input order, ids without
		// an offering are skipped, and repeated ids repeat.
		List<ManagedDeviceOffering> aList = null;
		DisplayListManager adlm = null;
		
		ConfigDB aConfigDB = new ConfigDB();
		Table2 table = new Table2(aConfigDB, new ManagedDeviceOfferingDB());
		if(true == isAllDevices(aDeviceIDList))
		{
			ManagedDeviceOfferingSQLObj aQueryObject = new ManagedDeviceOfferingSQLObj();
			adlm = new DisplayListManager(table, aQueryObject);
			adlm.setPageSize(-1);
			adlm.getItems();
			aList = adlm.getItemsArray();
		}
		else
		{
			//use get to find each device id.
			aList = new ArrayList<ManagedDeviceOffering>();
			Iterator<String> i = aDeviceIDList.iterator();
			while(i.hasNext())
			{
				ManagedDeviceOffering aMDO = (ManagedDeviceOffering) table.get(i.next());
				// An id with no offering row is skipped, so the list can be shorter than the
				// input.
				if(null != aMDO)
					aList.add(aMDO);
			}
		}
		return aList;
	}
	
	/*
	** Private Inner Class
	*/
	
	private class PropertyNodeFormatter
	{
        
/*
** Constructors
*/
	
		public PropertyNodeFormatter() 
		{
		}
		
/*
** Public Methods
*/
	
		public KvpNode makeNode(String aName, String aValue) 
		{
			// Builds a property node with a name_attr and a "string" child holding the value.
			// Unlike the property nodes built in DoUpdateDevice, it has no class attribute.
			KvpNode aPropertyNode = new KvpNode("property");
			aPropertyNode.setAttribute("name_attr", aName);
			KvpNode aStringNode = new KvpNode("string");
			aStringNode.setStringValue(aValue);
			aPropertyNode.addChild(aStringNode);
			return aPropertyNode;
		}
	}
	
        
}
