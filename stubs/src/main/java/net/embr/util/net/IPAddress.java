// Stand-in for the host server, not the real host.
package net.embr.util.net;

/** An IP address value (kept as given). */
public class IPAddress {
  private final String address;

  public IPAddress(String address) {
    this.address = address;
  }

  public String toString() {
    return address;
  }
}
