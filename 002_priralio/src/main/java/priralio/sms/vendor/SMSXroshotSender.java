/*
 * Sends SMS rows from a send queue to the Xroshot service through one XroshotPacket session and
 * records each outcome in the database. doAbnormalForPacket builds the session: it connects,
 * authenticates, logs in with a slice of a local cert file, and then waits for a successful
 * res_regist. After that, a receiver thread loops over doNormalWaitMessage, which routes send acks
 * to checkDeliverAck and delivery reports to doNormalReport. Meanwhile doNormal pops rows and
 * doNormalService validates and sends them. Both threads share mHtDeliver, the messages sent but
 * not yet acked, keyed by TR_NUM, and the duplicate checker, which gets a key only once a send is
 * confirmed.
 */
package priralio.sms.vendor;

import com.shcard.security.SHEncAriaEmail;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.api.xroshot.XroshotPacket;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.SMSDBField;
import priralio.common.module.Receiver;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;

import org.jdom.Element;

import yoyozo.util.Filex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class SMSXroshotSender extends Sender {

	/**
	 * Single packet channel used for connect, auth, login, send, ping, reading replies and acking
	 * reports; it is created only in the constructor and only when the cert file exists.
	 */
	XroshotPacket mMas = null;

	// 발송 시 사용한 중복 체크 키 (ack 에서 같은 키로 등록한다)
	final static String KEY_FOR_DUP = "XROSHOT_KEY_FOR_DUP";
	
	/**
	 * Shared counter that records socket round-trip times under "socketSendNT" when
	 * IS_AGENT_USE_AGENTINFO is on.
	 */
	SendSpeedCounter artCounter = SendSpeedCounter.getInstance();

	/**
	 * Random offset into the cert text. The 128-character slice at this offset goes to the packet,
	 * and the same offset is sent again in reqLogin, so both must come from this one value.
	 */
	int mCertkeyPosition = 0;
	/**
	 * Time of the last ping sent without error; doNormal pings again once more than 15000 ms have
	 * passed.
	 */
	long mLastAliveTime = System.currentTimeMillis();

	Thread mReceiverThread = null;
	SMSXroshotReceiver mReceiver = null;

	public SMSXroshotSender(SessionBean session, int module_type) {
		super(session, module_type);
		mClassId = "Xroshot";

		// The cert path is built from the home dir and module name plus the session id, e.g. id
		// abc gives HOME_DIR/conf/<module>/pem/abc.cert.
		String cert_file = ConfigInfo.HOME_DIR + "/conf/" + mModuleName + "/pem/" + mSession.getId() + ".cert";
		if (Filex.isFile(cert_file)) {
			String certkey = Filex.getText(cert_file);
			// The bound is the text length minus 128, so the text must be longer than 128
			// characters or nextInt throws. For 300 characters the offset falls in 0..171, and
			// offset+128 stays within the text.
			mCertkeyPosition = (new Random()).nextInt(certkey.length() - 128);
			mMas = new XroshotPacket(mSession.getId(), mSession.getNPwd(), mSession.getId(), 
					certkey.substring(mCertkeyPosition, mCertkeyPosition + 128), mLogSys);
			
			mLogSys.info(getClass().getSimpleName()+"=[%s] starts.", mSession.getId());
			setStatus(888006);
		} else {
			mLogSys.error(getClass().getSimpleName()+"=[%s] stop. cause=[cert file is not exist.]", 
					mSession.getId());
			// Without a cert file mMas stays null and the session gets status 888002, the same
			// status doRequestStop gives the receiver.
			setStatus(888002);
		}
	}

	@Override
	public long getLastUsedTime() {
		return mMas.getLastUsedTime();
	}

	@Override
	public boolean isConnected() {
		return mMas.isConnected();
	}

	@Override
	public void close() {
		if (mMas != null) mMas.close();
	}
	
	/**
	 * Starts the thread that reads every incoming message, so acks and reports are handled off the
	 * doNormal thread. The run method locks only its own Runnable instance.
	 */
	public void startReceiverThread() {
		if (mReceiverThread != null) {
			mReceiverThread = null;
		}
		mReceiverThread = new Thread(new Runnable() {
			@Override
			public synchronized void run() {
				while (isConnected()) {
					int n_res = doNormalWaitMessage();
					// doNormalWaitMessage goes negative only on a read error or a rejected
					// res_regist; zero (no data) and positive results keep the loop reading.
					if (n_res < 0) {
						mLogSys.error("[CM-4003]startReceiverThread is stopped. E=[%s]", 
								n_res);
						setStatus(888001);
						break;
					}
				}
			} 
		});
		mReceiverThread.start();
	}
	
	@Override
	public int preparation() {
		mSocketTimeout = 50;
		// Caps how many sent messages may wait for an ack at once.
		mMaxASyncSize = ConfigInfo.XROSHOT_SEND_SIZE;
		// Without this clamp a value of 0 would make doNormal's check mHtDeliver.size() >=
		// mMaxASyncSize true with nothing pending, so nothing would ever be sent.
		if (mMaxASyncSize <= 0) mMaxASyncSize = 1;
		
		// Receivers are looked up per table seq and matched by substring, so id ab also matches a
		// key holding abc. The first match in Hashtable enumeration order is taken.
		Hashtable<String, Receiver> ht_receivers = 
				(Hashtable<String, Receiver>) ResourceManager.getStatexManager(mModuleName
				, mSession.getTableSeq()).getStatexs(StatexManager.RECEIVER);
		if (ht_receivers != null) {
			Enumeration<String> keys = ht_receivers.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				if (key.contains(mSession.getId())) {
					mReceiver = (SMSXroshotReceiver)ht_receivers.get(key);
					break;
				}
			}
		}

		// Gives -1 after a 1 s pause until a matching receiver is registered, since
		// doAbnormalForPacket later hands this session's packet to it.
		if (mReceiver== null) {
			Util.sleep(1000);
			mLogSys.warn("waiting for receiver thread");
			return -1;
		}
		return 0;
	}
	
	@Override
	public void doNormal() {

		//--------------------------------------------------------------------------------------------//
		// 전송 받은 DAK가 3초이상 회신이 되지 않으면 클리어 로직 동작
		//--------------------------------------------------------------------------------------------//
		if (mHtDeliver.size() > 0 && (System.currentTimeMillis() - mLastDeliverPutTime) > 3000) {
			Enumeration<String> keys = mHtDeliver.keys();
			while (keys.hasMoreElements()) {
				// Each call to nextElement happens inside the log arguments, so each pending key
				// is logged exactly once.
				mLogModule.error("[CM-2002]DAK Timeout. Remove DLV Data C=[%s] key=[%s]", 
						String.valueOf(mHtDeliver.size()), 
						mHtDeliver.get(keys.nextElement()).get(SMSDBField.TR_NUM));
			}
			mHtDeliver.clear();
		} 
		
		//--------------------------------------------------------------------------------------------//
		// 전송 중인 DAK가 사이즈 이상 남아있으면, 스킵
		//--------------------------------------------------------------------------------------------//
		if (mHtDeliver.size() >= mMaxASyncSize) {
			Util.sleep(1);
			return;
		}
		
		//--------------------------------------------------------------------------------------------//
		// PING 동작
		//--------------------------------------------------------------------------------------------//
		if (System.currentTimeMillis() - mLastAliveTime > 15000) {
			if (doPingPong() < 0) {
				setStatus(888001);
			}
			return;
		}
		
		//--------------------------------------------------------------------------------------------//
		// RequestData를 확인 해서 보냄
		//--------------------------------------------------------------------------------------------//
		Map<String, String> db_data = (Map<String, String>)mSendQue.pop();
		// An empty queue marks the sender idle only when no acks are outstanding. It also rechecks
		// the DB connection when the DB has been inactive for over 20 s.
		if (db_data == null) {
			
			if (mHtDeliver.size() == 0) {
				mIsSending = false;
			}

			if ((System.currentTimeMillis() - mDBLogic.lastActiveTime()) > 20000) {
				if (!mDBLogic.checkConnection()) {
					setStatus(888001);
				}
			}
			Util.sleep(1000);
			return;
		}
		
		mIsSending = true;
		
		if (mSession.getSendRatio() <= 0) {
			return;
		}

		//--------------------------------------------------------------------------------------------//
		// PK값이 링크드 리스트에 있으면 전송 안함
		//--------------------------------------------------------------------------------------------//
		String tr_num = String.valueOf(db_data.get(mDBLogic.pkName));
		if (mDupMaxCount != 0) {
			// A key sent recently is not resent; its submit state is set to SUCCESS instead, and a
			// DB error from that update sets status 888001.
			if (mLinkedList.containsKey(tr_num)) {
				mLogModule.warn("a recently sending key K=[%s]", tr_num);
				int n_res = updateResultOnSubmitReq(new String[] {tr_num, mSession.getId(), mSession.getClassId()}
							, Sender.UPDATE_SUBMIT_TYPE.SUCCESS);
				if (n_res == 0) {
					mLogModule.warn("can't update status after sending. U=[%s] K=[%s]", 
							mSession.getId(), tr_num);
				}
				if (n_res < 0) setStatus(888001);
				return;
			}
		}

		if (mDupMaxCount != 0) {
			// Trims the recent-key list to below mDupMaxCount before doNormalService adds the new
			// key. For example, a limit of 1000 with 1000 entries polls one entry out.
			while (mLinkedList.count() >= mDupMaxCount) {
				String key = (String)mLinkedList.poll();
				if (mLogModule != null && (mLogModule.getOptions() & 0x18) > 0) {
					mLogModule.debug("key poll = [%s]", key);
				}
			}
		}
		doNormalService(db_data);
	}
	
	@Override
	public void doNormalService(Map<String, String> db_data) {
		
		int n_res = 0;
		// Telco value used for every failure recorded here before any carrier is known.
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");

		
		String data[] = null;
		//return : key, req_date, receiver, msg, msg_type, cdr_id, callback
		data = new String[] { String.valueOf(db_data.get(SMSDBField.TR_NUM)), db_data.get(SMSDBField.TR_SENDDATE)
				, db_data.get(SMSDBField.TR_PHONE), db_data.get(SMSDBField.TR_MSG)
				, db_data.get(SMSDBField.TR_MSGTYPE), db_data.get(SMSDBField.TR_ID)
				, db_data.get(SMSDBField.TR_CALLBACK)};

		// A phone field longer than 15 characters is taken as encrypted and decrypted. If
		// decryption fails, the row gets the result mapped from 22 without a submit-state update.
		if (data[2] != null && data[2].length() > 15) {
			try {
				data[2] = SHEncAriaEmail.decrypt(data[2]);
			} catch (Exception e) {
				mLogSys.info("SHEncAriaEmail.decrypt occured error. P=[%s]", data[2]);
				n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName)
						.convert(mClassId, "22"), Timex.toFormat14(), telco, data[0] }
						, Sender.UPDATE_RESULT_TYPE.NORMAL);
				if (n_res < 0) setStatus(888001);
				return;
			}
		}
		
		// A request whose send date is too old is marked FAIL, then gets result 11. Only the
		// result update's return can raise status 888001.
		if (isSubmitTimeout(data[1])) {
			mLogModule.warn("old req time. K=[%s] RT=[%s]", data[0], data[1]);
			n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId(), mSession.getClassId()}
					, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName)
					.convert(mClassId, "11"), Timex.toFormat14(), telco, data[0] }
					, Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) setStatus(888001);
			return;
		}


		//--------------------------------------------------------------------------------------------//
		// 전화번호 확인
		//--------------------------------------------------------------------------------------------//
		String receiver = Util.getNumbers(data[2]);

		// An empty or null number after extraction fails the row with result 22.
		if (receiver == null || receiver.length() == 0) {
			mLogModule.warn("invalid phone number K=[%s] DA=[%s]", 
					data[0], RegularExpression.convertPNFromNumToStar(
							ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId(), mSession.getClassId()}
					, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName)
					.convert(mClassId, "22"), Timex.toFormat14(), telco, data[0] }
					, Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) setStatus(888001);
			return;
		}

		//--------------------------------------------------------------------------------------------//
		// 메시지 사이즈는 무조건 체크한다. 비어있는셀이면 사용할 수 없다.
		//--------------------------------------------------------------------------------------------//
		if (data[3] == null || data[3].trim().length() == 0) {
			mLogModule.warn("message is null. K=[%s] M=[%s]", data[0], data[3]);
			n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId(), mSession.getClassId()}
					, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName)
					.convert(mClassId, "03"), Timex.toFormat14(), telco, data[0] }
					, Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) setStatus(888001);
			return;
		}

		//--------------------------------------------------------------------------------------------//
		// key값에 예외 값이 들어갈 경우가 있음. 대비. 전송시 막음.
		//--------------------------------------------------------------------------------------------//
		if ("null".equals(data[0])) {
			mLogModule.warn("can't send. key is null. format error. K=[%s] D=[%s]", 
					data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId
					, "03"), Timex.toFormat14(), telco, null}, Sender.UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		//--------------------------------------------------------------------------------------------//
		// spam list에 scan해서 있으면 실패처리
		//--------------------------------------------------------------------------------------------//
		if (ConfigInfo.IS_SMS_SPAM_FILTER) {
			// The spam list is checked against the extracted receiver number; a hit fails the row
			// with result 93.
			if (gSpamList.containsKey(receiver)) {
				mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]", data[0]
						, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));

				//working 관련 정보 입력
				if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
					// Agent-info entries carry the key and current millis; the same push is made
					// on each rejection path and after a successful send.
					HashMap<String, String> srData = new HashMap<String, String>();
					srData.put("TRNUM", data[0]);
					srData.put("CURRTIME", String.valueOf(System.currentTimeMillis()));
					mTotalQueSMS.push(srData);
				}

				n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId(), mSession.getClassId()}
						, Sender.UPDATE_SUBMIT_TYPE.FAIL);
				n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId
						, "93"), Timex.toFormat14(), telco, data[0] }, Sender.UPDATE_RESULT_TYPE.NORMAL);	
				return;
			}
		}

		//--------------------------------------------------------------------------------------------//
		// 등록된 발신번호인지 확인하여 처리
		//--------------------------------------------------------------------------------------------//
		String sender = Util.getNumbers(data[6]);
		if (ConfigInfo.IS_SMS_PCB_FILTER) {
			// With the callback filter on, the extracted callback number must be in the registered
			// list, or the row fails with result 92.
			if (!gPcbList.containsKey(sender)) {
				mLogModule.warn("can't send. not registered callback number. K=[%s] C=[%s]", data[0]
						, sender);

				//working 관련 정보 입력
				if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
					HashMap<String, String> srData = new HashMap<String, String>();
					srData.put("TRNUM", data[0]);
					srData.put("CURRTIME", String.valueOf(System.currentTimeMillis()));
					mTotalQueSMS.push(srData);
				}

				n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId(), mSession.getClassId()}
						, Sender.UPDATE_SUBMIT_TYPE.FAIL);
				n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "92")
						, Timex.toFormat14(), telco, data[0] }, Sender.UPDATE_RESULT_TYPE.NORMAL);	
				return;
			}
		}

		//--------------------------------------------------------------------------------------------//
		// 중복 메시지 차단 처리(전화번호와 메시지가 동시에 중복일 경우)
		//--------------------------------------------------------------------------------------------//
		String rmsg = Util.rtrim(data[3]);
		// The duplicate key is receiver plus right-trimmed message, e.g. 123 and hi give 123hi. It
		// is registered only when an ack or report confirms the send, so a message still awaiting
		// its ack does not yet block an identical one.
		String key_for_dup = receiver + rmsg;	//중복리스트 관리 key값 설정
		if (ResourceManager.getDupChecker(mModuleName, 
				mSession.getTableSeq()).containsKey(key_for_dup)) {
			mLogModule.debug("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]", data[0], key_for_dup);

			//working 관련 정보 입력
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", String.valueOf(System.currentTimeMillis()));
				mTotalQueSMS.push(srData);
			}

			n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId(), mSession.getClassId()}
					, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "99")
					, Timex.toFormat14(), telco, data[0] }, Sender.UPDATE_RESULT_TYPE.NORMAL);	
			return;
		}

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("MessageType", "1");
		// Row message type 1 maps to MessageSubType 2; any other value maps to 1.
		param.put("MessageSubType", data[4].equals("1") ? "2" : "1");
		param.put("CallbackNumber", Util.getNumbers(data[6]));
		param.put("ReceiveNumber", receiver);
		param.put("CustomMessageID", data[0]);
		param.put("CdrId", data[5]);
		param.put("Subject", "");
		param.put("Content", rmsg);

		// The entry is stored before reqSend so that an ack read on the receiver thread right
		// after the send finds it. The dup key is stored with it so the ack handler can register
		// it.
		mLastDeliverPutTime = System.currentTimeMillis();
		db_data.put(KEY_FOR_DUP, key_for_dup);
		mHtDeliver.put(data[0], db_data);

		long current_time = System.currentTimeMillis(); 

		n_res = mMas.reqSend(param, null);
		
		if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			long nt = (System.currentTimeMillis() - current_time);
			// Clamps a negative elapsed time, which can happen if the wall clock moves back, to 0.
			if (nt < 0) {
				nt = 0;
			}
			artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
		}

		// A send that fails on the socket removes its pending entry so no ack is awaited, and sets
		// status 888001.
		if (n_res < 0) {
			mLogModule.error("[SV-2003]can't reqSend. err=[%s]", mMas.getErrMsg());
			mHtDeliver.remove(data[0]);
			setStatus(888001);
			return;
		}

		// Marks the row as submitted and awaiting an ack; a DB failure here is logged but does not
		// change status.
		n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId(), mSession.getClassId()}
				, Sender.UPDATE_SUBMIT_TYPE.BEFORE);

		if (n_res < 0) {
			mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]", "update_on_submitres_to_before", 
					data[0], mDBLogic.getErrMsg());
		} 
		
		//최근 전송한 키를 링크드 리스트에 담는다
		if (mDupMaxCount != 0) {
			mLinkedList.add(String.valueOf(db_data.get(mDBLogic.pkName)));
		}
		
		// A non-empty CDR id is shown after the session id in parentheses, e.g. (7).
		String subid = (data[5] != null && data[5].length() > 0) ? "(" + data[5] + ")" : "";
		mLogModule.info("DLV U=[%s%s] K=[%s] D=[%s] T=[%s]", mSession.getId(), subid, 
				data[0], RegularExpression.convertPNFromNumToStar(
						ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver), (System.currentTimeMillis() - mMas.getLastUsedTime()));

		if (ConfigInfo.IS_AGENT_USE_AGENTINFO) { 
			HashMap<String, String> srData = new HashMap<String, String>();
			srData.put("TRNUM", data[0]);
			srData.put("CURRTIME", String.valueOf(System.currentTimeMillis()));
			mTotalQueSMS.push(srData);
		}

		//////////////////////////////////////////////////////////////////
		// make cps
		///////////////////////////////////////////////////////////////////
		if (mCpsCount <= 0) {
			mCpsStartTime = System.currentTimeMillis();
		}

		mCpsCount++;
		int remain_time = 1000 - (int)(System.currentTimeMillis() - mCpsStartTime);
		if (remain_time > 30) {
			if (mCpsCount >= mSession.getCps()) {
				mLogModule.info("wait for [%s]ms", remain_time);
				Util.sleep(remain_time);
				mCpsCount = 0;
			}
		} else { 
			mCpsCount = 0;
		}
		//////////////////////////////////////////////////////////////////////////
		
	}	//end normal service

	/**
	 * Handles a req_report read by the receiver thread. If the key is still pending because no ack
	 * was matched yet, this does the ack's work first: it registers the dup key, marks submit
	 * SUCCESS and removes the entry. It then writes the final result and acks the report by JobID.
	 */
	void doNormalReport() {
		int n_res = -1;
		Element element = mMas.lastElement();

		String msgkey = element.getChildTextTrim("CustomMessageID");
		String result = element.getChildTextTrim("Result");
		String donedate = element.getChildTextTrim("Time");
		String telco = element.getChildTextTrim("TelcoInfo");
		String job_id = element.getChildTextTrim("JobID");

		if (donedate != null && donedate.length() != 0) {
			long millis = Timex.toMillis14(donedate);
			// A report time that converts to under 1000 ms since the epoch is treated as absent
			// and stored as null.
			if (millis < 1000) {
				donedate = null;
			}
		}

		String code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, result);
		telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType(telco);

		if (mHtDeliver.containsKey(msgkey)) {
			Map<String, String> net_data = mHtDeliver.get(msgkey);
			
			String key_for_dup = net_data.get(KEY_FOR_DUP);
			ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);
			
			n_res = updateResultOnSubmitReq(new String[] {msgkey, mSession.getId(), mSession.getClassId()}
					, Sender.UPDATE_SUBMIT_TYPE.SUCCESS);
			if (n_res == 0) {
				mLogModule.warn("can't update status after sending. U=[%s] K=[%s]", 
						mSession.getId(), msgkey);
			} 
			
			if (n_res < 0) setStatus(888001);
			mLogModule.info("DAK Temp U=[%s] K=[%s] JID=[%s] NT=[%s] DBT=[%s]", 
					mSession.getId(), msgkey, job_id, 
					(System.currentTimeMillis() - mMas.getLastUsedTime()), mDBLogic.getElapseTime());

			mHtDeliver.remove(msgkey);
		}

		mLogModule.info("RPT U=[%s] K=[%s] JID=[%s] R=[%s][%s] RD=[%s] TC=[%s]", mSession.getId(), msgkey
			, job_id, result, code, donedate, telco);
		
		n_res = updateResult(new String[] { code, donedate, telco, msgkey }, Sender.UPDATE_RESULT_TYPE.NORMAL);

		// resReport is sent on both branches, so the report is acked even when the DB update
		// fails; the failure additionally sets status 888001.
		if (n_res < 0) {
			//===============================
			//common process do ack
			//===============================
			mMas.resReport(element.getChildTextTrim("JobID"));
			mLogModule.info("RAK U=[%s] K=[%s] R=[%s] T=[%s]", 
					mSession.getId(), msgkey, element.getChildTextTrim("Result"), mDBLogic.getElapseTime());

			setStatus(888001);
			return;
		}
		
		mMas.resReport(element.getChildTextTrim("JobID"));
		mLogModule.info("RAK U=[%s] K=[%s] R=[%s] T=[%s]", 
				mSession.getId(), msgkey, element.getChildTextTrim("Result"), mDBLogic.getElapseTime());
		
	}
	

	/**
	 * Answers the server's unregister request and sets status 888001 so the session is rebuilt.
	 */
	void doReqUnregist() {
		mMas.resUnregist();
		mLogSys.warn("recieve req_unregist packet, disconnect Xroshot Server [%s]", mSession);

		setStatus(888001);
	}
	
	//res_send_message_all
	@Override
	public int checkDeliverAck() {
		int n_res = 0;

		String msgkey = mMas.lastElement().getChildText("CustomMessageID");
		String time = mMas.lastElement().getChildText("Time");
		String result = mMas.lastElement().getChildText("Result");
		String job_id = mMas.lastElement().getChildText("JobID");

		int n_result = Util.atoi(result);
		
		long cur_time = System.currentTimeMillis();
		
		String key_for_dup = "";
		
		Map<String, String> net_data = mHtDeliver.get(msgkey);
		// An ack with no pending entry keeps key_for_dup as an empty string.
		if (net_data == null) {
			mLogSys.warn("DeliverAck data don't search SN=[%s]", msgkey);
		} else {
			
			//해쉬에서 있을경우만 등록한다. 중복 리스트
			key_for_dup = net_data.get(KEY_FOR_DUP);
		}

		switch (n_result) {
		case 0:			//전송 시도 성공
		case 248:
			ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);
			
			n_res = updateResultOnSubmitReq(new String[] {msgkey, mSession.getId(), mSession.getClassId()}
					, Sender.UPDATE_SUBMIT_TYPE.SUCCESS);
			if (n_res == 0) {
				mLogModule.warn("can't update status after sending. U=[%s] K=[%s]", mSession.getId(), msgkey);
			}
			if (n_res < 0) setStatus(888001);
			break;
			
		case 1:			//시스템 실패
			n_res = updateResultOnSubmitReq(new String[] {msgkey, mSession.getId(), mSession.getClassId()}
					, Sender.UPDATE_SUBMIT_TYPE.RETRY);
			mLogModule.warn("system fail U=[%s] K=[%s] T=[%s] R=[%s]", mSession.getId(), msgkey, time, result);
			if (n_res < 0) setStatus(888001);
			Util.sleep(1000*60);
			break;
			
		case 250:		//잔여카운트 부족
			n_res = updateResultOnSubmitReq(new String[] {msgkey, mSession.getId(), mSession.getClassId()}
					, Sender.UPDATE_SUBMIT_TYPE.RETRY);
			mLogModule.warn("insufficeint count U=[%s] K=[%s] T=[%s] R=[%s]", mSession.getId(), msgkey, time, result);
			if (n_res < 0) setStatus(888001);
			Util.sleep(1000*5);
			break;
			
		default:
			n_res = updateResultOnSubmitReq(new String[] {msgkey, mSession.getId(), mSession.getClassId()}
					, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, result)
					, Timex.toFormat14(), ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL"), msgkey}, 
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) setStatus(888001);
			break;
			
		}
		
		mHtDeliver.remove(msgkey);
		
		mLogModule.info("DAK U=[%s] K=[%s] JID=[%s] R=[%s] ST=[%s] NT=[%s] DBT=[%s]", mSession.getId(), msgkey, job_id,
				result, time, (cur_time - mMas.getLastUsedTime()), mDBLogic.getElapseTime());
		// Returns the last DB update result, which is negative on a DB error.
		return n_res;
	}	//end checkDeliverAck()
	
	/**
	 * DAK, RAK, PING 메시지 확인
	 */
	private int doNormalWaitMessage() {
		// Return values: -1 for a read error or rejected registration, 0 for no data, 2 for an
		// accepted res_regist, 3 for a send ack, 4 for a pong, and 1 for every other message. The
		// login loop waits for 2, and the receiver thread stops on a negative value.
		int n_res = mMas.nextMsg();
		
		if (n_res < 0) {
			mLogSys.error("CLOSE D=[%s] E=[%s] ERR=[%s]", mSession, n_res, mMas.getErrMsg());
			setStatus(888001);
			return -1;
		}
		
		if (n_res == 0) {		//means nodata
			return 0;
		}
		
		if ("res_regist".equals(mMas.lastElement().getAttributeValue("method"))) {
			String result = mMas.lastElement().getChildText("Result");
			String sid = mMas.lastElement().getChildText("SessionID");
			String period = mMas.lastElement().getChildText("SendLimitPerSecond");
			mLogSys.info("login information to Xroshot R=[%s] SID=[%s] T=[%s].", result, sid, period);
			// Registration counts as accepted only with Result 0 plus a non-empty SessionID and
			// SendLimitPerSecond.
			if (result.equals("0") && sid != null && sid.length() != 0 && period != null && period.length() != 0) {
				mLogSys.info(getName()+"=[%s] is connected to Xroshot Service Server", mSession);
				return 2;
			} else {
				return -1;
			}
		}

		if ("res_send_message".equals(mMas.lastElement().getAttributeValue("method"))) {
			return 1;
			
		} else if ("res_send_message_all".equals(mMas.lastElement().getAttributeValue("method"))) {
			if (checkDeliverAck() < 0) {
				mLogSys.warn("checkDeliverAck return error");
			}
			return 3;
			
		} else if ("res_ping".equals(mMas.lastElement().getAttributeValue("method"))) {
			mLogModule.info("PONG U=[%s]", mSession.getId());
			return 4;

		} else if ("req_report".equals(mMas.lastElement().getAttributeValue("method"))) {
			doNormalReport();
			return 1;
			
		} else if ("req_unregist".equals(mMas.lastElement().getAttributeValue("method"))) {
			doReqUnregist();
			return 1;
			
		} else {
			mLogSys.warn("undefind type xml [%s]", mMas.lastMsg());
			return 1;
		}
	}

	@Override
	public int doPingPong() {
		int n_res = mMas.reqPing();
		if (n_res < 0) {
			mLogModule.info("CLOSE D=[%s] TYPE=[%s] ERR=[%s]", mSession, n_res, mMas.getErrMsg());
			return -1;
		}
		mLogModule.info("PING U=[%s]", mSession.getId());
		mLastAliveTime = System.currentTimeMillis();
		return n_res;
		
	}	//end doPingPong()
	
	@Override
	public int doAbnormalForPacket() {
		try {
			// Pending entries from the previous connection are dropped before reconnecting.
			mHtDeliver.clear();
			int n_res = 0;

			HashMap<String, String> params = null;
			if (mSession.getIp() == null || mSession.getIp().length() == 0) {
				mLogSys.info("Request Xroshot Recommend url=[%s].", ConfigInfo.XROSHOT_MAS_URL);
				// With no configured IP, the recommend URL supplies Address and Port, which are
				// stored in the session so later reconnects skip this call. A null reply is only
				// logged, and the connect below uses whatever the session holds.
				params = mMas.recommend(ConfigInfo.XROSHOT_MAS_URL);
				if (params == null) {
					mLogSys.error("[MV-2001]can't connect to Xroshot Service Server E=[%s].", mMas.getErrMsg());
				} else if (mSession.getIp() == null || mSession.getIp().length() == 0) {
					mSession.setIp(params.get("Address"));
					// A missing or non-numeric Port makes parseInt throw, which lands in the catch
					// below: a 10 s pause, then -1.
					mSession.setPort(Integer.parseInt(params.get("Port")));
					mLogSys.info("Response Xroshot Recommend connectInfo=[%s].", mSession);
				}

			} else {
				mLogSys.info("Config has Xroshot connect info=[%s].", mSession);
			}

			n_res = mMas.connect(mSession.getIp(), Util.atoi(mSession.getPort()), mSocketTimeout);
			if (n_res < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[SV-2001]can't connect to Xroshot Service Server with=[%s] E=[%s].", mSession, mMas.getErrMsg());
				return -1;
			}

			// check auth
			long current_time = System.currentTimeMillis();

			n_res = mMas.reqAuth();
			
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				long nt = (System.currentTimeMillis() - current_time);
				if (nt < 0) {
					nt = 0;
				}
				artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
			}
			
			if (n_res < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");
				mLogSys.error("[SV-2001]can't auth to Xroshot Service Server with=[%s] E=[%s].", mSession, mMas.getErrMsg());
				return -1;
			}

			n_res = mMas.nextMsg();
			if (n_res < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_RESPONSE_FAIL");
				mLogSys.error("[SV-2002]can't auth to Xroshot Service Server with=[%s] E=[%s].", mSession, mMas.getErrMsg());
				return -1;
			}

			String result = mMas.lastElement().getChildText("Result");
			// The auth reply must carry Result 0 before login; its Time field is passed to
			// reqLogin.
			if (!result.equals("0")) {
				mLogSys.error("[SV-2002]can't auth to Xroshot Service Server with=[%s] R=[%s] E=[%s].", mSession, result, mMas.getErrMsg());
				return -1;
			}

			mLogSys.info("[%s] auth R=[%s].", getName(), mMas.lastElement().getChildText("Result"));

			// check login
			current_time = System.currentTimeMillis();

			n_res = mMas.reqLogin(mMas.lastElement().getChildText("Time"), mCertkeyPosition);
			
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				long nt = (System.currentTimeMillis() - current_time);
				if (nt < 0) {
					nt = 0;
				}
				artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
			}

			
			if (n_res < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
				mLogSys.error("[SV-2001]can't login to Xroshot Service Server with=[%s] E=[%s].", mSession, mMas.getErrMsg());
				return -1;
			}

			n_res = 0;
			// n_res starts at 0 so the first pass reads a message. Other messages such as a pong
			// are consumed and the loop continues until registration gives 2 or a read error gives
			// -1.
			do {
				if (n_res == 2) {
					// The receiver thread starts only after registration succeeds, and the
					// receiver gets the same packet object to share.
					startReceiverThread();
					if (mReceiver != null) {
						mReceiver.setSession(this.mMas);
						return 1;
					} else {
						setStatus(888006);
						return -1;
					}
				}
				n_res = doNormalWaitMessage();
			} while (n_res != -1);
			
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_RESPONSE_FAIL");
			mLogSys.error("[SV-2001]can't login to Xroshot Service Server with=[%s] E=[%s].", mSession, mMas.getErrMsg());
			return -1;

		} catch (Exception e) {
			mLogSys.error("[SV-2100]unknown error occured with [%s] => (Exception E=[%s] MAS-E=[%s]).", 
					mSession, e.getMessage(), mMas.getErrMsg());
			Util.sleep(10000);
			
			return -1;
		}

	}	//end doAbnormalForPacket()
	
	@Override
	public void doRequestStop() {
		mDBLogic.close();
		close();
		if (mReceiver != null) {
			mReceiver.setStatus(888002);
			mReceiver = null;
		}
		mLogSys.info("[%s]=[%s] stopped", getName(), mSession);
	}
}
