// Stand-in for the host server, not the real host.
package net.embr.dp.persistent;

import java.util.ArrayList;
import java.util.List;

/** A persistent class: the class, its definition version and its elements, in order. */
public class PersistentClassDescriptor {
  private static final int IDENTIFIER = 3;

  private final Class persistentClass;
  private final int version;
  private final List<PersistentElementDescriptor> elements = new ArrayList<PersistentElementDescriptor>();

  public PersistentClassDescriptor(Class persistentClass, int version) {
    this.persistentClass = persistentClass;
    this.version = version;
  }

  public void addElement(PersistentElementDescriptor element) {
    elements.add(element);
  }

  public void addElement(String name, int type) {
    elements.add(new PersistentElementDescriptor(name, type, null));
  }

  public Class getPersistentClass() {
    return persistentClass;
  }

  public int getVersion() {
    return version;
  }

  public List<PersistentElementDescriptor> getElements() {
    return new ArrayList<PersistentElementDescriptor>(elements);
  }

  /** The name of the identifier element (type 3); null when there is none. */
  public String getIdentifierName() {
    for (PersistentElementDescriptor e : elements) {
      if (e.getType() == IDENTIFIER)
        return e.getName();
    }
    return null;
  }
}
