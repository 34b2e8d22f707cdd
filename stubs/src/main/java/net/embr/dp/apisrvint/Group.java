// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

import java.util.Collection;

/** A named group of members (device ids) kept by the GroupManager. */
public interface Group {
  String getName();

  String getType();

  String getDescription();

  boolean isMember(Object member);

  Collection getMembers();

  void insertMembers(Collection members);

  void removeMembers(Collection members);
}
