/*
 * Starts one host per test JVM and lets tests call its SOAP API over HTTP. start launches the host
 * on the first call and keeps it. soap builds a SOAP envelope with positional string arguments,
 * posts it to the host's RPC router with optional Basic authentication, and returns the text of
 * the first return element of the reply. The three device id constants are shared by the test
 * classes, which expect the host's device table to hold them.
 */
package com.pelviza;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import net.embr.stub.HostLauncher;

/** Test helper: one host stand-in per test JVM, started as the launcher starts it, on a free port. */
public final class TestHost {

  /**
   * Shared by the tests as the ids of the devices that get_devices lists for the admin user.
   */
  public static final String DEV1 = "00000000-00000000-00409DFF-FF000001";
  public static final String DEV2 = "00000000-00000000-00409DFF-FF000002";
  public static final String DEV3 = "00000000-00000000-00409DFF-FF000003";

  /**
   * Set once by start and reused by every later call, so all tests in the JVM talk to the same
   * host and share its state.
   */
  private static HostLauncher.Running running;

  private TestHost() {}

  /**
   * Synchronized so that concurrent first calls launch only one host; soap later reads the port
   * actually used through port().
   */
  public static synchronized HostLauncher.Running start() throws Exception {
    if (running == null) running = HostLauncher.start(0);
    return running;
  }

  /** Calls a method of the SOAP API over HTTP and answers the returned string (the RCI reply). */
  public static String soap(String method, String user, String password, String... args) throws Exception {
    StringBuilder body = new StringBuilder("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
        + "<SOAP-ENV:Body><ns1:" + method + " xmlns:ns1=\"urn:DeviceManagementServicesAPI\""
        + " SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
    // Each argument becomes an element named p0, p1, ... in order, typed xsd:string. The ampersand
    // is escaped first so that the entities added for angle brackets are not escaped twice: "A&<"
    // becomes "A&amp;&lt;".
    for (int i = 0; i < args.length; i++) {
      body.append("<p").append(i).append(" xsi:type=\"xsd:string\">")
          .append(args[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
          .append("</p").append(i).append(">");
    }
    body.append("</ns1:").append(method).append("></SOAP-ENV:Body></SOAP-ENV:Envelope>");
    // Calls start, so the first SOAP call also launches the host if no test has done so yet.
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + start().port() + "/soap/servlet/rpcrouter").openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    c.setRequestProperty("SOAPAction", "\"\"");
    if (null != user)   // null: no Authorization header
      c.setRequestProperty("Authorization", "Basic "
          + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    // For status codes of 400 and above, getInputStream would throw, so the body is read from the
    // error stream instead and a SOAP fault reply is still parsed.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    byte[] reply = in.readAllBytes();
    // Only the first return element is read; a reply with none makes item(0) null and ends in a
    // NullPointerException, which fails the calling test.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(reply))
        .getElementsByTagName("return").item(0).getTextContent();
  }
}
