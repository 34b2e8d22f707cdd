// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

import java.util.List;

/**
 * The host's groups (the extension "GroupManager"). Group names form a tree with "/" as
 * separator: the groups below "a" are named "a/...".
 */
public interface GroupManager {
  /** The group as it was stored (same class); null when there is none. */
  Group getGroup(String name) throws GroupManagerException;

  /** Replaces the stored group of the same name; GroupManagerException when there is none. */
  void updateGroup(Group group) throws GroupManagerException;

  /** The names of the group (when it exists) and of every group below it. */
  List getGroupNames(String name) throws GroupManagerException;

  /** false when a group of that name exists already. */
  boolean addGroup(Group group) throws GroupManagerException;

  void removeGroup(Group group) throws GroupManagerException;

  /** Removes the device from the members of every group. */
  void removeDeviceFromGroups(String deviceId) throws GroupManagerException;
}
