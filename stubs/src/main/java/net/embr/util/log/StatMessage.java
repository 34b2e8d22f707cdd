// Stand-in for the host server, not the real host.
package net.embr.util.log;

import java.util.Date;
import java.util.List;

/**
 * A statistics message: an event id and its fields, in the order type, event kind, IP address,
 * valueInt, valueInt2 (kind and address are not kept: nothing reads them).
 */
public class StatMessage {
  private final String eventId;
  private final int type;
  private int valueInt;
  private int valueInt2;
  private Date time;

  public StatMessage(String eventId, List fields) {
    this.eventId = eventId;
    this.type = intField(fields, 0);
    this.valueInt = intField(fields, 3);
    this.valueInt2 = intField(fields, 4);
  }

  /** A copy. */
  public StatMessage(StatMessage m) {
    this.eventId = m.eventId;
    this.type = m.type;
    this.valueInt = m.valueInt;
    this.valueInt2 = m.valueInt2;
    this.time = m.time == null ? null : new Date(m.time.getTime());
  }

  public String getEventId() {
    return eventId;
  }

  public int getType() {
    return type;
  }

  public Date getTime() {
    return time;
  }

  public void setTime(Date time) {
    this.time = time;
  }

  public int getValueInt() {
    return valueInt;
  }

  public void setValueInt(int value) {
    this.valueInt = value;
  }

  public int getValueInt2() {
    return valueInt2;
  }

  public void setValueInt2(int value) {
    this.valueInt2 = value;
  }

  private static int intField(List fields, int i) {
    return ((Number) fields.get(i)).intValue();
  }
}
