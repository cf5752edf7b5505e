/*
 * Receives delivery reports from an Infobank SMS server over an InfobankPacket connection and
 * writes each result to the database. doAbnormalForPacket rebuilds the link in order: close, new
 * socket, bind request, wait for the bind ack, check its result code, then set the socket timeout.
 * doNormal polls one message at a time and passes report messages to doNormalReport, which updates
 * the database and answers the server. On a timeout, doNormal checks the DB connection and keeps
 * the link alive. A read failure or a failed DB check sets status 888001.
 */
package priralio.sms.vendor;

import priralio.common.api.infobank.InfobankCode;
import priralio.common.api.infobank.InfobankPacket;
import priralio.common.conf.ConfigInfo;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.sms.module.MoMapHandler;

import yoyozo.util.Util;

public class SMSInfobankReceiver extends Receiver 
{
	MoMapHandler mMoMapHandler = null;
	InfobankPacket mNet = null;

	public SMSInfobankReceiver(SessionBean session, int module_type)
	{
		super(session,module_type);
		mClassId = "Infobank";
		mNet = new InfobankPacket(mSession.getIp(),Util.atoi(mSession.getPort()),
					mSession.getId(),mSession.getNPwd(),mLogModule);
		setStatus(888006);
	}

	@Override
	public void close()
	{
		mNet.close();
	}

	@Override
	public long getLastUsedTime()
	{
		return mNet.getLastUsedTime();
	}

	@Override
	public int preparation()
	{
		return 0;
	}

	@Override
	public void doNormal()
	{
		// The 1-second read timeout keeps each pass short, so the idle checks in the TIMEOUT
		// branch run often. It replaces the mSocketTimeout set after bind.
		mNet.setSoTimeOut(1000);
		String s_res = mNet.waitMessage();

		if (s_res.equals("2008"))
		{
			doNormalReport();
		}
		else if (s_res.equals("1009"))
		{
			mLogModule.info("PONG T=[RECV] U=[%s]",mSession.getId());
		}
		else if (s_res.equals("TIMEOUT"))
		{
			// The DB is probed only after more than 5000 ms without DB activity. For example, at
			// 6000 ms idle a check runs, and at 4000 ms it does not.
			if ((System.currentTimeMillis() - mDBLogic.lastActiveTime()) > 5000)
			{
				if (!mDBLogic.checkConnection())
				{
					mLogSys.error("[SV-1001]can't check db connection. err=[%s]",mDBLogic.getErrMsg());
					setStatus(888001);
				}
			}

			// send a link check before the socket timeout expires
			if ((System.currentTimeMillis() -  mNet.getLastUsedTime()) > (mSocketTimeout-2000))
			{
				// With an mSocketTimeout of 30000, a link check is sent once the connection has
				// been idle for more than 28000 ms. A failed send is not logged here.
				boolean b_res = mNet.sendLinkchkReq();
				if (b_res)
				{
					mLogModule.info("PING T=[RECV] U=[%s]",mSession.getId());
				}
			}
		}
		else
		{
			mLogSys.warn("can't read. n_res=[%s] err=[%s]",s_res+"",mNet.getErrMsg());
			setStatus(888001);
		}
		
	}

	@Override
	public int doAbnormalForPacket()
	{
		// Closing first lets recovery start from any connection state. Each failing step records
		// its own reconnection status and returns -1.
		mNet.close();
    
		//make sock
		if (!mNet.makeSocket())
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			mLogSys.error("[SV-2001]can't make socket. err=[%s]",mNet.getErrMsg());
			return -1;
		}
   	
		//bind
		boolean b_res = mNet.sendBindReq(mSession.getId(),mSession.getNPwd(),"1002");
		if (!b_res)
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[SV-2001]can't bind to Infobank SMS Server with=[%s]. err=[%s]",mSession,mNet.getErrMsg());   		
			return -1;
		}

		// bind-ack 대기
		String s_res = mNet.waitMessage();
		if (!s_res.equals("1003"))
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[SV-2001]can't connect to Infobank SMS Server with=[%s]. err=[%s]",mSession,
			"no bind ack. res=["+s_res+"] err=["+mNet.getErrMsg()+"]");
			return -1;
		}

		// Any bind-ack result code other than "1000" is treated as an authentication failure and
		// logged with its description.
		String resCode = mNet.getAckMtResCode();
		if (!resCode.equals("1000"))
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
			mLogSys.error("[SV-2001]can't auth to Infobank SMS Server with=[%s]. code=[%s] desc=[%s]",mSession,resCode,InfobankCode.getAuthResCodeDesc(resCode));   		
			return -1;
		}

		mNet.setSoTimeOut(mSocketTimeout);
		mLogSys.info(getName()+"=[%s] is connected to Infobank SMS Server",mSession);

		return 1;
	}
	
	void doNormalReport()
	{
		String result = mNet.getReportResult();
		String dstaddr = mNet.getReportRecipientNum();
		String sn = mNet.getReportClientMsgKey();
		String telco = mNet.getReportTelco();
		String delivertime = mNet.getReportResultDttm();
		// The vendor result is mapped to an internal code for this class id, and the telco to the
		// schema's type, before both are logged and stored.
		String chgCode = ResourceManager.getCodeMapper(mModuleName).convert(mClassId,result);
		telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType(telco);
		mLogModule.info("RPT U=[%s] K=[%s] DA=[%s] R=[%s][%s] RD=[%s]",mSession.getId(),sn,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,dstaddr),result,chgCode,delivertime);

		String resCode = "1000";

		String[] a_data = {chgCode,delivertime,telco,sn};
		// A negative count answers the report with "1001". A count of zero still answers "1000"
		// and only logs a warning.
		int n_res = updateResult(a_data);
		if (n_res < 0)
		{
			resCode = "1001";
			mLogSys.error("[SV-1003]can't update result. U=[%s] K=[%s] DA=[%s] err=[%s]",mSession.getId(),sn,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,dstaddr),mDBLogic.getErrMsg());
		}
		else
		{
			if (n_res == 0)
			{
				mLogModule.warn("update count is 0 U=[%s] K=[%s] DA=[%s]",mSession.getId(),sn,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,dstaddr));
			}

			resCode = "1000";
		}

		boolean b_res = false;

		// cur_time is taken just before the ack, so NT is the time from here to the connection's
		// last-used time. A failed ack is logged but does not change status.
		long cur_time = System.currentTimeMillis();
		b_res = mNet.sendReportRes(resCode,sn);
		
		if (!b_res)
		{
			mLogSys.error("[SV-2003]can't RPT ACK. err=[%s]",mNet.getErrMsg());
		}
		
		mLogModule.info("RAK U=[%s] K=[%s] DA=[%s] R=[%s] NT=[%s] DBT=[%s]",mSession.getId(),sn,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,dstaddr),resCode.equals("1000")?"SUCC":"FAIL",mNet.getLastUsedTime()-cur_time,mDBLogic.getElapseTime());

	}
}
