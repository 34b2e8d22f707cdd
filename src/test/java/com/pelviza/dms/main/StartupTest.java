/*
 * Checks the plug-in lifecycle against the test host. TestHost.start() returns the started Startup
 * plug-in, and the tests check the extensions, mapped server, soft devices and persistent class it
 * registers, then check that shutdown removes the registrations. The shutdown test restores
 * everything in a finally block, so tests that run later in the same JVM still see a started
 * module.
 */
package com.pelviza.dms.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pelviza.TestHost;
import com.pelviza.dms.DeviceServiceImpl;
import com.pelviza.dms.SoftDeviceManager;
import com.pelviza.dms.SoftDeviceProperties;
import com.pelviza.dms.alarms.DeviceAlarmsManager;
import com.pelviza.dms.operation.LostConnectionStrategy;
import com.pelviza.dms.operation.OperationStrategy;

import net.embr.dp.api.Server;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.persistent.PersistencyManager;

public class StartupTest {

  /**
   * The name under which both the plug-in extension and its mapped server are registered.
   */
  private static final String APP = "DeviceManagementServices";

  @Test
  public void startRegistersTheModuleWithTheHost() throws Exception {
    Startup plugin = TestHost.start().plugin;
    ServerInfo si = ServerInfo.getInstance();
    assertSame(plugin, si.getExtension(APP));
    assertTrue(si.getExtension("DeviceService") instanceof DeviceServiceImpl);
    assertTrue(si.getServer(APP) != null);
    // the device listener made a soft device for each announced device, even one never connected
    assertEquals(TestHost.DEV2, SoftDeviceManager.getInstance().getSoftDevice(TestHost.DEV2).getDeviceId());
    // Start defines SoftDeviceProperties with the persistency layer.
    assertTrue(new PersistencyManager().isDefined(SoftDeviceProperties.class));
  }

  @Test
  public void shutdownRemovesTheExtensionAndThePath() throws Exception {
    Startup plugin = TestHost.start().plugin;
    ServerInfo si = ServerInfo.getInstance();
    // The asserts sit in a try block, so the re-registration below runs even when one of them
    // fails.
    plugin.shutdown();
    try {
      assertNull(si.getExtension(APP));
      assertNull(si.getExtension("DeviceService"));
      assertNull(si.getServer(APP));
    } finally {
      // put back what shutdown undid, as start() made it (the device listener stayed registered)
      si.registerExtension(APP, plugin);
      si.registerExtension("DeviceService", new DeviceServiceImpl());
      si.addMappedApplication("devmgmtservices", APP);
      Server server = si.getServer(APP);
      server.setNewConnectionStrategy(new OperationStrategy());
      server.setLostConnectionStrategy(new LostConnectionStrategy());
      DeviceAlarmsManager.getInstance().initialize();
    }
  }
}
