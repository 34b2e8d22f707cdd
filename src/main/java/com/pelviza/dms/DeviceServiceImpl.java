package com.pelviza.dms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.embr.dp.api.Extension;
import net.embr.dp.apisrvint.DeviceService;

/**
 * Device service extension giving access to the properties of soft devices.
 */
public class DeviceServiceImpl implements DeviceService, Extension {

    /**
     * Returns the specified property of the specified device.
     * @param deviceId The device string identifier.
     * @param propertyName The name of the requested property. 
     *
     * @return String The value for the given device and property.
     */
    public String getProperty(String deviceId, String propertyName) {
        // The device's properties object is dereferenced without a check.
        return SoftDeviceManager.getInstance().getProperties(deviceId).getProperty(propertyName);
    }

    /**
     * Returns the entire property set or a filtered subset of properties for the specified device.
     * @param deviceId The device string identifier.
     * @param all Selects which property names are included.
     *
     * @return Map The properties for the given device.
     */
    public Map<String,String> getProperties(String deviceId, boolean all) {
        SoftDeviceProperties properties = SoftDeviceManager.getInstance().getProperties(deviceId);
        List<String> names = new ArrayList<String>();
        // The all flag is passed through, and getPropertyNames decides which names it selects.
        properties.getPropertyNames(names,all);
        // Sized to the name count. As a HashMap, it does not keep the names' order.
        Map<String,String> propertyMap = new HashMap<String,String>(names.size());
        for(String name: names){
            propertyMap.put(name, properties.getProperty(name));
        }
        return propertyMap;
    }

    
}
