/*
 * Stand-in carrier relays (not the carriers' code): what the SMS stand-ins of this package share.
 * Listening (one thread per accepted line), one console line per event, and the cycle of result codes and
 * telcos with which each accepted message is reported, as priralio.sms.sim.SimSMSRelay cycles its own.
 */
package stubs.relay;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import yoyozo.util.NetByte;
import yoyozo.util.Timex;

abstract class Relay {

	static final String[] TELCOS = { "SKT", "KTF", "LGT" };

	interface Line {
		void serve(Socket socket) throws Exception;
	}

	private final String[] mCodes;
	private int mNext = 0;

	Relay(String... codes) {
		mCodes = codes;
	}

	/** 다음 리포트의 {결과 코드, 통신사} (고정된 답이 아니라 받은 순서대로 돈다) */
	synchronized String[] nextResult() {
		int n = mNext++;
		return new String[] { mCodes[n % mCodes.length], TELCOS[n % TELCOS.length] };
	}

	/** port 에서 받고 (0 = 빈 포트), 받은 연결마다 line 을 스레드 하나로 돌린다 */
	ServerSocket listen(int port, Line line) throws IOException {
		ServerSocket server = new ServerSocket(port);
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread t = new Thread(() -> {
						try {
							line.serve(socket);
						} catch (Exception e) {
							log("line closed. err=%s", e);
						} finally {
							try {
								socket.close();
							} catch (IOException e) {
								// 이미 닫혔다
							}
						}
					});
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		log("listens on port=%s", server.getLocalPort());
		return server;
	}

	/** 고정 길이 필드 (EUC-KR, 0 으로 채움) 를 읽는다 */
	static String field(byte[] b, int off, int len) {
		return NetByte.decodeString(b, off, len).trim();
	}

	/** 고정 길이 필드를 쓰고 다음 자리를 돌려준다 */
	static int put(byte[] b, int off, String s, int len) {
		NetByte.encodeString(s, b, off, len);
		return off + len;
	}

	void log(String fmt, Object... args) {
		System.out.println(Timex.toFormat("HH:mm:ss.SSS") + " " + getClass().getSimpleName() + " " + String.format(fmt, args));
	}

	/** main 용: -Dport 로 받은 relay 가 끝나지 않게 잡아 둔다 */
	static void block() throws InterruptedException {
		Thread.currentThread().join();
	}
}
