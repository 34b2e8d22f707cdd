// Stand-in for the host server, not the real host.
package net.embr.util.log.db;

/** The key of a statistics message query: event id and type. */
public class StatMessageSQLObj {
  private String eventId;
  private int type;

  public StatMessageSQLObj() {
  }

  public String getEventId() {
    return eventId;
  }

  public void setEventId(String eventId) {
    this.eventId = eventId;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }
}
