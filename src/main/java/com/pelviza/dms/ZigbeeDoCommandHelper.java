package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.core.RCIDeviceQueryStateCommand;

import java.util.ArrayList;

/**
 * Each query first answers from the persistence layer. The gateway is asked only when get_latest
 * is requested, or when nothing is stored. A successful device answer is persisted and then
 * re-read, so the returned data always comes from the persisted store.
 */
public class ZigbeeDoCommandHelper extends AbstractDeviceDoCommandHelper
{
	public ZigbeeDoCommandHelper() {
		super("zigbee", new String[] {"device_id", "pan_id"});
	}
	
	public void doDiscover(RCIDeviceDoCommand cmd,KvpNode request) {
		RCIDeviceDoCommand requestPersistent = dupDoCommand(cmd, request, true);
		ZigbeePersistencyHelper pcli_helper = new ZigbeePersistencyHelper();
		pcli_helper.doDiscover(requestPersistent);

		KvpNode responsePersistent = requestPersistent.getResultData().getChild(request.getName());
		// Discover always returns device data, so it contacts the gateway only when get_latest is
		// set; otherwise it returns the stored result even if it is empty.
		boolean isResponsePresent = responsePersistent.getChildCount("device") > 0;

		if (isGetLatest(cmd)) {
			RCIDeviceDoCommand responseDevice = deviceDoCommand(cmd, request);
			if( responseDevice != null && !responseDevice.hasErrors()) {
				copyAttributes(cmd, responseDevice);
				// Now, persist the value on the host machine.
				pcli_helper.persistDiscover(responseDevice);
				// Finally, re-run the persistence layer.
				pcli_helper.doDiscover(cmd);
			} else {
				if( responseDevice == null ) {
					addGatewayNotAvailableWarning(responsePersistent);
				} else {
					addErrorServicingRequest(responsePersistent, responseDevice);
				}
				cmd.getResultData().addChild(responsePersistent);
			}
		} else {
			// The result node is moved from the duplicated command into cmd's result data.
			cmd.getResultData().addChild(responsePersistent);
		}
	}

	public void doQueryState(RCIDeviceDoCommand cmd,KvpNode request) {
		RCIDeviceDoCommand requestPersistent = dupDoCommand(cmd, request, true);
		ZigbeePersistencyHelper pcli_helper = new ZigbeePersistencyHelper();
		pcli_helper.doQueryState(requestPersistent, request);

		KvpNode responsePersistent = requestPersistent.getResultData().getChild(request.getName());
		boolean isResponsePresent = responsePersistent.getChildCount() > 0;
		// Stored data is used only when it is present and get_latest was not requested.
		if( ! isGetLatest(cmd) && isResponsePresent) {
			cmd.getResultData().addChild(responsePersistent);
		} else {
			RCIDeviceDoCommand responseDevice = deviceDoCommand(cmd, request);
			if( responseDevice != null && ! responseDevice.hasErrors() ) {
				copyAttributes(cmd, responseDevice);
				// Now, persist the value on the host machine.
				pcli_helper.persistQueryState(responseDevice, request);
				// Finally, re-run the persistence layer.
				pcli_helper.doQueryState(cmd, request);
			} else {
				if( responseDevice == null ) {
					addGatewayNotAvailableWarning(responsePersistent);
				} else {
					addErrorServicingRequest(responsePersistent, responseDevice);
				}
				cmd.getResultData().addChild(responsePersistent);
			}
		}
	}

	public void doQuerySetting(RCIDeviceDoCommand cmd,KvpNode request) {
		RCIDeviceDoCommand requestPersistent = dupDoCommand(cmd, request, true);
		ZigbeePersistencyHelper pcli_helper = new ZigbeePersistencyHelper();
		pcli_helper.doQuerySetting(requestPersistent, request);

		KvpNode responsePersistent = requestPersistent.getResultData().getChild(request.getName());
		boolean isResponsePresent = responsePersistent.getChildCount() > 0;
		if( ! isGetLatest(cmd) && isResponsePresent) {
			cmd.getResultData().addChild(responsePersistent);
		} else {
			RCIDeviceDoCommand responseDevice = deviceDoCommand(cmd, request);
			if( responseDevice != null && ! responseDevice.hasErrors() ) {
				copyAttributes(cmd, responseDevice);
				// Now, persist the value on the host machine.
				pcli_helper.persistQuerySetting(responseDevice, request);
				// Finally, re-run the persistence layer.
				pcli_helper.doQuerySetting(cmd, request);
			} else {
				if( responseDevice == null ) {
					addGatewayNotAvailableWarning(responsePersistent);
				} else {
					addErrorServicingRequest(responsePersistent, responseDevice);
				}
				cmd.getResultData().addChild(responsePersistent);
			}
		}
	}

	public void doGetDescriptor(RCIDeviceDoCommand cmd,KvpNode request) {
		RCIDeviceDoCommand requestPersistent = dupDoCommand(cmd, request, true);
		ZigbeePersistencyHelper pcli_helper = new ZigbeePersistencyHelper();
		pcli_helper.doGetDescriptors(requestPersistent, request);

		KvpNode responsePersistent = requestPersistent.getResultData().getChild(request.getName());
		boolean isResponsePresent = responsePersistent.getChildCount() > 0;
		if( ! isGetLatest(cmd) && isResponsePresent) {
			cmd.getResultData().addChild(responsePersistent);
		} else {
			RCIDeviceDoCommand responseDevice = deviceDoCommand(cmd, request);
			if( responseDevice != null && ! responseDevice.hasErrors() ) {
				copyAttributes(cmd, responseDevice);
				// Now, persist the value on the host machine.
				pcli_helper.persistGetDescriptors(responseDevice, request);
				// Finally, re-run the persistence layer.
				pcli_helper.doGetDescriptors(cmd, request);
			} else {
				if( responseDevice == null ) {
					addGatewayNotAvailableWarning(responsePersistent);
				} else {
					addErrorServicingRequest(responsePersistent, responseDevice);
				}
				cmd.getResultData().addChild(responsePersistent);
			}
		}
	}

	public void doGetBinding(RCIDeviceDoCommand cmd,KvpNode request) {
		RCIDeviceDoCommand requestPersistent = dupDoCommand(cmd, request, true);
		ZigbeePersistencyHelper pcli_helper = new ZigbeePersistencyHelper();
		pcli_helper.doGetBindings(requestPersistent, request);

		KvpNode responsePersistent = requestPersistent.getResultData().getChild(request.getName());
		boolean isResponsePresent = responsePersistent.getChildCount() > 0;
		if( ! isGetLatest(cmd) && isResponsePresent) {
			cmd.getResultData().addChild(responsePersistent);
		} else {
			RCIDeviceDoCommand responseDevice = deviceDoCommand(cmd, request);
			if( responseDevice != null && ! responseDevice.hasErrors() ) {
				copyAttributes(cmd, responseDevice);
				// Now, persist the value on the host machine.
				pcli_helper.persistGetBindings(responseDevice, request);
				// Finally, re-run the persistence layer.
				pcli_helper.doGetBindings(cmd, request);
			} else {
				if( responseDevice == null ) {
					addGatewayNotAvailableWarning(responsePersistent);
				} else {
					addErrorServicingRequest(responsePersistent, responseDevice);
				}
				cmd.getResultData().addChild(responsePersistent);
			}
		}
	}


	public void doSetSetting(RCIDeviceDoCommand cmd,KvpNode request) {
		RCIDeviceDoCommand responseDevice = deviceDoCommand(cmd, request);
		// A device response that has errors is passed through unchanged as the result, and nothing
		// is persisted.
		if( responseDevice != null && ! responseDevice.hasErrors() ) {
			// First, copy the info into the original request.
			copyAttributes(cmd, responseDevice);
			// Now, persist the value if necessary
			ZigbeePersistencyHelper pcli_helper = new ZigbeePersistencyHelper();
			pcli_helper.persistSetSetting(responseDevice, request);
		} else {
			if( responseDevice == null ) {
				// The gateway did not answer; build a warning result instead.
				KvpNode responsePersistent = new KvpNode(request.getName());
				responsePersistent.setAttribute("addr", request.getAttribute("addr"));
				addGatewayNotAvailableWarning(responsePersistent);
				responseDevice = new RCIDeviceDoCommand(request);
				responseDevice.getResultData().addChild(responsePersistent);
			}
		}
		//just add the response
		cmd.getResultData().addChild(responseDevice.getResultData().getChild(request.getName()));
	}

	public void doSetDescriptor(RCIDeviceDoCommand cmd,KvpNode request) {
		RCIDeviceDoCommand responseDevice = deviceDoCommand(cmd, request);
		if( responseDevice != null && ! responseDevice.hasErrors() ) {
			// First, copy the info into the original request.
			copyAttributes(cmd, responseDevice);
			// Now, persist the value if necessary
			ZigbeePersistencyHelper pcli_helper = new ZigbeePersistencyHelper();
			// Unlike doSetSetting, this persists from the original cmd rather than from the device
			// response.
			pcli_helper.persistSetDescriptor(cmd, request);
		} else {
			if( responseDevice == null ) {
				// The gateway did not answer; build a warning result instead.
				KvpNode responsePersistent = new KvpNode(request.getName());
				responsePersistent.setAttribute("addr", request.getAttribute("addr"));
				addGatewayNotAvailableWarning(responsePersistent);
				responseDevice = new RCIDeviceDoCommand(request);
				responseDevice.getResultData().addChild(responsePersistent);
			}
		}
		//just add the response
		cmd.getResultData().addChild(responseDevice.getResultData().getChild(request.getName()));
	}
	
	public void doRemoveNode(RCIDeviceDoCommand cmd,KvpNode request) {
		ZigbeePersistencyHelper pcli_helper = new ZigbeePersistencyHelper();
		pcli_helper.removeNode(cmd, request);
	}

	public void doUnknownCommand(RCIDeviceDoCommand cmd,KvpNode request) {
		RCIDeviceDoCommand responseDevice = deviceDoCommand(cmd, request);
		if( responseDevice != null ) {
			KvpNode responsePersistent = responseDevice.getResultData().getChild(request.getName());
			if( responsePersistent != null ) {
				cmd.getResultData().addChild(responsePersistent);
			} else {
				responsePersistent = new KvpNode(request.getName());
				addErrorServicingRequest(responsePersistent, responseDevice);
				cmd.getResultData().addChild(responsePersistent);
			}
		} else {
			KvpNode responsePersistent = new KvpNode(request.getName());
			addGatewayNotAvailableWarning(responsePersistent);
			// responseDevice is null on this path, so this is called with a null response.
			addErrorServicingRequest(responsePersistent, responseDevice);
			cmd.getResultData().addChild(responsePersistent);
		}
	}

	/**
	 * This method is called to handle a couple of special case scenarios
	 * with the set_commands.
	 * 
	 * @param cmd
	 * @param request
	 */
	public void handleSpecialCaseSet(RCIDeviceDoCommand cmd,KvpNode request) {
		MeshNodeAddress fromAddr = new MeshNodeAddress(request.getAttribute("addr"));

		KvpNode responsePersistent = findResult(cmd.getResultData(), request.getName(), fromAddr);
		// Bulletproof: If cannot find the original result, just give up.
		if( responsePersistent == null || responsePersistent.hasErrors())
			return;

		//Test for the change of RadioPanId
		KvpNode node = commandContains(request, "radio", "pan_id");
		if( node != null ) {
			handleChangedRadioPanId(cmd, fromAddr, node);
		}
	}
	
	private void handleChangedRadioPanId(RCIDeviceDoCommand cmd, MeshNodeAddress fromAddr, KvpNode node) {
		String value = node.getStringValue();
		String deviceId = (String) cmd.getAttributes().get("device_id");
		SoftDeviceProperties props = SoftDeviceManager.getInstance().getProperties(deviceId);

		// First, make sure that we are changing the gateway address
		// if not, just quit now
		if( !isGatewayRadio(props, fromAddr) ) {
			return;
		}

		// Next, verify that the panid has changed.
		ZigbeePersistencyHelper pcli_helper = new ZigbeePersistencyHelper();
		// The cached state is refreshed only when updateGateway reports a change. Refresh failures
		// are ignored, so the set result stands either way.
		if(pcli_helper.updateGateway(cmd, value)) {
			// The gateway changed; refresh the soft device's cached
			// zigbee state so that other calls use the new gateway.
			try {
				kludgeFreshZigbeeState(deviceId);
			} catch(Exception e) {
			}
		}
		
	}

	private boolean isGatewayRadio(SoftDeviceProperties props, MeshNodeAddress fromAddr) {
		try {
			// A missing property or address yields false instead of an exception.
			return props.getProperty("zigbeeGatewayAddr").equals(fromAddr.getAddress());
		} catch(Exception e) {
			return false;
		}
	}

	private KvpNode findResult(KvpNode resultData, String cmdName, MeshNodeAddress addr)
	{
		KvpNode ret = null;
		ArrayList<KvpNode> cmdResults = new ArrayList<KvpNode>();
		resultData.getChildren(cmdName, cmdResults );
		// Loop through all the commands in the list....
		for (KvpNode cmdResult: cmdResults)
		{
			try
			{
				// Results with no "addr" attribute throw here and are skipped. The first matching
				// address wins.
				if (cmdResult.getAttribute("addr").equals(addr.getAddress()))
				{
					// Node match.
					ret = cmdResult;
					break;
				}			
			}
			catch(Exception ex)
			{
				// Just eat exceptions...
			}
		}
		// Null if no result matched the address.
		return ret;
	}

	private KvpNode commandContains(KvpNode cmd, String stateName, String propName) {
		KvpNode ret = null;
		try
		{
			// A missing intermediate child throws, and that is treated as absent.
			ret = cmd.getChild(stateName).getChild(propName);
		}
		catch(Exception ex)
		{
			// Not present.
		}
		return ret;
	}

	private void addGatewayNotAvailableWarning(KvpNode node) {
		addDeviceNotAvailableWarning(node, "gateway");
	}
	
	// Refreshes the cached zigbee state by issuing a query_state
	// with get_latest against the soft device.
	private void kludgeFreshZigbeeState(String deviceId) {
		KvpNode request = new KvpNode("query_state");
		request.addChild( new KvpNode("zigbee_state"));
		RCIDeviceQueryStateCommand cmd = new RCIDeviceQueryStateCommand(request);
		// get_latest forces the query to the device, so that cached zigbee_state, and with it
		// zigbeeGatewayAddr, are renewed.
		cmd.addAttribute("action", "get_latest");
		cmd.toString();
		try {
			SoftDevice dev = SoftDeviceManager.getInstance().getSoftDevice(deviceId);
			dev.doCommand(cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	private class MeshNodeAddress {

		protected String address = null;

		public MeshNodeAddress(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}
	}
};
