// Stand-in for the host server, not the real host.
package net.embr.stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
 * restores the settings of the data file and echoes the command; reboot and do_command are echoed
 * as received, any other command is answered with an "Unknown command" error. A group the device
 * does not have is answered with an "Unknown group" error.
 * do_command target="zigbee" and target="file_system" are answered from the device's zigbee
 * network and its in-memory files (see zigbee and fileSystem); other targets are echoed.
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
  private final Element network;
  private final Map<String, byte[]> files = new TreeMap<String, byte[]>();
  private static final List<String> ZIGBEE_TREES = Arrays.asList("settings", "state", "descriptor", "binding");

  private SimulatedDevice(String deviceId) {
    this.deviceId = deviceId;
    this.doc = newBuilder().newDocument();
    this.settings = seed("settings");
    this.state = seed("state");
    this.network = seed("zigbee_network");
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
      query(cmd, name.equals("query_setting") ? settings : state, out);
    } else if (name.equals("set_setting") || name.equals("set_state")) {
      set(cmd, name.equals("set_setting") ? settings : state, out);
    } else if (name.equals("do_command") && "zigbee".equals(cmd.getAttribute("target"))) {
      out.append("<do_command target=\"zigbee\">");
      for (Element request : children(cmd))
        zigbee(request, out);
      out.append("</do_command>");
    } else if (name.equals("do_command") && "file_system".equals(cmd.getAttribute("target"))) {
      out.append("<do_command target=\"file_system\">");
      for (Element request : children(cmd))
        fileSystem(request, out);
      out.append("</do_command>");
    } else if (name.equals("reboot") || name.equals("set_factory_default") || name.equals("do_command")) {
      if (name.equals("set_factory_default"))
        settings = seed("settings");
      write(cmd, out);
    } else {
      error(cmd, "Unknown command", out);
    }
  }

  /** The whole tree, or the groups cmd asks for, under the command name (and its addr). */
  private void query(Element cmd, Element tree, StringBuilder out) {
    open(cmd, out);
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
    out.append("</").append(cmd.getTagName()).append('>');
  }

  /** Merges the groups of cmd into tree and answers each group name as an empty element. */
  private void set(Element cmd, Element tree, StringBuilder out) {
    open(cmd, out);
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
    out.append("</").append(cmd.getTagName()).append('>');
  }

  private static void open(Element cmd, StringBuilder out) {
    out.append('<').append(cmd.getTagName());
    if (cmd.hasAttribute("addr"))
      out.append(" addr=\"").append(escape(cmd.getAttribute("addr"), true)).append('"');
    out.append('>');
  }

  /**
   * One zigbee request, answered from the device's network (the &lt;zigbee_network&gt; nodes of
   * the data file): discover lists each node's summary fields; the other requests address a node
   * by its ext_addr and read or merge one of its trees (settings, state, descriptor, binding).
   */
  private void zigbee(Element request, StringBuilder out) {
    String name = request.getTagName();
    String tree = name.equals("query_setting") || name.equals("set_setting") ? "settings"
        : name.equals("query_state") ? "state"
        : name.equals("get_descriptor") || name.equals("set_descriptor") ? "descriptor"
        : name.equals("get_binding") ? "binding" : null;
    if (name.equals("discover")) {
      out.append("<discover>");
      int index = 1;
      for (Element node : children(network)) {
        out.append("<device index=\"").append(index++).append("\">");
        for (Element field : children(node)) {
          if (!ZIGBEE_TREES.contains(field.getTagName()))
            write(field, out);
        }
        out.append("</device>");
      }
      out.append("</discover>");
    } else if (tree == null) {
      write(request, out);
    } else {
      Element node = null;
      for (Element n : children(network)) {
        Element addr = first(n, "ext_addr");
        if (addr != null && addr.getTextContent().equalsIgnoreCase(request.getAttribute("addr")))
          node = n;
      }
      if (node == null) {
        error(request, "Unknown node", out);
        return;
      }
      Element t = first(node, tree);
      if (t == null) {
        t = doc.createElement(tree);
        node.appendChild(t);
      }
      if (name.startsWith("set_"))
        set(request, t, out);
      else
        query(request, t, out);
    }
  }

  /**
   * One file_system request on the device's in-memory files (full path to content). The path
   * separator is a backslash where the device's state says fs_rci_version -1 (a DOS-like file system),
   * else '/'; directories are the parents of the files.
   */
  private void fileSystem(Element request, StringBuilder out) {
    String name = request.getTagName();
    String path = request.getAttribute("name");
    String sep = "-1".equals(text(state, "device_registry", "fs_rci_version")) ? "\\" : "/";
    if (name.equals("ls")) {
      String dir = request.getAttribute("dir");
      String prefix = dir.endsWith(sep) ? dir : dir + sep;
      out.append("<ls dir=\"").append(escape(dir, true)).append("\">");
      List<String> dirs = new ArrayList<String>();
      for (Map.Entry<String, byte[]> f : files.entrySet()) {
        if (!f.getKey().startsWith(prefix))
          continue;
        String rest = f.getKey().substring(prefix.length());
        int i = rest.indexOf(sep);
        if (i < 0) {
          out.append("<file name=\"").append(escape(rest, true)).append("\" length=\"")
              .append(f.getValue().length).append("\"/>");
        } else if (!dirs.contains(rest.substring(0, i))) {
          dirs.add(rest.substring(0, i));
          out.append("<dir name=\"").append(escape(rest.substring(0, i), true)).append("\"/>");
        }
      }
      out.append("</ls>");
    } else if (name.equals("get_file")) {
      byte[] content = files.get(path);
      if (content == null) {
        error(request, "File not found", out);
        return;
      }
      out.append("<get_file name=\"").append(escape(path, true)).append("\"><data>")
          .append(Base64.getEncoder().encodeToString(content)).append("</data></get_file>");
    } else if (name.equals("put_file")) {
      Element data = first(request, "data");
      try {
        files.put(path, Base64.getMimeDecoder().decode(data == null ? "" : data.getTextContent()));
      } catch (IllegalArgumentException e) {
        error(request, "Invalid data: " + e.getMessage(), out);
        return;
      }
      out.append("<put_file name=\"").append(escape(path, true)).append("\"/>");
    } else if (name.equals("rm")) {
      boolean removed = files.remove(path) != null;
      removed |= files.keySet().removeIf(k -> k.startsWith(path + sep));
      if (!removed) {
        error(request, "File not found", out);
        return;
      }
      out.append("<rm name=\"").append(escape(path, true)).append("\"/>");
    } else {
      write(request, out);
    }
  }

  /** The request's name (and its name/addr attribute) holding an error with this description. */
  private static void error(Element request, String desc, StringBuilder out) {
    out.append('<').append(request.getTagName());
    for (String a : new String[] {"name", "addr"}) {
      if (request.hasAttribute(a))
        out.append(' ').append(a).append("=\"").append(escape(request.getAttribute(a), true)).append('"');
    }
    out.append("><error id=\"1\"><desc>").append(escape(desc, false)).append("</desc></error></")
        .append(request.getTagName()).append('>');
  }

  private static String text(Element tree, String group, String field) {
    Element g = first(tree, group);
    Element f = g == null ? null : first(g, field);
    return f == null ? null : f.getTextContent();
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
