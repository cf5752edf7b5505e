/*
 * Plays the submit side of a simulated relay for one client id on its own thread. It answers each
 * SMS, URL-SMS or MMS submit with a success response and stores an invented report in the id's
 * report table for InfobankDummyReceiver to push. Link checks are answered, and a link idle for
 * over 120000 ms is closed. Any other message type stops the loop and closes the connection.
 */
package priralio.common.api.infobank;

import java.util.Hashtable;

import yoyozo.log.Logx;
import yoyozo.util.SpeedGun;
import yoyozo.util.Util;

 class InfobankDummySender
  implements Runnable
{
  simRelay M = null;
  String mID = "";
  Hashtable<String, Hashtable<String, String>> mReports = null;
  InfobankPacket mNet = null;
  Logx mLog = null;
  int sleep = 0;

  public InfobankDummySender(simRelay m, String id, InfobankPacket net, int sleep)
  {
    this.M = m;
    this.mID = id;
    this.mNet = net;
    this.mLog = new Logx(".", this.mID + "-SEND.log", "[HH:mm:ss:SSS]");
    this.mLog.setDivideDayYN(true);
    this.mLog.level("CONSOLE");
    this.mLog.info(getClass().getSimpleName() + " starts. id=[" + this.mID + "]");

    // The table is fetched once, here, unlike the receiver, which fetches it after a delay.
    // handleSubmitReq puts every report into it.
    this.mReports = this.M.getReport(this.mID);
    this.sleep = sleep;
  }

  public void run()
  {
    new SpeedGun();

    boolean is_running = true;
    while (is_running) {
      String type = this.mNet.waitMessage();
      if (("2000".equals(type)) || ("2002".equals(type)) || ("2004".equals(type))) {
        handleSubmitReq(type);
      } else if ("1008".equals(type)) {
        this.mLog.info("Relay PING T=[SEND] U=[{}]", new Object[] { this.mID });
        String linkKey = this.mNet.getLinkKey();
        boolean b_res = this.mNet.sendLinkchkRes(linkKey);
        if (!b_res)
          this.mLog.error("can't pong. err=[{}]", new Object[] { this.mNet.getErrMsg() });
        else
          this.mLog.info("Relay PONG T=[SEND] U=[{}]", new Object[] { this.mID });
      }
      else if ("TIMEOUT".equals(type)) {
        if (System.currentTimeMillis() - this.mNet.getLastUsedTime() > 120000L) {
          this.mLog.error("timeout err=[{}]. close()", new Object[] { this.mNet.getErrMsg() });
          this.mNet.close();
        }
      }
      else {
        this.mLog.info("[WARN] invalid type=[" + type + "] err=[" + this.mNet.getErrMsg() + "]");
        is_running = false;
      }

    }

    this.mNet.close();
  }

  /**
   * Results and telecom codes are handed out in rotation. The position counters are static, so all
   * sender instances share one rotation.
   */
  String[] mCodeList = { "1000", "2005", "3004", "3011", "3014" };
  static int mCodeListPos = 0;
  String[] mTelcoList = { "10001", "10002", "10003" };
  static int mTelcoListPos = 0;
  static int seed = 0;

  String getRandomResult() {
    // The reset keeps the counter in range, and the modulo picks the same slot either way.
    // Successive calls return 1000, 2005, 3004, 3011, 3014, then 1000 again.
    if (mCodeListPos == 5) mCodeListPos = 0;
    return this.mCodeList[(mCodeListPos++ % 5)];
  }
  String getRandomTelco() {
    if (mTelcoListPos == 3) mTelcoListPos = 0;
    return this.mTelcoList[(mTelcoListPos++ % 3)];
  }

  int handleSubmitReq(String type)
  {
    System.out.println("### handleSubmitReq-type[" + type + "]");
    String msg_key = this.mNet.getSubmitClientMsgKey();
    this.mLog.info("DLV K=[" + msg_key + "] FILES=[" + this.mNet.getSubmitFiles() + "]");

    // Delays each answer by the sleep value given to the constructor.
    Util.sleep(this.sleep);

    String msgType = "SMS";
    // The response type is one above the request type: 2000 gives 2001, 2002 gives 2003, and any
    // other type gives 2005. The result is always 1000. msgType becomes the report's TYPE, which
    // the receiver maps to 0, 1 or 2.
    if ("2000".equals(type)) {
      this.mNet.sendSubmitRes("1000", msg_key, "2001");
      msgType = "SMS";
    } else if ("2002".equals(type)) {
      this.mNet.sendSubmitRes("1000", msg_key, "2003");
      msgType = "URLSMS";
    } else {
      this.mNet.sendSubmitRes("1000", msg_key, "2005");
      msgType = "MMS";
    }
    this.mLog.info("DAK K=[" + msg_key + "]");

    // The report is keyed by the client message key, so a repeated key replaces the earlier
    // pending report.
    Hashtable report = new Hashtable();
    report.put("KEY", msg_key);
    report.put("DSTADDR", this.mNet.getSubmitRecipientNum());
    report.put("RESULT", getRandomResult());
    report.put("MOBILECOM", getRandomTelco());
    report.put("TYPE", msgType);
    this.mReports.put(msg_key, report);
    // Always returns 0, and run ignores the value.
    return 0;
  }
}
