/*
 * Sends two report_mgr requests in one SOAP deviceDoRciCommandv2 call and checks that each gets
 * its own element with an UnknownCommandException error of id 1.
 */
package com.pelviza.config.core;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pelviza.TestHost;

/** report_mgr through SOAP deviceDoRciCommandv2 (ServerReportStrategy). */
public class ServerReportStrategyTest {

  @Test
  public void everyReportRequestIsAnsweredAsUnrecognizedInOrder() throws Exception {
    String reply = TestHost.soap("deviceDoRciCommandv2", "admin", "admin",
        "<rci_request version=\"2.0\"><report_mgr><get_reports/><run_report name_attr=\"x\"/></report_mgr></rci_request>");
    // One contains check on the whole sequence verifies the order of the answers as well as their
    // content.
    assertTrue(reply, reply.contains("<report_mgr>"
        + "<get_reports><error id=\"1\"><desc>UnknownCommandException: get_reports</desc></error></get_reports>"
        + "<run_report><error id=\"1\"><desc>UnknownCommandException: run_report</desc></error></run_report>"
        + "</report_mgr>"));
  }
}
