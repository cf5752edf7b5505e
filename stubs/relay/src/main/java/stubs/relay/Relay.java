/*
 * Stand-in carrier relays (not the carriers' code): what the stand-ins of this package (SMS and MMS) share.
 * Listening (one thread per accepted line), one console line per event, the cycle of result codes and telcos with
 * which each accepted message is reported (as priralio.sms.sim.SimSMSRelay cycles its own), the reports that wait for
 * the report line of an id, the YPacket frames and the MO input of a main.
 */
package stubs.relay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import yoyozo.net.Net;
import yoyozo.net.packet.YPacketCodec;
import yoyozo.net.ypacket.YPacket2Define;
import yoyozo.util.NetByte;
import yoyozo.util.Timex;

abstract class Relay {

	static final String[] TELCOS = { "SKT", "KTF", "LGT" };

	interface Line {
		void serve(Socket socket) throws Exception;
	}

	private final String[] mCodes;
	private int mNext = 0;
	/** id -> 그 id 의 리포트 라인에 보낼 리포트 */
	private final Map<String, Queue<String[]>> mReports = new ConcurrentHashMap<String, Queue<String[]>>();

	Relay(String... codes) {
		mCodes = codes;
	}

	/** 받은 연결 하나 (자기 스레드에서) */
	abstract void line(Socket socket) throws Exception;

	/** port 에서 받는다 (0 = 빈 포트) */
	public ServerSocket start(int port) throws IOException {
		return listen(port, this::line);
	}

	/** 다음 리포트의 {결과 코드, 통신사} (고정된 답이 아니라 받은 순서대로 돈다) */
	synchronized String[] nextResult() {
		int n = mNext++;
		return new String[] { mCodes[n % mCodes.length], TELCOS[n % TELCOS.length] };
	}

	/** id 의 리포트 라인에 보낼 리포트 */
	Queue<String[]> reports(String id) {
		return mReports.computeIfAbsent(id, k -> new ConcurrentLinkedQueue<String[]>());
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

	/** YPacket 의 데이터 {이름, 값, 이름, 값, ...} */
	static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** YPacket 하나 (목록, 파일 없이) */
	static void send(Net net, String type, Map<String, String> data) {
		YPacketCodec.send(net, type, data, null, null, YPacketCodec.MAX_FRAME);
	}

	/** 받은 YPacket 의 파일마다 "이름 크기" */
	static String names(List<Map<String, Object>> files) {
		StringBuilder names = new StringBuilder();
		for (Map<String, Object> f : files) {
			names.append(names.length() > 0 ? ", " : "").append(f.get(YPacket2Define.F_NAME)).append(' ').append(f.get(YPacket2Define.F_SIZE));
		}
		return names.toString();
	}

	void log(String fmt, Object... args) {
		System.out.println(Timex.toFormat("HH:mm:ss.SSS") + " " + getClass().getSimpleName() + " " + String.format(fmt, args));
	}

	/** main 용: -Dport 로 받은 relay 가 끝나지 않게 잡아 둔다 */
	static void block() throws InterruptedException {
		Thread.currentThread().join();
	}

	/** 인자마다: 파일 이름이면 그 파일의 (빈 줄이 아닌) 줄들, 아니면 인자 자체 */
	static List<String> lines(String[] args) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String arg : args) {
			if (Files.isRegularFile(Paths.get(arg))) {
				for (String line : Files.readAllLines(Paths.get(arg))) {
					if (line.trim().length() > 0) {
						lines.add(line.trim());
					}
				}
			} else {
				lines.add(arg);
			}
		}
		return lines;
	}

	/** main 용: 인자의 줄들을 넣고, 콘솔에서 줄마다 더 받는다 */
	static void input(String[] args, Consumer<String> push) throws Exception {
		lines(args).forEach(push);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().length() > 0) {
				push.accept(line.trim());
			}
		}
		block();
	}
}
