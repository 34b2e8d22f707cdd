// Stand-in for the host server, not the real host.
package net.embr.dp.persistent;

/** One persisted value of a class: name, type (1 simple, 2 indexed, 3 identifier) and default. */
public class PersistentElementDescriptor {
  private final String name;
  private final int type;
  private final Object defValue;

  public PersistentElementDescriptor(String name, int type, Object defValue) {
    this.name = name;
    this.type = type;
    this.defValue = defValue;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public Object getDefValue() {
    return defValue;
  }
}
