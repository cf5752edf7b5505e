/*
 * Runs a simulator server that accepts connections on a port and, for each connection, reads a
 * bind through KskyBMMSPacket and then starts a dummy receiver or sender thread. Reports are kept
 * in mReport, keyed first by account id and then by message key, so threads serving the same id
 * share one map through getReport.
 */
package priralio.common.api.kskyb;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import yoyozo.util.Util;

public class simMMS {

	//                     ID              MSG_KEY             KEY    VAL
	public Hashtable<String, Hashtable<String,Hashtable<String,String>>> mReport = new Hashtable<String, Hashtable<String,Hashtable<String,String>>>();
	
	public void execute(Hashtable<String, String> ht_args) throws Exception {
		// -------------------------
		// 접속 정보를 가져온다
		// -------------------------
		int port = Util.atoi(ht_args.get("port"));
		int sleep = Util.atoi(ht_args.get("submitack_sleep"));

		// ------------------------------------------------------------------
		// Server Socket을 Open한다
		// ------------------------------------------------------------------
		ServerSocket server_socket= new ServerSocket(port);
		
		// ------------------------------------------------------------------
		// Server Socket에 Connect한 Socket Handle(Client Handle)
		// ------------------------------------------------------------------
		Socket sock = null;

		Util.log(getClass().getSimpleName()+" starts. with port=["+port+"], submitack_sleep=["+sleep+"]");
		
		// ------------------------------------------------------------------
		// 주어진 Port로 Client가 Connect할 때까지 무한대기 한다
		// ------------------------------------------------------------------
		while(true){
			// distributor runs on this thread and waits for the first packet, so the next accept
			// waits until that bind arrives or fails.
			sock = server_socket.accept();
			if(sock == null)
				break;
			distributor(sock, sleep);
		}
			
	}

    /**
     * Synchronized so that two sessions binding the same id at once get the same inner map instead
     * of each creating its own.
     */
    public synchronized Hashtable<String,Hashtable<String,String>> 
    getReport(String id) {
        Hashtable<String,Hashtable<String,String>> report = mReport.get(id);
        if(report == null){
        	report = new Hashtable<String,Hashtable<String,String>>();
            mReport.put(id, report);
        }
        return report;
    }
    
	void distributor(Socket sock, int sleep) throws Exception {
		KskyBMMSPacket net = null;

		net = new KskyBMMSPacket(sock);

		String type = net.waitMessage();
		
		// Any first packet other than CONNECT drops the connection without a reply and without
		// starting a thread.
		if (!"CONNECT".equals(type)) {
			Util.llog("[ERROR] invalid header type=["
					+ type + "] err=[" + net.getErrMsg() + "]");
			return;
		}
		
		
		String session_type = net.getString(KskyBMMSField.RTYPE);
		String id = net.getString(KskyBMMSField.ID);
		
		net.BindRes(id,"100");
		
		// RTYPE "Y" starts a receiver session; any other value, including an empty one, starts a
		// sender that uses the configured submitack_sleep.
		if("Y".equals(session_type))
			new Thread(new KskyBMMSDummyReceiver(this, id, net)).start();
		else
			new Thread(new KskyBMMSDummySender(this, id, net, sleep)).start();		
	}
	
	public static void main(String[] args) {
		try {
			new simMMS().execute(Util.parseArguments(args));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
}
