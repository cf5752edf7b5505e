package priralio.common.api.kskyb;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import yoyozo.util.Util;

// SMS 서버 흉내내는 넘.
public class simSMS {

	// <ID, <SRDID, <RES_NO, value>>> 
	public Hashtable<String, Hashtable<String, Hashtable<String, String>>>mReport = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>(); 
	
	public void execute(Hashtable<String, String> ht_args) throws Exception {
		int port = Util.atoi(ht_args.get("port"));
		// The submitack_sleep value is only forwarded to send-side sessions.
		int sleep = Util.atoi(ht_args.get("submitack_sleep"));
		ServerSocket server_socket = new ServerSocket(port);
		Socket sock = null;
		Util.log(this.getClass().getSimpleName() + " starts. with port=["+ port + "], submitack_sleep=[" + sleep + "]");
		
		while( true ) {
			sock = server_socket.accept();
			if( sock == null )
				break;
			
			// The handshake runs on this accept thread, so a client that is slow to send its bind
			// message delays all later accepts.
			distributor(sock, sleep);
		}
		return;
	}
	
	// <SRDID, <RES_NO, value>>
	public synchronized  Hashtable<String, Hashtable<String, String>>getReport(String id) {
		// Synchronized because this is check-then-put: two sessions with the same ID could
		// otherwise each create and store their own table.
		Hashtable<String, Hashtable<String, String>>report = mReport.get(id);
		if( report == null ) {
			report = new Hashtable<String, Hashtable<String, String>>();
			mReport.put(id, report);
		}
		return report;
	}
	
	void distributor(Socket sock, int sleep) throws Exception {
		KskyBSMSPacket net = null;
		net = new KskyBSMSPacket(sock);
		
		// check type
		String type = net.waitMessage();
		// Any header type other than "1" is logged and no session thread is started.
		if( "1".equals(type) == false ) {
			Util.llog("[ERROR] invalid header type=[" + type + "] err=[" + net.getErrMsg() + "]");
			return;
		}
		String session_type = net.getRtype(); // R: report, 그 외: 전송
		String id = net.getID();
		// 접속 확인 응답
		net.sendBindRes();
		
		// Rtype 이 R 이면 report 세션, 아니면 전송 세션
		if( "R".equals(session_type) ) {
			new  Thread(new KskyBSMSDummyReceiver(this, id, net)).start();
		} else {
			new  Thread(new KskyBSMSDummySender(this, id, net, sleep)).start();
		}
		
		return;
	}
	
	public static void main(String[] args) {
		try {
			new simSMS().execute(Util.parseArguments(args));
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

}
