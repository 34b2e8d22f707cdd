package com.pelviza.dms;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pelviza.TestHost;

public class SoapApiTest {

  @Test
  public void querySettingAnswersTheDevicesSettings() throws Exception {
    String reply = TestHost.soap("deviceDoRciCommand", "admin", "admin", TestHost.DEV1,
        "<rci_request version=\"1.1\"><query_setting><system/></query_setting></rci_request>");
    assertTrue(reply, reply.contains("<location>Building 2, rack 4</location>"));
  }
}
