package com.pelviza.dms;

import java.util.HashMap;

/**
 * Singleton that keeps one DeviceDictionary per device type and version.
 */
public class DeviceDictionaryManager {

    private static DeviceDictionaryManager instance = null;

    private HashMap dictionaries = new HashMap();

    private DeviceDictionaryManager() {
    }

    /**
     * Synchronized so two first calls cannot create two instances.
     */
    public static synchronized DeviceDictionaryManager getInstance() {
        if (instance == null) {
            instance = new DeviceDictionaryManager();
        }
        return instance;
    }

    /**
     * The dictionary of the device type and version, made on first use.
     */
    public synchronized DeviceDictionary getDeviceInfo(String deviceType, String deviceVersion) {
        // E.g. type "X" and version "2" give key "X/2"; null parts become "null".
        String key = deviceType + "/" + deviceVersion;
        DeviceDictionary dictionary = (DeviceDictionary) dictionaries.get(key);
        if (dictionary == null) {
            dictionary = new DeviceDictionary();
            // Made once per key, so later calls return the same object.
            dictionaries.put(key, dictionary);
        }
        return dictionary;
    }
}
