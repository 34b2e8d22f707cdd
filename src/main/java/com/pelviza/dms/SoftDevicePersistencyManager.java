package com.pelviza.dms;

import com.pelviza.config.util.SystemLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

import net.embr.dp.persistent.PersistencyManager;
import net.embr.dp.persistent.PersistentClassDescriptor;
import net.embr.util.db.ByteArrayBlob;

/**
 * Stores per-device byte blobs in a persistent class whose key combines the device id with one of
 * the key numbers below.
 */
public class SoftDevicePersistencyManager
{

    private static boolean firstCall = true;
    
    /**
     * These numbers become part of stored keys; changing one orphans data already saved under it.
     */
    public static int  SD_CORE_KEY  = 1; // enough information to reconstitute the object
    public static int  SD_SETTINGS_KEY  = 2;  // all current Settings
    public static int  SD_STATE_KEY  = 3; // other state data
    public static int  SD_BACKUP_KEY  = 4;   
    public static int  PDA_CORE_KEY  = 5; // enough information to reconstitute the PDA object

    /**
     * Number of ASCII digits used to represent the keyNum portion of the key
     */
    private static int ATTR_KEY_ASCII_LEN = 8;

    /**
     * Get attribute
     * @param deviceId String
     * @param keyNum int
     * @return byte[]
     */
    public static byte[] get(String deviceId, int keyNum)
    {
		byte[] byteArray = null;

		try
		{
		    SoftDevicePersistentEntity sdpe=(SoftDevicePersistentEntity)getPersistencyManager()
						.getInstance(SoftDevicePersistentEntity.class, 
						makeDeviceIdAttributeKey( deviceId, keyNum ));
		    if( null != sdpe ){
			byteArray = sdpe.getBytes();
		    }
		}
		catch (SQLException exc)
		{
		    // do nothing but log problems
		    SystemLog.log("SoftDevSQLFail", new Serializable[]{"get",exc}, exc);
		}
		return byteArray;
    }
    

    
    /**
     * Puts attribute
     * @param deviceId String
     * @param keyNum int
     * @param value byte[]
     */
    public static void put(String deviceId, int keyNum, byte[] value)
    {
	    SoftDevicePersistentEntity sdpe = new SoftDevicePersistentEntity( 
		    makeDeviceIdAttributeKey(deviceId, keyNum), new ByteArrayBlob(value) );
		try
		{
		    // try an update first, and add the instance when no record exists yet
		    getPersistencyManager().updateInstance(sdpe);
		}
		catch (SQLException exc)
		{
		    // other update failures are logged
		    if("No Matching DB Records".equals(exc.getMessage()))
		    {
		        try
		        {
		            getPersistencyManager().addInstance(sdpe);
		        }
		        catch(SQLException ex)
		        {
		            SystemLog.log("SoftDevSQLFail", new Serializable[]{"put",ex}, ex);
		        }
		    }
		    else
		        SystemLog.log("SoftDevSQLFail", new Serializable[]{"put",exc}, exc);
		}
    }

    
    /**
     * Removes given attribute
     * @param deviceId String
     * @param keyNum int
     */
    public static void remove(String deviceId, int keyNum)
    {
		try
		{
		    SoftDevicePersistentEntity sdpe = new SoftDevicePersistentEntity( makeDeviceIdAttributeKey( deviceId, keyNum ), null );
		    getPersistencyManager().deleteInstance(sdpe);
		}
		catch (SQLException exc)
		{
		    // do nothing
		}
    }

    /**
     * Removes ALL attributes for given deviceId
     * @param deviceId String
     */
    public static void remove(String deviceId)
    {
		SoftDevicePersistentEntity sdpe;
		
		// SD_CORE_KEY
	    sdpe = null;
	    try
		{
		    sdpe = new SoftDevicePersistentEntity( makeDeviceIdAttributeKey( deviceId, SD_CORE_KEY ), null);
		    getPersistencyManager().deleteInstance(sdpe);
		}
		catch (SQLException exc)
		{
		    // do nothing
		}
		
		// SD_SETTINGS_KEY
	    sdpe = null;
	    try
		{
		    sdpe = new SoftDevicePersistentEntity( makeDeviceIdAttributeKey( deviceId, SD_SETTINGS_KEY ), null);
		    getPersistencyManager().deleteInstance(sdpe);
		}
		catch (SQLException exc)
		{
		    // do nothing
		}	

		// SD_STATE_KEY
	    sdpe = null;
	    try
		{
		    sdpe = new SoftDevicePersistentEntity( makeDeviceIdAttributeKey( deviceId, SD_STATE_KEY ), null);
		    getPersistencyManager().deleteInstance(sdpe);
		}
		catch (SQLException exc)
		{
		    // do nothing
		}	
		
		// SD_BACKUP_KEY
	    sdpe = null;
	    try
		{
		    sdpe = new SoftDevicePersistentEntity( makeDeviceIdAttributeKey( deviceId, SD_BACKUP_KEY ), null);
		    getPersistencyManager().deleteInstance(sdpe);
		}
		catch (SQLException exc)
		{
		    // do nothing
		}			

		// PDA_CORE_KEY
	    sdpe = null;
	    try
		{
		    sdpe = new SoftDevicePersistentEntity( makeDeviceIdAttributeKey( deviceId, PDA_CORE_KEY ), null);
		    getPersistencyManager().deleteInstance(sdpe);
		}
		catch (SQLException exc)
		{
		    // do nothing
		}			
    }

    /**
     * Serializes the object and saves it under the given device id and key.
     * @param deviceId String
     * @param keyNum int
     * @param serObj Serializable
     */
    public static void putObject(String deviceId, int keyNum, Serializable serObj)
    {
		try
		{
		    ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
		    ObjectOutputStream output = new ObjectOutputStream(byteArrayOut);
		    output.writeObject(serObj);
		    output.close();

	        put(deviceId, keyNum, byteArrayOut.toByteArray());
			SystemLog.debug("Saved persistency key " + keyNum + " to cache for device " + deviceId);
		}
		catch (Exception exc)
		{
		    SystemLog.log("PersistancyFailure", new Serializable[]{"save",deviceId, Integer.toString(keyNum),exc}, exc);
		}
    }

    /**
     * Retrieves persistent object given key
     * @param deviceId String
     * @param keyNum int
     * @return Serializable.
     */
    public static Serializable getObject(String deviceId, int keyNum)
    {
		Serializable serObj = null;
		
		byte[] bytes = get(deviceId, keyNum);
		if (bytes == null)
		{
			SystemLog.debug("Persistency key " + keyNum + " not present in cache for device " + deviceId);
			return serObj;
		}
	
		try
		{
		    ByteArrayInputStream byteArrayIn = new ByteArrayInputStream(bytes);
		    ObjectInputStream input = new ObjectInputStream(byteArrayIn);
		    serObj = (Serializable)input.readObject();
			SystemLog.debug("Fetched persistency key " + keyNum + " from cache for device " + deviceId);
		}
		catch (Exception exc)
		{		
			SystemLog.log("PersistancyFailure", new Serializable[]{"fetch",deviceId, Integer.toString(keyNum),exc}, exc);
		}
		return serObj;
    }


    /**
     * The flag is cleared before addPersistentClass runs, so its own nested calls here skip the
     * setup instead of recursing. If setup throws, it is not tried again.
     */
    private synchronized static PersistencyManager getPersistencyManager() throws SQLException
    {
        if(firstCall)
        {
            firstCall = false;
            addPersistentClass();
        }
        return new PersistencyManager();
    }
    
    private static synchronized void addPersistentClass() throws SQLException
    {
        PersistentClassDescriptor persClassDef = new PersistentClassDescriptor(SoftDevicePersistentEntity.class, 1);
        // The device id/attribute key is the record's unique ID.
        persClassDef.addElement("deviceIdAttributeKey", 3); // unique ID
        persClassDef.addElement("byteBlob", 1);
        persClassDef.addElement("byteBlobFormat", 1);
        // Add the class only if it is not defined yet
        if(!getPersistencyManager().isDefined(SoftDevicePersistentEntity.class))
        {
            getPersistencyManager().addPersistentClass(persClassDef); 
        }      
    }  
    
    private static synchronized void removePersistentClass() throws SQLException
    {
        if(getPersistencyManager().isDefined(SoftDevicePersistentEntity.class))
        {
            getPersistencyManager().removePersistentClass(SoftDevicePersistentEntity.class);           
        }    
    }
    
    /**
     * Pads the key number to 8 digits and prefixes it to the id, for example key 3 and device
     * "abc" gives "00000003-abc".
     */
    private static String makeDeviceIdAttributeKey( String deviceId, int keyNum ){
		String keyStr = Integer.toString( keyNum );
		String zeroes = "";
		for( int i=keyStr.length(); i<ATTR_KEY_ASCII_LEN; i++ ){
	    	zeroes = zeroes.concat("0");
		}
	
		return ( zeroes.concat(keyStr)).concat("-").concat(deviceId);
    }

}
