/*
 * Runs a simulated relay server on the port given in the parsed arguments. Connections are
 * accepted one at a time, and for each one distributor reads a bind message through
 * InfobankPacket, replies "1000" and hands the connection to a new receiver or sender thread.
 * mReport holds per-id report tables that those threads reach through getReport.
 */
package priralio.common.api.infobank;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import yoyozo.util.Util;

public class simRelay {

	/**
	 * Maps a client id to that id's reports, each report being a map of string fields under a
	 * string key; entries are added lazily by getReport.
	 */
	public Hashtable<String, Hashtable<String, Hashtable<String, String>>> mReport = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();

	public void execute(Hashtable<String, String> ht_args) throws Exception {

		int port  = Util.atoi(ht_args.get("port"));
		int sleep = Util.atoi(ht_args.get("submitack_sleep"));

		ServerSocket server_socket = new ServerSocket(port);
		Socket sock = null;

		Util.log(this.getClass().getSimpleName() + " starts. with" +
				" port=[" + port + "]" +
				", submitack_sleep=[" + sleep + "]" + "");
		
		// distributor runs on this accepting thread, so the next accept waits until the current
		// bind has been read and answered.
		while (true) {
			sock = server_socket.accept();
			if (sock != null) {
				distributor(sock, sleep);
			} else {
				break;
			}
		}
	}


	/**
	 * id 별 Report 저장소를 돌려준다. 없으면 새로 만들어 등록한다.
	 */
	public synchronized Hashtable<String, Hashtable<String, String>> getReport(String id) {
		// Synchronized so two threads asking for the same id get one shared table instead of each
		// creating and registering its own.
		Hashtable<String, Hashtable<String, String>> report = mReport.get(id);
		if ( report == null ) {
			report = new Hashtable<String, Hashtable<String, String>>();
			mReport.put(id, report);
		}
		return report;
	}

	/**
	 * bind 요청을 받아 세션 종류에 따라 수신 또는 송신 스레드를 시작한다.
	 *
	 * @param sock
	 * @throws Exception
	 */
	void distributor(Socket sock, int sleep) throws Exception {
		InfobankPacket net = null;
		net = new InfobankPacket(sock);
		String type = net.waitMessage();

		// Any first message other than "1002" ends handling here without a bind reply or a worker
		// thread.
		if ( !"1002".equals(type) ) {
			Util.llog("[ERROR] invalid header type=[" + type + "] err=[" + net.getErrMsg() + "]");
			return;
		}

		String session_type = net.getAuthSessionType();
		String id = net.getAuthClientId();
		net.setId(id);

		net.sendBindRes("1000");

		// Only session type "1002" gets a receiver; every other value, null included, gets a
		// sender that is given the configured sleep.
		if ( "1002".equals(session_type) ) {
			new Thread(new InfobankDummyReceiver(this, id, net)).start() ;
		} else {
			new Thread(new InfobankDummySender(this, id, net, sleep)).start() ;
		}
	}

	public static void main(String[] args) {

		try {
			new simRelay().execute(Util.parseArguments(args));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
