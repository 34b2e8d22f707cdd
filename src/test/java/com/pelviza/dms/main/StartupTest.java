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
import com.pelviza.dms.aic.AicManager;
import com.pelviza.dms.alarms.DeviceAlarmsManager;
import com.pelviza.dms.operation.LostConnectionStrategy;
import com.pelviza.dms.operation.OperationStrategy;

import net.embr.dp.api.Server;
import net.embr.dp.apicomp.ServerInfo;
import net.embr.dp.persistent.PersistencyManager;
import net.embr.stub.Connections;
import net.embr.stub.StubDDNSManager;
import net.embr.stub.StubLkaManager;

public class StartupTest {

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
    assertTrue(new PersistencyManager().isDefined(SoftDeviceProperties.class));
  }

  @Test
  public void pluginsLoadedHooksLkaUpdatesAndAicInactivity() throws Exception {
    TestHost.start();
    ServerInfo si = ServerInfo.getInstance();
    StubDDNSManager ddns = (StubDDNSManager) si.getExtension("DDNSManager");
    StubLkaManager lka = (StubLkaManager) si.getExtension("LkaManager");
    lka.lkaUpdate(Connections.getSession(TestHost.DEV1), "10.1.2.3");
    try {
      assertEquals("10.1.2.3", ddns.lookup("x4-lab-01"));
    } finally {
      lka.lkaUpdate(Connections.getSession(TestHost.DEV1), "127.0.0.1");
    }

    AicManager.getInstance().notifyInactivity(TestHost.DEV3);
    try {
      assertTrue(!Connections.isConnected(TestHost.DEV3));
      // the lost-connection strategy removes the DDNS binding of the ended session
      assertTrue(poll(() -> ddns.lookup("wan-lab-03") == null));
    } finally {
      Connections.deviceConnect(TestHost.DEV3);
    }
    assertEquals("127.0.0.1", ddns.lookup("wan-lab-03"));
  }

  @Test
  public void shutdownRemovesTheExtensionAndThePath() throws Exception {
    Startup plugin = TestHost.start().plugin;
    ServerInfo si = ServerInfo.getInstance();
    plugin.shutdown();
    try {
      assertNull(si.getExtension(APP));
      assertNull(si.getServer(APP));
    } finally {
      // put back what shutdown undid, as start() made it (the device listener stayed registered)
      si.registerExtension(APP, plugin);
      si.addMappedApplication("devmgmtservices", APP);
      Server server = si.getServer(APP);
      server.setNewConnectionStrategy(new OperationStrategy());
      server.setLostConnectionStrategy(new LostConnectionStrategy());
      DeviceAlarmsManager.getInstance().initialize();
    }
  }

  private static boolean poll(java.util.function.BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end)
      Thread.sleep(20);
    return done.getAsBoolean();
  }
}
