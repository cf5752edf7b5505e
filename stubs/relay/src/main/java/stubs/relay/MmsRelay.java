/*
 * Common part of the MMS relay stand-ins in this package (not any carrier's code): accept loop, console log, the result
 * and telco each accepted message is reported with (taken in turn, as priralio.sms.sim.SimSMSRelay does), and the reports
 * that wait for the report line of the same id.
 */
package stubs.relay;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import yoyozo.util.Timex;

public abstract class MmsRelay {

	static final String[] RESULTS = { "1000", "2005", "3004" };
	static final String[] TELCOS = { "SKT", "KTF", "LGT" };

	int mTurn = 0;
	/** id -> reports waiting for its report line */
	final Map<String, Queue<String[]>> mReports = new ConcurrentHashMap<String, Queue<String[]>>();

	/** one connection (send or report line), on its own thread */
	abstract void session(Socket socket);

	public void serve(ServerSocket server) throws Exception {
		log("%s starts. port=%s", getClass().getSimpleName(), server.getLocalPort());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> session(socket)).start();
		}
	}

	static void log(String fmt, Object... args) {
		System.out.println(Timex.toFormat("HH:mm:ss.SSS") + " " + String.format(fmt, args));
	}

	/** {result, telco} for the next accepted message */
	synchronized String[] nextResult() {
		int i = mTurn++;
		return new String[] { RESULTS[i % RESULTS.length], TELCOS[i % TELCOS.length] };
	}

	Queue<String[]> reports(String id) {
		return mReports.computeIfAbsent(id, k -> new ConcurrentLinkedQueue<String[]>());
	}
}
