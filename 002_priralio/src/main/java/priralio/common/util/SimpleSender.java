/*
 * Sends a single test message through one configured gateway session and writes the outcome back
 * to the send table. The constructor can set up the MyBatis pool and DB logic first. connect()
 * then loads or receives the session definitions and runs a class-id-specific handshake for each
 * one. Each open packet object is stored in mHtNet and its SessionBean in mHtConnectionSession,
 * both under the class id followed by the user id. send() must come after connect(): it
 * re-initialises the DB, inserts a row, selects rows to send, delivers the first row over the
 * "LGU" session, waits for the reply and updates the row as success, retry or failure with a
 * mapped result code. disconnect() closes every connected session and then the DB logic.
 */
package priralio.common.util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import priralio.common.api.arreo.v3.ArreoV3INFClient;
import priralio.common.api.arreo.v3.ArreoV3Packet;
import priralio.common.api.arreo.v3.ServerInfo;
import priralio.common.api.lgu.ContentTypeMaker;
import priralio.common.api.lgu.ImageDownloader;
import priralio.common.api.skn.SKNMMSPacket;
import priralio.common.api.skn.SKNSMSPacket;
import priralio.common.api.xroshot.XroshotPacket;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.db.field.MMSDBField;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.AgentLog;
import priralio.common.module.SessionManager;
import priralio.common.resource.ResourceManager;
import priralio.common.resource.ResultDescriptor;
import priralio.js.common.protocol.inner.LMC;
import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSField2;
import priralio.mms.api.LGUMMSPacket;
import priralio.mms.api.arreo.ARREOMMSField;
import priralio.mms.api.arreo.ARREOMMSPacket;
import priralio.mms.api.element.Attach;
import priralio.mms.api.element.MMSRcv;
import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;

import yoyozo.logx.LogPool;
import yoyozo.mybatis.MybatisDBPool;
import yoyozo.net.Net;
import yoyozo.net.packet.YPacket;
import yoyozo.net.ypacket.YPacket2;
import yoyozo.util.Filex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * Holds the state for one module. Module type 0 drives the "sms" paths and 1 the "mms" paths in
 * connect and send; any other type leaves those methods at -1. All methods share the session
 * tables, mDBLogic and mModuleName, so one instance serves one module.
 */
public class SimpleSender {
	/**
	 * Picks the query id in updateResult: NORMAL uses "<module>.update_result" and NOT_TO_FINISH
	 * uses "<module>.update_result_not_to_finish".
	 */
	protected enum UPDATE_RESULT_TYPE {
		NORMAL, NOT_TO_FINISH
	}
	
	/**
	 * Picks the query id in updateResultOnSubmitReq: SUCCESS uses "<module>.update_on_submitres",
	 * FAIL adds "_fail" and RETRY adds "_to_retry".
	 */
	protected enum UPDATE_SUBMIT_TYPE {
		SUCCESS, FAIL, RETRY
	}
	
	/**
	 * Both descriptors are assigned in launchResultDescriptor, which the constructor skips when
	 * route-table DB setup fails, so they can still be null after construction. connectLGUMMS
	 * reads error descriptions from mMMSResultDescriptor.
	 */
	public ResultDescriptor mSMSResultDescriptor = null;
	public ResultDescriptor mMMSResultDescriptor = null;

	/**
	 * Starts at 4 until the constructor overwrites it. mModuleName is derived from it and serves
	 * three purposes: query-id prefix, ResourceManager lookup key, and the value compared with
	 * "sms" or "mms" when choosing DB fields.
	 */
	int mModuleType = 4;
	String mModuleName = "";
	/**
	 * Stays null until initializeDB succeeds in building the DB logic. It is replaced on every
	 * initializeDB call, including the call made by each send.
	 */
	public DBLogicMyBatis mDBLogic = null;
	SessionManager sessionManger = null;

	/**
	 * The only handle to a client made by connectXroshot, which is never put into mHtNet;
	 * disconnect reaches it through the "Xroshot" key in mHtConnectionSession.
	 */
	XroshotPacket mMas = null;

	/**
	 * Maps class id plus user id to the open packet object. For example, class id "LGU" and user
	 * id "abc" give the key "LGUabc". getSessionKey finds entries by class-id prefix, and the send
	 * paths strip "LGU" from the key to get the id back.
	 */
	Hashtable<String, Net> mHtNet = new Hashtable<String, Net>();
	/**
	 * Session definitions still to be connected, keyed however ResourceManager or the caller keyed
	 * them. CheckupConnection walks this table.
	 */
	Hashtable<String, SessionBean> mHtSession = new Hashtable<String, SessionBean>();
	/**
	 * Sessions whose handshake succeeded, under the same class-id-plus-user-id keys as mHtNet.
	 * disconnect iterates this table rather than mHtNet.
	 */
	Hashtable<String, SessionBean> mHtConnectionSession = new Hashtable<String, SessionBean>();

	/**
	 * Starts as a 32-byte buffer. The secure LGU handshakes replace it with the key recovered from
	 * the bind reply with a .pem private key.
	 */
	byte[] mSessionKey = new byte[32];

	/**
	 * Computes the bind password from the server's challenge code and decrypts the session key.
	 * Shared by all handshakes of this instance.
	 */
	SessionEncrypt mSessionEncrypt = new SessionEncrypt();
	AgentLog logSys;
	
	/**
	 * When IS_AGENT_USE_ROUTETABLE is set, the DB must come up first. If initializeDB returns
	 * negative, the constructor returns before launchResultDescriptor, so both result descriptors
	 * stay null.
	 */
	public SimpleSender(int module_type) {
		this.logSys = new AgentLog(LogPool.getSysLogger());
		this.mModuleType = module_type;
		this.mModuleName = ModuleDef.convertTypeToName(module_type);
		if(ConfigInfo.IS_AGENT_USE_ROUTETABLE ) {
			int n_res = initializeDB();
			if( n_res < 0 ) return;
		}
		launchResultDescriptor();
	}

	/**
	 * Returns -1 as a sentinel before initializeDB has produced a DB logic; otherwise returns the
	 * elapsed time recorded by the last DB call.
	 */
	public long getDBElapseTime() {
		if( mDBLogic == null ) return -1;
		return mDBLogic.getElapseTime();
	}

	/**
	 * Returns the first mHtNet key that starts with class_id, or null when none matches. Hashtable
	 * enumeration order is not defined, so when two sessions share a class id, which one comes
	 * back is unspecified.
	 */
	public String getSessionKey(String class_id) {
		Enumeration<String> keys = mHtNet.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (key.startsWith(class_id)) return key;
		}
		return null;
	}

	/**
	 * The key must be a full class id plus user id as built by the connect methods; a prefix alone
	 * finds nothing and yields null.
	 */
	public Net getSession(String key) {
		return (Net) mHtNet.get(key);
	}

	/**
	 * Registers a MyBatis data source from ConfigInfo and then opens a session through a new
	 * DBLogicMyBatis. Returns 1 on success and -1 when either step fails. Both the constructor
	 * (route-table mode) and every send call it, so each call invokes addDataSourceInfo again and
	 * replaces mDBLogic.
	 */
	public int initializeDB() {
		int n_res = 0;
		// The driver check is case-insensitive because the name is upper-cased first. Only drivers
		// whose name contains "oracle" take the overload with a query timeout, passed as
		// milliseconds text: DB_TIMEOUT 30 becomes "30000".
		if ( ConfigInfo.DB_DRIVER.toUpperCase().contains("ORACLE")) { 
			n_res = MybatisDBPool.addDataSourceInfo(ConfigInfo.DB_DRIVER
					, ConfigInfo.DB_URL
					, ConfigInfo.DB_USER
					, ConfigInfo.DB_PASS
					, ConfigInfo.DB_MAX_ACTIVE
					, ConfigInfo.DB_MAX_IDLE
					, ConfigInfo.DB_VALIDATION_QUERY
					, "/priralio/repository/mybatis.xml"
					, false
					, ""+ConfigInfo.DB_TIMEOUT*1000);
		}
		else {
			n_res = MybatisDBPool.addDataSourceInfo(ConfigInfo.DB_DRIVER
					, ConfigInfo.DB_URL
					, ConfigInfo.DB_USER
					, ConfigInfo.DB_PASS
					, ConfigInfo.DB_MAX_ACTIVE
					, ConfigInfo.DB_MAX_IDLE
					, ConfigInfo.DB_VALIDATION_QUERY
					, "/priralio/repository/mybatis.xml"
					, false);
		}

		// A negative result from the pool means the data source could not be created; the pool's
		// last error message explains why.
		if (n_res < 0) {
			Util.llog("can't create datasource. err=[" + MybatisDBPool.getLastErrorMessage() + "]");
			return -1;
		}

		// mDBLogic is assigned before getSession is checked, so even on a failed session the field
		// holds the new object rather than null.
		mDBLogic = new DBLogicMyBatis(this.mModuleType);
		n_res = mDBLogic.getSession();
		if (n_res < 0) {
			System.out.println("#                                                                             #");
			System.out.println("#    DB 초기화에 실패했습니다.                                                #");
			return -1;
		}
		return 1;
	}

	/**
	 * Both fields end up holding ResultDescriptor instances constructed here; each one replaces
	 * the object just returned by ResourceManager.
	 */
	private void launchResultDescriptor() {
		mSMSResultDescriptor = ResourceManager.getResultDescriptor("sms");
		mSMSResultDescriptor = new ResultDescriptor();

		mMMSResultDescriptor = ResourceManager.getResultDescriptor("mms");
		mMMSResultDescriptor = new ResultDescriptor();
	}

	/**
	 * Starts a SessionManager thread for the module and waits one second. It then polls
	 * ResourceManager once a second until the module's session table is non-empty. The call blocks
	 * for as long as the table stays empty. Before returning, it sets status 888002 on the
	 * manager.
	 */
	private Hashtable<String, SessionBean> loadSession(int module_type) {
		SessionManager sessionManger = new SessionManager(module_type);
		sessionManger.setWaitTime(1000);
		new Thread(sessionManger).start();
		
		Util.sleep(1000);
		Hashtable<String, SessionBean> ht_session = new Hashtable<String, SessionBean>();
		ht_session = ResourceManager.getSession(ModuleDef.convertTypeToName(module_type));
		
		while(ht_session.size() == 0){
			logSys.debug(ModuleDef.convertTypeToName(module_type) + " session loading information." );
			Util.sleep(1000);
			ht_session = ResourceManager.getSession(ModuleDef.convertTypeToName(module_type));
		}
		//세션 매니저 강제 종료 
		sessionManger.setStatus(888002);
		return ht_session;
	}

	/**
	 * Frames each line of the message in the 79-column console box. "#    " (5 chars) plus the
	 * text left-padded to 73 plus "#" is 79 characters. A line longer than 73 characters pushes
	 * the closing "#" out of alignment. Besides errors, it also prints ordinary notices such as
	 * the select count.
	 */
	void printErrorMessage(String message) {
		
		System.out.println("#                                                                             #");
		String[] messages = message.split("\n");
		if( messages != null){
			for(int i=0 ;i< messages.length ;i++){
				System.out.println(String.format("#    %-73s#",messages[i]));
			}
		}else{
			System.out.println(String.format("#    %-73s#",message));
		}
		System.out.println("#                                                                             #");
	}

	/**
	 * Masks a password for display without revealing short lengths. "secret" becomes "******"; any
	 * one- or two-character password becomes "**"; an empty password stays empty.
	 */
	String getPrintPassword(String pwd) {
		String password = "**";
		if (pwd.length() > 2)
			password = "*".repeat(pwd.length());
		else if (pwd.length() == 0)
			password = "";

		return password;
	}

	/**
	 * In route-table mode, returns -1 unless the pool can hand out a SQL session. Otherwise it
	 * blocks in loadSession until sessions exist and checks them for module type 0 ("sms") or 1
	 * ("mms"). The result is that of the last session checked, or -1 for other module types.
	 */
	public int connect() {
		int n_res = -1;
		if ( ConfigInfo.IS_AGENT_USE_ROUTETABLE ) {
			if( MybatisDBPool.getSqlSession() == null ) {
				return n_res;
			}
		}
		mHtSession = loadSession(this.mModuleType);
		System.out.println(mHtSession);

		if (this.mModuleType == 0) n_res = CheckupConnection("sms");
		else if (1 == this.mModuleType) n_res = CheckupConnection("mms");

		return n_res;
	}
	
	/**
	 * Same as connect() but uses the caller's table as it is; the table object itself becomes
	 * mHtSession.
	 */
	public int connect(Hashtable<String, SessionBean> ht_session) {
		int n_res = -1;
		
		if ( ConfigInfo.IS_AGENT_USE_ROUTETABLE ) {
			if( MybatisDBPool.getSqlSession() == null ) {
				return n_res;
			}
		}
		
		mHtSession = ht_session;
		System.out.println(mHtSession);

		if (this.mModuleType == 0) n_res = CheckupConnection("sms");
		else if (1 == this.mModuleType) n_res = CheckupConnection("mms");

		return n_res;
	}

	/**
	 * Keys starting with "Xroshot" close mMas instead of an mHtNet entry, because that client is
	 * held only in mMas. mDBLogic is closed after all sockets. Any exception is printed and
	 * swallowed, so a failing close stops the remaining closes without reaching the caller.
	 */
	public void disconnect() {
		try {

			Enumeration<String> keys = mHtConnectionSession.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				if (key.startsWith("Xroshot")) {
					if (mMas != null) mMas.close();
					continue;
				}

				Net net = (Net) mHtNet.get(key);
				if (net != null) net.close();
			}

			if (mDBLogic != null) mDBLogic.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the whole test in a fixed order: DB init, insert, select, then delivery. Each earlier
	 * step must succeed or -1 is returned. On success the result is the elapsed milliseconds
	 * reported by the reply step. connect must have run first so that mHtNet holds an "LGU" entry.
	 */
	public int send(String phone, String callback, String msg) {

		int n_res = initializeDB();
		if( n_res < 0 ) {
			return -1; 
		}
		if( insertMessageToDB(phone, callback, msg) < 0 ) {
			logSys.debug("insert fail");
			return -1;
		}

		// Only the first selected row is delivered; select returns null only when the query itself
		// fails.
		List<HashMap< String, String >> list = select();
		if( list == null ) {
			logSys.debug("select data is null");
			return -1;
		}
		HashMap < String, String > data = list.get(0);
		// TNAME carries the send table name into the update helpers, which pass it as the table
		// parameter of every query.
		data.put( "TNAME", mDBLogic.sendTableName );
		if (this.mModuleType == 0) n_res = sendLGUSMS(data);
		else if (1 == this.mModuleType) n_res = sendLGUMMS(data);

		return n_res;
	}
	
	/**
	 * Uses the first session whose key starts with "LGU". The id is the key with "LGU" removed,
	 * e.g. "LGUuser1" gives "user1"; String.replace removes every occurrence, not just the prefix.
	 * Delivery and reply are two separate steps on the same packet, and a negative result from the
	 * first stops the second.
	 */
	public int sendLGUSMS(HashMap < String, String > db_data) {

		String key = getSessionKey("LGU");
		LGUSMSPacket net = (LGUSMSPacket) mHtNet.get(key);

		String id = key.replace("LGU", "");

		if (net == null) {
			System.out.println("session is null");
			return -1;
		}

		int n_res = processDeliverLGUSMS(net, id, db_data);
		if (n_res < 0)
			return n_res;
		n_res = processDeliverAckLGUSMS(net, id, db_data);
		if (n_res < 0)
			return n_res;

		return n_res;
	}
	
	/**
	 * Copies the row into a fixed array: 0 TR_NUM, 1 TR_SENDDATE, 2 TR_PHONE, 3 TR_MSG, 4
	 * TR_MSGTYPE, 5 TR_ID, 6 TR_CALLBACK. It sends the fields as packet type 12 and returns the
	 * milliseconds between the start and the packet's last-used time. Returns -1 if the send
	 * fails.
	 */
	public int processDeliverLGUSMS(LGUSMSPacket net, String id, HashMap < String, String > db_data) {
		String[] data = { String.valueOf(db_data.get(SMSDBField.TR_NUM)), db_data.get(SMSDBField.TR_SENDDATE), db_data.get(SMSDBField.TR_PHONE), db_data.get(SMSDBField.TR_MSG), db_data.get(SMSDBField.TR_MSGTYPE), db_data.get(SMSDBField.TR_ID), db_data.get(SMSDBField.TR_CALLBACK) };
		String orgaddr = data[6];
		String sn = data[0];

		HashMap < String, String > net_data = new HashMap();
		net_data.clear();
		// TID is left empty and both night fields are "0". The origin address and the callback
		// both come from TR_CALLBACK.
		net_data.put(LGUSMS.TID, "");
		net_data.put(LGUSMS.SUBID, data[5]);
		net_data.put(LGUSMS.MSGTYPE, data[4]);
		net_data.put(LGUSMS.NIGHTBLOCK, "0");
		net_data.put(LGUSMS.NIGHTLIFETIME, "0");
		net_data.put(LGUSMS.ORGADDR, orgaddr);
		net_data.put(LGUSMS.DSTADDR, data[2]);
		net_data.put(LGUSMS.CALLBACK, data[6]);
		net_data.put(LGUSMS.TEXT, data[3]);
		// SN carries TR_NUM so that the reply step can read it back as tr_num and update the
		// matching row.
		net_data.put(LGUSMS.SN, sn);

		long current_time = System.currentTimeMillis();

		boolean b_res = net.send(12, net_data);

		if (!b_res) {
			// The destination number is starred out only when IS_LOG_HIDE_PHONENUMBER is set; the
			// elapsed time here is measured from the wall clock because the send failed.
			printErrorMessage(String.format("can't send. DA=[%s] K=[%s] err=[%s] T=[%s]", new Object[] { RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[2]), data[0], net.getErrMsg(),System.currentTimeMillis() - current_time }));
			return -1;
		}

		logSys.debug("DLV U=[%s] DA=[%s] K=[%s] T=[%s]", new Object[] { id, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[2]), data[0], Long.valueOf(net.getLastUsedTime() - current_time) });
		return (int) (net.getLastUsedTime() - current_time);
	}
	
	/**
	 * Waits for one message and requires type 13. The message's SN and RESULT decide the DB
	 * update: RESULT 0 or 18 marks success; 19 marks retry and pauses 5 seconds; anything else
	 * marks failure and also stores the mapped result code. Returns -1 when the decisive update is
	 * negative, otherwise the elapsed milliseconds to the packet's last-used time.
	 */
	public int processDeliverAckLGUSMS(LGUSMSPacket net, String id, HashMap < String, String > db_data) {
		long current_time = System.currentTimeMillis();
		int n_res = net.waitMessage();

		if (13 != n_res) {
			printErrorMessage(String.format("can't DLV ACK. U=[%s] n_res=[%s] err=[%s] T=[%s]", new Object[] { id, Integer.valueOf(n_res), net.getErrMsg(), System.currentTimeMillis() - current_time }));
			return -1;
		}

		String tr_num = net.getString(LGUSMS.SN);
		int result = net.getInt(LGUSMS.RESULT);

		switch (result) {
		case 0:
		case 18:
			// In "sms" mode updateResultOnSubmitReq reads param[0] as TR_NUM and param[1] as
			// TR_ROUTEID, so the route id written is the session's user id.
			n_res = updateResultOnSubmitReq(new String[] { tr_num, id, "LGU" }, (String)db_data.get("TNAME"), UPDATE_SUBMIT_TYPE.SUCCESS);

			// A count of 0 means no row matched tr_num; it is only logged and does not make the
			// method fail.
			if (n_res == 0) {
				logSys.debug("can't update status after sending. U=[%s] K=[%s]", new Object[] { id, tr_num });
			}

			break;
		case 19:
			n_res = updateResultOnSubmitReq(new String[] { tr_num, id, "LGU" }, (String)db_data.get("TNAME"), UPDATE_SUBMIT_TYPE.RETRY);

			logSys.debug("insufficient count U=[%s] DA=[%s] K=[%s] R=[%s]", new Object[] { id, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, (String)db_data.get(SMSDBField.TR_CALLBACK)), tr_num, String.valueOf(result) });
			// The 5-second sleep blocks the calling thread; it follows the retry update that the
			// log calls "insufficient count".
			Util.sleep(5000L);
			break;
		default:
			n_res = updateResultOnSubmitReq(new String[] { tr_num, id, "LGU" }, (String)db_data.get("TNAME"), UPDATE_SUBMIT_TYPE.FAIL);
			// The FAIL update's result is overwritten here, so only this update decides the -1
			// return. Its parameters are the result code mapped from the numeric RESULT through
			// the "LGU" code mapper, the current time from Timex.toFormat14, the telco value
			// converted from "NUL", and tr_num.
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert("LGU", new StringBuilder(String.valueOf(result)).toString()), Timex.toFormat14(), ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL"), tr_num }, (String)db_data.get("TNAME"), UPDATE_RESULT_TYPE.NORMAL);
		}

		if (n_res < 0) {
			return -1;
		}

		logSys.debug("DAK U=[%s] DA=[%s] K=[%s] R=[%s] NT=[%s] DBT=[%s]", new Object[] { id, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, (String)db_data.get(SMSDBField.TR_CALLBACK)), tr_num, String.valueOf(result), Long.valueOf(net.getLastUsedTime() - current_time), Long.valueOf(this.mDBLogic.getElapseTime()) });

		return (int) (net.getLastUsedTime() - current_time);
	}
	
	/**
	 * Builds the attachment list from FILE_CNT and the FILE_PATH1..FILE_PATHn columns. A negative
	 * count, a failed download or a missing local file returns null, which the caller records as
	 * result 9007. A FILE_CNT of 0 with a short message gives an empty list, not null.
	 */
	private ArrayList<Attach> makeAttachList(Map < String, String > params, String msg, String text_type) {
		int file_cnt = Util.atoi(String.valueOf(params.get(MMSDBField.FILE_CNT)));
		if (file_cnt < 0) {
			System.out.println("FILE_CNT=[" + (String)params.get(MMSDBField.FILE_CNT) + "] is invalid");
			return null;
		}

		String filename = null;
		String fieldname = null;
		Attach attch = null;
		ArrayList<Attach> list = new ArrayList();
		ImageDownloader imageDownloader = new ImageDownloader();

		String FIELD_FILE_PREFIX = "FILE_PATH";

		// Column names are 1-based while i is 0-based: i = 0 reads FILE_PATH1. The download name
		// uses i, so the first image is tagged "0".
		for (int i = 0; i < file_cnt; i++) {
			fieldname = FIELD_FILE_PREFIX + (i + 1);
			filename = (String)params.get(fieldname);

			if (filename.toUpperCase().indexOf("HTTP://") > -1) {
				try {
					URL url = new URL(filename);
					filename = imageDownloader.downloadFromUrl(url, (String)params.get(MMSDBField.MSGKEY), new StringBuilder(String.valueOf(i)).toString());
					// A null file name or a negative size from Filex.getSize both count as a
					// failed download.
					if ((filename == null) || (Filex.getSize(filename) < 0L)) {
						this.logSys.debug("can't save URL Image[%s] err=[%s]", new Object[] { filename, imageDownloader.getErrMsg() });
						return null;
					}
					this.logSys.debug("URL Image Downloaded. IMG[%s] FN[%s]", new Object[] { url, filename });
				} catch (Exception e) {
					this.logSys.debug("can't init URL[%s] err=[%s]", new Object[] { filename, new StringBuilder(String.valueOf(e.getMessage())).append(imageDownloader.getErrMsg()).toString() });
					return null;
				}
			} else {
				// Local names are joined directly to MMS_FILE_PATH with no separator added, so the
				// configured path must end with one.
				filename = new StringBuilder(String.valueOf(ConfigInfo.MMS_FILE_PATH)).append(filename).toString();
				if (!Filex.isFile(filename)) {
					System.out.println(new StringBuilder("invalid file. field=[").append(fieldname).append("] filename=[").append(filename).append("]").toString());
					return null;
				}
			}
			attch = new Attach();
			attch.setAttachFileName(filename);

			// The 20-byte limit is counted in the platform default encoding, so multi-byte
			// characters use it up faster. For example, a 25-byte "holiday_picture_2024x.jpg" at
			// index 1 becomes "media_1.jpg".
			if (attch.getAttachName().getBytes().length > 20) {
				String chagne_filename = new StringBuilder("media_").append(i).append(".").append(Filex.getExtension(attch.getAttachName())).toString();
				this.logSys.debug("K=[%s] FN=[%s] CFN=[%s]", new Object[] { params.get(MMSDBField.MSGKEY), attch.getAttachName(), chagne_filename });
				attch.setAttachName(chagne_filename);
			}

			if (attch != null) {
				list.add(attch);
			}

		}

		// Bodies over 2000 bytes are also sent as an attachment built from the text bytes.
		// text_type "c" marks it "H"; every other type marks it "T".
		if (msg.getBytes().length > 2000) {
			attch = new Attach();
			attch.setAttachStream(msg.getBytes());
			if (text_type.equals("c")) attch.setAttachType("H");
			else attch.setAttachType("T");
			if (attch != null) {
				list.add(attch);
			}
		}

		return list;
	}
	
	/**
	 * Changes only messages whose DB type is "1". Such a message is "<url> <text>", split at the
	 * first space. The text is HTML-escaped unless it already contains "<br>" in any case, and the
	 * link tag is appended after a "<BR>". A type-"1" message without a space is returned
	 * unchanged.
	 */
	private String checkUrlTypeAndMakeMessageAndTextType(String text_type_in_db, String msg) {
		if (!"1".equals(text_type_in_db))
			return msg;

		int pos = msg.indexOf(" ");
		if (pos < 0) {
			return msg;
		}
		String url = msg.substring(0, pos);
		String message = msg.substring(pos + 1);

		if (message.toLowerCase().indexOf("<br>") < 0) {
			// "&" must be escaped before "<" and ">"; otherwise the "&" inside "&lt;" would become
			// "&amp;lt;".
			message = message.replaceAll("&", "&amp;").replaceAll("\"", "&quot;");
			message = message.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
			message = message.replaceAll("  ", "&nbsp;&nbsp;");
			// CRLF is collapsed first so that each line break yields one "<BR>", not two. For
			// example, "Hi\r\nthere" becomes "Hi<BR>there".
			message = message.replaceAll("\r\n", "\n").replaceAll("\n", "<BR>");
		}

		String urlMessage = "<A HREF=\"${URL}\" ACCESSKEY=\"1\">[확인:연결하기]</A>";
		if ((urlMessage == null) || (urlMessage.length() < 1)) {
			this.logSys.debug("mms.url.tag value error.");
			return msg;
		}
		msg = new StringBuilder(String.valueOf(message)).append("<BR>").append(urlMessage.replaceAll("\\$\\{URL\\}", url)).toString();

		return msg;
	}
	
	/**
	 * Same two-step flow as sendLGUSMS over an LGUMMSPacket. The id is again the key with "LGU"
	 * removed.
	 */
	public int sendLGUMMS(HashMap < String, String > db_data) {
		String key = getSessionKey("LGU");
		LGUMMSPacket net = (LGUMMSPacket) mHtNet.get(key);

		String id = key.replace("LGU", "");

		if (net == null) {
			System.out.println("session is null");
			return -1;
		}

		int n_res = processDeliverLGUMMS(net, id, db_data);
		if (n_res < 0) {
			return n_res;
		}
		n_res = processDeliverAckLGUMMS(net, id, db_data);
		if (n_res < 0) {
			return n_res;
		}
		return n_res;
	}
	
	/**
	 * Copies the row into a fixed array: 0 MSGKEY, 1 PHONE, 2 REQDATE, 3 MSG, 4 TYPE, 5 ID, 6
	 * CALLBACK. It validates type, receiver, attachments and content type before calling
	 * SubmitReq. Each rejection writes a FAIL submit update plus a result code (9008 type, 9002
	 * receiver, 9007 attachments) and returns the result count of the last update. A successful
	 * submit returns the elapsed milliseconds; a failed submit returns -1.
	 */
	public int processDeliverLGUMMS(LGUMMSPacket net, String id, HashMap < String, String > db_data) {
		int n_res = -1;
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		String[] data = { String.valueOf(db_data.get(MMSDBField.MSGKEY)), db_data.get(MMSDBField.PHONE), db_data.get(MMSDBField.REQDATE), db_data.get(MMSDBField.MSG), db_data.get(MMSDBField.TYPE), db_data.get(MMSDBField.ID), db_data.get(MMSDBField.CALLBACK) };

		// The net and id parameters are overwritten by every "LGU"-prefixed entry in mHtNet, so
		// the entry enumerated last is the one used.
		Enumeration keys = mHtNet.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			if (key.startsWith("LGU")) {
				net = (LGUMMSPacket) mHtNet.get(key);
				id = key.replace("LGU", "");
			}
		}

		if (net == null) {
			System.out.println("net is null");
			return -1;
		}

		// With IS_MMS_USE_TEXTFILE, MSG_FILE is first tried as given. If that is not a file, it is
		// tried under MMS_TEXTFILE_PATH. If neither exists, the MSG column text is kept.
		if (ConfigInfo.IS_MMS_USE_TEXTFILE) {
			String file = (String)db_data.get(MMSDBField.MSG_FILE);
			if ((file != null) && (Filex.isFile(file))) {
				data[3] = Filex.getText(file);
			} else {
				file = new StringBuilder(String.valueOf(ConfigInfo.MMS_TEXTFILE_PATH)).append(File.separatorChar).append((String)db_data.get(MMSDBField.MSG_FILE)).toString();
				if ((file != null) && (Filex.isFile(file)))
					data[3] = Filex.getText(file);
			}
		}
		// A null body becomes an empty string so that the length and byte-count checks that follow
		// do not fail.
		if (data[3] == null)
			data[3] = "";

		// The text type is derived from the DB type (after schema conversion) and the body length
		// in characters. A null result means the pair is not supported.
		String text_type = MsgTypeConv.conv(ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]), data[3].length());
		if (text_type == null) {
			System.out.println(new StringBuilder("invalid msg type. K=[").append(data[0]).append("] DA=").append(data[1]).append(" T=").append(data[4]).toString());
			// In "mms" mode the submit update reads param[0] as FILE_CNT_REAL, param[1] as MSGKEY
			// and param[2] as ROUTE_ID; "0" is written because nothing was attached.
			n_res = updateResultOnSubmitReq(new String[] { "0", data[0], id, "LGU" }, (String)db_data.get("TNAME"), UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert("LGU", "9008"), Timex.toFormat14(), telco, data[0] }, (String)db_data.get("TNAME"), UPDATE_RESULT_TYPE.NORMAL);
			return n_res;
		}
		data[3] = checkUrlTypeAndMakeMessageAndTextType(data[4], data[3]);

		// Only digits of PHONE are kept. Fewer than 10 digits is rejected: "010-123-4567" gives
		// "0101234567", which is exactly 10 and passes.
		String receiver = Util.getNumbers(data[1]);
		if ((receiver == null) || (receiver.length() < 10)) {
			System.out.println(new StringBuilder("invalid K=[").append(data[0]).append("] DA=").append(receiver).toString());
			n_res = updateResultOnSubmitReq(new String[] { "0", data[0], id, "LGU" }, (String)db_data.get("TNAME"), UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert("LGU", "9002"), Timex.toFormat14(), telco, data[0] }, (String)db_data.get("TNAME"), UPDATE_RESULT_TYPE.NORMAL);
			return n_res;
		}
		ArrayList<MMSRcv> rcv_list = new ArrayList();
		rcv_list.add(new MMSRcv(receiver, data[6]));

		ContentTypeMaker contentTypeMaker = new ContentTypeMaker();
		// A missing or unreadable content.map is only printed. Processing continues, and
		// contentType may then return null and cause a 9007 result.
		if (!contentTypeMaker.reload(new StringBuilder(String.valueOf(ConfigInfo.HOME_DIR)).append("/conf/content.map").toString())) {
			System.out.println(new StringBuilder("can't read content.map. err=").append(contentTypeMaker.getErrMsg()).toString());
		}
		ArrayList<Attach> attach_list = makeAttachList(db_data, data[3], text_type);
		if (attach_list == null) {
			n_res = updateResultOnSubmitReq(new String[] { "0", data[0], id, "LGU" }, (String)db_data.get("TNAME"), UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert("LGU", "9007"), Timex.toFormat14(), telco, data[0] }, (String)db_data.get("TNAME"), UPDATE_RESULT_TYPE.NORMAL);
			return n_res;
		}

		String content_type = contentTypeMaker.contentType(data[3].length(), attach_list);
		if (content_type == null) {
			this.logSys.debug("invalid content extension K=[%s] DA=[%s] err=[%s]", new Object[] { data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), contentTypeMaker.getErrMsg() });
			// Here FILE_CNT_REAL records how many attachments were built before the content type
			// was rejected.
			n_res = updateResultOnSubmitReq(new String[] { new StringBuilder(String.valueOf(attach_list.size())).toString(), data[0], id, "LGU" }, (String)db_data.get("TNAME"), UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert("LGU", "9007"), Timex.toFormat14(), telco, data[0] }, (String)db_data.get("TNAME"), UPDATE_RESULT_TYPE.NORMAL);
			return n_res;
		}

		String rsubject = "";
		if (db_data.get(MMSDBField.SUBJECT) != null) {
			rsubject = Util.rtrim((String)db_data.get(MMSDBField.SUBJECT));
		}
		// Text type "e" sends an empty body; every other type sends the trimmed (possibly
		// HTML-wrapped) text.
		String rmsg = Util.rtrim(text_type.equals("e") ? "" : data[3]);
		rmsg.length();

		long current_time = System.currentTimeMillis();

		// When MMS_SECURE_AUTH is above 0, the request takes an extra "C" argument before the
		// receiver list; otherwise the same fields are sent without it.
		if (ConfigInfo.MMS_SECURE_AUTH > 0) {
			n_res = net.SubmitReq(data[0], "1", text_type, content_type, data[5], rsubject, rmsg, data[6], "C", rcv_list, attach_list);
		} else {
			n_res = net.SubmitReq(data[0], "1", text_type, content_type, data[5], rsubject, rmsg, data[6], rcv_list, attach_list);
		}

		if (n_res < 0) {
			System.out.println(new StringBuilder("[CU-2002]can't SubmitReq. err=[").append(net.getErrMsg()).append("] T=[").append(System.currentTimeMillis() - current_time).append("]").toString());
			return -1;
		}

		logSys.debug("DLV U=[%s] K=[%s] DA=[%s] T=[%s]", new Object[] { id, data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), Long.valueOf(net.getLastUsedTime() - current_time) });

		return (int) (net.getLastUsedTime() - current_time);
	}
	
	/**
	 * Accepts only a "d" or "D" reply; any other reply, including null, is logged and returns -1.
	 * Code 1000 marks success. 4104 marks retry and pauses 5 seconds. 5201 writes only the result
	 * through the not-to-finish query. Every other code marks failure and stores the mapped code.
	 * Returns -1 when the decisive update is negative, otherwise the elapsed milliseconds.
	 */
	public int processDeliverAckLGUMMS(LGUMMSPacket net, String id, HashMap < String, String > db_data) {
		int n_res = -1;
		long current_time = System.currentTimeMillis();
		String s_res = net.waitMessage();

		if (("d".equals(s_res)) || ("D".equals(s_res))) {
			if (ConfigInfo.MMS_SECURE_AUTH > 0) {
				// With secure auth the reply content is decrypted with the session key set in
				// connectLGUMMS. A decrypt failure is only logged, and the code is still read
				// afterwards.
				n_res = net.decryptContent();
				if (n_res < 0) {
					logSys.debug("can't decrypt RAK content. err=[%s]", new Object[] { net.getErrMsg() });
				}
			}

			// The numeric code from Util.atoi drives the switch, and its decimal text is what the
			// code mapper receives.
			int n_code = Util.atoi(net.getString(LGUMMSField.Code));
			String code = new StringBuilder(String.valueOf(n_code)).toString();
			String msgkey = net.getString(LGUMMSField.MsgSeq);
			String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");

			switch (n_code) {
			case 1000:
				n_res = updateResultOnSubmitReq(new String[] { "0", msgkey, id, "LGU" }, (String)db_data.get("TNAME"), UPDATE_SUBMIT_TYPE.SUCCESS);
				if (n_res == 0) {
					logSys.debug("can't update status after sending. U[%s] K=[%s] DA=[%s]", new Object[] { id, msgkey, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, (String)db_data.get(MMSDBField.PHONE)) });
				}

				break;
			case 4104:
				n_res = updateResultOnSubmitReq(new String[] { "0", msgkey, id, "LGU" }, (String)db_data.get("TNAME"), UPDATE_SUBMIT_TYPE.RETRY);
				logSys.debug("insufficeint count U=[%s%s] K=[%s] DA=[%s] R=[%s]", new Object[] { id, msgkey, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, (String)db_data.get(MMSDBField.PHONE)), code });
				Util.sleep(5000L);
				break;
			case 5201:
				// 5201 skips the submit update and writes only the result through the
				// not-to-finish query, so the row's submit state is left as it was.
				n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert("LGU", code), Timex.toFormat14(), telco, msgkey }, (String)db_data.get("TNAME"), UPDATE_RESULT_TYPE.NOT_TO_FINISH);
				break;
			default:
				n_res = updateResultOnSubmitReq(new String[] { "0", msgkey, id, "LGU" }, (String)db_data.get("TNAME"), UPDATE_SUBMIT_TYPE.FAIL);
				n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert("LGU", code), Timex.toFormat14(), telco, msgkey }, (String)db_data.get("TNAME"), UPDATE_RESULT_TYPE.NORMAL);
			}
			if (n_res < 0) {
				return -1;
			}

			logSys.debug("DAK U=[%s] K=[%s] DA=[%s] R=[%s] NT=[%s] DBT=[%s]", new Object[] { id, msgkey, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, (String)db_data.get(MMSDBField.PHONE)), code, Long.valueOf(net.getLastUsedTime() - current_time), Long.valueOf(this.mDBLogic.getElapseTime()) });

			return (int) (net.getLastUsedTime() - current_time);
		}
		this.logSys.debug("can't receive SubmitRes. U=[%s] s_res=[%s] err=[%s] T=[%s]", new Object[] { id, s_res, net.getErrMsg(), String.valueOf(System.currentTimeMillis() - current_time) });

		return -1;
	}

	/**
	 * Prints the connection banner and tries every session that has both an id and a password;
	 * others are skipped silently. With IS_AGENT_USE_JS, every session goes through
	 * CheckupJSConnection whatever its class id; otherwise the module name picks the SMS or MMS
	 * dispatcher. Returns the result of the last session tried, or -1 if none was tried.
	 */
	private int CheckupConnection(String module_name) {
		int n_res = -1;

		System.out.println("###############################################################################");
		System.out.println("#                                                                             #");
		System.out.println(new StringBuilder("#                          ").append(this.mModuleName.toUpperCase()).append(" Connection Information                         #").toString());
		System.out.println("#                                                                             #");
		System.out.println("###############################################################################");
		System.out.println("#                                                                             #");

		if (this.mHtSession != null) {
			Enumeration<String> keys = mHtSession.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();

				SessionBean session = (SessionBean)this.mHtSession.get(key);
				if ((session.getId() != null) && (session.getNPwd() != null)) {
					if (ConfigInfo.IS_AGENT_USE_JS) {
						n_res = CheckupJSConnection(session, module_name);
						// Details are printed only for -1; the -2 and -30 results from some
						// handshakes print just their own error message.
						if (n_res == -1) {
							System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "ClassId", session.getClassId(), "#" }));
							System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "IP", session.getIp(), "#" }));
							System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "Port", session.getPort(), "#" }));
							System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "ID", session.getId(), "#" }));
							System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "PW", getPrintPassword(session.getNPwd()), "#" }));
							System.out.println("#                                                                             #");
							System.out.println("#-----------------------------------------------------------------------------#");
						}
					}
					else {
						if ("sms".equals(module_name))
							n_res = CheckupSMSConnection(session, module_name);
						if ("mms".equals(module_name))
							n_res = CheckupMMSConnection(session, module_name);
					}
				}
			}
		} else {
			this.logSys.debug("don't read session.xml.", new Object[0]);
		}

		return n_res;
	}

	/**
	 * Opens a YPacket to the session address, sends request "2010" with id, password, session type
	 * "SEND", service type and client info, and requires reply "2011" with RS_RSLT "1000". On
	 * success the packet is stored in both tables under class id plus user id, and the elapsed
	 * milliseconds are returned; every failure returns -1.
	 */
	public int CheckupJSConnection(SessionBean session, String module_name) {
		YPacket net = new YPacket(session.getIp(), Util.atoi(session.getPort()));
		net.close();
		if (!net.makeSocket()) {
			printErrorMessage(new StringBuilder("can't make socket. err=").append(net.getErrMsg()).toString());

			return -1;
		}

		Map < String, String > net_data = new HashMap();
		net_data.put(LMC.COM_ID, session.getId());
		net_data.put(LMC.COM_PW, session.getNPwd());
		net_data.put("SESSION_TYPE", "SEND");
		net_data.put("SERVICE_TYPE", module_name);
		net_data.put("CLIENT_INFO", ConfigInfo.APP_INFO);

		long cur_time = System.currentTimeMillis();
		if (net.Send("2010", net_data) < 0) {
			printErrorMessage(new StringBuilder("can't connect to LGU+ ").append(module_name).append(" Server with=[").append(session).append("]. err=[").append(net.getErrMsg()).append("]").toString());
			return -1;
		}

		String s_res = net.waitMessage();
		if (!"2011".equals(s_res)) {
			printErrorMessage(new StringBuilder("can't connect to LGU+ ").append(module_name).append(" Server with=[").append(session).append("]. err=[").append(net.getErrMsg()).append("]").toString());
			return -1;
		}
		String code = net.getString(LMC.RS_RSLT);
		if (!code.equals("1000")) {
			printErrorMessage(new StringBuilder("can't auth to LGU+ ").append(module_name).append(" Server with=[").append(session).append("]. code=[").append(code).append("] err=[").append(net.getString(LMC.RS_DESC)).append("]").toString());
			return -1;
		}

		System.out.println(String.format("#    %-17s is successfully connected to LGU+ %s Server %20s", new Object[] { "ClassId", new StringBuilder("[").append(session.getId()).append("]").toString(), module_name, "#" }));

		((Hashtable) this.mHtNet).put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), net);
		this.mHtConnectionSession.put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), session);

		return (int) (net.getLastUsedTime() - cur_time);
	}

	/**
	 * Chooses the SMS handshake by exact class id: "LGU", "SKN", "Xroshot" or "ARREOV3". An
	 * unknown id prints a notice and leaves -1, which also prints the session details with a
	 * masked password.
	 */
	private int CheckupSMSConnection(SessionBean session, String module_name) {
		int n_res = -1;

		if ("LGU".equals(session.getClassId()))
			n_res = connectLGUSMS(session);
		else if ("SKN".equals(session.getClassId()))
			n_res = connectSKNSMS(session);
		else if ("Xroshot".equals(session.getClassId()))
			n_res = connectXroshot(session, module_name);
		else if ("ARREOV3".equals(session.getClassId()))
			n_res = connectArreoV3SMS(session);
		else {
			System.out.println(new StringBuilder("Unknown classid ").append(session.getClassId()).toString());
		}
		if (n_res == -1) {
			System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "ClassId", session.getClassId(), "#" }));
			System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "IP", session.getIp(), "#" }));
			System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "Port", session.getPort(), "#" }));
			System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "ID", session.getId(), "#" }));
			System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "PW", getPrintPassword(session.getNPwd()), "#" }));
			System.out.println("#                                                                             #");
			System.out.println("#-----------------------------------------------------------------------------#");
		}

		return n_res;
	}

	/**
	 * Chooses the MMS handshake by exact class id: "LGU", "LGU2", "SKN", "Xroshot" or "ARREO". As
	 * in the SMS dispatcher, only a -1 result prints the session details.
	 */
	private int CheckupMMSConnection(SessionBean session, String module_name) {
		int n_res = -1;

		if ("LGU".equals(session.getClassId()))
			n_res = connectLGUMMS(session);
		else if ("LGU2".equals(session.getClassId()))
			n_res = connectLGU2MMS(session);
		else if ("SKN".equals(session.getClassId()))
			n_res = connectSKNMMS(session);
		else if ("Xroshot".equals(session.getClassId()))
			n_res = connectXroshot(session, module_name);
		else if ("ARREO".equals(session.getClassId()))
			n_res = connectArreoMMS(session);
		else {
			System.out.println(new StringBuilder("Unknown classid ").append(session.getClassId()).toString());
		}
		if (n_res == -1) {
			System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "ClassId", session.getClassId(), "#" }));
			System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "IP", session.getIp(), "#" }));
			System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "Port", session.getPort(), "#" }));
			System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "ID", session.getId(), "#" }));
			System.out.println(String.format("#    * %-9s : %-15s %44s", new Object[] { "PW", getPrintPassword(session.getNPwd()), "#" }));
			System.out.println("#                                                                             #");
			System.out.println("#-----------------------------------------------------------------------------#");
		}

		return n_res;
	}
	
	/**
	 * Runs two request/reply exchanges on a YPacket2: an empty "1010" that must be answered by
	 * "1011", then a "1020" bind that must be answered by "1021" with CODE "0". Each failure
	 * records a reconnection status string. It returns -1 for send or socket errors, -2 for a
	 * wrong reply type and -30 for a rejected bind. The returned time runs from before the first
	 * request to the packet's last-used time.
	 */
	private int connectLGU2MMS(SessionBean session)
	{
		YPacket2 mNet = null;
		mNet = new YPacket2(session.getIp(), Util.atoi(session.getPort()));

		if (!mNet.makeSocket()) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			printErrorMessage(new StringBuilder("[MV-2001]can't make socket. err=[").append(mNet.getErrMsg()).append("]").toString());
			
			return -1;
		}
		long cur_time = System.currentTimeMillis();
		HashMap<String, String> net_data = new HashMap();
		net_data.clear();

		long current_time = System.currentTimeMillis();

		if (mNet.send("1010", net_data) < 0) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");
			printErrorMessage(new StringBuilder("[MV-2001]can't connect to LGU+ MMS Server with=[").append(session).append("]. err=[").append(mNet.getErrMsg()).append("]").toString());
			
			return -1;
		}

		String s_res = mNet.waitMessage();
		if (!"1011".equals(s_res)) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			printErrorMessage(new StringBuilder("[MV-2001]can't connect to LGU+ MMS Server with=[").append(session).append("]. err=[no service ack. res=[").append(s_res).append("] err=[").append(mNet.getErrMsg()).append("]]").toString());
			
			return -2;
		}

		String pwd = session.getNPwd();
		// The challenge CODE must be read from the "1011" reply now, before the bind reply
		// replaces the packet's last message. With secure auth off, the plain password is sent.
		if (ConfigInfo.MMS_SECURE_AUTH > 0) {
			pwd = this.mSessionEncrypt.getPwd(ConfigInfo.MMS_SECURE_AUTH, mNet.getInt(LGUMMSField2.CODE), session.getNPwd());
		}

		net_data.clear();
		net_data.put(LGUMMSField2.SESSION_TYPE, "S");
		net_data.put(LGUMMSField2.USER_ID, session.getId());
		net_data.put(LGUMMSField2.USER_PWD, pwd);
		// AUTH and CIPHER are sent as the decimal text of MMS_SECURE_AUTH and
		// BIND_ENCRYPTION_TYPE.
		net_data.put(LGUMMSField2.AUTH, new StringBuilder(String.valueOf(ConfigInfo.MMS_SECURE_AUTH)).toString());
		net_data.put(LGUMMSField2.CIPHER, new StringBuilder(String.valueOf(ConfigInfo.BIND_ENCRYPTION_TYPE)).toString());
		net_data.put(LGUMMSField2.VERSION, ConfigInfo.APP_INFO);

		current_time = System.currentTimeMillis();
		if (mNet.send("1020", net_data) < 0) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			printErrorMessage(new StringBuilder("[JMM-2001]can't connect to LGU+ MMS Server with=[").append(session).append("]. err=[").append(mNet.getErrMsg()).append("]").toString());
			return -1;
		}
		s_res = mNet.waitMessage();
		if (!"1021".equals(s_res)) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			printErrorMessage(new StringBuilder("[MV-2001]can't connect to LGU+ MMS Server with=[").append(session).append("]. err=[no bind response. res=[").append(s_res).append("] err=[").append(mNet.getErrMsg()).append("]]").toString());
			return -2;
		}

		String code = mNet.getString(LGUMMSField2.CODE);
		if (!"0".equals(code)) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_AUTH_FAIL");
			printErrorMessage(new StringBuilder("[MV-2001]can't auth to LGU+ MMS Server with=[").append(session).append("]. code=[").append(code).append("] desc=[").append(ResourceManager.getResultDescriptor(this.mModuleName).getDescription(s_res, code)).append("]").toString());
			return -30;
		}

		if (ConfigInfo.MMS_SECURE_AUTH > 0);
		System.out.println(String.format("#    %-67s %6s", new Object[] { new StringBuilder("[").append(session.getId()).append("] is successfully connected to LGU+ MMS Server").toString(), "#" }));

		((Hashtable) this.mHtNet).put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), mNet);
		this.mHtConnectionSession.put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), session);

		return (int) (mNet.getLastUsedTime() - cur_time);
	}

	/**
	 * The secure path sends ServiceReq, expects "J", and hashes the password with the Code from
	 * that reply. It then binds, expects "B" with Code "0", and recovers the session key. The
	 * plain path binds with auth "0" and expects a lower-case "b" with Code "0". Both store the
	 * packet under class id plus user id on success.
	 */
	private int connectLGUMMS(SessionBean session)
	{
		LGUMMSPacket net = new LGUMMSPacket(session.getIp(), Util.atoi(session.getPort()));
		net.close();
		if (!net.makeSocket()) {
			System.out.println("can't make socket to LGU+ MMS Server.");
			return -1;
		}

		long cur_time = System.currentTimeMillis();

		if (ConfigInfo.MMS_SECURE_AUTH > 0) {
			if (!net.ServiceReq()) {
				ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");
				printErrorMessage(new StringBuilder("can't connect to LGU+ MMS Server with=[").append(session).append("]. err=[").append(net.getErrMsg()).append("]").toString());
				
				return -1;
			}

			String s_res = net.waitMessage();
			if (!"J".equals(s_res)) {
				printErrorMessage(new StringBuilder("can't connect to LGU+ MMS Server with=[").append(session).append("]. err=[no service ack. res=[").append(s_res).append("] err=[").append(net.getErrMsg()).append("]").toString());
				
				return -2;
			}

			// The Code read here is the challenge from the "J" reply and has to be taken before
			// the bind reply arrives.
			String hashPwd = this.mSessionEncrypt.getPwd(ConfigInfo.MMS_SECURE_AUTH, net.getInt(LGUMMSField.Code), session.getNPwd());

			if (!net.BindReq("S", session.getId(), hashPwd, new StringBuilder(String.valueOf(ConfigInfo.MMS_SECURE_AUTH)).toString(), new StringBuilder(String.valueOf(ConfigInfo.BIND_ENCRYPTION_TYPE)).toString(), "MMS Connection Test")) {
				printErrorMessage(new StringBuilder("can't connect to LGU+ MMS Server with=[").append(session).append("]. err=[").append(net.getErrMsg()).append("]").toString());
				return -1;
			}

			s_res = net.waitMessage();
			if (!"B".equals(s_res)) {
				printErrorMessage(new StringBuilder("can't connect to LGU+ MMS Server with=[").append(session).append("]. res=[").append(s_res).append("] ").append("err=[").append(net.getErrMsg()).append("]").toString());
				
				return -2;
			}

			String code = net.getString(LGUMMSField.Code);
			if (!"0".equals(code)) {
				printErrorMessage(new StringBuilder("can't auth to LGU+ MMS Server with=[").append(session).append("]. ").append("code=[").append(net.getString(LGUMMSField.Code)).append("] ").append("err=[").append(this.mMMSResultDescriptor.getDescription(s_res, net.getString(LGUMMSField.Code))).append("]").toString());
				
				return -30;
			}

			// The private key is looked up per user at <HOME_DIR>/conf/<module>/pem/<id>.pem.
			String privateKeyFile = new StringBuilder(String.valueOf(ConfigInfo.HOME_DIR)).append("/conf/").append(this.mModuleName).append("/pem/").append(session.getId()).append(".pem").toString();

			byte[] stream = net.getReadStream();
			byte[] encryptedKey = new byte[128];
			// The encrypted key is the 128 bytes starting at offset 12 of the raw bind reply. The
			// stream must be at least 140 bytes long, or System.arraycopy throws
			// IndexOutOfBoundsException.
			System.arraycopy(stream, 12, encryptedKey, 0, 128);

			this.mSessionKey = this.mSessionEncrypt.getSessionKey(privateKeyFile, encryptedKey);
			if (this.mSessionKey == null) {
				printErrorMessage(new StringBuilder("fail to get session key. E=[").append(net.getErrMsg()).append("]").toString());
				return -1;
			}

			// The recovered key is installed on this packet, and processDeliverAckLGUMMS later
			// calls decryptContent on the same packet.
			int n_res = net.setSessionKey(this.mSessionKey);
			if (n_res < 0) {
				printErrorMessage(new StringBuilder("fail to get session key. E=[").append(net.getErrMsg()).append("]").toString());
				return n_res;
			}

			System.out.println(String.format("#    %-67s %6s", new Object[] { new StringBuilder("[").append(session.getId()).append("] is successfully connected to LGU+ MMS Server").toString(), "#" }));
		}
		else
		{
			if (!net.BindReq("S", session.getId(), session.getNPwd(), "0", "MMS Connection Test")) {
				printErrorMessage(new StringBuilder("can't connect to LGU+ MMS Server with=[").append(session).append("]. err=[").append(net.getErrMsg()).append("]").toString());
				return -1;
			}

			String s_res = net.waitMessage();
			if (!"b".equals(s_res)) {
				printErrorMessage(new StringBuilder("can't connect to LGU+ MMS Server with=[").append(session).append("]. res=[").append(s_res).append("] err=[").append(net.getErrMsg()).append("]").toString());
				return -1;
			}

			if (!"0".equals(net.getString(LGUMMSField.Code))) {
				System.out.println(new StringBuilder("can't auth to LGU+ MMS Server with=[").append(session).append("]. ").append("code=[").append(net.getString(LGUMMSField.Code)).append("] ").append("err=[").append(this.mMMSResultDescriptor.getDescription(s_res, net.getString(LGUMMSField.Code))).append("]").toString());
				return -1;
			}

			System.out.println(String.format("#    %-67s %6s", new Object[] { new StringBuilder("[").append(session.getId()).append("] is successfully connected to LGU+ MMS Server").toString(), "#" }));
		}

		((Hashtable) this.mHtNet).put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), net);
		this.mHtConnectionSession.put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), session);

		return (int) (net.getLastUsedTime() - cur_time);
	}

	/**
	 * Authenticates in one Auth call using "SMGP/2.0.5" as the version and "N" for the report-line
	 * flag. A negative result returns -1. On success the packet is stored in both tables, and the
	 * elapsed milliseconds are returned.
	 */
	private int connectSKNMMS(SessionBean session) {
		SKNMMSPacket net = new SKNMMSPacket(session.getIp(), Util.atoi(session.getPort()));
		net.close();
		if (!net.makeSocket()) {
			printErrorMessage("can't make socket to SKN MMS Server.");
			return -1;
		}

		String rVersion = "SMGP/2.0.5";
		String isRptLine = "N";

		long cur_time = System.currentTimeMillis();

		int n_res = net.Auth(session.getId(), session.getNPwd(), isRptLine, rVersion);

		if (n_res < 0) {
			printErrorMessage(new StringBuilder("can't connect to SKN MMS Server with=[").append(session).append("]. err=[").append(net.getErrMsg()).append("]").toString());
			return -1;
		}

		System.out.println(new StringBuilder("[").append(session.getId()).append("] is successfully connected to SKN MMS Server").toString());

		this.mHtNet.put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), net);
		this.mHtConnectionSession.put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), session);
		return (int) (net.getLastUsedTime() - cur_time);
	}

	/**
	 * Secure level 1 uses packet types 28/20 and level 2 uses 38/30. Either service reply (29 or
	 * 39) and either bind reply (21 or 31) is accepted, followed by RESULT 0. The plain path sends
	 * type 10 and needs reply 11 with RESULT 0. Every failure returns -1; success stores the
	 * packet in both tables and returns the elapsed milliseconds.
	 */
	private int connectLGUSMS(SessionBean session) {
		LGUSMSPacket net = new LGUSMSPacket(session.getIp(), Util.atoi(session.getPort()));
		net.close();
		if (!net.makeSocket()) {
			printErrorMessage("can't make socket to LGU+ SMS Server.");
			return -1;
		}

		long cur_time = System.currentTimeMillis();
		Map < String, String > net_data = new HashMap();
		boolean b_res;
		if (ConfigInfo.SMS_SECURE_AUTH > 0) {
			int header_type = 28;
			if (ConfigInfo.SMS_SECURE_AUTH == 2) {
				header_type = 38;
			}

			b_res = net.send(header_type, net_data);
			if (!b_res) {
				printErrorMessage(new StringBuilder("can't connect to LGU+ SMS Server with=[").append(session).append("]. err=[").append(net.getErrMsg()).append("]").toString());
				return -1;
			}

			int n_res = net.waitMessage();
			if ((29 != n_res) && (39 != n_res)) {
				printErrorMessage(new StringBuilder("can't connect to LGU+ SMS Server with=[").append(session).append("]. err=[no service ack. res=[").append(n_res).append("] err=[").append(net.getErrMsg()).append("]").toString());
				
				return -1;
			}

			// The hash level passed is 1 for both secure levels, and the challenge is the RESULT
			// field of the service reply read just before.
			String hashPwd = this.mSessionEncrypt.getPwd(1, net.getInt(LGUSMS.RESULT), session.getNPwd());

			net_data.clear();
			net_data.put(LGUSMS.ID, session.getId());
			net_data.put(LGUSMS.PWD, hashPwd);
			net_data.put(LGUSMS.LINE_TYPE, "S");
			net_data.put(LGUSMS.VERSION, "SMS Connection Test");
			net_data.put(LGUSMS.AUTH, "1");
			// CIPHER carries BIND_ENCRYPTION_TYPE as decimal text, while AUTH is fixed at "1"
			// whatever the secure level.
			net_data.put(LGUSMS.CIPHER, new StringBuilder(String.valueOf(ConfigInfo.BIND_ENCRYPTION_TYPE)).toString());

			header_type = 20;
			if (ConfigInfo.SMS_SECURE_AUTH == 2) {
				header_type = 30;
			}

			b_res = net.send(header_type, net_data);
			if (!b_res) {
				printErrorMessage(new StringBuilder("can't bind to LGU+ SMS Server with=[").append(session).append("]. err=[").append(net.getErrMsg()).append("]").toString());
				
				return -1;
			}

			n_res = net.waitMessage();
			if ((21 != n_res) && (31 != n_res)) {
				printErrorMessage(new StringBuilder("can't connect to LGU+ SMS Server with=[").append(session).append("]. err=[no bind ack. res=[").append(n_res).append("] err=[").append(net.getErrMsg()).append("]").toString());
			
				return -1;
			}

			int code = net.getInt(LGUSMS.RESULT);
			if (code != 0) {
				ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_AUTH_FAIL");
				printErrorMessage(new StringBuilder("can't auth to LGU+ SMS Server with=[").append(session).append("]. code=[").append(code).append("]").toString());
				return -1;
			}

			String privateKeyFile = new StringBuilder(String.valueOf(ConfigInfo.HOME_DIR)).append("/conf/").append(this.mModuleName).append("/pem/").append(session.getId()).append(".pem").toString();

			byte[] stream = net.getReadStream();
			byte[] encryptedKey = new byte[128];
			// The key starts at byte 44 for level 2 and byte 28 for level 1. The stream needs 128
			// bytes beyond that offset, or System.arraycopy throws.
			if (ConfigInfo.SMS_SECURE_AUTH == 2) {
				System.arraycopy(stream, 44, encryptedKey, 0, 128);
			} else if (ConfigInfo.SMS_SECURE_AUTH == 1) {
				System.arraycopy(stream, 28, encryptedKey, 0, 128);
			}
			this.mSessionKey = this.mSessionEncrypt.getSessionKey(privateKeyFile, encryptedKey);
			if (this.mSessionKey == null) {
				printErrorMessage(new StringBuilder("fail to get session key. E=[").append(net.getErrMsg()).append("]").toString());
				return -1;
			}

			if (ConfigInfo.SMS_SECURE_AUTH == 2) {
				System.out.println(String.format("#    %-67s %6s", new Object[] { new StringBuilder("[").append(session.getId()).append("] is successfully connected to LGU+ SMS Server").toString(), "#" }));
			}
			else if (ConfigInfo.SMS_SECURE_AUTH == 1) {
				System.out.println(String.format("#    %-67s %6s", new Object[] { new StringBuilder("[").append(session.getId()).append("] is successfully connected to LGU+ SMS Server").toString(), "#" }));
			}

		}
		else
		{
			net_data.put(LGUSMS.ID, session.getId());
			net_data.put(LGUSMS.PWD, session.getNPwd());
			// The plain bind sends the current time in milliseconds as its TID.
			net_data.put(LGUSMS.TID, new StringBuilder(String.valueOf(System.currentTimeMillis())).toString());
			net_data.put(LGUSMS.LINE_TYPE, "S");
			net_data.put(LGUSMS.VERSION, "SMS Connection Test");
			b_res = net.send(10, net_data);

			if (!b_res) {
				System.out.println(new StringBuilder("can't connect to LGU+ SMS Server with=[").append(session).append("]. err=[").append(net.getErrMsg()).append("]").toString());
				return -1;
			}

			int n_res = net.waitMessage();
			if (11 != n_res) {
				printErrorMessage(new StringBuilder("can't connect to LGU+ SMS Server with=[").append(session).append("]. err=[").append(net.getErrMsg()).append("]").toString());
		
				return -1;
			}

			int code = net.getInt(LGUSMS.RESULT);
			if (code != 0) {
				printErrorMessage(new StringBuilder("can't auth to LGU+ SMS Server with=[").append(session).append("]. code=[").append(code).append("]").toString());
				return -1;
			}

			System.out.println(String.format("#    %-67s %6s", new Object[] { new StringBuilder("[").append(session.getId()).append("] is successfully connected to LGU+ SMS Server").toString(), "#" }));
		}

		((Hashtable) this.mHtNet).put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), net);
		this.mHtConnectionSession.put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), session);

		return (int) (net.getLastUsedTime() - cur_time);
	}

	/**
	 * Same Auth handshake as connectSKNMMS, over an SKNSMSPacket: version "SMGP/2.0.5",
	 * report-line flag "N". Failure returns -1; success stores the packet in both tables and
	 * returns the elapsed milliseconds.
	 */
	private int connectSKNSMS(SessionBean session) {
		SKNSMSPacket net = new SKNSMSPacket(session.getIp(), Util.atoi(session.getPort()));
		net.close();
		if (!net.makeSocket()) {
			printErrorMessage("can't make socket to SKN SMS Server.");
			return -1;
		}

		long cur_time = System.currentTimeMillis();

		String rVersion = "SMGP/2.0.5";
		String isRptLine = "N";

		int n_res = net.Auth(session.getId(), session.getNPwd(), isRptLine, rVersion);

		if (n_res < 0) {
			printErrorMessage(new StringBuilder("can't connect to SKN SMS Server with=[").append(session).append("]. err=[").append(net.getErrMsg()).append("]").toString());
			return -1;
		}

		System.out.println(new StringBuilder("[").append(session.getId()).append("] is successfully connected to SKN SMS Server").toString());

		this.mHtNet.put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), net);
		this.mHtConnectionSession.put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), session);
		return (int) (net.getLastUsedTime() - cur_time);
	}

	/**
	 * Opens the socket with makeSocket(0) and binds with the user id passed both as id and as the
	 * third argument. It requires reply "31" and Code "1000", returning -1, -2 or -30 for socket,
	 * reply-type and auth failures. On success it prints and returns the elapsed milliseconds.
	 */
	private int connectArreoMMS(SessionBean session) {
		ARREOMMSPacket net = new ARREOMMSPacket(session.getIp(), Util.atoi(session.getPort()));
		net.close();
		if (!net.makeSocket(0)) {
			printErrorMessage(new StringBuilder("[MV-2001]can't make socket. err=").append(net.getErrMsg()).toString());
			return -1;
		}

		long cur_time = System.currentTimeMillis();

		if (!net.BindReq(session.getId(), session.getNPwd(), session.getId())) {
			printErrorMessage(new StringBuilder("[MV-2001]can't connect to ARREO MMS Server with=[").append(session).append("]. err=[").append(net.getErrMsg()).append("]").toString());
			return -1;
		}

		String s_res = net.waitMessage();
		if (!"31".equals(s_res)) {
			printErrorMessage(new StringBuilder("[MV-2001]can't connect to ARREO MMS Server with=[").append(session).append("]. err=").append("no bind response. res=[").append(s_res).append("] err=[").append(net.getErrMsg()).append("]").toString());
			
			return -2;
		}

		if (!"1000".equals(net.getString(ARREOMMSField.Code))) {
			printErrorMessage(new StringBuilder("[MV-2001]can't auth to ARREO MMS Server with=[").append(session).append("]. ").append("code=[").append(net.getString(ARREOMMSField.Code)).append("] ").append("desc=[").append(ResourceManager.getResultDescriptor(this.mModuleName).getDescription(s_res, net.getString(ARREOMMSField.Code))).append("]").toString());
			return -30;
		}

		System.out.println(new StringBuilder("MMS").append(getClass().getSimpleName())
				.append("=[").append(session).append("] is connected to ARREO MMS Server").toString());

		return (int) (net.getLastUsedTime() - cur_time);
	}

	/**
	 * Needs a certificate file at <HOME_DIR>/conf/<module>/pem/<id>.cert. A random 128-character
	 * window of the file is handed to the client, and its start position is sent again in the
	 * login. The sequence is: recommend an address when the session has no IP, connect with a 5000
	 * ms timeout, request auth, read the server Time, log in, read the login reply, and require
	 * Result "0".
	 */
	private int connectXroshot(SessionBean session, String module_name) {
		AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());
		int certkeyPosition = 0;

		String cert_file = new StringBuilder(String.valueOf(ConfigInfo.HOME_DIR)).append("/conf/").append(module_name).append("/pem/").append(session.getId()).append(".cert").toString();

		if (Filex.isFile(cert_file)) {
			String certkey = Filex.getText(cert_file);
			// nextInt needs a positive bound, so the certificate text must be longer than 128
			// characters. A 300-character file gives a start from 0 to 171 and a window [start,
			// start + 128).
			certkeyPosition = new Random().nextInt(certkey.length() - 128);
			this.mMas = new XroshotPacket(session.getId(), session.getNPwd(), session.getId(), certkey.substring(certkeyPosition, certkeyPosition + 128), mLogSys);

			if ((ConfigInfo.XROSHOT_MAS_URL == null) || (ConfigInfo.XROSHOT_MAS_URL.length() < 1)) {
				printErrorMessage("[CU-3002]Xroshot.mas.url is invalid.");
				return -1;
			}

			HashMap<String, String> params = this.mMas.recommend(ConfigInfo.XROSHOT_MAS_URL);
			// The recommended address is used only when the session has no IP of its own; a
			// non-numeric or missing "Port" makes Integer.parseInt throw.
			if ((params != null) && ((session.getIp() == null) || (session.getIp().length() == 0))) {
				session.setIp((String)params.get("Address"));
				session.setPort(Integer.parseInt((String)params.get("Port")));
			}

			long cur_time = System.currentTimeMillis();
			int n_res = this.mMas.connect(session.getIp(), Util.atoi(session.getPort()), 5000);
			if (n_res < 0) {
				printErrorMessage(new StringBuilder("can't make socket to Xroshot Service Server. E=").append(this.mMas.getErrMsg()).toString());
				return -1;
			}

			n_res = this.mMas.reqAuth();
			if (n_res < 0) {
				printErrorMessage(new StringBuilder("can't auth to Xroshot Service Server. E=").append(this.mMas.getErrMsg()).toString());
				return -1;
			}
			n_res = this.mMas.nextMsg();
			if (n_res < 0) {
				printErrorMessage(new StringBuilder("can't receive time to Xroshot Service Server. E=").append(this.mMas.getErrMsg()).toString());
				return -1;
			}

			// The login is built from the Time element of the previous reply and the same window
			// position that chose the certificate slice.
			n_res = this.mMas.reqLogin(this.mMas.lastElement().getChildText("Time"), certkeyPosition);
			if (n_res < 0) {
				printErrorMessage(new StringBuilder("can't login to Xroshot Service Server. E=").append(this.mMas.getErrMsg()).toString());
				return -1;
			}
			n_res = this.mMas.nextMsg();
			if (n_res < 0) {
				printErrorMessage(new StringBuilder("can't receive login to Xroshot Service Server. E=").append(this.mMas.getErrMsg()).toString());
				return -1;
			}

			String.format("login information to Xroshot R=[%s] SID=[%s] T=[%s].", new Object[] { this.mMas.lastElement().getChildText("Result"), this.mMas.lastElement().getChildText("SessionID"), this.mMas.lastElement().getChildText("SendLimitPerSecond") });

			if (!this.mMas.lastElement().getChildText("Result").equals("0")) {
				printErrorMessage(new StringBuilder("can't login to Xroshot Service Server. E=").append(this.mMas.getErrMsg()).toString());
				return -1;
			}

			System.out.println(new StringBuilder("[").append(session.getId()).append("] is successfully connected to Xroshot Service Server").toString());

			// Only mHtConnectionSession gets the entry; the client itself stays in mMas, which is
			// why disconnect treats "Xroshot" keys separately.
			this.mHtConnectionSession.put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), session);
			return (int) (cur_time - this.mMas.getLastUsedTime());
		}
		printErrorMessage("Unknown cert file!");

		return -1;
	}

	/**
	 * Asks the shared INF client for server information using the session's credentials and
	 * addresses. It then connects to the first receive server in that list, binds, and requires
	 * reply "AGTRCONA" (any case) with result "SUCC". Failures set a reconnection status and
	 * return -1; success stores the packet in both tables and returns the elapsed milliseconds.
	 */
	private int connectArreoV3SMS(SessionBean session) {
		ArreoV3Packet net = new ArreoV3Packet(null);

		ArreoV3INFClient arreoINFClient = ArreoV3INFClient.getInstance(null);
		arreoINFClient.initServerInfo(session.getId(), session.getNPwd(), session.getIp(), Util.atoi(session.getPort()), session.getArreoRcv(), session.getArreoRpt());
		ServerInfo serverInfo = arreoINFClient.getServerInfo(session.getNPwd());
		if (serverInfo == null) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			printErrorMessage(new StringBuilder("[SV-2001]can't connet to Arreo SMS INF-Server with=[").append(session).append("]. err=[").append(net.getErrMsg()).append("]").toString());
			return -1;
		}
		System.out.println(new StringBuilder("[").append(session).append("] is connect to Arreo SMS INF-Server.").toString());

		ArrayList<String> rcvList = serverInfo.getRcvServerStr();
		// The first receive-server string is split on ":". The first token is skipped, the second
		// is the host and the third the port: "name:hostA:9000" connects to hostA on port 9000. An
		// empty list or fewer than three tokens throws.
		String rcvStr = (String)rcvList.get(0);
		StringTokenizer st = new StringTokenizer(rcvStr, ":");
		st.nextToken();
		String ip = st.nextToken();
		String port = st.nextToken();
		net.setHostIP(ip);
		net.setHostPort(Integer.parseInt(port));

		if (!net.makeSocket(0)) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			printErrorMessage(new StringBuilder("[SV-2001]can't make socket to Arreo SMS RCV-Server with=[").append(net.getHostIP()).append(":").append(net.getHostPort()).append("]. err=[").append(net.getErrMsg()).append("]").toString());
			return -1;
		}

		long cur_time = System.currentTimeMillis();

		boolean b_res = net.sendBindReq(session.getId(), session.getNPwd());
		if (!b_res) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			printErrorMessage(new StringBuilder("[SV-2001]can't connect to Arreo SMS RCV-Server with=[").append(net.getHostIP()).append(":").append(net.getHostPort()).append("]. err=[").append(net.getErrMsg()).append("]").toString());
			return -1;
		}

		String n_res = net.waitMessage();
		if (!"AGTRCONA".equalsIgnoreCase(n_res)) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			printErrorMessage(new StringBuilder("[SV-2001]can't connect to Arreo SMS RCV-Server with=[").append(net.getHostIP()).append(":").append(net.getHostPort()).append("]. err=[").append(net.getErrMsg()).append("]").toString());
			return -1;
		}

		String result = net.getResult();
		if (!"SUCC".equalsIgnoreCase(result)) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_AUTH_FAIL");
			printErrorMessage(new StringBuilder("[SV-2001]can't auth to Arreo SMS RCV-Server with=[").append(net.getHostIP()).append(":").append(net.getHostPort()).append("]. err=[").append(result).append("]").toString());
			return -1;
		}

		System.out.println(new StringBuilder("[").append(net.getHostIP()).append(":").append(net.getHostPort()).append(" ").append(session.getId()).append("] is connected to Arreo SMS RCV-Server.").toString());

		this.mHtNet.put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), net);
		this.mHtConnectionSession.put(new StringBuilder(String.valueOf(session.getClassId())).append(session.getId()).toString(), session);

		return (int) (net.getLastUsedTime() - cur_time);
	}

	/**
	 * Runs "<module>.select_data_to_send" with the send table name. Returns null only when the
	 * query fails, and prints the row count through the console box when rows are found. An empty
	 * result is returned as an empty list.
	 */
	private List<HashMap< String, String >> select() {

		String query_id = new StringBuilder(String.valueOf(this.mModuleName)).append(".select_data_to_send").toString();
		HashMap < String, String > db_data = new HashMap();
		db_data.put("TNAME", mDBLogic.sendTableName );

		List<HashMap< String, String >> list = (List)mDBLogic.select(query_id, db_data);
		
		if(list == null ) {
			printErrorMessage("select fail. err=[" + mDBLogic.getErrMsg() + "]");
			return null;
		}

		if (list.size() > 0) {
			printErrorMessage(String.format("select data to send. CNT=[%d] T=[%s]", new Object[] { Integer.valueOf(list.size()), Long.valueOf(mDBLogic.getElapseTime()) }));
		}

		return list;
	}
	
	/**
	 * Returns -1 when the DB connection check fails, when phone or msg is null or blank, or when
	 * the insert changes no rows. callback may be null or blank. Only "sms" and "mms" get field
	 * values; any other module inserts with TNAME alone.
	 */
	private int insertMessageToDB( String phone, String callback, String msg ) {
		if( ! mDBLogic.checkConnection()) {
			this.printErrorMessage("db connection failed.");
			return -1;
		}

		if( phone == null || msg == null )  return -1;
		if( phone.trim().equals("") || msg.trim().equals("") )  return -1;
		String query_id = new StringBuilder(String.valueOf(this.mModuleName)).append(".insert_into_send_table").toString();
		HashMap < String, String > db_data = new HashMap();
		
		if( "sms".equals(this.mModuleName)) {
			db_data.put(SMSDBField.TR_PHONE, phone);
			db_data.put(SMSDBField.TR_CALLBACK, callback);
			db_data.put(SMSDBField.TR_MSG, msg);
		}
		else if( "mms".equals(this.mModuleName) ) {
			db_data.put(MMSDBField.PHONE, phone );
			db_data.put(MMSDBField.CALLBACK, callback);
			db_data.put(MMSDBField.MSG, msg);
		}
		
		db_data.put( "TNAME", mDBLogic.sendTableName );
		System.out.println("#                                                                             #");
		System.out.println(String.format("#    %-73s#", "Message DB Insert. phone=[" + phone + "] msg=[" + msg + "]"));

		// update reports the changed row count, so 0 as well as a negative error is treated as a
		// failed insert.
		int n_res = mDBLogic.update( query_id, db_data );
		if( n_res <= 0 )  {
			printErrorMessage("can't DB insert. Qry=[" + query_id + "] Params=[" + db_data + "] Err=[" + mDBLogic.getErrMsg() + "]");
			return -1;
		}

		return 1;
	}
	
	/**
	 * Chooses the query by update type. For FAIL and RETRY it first checks that the SQL exists in
	 * the mapper and returns 0 if not, which callers treat like no matching row. The parameter
	 * layout depends on the module: "sms" takes TR_NUM and TR_ROUTEID; "mms" takes FILE_CNT_REAL,
	 * MSGKEY and ROUTE_ID. Returns the update count; 0 and negative counts are printed.
	 */
	private int updateResultOnSubmitReq(String[] param, String table_name, UPDATE_SUBMIT_TYPE update_type) {
		String query_id = new StringBuilder(String.valueOf(this.mModuleName)).append(".update_on_submitres").toString();
		HashMap < String, String > hm = new HashMap();
		hm.put("TNAME", table_name);
		if (update_type == UPDATE_SUBMIT_TYPE.FAIL) {
			query_id = new StringBuilder(String.valueOf(mModuleName)).append(".update_on_submitres_fail").toString();
			if (mDBLogic.getSql(query_id, hm) == null) {
				printErrorMessage(new StringBuilder("updateResultOnSubmitReq fail D=").append((String)hm.get(mDBLogic.pkName))
						.append(". but query_id:").append(query_id).append(" don't exist in xml.").toString());
				return 0;
			}
		} else if (update_type == UPDATE_SUBMIT_TYPE.RETRY) {
			query_id = new StringBuilder(String.valueOf(mModuleName)).append(".update_on_submitres_to_retry").toString();
			if (mDBLogic.getSql(query_id, hm) == null) {
				printErrorMessage(new StringBuilder("updateResultOnSubmitReq fail D=").append((String)hm.get(mDBLogic.pkName))
						.append(". but query_id:").append(query_id).append(" don't exist in xml.").toString());
				return 0;
			}
		}
		if ("sms".equals(this.mModuleName)) {
			hm.put(SMSDBField.TR_NUM, param[0]);
			hm.put(SMSDBField.TR_ROUTEID, param[1]);
		} else if ("mms".equals(this.mModuleName)) {
			hm.put(MMSDBField.FILE_CNT_REAL, param[0]);
			hm.put(MMSDBField.MSGKEY, param[1]);
			hm.put(MMSDBField.ROUTE_ID, param[2]);
		}
		int n_res = mDBLogic.update(query_id, hm);
		
		if (n_res == 0) {
			printErrorMessage(new StringBuilder("update count is 0. D=").append((String)hm.get(mDBLogic.pkName)).toString());
		}
		else if( n_res < 0 ) {
			printErrorMessage(new StringBuilder("[CU-1003]update fail. ecode=").append(mDBLogic.getErrCode()).append(" err=[%s]").append(mDBLogic.getErrMsg()).toString());
		}

		return n_res;
	}
	
	/**
	 * Expects param as [result code, result date, telco, row key], placed in the module's own
	 * columns: TR_RSLTSTAT, TR_RSLTDATE, TR_NET and TR_NUM for "sms"; RSLT, REPORTDATE, TELCOINFO
	 * and MSGKEY for "mms". Returns the update count; 0 and negative counts are printed.
	 */
	private int updateResult( String[] param, String table_name, UPDATE_RESULT_TYPE update_result_type ) {
		String query_id = new StringBuilder(String.valueOf(mModuleName)).append(".update_result").toString();
		if (update_result_type == UPDATE_RESULT_TYPE.NOT_TO_FINISH) query_id = new StringBuilder(String.valueOf(mModuleName)).append(".update_result_not_to_finish").toString();

		HashMap < String, String > hm = new HashMap();
		
		if( "sms".equals(this.mModuleName )) {
			hm.put(SMSDBField.TR_RSLTSTAT, param[0]);
			hm.put(SMSDBField.TR_RSLTDATE, param[1]);
			hm.put(SMSDBField.TR_NET, param[2]);
			hm.put(SMSDBField.TR_NUM, param[3]);
		}
		else if( "mms".equals(this.mModuleName )) {
			hm.put(MMSDBField.RSLT, param[0]);
			hm.put(MMSDBField.REPORTDATE, param[1]);
			hm.put(MMSDBField.TELCOINFO, param[2]);
			hm.put(MMSDBField.MSGKEY, param[3]);
		}
		
		// TNAME is added after the module fields so every query variant receives the send table
		// name, whatever the module.
		hm.put("TNAME", table_name);

		int n_res = mDBLogic.update(query_id, hm);
		if (n_res == 0) {
			System.out.println(new StringBuilder("update count is 0. Q=").append(query_id).append("P=").append(param).toString());
		}
		else if( n_res < 0 ){
			printErrorMessage(new StringBuilder("[CU-1004]update fail. ecode=").append(mDBLogic.getErrCode()).append(" err=").append(mDBLogic.getErrMsg()).toString());
		}

		return n_res;
	}
}
