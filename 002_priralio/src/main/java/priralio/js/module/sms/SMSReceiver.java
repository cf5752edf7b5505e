/*
 * Serves the receiving side of one SMS session over a YPacket connection. doAbnormalForPacket
 * opens the socket and logs in, and any failure along the way is reported as -1 with a
 * reconnection status. doNormal then reads the incoming messages on that same connection. Delivery
 * reports go to doNormalReport, which maps the result code, updates the database and sends an
 * acknowledgement. When idle, doNormal checks the database and sends a ping before the socket
 * timeout. When agent info is enabled, socket send times and success or failure records are also
 * collected.
 */
package priralio.js.module.sms;

import java.util.HashMap;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.conf.ConfigInfo;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.js.common.protocol.inner.LMC;

import yoyozo.net.packet.YPacket;
import yoyozo.util.Time;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class SMSReceiver extends Receiver {

    
    /**
     * Built in the constructor from the session's ip and port, but it is only connected in
     * doAbnormalForPacket.
     */
    YPacket mNet = null;
    SendSpeedCounter artCounter = SendSpeedCounter.getInstance();

    public SMSReceiver(SessionBean session, int module_type) {
        super(session, module_type);
        // The port is stored as a string in the session and converted with Util.atoi.
        mNet = new YPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
        setStatus(888006);
    }

    @Override
    public void close() {
        mNet.close();
    }

    @Override
    public long getLastUsedTime() {
        return mNet.getLastUsedTime();
    }

    
    /**
     * Login sends the id, password, RECV session type, SMS service type and client info. It fails
     * on socket creation, on send, on any reply type other than "2011" (logged as no bind ack), or
     * on a result code other than "1000". Each failure sets a different reconnection status.
     */
    @Override
    public int doAbnormalForPacket() {
        if (!mNet.makeSocket()) {
            ResourceManager.getReconnectionManager(mModuleName).
                setReconnectionStatus("E_SOCKET_MAKE_FAIL");
            mLogSys.error("[JMS-2001]can't make socket. err=[%s]",
                    mNet.getErrMsg());
            return -1;
        }
        HashMap<String, String> net_data = new HashMap<String, String>();

        net_data.put(LMC.COM_ID, mSession.getId());
        net_data.put(LMC.COM_PW, mSession.getNPwd());
        net_data.put("SESSION_TYPE", "RECV");
        net_data.put("SERVICE_TYPE", "SMS");
        net_data.put("CLIENT_INFO", ConfigInfo.APP_INFO);
        long current_time = System.currentTimeMillis();
        if (mNet.Send("2010", net_data) < 0) {
            ResourceManager.getReconnectionManager(mModuleName).
                setReconnectionStatus("E_SOCKET_BIND_FAIL");
            mLogSys.error(
                    "[JMS-2001]can't connect to LGU+ SMS Server with=[%s]. err=[%s]",
                    mSession, mNet.getErrMsg());
            return -1;
        }

        // Only the Send call is timed; the elapsed value is clamped to 0 in case the clock moves
        // backward.
        if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
            long nt = System.currentTimeMillis() - current_time;
            if (nt < 0) { nt = 0; }
            artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
        }

        String s_res = mNet.waitMessage();
        if (!"2011".equals(s_res)) {
            ResourceManager.getReconnectionManager(mModuleName).
                setReconnectionStatus("E_SOCKET_BIND_FAIL");
            mLogSys.error(
                    "[JMS-2001]can't connect to LGU+ SMS Server with=[%s]. err=[%s]",
                    mSession,
                    "no bind ack. res=[" + s_res + "] err=[" + mNet.getErrMsg()
                            + "]");
            return -1;
        }
        // A successful bind reply still has to carry result "1000"; any other code is an
        // authentication failure.
        String code = mNet.getString(LMC.RS_RSLT);
        if (!code.equals("1000")) {
            ResourceManager.getReconnectionManager(mModuleName).
                setReconnectionStatus("E_AUTH_FAIL");
            mLogSys.error(
                    "[JMS-2001]can't auth to LGU+ SMS Server with=[%s]. code=[%s] desc=[%s]",
                    mSession, code, mNet.getString(LMC.RS_DESC));
            return -1;
        }

        mLogSys.info(this.getName() + "=[%s] is connected to LGU+ SMS Server",
                mSession);
        return 1;
    }

    @Override
    public int preparation() {
        return 0;
    }

    /**
     * Handles exactly one message per call: "2040" is a report and "2021" is logged as a pong.
     * "2020" is ignored, SSERR_NODATA means idle time, and anything else is a read error that sets
     * status 888001.
     */
    @Override
    public void doNormal() {
        String s_res = mNet.waitMessage();
        if ("2040".equals(s_res))
            doNormalReport();
        else if ("2021".equals(s_res)) {
            // The raw result is converted through LMC.convertResultToPast; a converted 0 is logged
            // without result or description.
            int result = LMC.convertResultToPast(mModuleType,
                    "" + mNet.getInt(LMC.RS_RSLT));
            if (result == 0)
                mLogModule.info("PONG T=[RECV] U=[%s]", mSession.getId());
            else
                mLogModule.info("PONG T=[RECV] U=[%s] R=[%s] D=[%s]",
                        mSession.getId(), result, mNet.getString(LMC.RS_DESC));
        } else if ("2020".equals(s_res))
            ;
        else if ("SSERR_NODATA".equals(s_res)) {
            // While idle, the database is checked only if it has been inactive for over 5000 ms; a
            // failed check sets status 888001.
            if ((System.currentTimeMillis() - mDBLogic.lastActiveTime()) > 5000) {
                if (!mDBLogic.checkConnection()) {
                    mLogSys.error("[JMS-1001]can't check db connection. err=[%s]", mDBLogic.getErrMsg());
                    setStatus(888001);
                }
            }

            // Keeps the link alive ahead of the timeout: with mSocketTimeout 30000, a ping goes
            // out after 25000 ms of socket idleness. A failed ping is only logged.
            if ((System.currentTimeMillis() - mNet.getLastUsedTime()) > (mSocketTimeout - 5000)) {
                HashMap<String, String> net_data = new HashMap<String, String>();
                net_data.put(LMC.RS_NUM, "1");
                net_data.put(LMC.RS_TIME, (new Time("yyyyMMddHHmmss")).toFormat());
                
                long current_time = System.currentTimeMillis();
                if (mNet.Send("2020", net_data) < 0) {
                    mLogModule.error("[JMS-2002]can't ping. err=[%s]", mNet.getErrMsg());
                } else {
                    mLogModule.info("PING T=[RECV] U=[%s]", mSession.getId());
                }
                if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
                    long nt = System.currentTimeMillis() - current_time;
                    if (nt < 0) { nt = 0; }
                    artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
                }
            }
        } else {
            // Any unexpected return from waitMessage is treated as a broken read and changes the
            // status.
            mLogSys.warn("can't read. n_res=[%s] err=[%s]", s_res, mNet.getErrMsg());
            setStatus(888001);
        }
    }

    /**
     * Processes the report currently held in mNet: it reads the fields, converts the code and
     * telco, updates the result row, then acknowledges to the server with the client key.
     */
    void doNormalReport() {
        int result = mNet.getInt(LMC.RS_RSLT);
        String dstaddr = mNet.getString(LMC.RS_DSTADDR);
        String sn = mNet.getString(LMC.RS_CLI_KEY);
        String telco = mNet.getString(LMC.RS_NET);
        // RS_RSLTDATE is read as seconds and multiplied by 1000 to give milliseconds before
        // Timex.toFormat14 formats it.
        String delivertime = Timex.toFormat14(Util.atol(mNet
                .getString(LMC.RS_RSLTDATE)) * 1000L);

        String code = "";
        // Pads single-digit results to two characters before mapping: 6 becomes "06", while 12
        // stays "12".
        if (result < 10)
            code = "0" + result;
        else
            code = result + "";

        // The padded code is mapped per mClassId, so the "06" success test below applies to the
        // mapped value, not the raw one.
        code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId,
                code);
        telco = ResourceManager.getSchemaConverter(mModuleName).
                    convertTelcoType(telco);

        mLogModule
                .info("RPT U=[%s] K=[%s] DA=[%s] R=[%s]",
                        mSession
                                .getId(),
                        sn,
                        RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,
                                dstaddr), result);

        /* ##### SR(for Agent) ###### */
        if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
            // A mapped "06" is queued as a success with the client key and current time; every
            // other code goes to the failure-count queue.
            if (code.equals("06")) {
                HashMap<String, String> srData = new HashMap<String, String>();
                srData.put("TRNUM", sn);
                srData.put("CURRTIME", System.currentTimeMillis() + "");
                mSuccQueSMS.push(srData);
            }
            else {
                HashMap<String, String> fcData = new HashMap<String, String>();
                fcData.put("FAILCODE", code);
                fcData.put("CURRTIME", System.currentTimeMillis() + "");
                mFailCntQueSMS.push(fcData);
            }
        }

        String ack_result = "";
        // The argument order is code, delivery time, telco, client key. A negative return is a
        // database error and is acknowledged with "2000".
        int n_res = updateResult(new String[] { code, delivertime, telco, sn });
        if (n_res < 0) {
            ack_result = "2000";
            mLogSys.error(
                    "[JMS-1003]can't update result. U=[%s] K=[%s] DA=[%s] err=[%s]",
                    mSession.getId(),
                    sn,
                    RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,
                            dstaddr), mDBLogic.getErrMsg());
        } else {
            // Zero updated rows is only a warning and is still acknowledged with "1000".
            if (n_res == 0)
                mLogModule.warn("update count is 0 U=[%s] K=[%s] DA=[%s]",
                        mSession.getId(), sn,
                        RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,
                                dstaddr));
            ack_result = "1000";
        }
        HashMap<String, String> net_data = new HashMap<String, String>();
        net_data.put(LMC.RS_RSLT, ack_result);
        net_data.put(LMC.RS_CLI_KEY, sn);
        long current_time = System.currentTimeMillis();
        // A failed acknowledgement is only logged; the database update has already been made.
        if (mNet.Send("2041", net_data) < 0) {
            mLogSys.error("[JMS-2002]can't RPT ACK. err=[%s]",
                    mNet.getErrMsg());
        }
        if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
            long nt = System.currentTimeMillis() - current_time;
            if (nt < 0) { nt = 0; }
            artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
        }

        // The closing log records the acknowledgement result together with
        // mDBLogic.getElapseTime().
        mLogModule.info("RAK U=[%s] K=[%s] DA=[%s] R=[%s] T=[%s]",
                mSession.getId(), sn,
                RegularExpression.convertPNFromNumToStar(
                                        ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr),
                ack_result, mDBLogic.getElapseTime());
    }
}
