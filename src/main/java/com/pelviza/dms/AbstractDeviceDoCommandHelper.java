package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.core.RciCommandError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of the do_command helpers of one target ("zigbee", "file_system"). The command being
 * served carries server-side context attributes (device_id, ...); the requests sent to the device
 * are new do_command commands that hold one request each and none of those attributes.
 */
public abstract class AbstractDeviceDoCommandHelper {

	protected String target;

	/**
	 * The command attributes that are server-side context of this target.
	 */
	protected String[] contextAttributeNames;

	public AbstractDeviceDoCommandHelper(String target) {
		// By default device_id is the only context attribute.
		this(target, new String[] {"device_id"});
	}

	public AbstractDeviceDoCommandHelper(String target, String[] contextAttributeNames) {
		this.target = target;
		this.contextAttributeNames = contextAttributeNames;
	}

	/**
	 * Sends a do_command of this target holding only request to the device named by the
	 * device_id attribute of cmd, through its physical device adapter (not through the soft
	 * device). Returns the sent command, which holds the device's reply, or null when the device
	 * is not connected.
	 */
	public RCIDeviceDoCommand deviceDoCommand(RCIDeviceDoCommand cmd, KvpNode request) {
		// Read from the served command, because the command sent to the device never carries it.
		String deviceId = (String) cmd.getAttributes().get("device_id");
		RCIDeviceDoCommand deviceCmd = newDoCommand(request);
		try {
			PhysicalDeviceAdapter pda = PhysicalDeviceAdapterManager.getInstance().getPhysicalDeviceAdapter(deviceId);
			// Only DeviceNotConnectedException turns into null. Runtime exceptions reach the
			// caller.
			pda.doCommand(deviceCmd);
		} catch (DeviceNotConnectedException e) {
			return null;
		}
		return deviceCmd;
	}

	/**
	 * A new do_command of this target holding only request; with copyContext, the context
	 * attributes of cmd are copied to it.
	 */
	public RCIDeviceDoCommand dupDoCommand(RCIDeviceDoCommand cmd, KvpNode request, boolean copyContext) {
		// newDoCommand copies the request, so the sent command shares no nodes with the served
		// one.
		RCIDeviceDoCommand dup = newDoCommand(request);
		if (copyContext) {
			copyAttributes(cmd, dup);
		}
		return dup;
	}

	public boolean isGetLatest(RCIDeviceDoCommand doCommand) {
		return doCommand.hasGetLatestOption();
	}

	/**
	 * Copies the context attributes that from has to to.
	 */
	public void copyAttributes(RCIDeviceDoCommand from, RCIDeviceDoCommand to) {
		Map attributes = from.getAttributes();
		for (String name : contextAttributeNames) {
			String value = (String) attributes.get(name);
			// Attributes missing from the source are skipped, not added empty.
			if (value != null) {
				to.addAttribute(name, value);
			}
		}
	}

	/**
	 * Adds to result an error saying the request could not be served, with the errors of the
	 * device's reply (if any) as hints.
	 */
	public void addErrorServicingRequest(KvpNode result, RCIDeviceDoCommand reply) {
		RciCommandError error = new RciCommandError("", RciCommandError.PROCESSING_ERROR, 1, "Error servicing " + target + " request");
		if (reply != null) {
			// a device error at command level is both a command error and a node of the result
			LinkedHashSet<String> hints = new LinkedHashSet<String>();
			// The set keeps first-seen order and drops a description seen both as a command error
			// and as a result node.
			Iterator i = reply.getErrors().iterator();
			while (i.hasNext()) {
				hints.add(((RciCommandError) i.next()).getDescription());
			}
			// Error nodes nested anywhere in the result data add their desc text too.
			collectErrorDescriptions(reply.getResultData(), hints);
			for (String hint : hints) {
				error.addHint(hint);
			}
		}
		result.addError(error);
	}

	public void addDeviceNotAvailableWarning(KvpNode node) {
		addDeviceNotAvailableWarning(node, "device");
	}

	/**
	 * Adds to node a warning (not an error) that the device, or what stands for it, is not
	 * available: <warning id="303"><desc>...</desc></warning>.
	 */
	public void addDeviceNotAvailableWarning(KvpNode node, String what) {
		KvpNode desc = new KvpNode("desc");
		// what must not be empty: "device" gives "Device not available", while "" throws.
		desc.setStringValue(what.substring(0, 1).toUpperCase() + what.substring(1) + " not available");
		KvpNode warning = new KvpNode("warning");
		warning.setAttribute("id", "303");
		warning.addChild(desc);
		node.addChild(warning);
	}

	public void doGetFile(RCIDeviceDoCommand cmd, KvpNode request) {
		// Every file request falls back to doUnknownCommand; subclasses override the ones they
		// serve.
		doUnknownCommand(cmd, request);
	}

	public void doLs(RCIDeviceDoCommand cmd, KvpNode request) {
		doUnknownCommand(cmd, request);
	}

	public void doPutFile(RCIDeviceDoCommand cmd, KvpNode request) {
		doUnknownCommand(cmd, request);
	}

	public void doRm(RCIDeviceDoCommand cmd, KvpNode request) {
		doUnknownCommand(cmd, request);
	}

	public abstract void doUnknownCommand(RCIDeviceDoCommand cmd, KvpNode request);

	private RCIDeviceDoCommand newDoCommand(KvpNode request) {
		KvpNode parameters = new KvpNode("do_command");
		// Only the target attribute is set; dupDoCommand adds context attributes when asked.
		parameters.setAttribute("target", target);
		parameters.addChild((KvpNode) request.copy());
		return new RCIDeviceDoCommand(parameters);
	}

	/**
	 * Collects the descriptions of the <error> nodes found in node's tree.
	 */
	private void collectErrorDescriptions(KvpNode node, Set<String> descriptions) {
		if (node == null) {
			return;
		}
		ArrayList<KvpNode> children = new ArrayList<KvpNode>();
		node.getChildren(children);
		for (KvpNode child : children) {
			// An error node's own children are not searched further.
			if ("error".equals(child.getName())) {
				KvpNode desc = child.getChild("desc");
				if (desc != null) {
					// Errors without a desc child give no hint.
					descriptions.add(desc.getStringValue());
				}
			} else {
				collectErrorDescriptions(child, descriptions);
			}
		}
	}
}
