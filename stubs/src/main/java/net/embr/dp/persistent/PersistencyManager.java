// Stand-in for the host server, not the real host.
package net.embr.dp.persistent;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's object database, in memory: per defined class, one record per value of the class's
 * identifier element. A record holds the values of the class's elements, read and written through
 * the JavaBean accessors named after them (getX/isX and setX for element "x"), so a stored object
 * is a copy: later changes to the object are kept only by updateInstance. Every instance of this
 * class sees the same database.
 */
public class PersistencyManager {
  private static final Map<Class, PersistentClassDescriptor> classes = new HashMap<Class, PersistentClassDescriptor>();
  private static final Map<Class, Map<String, Map<String, Object>>> records = new HashMap<Class, Map<String, Map<String, Object>>>();

  public PersistencyManager() {
  }

  /** Stores a copy of the object's values; SQLException when its identifier is already stored. */
  public void addInstance(Object object) throws SQLException {
    if (object == null)
      throw new SQLException("No object to add");
    synchronized (PersistencyManager.class) {
      PersistentClassDescriptor pcd = descriptor(object.getClass());
      Map<String, Object> values = read(pcd, object);
      String id = identifier(pcd, values.get(pcd.getIdentifierName()));
      Map<String, Map<String, Object>> rows = records.get(pcd.getPersistentClass());
      if (rows.containsKey(id))
        throw new SQLException("Duplicate DB Record " + id + " of " + pcd.getPersistentClass().getName());
      rows.put(id, values);
    }
  }

  /** A new object of the class filled from the record; null when there is no record. */
  public Object getInstance(Class c, String id) throws SQLException {
    synchronized (PersistencyManager.class) {
      PersistentClassDescriptor pcd = descriptor(c);
      Map<String, Object> values = records.get(c).get(id);
      return values == null ? null : build(pcd, values);
    }
  }

  /** Replaces the record's values; SQLException "No Matching DB Records" when there is none. */
  public void updateInstance(Object object) throws SQLException {
    if (object == null)
      throw new SQLException("No object to update");
    synchronized (PersistencyManager.class) {
      PersistentClassDescriptor pcd = classes.get(object.getClass());
      if (pcd == null)
        throw new SQLException("No Matching DB Records");
      Map<String, Object> values = read(pcd, object);
      String id = identifier(pcd, values.get(pcd.getIdentifierName()));
      Map<String, Map<String, Object>> rows = records.get(pcd.getPersistentClass());
      if (!rows.containsKey(id))
        throw new SQLException("No Matching DB Records");
      rows.put(id, values);
    }
  }

  /** Deletes the record with the object's identifier; only the identifier is read. */
  public void deleteInstance(Object object) throws SQLException {
    if (object == null)
      throw new SQLException("No object to delete");
    synchronized (PersistencyManager.class) {
      PersistentClassDescriptor pcd = descriptor(object.getClass());
      String id = identifier(pcd, get(object, pcd.getIdentifierName()));
      if (records.get(pcd.getPersistentClass()).remove(id) == null)
        throw new SQLException("No Matching DB Records");
    }
  }

  /** The objects of the ids that have a record. */
  public List getInstances(Class c, List ids) throws SQLException {
    ArrayList l = new ArrayList();
    synchronized (PersistencyManager.class) {
      PersistentClassDescriptor pcd = descriptor(c);
      Map<String, Map<String, Object>> rows = records.get(c);
      for (Iterator i = ids.iterator(); i.hasNext();) {
        Map<String, Object> values = rows.get(String.valueOf(i.next()));
        if (values != null)
          l.add(build(pcd, values));
      }
    }
    return l;
  }

  /** The objects of the class, at most max of them; 0 (or less) means all. */
  public List getInstances(Class c, int max) throws SQLException {
    ArrayList l = new ArrayList();
    synchronized (PersistencyManager.class) {
      PersistentClassDescriptor pcd = descriptor(c);
      for (Map<String, Object> values : records.get(c).values()) {
        if (max > 0 && l.size() >= max)
          break;
        l.add(build(pcd, values));
      }
    }
    return l;
  }

  public boolean isDefined(Class c) throws SQLException {
    synchronized (PersistencyManager.class) {
      return classes.containsKey(c);
    }
  }

  public int getVersion(Class c) throws SQLException {
    synchronized (PersistencyManager.class) {
      return descriptor(c).getVersion();
    }
  }

  public void addPersistentClass(PersistentClassDescriptor pcd) throws SQLException {
    synchronized (PersistencyManager.class) {
      Class c = pcd.getPersistentClass();
      if (classes.containsKey(c))
        throw new SQLException("Class " + c.getName() + " is already defined");
      if (pcd.getIdentifierName() == null)
        throw new SQLException("Class " + c.getName() + " has no identifier element");
      classes.put(c, pcd);
      records.put(c, new LinkedHashMap<String, Map<String, Object>>());
    }
  }

  /** Replaces the definition; the records are kept. */
  public void updatePersistentClass(PersistentClassDescriptor pcd) throws SQLException {
    synchronized (PersistencyManager.class) {
      Class c = pcd.getPersistentClass();
      descriptor(c);
      if (pcd.getIdentifierName() == null)
        throw new SQLException("Class " + c.getName() + " has no identifier element");
      classes.put(c, pcd);
    }
  }

  /** Removes the definition and every record of the class. */
  public void removePersistentClass(Class c) throws SQLException {
    synchronized (PersistencyManager.class) {
      descriptor(c);
      classes.remove(c);
      records.remove(c);
    }
  }

  // ---------------------------------------------------------------------------------------------

  private static PersistentClassDescriptor descriptor(Class c) throws SQLException {
    PersistentClassDescriptor pcd = classes.get(c);
    if (pcd == null)
      throw new SQLException("Class " + c.getName() + " is not defined");
    return pcd;
  }

  private static String identifier(PersistentClassDescriptor pcd, Object value) throws SQLException {
    if (value == null)
      throw new SQLException("No value for identifier " + pcd.getIdentifierName() + " of "
          + pcd.getPersistentClass().getName());
    return value.toString();
  }

  private static Map<String, Object> read(PersistentClassDescriptor pcd, Object object) throws SQLException {
    Map<String, Object> values = new LinkedHashMap<String, Object>();
    for (PersistentElementDescriptor e : pcd.getElements())
      values.put(e.getName(), get(object, e.getName()));
    return values;
  }

  private static Object build(PersistentClassDescriptor pcd, Map<String, Object> values) throws SQLException {
    Class c = pcd.getPersistentClass();
    try {
      Object object = c.getDeclaredConstructor().newInstance();
      for (PersistentElementDescriptor e : pcd.getElements()) {
        Method setter = setter(c, e.getName());
        if (setter == null)
          throw new SQLException("No setter for " + e.getName() + " in " + c.getName());
        setter.invoke(object, values.get(e.getName()));
      }
      return object;
    } catch (ReflectiveOperationException | IllegalArgumentException ex) {
      throw new SQLException("Cannot build " + c.getName() + ": " + ex, ex);
    }
  }

  private static Object get(Object object, String element) throws SQLException {
    Class c = object.getClass();
    String cap = capitalize(element);
    try {
      Method m;
      try {
        m = c.getMethod("get" + cap);
      } catch (NoSuchMethodException ex) {
        m = c.getMethod("is" + cap);
      }
      return m.invoke(object);
    } catch (ReflectiveOperationException ex) {
      throw new SQLException("Cannot read " + element + " of " + c.getName() + ": " + ex, ex);
    }
  }

  private static Method setter(Class c, String element) {
    String name = "set" + capitalize(element);
    for (Method m : c.getMethods()) {
      if (m.getName().equals(name) && m.getParameterTypes().length == 1)
        return m;
    }
    return null;
  }

  private static String capitalize(String s) {
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }
}
