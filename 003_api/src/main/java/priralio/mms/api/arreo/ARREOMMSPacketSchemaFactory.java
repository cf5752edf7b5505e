/*
 * Builds the lookup table of fixed-width packet layouts for the ARREO MMS messages, keyed by each
 * layout's header type. makeSchemaTable reuses one YNSSchemaMaker for every layout: it resets it,
 * sets the header length and type, appends VARCHAR fields with empty defaults in wire order, then
 * stores the result under schema.headerType(). The order of the add calls is the field order of
 * each layout. main builds the table and logs every entry.
 */
package priralio.mms.api.arreo;

import java.util.Enumeration;
import java.util.Hashtable;

import yoyozo.net.spec.YNSSchema;
import yoyozo.net.spec.YNSSchemaMaker;
import yoyozo.util.Util;

public class ARREOMMSPacketSchemaFactory {
	/**
	 * Returns a new table on every call. A header type registered twice would silently replace the
	 * earlier schema, because Hashtable.put overwrites.
	 */
	public static Hashtable<String, YNSSchema> makeSchemaTable() {
		Hashtable<String, YNSSchema>		ht_schema	= new Hashtable<String, YNSSchema>();
		YNSSchemaMaker						maker 		= new YNSSchemaMaker();

		// All request/response layouts share this header length of 8; only the attach layout
		// differs.
		int		header_len 	= 8;

		// 30 - bind_request 생성
		maker.reset();
		// The maker is reset before each layout so fields from the previous type do not carry
		// over. Bind request widths total 15+5+10+2 = 32.
		maker.headerLen(header_len);
		maker.headerType(ARREOMMSPacket.T_BIND_REQ);
		maker.add(ARREOMMSField.UserID				, 15		, "VARCHAR"		, "");
		maker.add(ARREOMMSField.UserPwd				, 5			, "VARCHAR"		, "");
		maker.add(ARREOMMSField.Version				, 10			, "VARCHAR"		, "");
		maker.add(ARREOMMSField.Reserved			, 2			, "VARCHAR"		, "");
		// getYNSSchema is taken only after all fields are added, so the schema holds the full
		// field list.
		YNSSchema		schema 		= maker.getYNSSchema();
		ht_schema.put(schema.headerType(), schema);

		// 31 - bind_response 생성
		maker.reset();
		maker.headerLen(header_len);
		maker.headerType(ARREOMMSPacket.T_BIND_RES);
		maker.add(ARREOMMSField.Code						, 4			, "VARCHAR"		, "");
		maker.add(ARREOMMSField.Reserved				, 4			, "VARCHAR"		, "");
		schema 		= maker.getYNSSchema();
		ht_schema.put(schema.headerType(), schema);

		// 10 - SUBMIT_REQ
		maker.reset();
		maker.headerLen(header_len);
		maker.headerType(ARREOMMSPacket.T_SUBMIT_REQ);
		// This is the widest body: 22+15+15+120+1+4 = 177, with Subject taking 120.
		maker.add(ARREOMMSField.MsgSeq				, 22			, "VARCHAR"		,  "");
		maker.add(ARREOMMSField.Phone					, 15			, "VARCHAR"		,  "");
		maker.add(ARREOMMSField.Callback				, 15			, "VARCHAR"		,  "");
		maker.add(ARREOMMSField.Subject				, 120			, "VARCHAR"		,  "");
		maker.add(ARREOMMSField.MsgType				, 1			, "VARCHAR"		,  "");
		maker.add(ARREOMMSField.MsgLen				, 4			, "VARCHAR"		,  "");
		schema 		= maker.getYNSSchema();
		ht_schema.put(schema.headerType(), schema);

		// 11 -- SUBMIT_RES
		maker.reset();
		maker.headerLen(header_len);
		maker.headerType(ARREOMMSPacket.T_SUBMIT_RES);
		maker.add(ARREOMMSField.MsgSeq				, 22			, "VARCHAR"		,  "");
		maker.add(ARREOMMSField.Code						, 4			, "VARCHAR"		,  "");
		// Reserved pads the body to 22+4+6 = 32, the same total as bind request, report response
		// and ping.
		maker.add(ARREOMMSField.Reserved				, 6			, "VARCHAR"		, "");
		schema 		= maker.getYNSSchema();
		ht_schema.put(schema.headerType(), schema);

		// 20 -- REPORT_REQ
		maker.reset();
		maker.headerLen(header_len);
		maker.headerType(ARREOMMSPacket.T_REPORT_REQ);
		maker.add(ARREOMMSField.MsgSeq				, 22			, "VARCHAR"		,  "");
		maker.add(ARREOMMSField.Code						, 4			, "VARCHAR"		,  "");
		maker.add(ARREOMMSField.Phone					, 15			, "VARCHAR"		,  "");
		maker.add(ARREOMMSField.OprSendDate		, 14			, "VARCHAR"		,  "");
		maker.add(ARREOMMSField.DoneDate				, 14			, "VARCHAR"		,  "");
		maker.add(ARREOMMSField.Telecom				, 5			, "VARCHAR"		,  "");
		// Report request totals 22+4+15+14+14+5+6 = 80.
		maker.add(ARREOMMSField.Reserved				, 6			, "VARCHAR"		, "");
		schema 		= maker.getYNSSchema();
		ht_schema.put(schema.headerType(), schema);

		// 21 -- REPORT_RES
		maker.reset();
		maker.headerLen(header_len);
		maker.headerType(ARREOMMSPacket.T_REPORT_RES);
		maker.add(ARREOMMSField.MsgSeq				, 22			, "VARCHAR"		,  "");
		maker.add(ARREOMMSField.Code						, 4			, "VARCHAR"		,  "");
		maker.add(ARREOMMSField.Reserved				, 6			, "VARCHAR"		, "");
		schema 		= maker.getYNSSchema();
		ht_schema.put(schema.headerType(), schema);

		// 40 -- PING
		maker.reset();
		maker.headerLen(header_len);
		maker.headerType(ARREOMMSPacket.T_PING);
		maker.add(ARREOMMSField.UserID				, 15			, "VARCHAR"		, "");
		maker.add(ARREOMMSField.UserPwd				, 5			, "VARCHAR"		, "");
		maker.add(ARREOMMSField.Reserved				, 12			, "VARCHAR"		, "");
		schema 		= maker.getYNSSchema();
		ht_schema.put(schema.headerType(), schema);

		// 41 -- PONG RESPONSE
		maker.reset();
		maker.headerLen(header_len);
		maker.headerType(ARREOMMSPacket.T_PONG);
		// Like bind response, pong is 4+4 = 8 wide.
		maker.add(ARREOMMSField.Code						, 4			, "VARCHAR"		, "");
		maker.add(ARREOMMSField.Reserved				, 4			, "VARCHAR"		, "");
		schema 		= maker.getYNSSchema();
		ht_schema.put(schema.headerType(), schema);
		
		// attach 필드 스키마추가
		maker.reset();
		// Header length 0 sets the attach layout apart from the others; its AttachName and
		// AttachSize fields total 60+6 = 66.
		maker.headerLen(0);
		maker.headerType(ARREOMMSPacket.T_ATTACH);
		maker.add(ARREOMMSField.AttachName,	60, 	"VARCHAR", "");
		maker.add(ARREOMMSField.AttachSize,	6, 		"VARCHAR", "");
		schema 		= maker.getYNSSchema();
		ht_schema.put(schema.headerType(), schema);
		return ht_schema;
	}

	/**
	 * Logs each schema through Util.llog in Hashtable key order, which need not match the order
	 * they were added; any exception is printed rather than rethrown.
	 */
	public static void main(String[] args) {
		try {
			Hashtable<String, YNSSchema>		ht_schema = new Hashtable<String, YNSSchema>();
			ht_schema = ARREOMMSPacketSchemaFactory.makeSchemaTable();
			for(Enumeration<String> keys = ht_schema.keys(); keys.hasMoreElements();) {
				Util.llog(ht_schema.get(keys.nextElement()));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
