// Stand-in for the host server, not the real host.
package net.embr.util.db;

import java.util.ArrayList;

/**
 * Runs a query on a table and holds the rows it found. A page size of -1 (or 0) means every
 * matching row; a positive one only the first page. hasNext()/next() walk the same row objects
 * getItemsArray() returns.
 */
public class DisplayListManager {
  private final Table2 table;
  private final SQLObj query;
  private int pageSize = -1;
  private ArrayList items;
  private int position = 0;

  public DisplayListManager(Table2 table, SQLObj query) {
    this.table = table;
    this.query = query;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  /** Runs the query. */
  public void getItems() {
    ArrayList rows = new ArrayList();
    for (String id : query.selectIds()) {
      if (pageSize > 0 && rows.size() >= pageSize)
        break;
      Object row = table.get(id);
      if (row != null)
        rows.add(row);
    }
    items = rows;
    position = 0;
  }

  /** The rows found (the query runs first if it has not). */
  public ArrayList getItemsArray() {
    if (items == null)
      getItems();
    return items;
  }

  public boolean hasNext() {
    return position < getItemsArray().size();
  }

  public Object next() {
    return getItemsArray().get(position++);
  }
}
