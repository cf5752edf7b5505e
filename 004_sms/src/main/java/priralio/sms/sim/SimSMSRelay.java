/*
 * Listens on the port from the "port" system property and does the login exchange for each
 * accepted connection. The first message must be type 10; it is answered with type 11 and result
 * 0, and a new thread takes over the connection: SimSMSRelayReceiver for LINE_TYPE "R",
 * SimSMSRelaySender otherwise. mReport links them by holding, per user id, a table of pending
 * reports keyed by SN that senders fill and receivers drain.
 */
package priralio.sms.sim;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;

import yoyozo.logx.Log;
import yoyozo.logx.LogPool;
import yoyozo.util.Util;

public class SimSMSRelay
{
	// hash<String user_id, hash<String seq_key, hash<String key, String val>>

	public Hashtable<String, Hashtable<String, Hashtable<String, String>>> mReport = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();
	
	Log log;
	
	void setLogConfiguration()
	{
		String log_dir = System.getProperty("log-dir");
		String log_level = System.getProperty("log-level");
		
		if(log_dir==null) log_dir = "./log";
		if(log_level==null) log_level = "CONSOLE";
		
		LogPool.pathRoot(log_dir);
		LogPool.level(log_level);
		LogPool.setSysLogId(this.getClass().getSimpleName());
	}

	public void execute() throws Exception
	{
		setLogConfiguration();
		log = LogPool.getSysLogger();

		// A negative port ends execute before any server socket is opened.
		int port = Util.atoi(System.getProperty("port"));
		if (port < 0)
		{
			return;
		}

		ServerSocket server_socket = new ServerSocket(port);
		Socket sock = null;

		log.info("%s starts. with port=%s", getClass().getSimpleName(), port);

		while (true)
		{
			sock = server_socket.accept(); // 클라이언트의 요청올때 까지 대기한다.
			if (null == sock)
			{

				server_socket.close();
				return;
			}

			// The login exchange runs on this accepting thread, so the next accept waits until
			// this connection's first message has been read and answered.
			distributor(sock);
		}

	}

	/**
	 * Synchronized so two sessions with the same id never create separate tables; the first call
	 * stores an empty one, so the result is never null.
	 */
	public synchronized Hashtable<String, Hashtable<String, String>> getReport(String id)
	{
		Hashtable<String, Hashtable<String, String>> report = mReport.get(id);
		if (null == report)
		{
			report = new Hashtable<String, Hashtable<String, String>>();
			mReport.put(id, report);
		}

		return report;
	}

	void distributor(Socket sock) throws Exception
	{
		LGUSMSPacket net = null;

		net = new LGUSMSPacket(sock);

		int type = net.waitMessage();
		if (10 != type)
		{
			log.error("invalid header type=%s err=%s", type, net.getErrMsg());
			return;
		}

		String session_type = net.getString(LGUSMS.LINE_TYPE);
		String id = net.getString(LGUSMS.ID);

		Map<String, String> response = new HashMap<String, String>();
		// The reply always carries result "0"; no credential is checked.
		response.put(LGUSMS.RESULT, "0");
		net.send(11, response);

		if ("R".equals(session_type))
		{
			new Thread(new SimSMSRelayReceiver(this, id, net)).start();
		} else
		{
			new Thread(new SimSMSRelaySender(this, id, net)).start();
		}

	}

	/* 쓰레드 로 서버를 실행 한다. */
	public static void main(String[] args)
	{
		try
		{
			new SimSMSRelay().execute();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

}
