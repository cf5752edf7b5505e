/*
 * Sends phone-number requests from a session's send queue over a PIPacket connection and records
 * the server's answers in the database. doNormal pops one record at a time and sends it, then
 * procRcv reads whatever the server returned. mCanSend blocks the next pop until a type 3 response
 * arrives, so only one request is ever in flight. Responses and reports become result rows through
 * updateResult, which writes either directly through DBLogicMyBatis or into file queues for batch
 * updaters. doAbnormal tears both links down and rebuilds the DB session first and the socket
 * second.
 */
package priralio.phoneinfo.module;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.db.field.PIDBField;
import priralio.common.log.AgentLog;
import priralio.common.module.DlvUpdater;
import priralio.common.module.RptUpdater;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.phoneinfo.api.PIField;
import priralio.phoneinfo.api.PIPacket;

import yoyozo.logx.LogPool;
import yoyozo.queue.FileQue;
import yoyozo.queue.Record;
import yoyozo.queue.RecordSchemaMaker;
import yoyozo.route.Counter;
import yoyozo.util.SpeedGun;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class SRClient extends Sender {
	/**
	 * Cleared after a successful send and set again when the type 3 response is handled or the
	 * connection is rebuilt.
	 */
	boolean mCanSend = true;
	long mSubmitTimeout = 0;
	int mSocketTimeout = 0;
	SessionBean mSession = null;
	/**
	 * Shared scratch map. It is reused in turn as the outgoing request, the DB update parameters
	 * and the report ack body, so each user overwrites what the previous one left.
	 */
	Map<String, String> mParams = new HashMap<String, String>();
	PIPacket mNet = null;
	DBLogicMyBatis mDBLogic = null;
	/**
	 * One record encoder reused for every batch push. Its layout comes from the schema file loaded
	 * in the constructor.
	 */
	Record mRecord = null;
	FileQue mDlvQue = null;
	FileQue mRptQue = null;
	SpeedGun sg = new SpeedGun();
	String mClassID = "LGU";

	AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());
	AgentLog mLogModule = new AgentLog();
	
	public SRClient(SessionBean session) {
		// The session supplies the server address, credentials and table sequence. The schema path
		// resolves to HOME_DIR/conf/pi/ad-dbque.schema.
		super(session, 2);
		mSession = session;
		mDBLogic = new DBLogicMyBatis(2);		
		mDlvQue = ResourceManager.getFileQueDB(DlvUpdater.class.getSimpleName(), "pi", 1);
		mRptQue = ResourceManager.getFileQueDB(DlvUpdater.class.getSimpleName(), "pi", 1);
		mRecord = new Record(RecordSchemaMaker.getSchema(ConfigInfo.HOME_DIR+"/conf/"+"pi"+"/"+"ad-dbque.schema"));		
		mNet = new PIPacket(session.getIp(), Util.atoi(session.getPort()));
		mLogModule.setLogger("pi");
		setName("PI"+this.getClass().getSimpleName());
		mLogSys.info("["+"%s"+"]=["+"%s"+"] starts.", getName(), mSession);
		setStatus(888006);
	}

	@Override
	public void run() {
		startStatex();
	}

	/**
	 * Returns true whenever mParams is non-null, whatever its contents.
	 */
	public boolean isSending() {
		if (mParams != null) {
			return true;
		}

		return false;
	}

	@Override
	public void doPreparation() {
		// Converts hours to milliseconds, so 2 hours gives 7,200,000 ms. A value of 0 turns
		// isSubmitTimeout off.
		mSubmitTimeout = ConfigInfo.SUBMIT_TIMEOUT_HOUR * 3600000;
		if (mSubmitTimeout < 0) {
			mLogSys.error("[E-3002]pi.submit_timeout.minute is invalid.");
			setStatus(888002);
			return;
		}

		mSocketTimeout = ConfigInfo.PI_SOCKET_TIMEOUT;
		if (mSocketTimeout < 0) {
			// A negative socket timeout falls back to 5000 ms, which procRcv also uses to decide
			// when to ping.
			mSocketTimeout = 5000;
			mLogSys.warn("[E-3002]pi.socket.timeout is under 0. new timeout value = ["+"%s"+"]", mSocketTimeout);
		}

		setStatus(888001);
	}

	@Override
	public void doNormal() {
		int n_res = 0;

		if (mCanSend == true) {
			// pop is skipped while a request awaits its response, so mParams still holds that
			// request.
			mParams = mSendQue.pop();
		}

		if (mCanSend == true && mParams != null) {
			n_res = this.sendDeliver();
			if (n_res < 0) {
				setStatus(888001);
			}
		}

		// Runs on every pass, even when nothing was sent, so pongs, reports and idle pings are
		// handled here.
		n_res = this.procRcv();
		if (n_res < 0) {
			setStatus(888001);
		}
	}

	int sendDeliver() {
		int n_res = 0;
		String[] data = null;

		data = new String[] {mParams.get(PIDBField.TR_NUM), mParams.get(PIDBField.TR_PHONE)};

		// The phone number is the duplicate key. Case 18 in doNormalDeliver registers numbers, so
		// a number the server reported as a duplicate is answered locally from then on.
		String key_for_dup = data[1];
		
		// 발송 전 중복검사 (bsc동일 메세지)
		if (ResourceManager.getDupChecker("pi", mSession.getTableSeq()).containsKey(key_for_dup) == true) {
			mLogModule.debug("can't send. bsc same message(phone + msg) K=[" + "%s" + "] DUP=[%s]"
					, data[0], key_for_dup);

			// A four-element array marks a DLV update. Here it gets no result date and sendstat
			// "2".
			String[] ss = new String[] {ResourceManager.getCodeMapper("pi").convert(mClassID, "99")
					, null
					, "2" 
					, data[0]};

			n_res = updateResult(ss);
			if (n_res < 0) {
				return n_res;
			}
			return 0;
		}
	
		mParams.put(PIField.TID, "2");
		mParams.put(PIField.ID, mSession.getId());
		mParams.put(PIField.DSTADDR, data[1]);
		mParams.put(PIField.SN, data[0]);
		mParams.put("TNAME", mDBLogic.sendTableName);
		
		long current_time = System.currentTimeMillis();
		// The request carries the DB row fields plus TID, ID, destination and serial number.
		// Message type 2 is the submit.
		boolean b_res = mNet.send(2, convertToHashtable(mParams));
		if (b_res == false) {
			mLogSys.error("[E-2003]can't send. DA=["+"%s"+"] err=["+"%s"+"]"
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER
							, data[1])
					, mNet.getErrMsg());
			
			// 결과 테이블 을 retry로 변경
			n_res = mDBLogic.update("pi.update_on_submitres_to_retry", mParams);
			
			setStatus(888001);
			return -1;
		}	

		// Nothing more is popped until procRcv sees the type 3 response.
		mCanSend = false;
		mLogModule.info("DLV U=[" + "%s" + "] DA=[" + "%s" + "] K=["
				+ "%s" + "] T=[" + "%s" + "]", mSession.getId()
				, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER
						, data[1])
				, data[0], (mNet.getLastUsedTime() - current_time));
		
		return 0;
	}

	int procRcv() {
		long current_time = System.currentTimeMillis();
		// Returns the received message type, or -100 when nothing arrived within the socket
		// timeout.
		int n_res = mNet.waitMessage();

		switch (n_res) {
		case -100: // 수신 없음: DB 연결 확인 및 ping
			if (mParams == null) {
				mParams = new HashMap<String, String>();
			}
			// Clearing here discards the request map, so after an idle wait the next send starts
			// from a fresh pop.
			mParams.clear();

			// The DB connection is only probed after more than 5000 ms without DB activity.
			if (System.currentTimeMillis() - mDBLogic.lastActiveTime() > 5000) {
				if (mDBLogic.checkConnection() == false) {
					mLogSys.error("[E-1001]can't check db connection. err=["+"%s"+"]"
							, mDBLogic.getErrMsg());
					return -1;
				}
			}

			// Pings once the link has been idle longer than the socket timeout minus 2000 ms. With
			// the default 5000 ms, that is after 3000 ms.
			if (System.currentTimeMillis() - mNet.getLastUsedTime() > (mSocketTimeout - 2000)) {
				boolean b_res = mNet.send(100, convertToHashtable(mParams));
				if (b_res == true)
					mLogModule.info("PING T=[RECV] U=[" + "%s" + "]", mSession.getId());
			}
			break;
		case 3: // 발송 완료 처리  SUBMIT_RESP
			// A failed DB update returns -1 here and leaves mCanSend false. doAbnormal resets
			// mCanSend.
			n_res = this.doNormalDeliver();
			if (n_res < 0) {
				return -1;
			}
			mCanSend = true;
			mLogModule.info("DAK U=[" + "%s" + "] DA=[" + "%s"
					+ "] K=[" + "%s" + "] R=["+"%s"+"]"
					, mSession.getId()
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER
							, mNet.getString(PIField.DSTADDR))
					, mNet.getInt(PIField.SN)+"" , mNet.getInt(PIField.RESULT)
					, (mNet.getLastUsedTime() - current_time));
			break;
		case 100:
			mLogModule.info("PONG T[" + "RECV" + "] U=[" + "%s" + "]"
					, mSession.getId());
			break;
		case 6:
		case 4:	// 결과 처리  REPORT = DLV_RESULT_IND
			// Types 4 and 6 are handled alike. doNormalReport always answers with an ack.
			this.doNormalReport();
			break;
		default:
			mLogSys.warn("can't read. n_res=["+"%s"+"] err=["+"%s"+"]", n_res, mNet.getErrMsg());
			// Any other type, including read errors, sends doNormal down the abnormal path.
			return -1;
		}

		return 0;
	}
	
	// Sender 의 추상 메소드: 조회는 doNormal/procRcv 가 한 건씩 처리한다
	public void doNormalService(final Map<String, String> db_data) {}
	/**
	 * These satisfy Sender's abstract methods. The real sending and receiving happen in doNormal
	 * and procRcv.
	 */
	public int checkDeliverAck() { return 0; }
	public int preparation() { return 0; }
	public long getLastUsedTime() { return mNet.getLastUsedTime(); }
	public boolean isConnected() { return mNet.isConnected(); }
	public void close() { mNet.close(); }

	// 변환
	Hashtable<String, String>  convertToHashtable(Map<String, String> mapData) {
		Hashtable<String, String> MapToTable = new Hashtable<String, String>();
				
		try {
			MapToTable.putAll(mapData);			
			return MapToTable;
		} catch (Exception e) {
			mLogSys.warn("can't read data. err=["+"%s"+"]"
					, e.getMessage());			
		}
		return null;
	}

	// 발송 완료 처리
	int doNormalDeliver() {
		// The server's result code picks the status code through the code mapper. Each branch
		// writes a DLV update with sendstat "1" and the current 14-digit time.
		int result = mNet.getInt(PIField.RESULT);
		String dstaddr = mNet.getString(PIField.DSTADDR);
		String tr_num = mNet.getInt(PIField.SN)+"";
		int n_res = 0;

		switch (result) {
		case 0:
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper("pi").convert(mClassID, "00")
					, Timex.toFormat14(), "1", tr_num});
			if (n_res < 0) {
				return -1;
			}
			break;
		case 1:
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper("pi").convert(mClassID, "01")
					, Timex.toFormat14(), "1", tr_num});
			if (n_res < 0) {
				return -1;
			}
			break;
		case 18: // 중복 전송
			// Both the serial number and the destination are registered. sendDeliver checks only
			// the destination.
			ResourceManager.getDupChecker("pi", mSession.getTableSeq()).reg(tr_num);
			ResourceManager.getDupChecker("pi", mSession.getTableSeq()).reg(dstaddr);
			
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper("pi").convert(mClassID, "18")
					, Timex.toFormat14(), "1", tr_num});
			// A zero row count is only logged, and the method goes on as success.
			if (n_res == 0) {
				mLogModule.warn("can't update status after sending. K=[" + "%s" + "]", tr_num);
			}
			if (n_res < 0) {
				return -1;
			}
			break;
			
		case 20:
			mLogModule.info("unknown error U=["+"%s"+"] DA=["+"%s"+"] K=["+"%s"+"] R=["+"%s"+"]"
					, mSession.getId(), RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER
							, dstaddr), tr_num, result);
			
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper("pi").convert(mClassID, "20")
					, Timex.toFormat14(), "1", tr_num});			
			if (n_res < 0) {
				return -1;
			}
			break;
			
		case 22: // 단말번호 오류(존재 하지 않는 번호)
			mLogModule.info("phone number is wrong (not exist)" + " U=["+"%s"+"] DA=["+"%s"+"] K=["+"%s"+"] R=["+"%s"+"]"
					, mSession.getId(), RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER
							, dstaddr), tr_num, result);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper("pi").convert(mClassID, "22")
					, Timex.toFormat14(), "1", tr_num});
			if (n_res < 0) {
				return -1;
			}
			break;

		default: // 그 외
			// Unlike doNormalReport, this code is not zero-padded, so result 5 is looked up as
			// "5".
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper("pi").convert(mClassID, result+"")
					, Timex.toFormat14(), "1", tr_num});
			if (n_res < 0) {
				return -1;
			}
		}

		return 0;
	}

	// 결과 처리
	void doNormalReport() {
		int result = mNet.getInt(PIField.RESULT);
		String dstaddr = mNet.getString(PIField.DSTADDR);
		// The serial number is read as an int and then turned into text. It becomes the TR_NUM key
		// of the update.
		String sn = mNet.getInt(PIField.SN)+"";
		String telco = mNet.getString(PIField.TEL);
		String model = mNet.getString(PIField.MODEL);
		String mms = mNet.getString(PIField.MMS_YN);
		String lcdsize = mNet.getString(PIField.SIZE);
		String smart = mNet.getString(PIField.SMART_YN);
		String delivertime = Timex.toFormat14(System.currentTimeMillis());
		
		mLogModule.info("RPT U=["+"%s"+"] DA=["+"%s"+"] K=["+"%s"+"] R=["+"%s"+"]", mSession.getId()
				, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER
						, dstaddr)
				, sn, result);

		String code="";
		// Pads single digits to match the mapper's keys, so result 5 becomes "05" and 23 stays
		// "23".
		if(result<10) {
			code = "0"+result;
		} else {
			code = result+"";
		}
		
		code = ResourceManager.getCodeMapper("pi").convert(mClassID, code);
		telco = ResourceManager.getSchemaConverter("pi").convertTelcoType(telco);
		
		// A nine-element array is taken as an RPT update with sendstat "2". It holds the handset
		// details the report carried.
		String[] data = new String[] {"2", code, delivertime, telco, model, lcdsize, mms, smart, sn};
		String ack_result = "";

		int n_res = this.updateResult(data);
		if (n_res < 0) {
			// The ack reports "1" only when the update failed. A zero row count still acks "0".
			ack_result = "1";
			mLogSys.error("[E-1003]can't update result."
					+ " U=["+"%s"+"] K=["+"%s"+"] DA=["+"%s"+"] err=["+"%s"+"]", mSession.getId()
					, sn, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr)
					, mDBLogic.getErrMsg());
		} else {
			if (n_res == 0) {
				mLogModule.warn("update count is 0 U=["+"%s"+"] K=["+"%s"+"] DA=["+"%s"+"]", mSession.getId()
						, sn, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr));
			}
			ack_result = "0";
		}

		this.ReportAck(ack_result);
		mLogModule.info("RAK U=["+"%s"+"] DA=["+"%s"+"] K=["+"%s"+"] R=["+"%s"+"]"
				+ " T=["+"%s"+"]", mSession.getId()
				, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr)
				, sn, ack_result, mDBLogic.getElapseTime());
	}
	
	// 결과 응답
	void ReportAck(String result) {
		// The ack body is the map updateResult just built, with RESULT added. Message type 7 is
		// the report ack.
		mParams.put(PIField.RESULT, result);
		boolean b_res = mNet.send(7, convertToHashtable(mParams));
		if (b_res == false) {
			mLogSys.error("[E-2003]can't RPT ACK. err=["+"%s"+"]"
					, mNet.getErrMsg());
		}
	}
	
	int updateResult(String[] param) {
		String query_id = "pi.update_result";
		String type = "RPT";
		
		if(param.length == 4) { // DLV
			// Reorders a DLV array into the RPT layout. For example, {code, T, "1", "123"} becomes
			// {"1", code, T, null, null, null, null, null, "123"}.
			param = new String[] {param[2], param[0], param[1], null, null, null, null, null, param[3]};
			type = "DLV";
		}
		
		// A new map replaces mParams, so the caller's request fields are gone after this call.
		mParams = new HashMap<String, String>();
		mParams.put("TNAME", mDBLogic.sendTableName);
		mParams.put(PIDBField.TR_SENDSTAT, param[0]);
		mParams.put(PIDBField.TR_RSLTSTAT, param[1]);
		mParams.put(PIDBField.TR_RSLTDATE, param[2]);
		mParams.put(PIDBField.TR_NET, param[3]);
		mParams.put(PIDBField.TR_MODEL, param[4]);
		mParams.put(PIDBField.TR_LCDSIZE, param[5]);
		mParams.put(PIDBField.TR_MMS, param[6]);
		mParams.put(PIDBField.TR_SMART, param[7]);
		mParams.put(PIDBField.TR_NUM, param[8]);		

		int n_res = 0;
		if (ConfigInfo.IS_PI_DBUPDATE_BATCH == true) {
			// In batch mode the query id travels inside the record, and the return value is the
			// queue push result rather than a row count.
			mParams.put("SQL_ID", query_id);
			mRecord.encode(mParams);
			if(type.equals("DLV")) {
				n_res = mDlvQue.push(mRecord.bytes());
				if (n_res < 0) {
					LogPool.getLogger(DlvUpdater.class.getSimpleName()).error("DlvQue push fail Data=[%s], Err=[%s].", mRecord.getInt(PIDBField.TR_NUM)+"", mDlvQue.getErrMsg());
				}
			}
			else if(type.equals("RPT")) {
				n_res = mRptQue.push(mRecord.bytes());
				if (n_res < 0) {
					LogPool.getLogger(RptUpdater.class.getSimpleName()).info("RptQue push fail Data=[%s], Err=[%s].", mRecord.getInt(PIDBField.TR_NUM)+"", mRptQue.getErrMsg());
				}
			}
			else {
				mLogSys.error("[E-1100]Unknown batch type");
			}		
		} else {
			// In direct mode the return value is the row count, or a negative value on failure.
			// Callers take 0 as non-fatal.
			n_res = mDBLogic.update(query_id, mParams);
			if (n_res == 0) {
				mLogSys.warn("update count is 0. D=[" + "%s" + "]", query_id);
				for(int i=0; i<param.length; i++) {
					mLogSys.warn("Data : [" + "%s" + "]", param[i]);
				}			
			} else if (n_res < 0) {
				mLogSys.error("[E-1003]update fail."
						+ " ecode=["+"%s"+"]"
						+ " err=["+"%s"+"]"
						, mDBLogic.getErrCode(), mDBLogic.getErrMsg());
			}
		}

		return n_res;
	}

	public void doAbnormal() {
		int n_res = 0;
		int reconnectionTime = 0;
		// Re-enables sending, since any in-flight response is lost with the closed socket.
		mCanSend = true;
		mNet.close();
		mDBLogic.close();
		
		reconnectionTime = ResourceManager.getReconnectionManager("pi").getConnectionTime();
		// Waits the reconnection manager's interval before rebuilding either link.
		Util.sleep(reconnectionTime);
		
		n_res += this.doAbnormalForDB();
		// The socket is only rebuilt when the DB step returned a positive value.
		if (n_res > 0) {
			n_res += this.doAbnormalForPacket();
		} else {
			mNet.close();
		}

		// Reaches 2 when the DB step returns 1 and the packet step returns 1. The session is then
		// re-added to the distributor at its send ratio.
		if (n_res >= 2) {
			ResourceManager.getDistributor("pi", mSession.getTableSeq()).add(new Counter(mSession.getId(), mSession.getSendRatio()));
			mLogSys.info(getName() + "=["+"%s"+"] is ready to execute.", mSession.getId());
			setStatus(888000);
		}
	}

	protected boolean isSubmitTimeout(String reqtime) {

		if (mSubmitTimeout == 0) {
			return false;
		}

		// reqtime is parsed as a 14-digit timestamp, and a request older than mSubmitTimeout
		// counts as timed out.
		long time = Timex.toMillis14(reqtime);

		if (System.currentTimeMillis() - time > mSubmitTimeout) {
			return true;
		}

		return false;
	}

	protected int doAbnormalForDB() {		
		return mDBLogic.getSession();
	}

	public int doPingPong() {
		if (mParams == null) {
			mParams = new HashMap<String, String>();
		}

		mParams.clear();
		// A ping carries RESULT "1" under message type 100, the same type procRcv logs as a pong.
		mParams.put(PIField.RESULT, "1");
		boolean b_res = false;

		b_res = mNet.send(100, convertToHashtable(mParams));
		if (b_res == false) {
			mLogSys.error("[E-2003]can't ping. err=["+"%s"+"]", mNet.getErrMsg());
			return -1;
		} else {
			mLogModule.info("PING T=[SEND] U=[" + "%s" + "]", mSession.getId());
		}

		return 0;
	}

	public int doAbnormalForPacket() {
		if (mNet.makeSocket() == false) {
			ResourceManager.getReconnectionManager("pi").setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			mLogSys.error("[E-2001]can't make socket. err=["+"%s"+"]"
					, mNet.getErrMsg());
			return -1;
		}
		if (mParams == null) {
			mParams = new HashMap<String, String>();
		}

		mParams.clear();
		mParams.put(PIField.ID, mSession.getId());
		mParams.put(PIField.PWD, mSession.getNPwd());
		// The bind request uses the current time in milliseconds as its TID.
		mParams.put(PIField.TID, System.currentTimeMillis()+"");
		
		boolean b_res = mNet.send(0, convertToHashtable(mParams));
		if (b_res == false) {
			ResourceManager.getReconnectionManager("pi").setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[E-2001]can't connect to LGU+ PI Server with=["+"%s"+"]."
					+ " err=["+"%s"+"]"
					, mSession
					, mNet.getErrMsg());
			return -1;
		}

		int n_res = mNet.waitMessage();
		// 1: bind ack
		if (1 != n_res) {
			ResourceManager.getReconnectionManager("pi").setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[E-2001]can't connect to LGU+ PI Server with=["+"%s"+"]."
					+ " err=["+"%s"+"]"
					, mSession
					, "no bind ack."
					+ " res=["+n_res+"]"
					+ " err=["+mNet.getErrMsg()+"]");
			return -1;
		}

		int code = mNet.getInt(PIField.RESULT);
		// A bind ack with a non-zero result is an authentication failure, and its description is
		// looked up from the message type and code.
		if (0 != code) {
			ResourceManager.getReconnectionManager("pi").setReconnectionStatus("E_AUTH_FAIL");
			mLogSys.error("[E-2001]can't auth to LGU+ PI Server with=["+"%s"+"]."
					+ " code=["+"%s"+"]"
					+ " desc=["+"%s"+"]"
					, mSession, code
					, ResourceManager.getResultDescriptor("pi").getDescription(n_res, code));
			return -1;
		}
				
		// After binding, the read timeout is fixed at 5000 ms regardless of mSocketTimeout.
		mNet.setSoTimeOut(5000);
		mLogSys.info(getName() + "=["+"%s"+"] is connected to LGU+ PI Server", mSession);
		return 1;
	}
}
