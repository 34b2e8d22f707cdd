// Stand-in for the host server, not the real host: starts the plug-in the way the host does and
// serves its SOAP API and DevicePropsServlet in Jetty.
package net.embr.stub;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;

import javax.servlet.ServletContext;

import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.server.http.RPCRouterServlet;
import org.apache.soap.server.http.ServerHTTPUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.pelviza.dms.DevicePropsServlet;
import com.pelviza.dms.main.Startup;

public class HostLauncher {

  /** What start() brings up: the Jetty server and the plug-in. */
  public static class Running {
    public final Server server;
    public final Startup plugin;
    Running(Server server, Startup plugin) { this.server = server; this.plugin = plugin; }
    public int port() { return ((ServerConnector) server.getConnectors()[0]).getLocalPort(); }
    /** Stops Jetty, then shuts the plug-in down. */
    public void stop() throws Exception { server.stop(); plugin.shutdown(); }
  }

  public static void main(String[] args) throws Exception {
    final Running running = start(Integer.getInteger("host.port", 8080));
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try { running.stop(); } catch (Exception e) { e.printStackTrace(); }
    }));
    System.out.println("Host stand-in listening on port " + running.port());
    running.server.join();
  }

  /**
   * Loads the data file (setting host.data), starts the plug-in, connects the devices marked connected
   * and serves on port (0 = a free port).
   */
  public static Running start(int port) throws Exception {
    HostData.load(new File(System.getProperty("host.data", "stubs/host-data.xml")));
    Startup plugin = new Startup();
    plugin.start();
    plugin.pluginsLoaded();
    HostData.announceDevices();
    for (String id : HostData.deviceIds()) {
      if ("true".equals(HostData.device(id).getAttribute("connected")))
        Connections.deviceConnect(id);
    }

    // Apache SOAP keeps its deployed services in a file; give it a fresh one in a temp directory.
    File dir = Files.createTempDirectory("host-soap").toFile();
    dir.deleteOnExit();
    File registry = new File(dir, "DeployedServices.ds");
    File soapXml = new File(dir, "soap.xml");
    registry.deleteOnExit();
    soapXml.deleteOnExit();
    try (FileWriter w = new FileWriter(soapXml)) {
      w.write("<soapServer><configManager value=\"org.apache.soap.server.DefaultConfigManager\">"
          + "<option name=\"filename\" value=\"" + registry.getAbsolutePath() + "\"/>"
          + "</configManager></soapServer>");
    }

    Server server = new Server(port);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/");
    ServletHolder router = new ServletHolder(new RPCRouterServlet());
    router.setInitParameter("ConfigFile", soapXml.getAbsolutePath());
    context.addServlet(router, "/soap/servlet/rpcrouter");
    context.addServlet(new ServletHolder(new DevicePropsServlet()), "/devmgmtservices/DeviceProps");
    server.setHandler(context);
    server.start();

    ServletContext sc = context.getServletContext();
    try (Reader r = new InputStreamReader(HostLauncher.class.getResourceAsStream("/DeploymentDescriptor.xml"), "UTF-8")) {
      ServerHTTPUtils.getServiceManagerFromContext(sc, soapXml.getAbsolutePath()).deploy(DeploymentDescriptor.fromXML(r));
    }
    return new Running(server, plugin);
  }
}
