package com.pelviza.dms;

import com.pelviza.config.core.DeviceFsXform;
import com.pelviza.config.core.DeviceFsXformGetFile;
import com.pelviza.config.core.DeviceFsXformLs;
import com.pelviza.config.core.DeviceFsXformPutFile;
import com.pelviza.config.core.DeviceFsXformRm;
import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceDoCommand;

import java.util.List;

/**
 * Helper class DeviceManager.deviceDoCommand() to handle responses to rci/do_command/file_system
 * commands.  These require some additional processing on either end.
 *
 */
public class DeviceFsDoCommandHelper extends AbstractDeviceDoCommandHelper {

	/* Set a non-null reference to change DFS file commands into cache insertions.
	 * Setting this to null will instead forward these commands to a device.
	 */
	public DeviceFsEmulator emulator;


	public DeviceFsDoCommandHelper() {
		super("file_system");
		emulator = null;
	}

	@Override
	public void doGetFile(RCIDeviceDoCommand rci, KvpNode node) {
		// A non-null emulator turns the command into a local cache operation, so nothing is sent
		// to the device.
		if (emulator == null) {
			doFsCommand(rci, node, new DeviceFsXformGetFile());
		} else {
			emulator.doGetFile(rci, node);
		}
	}

	@Override
	public void doLs(RCIDeviceDoCommand rci, KvpNode node) {
		if (emulator == null) {
			doFsCommand(rci, node, new DeviceFsXformLs());
		} else {
			emulator.doLs(rci, node);
		}
	}

	@Override
	public void doPutFile(RCIDeviceDoCommand rci, KvpNode node) {
		if (emulator == null) {
			doFsCommand(rci, node, new DeviceFsXformPutFile());
		} else {
			emulator.doPutFile(rci, node);
		}
	}

	/**
	 * Process a request to remove a file or directory.
	 */
	@Override
	public void doRm(RCIDeviceDoCommand rci, KvpNode node) {
		if (emulator == null) {
			doFsCommand(rci, node, new DeviceFsXformRm());
		} else {
			// The rm command is served by the emulator's doRemoveFile.
			emulator.doRemoveFile(rci, node);
		}
	}

	@Override
	public void doUnknownCommand(RCIDeviceDoCommand rci, KvpNode node) {
		// Unrecognised file_system commands skip both the emulator and any transformer and are
		// always forwarded to the device unchanged.
		doFsCommand(rci, node);
	}


	/**
	 * Method dispatches the command as a do_command/file_system request which may be
	 * modified via a transformer.  The "transformed" command may result in multiple executions
	 * to the device.  In this case each individual result must be aggregated into the
	 * original result.  Each substitute command result must be processed by the transformer
	 * to prepare the result data.
	 *
	 * If the transformer is null, then the command is simply dispatched as usual.
	 *
	 * @param rci - The RCIDeviceDoCommand with context info and headers set as specified by
	 *              the RCI specification.  Any result returned by this method will be set in the
	 *              rci reply, it will not be returned directly.
	 * @param node - The KvpNode with the file_system command parameters.
	 * @param transformer - The transformer to apply, or null.
	 */
	public void doFsCommand(RCIDeviceDoCommand rci, KvpNode node, DeviceFsXform transformer) {

		if (transformer != null) {

			// One request can expand into several substitute commands. Each substitute's result is
			// added to the same rci, so the results build up in order.
			List<KvpNode> xformList = transformer.xformCmd(node);
			for (KvpNode n : xformList) {
				doFsCommand(rci, n);
			}

			// This runs only after every substitute has returned, because it works on the combined
			// result data.
			transformer.xformReply(rci);

		} else {
			doFsCommand(rci, node);
		}

		// Printed after dispatch and transformation, so it shows the final reply.
		System.out.printf("DeviceFsDoCommandHelper command %s:\n%s", node.getName(), rci.toString());

	}


	/**
	 * Method dispatches the command as a do_command/file_system request.  If the command is
	 * successful and returns a result with no error message, then its result will be set in the command
	 * being processed.  Otherwise the error message will be set in the result.
	 *
	 * This assumes the command has already been validated as a do_command/file_system request so it will
	 * do basic formatting and redirection of the rci to match what the actual device would provide.
	 *
	 * @param rci - The RCIDeviceDoCommand with context info and headers set as specified by
	 *              the RCI specification.  Any result returned by this method will be set in the
	 *              rci reply, it will not be returned directly.
	 * @param node - The KvpNode repsenting the file_system command and parameters.
	 */
	public void doFsCommand(RCIDeviceDoCommand rci, KvpNode node) {

		RCIDeviceDoCommand reply = null;
		KvpNode result = null;

		reply = deviceDoCommand(rci, node);

		// A null reply means the device could not be reached. Either failure gets a result named
		// after the original command, so the caller can still match it.
		if ((reply == null) ||
			(reply.hasErrors())) {
			result = new KvpNode(node.getName());
			if (reply == null) {
				addDeviceNotAvailableWarning(result);
			} else if (reply.hasErrors()) {
				addErrorServicingRequest(result, reply);
			}
		} else {
			result = reply.getResultData();
		}

		// A nameless result arriving while the result data is still empty becomes the result data
		// itself. Every other result is nested as a child. For example, a first nameless reply
		// replaces the root, and a second command's result is then appended beneath it.
		if (rci.getResultData().getChildCount() == 0 && result.getName().length() == 0) {
			rci.setResultData(result);
		} else {
			rci.getResultData().addChild(result);
		}

	}

}
