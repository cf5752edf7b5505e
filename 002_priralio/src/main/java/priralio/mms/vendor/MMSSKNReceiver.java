/*
 * Receives MMS delivery reports over a socket connection to the SKN server, built from the
 * session's address and port. doAbnormalForPacket closes and reopens the socket, then logs in.
 * doNormal waits up to one second for a message and dispatches on the reply. A report is mapped to
 * an internal code, counted, written to the database, and acknowledged. Idle replies can trigger a
 * ping or a database check. Socket errors and failed checks set status 888001.
 */
package priralio.mms.vendor;

import java.util.HashMap;

import priralio.common.api.skn.SKNMMSField;
import priralio.common.api.skn.SKNMMSPacket;
import priralio.common.conf.ConfigInfo;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.SessionBean;

import yoyozo.util.Timex;
import yoyozo.util.Util;

public class MMSSKNReceiver extends Receiver {
	/**
	 * Single connection used for every read, acknowledgement, ping and close in this class.
	 */
	SKNMMSPacket mNet = null;
	public MMSSKNReceiver(SessionBean session, int module_type) {
		super(session, module_type);
		mClassId = "SKN";
		mNet = new SKNMMSPacket(mSession.getIp(),
							Util.atoi(mSession.getPort()));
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
	@Override
	public int preparation() {
		return 0;
	}
	@Override
	public void doNormal() {
		// A one-second read timeout makes each doNormal pass return quickly; it overrides the
		// 10000 ms set after login.
		mNet.setSoTimeOut(1000);
		String s_res = mNet.waitMessage();
		if("REPORT".equals(s_res)) {
			doNormalReport();
		} else if("PONG".equals(s_res)) {
			mLogModule.info("PONG T=[RECV] U=[%s]",mSession.getId());
		} else if("400".equals(s_res)) {
			// "400" and "ERR_NODATA" take the same idle path: ping only after 20000 ms without
			// socket use, so a last use at t=0 pings from t=20001 ms onward.
			if(System.currentTimeMillis()-mNet.getLastUsedTime() > 20000) {
				mNet.Ping("PING");
				mLogModule.info("PING T=[RECV] U=[%s]",mSession.getId());
			}
			// The database connection is checked only after more than 2000 ms without database
			// activity, and only a failed check changes the status.
			if(System.currentTimeMillis()-mDBLogic.lastActiveTime() > 2000) {
				if(mDBLogic.checkConnection() == false) {
					setStatus(888001);
				}
			}
		} else if("ERR_NODATA".equals(s_res)) {
			if(System.currentTimeMillis()-mNet.getLastUsedTime() > 20000) {
				mNet.Ping("PING");
				mLogModule.info("PING T=[RECV] U=[%s]",mSession.getId());
			}
			if(System.currentTimeMillis()-mDBLogic.lastActiveTime() > 2000) {
				if(mDBLogic.checkConnection() == false) {
					setStatus(888001);
				}
			}			
		} else {
			// Socket Error
			mLogSys.info("CLOSE D=[%s] TYPE=[%s] ERR=[%s]",mSession,s_res,mNet.getErrMsg());
			// Any reply other than the four handled strings is logged with the socket error
			// message.
			setStatus(888001);
		}
	}
	@Override
	public int doAbnormalForPacket() {
		// Reconnect
		mNet.close();
		if(mNet.makeSocket(0) == false) {
			mLogSys.error("[MV-2001]can't make socket. err=[%s]",mNet.getErrMsg());
			return -1;
		}
		// SKN MMS Login
		String rVersion="SMGP/2.0.5";
		String isRptLine="Y";
		// Logs in with the session id and password, asking for the report line and sending the
		// protocol version; a negative result counts as failure.
		if(mNet.Auth(mSession.getId(),mSession.getNPwd(), isRptLine,rVersion) < 0) {
			mLogSys.error("[MV-2001]can't connect to SKN MMS Server with=[%s]. err=[%s]",mSession, mNet.getErrMsg());
			return -1;
		}
		mNet.setSoTimeOut(10000);
		mLogSys.info(this.getClass().getSimpleName()+"=[%s] is connected to SKN MMS Server",mSession);
		return 1;
	}
	void doNormalReport() {
		int n_res = -1;
		String msgkey = mNet.getString(SKNMMSField.KEY);
		String result = mNet.getString(SKNMMSField.CODE);
		String donedate = mNet.getString(SKNMMSField.DATE);
		String rsltMsg = mNet.getString(SKNMMSField.DATA);
		String telco =mNet.getString(SKNMMSField.NET);
		String phone =mNet.getString(SKNMMSField.RECEIVERNUM);
		// A done date whose millisecond value is below 1000 is passed to the database as null.
		if(Timex.toMillis14(donedate) < 1000) {
			donedate=null;
		}
		// Converts the vendor result code through the module's code mapper keyed by "SKN"; mapped
		// code "1000" is counted as success below.
		String code =ResourceManager.getCodeMapper(mModuleName).convert(mClassId,result);
		
		mLogModule.info("RPT U=[%s] K=[%s] R=[%s][%s] RD=[%s] TC=[%s]", mSession.getId(),msgkey,result,code,donedate,telco);
		
		// Statistics are pushed only when this flag is set; success entries carry the message key,
		// failures carry the mapped code.
		if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			if(code.equals("1000")) {
				HashMap<String,String> srData = new HashMap<String,String>();
				srData.put("TRNUM",msgkey);
				srData.put("CURRTIME", System.currentTimeMillis()+"");
				mSuccQueMMS.push(srData);				
			} else {
				HashMap<String,String> fcData = new HashMap<String,String>();
				fcData.put("FAILCODE",code);
				fcData.put("CURRTIME", System.currentTimeMillis()+"");
				mFailCntQueMMS.push(fcData);				
			}
		}
		// Array order must match what updateResult expects: code, date, network, key, phone.
		n_res = updateResult(new String[] {code, donedate, telco, msgkey, phone});		
		// A failed update is acknowledged with "400" and sets status 888001; otherwise "100" is
		// sent.
		if(n_res < 0) {
			mNet.ReportRes(msgkey,"400",null);	
			mLogModule.info("RAK U=[%s] K=[%s]  R=[%s] T=[%s]", mSession.getId(), msgkey, "400",
					mDBLogic.getElapseTime());
			setStatus(888001);
			return;
		} else {
			mNet.ReportRes(msgkey,"100",null);		
			mLogModule.info("RAK U=[%s] K=[%s] R=[%s] D=[%s] T=[%s]", mSession.getId(), msgkey, code, rsltMsg, 
					mDBLogic.getElapseTime());			
		}

	}

}
