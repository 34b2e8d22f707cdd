/*
 * Base for server command strategies. It holds the caller's namespace prefix, empty by default,
 * and answers unknown commands with an element named after the source that holds an "error" with
 * id 1 and an UnknownCommandException description, wrapped in an unnamed node and set as the
 * result.
 */
package com.pelviza.config.core;

public abstract class RCIServerStrategy extends RCIBaseCommandStrategy {

   protected String userNamespace;

   public RCIServerStrategy(String theUserNamespace) {
      userNamespace = theUserNamespace;
   }

   public RCIServerStrategy() {
      userNamespace = "";
   }

   protected void doGenericUnrecognized(KvpNode source, RciCommandImpl input) {
       KvpNode desc = new KvpNode("desc");
       desc.setStringValue("UnknownCommandException: " + source.getName());
       KvpNode error = new KvpNode("error");
       error.setAttribute("id", "1");
       error.addChild(desc);
       KvpNode node = new KvpNode();
       node.setName(source.getName());
       node.addChild(error);
       KvpNode tempNode = new KvpNode();
       tempNode.addChild(node);
       input.createResult();
       input.setResultData(tempNode);
   }

}
