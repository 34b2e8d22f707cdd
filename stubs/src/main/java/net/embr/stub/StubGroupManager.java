// Stand-in for the host server, not the real host.
package net.embr.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.embr.dp.apisrvint.Group;
import net.embr.dp.apisrvint.GroupManager;
import net.embr.dp.apisrvint.GroupManagerException;

/**
 * The host's GroupManager, in memory: the stored group objects themselves, by name (so a group
 * comes back as the class it was stored as).
 */
public final class StubGroupManager implements GroupManager {
  private static final StubGroupManager instance = new StubGroupManager();

  private final Map<String, Group> groups = new LinkedHashMap<String, Group>();

  private StubGroupManager() {
  }

  public static StubGroupManager getInstance() {
    return instance;
  }

  public synchronized Group getGroup(String name) throws GroupManagerException {
    return groups.get(name);
  }

  public synchronized void updateGroup(Group group) throws GroupManagerException {
    if (!groups.containsKey(group.getName()))
      throw new GroupManagerException("Group " + group.getName() + " does not exist.");
    groups.put(group.getName(), group);
  }

  public synchronized List getGroupNames(String name) throws GroupManagerException {
    List<String> names = new ArrayList<String>();
    if (name == null)
      return names;
    String below = name.length() == 0 || name.endsWith("/") ? name : name + "/";
    for (String n : groups.keySet()) {
      if (n.equals(name) || n.startsWith(below))
        names.add(n);
    }
    return names;
  }

  public synchronized boolean addGroup(Group group) throws GroupManagerException {
    if (group.getName() == null)
      throw new GroupManagerException("Group name not specified.");
    if (groups.containsKey(group.getName()))
      return false;
    groups.put(group.getName(), group);
    return true;
  }

  public synchronized void removeGroup(Group group) throws GroupManagerException {
    groups.remove(group.getName());
  }

  public synchronized void removeDeviceFromGroups(String deviceId) throws GroupManagerException {
    for (Group g : groups.values()) {
      if (g.isMember(deviceId))
        g.removeMembers(Collections.singletonList(deviceId));
    }
  }

  /** Replaces every group (the host reloads its tables). */
  public synchronized void replaceGroups(List<Group> list) {
    groups.clear();
    for (Group g : list)
      groups.put(g.getName(), g);
  }
}
