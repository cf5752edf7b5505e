/*
 * Submits SMS rows to an Infobank server over an InfobankPacket connection and writes each outcome
 * back to the database through the inherited Sender update methods. doNormalService validates one
 * row and rejects stale, empty, duplicate or spam entries with a failure update. Otherwise it
 * stores the request in mHtDeliver under its message key and sends it. checkDeliverAck reads the
 * server's reply, matches it to that stored entry by key, and records success, retry or failure.
 * doAbnormalForPacket connects and authenticates before any sending; in async mode it starts the
 * ack-reading thread, while in sync mode each send reads its ack inline.
 */
package priralio.sms.vendor;

import java.util.HashMap;
import java.util.Map;

import priralio.common.api.infobank.InfobankCode;
import priralio.common.api.infobank.InfobankPacket;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.SMSDBField;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.MsgTypeConv;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.common.util.SessionEncrypt;
import priralio.sms.api.LGUSMS;

import yoyozo.util.Timex;
import yoyozo.util.Util;

public class SMSInfobankSender extends Sender {
	/**
	 * Connection to the Infobank server; every send, wait and link check in this class goes
	 * through it.
	 */
	InfobankPacket mNet = null;

	SessionEncrypt mSessionEncrypt = new SessionEncrypt();
	byte[] mSessionKey = new byte[32];
	
	
	public SMSInfobankSender(SessionBean session, int module_type) {
		super(session, module_type);

		mClassId = "Infobank";

		// Built from the session's host, the port text converted with atoi, the login id and the
		// password; the socket itself is opened by makeSocket in doAbnormalForPacket.
		mNet = new InfobankPacket(mSession.getIp(), yoyozo.util.Util.atoi(mSession.getPort()), mSession.getId(), mSession.getNPwd(), mLogModule);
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
		// The same converted "NUL" telco value is written with every failure result in this
		// method.
		String telco  = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		String[] data = null;
		// Fixed positions used below: 0 key, 1 request time, 2 phone, 3 text, 4 message type, 5
		// sub id, 6 callback. Key and type pass through String.valueOf, so a missing value becomes
		// the text "null" rather than null, which the key check further down relies on.
		data = new String[]{
				String.valueOf(db_data.get(SMSDBField.TR_NUM)),
				db_data.get(SMSDBField.TR_SENDDATE),
				db_data.get(SMSDBField.TR_PHONE),
				db_data.get(SMSDBField.TR_MSG),
				String.valueOf(db_data.get(SMSDBField.TR_MSGTYPE)),
				db_data.get(SMSDBField.TR_ID),
				db_data.get(SMSDBField.TR_CALLBACK)
		};

		// 전송요청시간이 오래된 건은 실패로 처리한다.
		if( isSubmitTimeout(data[1]) ) {
			mLogModule.warn("old req time. K=[%s] RT=[%s]", data[0], data[1]);	

			// Each rejection first marks the submit request FAIL, then writes a result row with a
			// mapped code, the time from Timex.toFormat14, the telco and the key; only the second
			// call's return value is checked.
			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "2000"), Timex.toFormat14(), telco, data[0]}, UPDATE_RESULT_TYPE.NORMAL);
			if( n_res < 0 ) {
				setStatus(888001);
			}
			return;
		}

		// 폰번호를 정규화한다.
		String receiver = yoyozo.util.Util.getNumbers(data[2]);
		if (receiver==null || receiver.length() == 0) {
			mLogModule.warn("invalid phone number K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			
			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "3015"), Timex.toFormat14(), telco, data[0]}, UPDATE_RESULT_TYPE.NORMAL);
			if( n_res < 0 ) {
				setStatus(888001);
			}
			return;
		}

		if (data[3] == null || data[3].trim().length() == 0 ) {
			mLogModule.warn("message is null. K=[%s] M=[%s]", data[0], data[3]);
			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "3003"), Timex.toFormat14(), telco, data[0]}, UPDATE_RESULT_TYPE.NORMAL);
			if( n_res < 0 ) {
				setStatus(888001);
			}
			return;
		}

		// Reached when TR_NUM was absent, since String.valueOf turned it into "null". No
		// submit-request update is made in this case.
		if ("null".equals(data[0]) ) {
			mLogModule.warn("can't send. key is null. format error. K=[%s] D=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			
			String[] ss = new String[4];
			ss[0] = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "3003");
			ss[1] = Timex.toFormat14();
			ss[2] = telco;

			n_res = updateResult(ss, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		// 중복 체크 키는 핸드폰번호 + 메세지 이다. (같은 번호로 같은 내용의 문자를 한 번만 보낸다.)
		String key_for_dup = receiver + Util.rtrim(data[3]);
		// The dup checker is kept per module and table sequence. In this class keys are registered
		// only after a successful ack in checkDeliverAck, so a message still waiting for its ack
		// is not yet counted.
		if( ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).containsKey(key_for_dup) ) {
			mLogModule.warn("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]", data[0], key_for_dup);

			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "3003"), Timex.toFormat14(), telco, data[0]}, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}
		if( ConfigInfo.IS_SMS_SPAM_FILTER ) {
			// gSpamList is consulted only when IS_SMS_SPAM_FILTER is on, and is matched against
			// the normalized receiver.
			if( gSpamList.containsKey(receiver) ) {
				mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
				
				n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);
				n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "3003"), Timex.toFormat14(), telco, data[0]}, UPDATE_RESULT_TYPE.NORMAL);
				return;
			}
		}

		// The type is mapped first by the module's schema converter, then by MsgTypeConv.convSMS;
		// the later checks compare the result with "1" and "2".
		data[4] = ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]);
		data[4] = MsgTypeConv.convSMS(data[4]);
                String orgaddr = data[6];
		String sn = data[0]; // 클라이언트 메시지 키로 사용한다.
		String rmsg = yoyozo.util.Util.rtrim(data[3]);

		// Snapshot of the request kept until its ack arrives. checkDeliverAck rebuilds the
		// duplicate key from DSTADDR and TEXT, which hold the same receiver and trimmed text used
		// for key_for_dup above.
		HashMap<String, String>	net_data = new HashMap<String, String>();
		net_data.clear();
		net_data.put(LGUSMS.TID, "");
		net_data.put(LGUSMS.ID, mSession.getId());
		net_data.put(LGUSMS.SUBID, data[5]);
		net_data.put(LGUSMS.MSGTYPE, data[4]);
		net_data.put(LGUSMS.NIGHTBLOCK, "0");
		net_data.put(LGUSMS.NIGHTLIFETIME, "0");
		net_data.put(LGUSMS.ORGADDR, orgaddr);
		net_data.put(LGUSMS.DSTADDR, receiver);
		net_data.put(LGUSMS.CALLBACK, data[6]);
		net_data.put(LGUSMS.TEXT, rmsg);
		net_data.put(LGUSMS.SN, sn);
		// Stored before the send so that an ack read right after sending, possibly by the async
		// ack thread, finds the entry under sn.
		mLastDeliverPutTime = System.currentTimeMillis();
		mHtDeliver.put(sn, net_data);
                long current_time = System.currentTimeMillis();

                // Example: a converted type "2" gives "1004" and anything else gives "1001". With
                // ENABLE_SEND_CIDSMS_INFOBANK set, the value is "1007" whatever the type.
                String infoMsgType = data[4].equals("2") ? "1004" : "1001";
                if(ConfigInfo.ENABLE_SEND_CIDSMS_INFOBANK) infoMsgType = "1007";
                boolean b_res = false;
		try {
			// Returns false on a send failure. An exception is logged and leaves b_res false, so
			// both cases end in the same failure path. The last argument is true only when the
			// converted type is "1".
			b_res = mNet.sendSMSSubmitReq(
                                data[0], 			// 메시지 키
                                rmsg,                         // 메시지
                                data[6], 			// 발신번호
                                receiver, 			// 수신번호
                                infoMsgType, 	// 전송구분
                                data[4].equals("1") ? true : false			// 문자구분
                );
		} catch(Exception e ) {
			mLogSys.error("[SV-2002]can't send. error=[%s]", e.getMessage());
			e.printStackTrace();
		}
                if (!b_res) { //SMS전송 실패
                        // The pending entry is removed so that no later ack can match it; the
                        // database row is not updated on this path.
                        mHtDeliver.remove(data[0]);
			mLogSys.error("[SV-2002]can't send. DA=[%s] K=[%s] err=[%s] T=[%s]", RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[2]), data[0], mNet.getErrMsg(), (System.currentTimeMillis() - current_time));
                        
			setStatus(888001);
			return ;
		}
		
                // Marks the row BEFORE once the request has been sent; its final state is written
                // when the ack is processed.
                n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.BEFORE);
		if( n_res < 0 ) {
			mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]", "update_on_submitres_to_before", data[0], mDBLogic.getErrMsg());
		}

		// Adds the sub id in parentheses to the logged user, e.g. sub id "a1" gives U=[id(a1)]; an
		// empty or null sub id adds nothing.
		String subid = ((data[5] != null && data[5].length() > 0) ? "("+data[5]+")" : "");
		mLogModule.info("DLV U=[%s%s] DA=[%s] CB=[%s] K=[%s] T=[%s]", mSession.getId(), subid, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver), RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[6]), data[0], (mNet.getLastUsedTime() - current_time));	
		
		// 동기모드에서는 바로 DeliverAck를 확인한다.
		if( mIsAsync == false && checkDeliverAck() < 0 ) {
			mLogSys.warn("checkDeliverAck return error");
		}
	}
	
	/**
	 * Reads one message and settles the pending request it acknowledges. Returns -1 for a pong, a
	 * timeout or any non-ack message, -2 when the ack's key has no pending entry, and otherwise
	 * the count from the last database update.
	 */
	@Override
	public int checkDeliverAck(){

		int n_res = 0;
                long current_time = System.currentTimeMillis();
		Map<String, String> net_data = null;

		String s_res = mNet.waitMessage(); // s_res : 읽어들인 수신결과
                // A pong can arrive here in async mode, where doPingPong does not wait for it; it
                // is logged and returns -1 without changing the status.
                if ("1009".equals(s_res)) {
                        mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
                        return -1;
                }
		else if ("TIMEOUT".equals(s_res)) {
                        mLogModule.error("[SV-2004]Socket Timeout [%s]. Remove DLV Data C=[%s]", mSocketTimeout, String.valueOf(mHtDeliver.size()));
                        // All pending entries are dropped; their rows keep whatever state was last
                        // written, which is BEFORE after a successful send.
                        mHtDeliver.clear(); 
                        
                        setStatus(888001);
                        return -1; // timeout이라면 바로 return
                }
		// ACK 응답(2001, 2003)이 아니면 에러로그찍고 리턴
		if ("2001".equals(s_res) == false && "2003".equals(s_res) == false) {
                        mLogModule.error("[SV-2002] can't DLV ACK. U=[%s] s_res=[%s] err=[%s] T=[%s]", mSession.getId(), s_res, mNet.getErrMsg(), String.valueOf(System.currentTimeMillis() - current_time));
                        setStatus(888001);
                        return -1;
		}

                // ACK 응답일 때 메시지 키와 결과코드를 읽는다
                String sn = mNet.getAckClientMsgKey();
                String resCode = mNet.getAckMtResCode();

                net_data = mHtDeliver.get(sn);
                if( net_data == null ) {
                        mLogSys.warn("DeliverAck data don't search SN=[%s]", sn);
                        return -2;
                }
                else {
                        // Removing the entry as soon as it is found means a repeated ack for the
                        // same key returns -2.
                        mHtDeliver.remove(sn);
                }

                String tr_num = sn;
                String key_for_dup = net_data.get(LGUSMS.DSTADDR) + net_data.get(LGUSMS.TEXT);
                String subid = ((net_data.get(LGUSMS.SUBID) != null && net_data.get(LGUSMS.SUBID).length() > 0) ? "("+net_data.get(LGUSMS.SUBID)+")" : "");

                // 성공
		if (resCode.equals("1000")) {
                        // Registering only on success lets a failed or retried message with the
                        // same phone and text be submitted again.
                        ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);

                        n_res = updateResultOnSubmitReq(new String[]{ tr_num, mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.SUCCESS);
                        if( n_res == 0 ) { // 전송은 성공했지만 갱신된 건이 없다
                                mLogModule.warn("can't update status after sending. U=[%s%s] K=[%s]", mSession.getId(), subid, tr_num);
                        }
                        if( n_res < 0 ) { // DB 오류
                                setStatus(888001);
                        }
                }
                else {
                        // 1001, 1002는 재전송 대상(RETRY)으로 되돌린다.
                        if (resCode.equals("1001") || resCode.equals("1002")){
                                n_res = updateResultOnSubmitReq(new String[]{ tr_num, mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.RETRY);
                                mLogModule.warn("insufficient count U=[%s%s] DA=[%s] K=[%s] R=[%s]", mSession.getId(), subid, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, net_data.get(LGUSMS.DSTADDR)), tr_num, resCode);
                                if(n_res < 0) setStatus(888001);
                                // The sleep blocks the calling thread: the ack thread in async
                                // mode, or the sending path in sync mode.
                                Util.sleep(5000); // 5초 대기
                        }
                        else { 
                                // 일반 실패 (FAIL)
                                n_res = updateResultOnSubmitReq(new String[]{ tr_num, mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);
                                // The server's own result code is mapped for the result row,
                                // unlike the fixed codes used by the checks in doNormalService.
                                n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, resCode), Timex.toFormat14(), ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL"), tr_num}, UPDATE_RESULT_TYPE.NORMAL);
                                if( n_res < 0 ) {
                                        setStatus(888001);
                                }
                        }	
                }

                // DBT is the elapsed time reported by mDBLogic for the last database call.
                mLogModule.info("DAK U=[%s%s] DA=[%s] K=[%s] R=[%s] NT=[%s] DBT=[%s]", mSession.getId(), subid, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, net_data.get(LGUSMS.DSTADDR)), tr_num, resCode, (mNet.getLastUsedTime() - current_time), mDBLogic.getElapseTime());
                return n_res;
	}
	
	@Override
	public int doPingPong() {
		// In sync mode this waits for the reply and returns 0 only if it is "1009". In async mode
		// it returns 0 right after sending, and checkDeliverAck consumes the reply.
		boolean b_res = mNet.sendLinkchkReq();
		if (b_res == false) {
			mLogSys.error("[SV-2003]can't ping. err=[%s]", mNet.getErrMsg());
			return -1;
		} else {
			mLogModule.info("PING T=[SEND] U=[%s]", mSession.getId());
			
			if(mIsAsync == false) {
				String n_res = mNet.waitMessage();
				if (n_res.equals("1009")) {
					mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
					return 0;
				} else {
					mLogSys.error("[SV-2002]can't recv pong. s_res=[%s] err=[%s]", String.valueOf(n_res), mNet.getErrMsg());
					return -1;
				}
			}
			return 0;
		}
		
		
	}
	
	@Override
	public int doAbnormalForPacket() {
		if(mDeliverAckThread != null) {
			mDeliverAckThread = null;
		}
		// Pending entries from the old connection are discarded before reconnecting.
		mHtDeliver.clear();
		
		// try to connect socket
		if (mNet.makeSocket() == false) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			mLogSys.error("[SV-2001]can't make socket. err=[%s]", mNet.getErrMsg());
			return -1;
		}

		// Login sequence: socket, bind request, a "1003" reply, then result code "1000". Each
		// failing step records its own reconnection status and returns -1.
		boolean b_res = mNet.sendBindReq(mSession.getId(), mSession.getNPwd(), "1001");
		if (b_res == false) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[SV-2001]can't bind to Infobank SMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
			return -1;
		}
		String s_res = mNet.waitMessage();
		if (s_res.equals("1003") == false) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[SV-2001]can't connect to Infobank SMS Server with=[%s]. err=[%s]", mSession, "no bind ack. res=["+s_res+"] err=["+mNet.getErrMsg()+"]");
			return -1;
		}
		
		// 결과코드가 1000이 아니면 인증 실패로 리턴.
		String resCode = mNet.getAckMtResCode();
		if (resCode.equals("1000") == false) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
			mLogSys.error("[SV-2001]can't auth to Infobank SMS Server with=[%s]. code=[%s] desc=[%s]", mSession, resCode, InfobankCode.getAuthResCodeDesc(resCode));
			return -1;
		}
		
		// Applied only after a successful login; later waitMessage calls report an expired wait as
		// "TIMEOUT".
		mNet.setSoTimeOut(mSocketTimeout);
		
		if(mIsAsync) {
			startDeliverAckThread();
		}
		mLogSys.info(getName()+"=[%s] is connected to Infobank SMS Server", mSession);

		// Returns 1 on success and -1 on any failure above.
		return 1;
	}
}
