// Stand-in for the host server, not the real host.
package net.embr.dp.db;

import java.util.LinkedHashMap;
import java.util.Map;

import net.embr.util.log.StatMessage;
import net.embr.util.log.db.StatMessageSQLObj;

/**
 * The statistics message table of the ConfigDB, one row per (event id, type). Rows are stored and
 * handed out as copies, so a change to a StatMessage is kept only by update.
 */
public class StatMessageTable {
  private static final Map<String, StatMessage> rows = new LinkedHashMap<String, StatMessage>();

  /** A copy of the row the query names; null when there is none. */
  public Object get(StatMessageSQLObj query) {
    synchronized (rows) {
      StatMessage row = rows.get(key(query.getEventId(), query.getType()));
      return row == null ? null : new StatMessage(row);
    }
  }

  /** Adds the row, or replaces the one with the same key. (The stand-in does not use the flag.) */
  public void add(StatMessage message, boolean flag) {
    update(message);
  }

  /** Stores the row's values and time; a row not in the table yet is added. */
  public void update(StatMessage message) {
    synchronized (rows) {
      rows.put(key(message.getEventId(), message.getType()), new StatMessage(message));
    }
  }

  private static String key(String eventId, int type) {
    return type + ":" + eventId;
  }
}
