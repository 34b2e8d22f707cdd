/*
 * Redirects devices to a target URI through DeviceInformationManager, first trying to auto-connect
 * any device that is not connected. Each device adds one to the returned count only if it is
 * connected when the redirect is sent.
 */
package com.pelviza.dms;

import com.pelviza.dms.aic.AicManager;

import java.util.List;

import net.embr.dp.db.DeviceInformationManager;

public class DeviceRedirecter {

	
	public class DeviceRedirecterException extends Exception {
		public DeviceRedirecterException(String message) {
			super(message);
		}
	}
	public DeviceInformationManager dim = DeviceInformationManager.getInstance();
	
	public int redirect(List targetNames, String targetUri) throws DeviceRedirecterException {
	
		int successes = 0;
		// Elements are expected to be String device names; an exception for one name stops the
		// loop, and later names are not tried.
		for(String deviceName: (List<String>)targetNames){
				successes += redirect(deviceName, targetUri);
		}
		return successes;
	}

	public int redirect(String targetName, String targetUri) throws DeviceRedirecterException {
		  try {
		    int successes = 0;
		    
		    // Only issue Command to connected devices
		      if(!dim.isConnected(targetName)) {
		        AicManager.autoConnect(targetName,this);
		      }
		        
		      // Connection is checked again after auto-connect, so a device that still isn't
		      // connected adds 0 instead of raising an error.
		      if(dim.isConnected(targetName)) {
		        dim.redirect(targetName,targetUri);
		        successes++;
		      }

		  return successes;
		  } catch (Exception e) {
			  // Only the message is kept; the original exception is not attached as a cause.
			  throw new DeviceRedirecterException(e.getMessage());
		  }
	}
	
	

}
