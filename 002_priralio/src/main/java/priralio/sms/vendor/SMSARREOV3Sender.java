/*
 * Sends SMS rows taken from a database to a remote gateway over a packet connection, and records
 * each outcome back to the database. doNormalService puts the row's fields in a fixed array and
 * rejects a row that fails the decryption, age, phone, message, key, spam, callback or duplicate
 * check, writing a failure code for it. A row that passes is stored in mHtDeliver under its key
 * and sent as a submit request. checkDeliverAck then reads the reply, finds the stored fields by
 * key and records success, retry or failure. doAbnormalForPacket connects first: it asks an info
 * server for receive and report servers, then binds and authenticates, and the report server id it
 * picks goes with every submit.
 */
package priralio.sms.vendor;

import com.shcard.security.SHEncAriaEmail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import priralio.common.api.arreo.v3.ArreoCodeConverter;
import priralio.common.api.arreo.v3.ArreoV3INFClient;
import priralio.common.api.arreo.v3.ArreoV3Packet;
import priralio.common.api.arreo.v3.ServerInfo;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.SMSDBField;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.sms.api.LGUSMS;

import yoyozo.util.Timex;
import yoyozo.util.Util;

public class SMSARREOV3Sender extends Sender {

	/**
	 * Packet connection to the receive server; submit, ack wait, link check and bind all go
	 * through it.
	 */
	ArreoV3Packet 	mNet 			= null;

	/**
	 * Shared client for the info server; this sender registers itself under the session id, and
	 * the receiver entry it keeps is switched to ready or not ready around reconnects.
	 */
	ArreoV3INFClient arreoINFClient;

	/**
	 * Info server IP and port used last; doAbnormalForPacket compares against them so that a
	 * reconnect picks a different configured entry.
	 */
	String infoIp = "";
	String infoPort = "";
	/**
	 * Id of the report server paired with the chosen receive server; it is passed with each submit
	 * request.
	 */
	String rptSvrId = "";
	String rcvSvrId = "";
	/**
	 * Receive server IP used last; on reconnect, an entry with the same IP is skipped.
	 */
	String rcvIp = "";
	String rcvPort = "";

	/**
	 * Builds the packet object, registers with the shared info client and sets the start status
	 * 888006; no connection is made until doAbnormalForPacket runs.
	 */
	public SMSARREOV3Sender(SessionBean session, int module_type) {
		super(session, module_type);

		mClassId = "ARREOV3";

		mNet				= new ArreoV3Packet(mLogModule);

		arreoINFClient				= ArreoV3INFClient.getInstance(mLogModule);
		arreoINFClient.setSender(session.getId(), this);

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

		int n_res						= 0;
		String telco					= ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");

		String[] data = null;

		// Index order used below: 0 key, 1 send date, 2 phone, 3 message, 4 message type, 5 sub
		// id, 6 callback. String.valueOf turns a missing key into the text "null", which the key
		// check further down looks for.
		data = new String[] {
								String.valueOf(db_data.get(SMSDBField.TR_NUM)),
								db_data.get(SMSDBField.TR_SENDDATE),
								db_data.get(SMSDBField.TR_PHONE),
								db_data.get(SMSDBField.TR_MSG),
								db_data.get(SMSDBField.TR_MSGTYPE),
								db_data.get(SMSDBField.TR_ID),
								db_data.get(SMSDBField.TR_CALLBACK),
							};

		// A phone value longer than 15 characters is taken to be encrypted and is decrypted in
		// place; shorter values pass unchanged. If decryption fails, only the result is written
		// (code mapped from "22"), not the submit state.
		if(data[2] != null && data[2].length() > 15)
		{
			try{
				data[2] = SHEncAriaEmail.decrypt(data[2]);
			}
			catch(Exception e)
			{
				mLogSys.info("SHEncAriaEmail.decrypt occured error. P=[%s]", data[2]);
				n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "22"),
													Timex.toFormat14(),
													telco,
													data[0]},
													Sender.UPDATE_RESULT_TYPE.NORMAL);
				// A negative result from a database update sets status 888001 instead of letting
				// the row loop go on.
				if (n_res < 0) {
					setStatus(888001);
				}
				return;
			}
		}

		// A row older than the submit timeout is marked failed and given the code mapped from
		// "11".
		if (isSubmitTimeout(data[1])) {
			mLogModule.warn("old req time. K=[%s] RT=[%s]", data[0], data[1] );

			n_res = updateResultOnSubmitReq(new String[]{data[0], mSession.getNPwd(), mSession.getClassId()},
											Sender.UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[]{	ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "11") ,
												Timex.toFormat14(),
												telco,
												data[0]},
												Sender.UPDATE_RESULT_TYPE.NORMAL);

			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		}

		String receiver = Util.getNumbers(data[2]);

		// receiver is the phone value after Util.getNumbers; if it is null or empty, the row fails
		// with code "22".
		if (receiver == null || receiver.length() == 0) {
			mLogModule.warn("invalid phone number K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver) );

			n_res = updateResultOnSubmitReq(new String[]{	data[0], mSession.getNPwd(), mSession.getClassId()},
																		Sender.UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "22"),
												Timex.toFormat14(),
												telco,
												data[0]},
												Sender.UPDATE_RESULT_TYPE.NORMAL);

			if (n_res < 0) {
				setStatus(888001);	
			}
			return;
		}

		if(data[3] == null || data[3].trim().length() == 0)
		{
			mLogModule.warn("message is null. K=[%s] M=[%s]", data[0], data[3]);

			n_res = updateResultOnSubmitReq(new String[] {	data[0],
															mSession.getNPwd(),
															mSession.getClassId()},
															Sender.UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {	ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "03"),
												Timex.toFormat14(),
												telco,
												data[0] },
												Sender.UPDATE_RESULT_TYPE.NORMAL);

			if(n_res < 0)
			{
				setStatus(888001);
			}
			return;
		}
		// The key was missing from the row, so the result is written with a null key, the submit
		// state is left alone and the status is kept.
		if ("null".equals(data[0])) {

			mLogModule.warn("can't send. key is null. format error. K=[%s] D=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));

			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "03"),
												Timex.toFormat14(),
												telco,
												null},
												Sender.UPDATE_RESULT_TYPE.NORMAL);

			return;
		}
		// check spam filter
		if (ConfigInfo.IS_SMS_SPAM_FILTER && gSpamList.containsKey(receiver)) {
			mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));

			// When agent info is on, the rejected row is still pushed to mTotalQueSMS with its key
			// and the current time, as it is on the callback and duplicate paths and after a send.
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO)
			{
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM",data[0]);
				srData.put("CURRTIME",String.valueOf(System.currentTimeMillis()));
				mTotalQueSMS.push(srData);
			}

			n_res = updateResultOnSubmitReq(new String[] {	data[0],
															mSession.getNPwd(),
															mSession.getClassId()},
															Sender.UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {	ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "93"),
												Timex.toFormat14(),
												telco,
												data[0] },
												Sender.UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		String sender = Util.getNumbers(data[6]);
		// With the callback filter on, the digits of the callback must be a key of gPcbList, or
		// the row fails with code "92".
		if(ConfigInfo.IS_SMS_PCB_FILTER && !gPcbList.containsKey(sender))
		{
			mLogModule.warn("can't send. not registered callback number. K=[%s] C=[%s]", data[0], sender);

			if(ConfigInfo.IS_AGENT_USE_AGENTINFO)
			{
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM",data[0]);
				srData.put("CURRTIME",String.valueOf(System.currentTimeMillis()));
				mTotalQueSMS.push(srData);
			}

			n_res = updateResultOnSubmitReq(new String[]{	data[0], mSession.getNPwd(), mSession.getClassId()},
																		Sender.UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[]{	ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "92"),
												Timex.toFormat14(),
												telco,
												data[0]},
												Sender.UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		// convert msgType
		data[4] = ArreoCodeConverter.convertMsgType2Arr(data[4]);

		String orgaddr = data[6];
		String sn = data[0];
		String rmsg = Util.rtrim(data[3]);

//Dup
		String key_for_dup = receiver + rmsg;
		if(ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).containsKey(key_for_dup)) {
			mLogModule.debug("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]", data[0], key_for_dup);
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO)
			{
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM",data[0]);
				srData.put("CURRTIME",String.valueOf(System.currentTimeMillis()));
				mTotalQueSMS.push(srData);
			}
			n_res = updateResultOnSubmitReq(new String[] {	data[0],
															mSession.getNPwd(),
															mSession.getClassId()},
															Sender.UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "99"),
												Timex.toFormat14(),
												telco,
												data[0]},
												Sender.UPDATE_RESULT_TYPE.NORMAL	);

			return ;
		}
		// These fields stay in mHtDeliver under the key so that checkDeliverAck can rebuild the
		// duplicate key and log the receiver once the ack arrives.
		HashMap<String,String> net_data = new HashMap<String,String>();
		net_data.clear();
		net_data.put(LGUSMS.TID, "");
		net_data.put(LGUSMS.SUBID,data[5]);
		net_data.put(LGUSMS.MSGTYPE, data[4]);
		net_data.put(LGUSMS.NIGHTBLOCK, "0");
		net_data.put(LGUSMS.NIGHTLIFETIME, "0");
		net_data.put(LGUSMS.ORGADDR, orgaddr);
		net_data.put(LGUSMS.DSTADDR, receiver);
		net_data.put(LGUSMS.CALLBACK, data[6]);
		net_data.put(LGUSMS.TEXT, rmsg);
		net_data.put(LGUSMS.SN, sn);

		// The entry is stored before the send so that an ack read right after the send can already
		// find it.
		mLastDeliverPutTime = System.currentTimeMillis();
		mHtDeliver.put(sn, net_data);

		long current_time = System.currentTimeMillis();

		// The untrimmed data[3] goes on the wire, while the trimmed rmsg is what is stored and
		// used for the duplicate key.
		boolean b_res = mNet.sendSubmitReq(0, data[5], sn, orgaddr, receiver, data[3], rptSvrId, data[4]);
		// A failed send removes the pending entry and sets status 888001 without touching the
		// database, so the row's state is left unchanged.
		if (!b_res) {
			mHtDeliver.remove(data[0]);

			mLogSys.error("can't send. DA=[%s] err=[%s] U=[%s]", receiver, mNet.getErrMsg(), mSession.getId());
			setStatus(888001);

			return;
		}

		// BEFORE marks the row as sent but not yet acknowledged; checkDeliverAck later moves it to
		// SUCCESS, RETRY or FAIL.
		n_res = updateResultOnSubmitReq(new String[] {	data[0],
														mSession.getNPwd(),
														mSession.getClassId()},
														Sender.UPDATE_SUBMIT_TYPE.BEFORE);
		if (n_res < 0) {
			mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]", "update_on_submitres_to_before", data[0], mDBLogic.getErrMsg());
		}

		// When duplicate tracking is enabled, the row's primary key is added to mLinkedList.
		if(mDupMaxCount != 0) {
			mLinkedList.add(String.valueOf(db_data.get(mDBLogic.pkName)));
		}

		String subid = (data[5] != null && data[5].length() > 0) ? "(" + data[5] + ")" : "";
		mLogModule.info("DLV U=[%s%s] DA=[%s] K=[%s] T=[%s]",
						mSession.getId(),
						subid,
						RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver),
						data[0],
						mNet.getLastUsedTime() - current_time);

		if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			HashMap<String, String> srData = new HashMap<String, String>();
			srData.put("TRNUM", data[0]);
			srData.put("CURRTIME", String.valueOf(System.currentTimeMillis()));

			mTotalQueSMS.push(srData);
		}
		// In synchronous mode the ack is read right away on this call.
		if (!mIsAsync && checkDeliverAck() < 0) {
			mLogSys.warn("checkDeliverAck return error");
		}
	}

	@Override
	public int checkDeliverAck() {

		long current_time = System.currentTimeMillis();
		int n_res = 0;
		String s_res = mNet.waitMessage();

		// Both AGTRSNDS and AGTRSNDA are accepted as acks; any other reply sets status 888001.
		if (!"AGTRSNDS".equals(s_res) && !"AGTRSNDA".equals(s_res)) {
			mLogModule.error("[SV-2002]can't DLV ACK. U=[%s] n_res=[%s] err=[%s] T=[%s]",
							mSession.getId(),
							s_res,
							mNet.getErrMsg(),
							String.valueOf(System.currentTimeMillis() - current_time));

			setStatus(888001);

			return -1;
		}

		String sn = mNet.getMsgKey();

		// The gateway result code is converted first, so the case labels below are the converted
		// values.
		int result_code = ArreoCodeConverter.convetCode2LG(mNet.getResultCode());

		Map<String,String> net_data = mHtDeliver.get(sn);
		if(net_data == null) {
			mLogSys.warn("DeliverAck data don't search SN=[%s]", sn);

			return -2;
		}

		// The entry is removed before the result is written, so a repeated ack for the same key
		// returns -2.
		mHtDeliver.remove(sn);

		String tr_num = sn;
		String key_for_dup = net_data.get(LGUSMS.DSTADDR) + net_data.get(LGUSMS.TEXT);

		String subid = (net_data.get(LGUSMS.SUBID) != null && net_data.get(LGUSMS.SUBID).length() > 0) ? "(" + net_data.get(LGUSMS.SUBID) + ")" : "";
		switch(result_code) {
			// Converted codes 0 and 18 count as success; only here is the duplicate key
			// registered.
			case 0:
			case 18:
				ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);

				n_res = updateResultOnSubmitReq( new String[] {	tr_num,
																mSession.getNPwd(),
																mSession.getClassId()},
																Sender.UPDATE_SUBMIT_TYPE.SUCCESS);
				// A result of 0 means no row was updated; it is logged but the status is kept.
				if(n_res == 0 ) {
					mLogModule.warn("can't update status after sending. U=[%s%s] K=[%s]", mSession.getId(), subid, tr_num);
				}

				if(n_res < 0) {
					setStatus(888001);
				}

				break;
			// Code 19 is logged as an insufficient count and the row is set to RETRY; the five
			// second sleep holds back the next attempt.
			case 19:
				n_res = updateResultOnSubmitReq(new String[] {	tr_num,
																mSession.getNPwd(),
																mSession.getClassId()},
																Sender.UPDATE_SUBMIT_TYPE.RETRY);

				mLogModule.info("insufficient count U=[%s%s] DA=[%s] K=[%s] R=[%s]",
								mSession.getId(),
								subid,
								RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, net_data.get(LGUSMS.DSTADDR)),
								tr_num,
								String.valueOf(result_code));

				if(n_res < 0) {
					setStatus(888001);
				}

				Util.sleep(5000);
				break;
			// Any other code marks the row failed and writes that code through the code mapper.
			default:
				n_res = updateResultOnSubmitReq(new String[] {	tr_num,
																mSession.getNPwd(),
																mSession.getClassId()},
																Sender.UPDATE_SUBMIT_TYPE.FAIL);

				n_res = updateResult(new String[] {	ResourceManager.getCodeMapper(mModuleName).convert(mClassId, String.valueOf(result_code)),
													Timex.toFormat14(),
													ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL"),
													tr_num},
													Sender.UPDATE_RESULT_TYPE.NORMAL);

				if (n_res < 0) {
					setStatus(888001);
				}

				break;
		}

		mLogModule.info("DAK U=[%s%s] DA=[%s] K=[%s] R=[%s] NT=[%s] DBT=[%s]",
						mSession.getId(),
						subid,
						RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, net_data.get(LGUSMS.DSTADDR)),
						tr_num,
						String.valueOf(result_code),
					 	String.valueOf(mNet.getLastUsedTime() - current_time),
					 	String.valueOf(mDBLogic.getElapseTime()) );

		return n_res;
	}

	@Override
	public int doPingPong() {
		boolean b_res = mNet.sendLinkchkReq();

		if (!b_res) {
			mLogSys.error("[SV-2003]can't ping. err=[%s] U=[%s]", mNet.getErrMsg(), mSession.getId());

			return -1;
		}

		mLogModule.info("PING T=[SEND] U=[%s]", mSession.getId());

		if(!mIsAsync) {
			String s_res = mNet.waitMessage();

			if ("AGTRCHKS".equalsIgnoreCase(s_res)) {
				mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
			} else {
				mLogSys.error("[SV-2002]can't recv pong. s_res=[%s] err=[%s] U=[%s]", String.valueOf(s_res), mNet.getErrMsg(), mSession.getId());
				return -1;
			}
		}
		return 0;
	}

	@Override
	public int doAbnormalForPacket() {
		// reset ack thread variable
		if(mDeliverAckThread != null) {
			mDeliverAckThread = null;
		}
		// reset ack sending data
		mHtDeliver.clear();

		// The receiver stays not ready until authentication succeeds at the end.
		arreoINFClient.getRecevier(mSession.getId()).setReadyToSend(false);

		// switch to the first configured INF server address that differs from the current one
		String[] info_ips = mSession.getIp().split(",");

		// Takes the first listed IP that differs from the last one, e.g. with "A,B": "" gives A,
		// then A gives B, then B gives A. With a single entry the same IP is reused. Ports are
		// picked the same way, but on their own.
		for(int i = 0; i < info_ips.length; i++){
			if(!infoIp.equals(info_ips[i])){
				infoIp = info_ips[i];
				break;
			}
		}

		String[] info_ports = mSession.getPort().split(",");

		for(int i = 0; i < info_ports.length; i++){
			if(!infoPort.equals(info_ports[i])){
				infoPort = info_ports[i];
				break;
			}
		}

		arreoINFClient.initServerInfo(mSession.getId(), mSession.getNPwd(), infoIp, Util.atoi(infoPort), mSession.getArreoRcv(), mSession.getArreoRpt());

		// A null server info means the info server gave no usable answer, so the connect stops
		// here.
		ServerInfo serverInfo = arreoINFClient.getServerInfo(mSession.getNPwd());

		if (serverInfo == null)	{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[SV-2001]can't connet to Arreo SMS INF-Server with=[%s:%s]. err=[%s] U=[%s]", infoIp, infoPort, mNet.getErrMsg(), mSession.getId());

			return -1;
		}

		mLogSys.info(getName()+"=[%s:%s] is connect to Arreo SMS INF-Server. U=[%s]", infoIp, infoPort, mSession.getId());

		ArrayList<String> rcvList = serverInfo.getRcvServerStr();

		String rcv_ip = "";
		String rcv_port = "";
		String rcv_svr_id = "";

		String rptStr = "";
		// pick the first RCV server whose address differs from the current one, with its matching RPT server
		for(int i=0; i < rcvList.size(); i++){

			String rcvStr = rcvList.get(i);

			StringTokenizer st = new StringTokenizer(rcvStr, ":");

			rcv_svr_id = st.nextToken();
			rcv_ip = st.nextToken();
			rcv_port = st.nextToken();

			if (rcv_ip.equals(rcvIp)) {
				continue;
			}

			rcvSvrId = rcv_svr_id;
			rcvIp = rcv_ip;
			rcvPort = rcv_port;

			mLogModule.debug("RCV=[{}]", rcvStr);

			ArrayList<String> rptList = serverInfo.getRptServerStr();

			// The report list is read at the same index as the receive entry, so both lists must
			// be in the same order; only the report id (first token) is kept.
			rptStr = rptList.get(i);

			st = new StringTokenizer(rptStr, ":");

			rptSvrId = st.nextToken();

			mLogModule.debug("RPT=[{}]", rptStr);

			break;
		}

		mNet.setHostIP(rcvIp);
		mNet.setHostPort(Integer.parseInt(rcvPort));

		if (!mNet.makeSocket(0)) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			mLogSys.error("[SV-2001]can't make socket to Arreo SMS RCV-Server with=[%s:%s]. err=[%s]", mNet.getHostIP(), String.valueOf(mNet.getHostPort()), mNet.getErrMsg());

			return -1;
		}

		boolean b_res = mNet.sendBindReq(mSession.getId(), mSession.getNPwd());

		if (!b_res) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[SV-2001]can't connect to Arreo SMS RCV-Server with=[%s:%s]. err=[%s] U=[%s]", mNet.getHostIP(), String.valueOf(mNet.getHostPort()), mNet.getErrMsg(), mSession.getId());

			return -1;
		}

		String n_res = mNet.waitMessage();

		// The bind reply must be AGTRCONA, and its result must be SUCC, or the attempt fails as a
		// bind or auth error.
		if (!"AGTRCONA".equalsIgnoreCase(n_res)) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[SV-2001]can't connect to Arreo SMS RCV-Server with=[%s:%s]. err=[%s] U=[%s]", mNet.getHostIP(), String.valueOf(mNet.getHostPort()),"no bind ack. res=["+n_res+"] err=["+mNet.getErrMsg()+"],",mSession.getId());

			return -1;
		}

		String result = mNet.getResult();

		if (!"SUCC".equalsIgnoreCase(result)) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
			mLogSys.error("[SV-2001]can't auth to Arreo SMS RCV-Server with=[%s:%s]. code=[%s] desc=[%s] U=[%s]",
						mNet.getHostIP(),
						String.valueOf(mNet.getHostPort()),
						result,
						ResourceManager.getResultDescriptor(mModuleName).getDescription(n_res, result),
						mSession.getId());

			return -1;
		}

		// The socket read timeout is set only after authentication, so waits during bind use
		// whatever timeout the socket had before.
		mNet.setSoTimeOut(mSocketTimeout);

		arreoINFClient.getRecevier(mSession.getId()).setReadyToSend(true);
		arreoINFClient.getRecevier(mSession.getId()).setStatus(888001);

		mLogSys.info(getName()+"=[%s:%s] is connected to Arreo SMS RCV-Server. U=[%s]", mNet.getHostIP(), String.valueOf(mNet.getHostPort()), mSession.getId());

		return 1;
	}

}
