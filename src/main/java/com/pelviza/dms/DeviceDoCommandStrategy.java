package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceDoCommand;

import java.util.ArrayList;

/**
 * Serves the do_command targets the server handles itself: "zigbee" (ZigbeeDoCommandHandler) and
 * "file_system" (DeviceFsDoCommandVersionHandler, then DeviceFsDoCommandHelper). The target is
 * the target attribute of the do_command parameters node. Any other target is left to the device.
 */
public class DeviceDoCommandStrategy {

	/**
	 * @return true when the command was served here, false when it must go to the device
	 */
	public boolean execute(SoftDevice sd, RCIDeviceDoCommand cmd) {
		String target = cmd.getParameters().getAttribute("target");
		// Exact, case-sensitive match; a missing target or any other value goes to the device.
		if ("zigbee".equals(target)) {
			new ZigbeeDoCommandHandler(sd).doCommand(cmd);
			return true;
		}
		if ("file_system".equals(target)) {
			doFileSystem(sd, cmd);
			return true;
		}
		return false;
	}

	/**
	 * The device id is attached for the duration of the command (the helper and the emulator read
	 * it); paths are made DOS-like first, on a copy, where the device needs it, then every request
	 * of that copy is dispatched in order.
	 */
	private void doFileSystem(SoftDevice sd, RCIDeviceDoCommand cmd) {
		cmd.addAttribute("device_id", sd.getDeviceId());
		// on a copy: the same command node goes to every device of a request
		RCIDeviceDoCommand paths = new RCIDeviceDoCommand((KvpNode) cmd.getParameters().copy());
		// The version handler may rewrite paths in the copy, while cmd keeps the original request.
		new DeviceFsDoCommandVersionHandler(sd).doCommand(paths);

		DeviceFsDoCommandHelper helper = new DeviceFsDoCommandHelper();
		ArrayList<KvpNode> children = new ArrayList<KvpNode>();
		paths.getParameters().getChildren(children);
		// Requests are read from the copy, and the helpers write their results into cmd.
		for (KvpNode child : children) {
			String name = child.getName();
			if ("ls".equals(name)) {
				helper.doLs(cmd, child);
			} else if ("get_file".equals(name)) {
				helper.doGetFile(cmd, child);
			} else if ("put_file".equals(name)) {
				helper.doPutFile(cmd, child);
			} else if ("rm".equals(name)) {
				helper.doRm(cmd, child);
			} else {
				helper.doUnknownCommand(cmd, child);
			}
		}
		// Removed once all requests are dispatched; the helpers read it before this point.
		cmd.removeAttribute("device_id");
	}
}
