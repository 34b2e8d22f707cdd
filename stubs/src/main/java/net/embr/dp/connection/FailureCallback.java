// Stand-in for the host server, not the real host.
package net.embr.dp.connection;

import net.embr.protocol.common.DeviceIdentifier;

public interface FailureCallback {
  void onFailure(DeviceIdentifier id, int code, String message);
}
