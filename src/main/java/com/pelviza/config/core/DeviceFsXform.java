package com.pelviza.config.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Transform of a do_command target="file_system" request (see DeviceFsDoCommandHelper.doFsCommand):
 * xformCmd gives the requests sent to the device in its place, each of which appends its reply
 * to the command's result data; xformReply then prepares that result data as the reply to the
 * original request.
 */
public interface DeviceFsXform {
   /** By default the request is sent as it is. */
   default List<KvpNode> xformCmd(KvpNode node) {
      // A fresh one-element list on every call, so a caller may add further requests to it or
      // replace the one given.
      List<KvpNode> list = new ArrayList<KvpNode>(1);
      list.add(node);
      return list;
   }

   /** By default the reply is left as it is. */
   default void xformReply(RCIDeviceDoCommand rci) {
   }
}
