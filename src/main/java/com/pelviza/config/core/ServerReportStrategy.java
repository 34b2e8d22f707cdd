package com.pelviza.config.core;

import java.util.ArrayList;

/**
 * Class to process report_mgr requests.
 *
 * No report request is defined for this module, so every request under report_mgr is answered
 * as not recognized (RCIServerStrategy.doGenericUnrecognized), in request order, one reply
 * element per request.
 */
// NOTE: all fields and methods are thread safe
public final class ServerReportStrategy extends RCIServerStrategy {
   /**
    * <p>Constructor for ServerReportStrategy.</p>
    *
    */
   public ServerReportStrategy(String _userNamespace) {
      super(_userNamespace);
   }

   /* (non-Javadoc)
    * @see com.pelviza.config.core.RCIServerStrategy#execute(com.pelviza.config.core.RciCommand)
    */
   @Override
   public synchronized void execute(final RciCommand command) {
      // execute is synchronized, so commands sharing one strategy instance run one at a time. An
      // empty report_mgr yields an empty unnamed result node.
      final ArrayList<KvpNode> requests = new ArrayList<KvpNode>();
      command.getParameters().getChildren(requests);
      // doGenericUnrecognized replaces the result on each call, so the answers are gathered
      // into one unnamed node and set once at the end.
      final KvpNode answers = new KvpNode();
      for (final KvpNode kvp : requests) {
         this.doGenericUnrecognized(kvp, (RciCommandImpl) command);
         // This request's reply elements are moved out before the next doGenericUnrecognized call
         // replaces them.
         final ArrayList<KvpNode> answer = new ArrayList<KvpNode>();
         ((RciCommandImpl) command).getResultData().getChildren(answer);
         for (final KvpNode node : answer) {
            answers.addChild(node);
         }
      }
      ((RciCommandImpl) command).createResult();
      ((RciCommandImpl) command).setResultData(answers);
   }
}
