// Stand-in for the host server, not the real host.
package net.embr.stub;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import net.embr.dp.apisrvint.Administrator;
import net.embr.dp.apisrvint.DeviceManagerImpl;
import net.embr.dp.apisrvint.Group;
import net.embr.dp.apisrvint.ManagedDevice;
import net.embr.dp.db.DeviceCache;
import net.embr.fw.application.VersionHelper;
import net.embr.rm.utility.HostNameUtils;

/**
 * The host's tables: the device table (the one device registry behind DeviceManager,
 * RelationshipManager, Table2, DeviceCache and HostNameUtils), the device types and the
 * administrators, read from the host's data file (stubs/host-data.xml):
 * <pre>
 * &lt;host&gt;
 *   &lt;administrator user="admin" password="..." space="/"/&gt;   space "" = no admin space
 *   &lt;group name="..." class="..." [description="..."]&gt;&lt;member&gt;device id&lt;/member&gt;...&lt;/group&gt;
 *   &lt;device id="..." type="..." lka="..." hostname="..." connected="true|false"&gt;
 *     &lt;settings&gt;RCI setting groups&lt;/settings&gt; &lt;state&gt;RCI state groups&lt;/state&gt;
 *     &lt;datapoint name="AlarmState1" value="0"/&gt;
 *   &lt;/device&gt;
 * &lt;/host&gt;
 * </pre>
 * The stand-in has no device licences: devices only enter the table from this file.
 */
public final class HostData {

  /** One record of the device table. */
  public static final class Device implements ManagedDevice {
    private final String id;
    private final Element element;
    private String type;
    private String lastKnownAddress;
    private String hostName;
    private String globalIP;
    private boolean restricted;
    private Date lastUsed;
    private int firmwareVersion;

    Device(Element element) {
      this.element = element;
      this.id = element.getAttribute("id");
      this.type = element.getAttribute("type");
      this.lastKnownAddress = element.getAttribute("lka");
      this.hostName = element.getAttribute("hostname");
      // The stand-in's devices reach the host from their last known address.
      this.globalIP = lastKnownAddress;
      this.firmwareVersion = parseFirmware(stateValue(element, "device_info", "firmwaresoftrevstr"));
    }

    public String getDeviceID() {
      return id;
    }

    public Element getElement() {
      return element;
    }

    public synchronized String getType() {
      return type;
    }

    public synchronized void setType(String type) {
      this.type = type == null ? "" : type;
    }

    public synchronized String getLastKnownAddress() {
      return lastKnownAddress;
    }

    public synchronized void setLastKnownAddress(String address) {
      this.lastKnownAddress = address == null ? "" : address;
    }

    public synchronized String getHostName() {
      return hostName;
    }

    public synchronized void setHostName(String hostName) {
      this.hostName = hostName == null ? "" : hostName;
    }

    public synchronized String getGlobalIP() {
      return globalIP;
    }

    public synchronized boolean isRestricted() {
      return restricted;
    }

    public synchronized void setRestricted(boolean restricted) {
      this.restricted = restricted;
    }

    /** The last time the host saw the device connected (now while it is); null if never. */
    public synchronized Date getLastUsed() {
      if (Connections.isConnected(id))
        lastUsed = new Date();
      return lastUsed;
    }

    /** The recorded firmware version of the device (VersionHelper encoding); 0 = none recorded. */
    public synchronized int getFirmwareVersion() {
      return firmwareVersion;
    }

    public synchronized void setFirmwareVersion(int version) {
      this.firmwareVersion = version;
    }

    /** Bit 0: restricted, bit 1: connected. */
    public int getStatus() {
      return (isRestricted() ? 1 : 0) | (Connections.isConnected(id) ? 2 : 0);
    }
  }

  private static final Map<String, Device> devices = new LinkedHashMap<String, Device>();
  private static final List<String> deviceTypes = new ArrayList<String>();
  private static final List<Administrator> administrators = new ArrayList<Administrator>();
  private static final Map<String, String> passwords = new HashMap<String, String>();

  private HostData() {
  }

  /**
   * Reads the data file into the host's tables, replacing what they held: devices, device types
   * (those the devices use), administrators, host names and groups.
   */
  public static synchronized void load(File dataFile) {
    Document doc;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setIgnoringComments(true);
      doc = f.newDocumentBuilder().parse(dataFile);
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot read host data file " + dataFile + ": " + e, e);
    }
    Element root = doc.getDocumentElement();
    List<Group> groups = new ArrayList<Group>();
    for (Element g : children(root, "group"))
      groups.add(toGroup(doc, g));

    devices.clear();
    deviceTypes.clear();
    administrators.clear();
    passwords.clear();
    for (Element a : children(root, "administrator")) {
      administrators.add(new Administrator(a.getAttribute("user"), a.getAttribute("space")));
      passwords.put(a.getAttribute("user"), a.getAttribute("password"));
    }
    for (Element d : children(root, "device")) {
      Device device = new Device(d);
      devices.put(device.getDeviceID(), device);
      if (!"".equals(device.getType()) && !deviceTypes.contains(device.getType()))
        deviceTypes.add(device.getType());
    }
    HostNameUtils.clear();
    for (Device device : records()) {
      HostNameUtils.addDeviceHostName(device.getDeviceID(), device.getHostName());
    }
    DeviceCache.getInstance().clear();
    StubGroupManager.getInstance().replaceGroups(groups);
    System.err.println("[host] loaded " + dataFile + ": " + deviceIds().size() + " devices, "
        + administrators().size() + " administrators, " + groups.size() + " groups");
  }

  /** The &lt;device&gt; element of the data file, or null when the device is not in the table. */
  public static synchronized Element device(String deviceId) {
    Device d = devices.get(deviceId);
    return d == null ? null : d.getElement();
  }

  /** The ids in the device table now. */
  public static synchronized List<String> deviceIds() {
    return new ArrayList<String>(devices.keySet());
  }

  public static synchronized boolean hasDevice(String deviceId) {
    return devices.containsKey(deviceId);
  }

  /** null when the device is not in the table. */
  public static synchronized String deviceType(String deviceId) {
    Device d = devices.get(deviceId);
    return d == null ? null : d.getType();
  }

  /** Tells the DeviceManagerListeners about every device in the table (as the host does at start). */
  public static void announceDevices() {
    for (String id : deviceIds())
      DeviceManagerImpl.getInstance().fireAddDevice(id);
  }

  /** The record of a device; null when it is not in the table. */
  public static synchronized Device record(String deviceId) {
    return devices.get(deviceId);
  }

  public static synchronized List<Device> records() {
    return new ArrayList<Device>(devices.values());
  }

  /**
   * Removes a device from the table, then tells the listeners. false when it was not there.
   */
  public static boolean removeDevice(String deviceId) {
    synchronized (HostData.class) {
      if (devices.remove(deviceId) == null)
        return false;
    }
    DeviceCache.getInstance().removeDevice(deviceId);
    System.err.println("[host] device " + deviceId + " deleted from the device table");
    DeviceManagerImpl.getInstance().fireDeleteDevice(deviceId);
    return true;
  }

  public static synchronized List<String> deviceTypes() {
    return new ArrayList<String>(deviceTypes);
  }

  public static synchronized void addDeviceType(String type) {
    if (type != null && !deviceTypes.contains(type))
      deviceTypes.add(type);
  }

  public static synchronized void removeDeviceType(String type) {
    deviceTypes.remove(type);
  }

  public static synchronized List<Administrator> administrators() {
    return new ArrayList<Administrator>(administrators);
  }

  /** true when the administrator exists and the password is his. */
  public static synchronized boolean checkPassword(String user, String password) {
    String p = passwords.get(user);
    return p != null && p.equals(password);
  }

  // ---------------------------------------------------------------------------------------------

  private static List<Element> children(Element parent, String name) {
    List<Element> l = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName()))
        l.add((Element) n);
    }
    return l;
  }

  /** The text of state group/field in a &lt;device&gt; element, or null. */
  private static String stateValue(Element device, String group, String field) {
    for (Element state : children(device, "state"))
      for (Element g : children(state, group))
        for (Element v : children(g, field))
          return v.getTextContent().trim();
    return null;
  }

  private static int parseFirmware(String version) {
    return version == null ? 0 : VersionHelper.parseVersion(version);
  }

  /**
   * A group the host already holds. Groups are stored by the plug-in's group_mgr, so the host
   * holds them as the plug-in's own class (com.pelviza.config.core.KvpGroup, which the plug-in
   * casts them to); the stand-in rebuilds one by name from a group element.
   */
  private static Group toGroup(Document doc, Element g) {
    Element e = doc.createElement("group");
    e.setAttribute("name_attr", g.getAttribute("name"));
    if (g.hasAttribute("class"))
      e.setAttribute("class", g.getAttribute("class"));
    if (g.hasAttribute("description"))
      e.setAttribute("description", g.getAttribute("description"));
    List<String> members = new ArrayList<String>();
    for (Element m : children(g, "member"))
      members.add(m.getTextContent().trim());
    try {
      Class<?> nodeClass = Class.forName("com.pelviza.config.core.KvpNode");
      Object node = nodeClass.getMethod("fromDom", Node.class).invoke(null, e);
      Group group = (Group) Class.forName("com.pelviza.config.core.KvpGroup")
          .getConstructor(nodeClass).newInstance(node);
      group.insertMembers(members);
      return group;
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException("Cannot rebuild group " + g.getAttribute("name") + ": " + ex, ex);
    }
  }
}
