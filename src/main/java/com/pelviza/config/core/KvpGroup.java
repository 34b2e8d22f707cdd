/*
 * Holds one group as a name, a type, an optional description and a set of member strings, read
 * from a request node's name_attr, class and description attributes and its "string" children.
 * Members are the keys of a HashMap with null values, so duplicates collapse and order is not
 * kept. Every field is transient, and the private writeObject and readObject store the fields
 * after a revision number that decides what is read back.
 */
package com.pelviza.config.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.embr.dp.apisrvint.Group;

public class KvpGroup implements Group, Serializable {
   static final long serialVersionUID = 3724837092897783777L;
   private static final int UNKNOWN_REV = 0;
   private static final int REV_0001 = 1;

   /**
    * writeObject always writes this value, so readObject must keep a case for it.
    */
   private static final int CURRENT_REV = REV_0001;

   private transient String name;
   private transient String type;
   private transient String description;
   private transient HashMap container;

   public KvpGroup(KvpNode kvp_node) {
      name = kvp_node.getAttribute("name_attr");
      type = kvp_node.getAttribute("class");
      description = kvp_node.getAttribute("description");
      container = new HashMap();
      for ( Object node : kvp_node.getChildren("string", new ArrayList()) )
         container.put(((KvpNode) node).getStringValue(), null);
   }

   public String getName() {
      return name;
   }

   public String getType(){
      return type;
   }

   public String getDescription() {
      return description;
   }

   public boolean isMember(Object member) {
      return container.containsKey(member);
   }

   /**
    * Returns a new list, so changing it does not change the group's members.
    */
   public Collection getMembers() {
      ArrayList list = new ArrayList();
      for ( Object member : container.keySet() ) {
         list.add(member);
      }
      return list;
   }  

   public void insertMembers(Collection col) {
      for ( String member : (Collection<String>) col) {
         container.put(member, null);
      }
   }

   public void removeMembers(Collection col) {
      for ( String member : (Collection<String>) col) {
         container.remove(member);
      }
   }

   /**
    * The write order here must match the read order in readObject exactly, or the fields would be
    * read into the wrong places.
    */
   private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();

      out.writeInt(CURRENT_REV);
      out.writeObject(name);
      out.writeObject(type);
      out.writeObject(description);
      out.writeObject(container);
   }

   private void readObject(ObjectInputStream in) throws IOException,
                                             ClassNotFoundException {
      in.defaultReadObject();

      // A revision other than REV_0001 reads nothing more, leaving all four fields null after
      // deserialization.
      switch (in.readInt()) {
         case REV_0001:
            name = (String) in.readObject();
            type = (String) in.readObject();
            description = (String) in.readObject();
            container = (HashMap) in.readObject();
            break;
         case UNKNOWN_REV:
            break;
      }
   }
}
