/*
 * Receives MMS delivery reports from a remote server over a KskyBMMSPacket connection and records
 * each result through the inherited updateResult. doNormal acts on each reply from waitMessage: a
 * report is stored and then acknowledged, a ping is answered, and idle replies are used to keep
 * the link and the database connection alive. doAbnormalForPacket reconnects and authenticates.
 * The connection object built in the constructor is shared by every method.
 */
package priralio.mms.vendor;

import priralio.common.api.kskyb.KskyBMMSField;
import priralio.common.api.kskyb.KskyBMMSPacket;
import priralio.common.module.Receiver;
import priralio.common.util.SessionBean;

import yoyozo.util.Timex;
import yoyozo.util.Util;

public class MMSKskyBReceiver extends Receiver {
	KskyBMMSPacket mNet = null;
	String PROTOCOL_VERSION = "KSMSA/1.0.0";
	
	public MMSKskyBReceiver(SessionBean session, int module_type) {
		super(session, module_type);
		
		this.mClassId = "KskyB";
		
		mNet = new KskyBMMSPacket(mSession.getIp(),Util.atoi(mSession.getPort()));
		
		this.setStatus(888006);
	}
	
	@Override
	public void doNormal() {
		
		String s_res = mNet.waitMessage();
		
		if("REPORT".equals(s_res)) {
			doNormalReport();
		}else if("PING".equals(s_res)) {
			mLogModule.info("PING T=[RECV] U=[%s]",mSession.getId());
			mNet.Pong("0000");
			mLogModule.info("PONG T=[RECV] U=[%s]",mSession.getId());
		}else if("TIMEOUT".equals(s_res)) {
			// A Pong is sent once 20 seconds pass without traffic; for example, if the link was
			// last used 25,000 ms ago, one is sent.
			if(System.currentTimeMillis() - mNet.getLastUsedTime() > 20*1000) {
				mNet.Pong("0000");
				mLogModule.info("PONG T=[RECV] U=[%s]",mSession.getId());
			}
			// The database is checked only after 2000 ms of inactivity, so busy periods skip the
			// check.
			if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 2000) {
				if(!mDBLogic.checkConnection()) {
					setStatus(888001);
				}
			}
		}else if ("ERR_NODATA".equals(s_res)) {
			if(System.currentTimeMillis() - mNet.getLastUsedTime() > 20*1000) {
				mNet.Pong("0000");
				mLogModule.info("PONG T=[RECV] U=[%s]",mSession.getId());
			}
			if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 2000) {
				if(!mDBLogic.checkConnection()) {
					setStatus(888001);
				}
			}
		}else{
			// Any other reply, including read errors, logs the error and sets status 888001.
			mLogSys.info("CLOSE D=[%s] TYPE=[%s] ERR=[%s]",mSession,s_res,mNet.getErrMsg());
			setStatus(888001);
		}
	}

	void doNormalReport() {
		int n_res = -1;
		
		String msgkey  = mNet.getString(KskyBMMSField.KEY);
		String result  = mNet.getString(KskyBMMSField.CODE);
		String donedate = mNet.getString(KskyBMMSField.TIME);
		String desc     = mNet.getString(KskyBMMSField.DESC);
		String telco     = mNet.getString(KskyBMMSField.NET);
		
		// donedate is only logged; the stored time is the current time.
		if(Timex.toMillis14(donedate) < 1000) {
			donedate = null;
		}

		
		mLogModule.info("RPT U=[%s] K=[%s] R=[%s] RD=[%s] DC=[%s]",
				mSession.getId(),msgkey,
				result,donedate,desc);
		
		// The parameters are ordered result, current timestamp, telco, msgkey, then a single
		// space.
		n_res = updateResult(new String[] {result,Timex.toFormat14()
				,telco,msgkey," "});
		
		// On failure the method returns before ReportRes, so the report is not acknowledged.
		if(n_res < 0) {
			setStatus(888001);
			return;
		}
			
		mNet.ReportRes(msgkey);
		
		mLogModule.info("RAK U=[%s] K=[%s] R=[%s] D=[%s] T=[%s]",
						mSession.getId(),msgkey,result,
						desc,mDBLogic.getElapseTime());	
		
	}
	
	@Override
	public int doAbnormalForPacket() {
		
		mNet.close();
		// The old socket is closed first so that only one connection is open.
		if(!mNet.makeSocket(0)) {
			mLogSys.error("[MV-2001]can't connect to KskyB MMS Server with=[%s]. err=[%s]",
					mSession,mNet.getErrMsg());
			return -1;
		}
		
		if(mNet.Auth(mSession.getId(),mSession.getNPwd(),"Y",PROTOCOL_VERSION) < 0) {
			mLogSys.error("[MV-2001]can't connect to KskyB MMS Server with=[%s]. err=[%s]",
					mSession,mNet.getErrMsg());
			return -1;
		}
		
		// The read timeout is applied only after authentication succeeds.
		mNet.setSoTimeOut(mSocketTimeout);
		mLogSys.info(this.getClass().getSimpleName()+"=[%s] is connected to KskyB MMS Server",mSession);
		
		return 1;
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

}
