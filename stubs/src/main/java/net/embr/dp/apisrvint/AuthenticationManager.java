// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

import net.embr.stub.HostData;

/** Signs administrators in: user and password against the host's administrators. */
public class AuthenticationManager {
  private static final AuthenticationManager instance = new AuthenticationManager();

  private AuthenticationManager() {
  }

  public static AuthenticationManager getInstance() {
    return instance;
  }

  public boolean authenticate(AdminIdentity identity) {
    return identity != null && HostData.checkPassword(identity.getUserID(), identity.getPassword());
  }
}
