/*
 * Plays the report side of a simulated relay for one client id on its own thread. After a pause it
 * fetches the id's pending-report table through M.getReport. It then pushes each report over the
 * connection and waits for a reply, and otherwise keeps answering link checks. InfobankDummySender
 * fetches its table through the same getReport call and adds entries with the KEY, TYPE, RESULT,
 * DSTADDR and MOBILECOM fields read here. The connection is closed once the loop ends.
 */
package priralio.common.api.infobank;

import java.util.Enumeration;
import java.util.Hashtable;

import yoyozo.log.Logx;
import yoyozo.util.SpeedGun;
import yoyozo.util.Util;

 class InfobankDummyReceiver
  implements Runnable
{
  simRelay M = null;
  String mID = "";
  Hashtable<String, Hashtable<String, String>> mReports = null;
  InfobankPacket mNet = null;
  Logx mLog = null;

  public InfobankDummyReceiver(simRelay m, String id, InfobankPacket net)
  {
    this.M = m;
    this.mID = id;
    this.mNet = net;
    this.mLog = new Logx(".", this.mID + "-RECV.log", "[HH:mm:ss:SSS]");
    this.mLog.setDivideDayYN(true);
    this.mLog.level("CONSOLE");
    this.mLog.info(getClass().getSimpleName() + " starts. id=[" + this.mID + "]");
  }

  public void run()
  {
    // The lookup comes after the 2000 delay. A null table means the id is unregistered, and the
    // connection is closed without sending anything.
    Util.sleep(2000);
    this.mReports = this.M.getReport(this.mID);
    if (this.mReports == null) {
      this.mLog.warn("unregistered id=[{}]", new Object[] { this.mID });
      this.mNet.close();
      return;
    }

    int n_res = 0;
    // With reports pending, burstReports runs; otherwise one incoming message is handled.
    // handleAck returns -1 only for an unexpected message type, which ends the loop.
    do if (this.mReports.size() > 0) n_res = burstReports(); else n_res = handleAck();
    while (n_res >= 0);

    this.mNet.close();
  }

  int burstReports()
  {
    int n_res = 0;
    Enumeration keys = this.mReports.keys();
    Hashtable report = null;
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      report = (Hashtable)this.mReports.get(key);
      // Kept so that handleAck's acknowledgement log line can name the report it belongs to.
      this.mLastSentKey = ((String)report.get("KEY"));
      report.put("DELIVERTIME", System.currentTimeMillis() / 1000L + "");

      String msgType = (String)report.get("TYPE");
      // TYPE maps SMS to "0", URLSMS to "1" and MMS to "2". Any other type keeps "0", and a
      // missing TYPE throws NullPointerException at equals.
      String reportType = "0";
      if (msgType.equals("SMS"))
        reportType = "0";
      else if (msgType.equals("URLSMS"))
        reportType = "1";
      else if (msgType.equals("MMS"))
        reportType = "2";
      this.mNet.sendReportReq(reportType, (String)report.get("RESULT"), (String)report.get("KEY"), (String)report.get("DSTADDR"), (String)report.get("MOBILECOM"));
      this.mLog.info("RPT K=[{}] D=[{}] T=[{}] R=[{}]", new Object[] { this.mLastSentKey, (String)report.get("DSTADDR"), (String)report.get("MOBILECOM"), (String)report.get("RESULT") });
      // The report is removed before the reply is awaited, so it is sent once even if no
      // acknowledgement arrives.
      this.mReports.remove(key);
      n_res = handleAck();
      // handleAck only returns 0 or -1, so this returns after the first report of each pass. The
      // outer loop then comes back for the remaining reports.
      if (n_res != 2)
        return n_res;
    }
    return n_res;
  }

  SpeedGun sg = new SpeedGun();
  String mLastSentKey = "";

  int handleAck()
  {
    String type = this.mNet.waitMessage();
    if (type.equals("2009")) {
      this.mLog.info("RAK K=[{}] R=[{}]", new Object[] { this.mLastSentKey, this.mNet.getAckMtResCode() });
    }
    else if (type.equals("1008")) {
      this.mLog.info("Relay PING T=[RECV] U=[{}]", new Object[] { this.mID });
      String linkKey = this.mNet.getLinkKey();
      boolean b_res = this.mNet.sendLinkchkRes(linkKey);
      if (!b_res)
        this.mLog.error("can't pong. err=[{}]", new Object[] { this.mNet.getErrMsg() });
      else
        this.mLog.info("Relay PONG T=[RECV] U=[{}]", new Object[] { this.mID });
    }
    else if (type.equals("TIMEOUT")) {
      // A TIMEOUT closes the link only after more than 120000 ms without use. Either way 0 is
      // returned, so the loop goes on.
      if (System.currentTimeMillis() - this.mNet.getLastUsedTime() > 120000L) {
        this.mLog.error("timeout err=[{}]. close()", new Object[] { this.mNet.getErrMsg() });
        this.mNet.close();
      }
    }
    else {
      this.mLog.info("[WARN] invalid type=[" + type + "] err=[" + this.mNet.getErrMsg() + "]");
      return -1;
    }
    return 0;
  }
}
