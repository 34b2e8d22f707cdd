package com.pelviza.dms;

import com.pelviza.dms.aic.AicManager;

import java.util.ArrayList;
import java.util.List;

import net.embr.dp.db.DeviceInformationManager;

/**
 * Connects devices on request (application-initiated connection), one device at a time, and
 * keeps the errors of the devices that did not connect.
 */
public class DeviceConnecter {

	public static class DeviceConnecterException extends Exception {
		public DeviceConnecterException(String message) {
			super(message);
		}
	}

	private DeviceInformationManager dim = DeviceInformationManager.getInstance();

	private List errors = new ArrayList();

	public int connect(List targetNames) throws DeviceConnecterException {

		int successes = 0;
		// An exception for one device ends the loop, and the devices after it are not tried.
		for (String deviceName : (List<String>) targetNames) {
			successes += connect(deviceName);
		}
		return successes;
	}

	private int connect(String targetName) throws DeviceConnecterException {
		try {
			int successes = 0;

			// null: connected or already connected
			List deviceErrors = AicManager.connect(targetName, this);
			if (deviceErrors != null) {
				errors.addAll(deviceErrors);
			}

			// Success is judged by the device information manager, not by the error list. A "did
			// not connect" line is added only when the connect reported no errors, so each failure
			// is listed once.
			if (dim.isConnected(targetName)) {
				successes++;
			} else if (deviceErrors == null || deviceErrors.isEmpty()) {
				errors.add("Device " + targetName + " did not connect");
			}

			return successes;
		} catch (Exception e) {
			// Only the message is carried over, and it may be null.
			throw new DeviceConnecterException(e.getMessage());
		}
	}

	/**
	 * The errors of all devices so far, one a line.
	 */
	public String getAllErrors() {
		// An empty list gives an empty string.
		return String.join("\n", (List<String>) errors);
	}

}
