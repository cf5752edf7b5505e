/*
 * Builds the binary message layouts for a socket SMS link by registering one fixed-width schema
 * per message type code with the inherited YNetSpec0329 methods. Both constructors pass the
 * connection to the superclass first and then call buildPacket, so all layouts below are
 * registered before the constructor returns. buildPacket registers one eight-byte header schema,
 * made of two 4-byte INT fields for message type and body length. It then registers a body layout
 * for each type code. Codes fall into generations starting at 0, 10, 20 and 30, plus the
 * link-check codes 100 and 110.
 */
package priralio.sms.api;

import java.net.Socket;

import yoyozo.net.spec.YNSSchema;
import yoyozo.net.spec.YNSSchemaMaker;
import yoyozo.net.spec.YNetSpec0329;

/**
 * Holds no instance fields of its own; what it adds is the static type codes, the schema set built
 * in buildPacket and one accessor.
 */
public class LGUSMSPacket extends YNetSpec0329 {
	/**
	 * constructors
	 */
	public LGUSMSPacket(String host, int port) {
		super(host, port);		
		buildPacket();
	}
	
	/**
	 * Wraps a Socket that is already connected, for example one returned by ServerSocket.accept,
	 * and registers exactly the same layouts as the host/port constructor.
	 */
	public LGUSMSPacket(Socket s) {
		super(s);
		buildPacket();
	}
	
	/**
	 * Returns the inherited mReadBuffer array reference itself, not a copy, so a caller that
	 * writes into it changes the object's own buffer.
	 */
	public byte[] getReadStream() {
		return mReadBuffer;
	}
	
	//field
	public static final int BIND =0;
	public static final int BIND_ACK =1;
	public static final int BIND2 =10;
	public static final int BIND_ACK2 =11;
	public static final int BIND3 =20;
	public static final int BIND_ACK3 =21;
	public static final int BIND4 =30;
	public static final int BIND_ACK4 =31;
	public static final int DELIVER =2;
	public static final int DELIVER_ACK =3;
	public static final int DELIVER2 =12;
	public static final int DELIVER_ACK2 =13;
	public static final int DELIVER3 =22;
	public static final int DELIVER_ACK3 =23;	
	public static final int DELIVER4 =32;
	public static final int DELIVER_ACK4 =33;	
	public static final int REPORT =4;
	public static final int REPORT_ACK =5;
	public static final int REPORT2 =14;
	public static final int REPORT_ACK2 =15;
	public static final int REPORT3 =24;
	public static final int REPORT_ACK3 =25;
	public static final int REPORT4 =34;
	public static final int REPORT_ACK4 =35;
	public static final int MO_REPORT2 =16;
	public static final int MO_REPORT_ACK2 =17;
	public static final int MO_REPORT3 =26;
	public static final int MO_REPORT_ACK3 =27;
	public static final int MO_REPORT4 =36;
	public static final int MO_REPORT_ACK4 =37;	
	public static final int SERVICE_REQ =28;
	public static final int SERVICE_RES =29;
	public static final int SERVICE_REQ4 =38;
	public static final int SERVICE_RES4 =39;
	public static final int LINK_CHECK =100;
	public static final int LINK_ACK =100;
	public static final int LINK_CHECK4 =110;
	public static final int LINK_ACK4 =110;	

	/**
	 * Reuses one YNSSchemaMaker: each block resets it, sets the type code and header length, adds
	 * the body fields, and registers the result. It returns true on every path, and an exception
	 * from the maker or a register call propagates out of the constructor.
	 */
	boolean buildPacket() {
		YNSSchema stSchema = null;
		YNSSchemaMaker maker = new YNSSchemaMaker();
		
		// The header holds two 4-byte INT fields. The two index calls mark field 0 as the type and
		// field 1 as the body length by position, so reordering these adds means changing those
		// indexes to match.
		maker.add(LGUSMS.MSGTYPE ,4 ,"INT", "");
		maker.add(LGUSMS.MSGLEN,4,"INT", "");
		stSchema = maker.getYNSSchema();
		stSchema.setIndexOfHeaderType(0);
		stSchema.setIndexOfBodyLen(1);
		this.registerHeader(stSchema);
		
		// packet 만들기
		maker.reset();
		maker.headerType(BIND);
		// The value 8 matches the 4 + 4 bytes of the header registered above, and every body block
		// repeats it.
		maker.headerLen(8);
		// BIND body widths sum to 16 + 16 + 4 + 1 + 3 = 40 bytes.
		maker.add(LGUSMS.ID, 16, "VARCHAR", "");
		maker.add(LGUSMS.PWD, 16, "VARCHAR", "");
		maker.add(LGUSMS.TID, 4, "INT", "");
		maker.add(LGUSMS.LINE_TYPE, 1, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 3, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(BIND_ACK);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		maker.add(LGUSMS.PREFIX, 16, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());

		maker.reset();
		maker.headerType(BIND2);
		maker.headerLen(8);
		// BIND2 keeps the first 37 bytes of BIND and replaces the 3-byte RESERVED with a 35-byte
		// VERSION, 72 bytes in all.
		maker.add(LGUSMS.ID, 16, "VARCHAR", "");
		maker.add(LGUSMS.PWD, 16, "VARCHAR", "");
		maker.add(LGUSMS.TID, 4, "INT", "");
		maker.add(LGUSMS.LINE_TYPE, 1, "VARCHAR", "");
		maker.add(LGUSMS.VERSION, 35, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(BIND_ACK2);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		maker.add(LGUSMS.PREFIX, 16, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());

		
		maker.reset();
		// Both service codes 28 and 29 carry only a 4-byte INT RESULT.
		maker.headerType(SERVICE_REQ);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());

		maker.reset();
		maker.headerType(SERVICE_RES);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());
		
		/////////////////////////////////////////////////////////////////////
		maker.reset();
		maker.headerType(BIND3);
		maker.headerLen(8);
		// BIND3 widens PWD from 16 to 40 bytes and appends AUTH, CIPHER and 42 reserved bytes: 16
		// + 40 + 4 + 1 + 35 + 1 + 1 + 42 = 140.
		maker.add(LGUSMS.ID, 16, "VARCHAR", "");
		maker.add(LGUSMS.PWD, 40, "VARCHAR", "");
		maker.add(LGUSMS.TID, 4, "INT", "");
		maker.add(LGUSMS.LINE_TYPE, 1, "VARCHAR", "");
		maker.add(LGUSMS.VERSION, 35, "VARCHAR", "");
		maker.add(LGUSMS.AUTH, 1, "VARCHAR", "");
		maker.add(LGUSMS.CIPHER, 1, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 42, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(BIND_ACK3);
		maker.headerLen(8);
		// A 256-byte SES_KEY follows PREFIX, giving 4 + 16 + 256 + 40 = 316 bytes.
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		maker.add(LGUSMS.PREFIX, 16, "VARCHAR", "");
		maker.add(LGUSMS.SES_KEY, 256, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 40, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		// The 38/39 service pair gets the same single RESULT field as 28/29.
		maker.headerType(SERVICE_REQ4);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(SERVICE_RES4);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());
		
		////////////////////////////////////////////////////////////////////
		maker.reset();
		maker.headerType(BIND4);
		maker.headerLen(8);
		// BIND4 has no TID field, and it widens ID to 32 and VERSION to 127 bytes, 244 bytes in
		// all. Code that reads TID from a bind message cannot take it from this layout.
		maker.add(LGUSMS.ID, 32, "VARCHAR", "");
		maker.add(LGUSMS.PWD, 40, "VARCHAR", "");
		maker.add(LGUSMS.LINE_TYPE, 1, "VARCHAR", "");
		maker.add(LGUSMS.VERSION, 127, "VARCHAR", "");
		maker.add(LGUSMS.AUTH, 1, "VARCHAR", "");
		maker.add(LGUSMS.CIPHER, 1, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 42, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(BIND_ACK4);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		// BIND_ACK4 puts a 32-byte REASON where PREFIX was, giving 4 + 32 + 256 + 40 = 332 bytes.
		maker.add(LGUSMS.REASON, 32, "VARCHAR", "");
		maker.add(LGUSMS.SES_KEY, 256, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 40, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		/////////////////////////////////////////////////////////////////////
		maker.reset();
		maker.headerType(DELIVER);
		maker.headerLen(8);
		// DELIVER is TID, three 32-byte address fields, a 160-byte TEXT and a 4-byte INT SN: 264
		// bytes.
		maker.add(LGUSMS.TID, 4, "INT", "");
		maker.add(LGUSMS.ORGADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.CALLBACK, 32, "VARCHAR", "");
		maker.add(LGUSMS.TEXT, 160, "VARCHAR", "");
		maker.add(LGUSMS.SN, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(DELIVER_ACK);
		maker.headerLen(8);
		// The acknowledgement echoes both addresses and SN after RESULT, 72 bytes.
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		maker.add(LGUSMS.ORGADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.SN, 4, "INT", "");			
		this.registerSchema(maker.getYNSSchema());

		maker.reset();
		maker.headerType(DELIVER2);
		maker.headerLen(8);
		maker.add(LGUSMS.TID, 4, "INT", "");
		// DELIVER2 inserts a 16-byte SUBID and four one-byte fields before the addresses, 284
		// bytes. Its MSGTYPE is a 1-byte VARCHAR, while the header's field of the same name is a
		// 4-byte INT in a separately registered schema.
		maker.add(LGUSMS.SUBID, 16, "VARCHAR", "");
		maker.add(LGUSMS.MSGTYPE, 1, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 1, "VARCHAR", "");
		maker.add(LGUSMS.NIGHTBLOCK, 1, "VARCHAR", "");
		maker.add(LGUSMS.NIGHTLIFETIME, 1, "VARCHAR", "");
		maker.add(LGUSMS.ORGADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.CALLBACK, 32, "VARCHAR", "");
		maker.add(LGUSMS.TEXT, 160, "VARCHAR", "");
		maker.add(LGUSMS.SN, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(DELIVER_ACK2);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		maker.add(LGUSMS.ID, 16, "VARCHAR", "");
		// ORGADDR is 16 bytes here, against 32 in DELIVER2, and a 16-byte ID precedes it: 4 + 16 +
		// 16 + 32 + 4 = 72.
		maker.add(LGUSMS.ORGADDR, 16, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.SN, 4, "INT", "");			
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(DELIVER3);
		maker.headerLen(8);
		maker.add(LGUSMS.TID, 4, "INT", "");
		maker.add(LGUSMS.SUBID, 16, "VARCHAR", "");
		maker.add(LGUSMS.MSGTYPE, 1, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 1, "VARCHAR", "");
		maker.add(LGUSMS.NIGHTBLOCK, 1, "VARCHAR", "");
		maker.add(LGUSMS.NIGHTLIFETIME, 1, "VARCHAR", "");
		maker.add(LGUSMS.ORGADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.CALLBACK, 32, "VARCHAR", "");
		maker.add(LGUSMS.TEXT, 160, "VARCHAR", "");
		// From this generation SN is a 20-byte VARCHAR instead of a 4-byte INT, so readers must
		// treat it as text. DELIVER3 totals 356 bytes.
		maker.add(LGUSMS.SN, 20, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 56, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(DELIVER_ACK3);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		maker.add(LGUSMS.ID, 16, "VARCHAR", "");
		maker.add(LGUSMS.ORGADDR, 16, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		// DELIVER_ACK3 carries the 20-byte SN and 40 reserved bytes, 128 in all.
		maker.add(LGUSMS.SN, 20, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 40, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		///////////////////////////////////////////////////////////////////////
		maker.reset();
		maker.headerType(DELIVER4);
		maker.headerLen(8);
		// DELIVER4 starts with ID instead of TID and adds COMFLAG, a 4-byte INT MONET and a
		// 32-byte CUSTOMER. TEXT grows to 200 bytes and SN to 40, for 496 bytes.
		maker.add(LGUSMS.ID, 32, "VARCHAR", "");
		maker.add(LGUSMS.SUBID, 32, "VARCHAR", "");
		maker.add(LGUSMS.MSGTYPE, 1, "VARCHAR", "");
		maker.add(LGUSMS.COMFLAG, 1, "VARCHAR", "");
		maker.add(LGUSMS.NIGHTBLOCK, 1, "VARCHAR", "");
		maker.add(LGUSMS.NIGHTLIFETIME, 1, "VARCHAR", "");
		maker.add(LGUSMS.MONET, 4, "INT", "");
		maker.add(LGUSMS.ORGADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.CALLBACK, 32, "VARCHAR", "");
		maker.add(LGUSMS.TEXT, 200, "VARCHAR", "");
		maker.add(LGUSMS.SN, 40, "VARCHAR", "");
		maker.add(LGUSMS.CUSTOMER, 32, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 56, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(DELIVER_ACK4);
		maker.headerLen(8);
		// ACCEPTTIME is a 16-byte VARCHAR and COUNT a 4-byte INT, making 232 bytes.
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		maker.add(LGUSMS.REASON, 32, "VARCHAR", "");
		maker.add(LGUSMS.ORGADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.ACCEPTTIME, 16, "VARCHAR", "");
		maker.add(LGUSMS.SN, 40, "VARCHAR", "");
		maker.add(LGUSMS.CUSTOMER, 32, "VARCHAR", "");
		maker.add(LGUSMS.COUNT, 4, "INT", "");
		maker.add(LGUSMS.RESERVED, 40, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());

		
		/////////////////////////////////////////////////////////////////////
		maker.reset();
		maker.headerType(REPORT);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		maker.add(LGUSMS.ORGADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.SN, 4, "INT", "");
		// DELIVERTIME is a 4-byte UINT in REPORT, REPORT2 and REPORT3 but a 16-byte VARCHAR in
		// REPORT4, so its type depends on the generation. REPORT totals 76 bytes.
		maker.add(LGUSMS.DELIVERTIME, 4, "UINT", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(REPORT_ACK);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());

		maker.reset();
		maker.headerType(REPORT2);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		maker.add(LGUSMS.ID, 16, "VARCHAR", "");
		maker.add(LGUSMS.ORGADDR, 16, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.SN, 4, "INT", "");
		maker.add(LGUSMS.DELIVERTIME, 4, "UINT", "");
		// REPORT2 uses the 16-byte ORGADDR seen in DELIVER_ACK2 and ends with an 8-byte MOBILECOM,
		// 84 bytes.
		maker.add(LGUSMS.MOBILECOM, 8, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(REPORT_ACK2);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(REPORT3);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		maker.add(LGUSMS.ID, 16, "VARCHAR", "");
		maker.add(LGUSMS.ORGADDR, 16, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		// REPORT3 switches SN to 20-byte VARCHAR and appends 40 reserved bytes, 140 in all.
		maker.add(LGUSMS.SN, 20, "VARCHAR", "");
		maker.add(LGUSMS.DELIVERTIME, 4, "UINT", "");
		maker.add(LGUSMS.MOBILECOM, 8, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 40, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(REPORT_ACK3);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		// Only RESULT plus 40 reserved bytes, 44 bytes.
		maker.add(LGUSMS.RESERVED, 40, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		//////////////////////////////////////////////////////////////////////
		maker.reset();
		maker.headerType(REPORT4);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		// REPORT4 totals 300 bytes. Its RESULT2 is a 4-byte VARCHAR, unlike the INT RESULT at the
		// start.
		maker.add(LGUSMS.REASON, 32, "VARCHAR", "");
		maker.add(LGUSMS.ID, 32, "VARCHAR", "");
		maker.add(LGUSMS.ORGADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.SN, 40, "VARCHAR", "");
		maker.add(LGUSMS.DELIVERTIME, 16, "VARCHAR", "");
		maker.add(LGUSMS.RECEIVETIME, 16, "VARCHAR", "");
		maker.add(LGUSMS.REPORTTIME, 16, "VARCHAR", "");
		maker.add(LGUSMS.MOBILECOM, 8, "VARCHAR", "");
		maker.add(LGUSMS.CUSTOMER, 32, "VARCHAR", "");
		maker.add(LGUSMS.RESULT2, 4, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 36, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(REPORT_ACK4);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		// REPORT_ACK4 echoes the 40-byte SN, 84 bytes.
		maker.add(LGUSMS.SN, 40, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 40, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		///////////////////////////////////////////////////////////////////////
		maker.reset();
		maker.headerType(MO_REPORT2);
		maker.headerLen(8);
		// MO_REPORT2 begins with a 4-byte UINT ACCEPTTIME and keeps SN as a 4-byte INT, 328 bytes.
		maker.add(LGUSMS.ACCEPTTIME, 4, "UINT", "");
		maker.add(LGUSMS.ORGADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.CALLBACK, 32, "VARCHAR", "");
		maker.add(LGUSMS.TEXT, 160, "VARCHAR", "");
		maker.add(LGUSMS.SN, 4, "INT", "");
		maker.add(LGUSMS.MOBILECOM, 8, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 56, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(MO_REPORT_ACK2);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		// Eight bytes: RESULT and the INT SN being acknowledged.
		maker.add(LGUSMS.SN, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(MO_REPORT3);
		maker.headerLen(8);
		// MO_REPORT3 matches MO_REPORT2 except SN is a 20-byte VARCHAR, 344 bytes.
		maker.add(LGUSMS.ACCEPTTIME, 4, "UINT", "");
		maker.add(LGUSMS.ORGADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.CALLBACK, 32, "VARCHAR", "");
		maker.add(LGUSMS.TEXT, 160, "VARCHAR", "");
		maker.add(LGUSMS.SN, 20, "VARCHAR", "");
		maker.add(LGUSMS.MOBILECOM, 8, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 56, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(MO_REPORT_ACK3);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		// RESULT, the 20-byte SN and 40 reserved bytes, 64 in all.
		maker.add(LGUSMS.SN, 20, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 40, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		///////////////////////////////////////////////////////////////////////
		maker.reset();
		maker.headerType(MO_REPORT3);
		maker.headerLen(8);
		maker.add(LGUSMS.ACCEPTTIME, 4, "UINT", "");
		maker.add(LGUSMS.ORGADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.CALLBACK, 32, "VARCHAR", "");
		maker.add(LGUSMS.TEXT, 160, "VARCHAR", "");
		maker.add(LGUSMS.SN, 20, "VARCHAR", "");
		maker.add(LGUSMS.MOBILECOM, 8, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 56, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
	
		///////////////////////////////////////////////////////////////////////
		maker.reset();
		maker.headerType(MO_REPORT_ACK4);
		maker.headerLen(8);
		// MO_REPORT_ACK4 carries the 40-byte SN and a 32-byte CUSTOMER, 132 bytes.
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		maker.add(LGUSMS.SN, 40, "VARCHAR", "");
		maker.add(LGUSMS.CUSTOMER, 32, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 56, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
		
		maker.reset();
		maker.headerType(MO_REPORT4);
		maker.headerLen(8);
		// ACCEPTTIME becomes a 16-byte VARCHAR here, TEXT grows to 200 bytes, and the total is 448
		// bytes.
		maker.add(LGUSMS.ACCEPTTIME, 16, "VARCHAR", "");
		maker.add(LGUSMS.ORGADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.DSTADDR, 32, "VARCHAR", "");
		maker.add(LGUSMS.CALLBACK, 32, "VARCHAR", "");
		maker.add(LGUSMS.TEXT, 200, "VARCHAR", "");
		maker.add(LGUSMS.SN, 40, "VARCHAR", "");
		maker.add(LGUSMS.MOBILECOM, 8, "VARCHAR", "");
		maker.add(LGUSMS.CUSTOMER, 32, "VARCHAR", "");
		maker.add(LGUSMS.RESERVED, 56, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());
			
		//////////////////////////////////////////////////////////////////////
		maker.reset();
		maker.headerType(LINK_CHECK);
		maker.headerLen(8);
		// Because LINK_ACK equals LINK_CHECK, this one RESULT layout serves both the check and its
		// reply.
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		this.registerSchema(maker.getYNSSchema());

		maker.reset();
		maker.headerType(LINK_CHECK4);
		maker.headerLen(8);
		maker.add(LGUSMS.RESULT, 4, "INT", "");
		// The generation-4 link layout adds a 128-byte CHECK field after RESULT, 132 bytes, and
		// again covers both directions through the shared code 110.
		maker.add(LGUSMS.CHECK, 128, "VARCHAR", "");
		this.registerSchema(maker.getYNSSchema());

		return true;
	}
	
}
