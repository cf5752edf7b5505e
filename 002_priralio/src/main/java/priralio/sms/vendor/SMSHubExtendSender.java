/*
 * Sender for one session that opens a Net connection to the session's IP and port and hands
 * connection queries (last use time, connected state, close) to it. The service, deliver-ack, ping
 * and packet-recovery hooks only log their name and return 0, and preparation returns 0.
 */
package priralio.sms.vendor;

import java.util.Map;

import priralio.common.module.Sender;
import priralio.common.util.SessionBean;

import yoyozo.net.Net;
import yoyozo.util.Util;

public class SMSHubExtendSender extends Sender
{
	Net mNet = null;

	public SMSHubExtendSender(SessionBean session, int module_type)
	{
		super(session,module_type);
		mClassId = mSession.getClassId();
		// Net is built here, so every delegating method below relies on the constructor having
		// run.
		mNet = new Net(mSession.getIp(),Util.atoi(mSession.getPort()));
		setStatus(888006);
	}

	@Override
	public void doNormalService(Map<String, String> db_data)
	{
		mLogModule.info("SMSHubExtendSender doNormalService");
		
	}

	@Override
	public int checkDeliverAck()
	{
		mLogModule.info("SMSHubExtendSender checkDeliverAck");
		return 0;
	}

	@Override
	public int doPingPong()
	{
		mLogModule.info("SMSHubExtendSender doPingPong");
		return 0;
	}

	@Override
	public int doAbnormalForPacket()
	{
		mLogModule.info("SMSHubExtendSender doAbnormalForPacket");
		return 0;
	}

	@Override
	public int preparation()
	{
		return 0;
	}

	@Override
	public long getLastUsedTime()
	{
		return mNet.getLastUsedTime();
	}

	@Override
	public boolean isConnected()
	{
		return mNet.isConnected();
	}

	@Override
	public void close()
	{
		mNet.close();
	}

}
