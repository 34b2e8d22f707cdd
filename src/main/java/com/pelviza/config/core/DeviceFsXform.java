package com.pelviza.config.core;

import java.util.List;

/**
 * Transform of a do_command target="file_system" request (see DeviceFsDoCommandHelper.doFsCommand):
 * xformCmd gives the requests sent to the device in its place, each of which appends its reply
 * to the command's result data; xformReply then prepares that result data as the reply to the
 * original request.
 */
public interface DeviceFsXform {
   List<KvpNode> xformCmd(KvpNode node);

   void xformReply(RCIDeviceDoCommand rci);
}
