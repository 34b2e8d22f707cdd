package com.pelviza.config.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Transform of a file_system rm request. Nothing in the module asks for a change, so the
 * request is sent as it is and the reply is left as it is.
 */
public class DeviceFsXformRm implements DeviceFsXform {

   public List<KvpNode> xformCmd(KvpNode node) {
      List<KvpNode> list = new ArrayList<KvpNode>(1);
      list.add(node);
      return list;
   }

   public void xformReply(RCIDeviceDoCommand rci) {
   }
}
