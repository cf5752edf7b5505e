/*
 * Sends SMS rows from the database to a gateway through the packet client held in mNet, as one
 * kind of Sender. doNormalService takes one row and checks it in turn for age, missing data, spam,
 * callback and duplicate filters. A failed check marks the submit as failed and writes a mapped
 * result code. A row that passes is stored in mHtDeliver under its key, and a submit packet is
 * sent. checkDeliverAck reads the gateway reply, finds the stored request by key, registers the
 * phone and text pair as sent on acceptance, and records the outcome. doAbnormalForPacket builds
 * the connection (socket, bind, auth, read timeout) and doPingPong keeps it alive; when mIsAsync
 * is false, sends and pings read their reply inline.
 */
package priralio.sms.vendor;

import java.util.HashMap;
import java.util.Map;

import priralio.common.api.kskyb.KskyBSMSPacket;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.SMSDBField;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.MsgTypeConv;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.sms.api.LGUSMS;

import yoyozo.util.Timex;
import yoyozo.util.Util;

public class SMSKskyBSender extends Sender {
	/**
	 * Packet client built once from the session IP and port. Every network call here goes through
	 * it, so connection state lives in it rather than in this class.
	 */
	KskyBSMSPacket mNet = null;
	
	/**
	 * No socket is made here; doAbnormalForPacket must run makeSocket and the bind steps before
	 * sends can succeed.
	 */
	public SMSKskyBSender(SessionBean session, int moduleType) {
		super(session, moduleType);
		mClassId = "KskyB";
		mNet = new KskyBSMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		
		setStatus(888006);
	}

	@Override
	public void doNormalService(Map<String, String> db_data) {
		int n_res = 0;
		String[] data = null;
		String from = "";
		// Every failure result written by this method carries this converted "NUL" telco value.
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		
		// The code below reads these slots by index. String.valueOf turns a missing key or type
		// into the text "null", which the key check further down relies on.
		data = new String[] {
				String.valueOf(db_data.get(SMSDBField.TR_NUM))    // 0 
				, db_data.get(SMSDBField.TR_SENDDATE)             // 1 
				, db_data.get(SMSDBField.TR_PHONE)                // 2 
				, db_data.get(SMSDBField.TR_MSG)                  // 3 
				, String.valueOf(db_data.get(SMSDBField.TR_MSGTYPE))                // 4 
				, db_data.get(SMSDBField.TR_ID)                   // 5 
				, db_data.get(SMSDBField.TR_CALLBACK)             // 6 
		};
		
		 
		// Checked first, so a stale row fails whatever else it holds. Each failure path marks the
		// submit FAIL with the key, session id and class id, then writes a mapped vendor code, the
		// current time, telco and key.
		if (isSubmitTimeout(data[1])) {
			// 생성시간+대기열 최대시간 보다 현재시간이 크면 버린다.
			mLogModule.warn("old req time. K=[%s] RT=[%s]", data[0], data[1]);
			
			// This return value is overwritten at once; only the updateResult count below decides
			// the status.
			n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId(), mSession.getClassId()}, Sender.UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "11"), Timex.toFormat14(), telco, data[0]
					}, Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		}
		// The filters and the duplicate key use these reduced forms, while ORGADDR and CALLBACK in
		// the packet keep the raw data[6].
		String receiver = Util.getNumbers(data[2]);
		String sender = Util.getNumbers(data[6]);
		
		if (receiver == null || receiver.length() == 0) {
			// 전화번호가 없다.
			mLogModule.warn("invalid phone number K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			
			n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId(), mSession.getClassId()}, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			
			n_res = updateResult(new String[] {
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "22"), Timex.toFormat14(), telco, data[0]
					}, Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		} else if (data[3] == null || data[3].trim().length() == 0) {
			// 전송할 메시지가 없다.
			mLogModule.warn("message is null. K=[%s] M=[%s]", data[0], data[3]);
			
			n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId(), mSession.getClassId()}, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			
			n_res = updateResult(new String[] {
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "03"), Timex.toFormat14(), telco, data[0]
					}, Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		} else if ("null".equals(data[0])) {
			// 키가 null이면 잘못된거다.
			mLogModule.warn("can't send. key is null. format error. K=[%s] D=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			
			// With no usable key there is no submit update, the result row is written with a null
			// key, and its return value is not checked.
			n_res = updateResult(new String[] {
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "03"), Timex.toFormat14(), telco, null
					}, Sender.UPDATE_RESULT_TYPE.NORMAL);
			
			return;
		} else if (ConfigInfo.IS_SMS_SPAM_FILTER && gSpamList.containsKey(receiver)) {
			// 블락 리스트일 경우, 전송하지 못하고 끝낸다.
			mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			
			// The spam, callback and duplicate rejections queue TRNUM and the current millis on
			// mTotalQueSMS when agent info is on; the earlier format failures do not.
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", "" + System.currentTimeMillis());
				mTotalQueSMS.push(srData);
			}
			
			n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId(), mSession.getClassId()}, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			
			n_res = updateResult(new String[] {
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "93"), Timex.toFormat14(), telco, data[0]
					}, Sender.UPDATE_RESULT_TYPE.NORMAL);
			return;
		} else if (ConfigInfo.IS_SMS_PCB_FILTER && !gPcbList.containsKey(sender)) {
			// 발신번호 사전 등록 대상이면서 등록된 번호가 아닌경우
			mLogModule.warn("can't send. not registered callback number. K=[%s] C=[%s]", data[0], sender);

			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", "" + System.currentTimeMillis());
				mTotalQueSMS.push(srData);
			}

			n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId(), mSession.getClassId()}, Sender.UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "92"), Timex.toFormat14(), telco, data[0]
					}, Sender.UPDATE_RESULT_TYPE.NORMAL);
			return;
		}
		
		// The type is converted twice, first by the schema converter and then by
		// MsgTypeConv.convSMS, and only for rows that passed every check.
		data[4] = ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]);
		data[4] = MsgTypeConv.convSMS(data[4]);
	
		// 전송한다.	
		String orgaddr = data[6];
		String sn   = data[0];
		String rmsg = Util.rtrim(data[3]);
		// The duplicate key is the receiver followed by the message, so receiver 0101234 and text
		// hi give 0101234hi. checkDeliverAck rebuilds the same key from DSTADDR and TEXT and
		// registers it only on acceptance, so only accepted messages block later duplicates.
		String key_for_dup = new StringBuilder(receiver).append(rmsg).toString();
		
		// 중복된 문자열인가
		if (ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).containsKey(key_for_dup)) {
			mLogModule.debug("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]", data[0], key_for_dup);
			
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", "" + System.currentTimeMillis());
				mTotalQueSMS.push(srData);
			}
			
			n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId(), mSession.getClassId()}, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			
			n_res = updateResult(new String[] {
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "99"), Timex.toFormat14(), telco, data[0]
					}, Sender.UPDATE_RESULT_TYPE.NORMAL);
			return;
		}
		
		// SELECT알때 한번만 만들고 안의 값만 바꾸는게 좋을것 같다.
		HashMap<String, String> net_data = new HashMap<String, String>();
		net_data.clear();
		// Within this class, checkDeliverAck reads back only DSTADDR, TEXT and SUBID from this
		// map.
		net_data.put(LGUSMS.TID,  "");
		net_data.put(LGUSMS.ID, mSession.getId());
		net_data.put(LGUSMS.SUBID, data[5]);
		net_data.put(LGUSMS.MSGTYPE, data[4]);
		net_data.put(LGUSMS.NIGHTBLOCK, "0");
		net_data.put(LGUSMS.NIGHTLIFETIME,  "0");
		net_data.put(LGUSMS.ORGADDR,  orgaddr);
		net_data.put(LGUSMS.DSTADDR, receiver);
		net_data.put(LGUSMS.CALLBACK, data[6]);
		net_data.put(LGUSMS.TEXT,  rmsg);
		net_data.put(LGUSMS.SN,  sn);
		
		// The entry is stored before the send so that a reply read right after it can find the
		// request by sn.
		mLastDeliverPutTime = System.currentTimeMillis();
		mHtDeliver.put(sn, net_data);
		
		long current_time = System.currentTimeMillis();
		boolean b_res = mNet.sendSubmitReq(sn, receiver, orgaddr, data[4], rmsg, null);
		if (!b_res) {
			// On a send failure no result row is written; the pending entry is dropped and the
			// status is changed.
			mHtDeliver.remove(data[0]); // 이렇게 지워버리면 안될거 같은데?
			mLogSys.error("[SV-2002]can't send. DA=[%s] K=[%s] err=[%s] T=[%s]", RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[2]), data[0], mNet.getErrMsg(), (System.currentTimeMillis()-current_time));
			
			setStatus(888001);
			
			return;
		}
		
		from = "update_on_submitres_to_before";
		// BEFORE is written only after the packet went out; if this update fails it is logged, and
		// the status is left as it is.
		n_res = updateResultOnSubmitReq(new String[] {data[0], mSession.getId(), mSession.getClassId()}, Sender.UPDATE_SUBMIT_TYPE.BEFORE);
		if (n_res < 0) {
			mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]", from, data[0], mDBLogic.getErrMsg());
		}
		
		// The row's primary key, read by mDBLogic.pkName, is kept only when mDupMaxCount is
		// positive.
		if (mDupMaxCount > 0)
			mLinkedList.add(String.valueOf(db_data.get(mDBLogic.pkName)));
		
		// A sub id of A1 becomes "(A1)" and is appended to the session id in log lines; a null or
		// empty one adds nothing.
		String subid = data[5] != null && data[5].length() > 0 ? new StringBuilder("(").append(data[5]).append(")").toString() : "";
		mLogModule.info("DLV U=[%s%s] DA=[%s] K=[%s] T=[%s]", mSession.getId(), subid, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver), data[0], (mNet.getLastUsedTime() - current_time));
		
		// In async mode this method does not read the reply, so checkDeliverAck has to be driven
		// from elsewhere.
		if (mIsAsync == false) {
			if (checkDeliverAck() < 0) {
				mLogSys.warn("checkDeliverAck return error");
			}
		}
	}
	
	@Override
	public int checkDeliverAck() {
		long current_time = System.currentTimeMillis();
		String s_res = mNet.waitMessage();
		
		int n_res = 0;
		// A timeout drops every pending delivery, not just one, so any later reply for them
		// returns -2.
		if ("TIMEOUT".equals(s_res)) {
			mLogModule.error("[SV-2004]Socket Timeout [%s]. Remove DLV Data C=[%s]", mSocketTimeout, String.valueOf(mHtDeliver.size()));
			mHtDeliver.clear();
			setStatus(888001);
			return -1;
		} else if (!"4".equals(s_res)) {
			// Any reply other than type "4" counts as a failure, but the pending entries are kept.
			mLogModule.error("[SV-2002]can't DLV ACK. U=[%s] n_res=[%s] err=[%s] T=[%s]", mSession.getId(), s_res, mNet.getErrMsg(), String.valueOf(System.currentTimeMillis() - current_time));
			setStatus(888001);
			return -1;
		}

		// The returned key is the sn passed to sendSubmitReq and is the lookup key into
		// mHtDeliver.
		String sn = mNet.getMsgKey();
		int result_code = mNet.getResultCode();
		Map<String, String> net_data = mHtDeliver.get(sn);
		if (net_data == null) {
			mLogSys.warn("DeliverAck data can't search SN=[%s]", sn);
			return -2;
		}
		// The entry is removed before the DB updates, so a repeated reply for the same key returns
		// -2.
		mHtDeliver.remove(sn);
		
		String tr_num = sn;
		String key_for_dup = new StringBuilder(String.valueOf(net_data.get(LGUSMS.DSTADDR))).append(net_data.get(LGUSMS.TEXT)).toString();
		
		String subid = net_data.get(LGUSMS.SUBID) != null && net_data.get(LGUSMS.SUBID).length() > 0 ? new StringBuilder("(").append(net_data.get(LGUSMS.SUBID)).append(")").toString() : "";

		// Only 55 counts as success. Any other code fails the row through the code mapper, so code
		// 17 is written as convert(mClassId, "17").
		switch (result_code) {
		case 55:	// SMS 시작요청 완료, 접수 완료
			ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);
			
			n_res = updateResultOnSubmitReq(new String[] {tr_num, mSession.getId(), mSession.getClassId()}, Sender.UPDATE_SUBMIT_TYPE.SUCCESS);
			// Zero updated rows only gives a warning; a negative count also changes the status.
			if (n_res == 0) {
				mLogModule.warn("can't update status after sending. U=[%s%s] K=[%s]", mSession.getId(), subid, tr_num);
			}
			
			if (n_res < 0) {
				setStatus(888001);
			}
			break;
		default:
			n_res = updateResultOnSubmitReq(new String[] {tr_num, mSession.getId(), mSession.getClassId()}, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			
			n_res = updateResult(new String[] {
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, String.valueOf(result_code)), Timex.toFormat14(), ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL"), tr_num
					}, Sender.UPDATE_RESULT_TYPE.NORMAL);
			
			if (n_res < 0) {
				setStatus(888001);
			}
			break;
		}
		
		// NT is network time from the start of this method; DBT is the DB elapsed time reported by
		// mDBLogic.
		mLogModule.info("DAK U=[%s%s] DA=[%s] K=[%s] R=[%s] NT=[%s] DBT=[%s]",mSession.getId(), subid, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, net_data.get(LGUSMS.DSTADDR)), tr_num, String.valueOf(result_code), String.valueOf(mNet.getLastUsedTime() - current_time),String.valueOf(mDBLogic.getElapseTime()));
		return n_res;
	}

	@Override
	public boolean isConnected() {
		return mNet.isConnected();
	}
	
	@Override
	public long getLastUsedTime() {
		return mNet.getLastUsedTime();
	}

	@Override
	public void close() {
		mNet.close();
	}

	@Override
	public int preparation() {
		// Nothing to prepare; it always returns 0.
		return 0;
	}

	@Override
	public int doAbnormalForPacket() {
		boolean b_res = false;
		String n_res = "";
		String result = "";

		// Only the reference is cleared here.
		if (mDeliverAckThread != null) {
			// TODO 나중에 정리
			mDeliverAckThread = null;
		}
		
		// Pending deliveries are cleared before reconnecting, so replies from the old connection
		// cannot be matched.
		mHtDeliver.clear();
		if (!mNet.makeSocket()) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			mLogSys.error("[SV-2001]can't make socket. err=[%s]", mNet.getErrMsg());
			return -1;
		}
		
		// Sends the bind with the session id, NPwd and "S".
		b_res = mNet.sendBindReq(mSession.getId(), mSession.getNPwd(), "S");
		if (!b_res) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[SV-2001]can't connect to KskyB SMS Server with=[%s:%s]. err=[%s] U=[%s]", mNet.getHostIP(), String.valueOf(mNet.getHostPort()), mNet.getErrMsg(), mSession.getId());
			return -1;
		}
		
		n_res = mNet.waitMessage();
		// The log text treats "2" as the bind reply.
		if (!"2".equalsIgnoreCase(n_res)) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[SV-2001]can't connect to KskyB SMS Server with=[%s:%s]. err=[%s] U=[%s]", mNet.getHostIP(), String.valueOf(mNet.getHostPort()), new StringBuilder(128).append("no bind ack. res=[").append(n_res).append("] err=[").append(mNet.getErrMsg()).append("],").toString(), mSession.getId());
			return -1;
		}
		
		// The result is read after the bind reply. The description lookup uses both the reply type
		// in n_res and this result code.
		result = mNet.getResult();
		if (!"00".equalsIgnoreCase(result)) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
			mLogSys.error("[SV-2001]can't auth to KskyB SMS Server with=[%s:%s]. code=[%s] desc=[%s] U=[%s]", mNet.getHostIP(), String.valueOf(mNet.getHostPort()), result, ResourceManager.getResultDescriptor(mModuleName).getDescription(n_res, result), mSession.getId());
			return -1;
		}
		
		// 읽기 타임 아웃 시간을 설정한다.
		mNet.setSoTimeOut(mSocketTimeout); 
		
		mLogSys.info(getName() +"=[%s] is connected to KskyB SMS Server", mSession);

		return 1;
	}

	@Override
	public int doPingPong() {		
		// In async mode this method returns 0 right after the send and leaves the pong unread.
		boolean b_res = mNet.sendLinkCheckReqSender();
		if (!b_res) {
			mLogSys.error("[SV-2003]can't ping. err=[%s] U=[%s]", mNet.getErrMsg(), mSession.getId());	
			return -1;
		}
		mLogModule.info("PING T=[SEND] U=[%s]", mSession.getId());
		
		if (mIsAsync == false) {
			String s_res = mNet.waitMessage();
			// "8" is the reply type taken as the pong.
			if ("8".equalsIgnoreCase(s_res)) {
				mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
				return 0;
			} else {
				mLogSys.error("[SV-2002]can't recv pong. s_res=[%s] err=[%s] U=[%s]", s_res, mNet.getErrMsg(), mSession.getId());	
				return -1;
			}
		}
		return 0;
	}
	
	/**
	 * Standalone entry point that passes a single space to Util.rtrim, then hands the space, a
	 * null and the trimmed result to Util.llog.
	 */
	public static void main(String[] args) {
		String abc = " ";
		String nnull = null;
		
		String s_abc = Util.rtrim(abc);
		Util.llog(abc);
		Util.llog(nnull);
		Util.llog(s_abc);
	}
}
