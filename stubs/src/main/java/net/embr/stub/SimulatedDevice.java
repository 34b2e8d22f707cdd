// Stand-in for the host server, not the real host.
package net.embr.stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.embr.fw.application.VersionHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A small device behind the EDP connector: it keeps its own settings and state trees (seeded from
 * the device's &lt;settings&gt; and &lt;state&gt; in the host data file) and answers each
 * rci_request with an rci_reply:
 * query_setting / query_state give the whole tree or the groups asked for; set_setting / set_state
 * merge the given groups and answer each group name as an empty element; set_factory_default
 * restores the settings of the data file and echoes the command; any other command is echoed as
 * received. A group the device does not have is answered with an "Unknown group" error.
 */
public class SimulatedDevice {
  private static final Map<String, SimulatedDevice> devices = new HashMap<String, SimulatedDevice>();

  /** The device with this id, created on first use. */
  public static SimulatedDevice get(String deviceId) {
    synchronized (devices) {
      SimulatedDevice d = devices.get(deviceId);
      if (d == null) {
        d = new SimulatedDevice(deviceId);
        devices.put(deviceId, d);
      }
      return d;
    }
  }

  private final String deviceId;
  private final Document doc;
  private Element settings;
  private Element state;

  private SimulatedDevice(String deviceId) {
    this.deviceId = deviceId;
    this.doc = newBuilder().newDocument();
    this.settings = seed("settings");
    this.state = seed("state");
  }

  public String getDeviceId() {
    return deviceId;
  }

  /** Answers one RCI request (UTF-8 XML) with the reply bytes. */
  public synchronized byte[] handle(byte[] request) throws IOException {
    Element root;
    try {
      root = newBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
    } catch (Exception e) {
      throw new IOException("Device " + deviceId + " cannot parse the request: " + e.getMessage(), e);
    }
    strip(root);
    String version = root.getAttribute("version");
    StringBuilder out = new StringBuilder();
    out.append("<rci_reply version=\"").append(version.length() == 0 ? "1.1" : escape(version, true)).append("\">");
    for (Element cmd : children(root))
      answer(cmd, out);
    out.append("</rci_reply>");
    return out.toString().getBytes(StandardCharsets.UTF_8);
  }

  /** Takes a firmware image; a version above 0 becomes the firmware version the device reports. */
  public synchronized void loadFirmware(byte[] image, int version) {
    CRC32 crc = new CRC32();
    crc.update(image);
    System.err.println("[host] device " + deviceId + " loaded firmware image of " + image.length
        + " bytes (crc32 " + crc.getValue() + ")"
        + (version > 0 ? ", version " + VersionHelper.formatVersion(version) : ""));
    if (version > 0) {
      Element info = first(state, "device_info");
      if (info == null) {
        info = doc.createElement("device_info");
        state.appendChild(info);
      }
      Element field = first(info, "firmwaresoftrevstr");
      if (field == null) {
        field = doc.createElement("firmwaresoftrevstr");
        info.appendChild(field);
      }
      field.setTextContent(VersionHelper.formatVersion(version));
    }
  }

  /** The data points the device reports (name to value), from its &lt;datapoint&gt; elements. */
  public synchronized Map<String, String> dataPoints() {
    Map<String, String> m = new LinkedHashMap<String, String>();
    Element src = HostData.device(deviceId);
    if (src != null) {
      for (Element dp : children(src)) {
        if (dp.getTagName().equals("datapoint"))
          m.put(dp.getAttribute("name"), dp.getAttribute("value"));
      }
    }
    return m;
  }

  private void answer(Element cmd, StringBuilder out) {
    String name = cmd.getTagName();
    if (name.equals("query_setting") || name.equals("query_state")) {
      Element tree = name.equals("query_setting") ? settings : state;
      out.append('<').append(name).append('>');
      List<Element> asked = children(cmd);
      if (asked.isEmpty()) {
        for (Element g : children(tree))
          write(g, out);
      } else {
        for (Element a : asked) {
          List<Element> found = matching(tree, a);
          if (found.isEmpty())
            unknownGroup(a, out);
          for (Element g : found)
            write(g, out);
        }
      }
      out.append("</").append(name).append('>');
    } else if (name.equals("set_setting") || name.equals("set_state")) {
      Element tree = name.equals("set_setting") ? settings : state;
      out.append('<').append(name).append('>');
      for (Element a : children(cmd)) {
        List<Element> found = matching(tree, a);
        if (found.isEmpty()) {
          unknownGroup(a, out);
          continue;
        }
        for (Element g : found)
          merge(g, a);
        out.append('<').append(a.getTagName());
        if (a.hasAttribute("index"))
          out.append(" index=\"").append(escape(a.getAttribute("index"), true)).append('"');
        out.append("/>");
      }
      out.append("</").append(name).append('>');
    } else {
      if (name.equals("set_factory_default"))
        settings = seed("settings");
      write(cmd, out);
    }
  }

  private void unknownGroup(Element asked, StringBuilder out) {
    out.append('<').append(asked.getTagName());
    if (asked.hasAttribute("index"))
      out.append(" index=\"").append(escape(asked.getAttribute("index"), true)).append('"');
    out.append("><error id=\"1\"><desc>Unknown group</desc></error></").append(asked.getTagName()).append('>');
  }

  /** Elements of parent that the asked element names: same name, and same index when one is asked. */
  private static List<Element> matching(Element parent, Element asked) {
    List<Element> l = new ArrayList<Element>();
    String index = asked.hasAttribute("index") ? asked.getAttribute("index") : null;
    for (Element e : children(parent)) {
      if (!e.getTagName().equals(asked.getTagName()))
        continue;
      String own = e.hasAttribute("index") ? e.getAttribute("index") : "1";
      if (index == null || index.equals(own))
        l.add(e);
    }
    return l;
  }

  /** Merges the fields of src into target: given values replace, new fields are added. */
  private void merge(Element target, Element src) {
    for (Element c : children(src)) {
      List<Element> found = matching(target, c);
      if (found.isEmpty()) {
        target.appendChild(doc.importNode(c, true));
        continue;
      }
      Element t = found.get(0);
      NamedNodeMap attrs = c.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++)
        t.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
      if (!children(c).isEmpty()) {
        merge(t, c);
      } else {
        t.setTextContent(c.getTextContent());
      }
    }
  }

  /** A copy of the device's &lt;settings&gt; or &lt;state&gt; element from the host data file. */
  private Element seed(String which) {
    Element tree = doc.createElement(which);
    Element src = HostData.device(deviceId);
    Element from = src == null ? null : first(src, which);
    if (from != null) {
      for (Element g : children(from))
        tree.appendChild(doc.importNode(g, true));
      strip(tree);
    }
    return tree;
  }

  /** Drops the whitespace-only text between child elements. */
  private static void strip(Element e) {
    boolean hasElements = !children(e).isEmpty();
    Node n = e.getFirstChild();
    while (n != null) {
      Node next = n.getNextSibling();
      if (n.getNodeType() == Node.ELEMENT_NODE)
        strip((Element) n);
      else if (n.getNodeType() == Node.COMMENT_NODE
          || (hasElements && n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0))
        e.removeChild(n);
      n = next;
    }
  }

  private static Element first(Element parent, String name) {
    for (Element e : children(parent)) {
      if (e.getTagName().equals(name))
        return e;
    }
    return null;
  }

  private static List<Element> children(Element parent) {
    List<Element> l = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE)
        l.add((Element) n);
    }
    return l;
  }

  private static void write(Element e, StringBuilder out) {
    out.append('<').append(e.getTagName());
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Node a = attrs.item(i);
      out.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue(), true)).append('"');
    }
    if (e.getFirstChild() == null) {
      out.append("/>");
      return;
    }
    out.append('>');
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE)
        write((Element) n, out);
      else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
        out.append(escape(n.getNodeValue(), false));
    }
    out.append("</").append(e.getTagName()).append('>');
  }

  private static String escape(String s, boolean attribute) {
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append(attribute ? "&quot;" : "\""); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }

  private static DocumentBuilder newBuilder() {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
