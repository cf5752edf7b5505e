/*
 * Sends SMS rows to an SKN SMS server over a socket and records each result in the database.
 * doNormalService takes one row map, runs pre-checks (phone decryption, submit timeout, phone,
 * message, key, duplicate, spam, callback number) and marks failures at once. A row that passes is
 * parked in mHtDeliver under its TR_NUM, together with its duplicate key, and then submitted.
 * checkDeliverAck reads the server reply, finds the parked row by the returned key and updates its
 * status. It is called inline in sync mode, and by the ack thread that doAbnormalForPacket starts
 * in async mode. doAbnormalForPacket must succeed (return 1) before sending, since it builds the
 * socket, authenticates and sets the read timeout.
 */
package priralio.sms.vendor;

import com.shcard.security.SHEncAriaEmail;

import java.util.HashMap;
import java.util.Map;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.api.skn.SKNSMSField;
import priralio.common.api.skn.SKNSMSPacket;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.SMSDBField;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;

import yoyozo.util.Timex;
import yoyozo.util.Util;

public class SMSSKNSender extends Sender {
	// Old Rule
	// Abnormal -> Normal -> Abnormal -> Normal ...

	// ACK (Immediately)
	// Abnormal -> Normal --
	// |
	// |--> Asynchronous

	SKNSMSPacket mNet = null;

	// 발송 시 사용한 중복 체크 키 (ack 에서 같은 키로 등록한다)
	final static String KEY_FOR_DUP = "SKN_KEY_FOR_DUP";

	/* 에이전트로 전송할 값 수집용 카운터 */
	SendSpeedCounter artCounter = SendSpeedCounter.getInstance();

	public SMSSKNSender(SessionBean session, int module_type) {
		super(session, module_type);
		mClassId = "SKN"; // class type.
		// The port is held as a string in the session, so it is converted with Util.atoi before
		// the packet object is built.
		mNet = new SKNSMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		setStatus(888006);
	}

	@Override
	public long getLastUsedTime() {
		return mNet.getLastUsedTime();
	}

	@Override
	public boolean isConnected() {
		return mNet.isConnected();
	}

	@Override
	public void close() {
		mNet.close();
	}

	@Override
	public int preparation() {
		return 0;
	}

	@Override
	public void doNormalService(Map<String, String> db_data) {
		int n_res = 0;

		// Every result written from this class uses the telco type converted from "NUL", so no
		// carrier is resolved per message.
		String telco = ResourceManager.getSchemaConverter(mModuleName)
				.convertTelcoType("NUL");

		String[] data = null;

		// Index order used below: 0 key, 1 send date, 2 phone, 3 message, 4 message type, 5 sub
		// id, 6 callback. String.valueOf turns a missing key into the text "null", which the key
		// check further down tests for.
		data = new String[] { String.valueOf(db_data.get(SMSDBField.TR_NUM)),
				db_data.get(SMSDBField.TR_SENDDATE),
				db_data.get(SMSDBField.TR_PHONE), db_data.get(SMSDBField.TR_MSG),
				db_data.get(SMSDBField.TR_MSGTYPE), db_data.get(SMSDBField.TR_ID),
				db_data.get(SMSDBField.TR_CALLBACK) };

		// 암호화된 수신번호 복호화
		if (data[2] != null && data[2].length() > 15) {
			try {
				// Only values longer than 15 characters are treated as encrypted. Shorter values
				// are taken as plain numbers and left as they are.
				data[2] = SHEncAriaEmail.decrypt(data[2]);
			} catch (Exception e) {
				mLogSys.info("SHEncAriaEmail.decrypt occured error. P=[%s]", data[2]);

				// 실패처리
				String s_code = "22";
				// A decryption failure writes a final result with mapped code "22", without the
				// submit-request FAIL update that the later checks make.
				n_res = this.updateResult(new String[] {
						ResourceManager.getCodeMapper(mModuleName).convert(mClassId, s_code), Timex.toFormat14(),
						telco, data[0] }, UPDATE_RESULT_TYPE.NORMAL);
				if (n_res < 0) {
					setStatus(888001);
				}
				return;
			}
		}

		/* 지연유무 확인 */
		if (isSubmitTimeout(data[1])) {
			mLogModule.warn("old req time. K=[%s] RT=[%s]", data[0], data[1]);
			// Each pre-check failure follows the same pattern: mark the submit request FAIL, then
			// write a final result whose vendor code is mapped by ResourceManager's code mapper. A
			// negative return from updateResult sets status 888001.
			n_res = this.updateResultOnSubmitReq(
					new String[] { data[0], mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);
			String s_code = "11";
			n_res = this.updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, s_code),
							Timex.toFormat14(), telco, data[0] },
					UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		}
		/* 전화번호 유효성 검사 */
		String receiver = Util.getNumbers(data[2]);
		if (receiver == null || receiver.length() == 0) {
			mLogModule.warn("invalid phone number K=[%s] DA=[%s]", data[0],
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = this.updateResultOnSubmitReq(
					new String[] { data[0], mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);
			String s_code = "22";
			n_res = this.updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, s_code),
							Timex.toFormat14(), telco, data[0] },
					UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		}

		/* 내용 유효성 검사 */
		if (data[3] == null || data[3].trim().length() == 0) {

			mLogModule.warn("message is null. K=[%s] M=[%s]", data[0], data[3]);
			n_res = this.updateResultOnSubmitReq(
					new String[] { data[0], mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);
			String s_code = "03";
			n_res = this.updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, s_code),
							Timex.toFormat14(), telco, data[0] },
					UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		}

		// 필수 데이터 처리 skip
		if ("null".equals(data[0])) {
			mLogModule.warn("can't send. key is null. format error. K=[%s] D=[%s]", data[0],
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));

			n_res = this.updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "03"),
					Timex.toFormat14(), telco, null }, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		/* 중복 발송 필터 */
		String key_for_dup = data[2] + data[3];
		if (ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).containsKey(key_for_dup)) {
			mLogModule.debug("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]",
					data[0], key_for_dup);
					
			//########## AGENTINFO_S ############
			if( ConfigInfo.IS_AGENT_USE_AGENTINFO ) {
				//전체 건수 집계용 데이터 전달
				HashMap<String,String> srData = new HashMap<String,String> ();
				srData.put( "TRNUM", data[0] );
				srData.put( "CURRTIME", String.valueOf(System.currentTimeMillis()) );
				mTotalQueSMS.push( srData );
			}
			//########## AGENTINFO_E ############

			n_res = this.updateResultOnSubmitReq(
					new String[] { data[0], mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);
			String s_code = "99";
			n_res = this.updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, s_code),
							Timex.toFormat14(), telco, data[0] },
					UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		/* SPAM 번호 필터 */
		if (ConfigInfo.IS_SMS_SPAM_FILTER && gSpamList.containsKey(receiver)) {
			mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]",
					data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			//########## AGENTINFO_S ############
			if( ConfigInfo.IS_AGENT_USE_AGENTINFO ) {
				//전체 건수 집계용 데이터 전달
				HashMap<String,String> srData = new HashMap<String,String> ();
				srData.put( "TRNUM", data[0] );
				srData.put( "CURRTIME", String.valueOf(System.currentTimeMillis()) );
				mTotalQueSMS.push( srData );
			}
			//########## AGENTINFO_E ############
			n_res = this.updateResultOnSubmitReq(
					new String[] { data[0], mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);
			String s_code = "93";
			n_res = this.updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, s_code),
							Timex.toFormat14(), telco, data[0] },
					UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		/* 미등록 회신번호 필터 */
		String sender = Util.getNumbers(data[6]);
		// When the callback filter is on, a callback that is not in gPcbList blocks the send. An
		// empty digit string blocks it too, unless gPcbList holds that key.
		if (ConfigInfo.IS_SMS_PCB_FILTER && !gPcbList.containsKey(sender)) {
			mLogModule.warn("can't send. not registered callback number. K=[%s] C=[%s]",
					data[0], sender);
					
			//########## AGENTINFO_S ############
			if( ConfigInfo.IS_AGENT_USE_AGENTINFO ) {
				//전체 건수 집계용 데이터 전달
				HashMap<String,String> srData = new HashMap<String,String> ();
				srData.put( "TRNUM", data[0] );
				srData.put( "CURRTIME", String.valueOf(System.currentTimeMillis()) );
				mTotalQueSMS.push( srData );
			}
			//########## AGENTINFO_E ############
			n_res = this.updateResultOnSubmitReq(
					new String[] { data[0], mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);

			String s_code = "92";
			n_res = this.updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, s_code),
							Timex.toFormat14(), telco, data[0] },
					UPDATE_RESULT_TYPE.NORMAL);
			return;
		}
		/* 사전 검사 끝 */

		String rmsg = Util.rtrim(data[3]);

		mLastDeliverPutTime = System.currentTimeMillis();
		// The duplicate key travels inside the row map, so checkDeliverAck can register it after
		// it removes the row from mHtDeliver.
		db_data.put(KEY_FOR_DUP, key_for_dup);
		// The row is parked before SubmitReq so that an async ack thread can find it. If the
		// submit fails, it is removed again below.
		mHtDeliver.put(data[0], db_data);
		long current_time = System.currentTimeMillis();
		// Message type "1" is sent as "URL" and any other value as "SEND". The callback goes as
		// stored, not reduced to digits.
		n_res = mNet.SubmitReq(receiver, rmsg, data[6], data[0],
				data[4].equals("1") ? "URL" : "SEND");
		//############# AGENTINFO_S ##################
		if ( ConfigInfo.IS_AGENT_USE_AGENTINFO ) {
			long nt = System.currentTimeMillis()-current_time;
			
			// The elapsed time is clamped to zero, so a clock step backwards never reports a
			// negative send time.
			if( nt < 0 ) nt = 0;
			
			artCounter.countNT_SMS( "socketSendNT", String.format("%d",nt) );
		}
		//############# AGENTINFO_E ##################
		if (n_res < 0) {
			mHtDeliver.remove(data[0]);
			mLogSys.error("[SV-2002]can't SubmitReq. err=[%s]", mNet.getErrMsg());
			setStatus(888001);
			return;
		}

		/** 실제 발송시간을 등록한다. */
		n_res = this.updateResultOnSubmitReq(
				new String[] { data[0], mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.BEFORE);
		if (n_res < 0) {
			mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]", "update_on_submitres_to_before",
					data[0], mDBLogic.getErrMsg());
		}

		if (mDupMaxCount != 0) {
			// The primary key is tracked in mLinkedList only when the duplicate limit is non-zero.
			mLinkedList.add(String.valueOf(db_data.get(mDBLogic.pkName)));
		}
		/** 로그 처리 */
		String subid = "";
		if (data[5] != null && data[5].length() > 0) {
			subid = "(" + data[5] + ")";
		}
		mLogModule.info("DLV U=[%s%s] DA=[%s] K=[%s] T=[%s]"
						, mSession.getId(), subid, RegularExpression
						.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver)
						, data[0], mNet.getLastUsedTime() - current_time);

		//########## AGENTINFO_S ############
		if( ConfigInfo.IS_AGENT_USE_AGENTINFO ) {
			//전체 건수 집계용 데이터 전달
			HashMap<String,String> srData = new HashMap<String,String> ();
			srData.put( "TRNUM", data[0] );
			srData.put( "CURRTIME", String.valueOf(System.currentTimeMillis()) );
			mTotalQueSMS.push( srData );
		}
		//########## AGENTINFO_E ############
		if (!mIsAsync) {
			if (checkDeliverAck() < 0) {
				mLogSys.warn("checkDeliverAck return error");
				return;
			}
		}
	}

	@Override
	public int checkDeliverAck() {
		int n_res = 0;
		long current_time = System.currentTimeMillis();
		String s_res = mNet.waitMessage();

		if ("PONG".equals(s_res)) {
			mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
			return -1;

		} else if( "400".equals(s_res)){
			mLogModule.error("[SV-2004]Socket Timeout. Remove DLV Data  C=[%s]",String.valueOf(mHtDeliver.size()));
			
			// On "400", every pending row is dropped from mHtDeliver without any DB update, so
			// their acks can no longer be matched.
			mHtDeliver.clear();	
			return 0;
		} else if (!"ACK".equals(s_res)) {
			mLogModule.error("[SV-2002]can't DLV ACK. U=[%s] s_res=[%s] err=[%s] T=[%s]"
							, mSession.getId(), s_res, mNet.getErrMsg(),
							String.valueOf(System.currentTimeMillis() - current_time));

			setStatus(888001);
			return -1;
		}

		String sn = mNet.getString(SKNSMSField.KEY);
		String code = mNet.getString(SKNSMSField.CODE);
		String data = mNet.getString(SKNSMSField.DATA);
		// Util.atoi gives the numeric code for the switch, while the raw string is what the code
		// mapper receives in the default branch.
		int ncode = Util.atoi(code);
		Map<String, String> db_data = mHtDeliver
				.get(sn);
		if (db_data == null) {
			mLogSys.warn("DeliverAck data don't search SN=[%s]", sn);
			return -2;
		}
		// The row is removed before the status update, so a repeated ack with the same key returns
		// -2.
		mHtDeliver.remove(sn);

		String key_for_dup = db_data.get(KEY_FOR_DUP);
		String subid = "";
		if (db_data.get(SMSDBField.TR_ID) != null && db_data.get(SMSDBField.TR_ID).length() > 0) {
			subid = "(" + db_data.get(SMSDBField.TR_ID) + ")";
		}

		switch (ncode) {
			case 100:
			case 5201:
				// Codes 100 and 5201 both count as success. Only here is the phone+message key
				// registered with the duplicate checker.
				ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);
				n_res = this.updateResultOnSubmitReq(
						new String[] { sn, mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.SUCCESS);
				// A count of 0 means no row matched the update. That case is only logged, while a
				// negative count marks status 888001.
				if (n_res == 0) {
					mLogModule.warn("can't update status after sending. U=[%s%s] K=[%s]",
							mSession.getId(), subid, sn);
				}
				if (n_res < 0) {
					setStatus(888001);
				}
				break;
			case 4104:
				n_res = this.updateResultOnSubmitReq(
						new String[] { sn, mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.RETRY);
				mLogModule.info("insufficient count U=[%s%s] DA=[%s] K=[%s] R=[%s]",
						mSession.getId(), subid, RegularExpression.convertPNFromNumToStar(
								ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data
								.get(SMSDBField.TR_PHONE)), sn, code);
				if (n_res < 0) {
					setStatus(888001);
				}
				// After code 4104 the row is marked RETRY, and the calling thread sleeps 5 seconds
				// before reading further replies.
				Util.sleep(5000);
				break;
			default:
				n_res = this.updateResultOnSubmitReq(
						new String[] { sn, mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);
				// Any other code writes a final FAIL result, with the vendor code passed through
				// the code mapper.
				n_res = this
						.updateResult(new String[] {
								ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code),
								Timex.toFormat14(),
								ResourceManager.getSchemaConverter(mModuleName).convertTelcoType(
										"NUL"), sn },
								UPDATE_RESULT_TYPE.NORMAL);
				if (n_res < 0) {
					setStatus(888001);
				}
		}

		// NT is the time from the start of the wait to the packet's last-used time, and DBT is the
		// DB logic's reported elapsed time.
		mLogModule.info("DAK U=[%s%s] DA=[%s] K=[%s] R=[%s] D=[%s] NT=[%s] DBT=[%s]",
						mSession.getId(), subid, RegularExpression.convertPNFromNumToStar(
								ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data
								.get(SMSDBField.TR_PHONE)), sn, code, data, String.valueOf(
								mNet.getLastUsedTime() - current_time),
								String.valueOf(mDBLogic.getElapseTime()));
		return n_res;
	}

	@Override
	public int doPingPong() {
		boolean b_res = false;
		// The ping is always sent. In async mode the PONG is left for the ack thread, which logs
		// it in checkDeliverAck.
		b_res = mNet.Ping("PING");

		if (!b_res) {
			mLogSys.error("[SV-2003]can't ping. err=[%s]", mNet.getErrMsg());
			return -1;
		}

		mLogModule.info("PING T=[SEND] U=[%s]", mSession.getId());

		if (!mIsAsync) {
			String s_res = mNet.waitMessage();
			if ("PONG".equals(s_res)) {
				mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
			} else {
				mLogSys.error("[SV-2002]can't recv pong. s_res=[%s] err=[%s]", s_res, mNet
						.getErrMsg());
				return -1;
			}
		}
		return 0;
	}

	@Override
	public int doAbnormalForPacket() {

		// Only the reference is dropped here. A new thread is started below when async mode is on.
		if (mDeliverAckThread != null) {
			mDeliverAckThread = null;
		}

		// Pending rows are cleared before reconnecting, because acks for them cannot arrive on the
		// new socket.
		mHtDeliver.clear();

		if (!mNet.makeSocket()) {

			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus(
					"E_SOCKET_MAKE_FAIL");

			mLogSys.error("[SV-2001]can't make socket. err=[%s]", mNet.getErrMsg());
			return -1;
		}

		String rVersion = "SMGP/2.0.5";
		String isRptLine = "N";
		// Login sends the session id, the session password from getNPwd, report-line flag "N" and
		// protocol version "SMGP/2.0.5".
		int n_res = mNet.Auth(mSession.getId(), mSession.getNPwd(), isRptLine, rVersion);

		if (n_res < 0) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");

			mLogSys.error("[SV-2001]can't connect to SKN SMS Server with=[%s]. err=[%s]"
							, mSession, mNet.getErrMsg());
			return -1;
		}

		// The read timeout is applied after authentication, so it governs waitMessage for acks and
		// PONGs.
		mNet.setSoTimeOut(mSocketTimeout);

		if (mIsAsync) {
			startDeliverAckThread();
		}

		mLogSys.info(getName()+"=[%s] is connected to SKN SMS Server", mSession);

		return 1;
	}
}
