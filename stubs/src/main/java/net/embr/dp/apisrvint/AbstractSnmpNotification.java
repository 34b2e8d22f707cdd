// Stand-in for the host server, not the real host.
package net.embr.dp.apisrvint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An SNMP trap. sendNotification() records the trap (trap OID, uptime, variable bindings) and
 * prints it, where the host would send it to its SNMP managers; the bindings are then cleared for
 * the next build (also when the trap cannot be sent: SnmpException when no trap OID is set).
 */
public abstract class AbstractSnmpNotification {

  /** One variable binding: an OID and its value. */
  public static class Vbs {
    private final String oid;
    private final Object value;

    public Vbs(String oid, Object value) {
      this.oid = oid;
      this.value = value;
    }

    public String toString() {
      return oid + "=" + value;
    }
  }

  private static final List<String> sent = new ArrayList<String>();

  private String trapOID;
  private long systemUptime;
  private final List<Vbs> bindings = new ArrayList<Vbs>();

  /** The traps sent so far, as text, oldest first. */
  public static List<String> getSentTraps() {
    synchronized (sent) {
      return Collections.unmodifiableList(new ArrayList<String>(sent));
    }
  }

  public abstract void buildNotification() throws SnmpException;

  public void sendNotification() throws SnmpException {
    String trap;
    synchronized (bindings) {
      trap = "trap " + trapOID + " uptime=" + systemUptime + " " + bindings;
      bindings.clear();
    }
    if (trapOID == null || trapOID.length() == 0)
      throw new SnmpException("No SNMP trap OID set for " + getClass().getName() + ", not sent: " + trap);
    synchronized (sent) {
      sent.add(trap);
    }
    System.err.println("[host] SNMP " + trap);
  }

  public void setSnmpTrapOID(String oid) {
    trapOID = oid;
  }

  /** In hundredths of a second. */
  public void setSystemUptime(long uptime) {
    systemUptime = uptime;
  }

  public void addVariableBinding(Vbs vbs) {
    synchronized (bindings) {
      bindings.add(vbs);
    }
  }
}
