/*
 * Parses RCI command text into a command, runs it and returns the command's result as XML.
 * Failures come back as XML in the returned string instead of being thrown. deviceDoRciCommand
 * looks up the soft device by id and hands the command to it, while deviceDoRciCommandv2 first
 * calls RPCAuthJavaProvider.getRequest() and then lets the command run itself. In both, a
 * DeviceNotProvisionedException becomes a fixed error result, and any other exception is logged
 * and wrapped into an error result.
 */
package com.pelviza.dms;

import com.pelviza.config.core.RPCAuthJavaProvider;
import com.pelviza.config.core.RciCommand;
import com.pelviza.config.core.RciCommandError;
import com.pelviza.config.core.RciCommandResult;
import com.pelviza.config.core.RciCommandResultImpl;
import com.pelviza.config.core.RciServerCommandFactory;
import com.pelviza.config.util.SystemLog;

/**
 * The DeviceManagementServicesAPI interface provides operations to be used
 * by other Device Cloud application process to make services requests.
 *
 */
public class DeviceManagementServicesAPI {


	public DeviceManagementServicesAPI() {
		SystemLog.debug("DeviceManagementServicesAPI CTOR.");
	}


	public String deviceDoRciCommand(String devid, String rciCommandText) {

		StringBuilder responseSB = new StringBuilder();
		SystemLog.debug("DmsApi:deviceDoRciCommand:\n" + rciCommandText + "\n");

		try {

			// A parse failure here skips the device lookup and is reported through the generic
			// catch below.
			RciCommand theCommand = RciServerCommandFactory.create(rciCommandText);

			SoftDevice softDevice = SoftDeviceManager.getInstance().getSoftDevice(devid);
			SystemLog.debug("Sending " + theCommand.getName() + " command to soft device " + softDevice.getDeviceId());

			// The command holds its own result after this call, which is why resultToXml is called
			// on the command and not on a returned value.
			softDevice.doCommand(theCommand);

			// Only reached when every earlier step succeeded; each catch writes its own error XML
			// into the same builder instead.
			theCommand.resultToXml(responseSB, "");

		} catch (DeviceNotProvisionedException e) {

			// The command object may not exist yet, so the error result is built with a null
			// command and a fixed code and message.
			RciCommandError error = new RciCommandError("", 302, 1, "Device not provisioned");
			RciCommandResult errorResult = new RciCommandResultImpl(null /*command*/, error);

			errorResult.toXml(responseSB, "");

		} catch (Exception ex) {
			SystemLog.log("deviceDoRciCommandException", ex);
			RciCommandResult errorResult = new RciCommandResultImpl(null /*command*/, ex);
			errorResult.toXml(responseSB, "");
		}

		return responseSB.toString();
	}


	public String deviceDoRciCommandv2(String rciCommandText) {

    	// The return value is not used.
    	RPCAuthJavaProvider.getRequest();

		StringBuilder responseSB = new StringBuilder();


		try {

			RciCommand theCommand = RciServerCommandFactory.create(rciCommandText);
			SystemLog.debug("DmsApi:deviceDoRciCommandv2: " + theCommand.getName() + "\n");
			// Unlike deviceDoRciCommand, no device id is passed in, so no soft device is looked up
			// here.
			theCommand.doCommand();

			theCommand.resultToXml(responseSB, "");

		} catch (DeviceNotProvisionedException e) {

			RciCommandError error = new RciCommandError("", 302, 1, "Device not provisioned");
			RciCommandResult errorResult = new RciCommandResultImpl(null /*command*/, error);

			errorResult.toXml(responseSB, "");

		} catch (Exception ex) {
			SystemLog.log("deviceDoRciCommandv2Exception", ex);
			RciCommandResult errorResult = new RciCommandResultImpl(null /*command*/, ex);
			errorResult.toXml(responseSB, "");
		}

		return responseSB.toString();
	}


}
