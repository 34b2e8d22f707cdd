/*
 * Routes each child of a do_command's parameter node to a ZigBee helper operation by matching the
 * child's name against the enum constants, and sends any name without a match to the
 * unknown-command path. doCommand attaches device_id and pan_id attributes to the command before
 * dispatching and removes them afterwards, so they are present while every handler runs. Each
 * handler creates a fresh ZigbeeDoCommandHelper, so no state carries over between sub-commands.
 */
package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceDoCommand;

import java.util.ArrayList;

/**
 * Dispatches ZigBee do_command requests to the matching helper methods.
 */
public class ZigbeeDoCommandHandler
{
	/**
	 * Constant names must equal request node names exactly, because handleCommand compares them
	 * with name(); renaming a constant changes which requests it accepts.
	 */
	private enum Commands
	{
		discover {
			@Override
			void handle(RCIDeviceDoCommand cmd, KvpNode request) {
				ZigbeeDoCommandHandler.handleDiscover(cmd, request);
			}
		},
		get_descriptor {
			@Override
			void handle(RCIDeviceDoCommand cmd, KvpNode request) {
				ZigbeeDoCommandHandler.handleGetDescriptor(cmd, request);
			}
		},
		set_descriptor {
			@Override
			void handle(RCIDeviceDoCommand cmd, KvpNode request) {
				ZigbeeDoCommandHandler.handleSetDescriptor(cmd, request);
			}
		},
		query_setting {
			@Override
			void handle(RCIDeviceDoCommand cmd, KvpNode request) {
				ZigbeeDoCommandHandler.handleQuerySetting(cmd, request);
			}
		},
		set_setting {
			@Override
			void handle(RCIDeviceDoCommand cmd, KvpNode request) {
				ZigbeeDoCommandHandler.handleSetSetting(cmd, request);
			}
		},
		query_state {
			@Override
			void handle(RCIDeviceDoCommand cmd, KvpNode request) {
				ZigbeeDoCommandHandler.handleQueryState(cmd, request);
			}
		},
		get_binding {
			@Override
			void handle(RCIDeviceDoCommand cmd, KvpNode request) {
				ZigbeeDoCommandHandler.handleGetBinding(cmd, request);
			}
		},
		set_binding {
			@Override
			void handle(RCIDeviceDoCommand cmd, KvpNode request) {
				ZigbeeDoCommandHandler.handleSetBinding(cmd, request);
			}
		},

		remove_node {
			@Override
			void handle(RCIDeviceDoCommand cmd, KvpNode request) {
				ZigbeeDoCommandHandler.handleRemoveNode(cmd, request);
			}
		};

		/**
		 * Each constant overrides this to forward to one private static handler of the outer
		 * class.
		 */
		abstract void handle(RCIDeviceDoCommand cmd, KvpNode request);
	};

	/**
	 * Only doCommand reads this; the static handlers reach the device solely through the
	 * attributes placed on cmd.
	 */
	public SoftDevice sd;
	public ZigbeeDoCommandHandler(SoftDevice sd) {
		this.sd = sd;
	}

	public void doCommand(RCIDeviceDoCommand cmd)
	{
		// Attach the device id and PAN id for the duration of the command.
		cmd.addAttribute("device_id", sd.getDeviceId());
		// Taken from the device's cached zigbee_state when the command starts; it is not refreshed
		// during dispatch.
		cmd.addAttribute("pan_id", sd.getCachedDeviceState("zigbee_state", "pan_id"));
		ArrayList<KvpNode> children = new ArrayList<KvpNode>();
		cmd.getParameters().getChildren(children);
		// Children are handled one after another, so a single do_command can carry several
		// sub-commands, for example query_state followed by get_binding.
		for(KvpNode child: children)
			handleCommand(cmd, child);
		// Reached only when every handler returns normally.
		cmd.removeAttribute("device_id");
		cmd.removeAttribute("pan_id");
	}			

	/**
	 * Method looks up the command named by the request and dispatches it
	 * for processing; unknown commands are passed to the device.
	 * @param cmd
	 * @param request
	 */
	public void handleCommand(RCIDeviceDoCommand cmd, KvpNode request)
	{
		// Linear scan with the first match winning; for example "set_setting" dispatches to
		// handleSetSetting, while "reboot" matches nothing and falls through.
		for (Commands command : Commands.values()) {
			if (request.getName().equals(command.name())) {
				command.handle(cmd, request);
				return;
			}
		}
		handleUnknownCommand(cmd, request);
	}
	
	private static void handleDiscover(RCIDeviceDoCommand cmd,KvpNode request) {
		ZigbeeDoCommandHelper helper = new ZigbeeDoCommandHelper();
		helper.doDiscover(cmd, request);
	}

	private static void handleSetDescriptor(RCIDeviceDoCommand cmd,KvpNode request) {
		ZigbeeDoCommandHelper helper = new ZigbeeDoCommandHelper();
		helper.doSetDescriptor(cmd, request);
	}

	private static void handleGetDescriptor(RCIDeviceDoCommand cmd,KvpNode request) {
		ZigbeeDoCommandHelper helper = new ZigbeeDoCommandHelper();
		helper.doGetDescriptor(cmd, request);
	}

	private static void handleQuerySetting(RCIDeviceDoCommand cmd,KvpNode request) {
		ZigbeeDoCommandHelper helper = new ZigbeeDoCommandHelper();
		helper.doQuerySetting(cmd, request);
	}

	private static void handleSetSetting(RCIDeviceDoCommand cmd,KvpNode request) {
		ZigbeeDoCommandHelper helper = new ZigbeeDoCommandHelper();
		helper.doSetSetting(cmd, request);
		// Runs after doSetSetting, because the special-case check looks for the result that call
		// just added to cmd's result data.
		helper.handleSpecialCaseSet(cmd, request);
	}

	private static void handleQueryState(RCIDeviceDoCommand cmd,KvpNode request) {
		ZigbeeDoCommandHelper helper = new ZigbeeDoCommandHelper();
		helper.doQueryState(cmd, request);
	}

	private static void handleGetBinding(RCIDeviceDoCommand cmd,KvpNode request) {
		ZigbeeDoCommandHelper helper = new ZigbeeDoCommandHelper();
		helper.doGetBinding(cmd, request);
	}

	/**
	 * A set_binding request yields no result entry and, unlike an unknown name, is not forwarded
	 * to the device.
	 */
	private static void handleSetBinding(RCIDeviceDoCommand cmd,KvpNode request) {
		// Setting bindings is not supported.
	}
	
	private static void handleRemoveNode(RCIDeviceDoCommand cmd,KvpNode request) {
		ZigbeeDoCommandHelper helper = new ZigbeeDoCommandHelper();
		helper.doRemoveNode(cmd, request);
	}
	
	private static void handleUnknownCommand(RCIDeviceDoCommand cmd,KvpNode request) {
		ZigbeeDoCommandHelper helper = new ZigbeeDoCommandHelper();
		helper.doUnknownCommand(cmd, request);
	}
};
