/*
 * Describes the PI wire format on top of YNetSpec0329: a shared 8-byte header and one fixed body
 * schema per message type. Both constructors call buildPacket, so every schema is registered
 * before any message is read or sent. After that, callers exchange messages by type code and read
 * or write fields by PIField name.
 */
package priralio.phoneinfo.api;

import java.net.Socket;

import yoyozo.net.spec.YNSSchema;
import yoyozo.net.spec.YNSSchemaMaker;
import yoyozo.net.spec.YNetSpec0329;

/**
 * LG U+ 단말정보(PI) 조회 패킷 (LGUSMSPacket 과 같은 방식: header MSGTYPE INT4 + MSGLEN INT4, body 는 타입별 고정 길이)
 * 0 bind -> 1 bind ack, 2 deliver(조회 요청) -> 3 deliver ack, 4/6 report(단말정보) -> 7 report ack, 100 link check.
 */
public class PIPacket extends YNetSpec0329 {
	/**
	 * These message type codes are the values carried in the header's MSGTYPE field and passed to
	 * headerType when the body schemas are registered.
	 */
	public static final int BIND = 0;
	public static final int BIND_ACK = 1;
	public static final int DELIVER = 2;
	public static final int DELIVER_ACK = 3;
	public static final int REPORT = 4;
	public static final int REPORT2 = 6;
	public static final int REPORT_ACK = 7;
	public static final int LINK_CHECK = 100;

	public PIPacket(String host, int port) {
		super(host, port);
		buildPacket();
	}

	public PIPacket(Socket s) {
		super(s);
		buildPacket();
	}

	/**
	 * Registers the header first and then one body schema per message type, for eight body schemas
	 * in all, and always returns true.
	 */
	boolean buildPacket() {
		YNSSchema stSchema = null;
		YNSSchemaMaker maker = new YNSSchemaMaker();

		maker.add(PIField.MSGTYPE, 4, "INT", "");
		maker.add(PIField.MSGLEN, 4, "INT", "");
		stSchema = maker.getYNSSchema();
		// Index 0 (MSGTYPE) chooses the body schema and index 1 (MSGLEN) gives the body length,
		// matching the order in which the two fields were added.
		stSchema.setIndexOfHeaderType(0);
		stSchema.setIndexOfBodyLen(1);
		this.registerHeader(stSchema);

		// reset clears the fields added for the previous schema; without it, each body would
		// inherit the previous type's fields.
		maker.reset();
		maker.headerType(BIND);
		// 8 is the header size: 4 bytes of MSGTYPE plus 4 bytes of MSGLEN. The BIND body is 16 +
		// 16 + 4 = 36 bytes.
		maker.headerLen(8);
		maker.add(PIField.ID, 16, "VARCHAR", "");
		maker.add(PIField.PWD, 16, "VARCHAR", "");
		maker.add(PIField.TID, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());

		maker.reset();
		maker.headerType(BIND_ACK);
		maker.headerLen(8);
		maker.add(PIField.RESULT, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());

		maker.reset();
		maker.headerType(DELIVER);
		maker.headerLen(8);
		// Here TID comes before ID, while in BIND it comes after PWD. The DELIVER body is 4 + 16 +
		// 32 + 4 = 56 bytes.
		maker.add(PIField.TID, 4, "INT", "");
		maker.add(PIField.ID, 16, "VARCHAR", "");
		maker.add(PIField.DSTADDR, 32, "VARCHAR", "");
		maker.add(PIField.SN, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());

		maker.reset();
		maker.headerType(DELIVER_ACK);
		maker.headerLen(8);
		maker.add(PIField.RESULT, 4, "INT", "");
		maker.add(PIField.DSTADDR, 32, "VARCHAR", "");
		maker.add(PIField.SN, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());

		// REPORT, REPORT2 는 같은 모양
		int[] report_types = { REPORT, REPORT2 };
		// Each pass registers the same 98-byte body (4+32+4+8+32+1+16+1) under a different type
		// code, so REPORT and REPORT2 carry the same fields.
		for(int i = 0; i < report_types.length; i++) {
			maker.reset();
			maker.headerType(report_types[i]);
			maker.headerLen(8);
			maker.add(PIField.RESULT, 4, "INT", "");
			maker.add(PIField.DSTADDR, 32, "VARCHAR", "");
			maker.add(PIField.SN, 4, "INT", "");
			maker.add(PIField.TEL, 8, "VARCHAR", "");
			maker.add(PIField.MODEL, 32, "VARCHAR", "");
			maker.add(PIField.MMS_YN, 1, "VARCHAR", "");
			maker.add(PIField.SIZE, 16, "VARCHAR", "");
			maker.add(PIField.SMART_YN, 1, "VARCHAR", "");
			this.registerSchema(maker.getYNSSchema());
		}

		maker.reset();
		maker.headerType(REPORT_ACK);
		maker.headerLen(8);
		maker.add(PIField.RESULT, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());

		maker.reset();
		maker.headerType(LINK_CHECK);
		maker.headerLen(8);
		maker.add(PIField.RESULT, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());

		return true;
	}
}
