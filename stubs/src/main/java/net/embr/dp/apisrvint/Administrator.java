// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

/**
 * An administrator of the host. The admin space is "/" (root), "" (none assigned) or the name of
 * a group.
 */
public class Administrator {
  private final String userID;
  private final String adminSpace;

  public Administrator(String userID, String adminSpace) {
    this.userID = userID;
    this.adminSpace = adminSpace == null ? "" : adminSpace;
  }

  public String getUserID() {
    return userID;
  }

  public String getAdminSpace() {
    return adminSpace;
  }
}
