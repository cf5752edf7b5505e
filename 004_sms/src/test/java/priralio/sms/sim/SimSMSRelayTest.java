/*
 * Starts the SMS relay simulator in a daemon thread on a free port and talks to it with the client
 * packet class over two lines, bound with line types "S" and "R". One message is submitted on the
 * send line, and its ack must carry result 0 and echo SN 7. The receive line must then get a
 * report for the same SN and number with result 6, which the test acknowledges.
 */
package priralio.sms.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;

/** LGU SMS 클라이언트 패킷(LGUSMSPacket)으로 SimSMSRelay 에 bind, 전송, 전송 응답과 리포트 수신 */
class SimSMSRelayTest {

	@Test
	void submitGetsAckAndReport() throws Exception {
		int port;
		// The probe socket is closed before the relay starts, so the relay can bind the port it
		// found.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The simulator takes its port and log directory from system properties, so both are set
		// before main runs in the thread.
		System.setProperty("port", String.valueOf(port));
		System.setProperty("log-dir", "target/sim-log");
		Thread relay = new Thread(() -> SimSMSRelay.main(new String[0]));
		// A daemon thread keeps the blocking relay from holding the JVM open after the test.
		relay.setDaemon(true);
		relay.start();

		LGUSMSPacket send = connect(port, "S");
		Map<String, String> data = new HashMap<String, String>();
		data.put(LGUSMS.TID, "");
		data.put(LGUSMS.SUBID, "subid");
		data.put(LGUSMS.MSGTYPE, "0");
		data.put(LGUSMS.ORGADDR, "1500-0000");
		data.put(LGUSMS.DSTADDR, "01012345678");
		data.put(LGUSMS.CALLBACK, "15000000");
		data.put(LGUSMS.TEXT, "hello");
		data.put(LGUSMS.SN, "7");
		assertTrue(send.send(LGUSMSPacket.DELIVER2, data), send.getErrMsg());
		assertEquals(LGUSMSPacket.DELIVER_ACK2, send.waitMessage());
		assertEquals(0, send.getInt(LGUSMS.RESULT));
		assertEquals("7", send.getString(LGUSMS.SN));

		LGUSMSPacket recv = connect(port, "R");
		int type = -100;
		// Waiting repeats, up to 30 tries, only while waitMessage keeps returning -100.
		for (int i = 0; i < 30 && type == -100; i++) {
			type = recv.waitMessage();
		}
		assertEquals(LGUSMSPacket.REPORT2, type, recv.getErrMsg());
		assertEquals("7", recv.getString(LGUSMS.SN));
		assertEquals("01012345678", recv.getString(LGUSMS.DSTADDR));
		// Result 6 is the first value in the relay's turn of report results.
		assertEquals(6, recv.getInt(LGUSMS.RESULT));
		Map<String, String> ack = new HashMap<String, String>();
		ack.put(LGUSMS.RESULT, "0");
		ack.put(LGUSMS.SN, "7");
		assertTrue(recv.send(LGUSMSPacket.REPORT_ACK2, ack));
		send.close();
		recv.close();
	}

	private LGUSMSPacket connect(int port, String lineType) throws Exception {
		LGUSMSPacket net = new LGUSMSPacket("127.0.0.1", port);
		net.setSoTimeOut(1000);
		boolean connected = false;
		// The relay thread may not be listening yet, so the connect is retried up to 50 times, 100
		// ms apart.
		for (int i = 0; i < 50 && !connected; i++) {
			connected = net.makeSocket();
			if (!connected) {
				Thread.sleep(100);
			}
		}
		assertTrue(connected, net.getErrMsg());
		Map<String, String> bind = new HashMap<String, String>();
		bind.put(LGUSMS.ID, "testid");
		bind.put(LGUSMS.PWD, "testpw");
		bind.put(LGUSMS.TID, "1");
		bind.put(LGUSMS.LINE_TYPE, lineType);
		bind.put(LGUSMS.VERSION, "api-test");
		// Each line must be bound and get BIND_ACK2 with result 0 before any other packet is sent
		// on it.
		assertTrue(net.send(LGUSMSPacket.BIND2, bind), net.getErrMsg());
		assertEquals(LGUSMSPacket.BIND_ACK2, net.waitMessage());
		assertEquals(0, net.getInt(LGUSMS.RESULT));
		return net;
	}
}
