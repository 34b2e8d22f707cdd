package com.pelviza.config.core;

import org.w3c.dom.Node;

/**
 * RCI 2.0 report_mgr request; its strategy does the work.
 */
public final class RCIServerReportMgrCommand extends RciServerCommandImpl {
   public RCIServerReportMgrCommand(Node source, RciCommandStrategy strategy) {
      // The manager name comes first, then the request element's own tag name.
      super("report_mgr", source.getNodeName(), source, strategy);
   }
}
