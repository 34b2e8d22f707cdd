package com.pelviza.dms;

/**
 * The description of the information a device type and version offers. Nothing reads it yet.
 */
public class DeviceDictionary {
}
