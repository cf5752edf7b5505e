/*
 * Receives delivery reports from an SKN SMS server, saves each one through updateResult and sends
 * an acknowledgement back for it. The constructor builds one packet connection from the session's
 * IP and port. doAbnormalForPacket opens the socket and authenticates. doNormal then polls it and
 * acts on the reply string: REPORT goes to doNormalReport, while "400" and ERR_NODATA lead to idle
 * pings and database checks. Any other reply, and any failure to save a report, sets status
 * 888001.
 */
package priralio.sms.vendor;

import java.util.HashMap;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.api.skn.SKNSMSField;
import priralio.common.api.skn.SKNSMSPacket;
import priralio.common.conf.ConfigInfo;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.SessionBean;

import yoyozo.util.Timex;
import yoyozo.util.Util;

// Abnormal -> Normal
public class SMSSKNReceiver extends Receiver {
	/**
	 * Created once in the constructor and used by every method, so all socket, timeout and
	 * last-used-time state lives here.
	 */
	SKNSMSPacket mNet = null;

	/* 에이전트로 전송할 값 수집용 카운터 */
	SendSpeedCounter artCounter = SendSpeedCounter.getInstance();

	public SMSSKNReceiver(SessionBean session, int module_type) {
		super(session, module_type);
		mClassId = "SKN";
		// The session holds the port as a string, so Util.atoi converts it.
		mNet = new SKNSMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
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
		// Sets a 1-second timeout on every poll, replacing the 10-second value that
		// doAbnormalForPacket sets after login.
		mNet.setSoTimeOut(1000);
		String s_res = mNet.waitMessage();

		if ("REPORT".equals(s_res)) {
			doNormalReport();

		} else if ("PONG".equals(s_res)) {
			mLogModule.info("PONG T=[RECV] U=[%s]", mSession.getId());

		} else if("400".equals(s_res)) {
			// Pings only when the connection has been idle for more than 20 seconds; with a last
			// use at 0 ms and now at 20,001 ms, it pings.
			if( System.currentTimeMillis() - mNet.getLastUsedTime() > 20000 ) {
				//ping, pong check
				mNet.Ping("PING");
				mLogModule.info("PING T=[RECV] U=[%s]", mSession.getId());
			}

			// Checks the database only after more than 2 seconds without database activity; a
			// failed check sets status 888001.
			if( System.currentTimeMillis() - mDBLogic.lastActiveTime() > 2000 ) {
				if( !mDBLogic.checkConnection() ) {
					setStatus(888001);
				}
			}
		} else if( "ERR_NODATA".equals(s_res) ){
			if( System.currentTimeMillis() - mNet.getLastUsedTime() > 20000 ) {
				//ping, pong check
				mNet.Ping("PING");
				mLogModule.info("PING T=[RECV] U=[%s]", mSession.getId());
			}

			if( System.currentTimeMillis() - mDBLogic.lastActiveTime() > 2000 ) {
				if( !mDBLogic.checkConnection() ) {
					setStatus(888001);
				}
			}
		} else {
			// Every other reply, including a null one, is logged together with the packet's error
			// message.
			mLogSys.info("CLOSE D=[%s] TYPE=[%s] ERR=[%s]", mSession, s_res, mNet.getErrMsg());
			setStatus(888001);
		}
	}

	/**
	 * receiver 와 서버간 socket 연결 처리 메소드
	 */
	@Override
	public int doAbnormalForPacket() {

		// If makeSocket(0) fails, the method returns -1 before it tries to authenticate.
		if (!mNet.makeSocket(0)) {
			mLogSys.error("[SV-2001]can't connect to SKN SMS Server with=[%s]. err=[%s]"
							, mSession, mNet.getErrMsg());
			return -1;
		}

		String rVersion = "SMGP/2.0.5";
		String isRptLine = "Y";
		// Logs in with the session id and NPwd, the report-line flag "Y" and a fixed protocol
		// version string; a negative result counts as failure.
		int n_res = mNet.Auth(mSession.getId(), mSession.getNPwd(), isRptLine, rVersion);

		if ( n_res < 0) {
			mLogSys.error("[SV-2001]can't connect to SKN SMS Server with=[%s]. err=[%s]"
							, mSession, mNet.getErrMsg());
			return -1;
		}

		mNet.setSoTimeOut( 10000 );

		mLogSys.info(getClass().getSimpleName() + "=[%s] is connected to SKN SMS Server", mSession);

		// Returns 1 on success and -1 on either failure.
		return 1;
	}

	void doNormalReport() {
		int n_res = -1;
		String msgkey = mNet.getString(SKNSMSField.KEY);
		String result = mNet.getString(SKNSMSField.CODE);
		String donedate = mNet.getString(SKNSMSField.DATE);
		String rsltMsg = mNet.getString(SKNSMSField.DATA);
		String telco = mNet.getString(SKNSMSField.NET);

		// Pads the done date on the right with zeros up to 14 characters, so an 8-character value
		// gets six zeros appended.
		while (donedate.length() < 14) {
			donedate += "0";
		}

		// A parsed time below 1000 ms counts as no date, and the report is saved with a null date.
		if (Timex.toMillis14(donedate) < 1000) {
			donedate = null;
		}

		// Maps the raw result for class id "SKN" through the module's code mapper.
		String code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, result);
		telco = ResourceManager.getSchemaConverter(mModuleName)
				.convertTelcoType(telco);

		mLogModule.info("RPT U=[%s] K=[%s] R=[%s][%s] RD=[%s] TC=[%s]"
						, mSession.getId(), msgkey, result, code, donedate, telco);

		//####### AGENTINFO_S ##############
		if( ConfigInfo.IS_AGENT_USE_AGENTINFO ) {
			// When agent info is enabled, code "06" queues the message key as a success, and any
			// other code queues a failure-code entry.
			if( code.equals("06") ){
				HashMap<String,String> srData = new HashMap<String,String> ();
				srData.put( "TRNUM", msgkey );
				srData.put( "CURRTIME", String.valueOf(System.currentTimeMillis()) );
				mSuccQueSMS.push( srData );
			}else{
				HashMap<String,String> fcData = new HashMap<String,String> ();
				fcData.put( "FAILCODE", code );
				fcData.put( "CURRTIME", String.valueOf(System.currentTimeMillis()) );
				mFailCntQueSMS.push( fcData );
			}
		}
		//####### AGENTINFO_E ##############

		n_res = this.updateResult(new String[] { code, donedate, telco, msgkey });
		// If saving fails, the report is acknowledged with ERR_PACKET instead of 100, status
		// becomes 888001 and no success log is written.
		if (n_res < 0) {
			long current_time = System.currentTimeMillis();
			mNet.ReportRes(msgkey, "ERR_PACKET", null); // ERR_PACKET,100
			//############# AGENTINFO_S ##################
			if( ConfigInfo.IS_AGENT_USE_AGENTINFO ) {
				// Reports how long ReportRes took, clamped to zero if the clock moved back, to the
				// send speed counter.
				long nt = System.currentTimeMillis()-current_time;
				if( nt < 0 ) nt = 0;
				artCounter.countNT_SMS( "socketSendNT", String.format("%d",nt) );
			}
			//############# AGENTINFO_E ##################

			mLogModule.info("RAK U=[%s] K=[%s] R=[%s] T=[%s]"
						, mSession.getId(), msgkey, "ERR_PACKET", mDBLogic
										.getElapseTime());
			setStatus(888001);
			return;
		}

		long current_time = System.currentTimeMillis();
		// A report is acknowledged with "100" only after updateResult has succeeded.
		mNet.ReportRes(msgkey, "100", null); // ERR_PACKET,100

		//############# AGENTINFO_S ##################
		if ( ConfigInfo.IS_AGENT_USE_AGENTINFO ) {
			long nt = System.currentTimeMillis()-current_time;
			
			if( nt < 0 ) nt = 0;
			
			artCounter.countNT_SMS( "socketSendNT", String.format("%d",nt) );
		}
		//############# AGENTINFO_E ##################

		mLogModule.info("RAK U=[%s] K=[%s] R=[%s] D=[%s] T=[%s]"
					, mSession.getId(), msgkey, code, rsltMsg, mDBLogic.getElapseTime());

	}

}
