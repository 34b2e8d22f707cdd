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

   private static final int CURRENT_REV = REV_0001;

   private transient String name;
   private transient String type;
   private transient String description;
   private transient HashMap container;

   public KvpGroup(KvpNode kvp_node) {
      name = (String) kvp_node.getAttribute("name_attr");
      type = (String) kvp_node.getAttribute("class");
      description = (String) kvp_node.getAttribute("description");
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

   public boolean isMember(Object obj) {
      return container.containsKey(obj);
   }

   public Collection getMembers() {
      ArrayList list = new ArrayList();
      for ( Object obj : container.keySet() ) {
         list.add(obj);
      }
      return list;
   }  

   public void insertMembers(Collection col) {
      for ( String group : (Collection<String>) col) {
         container.put(group, null);
      }
   }

   public void removeMembers(Collection col) {
      for ( String group : (Collection<String>) col) {
         container.remove(group);
      }
   }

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
