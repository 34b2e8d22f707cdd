// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

/** The user name and password someone signs in with. */
public class AdminIdentity {
  private final String userID;
  private final String password;

  public AdminIdentity(String userID, String password) {
    this.userID = userID;
    this.password = password;
  }

  public String getUserID() {
    return userID;
  }

  public String getPassword() {
    return password;
  }
}
