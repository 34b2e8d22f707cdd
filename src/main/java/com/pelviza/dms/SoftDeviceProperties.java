package com.pelviza.dms;

import java.util.HashMap;
import java.util.List;

import net.embr.dp.apisrvint.DeviceProperties;
import net.embr.dp.persistent.PersistentClassDescriptor;
import net.embr.dp.persistent.PersistentElementDescriptor;
import net.embr.rm.db.ManagedDeviceOffering;

/**
 * Holds a device's named string properties. Persistent ones live in a map, and run-time ones are
 * read from the associated ManagedDeviceOffering. The order of persistentElements defines the
 * persisted layout together with version.
 */
public class SoftDeviceProperties implements DeviceProperties
{
	/**
	 * Version of the persistent class definition.
	 */
	private static final int version = 6;

	/**
	 * PED_* values are persistent element descriptor types.
	 */
	private static final int PED_SIMPLE = 1;
	private static final int PED_INDEXED = 2;
	private static final int PED_IDENTIFIER = 3;

	/**
	 * The list of persistent properties.
	 * 
	 * All persistent properties are stored via a call to:
	 * <ul><li>{@link #setPersistentProperty(String, String)}.</li></ul>
	 * 
	 * and read via a call to:
	 * <ul><li>{@link #getProperty(String)}.</li></ul> 
	 */
	private static final PersistentElementDescriptor[] persistentElements =
	{
		new PersistentElementDescriptor("deviceID", PED_IDENTIFIER, ""),
		new PersistentElementDescriptor("systemDescription", PED_SIMPLE, ""),
		new PersistentElementDescriptor("systemContact", PED_SIMPLE, ""),
		new PersistentElementDescriptor("systemLocation", PED_SIMPLE, ""),
		new PersistentElementDescriptor("firmwareVersion", PED_SIMPLE, ""),
		new PersistentElementDescriptor("zigbeePanID", PED_SIMPLE, ""),
		new PersistentElementDescriptor("zigbeeGatewayAddr", PED_SIMPLE, ""),
		new PersistentElementDescriptor("zigbeeChannel", PED_SIMPLE, ""),
		new PersistentElementDescriptor("gpsLocation", PED_SIMPLE, ""),
		new PersistentElementDescriptor("dataServiceToken", PED_SIMPLE, "cwm_ds"),
	};
	
	/**
	 * Values that are only used for the substitution engine
	 * on the server should not be returned to the client.
	 * This list provides the list of names that should not be exposed
	 * directly to the client.
	 */
	private static final String[] serverOnlyProperties =
	{
		"dataServiceToken"
	};
	
	/**
	 * The list of managed device names
	 * 
	 * Accessed via a call to:
	 * <ul><li>{@link #getProperty(String)}.</li></ul>
	 */
	private static final String[] mdNames =
	{
		"deviceTypeName",
		"connectionStatus",
		"lastUseTime",
		"lastKnownAddress",
		"restriction",
		"hostName",
		"globalIpAddress"
	};
	
	/**
	 * The current values of the properties.
	 */
	private HashMap properties = new HashMap();

	/**
	 * The managed device offering DB object
	 */
	private ManagedDeviceOffering mdo = null;
	
	/**
	 * Constructor
	 */
	public SoftDeviceProperties()
	{
	}

	/**
	 * Constructor that sets the device id and also initializes
	 * all other properties according to their defined defaults.
	 * 
	 * @param deviceId
	 */
	public SoftDeviceProperties(String deviceId)
	{
		setDeviceID(deviceId);
		
		// Index 0 holds the "deviceID" identifier element, which the constructor has already set.
		// Starting at PED_SIMPLE (value 1) skips it, so this loop index reuses a type constant
		// rather than a position constant.
		for (int i = PED_SIMPLE; i < persistentElements.length; ++i)
		{
			PersistentElementDescriptor ped = persistentElements[i];
			Object defSetting = ped.getDefValue();
			// Every element in the table has a non-null default, so each simple property starts as
			// "" except "dataServiceToken", which starts as "cwm_ds".
			if (defSetting != null)
			{
				setPersistentProperty(ped.getName(), defSetting.toString());
			}
		}
	}
	
	/**
	 * Returns the names of all of the properties.
	 * 
	 * @param names The returned array.
	 */
	public void getPropertyNames(List names)
	{
		getPropertyNames(names, false);
	}

	/**
	 * Returns the names of all of the properties.
	 * 
	 * @param names The returned array.
	 * @param includeServerOnly The flag determining whether or not properties
	 * that are meant only for use by the server should be returned.
	 */
	public void getPropertyNames(List names, boolean includeServerOnly)
	{
		if (names == null)
		{
			return;
		}
		
		for (int i = 0; i < mdNames.length; ++i)
		{
			String propName = mdNames[i];
			// No managed device name is in serverOnlyProperties, so this filter currently passes
			// all of them. It is kept so that adding a name to either list behaves the same way.
			if (includeServerOnly || !isServerOnlyProperty(propName))
			{
				names.add(propName);
			}
		}
		
		// Starts at index 1, so "deviceID" is never listed even though getProperty can read it.
		for (int i = PED_SIMPLE; i < persistentElements.length; ++i)
		{
			String propName = persistentElements[i].getName();
			if (includeServerOnly || !isServerOnlyProperty(propName))
			{
				names.add(propName);
			}
		}
	}
	
	/**
	 * Method is used by:
	 * <ul>
	 * <li><code>getXxx()</code> methods below. For managed device properties,</li>
	 * specify the appropriate ManagedDevice class member to return.
	 * <li>The <code>SubstEngine</code> class when it obtains a value
	 * for this device.</li>
	 * </ul>
	 */
	public String getProperty(String name)
	{
		// First, get the value of any setting.
		String value = (String)properties.get(name);
		
		// If not found, check for a managed device setting.
		if (value == null)
		{
			// Stored values win over the managed device values. A name found in the properties map
			// is returned from there even when mdo is set.
			if (mdo != null)
			{
				if ("deviceTypeName".equals(name))
				{
					value = mdo.getDeviceType();
				}
				else if ("connectionStatus".equals(name))
				{
					value = mdo.isConnected() ? "true" : "false";
				}
				else if ("lastUseTime".equals(name))
				{
					// A missing last-use time leaves the value null, and it then falls through to
					// the empty string below.
					if (mdo.getLastUsed() != null)
					{
						// The time is given as milliseconds since the epoch in decimal, for
						// example "1700000000000".
						value = Long.toString(mdo.getLastUsed().getTime());
					}
				}
				else if ("lastKnownAddress".equals(name))
				{
					value = mdo.getLKA();
				}
				else if ("restriction".equals(name))
				{
					// Restriction is reported as "1" or "0", while connectionStatus uses "true" or
					// "false". Callers rely on these exact strings.
					value = mdo.getRestricted() ? "1" : "0";
				}
				else if ("hostName".equals(name))
				{
					value = mdo.getHostName();
				}
				else if ("globalIpAddress".equals(name))
				{
					value = mdo.getGlobalIP();
				}
			}
			
			// Callers never get null. An unknown name, a missing mdo or a null field all yield "".
			if (value == null)
			{
				// If still not found, return an empty string.
				value = "";
			}
		}
		
		// Now, return the value to the caller.
		return value;
	}

	/************************************************************************/
	/*																		*/
	/*					Define the properties of this device.				*/
	/*																		*/
	/************************************************************************/

	/**
	 * The DeviceID property.
	 */
	public String getDeviceID()
	{
		return getProperty("deviceID");
	}
	public void setDeviceID(String value)
	{
		setPersistentProperty("deviceID", value);
	}
	
	/**
	 * The SystemDescription property.
	 */
	public String getSystemDescription()
	{
		return getProperty("systemDescription");
	}
	public void setSystemDescription(String value)
	{
		setPersistentProperty("systemDescription", value);
	}
	
	/**
	 * The SystemContact property.
	 */
	public String getSystemContact()
	{
		return getProperty("systemContact");
	}
	public void setSystemContact(String value)
	{
		setPersistentProperty("systemContact", value);
	}
	
	/**
	 * The SystemLocation property.
	 */
	public String getSystemLocation()
	{
		return getProperty("systemLocation");
	}
	public void setSystemLocation(String value)
	{
		setPersistentProperty("systemLocation", value);
	}
	
	/**
	 * The FirmwareVersion property.
	 */
	public String getFirmwareVersion()
	{
		return getProperty("firmwareVersion");
	}
	public void setFirmwareVersion(String value)
	{
		setPersistentProperty("firmwareVersion", value);
	}
	
	/**
	 * The ZigbeePanID property.
	 */
	public String getZigbeePanID()
	{
		return getProperty("zigbeePanID");
	}
	public void setZigbeePanID(String value)
	{
		setPersistentProperty("zigbeePanID", value);
	}
	
	/**
	 * The ZigbeeGatewayAddr property.
	 */
	public String getZigbeeGatewayAddr()
	{
		return getProperty("zigbeeGatewayAddr");
	}
	public void setZigbeeGatewayAddr(String value)
	{
		setPersistentProperty("zigbeeGatewayAddr", value);
	}
	
	/**
	 * The ZigbeeChannel property.
	 */
	public String getZigbeeChannel()
	{
		return getProperty("zigbeeChannel");
	}
	public void setZigbeeChannel(String value)
	{
		setPersistentProperty("zigbeeChannel", value);
	}
	
	/**
	 * The GpsLocation property.
	 */
	public String getGpsLocation()
	{
		return getProperty("gpsLocation");
	}
	public void setGpsLocation(String value)
	{
		setPersistentProperty("gpsLocation", value);
	}
	
	/**
	 * The DataServiceToken property.
	 */
	public String getDataServiceToken()
	{
		return getProperty("dataServiceToken");
	}
	public void setDataServiceToken(String value)
	{
		setPersistentProperty("dataServiceToken", value);
	}
	
	// --------------------------------------------------------------------------
	
	/**
	 * Method is called whenever new state values have arrived so that
	 * property values may be updated.
	 */
	protected void updateStateProperties(SoftDevice sd)
	{
		if (sd == null)
		{
			return;
		}
		
		// Null state values are stored as "", so a missing cached value clears the previous one.
		setPersistentProperty("firmwareVersion", sd.getCachedDeviceState("device_info", "firmwaresoftrevstr"));
		
		setPersistentProperty("zigbeePanID", sd.getCachedDeviceState("zigbee_state", "pan_id"));
		setPersistentProperty("zigbeeGatewayAddr", sd.getCachedDeviceState("zigbee_state", "gateway_addr"));
		setPersistentProperty("zigbeeChannel", sd.getCachedDeviceState("zigbee_state", "channel"));

		setPersistentProperty("gpsLocation", sd.getGpsLocation());
	}
	
	/**
	 * Method is called whenever new setting values have arrived so that
	 * property values may be updated.
	 */
	protected void updateSettingProperties(SoftDevice sd)
	{
		if (sd == null)
		{
			return;
		}
		
		setPersistentProperty("systemDescription", sd.getCachedDeviceSetting("system", "description"));
		setPersistentProperty("systemContact", sd.getCachedDeviceSetting("system", "contact"));
		setPersistentProperty("systemLocation", sd.getSystemLocation());

		// Unlike the other settings, an empty or missing token keeps the current value, so the
		// "cwm_ds" default survives until a real token arrives.
		String setting = sd.getCachedDeviceSetting("mgmtglobal", "dataServiceToken");
		if (setting != null && setting.length() > 0)
		{
			setPersistentProperty("dataServiceToken", setting);
		}
	}
	
	/**
	 * Method is called to associate this object with the managed device
	 * offering so that run-time properties can be returned.
	 * @param mdo
	 */
	protected void setManagedDevice(ManagedDeviceOffering mdo)
	{
		this.mdo = mdo;
	}
	
	// --------------------------------------------------------------------------
	
	/**
	 * Method is used by properties that are to be persisted.
	 * @param name
	 * @param value
	 */
	private void setPersistentProperty(String name, String value)
	{
		if (name == null)
		{
			return;
		}
		// Null is stored as "", which matches what getProperty returns for an unset name.
		if (value == null)
		{
			value = "";
		}
		
		// Is it a managed device property?
		for (int i = 0; i < mdNames.length; ++i)
		{
			// Managed device names may also be stored in the map. Once stored, that value shadows
			// the live mdo value in getProperty.
			if (mdNames[i].equals(name))
			{
				properties.put(name, value);
				return;
			}
		}
		
		// Check for a simple property.
		for (int i = 0; i < persistentElements.length; ++i)
		{
			// Names in neither table are silently ignored, so only known properties reach the map.
			if (persistentElements[i].getName().equals(name))
			{
				properties.put(name, value);
				return;
			}	
		}
	}
	
	// --------------------------------------------------------------------------

	/**
	 * This method returns the persistent class definition for this class.
	 * 
	 * @return the persistent class descriptor
	 */
	public static PersistentClassDescriptor getPersClassDef()
	{
		// Every element is added, including the identifier at index 0, in table order.
		PersistentClassDescriptor pcd = new PersistentClassDescriptor(
				SoftDeviceProperties.class, version);
		
		for (int i = 0; i < persistentElements.length; ++i)
		{
			pcd.addElement(persistentElements[i]);
		}
		
		return pcd;
	}
	
	/**
	 * Test whether a property name is a server-only property or not.
	 */
	private static boolean isServerOnlyProperty(String name)
	{
		// Linear scan; the list has one entry.
		for (int i = 0; i < serverOnlyProperties.length; ++i)
		{
			if (serverOnlyProperties[i].equals(name))
			{
				return true;
			}
		}
		// Else return false.
		return false;
	}
}
