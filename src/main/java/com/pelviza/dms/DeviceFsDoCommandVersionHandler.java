package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.io.DeviceFileImpl;

import java.util.ArrayList;

/**
 * Class wraps a few methods for determining when path names are used with
 * DOS-like or POSIX-like filesystems and modifies the names appropriately.
 *
 */
public class DeviceFsDoCommandVersionHandler {

	public SoftDevice sd;


	public DeviceFsDoCommandVersionHandler(SoftDevice sd) {
		this.sd = sd;
	}


	/**
	 * Look up FS RCI info for the device and apply transformations to
	 * the path as needed.
	 *
	 * @param rci
	 */
	public void doCommand(RCIDeviceDoCommand rci) {

		// Paths are rewritten only when the device reports file_system_rci as on.
		if (getFileSystemRci() == true) {
			int fsRciVersion = getFsRciVersion();
			// Only -1 triggers DOS-like paths. A missing, empty or non-numeric version also yields
			// -1, so such devices get DOS-like paths too.
			if (fsRciVersion == -1) {
				dosLikePaths(rci);
			}
		}

	}


	/**
	 * Determine the file system rci version as defined in the device_registry.table.
	 * A file system rci version of -1 indicates a dos-like filesystem; it is also
	 * returned when no valid version is cached.
	 */
	public int getFsRciVersion() {

		int fsVersion = -1;

		String fsRciVersionStr = this.sd.getCachedDeviceState("device_registry", "fs_rci_version");

		if ((fsRciVersionStr != null) && (!"".equals(fsRciVersionStr))) {
			try {
				// A value such as "abc" fails to parse and leaves the -1 default.
				fsVersion = Integer.parseInt(fsRciVersionStr);
			} catch (Exception e) {}
		}

		return fsVersion;
	}


	/**
	 * The field_system_rci set or clear indicates whether any path information
	 * for this device is important for device management.  If this is
	 * true, then the fs_rci_version should generally be used to determine
	 * how to handle path names.
	 *
	 * @return  true, if the file system RCI is meaningful for this device, false, otherwise.
	 */
	public boolean getFileSystemRci() {
		boolean fsrci = false;

		String fss = this.sd.getCachedDeviceState("device_registry", "file_system_rci");

		if ((fss != null) && (!"".equals(fss))) {
			try {
				// The match is exact and case-sensitive: "ON" or "true" give false.
				fsrci = "on".equals(fss);
			} catch (Exception e) {}
		}

		return fsrci;
	}


	/**
	 * Traverses all of the doCommands parameters and looks for file names and paths.
	 * When found, the name or path is transformed to be Dos-like.
	 *
	 * @param rci
	 */
	public void dosLikePaths(RCIDeviceDoCommand rci) {

		ArrayList<KvpNode> commandNodeList = new ArrayList<KvpNode>();

		rci.getParameters().getChildren(commandNodeList);

		for (KvpNode fsCommandNode : commandNodeList) {

			// ls carries its path in the dir attribute and every other command uses name. The
			// attributes are rewritten in place on the rci parameters.
			if ("ls".equals(fsCommandNode.getName())) {
				// fix-up ls dir attribute
				String dirAttr = fsCommandNode.getAttribute("dir");
				dirAttr = DeviceFileImpl.toDosLikePath(dirAttr);
				fsCommandNode.setAttribute("dir", dirAttr);
			} else {
				// fix-up all other commands
				String nameAttr = fsCommandNode.getAttribute("name");
				nameAttr = DeviceFileImpl.toDosLikePath(nameAttr);
				fsCommandNode.setAttribute("name", nameAttr);
			}

		}

	}

}
