/*
 * Runs one receive-side session against the KskyB SMS server through a single KskyBSMSPacket
 * connection that every method shares. doAbnormalForPacket sets the session up: it opens a socket,
 * sends a bind request in "R" mode, waits for a type "2" reply and requires result "00". doNormal
 * then handles one incoming message per call. A type "5" report is recorded in the database and
 * acknowledged, a type "7" link check is answered, and a timeout triggers a database check. A read
 * failure, a failed database check or a failed report update sets status 888001.
 */
package priralio.sms.vendor;

import priralio.common.api.kskyb.KskyBSMSPacket;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.SessionBean;

import yoyozo.util.Util;

public class SMSKskyBReceiver extends Receiver {
	/**
	 * Created in the constructor; close() releases it.
	 */
	KskyBSMSPacket mNet = null;

	public SMSKskyBReceiver(SessionBean session, int module_type) {
		super(session, module_type);

		mClassId = "KskyB";
		
		// The session keeps the port as a string, so it is parsed with Util.atoi before the
		// connection object is built.
		mNet = new KskyBSMSPacket(mSession.getIp(), yoyozo.util.Util.atoi(mSession.getPort()));
		setStatus(888006);
	}

    @Override
    public void close() {
        mNet.close();
    }

    @Override
    public long getLastUsedTime() {
        // Always returns 0.
        return 0;
    }

    @Override
    public int preparation() {
        return 0;
    }
	
    @Override
	public void doNormal() {
		// Returns a message type or "TIMEOUT". Null and any other value fall through to the final
		// else branch, because each check calls equals on the literal.
		String n_res = mNet.waitMessage();
		// 리포트
		if ("5".equals(n_res)) {
			doNormalReport();
		} 
		// 링크체크에는 응답만 주면 된다.
		else if ("7".equals(n_res)) {
		    mLogModule.info("PING T=[RECV] U=[%s]", mSession.getId());
		    if (mNet.sendLinkCheckReqReceiver()) {
		    	mLogModule.info("PONG T=[RECV] U=[%s]", mSession.getId());
		    }
		}
		// 수신이 없으면 DB 연결을 점검한다.
		else if ("TIMEOUT".equals(n_res)) {
			long db_idle_time = (System.currentTimeMillis() - mDBLogic.lastActiveTime());
			// The connection is checked only after more than 5000 ms without database activity.
			// For example, 7000 ms idle triggers checkConnection, while 3000 ms skips it.
			if (db_idle_time > 5000) {
				if (mDBLogic.checkConnection() == false) {
					mLogSys.error("[SV-1001]can't check db connection. err=[%s]", mDBLogic.getErrMsg());
					setStatus(888001);
				}
			}
		}
		else {
			mLogSys.warn("can't read. n_res=[%s] err=[%s] U=[%s]", n_res, mNet.getErrMsg(), mSession.getId());
			setStatus(888001);
		}
	}
	
    public void doNormalReport() {
        String sn = mNet.getMsgKey();
        String telco = mNet.getReportTelInfo();
        String delivertime = mNet.getReportRptDate();
         
        String result = mNet.getReportResultCode();
        String code  = "";
        
        // The vendor result code is mapped using the "KskyB" class id, and the telco value is
        // normalized before both are stored.
        code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, result);
        telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType(telco);

        mLogModule.info("RPT U=[%s] K=[%s] R=[%s] RD=[%s]", mSession.getId(), sn, code, delivertime);

        int n_res = 0;
        String ack_result = "";
        n_res = updateResult(new String[]{code, delivertime, telco, sn, "00" });
        // A negative count stops the method before the acknowledgement is sent. A count of 0 is
        // only warned about, and the report is still acknowledged.
        if( n_res < 0 ) {
                ack_result = "1";
                mLogSys.error("[SV-1003]can't update result. U=[%s] K=[%s] err=[%s]", mSession.getId(), sn, mDBLogic.getErrMsg());
                setStatus(888001);
                return;
        }
        else {
                if( n_res == 0 ) {
                        mLogModule.warn("update count is 0 U=[%s] K=[%s]", mSession.getId(), sn);
                }
                ack_result = "0";
        }

        boolean b_res = false;

        // This timestamp is taken just before the send, so the logged NT value is the connection's
        // last-used time minus this moment.
        long current_time = System.currentTimeMillis();
        b_res = mNet.sendRptRes(sn, "00");
        if( b_res == false ) {
                mLogSys.error("[SV-2003]can't RPT ACK. err=[%s]", mNet.getErrMsg());
        } else {
                mLogModule.info("RAK U=[%s] K=[%s] R=[%s] NT=[%s] DBT=[%s]", mSession.getId(), sn, ack_result, (mNet.getLastUsedTime() - current_time), mDBLogic.getElapseTime());
        }		
} 
    
    @Override 
    public int doAbnormalForPacket() {
	
        // Each failing step records a reconnection status and returns -1. Only full success
        // returns 1.
        if (mNet.makeSocket() == false) {
            ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
            mLogSys.error("[SV-2001]can't make socket. err=[%s]", mNet.getErrMsg());
            return -1;
        }
		
	boolean b_res = mNet.sendBindReq(mSession.getId(), mSession.getNPwd(), "R");
	if (b_res == false) {
            ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
            mLogSys.error("[SV-2001]can't connect to KskyB SMS Server with=[%s:%s]. err=[%s] U=[%s]", mNet.getHostIP(), mNet.getHostPort(), mNet.getErrMsg(), mSession.getId());
            return -1;
        }
	String n_res = mNet.waitMessage();
	// The bind reply must arrive as message type "2". Any other value, including "TIMEOUT", counts
	// as a bind failure.
	if ("2".equalsIgnoreCase(n_res) == false) {
            ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
            mLogSys.error("[SV-2001]can't connect to KskyB SMS Server with=[%s:%s]. err=[%s] U=[%s]", mNet.getHostIP(), mNet.getHostPort(), "no bind ack. res=["+n_res+"] err=["+mNet.getErrMsg()+"],", mSession.getId());
            return -1;
        }
	String result = mNet.getResult();
	// Any result other than "00" is logged as an authentication failure, with its description
	// looked up by message type and code.
	if ("00".equalsIgnoreCase(result) == false) {
            ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
            mLogSys.error("[SV-2001]can't auth to KskyB SMS Server with=[%s:%s]. code=[%s] desc=[%s] U=[%s]", mNet.getHostIP(), mNet.getHostPort(), result, ResourceManager.getResultDescriptor(mModuleName).getDescription(n_res, result), mSession.getId());
            return -1;
        }

        // The configured socket timeout is applied only once authentication has succeeded.
        mNet.setSoTimeOut(mSocketTimeout);

	mLogSys.info(getName()+"=[%s] is connected to KskyB SMS Server", mSession);

        return 1;
    }  
}
