/*
 * Names a set_factory_default command whose request is parsed from a DOM element or given as an
 * existing tree node.
 */
package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * RCI set_factory_default.
 */
public class RCIDeviceSetFactoryDefaultCommand extends RciCommandImpl {

   private static final String NAME = "set_factory_default";

   public RCIDeviceSetFactoryDefaultCommand(Node source) {
      super(NAME, source);
   }

   /**
    * The source node itself becomes the parameters, and its attributes seed the command
    * attributes.
    */
   public RCIDeviceSetFactoryDefaultCommand(KvpNode source) {
      super(NAME, source);
   }
}
