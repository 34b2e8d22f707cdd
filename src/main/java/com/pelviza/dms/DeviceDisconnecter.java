package com.pelviza.dms;

import com.pelviza.dms.main.Startup;

import java.util.List;

import net.embr.dp.api.Server;
import net.embr.dp.api.Session;
import net.embr.dp.apicomp.ServerInfo;

/**
 * Ends the sessions of connected devices on request.
 */
public class DeviceDisconnecter {

	public static class DeviceDisconnecterException extends Exception {
		public DeviceDisconnecterException(String message) {
			super(message);
		}
	}

	public int disconnect(List targetNames) throws DeviceDisconnecterException {

		int successes = 0;
		for (String deviceName : (List<String>) targetNames) {
			// The first failure ends the loop, and the devices after it are not disconnected.
			successes += disconnect(deviceName);
		}
		return successes;
	}

	/**
	 * Counts 1 when the device had a session that was ended, 0 when it was not connected.
	 */
	public int disconnect(String targetName) throws DeviceDisconnecterException {
		try {
			int successes = 0;

			Server server = ServerInfo.getInstance().getServer(Startup.getName());
			// With no server under this module's name, every device counts 0.
			if (server != null) {
				Session session = server.getSession(targetName);
				if (session != null) {
					session.done();
					successes++;
				}
			}

			return successes;
		} catch (Exception e) {
			// Only the message is carried over, and it may be null.
			throw new DeviceDisconnecterException(e.getMessage());
		}
	}

}
