// Stand-in for the host server, not the real host.
package net.embr.dp.connection;

import net.embr.protocol.common.DeviceIdentifier;

public interface SuccessCallback {
  void onSuccess(DeviceIdentifier id);
}
