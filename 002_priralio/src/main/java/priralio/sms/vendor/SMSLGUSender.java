/*
 * Sends queued SMS rows from the database to a remote SMS server over a socket through
 * LGUSMSPacket, and handles that server's replies. doAbnormalForPacket opens the socket and runs
 * the bind handshake; with secure auth it also sets up a session key. doNormalService checks one
 * row, stores its payload in mHtDeliver under the row key and sends it. checkDeliverAck reads the
 * reply, finds the stored payload by SN and writes the outcome back through the inherited update
 * methods. In synchronous mode doNormalService and doPingPong read their own replies; in
 * asynchronous mode an ack thread started after binding reads them.
 */
package priralio.sms.vendor;

import com.shcard.security.SHEncAriaEmail;

import java.util.HashMap;
import java.util.Map;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.SMSDBField;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.MsgTypeConv;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.common.util.SessionEncrypt;
import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;

import yoyozo.util.Timex;
import yoyozo.util.Util;

public class SMSLGUSender extends Sender {
	/**
	 * Socket wrapper for the server connection; every send, wait and field read in this class goes
	 * through it, so it also holds the fields of the last received message.
	 */
	LGUSMSPacket 		mNet 			= null;
	SessionEncrypt mSessionEncrypt = new SessionEncrypt();
	/**
	 * Session key passed to the encrypted send and decrypt calls. It starts as 32 bytes and is
	 * replaced during binding only when BIND_ENCRYPTION_TYPE is positive.
	 */
	byte[]				mSessionKey		=	new byte[32];
	/**
	 * Shared counter that receives socket send durations when agent info is enabled.
	 */
	SendSpeedCounter artCounter = SendSpeedCounter.getInstance();

	public SMSLGUSender(SessionBean session, int module_type) {
		super(session, module_type);
		
		// mClassId is the key the code mapper uses to turn reply codes and local reason codes into
		// stored result codes.
		mClassId = "LGU";
		// The packet object only records the address here; the socket itself is created later by
		// makeSocket in doAbnormalForPacket.
		mNet = new LGUSMSPacket( mSession.getIp(), Util.atoi(mSession.getPort()) );
		// Starting status; failure paths in this class later switch it to 888001.
		setStatus( 888006 );		
	}

	public long getLastUsedTime() {
		return mNet.getLastUsedTime();
	}

	public boolean isConnected() {
		return mNet.isConnected();
	}

	public void close() {
		mNet.close();
	}

	/******************************************************************************************************
	 * DB에서 데이터를 로딩해오기 전에 이 부분이 호출된다.
	 * 상속받는 클래스에서 여기에서 약간의 준비과정만 있으면 된다.
	 ******************************************************************************************************/
	public int preparation() { return 0; }

	/******************************************************************************************************
	 * 여러분이 상속받아야 하는 자리.
	 ******************************************************************************************************/
	public void doNormalService(Map<String, String> db_data) {
		// Holds the return of the last DB update; a negative value switches the sender status to
		// 888001 on most failure paths.
		int n_res = 0;
		/*****************************************************************************
		 *  여기에서 상속받는 클래스마다 다른 처리가 분기된다.
		 *****************************************************************************/
		// SMS는 사전에 자기분류체계를 세워놓고 이렇게 동적로딩되는 코드에서 보완한다.
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		// Row fields by index: 0 key, 1 send date, 2 receiver, 3 text, 4 message type, 5 sub id, 6
		// callback. Index 0 and 4 go through String.valueOf, so a missing value becomes the text
		// "null" rather than null.
		String[] data = new String[ 7 ];
		data[ 0 ] = String.valueOf( db_data.get( SMSDBField.TR_NUM ) );
		data[ 1 ] = db_data.get( SMSDBField.TR_SENDDATE );
		data[ 2 ] = db_data.get( SMSDBField.TR_PHONE );
		data[ 3 ] = db_data.get( SMSDBField.TR_MSG );
		data[ 4 ] = String.valueOf( db_data.get( SMSDBField.TR_MSGTYPE ));
		data[ 5 ] = db_data.get( SMSDBField.TR_ID );
		data[ 6 ] = db_data.get( SMSDBField.TR_CALLBACK );

		// 암호화된 수신번호는 복호화한다.
		if ( data[ 2 ] != null && data[ 2 ].length() > 15 ) {
			try {
				data[2] = SHEncAriaEmail.decrypt( data[2] );
			} catch( Exception e ) {
				mLogSys.info( "SHEncAriaEmail.decrypt occured error. P=[%s]", data[ 2 ] );
				n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "22"), Timex.toFormat14(), telco, data[0]},
														 Sender.UPDATE_RESULT_TYPE.NORMAL);
				if (n_res < 0) {
					setStatus(888001);
				}
				return;
			}

		}

		// Rows that isSubmitTimeout rejects by send date are marked FAIL on the submit side and
		// then given mapped code "11" before anything is sent.
		if (isSubmitTimeout(data[1])) {
			mLogModule.warn("old req time. K=[%s] RT=[%s]", data[0], data[1]);
			
			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "11"), Timex.toFormat14(), telco, data[0]},
													 Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		}
		// Receiver and callback are reduced with Util.getNumbers; the reduced sender is the value
		// checked against the callback registration list below.
		String receiver = Util.getNumbers(data[2]);
		String sender = Util.getNumbers(data[6]);
		// The checks below run in order and the first match wins: empty receiver, blank text,
		// missing key, spam receiver, unregistered callback. Each one marks the row failed and
		// returns without sending.
		if (receiver == null || receiver.length() == 0) {
			mLogModule.warn("invalid phone number K=[%s] DA=[%s]",
											data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));

			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "22"), Timex.toFormat14(), telco, data[0]},
													 Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		} else if (data[3] == null || data[3].trim().length() == 0) {
			mLogModule.warn("message is null. K=[%s] M=[%s]", data[0], data[3]);

			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "03"), Timex.toFormat14(), telco, data[0]},
													 Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		} else if ("null".equals(data[0])) {
			mLogModule.warn("can't send. key is null. format error. K=[%s] D=[%s]",
											data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			
			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "03"), Timex.toFormat14(), telco, null},
												 	 Sender.UPDATE_RESULT_TYPE.NORMAL);
			return;
		} else if (ConfigInfo.IS_SMS_SPAM_FILTER && gSpamList.containsKey(receiver)) {
			mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]",
											data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			// 스팸문자는 카운트에서 제외. 즉 카운트를 올림
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO){
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", System.currentTimeMillis()+"");
				mTotalQueSMS.push(srData);
			}
			
			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "93"), Timex.toFormat14(), telco, data[0]},
													 Sender.UPDATE_RESULT_TYPE.NORMAL);
			return;
		} else if (ConfigInfo.IS_SMS_PCB_FILTER && ! gPcbList.containsKey(sender)) {
			mLogModule.warn("can't send. not registered callback number. K=[%s] C=[%s]", data[0], sender);

			// 비사전등록번호는 카운트에서 제외. 즉 카운트를 올림
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO){
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", System.currentTimeMillis()+"");
				mTotalQueSMS.push(srData);
			}

			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "92"), Timex.toFormat14(), telco, data[0]},
													 Sender.UPDATE_RESULT_TYPE.NORMAL);
			return;
		} else {
			// The message type goes through the schema converter first and then
			// MsgTypeConv.convSMS; the result is sent as MSGTYPE.
			data[4] = ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]);
			data[4] = MsgTypeConv.convSMS(data[4]);
			
			String orgaddr = data[6];
			String sn = data[0];
			String rmsg = Util.rtrim(data[ 3 ]);
			
			/****************************************************************************
			 * Duplication Check Logic
			 ****************************************************************************/
			String key_for_dup = receiver + rmsg;
			// The key is the receiver plus the right-trimmed text, so "123" and "hi " give
			// "123hi". A key is registered only after a success reply in checkDeliverAck, so a
			// message that has not yet been confirmed does not block a repeat.
			if (ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).containsKey(key_for_dup)) {
				mLogModule.debug("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]", data[0], key_for_dup);
				
				// 중복문자는 카운트에서 제외. 즉 카운트를 올림
				if (ConfigInfo.IS_AGENT_USE_AGENTINFO){
					HashMap<String, String> srData = new HashMap<String, String>();
					srData.put("TRNUM", data[0]);
					srData.put("CURRTIME", System.currentTimeMillis()+"");
					mTotalQueSMS.push(srData);
				}

				n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
				n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "99"), Timex.toFormat14(), telco, data[0]},
														 Sender.UPDATE_RESULT_TYPE.NORMAL);
				return;
			}

			HashMap<String, String> net_data = new HashMap<String, String>();
			net_data.clear();
			net_data.put(LGUSMS.TID				, "");
			net_data.put(LGUSMS.ID						, mSession.getId());
			net_data.put(LGUSMS.SUBID					, data[5]);
			net_data.put(LGUSMS.MSGTYPE				, data[4]);
			net_data.put(LGUSMS.NIGHTBLOCK		, "0");
			net_data.put(LGUSMS.NIGHTLIFETIME	, "0");
			net_data.put(LGUSMS.ORGADDR				, orgaddr);
			net_data.put(LGUSMS.DSTADDR				, receiver);
			net_data.put(LGUSMS.CALLBACK			, data[6]);
			net_data.put(LGUSMS.TEXT					, rmsg );
			net_data.put(LGUSMS.SN						, sn);

			// The payload is stored under the row key before sending so that checkDeliverAck,
			// which finds it by the SN from the reply, can match it. It is removed again if the
			// send fails.
			mLastDeliverPutTime = System.currentTimeMillis();
			mHtDeliver.put( sn, net_data );
			
			// 보안 인증 방식과 암호화 여부에 따라 전문 타입을 정한다.
			long current_time = System.currentTimeMillis();
			boolean b_res = false;
			// Header type follows the auth mode: 2 with encryption sends 32 with the session key,
			// 1 sends 22 with the key, 2 without encryption sends 32 in plain, and anything else
			// sends 12. checkDeliverAck accepts the matching reply types 33, 23 and 13.
			if( ConfigInfo.SMS_SECURE_AUTH == 2 && ConfigInfo.BIND_ENCRYPTION_TYPE > 0 ) {
				b_res = mNet.send(32, net_data, mSessionKey );
			} else if( ConfigInfo.SMS_SECURE_AUTH == 1 ) {
				b_res = mNet.send(22, net_data, mSessionKey );
			} else if( ConfigInfo.SMS_SECURE_AUTH == 2 && ConfigInfo.BIND_ENCRYPTION_TYPE == 0 ) {
				b_res = mNet.send(32, net_data );
			} else {
				b_res = mNet.send(12, net_data );
			}

			if ( ConfigInfo.IS_AGENT_USE_AGENTINFO ){
				long nt = System.currentTimeMillis() - current_time;
				// A clock step backwards could make the difference negative; it is clamped to zero
				// before counting.
				if (nt < 0)	nt = 0;
				artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
			}
			// A failed send drops the stored payload and sets status 888001 but leaves the submit
			// state unchanged, so no BEFORE update is written for this row.
			if (!b_res) {
				mHtDeliver.remove(data[0]);
				mLogSys.error("[SV-2002]can't send. DA=[%s] K=[%s] err=[%s] T=[%s]",
												RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[2]),
												data[0], mNet.getErrMsg(),
												System.currentTimeMillis() - current_time);

				setStatus(888001);
				return;
			}

			// BEFORE is written only after a successful send; checkDeliverAck later moves the row
			// to SUCCESS, RETRY or FAIL.
			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.BEFORE);
			if (n_res < 0) {
				mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]", "update_on_submitres_to_before", data[0], mDBLogic.getErrMsg());
			}
			// The row's primary key value is appended to mLinkedList only when mDupMaxCount is
			// positive.
			if (mDupMaxCount > 0) {
				mLinkedList.add(String.valueOf(db_data.get(mDBLogic.pkName)));
			}

			// The sub id is shown in brackets after the user id when present, so id "u1" with sub
			// id "a" logs as "u1(a)".
			String subid = ((data[5] != null && data[5].length() > 0) ? "(" + data[5] + ")" : "");
			mLogModule.info("DLV U=[%s%s] DA=[%s] K=[%s] T=[%s]", mSession.getId(), subid,
											 RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver),
											 data[0], mNet.getLastUsedTime() - current_time);

			if ( ConfigInfo.IS_AGENT_USE_AGENTINFO ){
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", System.currentTimeMillis()+"");
				mTotalQueSMS.push(srData);
			}

			// In synchronous mode the reply is read right away on this thread; in asynchronous
			// mode the ack thread started at bind time reads it.
			if (!mIsAsync) {
				if( checkDeliverAck() < 0 ) {
					mLogSys.warn("checkDeliverAck return error");
				}
			}
		}
	}


	/******************************************************************************************************
	 * 동기화 모드일때 전문에 대한 데이터를 읽어낸다.
	 ******************************************************************************************************/
	public int checkDeliverAck() {
		long current_time = System.currentTimeMillis();

		// Ping replies 100 or 110 can arrive here and are returned before any pending payload is
		// touched. A socket timeout (-100) drops every pending payload, because their replies can
		// no longer be matched.
		int n_res = mNet.waitMessage();
		if( n_res == 100 || n_res == 110 ) {
			mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
			return n_res;
		} else if( n_res == -100 ) {
			mLogModule.error("[SV-2004]Socket Timeout [%s]. Remove DLV Data C=[%s]",
							mSocketTimeout, String.valueOf( mHtDeliver.size() ));
			mHtDeliver.clear();
			setStatus( 888001 );
			return -1;
		} else if( n_res != 23 && n_res != 33 && n_res != 13) {
			mLogModule.error("[SV-2002]can't DLV ACK. U=[%s] n_res=[%s] err=[%s] T=[%s]",
							mSession.getId(), String.valueOf( n_res ), mNet.getErrMsg(),
								String.valueOf( System.currentTimeMillis() - current_time ));

			setStatus( 888001 );
			return -1;
		}

		// The body is decrypted whenever any secure auth mode is used with encryption. A decrypt
		// failure is only logged, and SN and RESULT are still read afterwards.
		if( ConfigInfo.SMS_SECURE_AUTH > 0 && ConfigInfo.BIND_ENCRYPTION_TYPE > 0 ) {
			n_res = mNet.decryptContent( mSessionKey );
			if ( n_res < 0 ) {
				mLogSys.error("[SV-2002]can't decrypt DAK content. err=[%s]", mNet.getErrMsg());
			}
		}

		String sn					= mNet.getString(LGUSMS.SN);
		int result 					= mNet.getInt(LGUSMS.RESULT);

		// A reply whose SN has no pending payload returns -2 and leaves the DB unchanged.
		Map<String, String> net_data	= mHtDeliver.get(sn);

		if (net_data == null) {
			mLogSys.warn("DeliverAck data don't search SN=[%s]", sn );
			return -2;
		}

		mHtDeliver.remove(sn);
		
		String tr_num = sn;
		// Rebuilds the same receiver-plus-text key that doNormalService checked, so a success here
		// blocks later identical messages.
		String key_for_dup = net_data.get(LGUSMS.DSTADDR) + net_data.get(LGUSMS.TEXT);

		String subid = ((net_data.get(LGUSMS.SUBID) != null && net_data.get(LGUSMS.SUBID).length() > 0) ?
								"(" + net_data.get(LGUSMS.SUBID) + ")" : "");


		// Results 0 and 18 count as sent, 19 marks the row for retry, and every other code marks
		// it failed with the code run through the code mapper.
		switch(result) {
			case 0:
			case 18:
				ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);
				
				n_res = updateResultOnSubmitReq(new String[]{ tr_num, mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.SUCCESS);
				// A zero return is only logged as a warning; unlike a negative one it does not
				// change the status.
				if (n_res == 0) {
					mLogModule.warn("can't update status after sending. U=[%s%s] K=[%s]",
											mSession.getId(), subid, tr_num);
				}
				if (n_res < 0) {
					setStatus(888001);
				}
				break;
			case 19:
				n_res = updateResultOnSubmitReq(new String[]{ tr_num, mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.RETRY);
				
				mLogModule.info("insufficient count U=[%s%s] DA=[%s] K=[%s] R=[%s]",
												mSession.getId(), subid,
												RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, net_data.get(LGUSMS.DSTADDR)),
												tr_num, String.valueOf( result ));
				if (n_res < 0) {
					setStatus(888001);
				}

				// Blocks whichever thread called checkDeliverAck for five seconds before the next
				// reply is read.
				Util.sleep(5000);
				break;
			default:
				n_res = updateResultOnSubmitReq(new String[]{ tr_num, mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
				n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, String.valueOf( result )),
																					 Timex.toFormat14(),
																					 ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL"),
																					 tr_num},
														 Sender.UPDATE_RESULT_TYPE.NORMAL);
				if (n_res < 0) {
					setStatus(888001);
				}
				break;
		}

		// In auth mode 2, the extra reply fields (count, accept time, reason, customer, origin)
		// are also logged once the logger options reach 8.
		if ( ConfigInfo.SMS_SECURE_AUTH == 2 ) {
			mLogModule.info("DAK U=[%s%s] DA=[%s] K=[%s] R=[%s] NT=[%s] DBT=[%s]",
											mSession.getId(), subid,
											RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, net_data.get(LGUSMS.DSTADDR)),
											tr_num, result,
											mNet.getLastUsedTime() - current_time,
											mDBLogic.getElapseTime());
			if (mLogModule != null && mLogModule.getOptions() >= 8){
				mLogModule.debug("DAK2 COUNT=[%s] ACPTIME=[%s] DESC=[%s] CUSTOMER=[%s] ORGADDR=[%s]",
						mNet.getInt(LGUSMS.COUNT), mNet.getString(LGUSMS.ACCEPTTIME), mNet.getString(LGUSMS.REASON),
						mNet.getString(LGUSMS.CUSTOMER), mNet.getString(LGUSMS.ORGADDR));
			}
		} else {
			mLogModule.info("DAK U=[%s%s] DA=[%s] K=[%s] R=[%s] NT=[%s] DBT=[%s]",
											mSession.getId(), subid,
											RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, net_data.get(LGUSMS.DSTADDR)),
											tr_num, result,
											mNet.getLastUsedTime() - current_time,
											mDBLogic.getElapseTime());
		}
		// Returns the last DB update result from the switch, not the reply type.
		return n_res;
	}

	/******************************************************************************************************
	 * 연동서버 체크를 하는 부분이다.
	 * 실패할경우 -1을 반환하도록 한다.
	 ******************************************************************************************************/
	public int doPingPong() {
		HashMap<String, String> net_data = new HashMap<String, String>();
		// RESULT "1" is the only body field of the ping.
		net_data.put( LGUSMS.RESULT, "1" );

		int header_type = 100;
		// Mode 2 uses ping header 110 and every other mode uses 100; checkDeliverAck and the wait
		// below accept both reply types.
		if( ConfigInfo.SMS_SECURE_AUTH == 2 ) {
			header_type = 110;
		}

		boolean b_res = mNet.send( header_type, net_data );
		if( !b_res ) {
			mLogSys.error("[SV-2003]can't ping. err=[%s]", mNet.getErrMsg());
			return -1;
		} else {
			mLogModule.info("PING T=[SEND] U=[%s]", mSession.getId());
		}

		/**************************************************************************
		 * 동기 모드일 때는 여기에서 PONG 응답을 기다린다.
		 **************************************************************************/
		if (! mIsAsync) {
			int n_res = mNet.waitMessage();
			if( n_res != 100 && n_res != 110 ) {
				mLogSys.error("[SV-2002]can't recv pong. s_res=[%s] err=[%s]", String.valueOf( n_res ), mNet.getErrMsg());
				return -1;
			} else {
				mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
				return 0;
			}
		}
		
		return 0;
	}

	/******************************************************************************************************
	 * 처리중에 오류를 만나면 여기에서 연동서버와 다시 접속을 시도한다.
	 ******************************************************************************************************/
	public int doAbnormalForPacket() {
		// Drops the reference to the old ack thread; a new one is started only at the end if
		// binding succeeds in asynchronous mode.
		if (mDeliverAckThread != null) {
			mDeliverAckThread = null;
		}
		// Pending payloads from the previous connection are discarded, so replies on the new link
		// can only match messages sent after reconnecting.
		mHtDeliver.clear();

		/*****************************************************************************
		 * Socket 생성 확인
		 *****************************************************************************/
		if (! mNet.makeSocket()) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			mLogSys.error("[SV-2001]can't make socket. err=[%s]", mNet.getErrMsg());
			return -1;
		}

		/*****************************************************************************
		 * 연동서버의 연동체크를 한다.
		 *****************************************************************************/
		HashMap<String, String> net_data = new HashMap<String, String>();


		// Secure mode runs two round trips: a link request (28 or 38) answered by 29 or 39, then a
		// bind (20 or 30) answered by 21 or 31. Legacy mode runs one: bind 10 answered by 11.
		int header_type = -1;
		long current_time = 0;
		boolean b_res = false;
		int code = 0;
		int n_res = 0;
		String hashPwd = "";

		/*****************************************************************************
		 * [ 통신방식 ]
		 * 2: 새로운 기능 ( SMS 평문 통신프로토콜 ) + 1
		 * 1: 새로운 기능 ( 새로운 통신프로토콜, 비경개 통신 ) + 1
		 * 0: 기존동작 ( 기존 동작, 비보안 통신 ) 
		 *****************************************************************************/
		if( ConfigInfo.SMS_SECURE_AUTH > 0 ) {
			// SMS 통신 선연동 전송
			header_type = 28;
			// Mode 2 uses the 30-range header types and mode 1 uses the 20-range types.
			if( ConfigInfo.SMS_SECURE_AUTH == 2 ) {
				header_type = 38; 
			}

			current_time = System.currentTimeMillis();
			// The link request carries an empty body.
			b_res = mNet.send( header_type, net_data );
			if( ConfigInfo.IS_AGENT_USE_AGENTINFO ){
				long nt = System.currentTimeMillis() - current_time;
				if (nt < 0)	nt = 0;
				artCounter.countNT_SMS( "socketSendNT", String.format("%d", nt) );
			}
			if( ! b_res ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");
				mLogSys.error("[SV-2001]can't connect to LGU+ SMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
				return -1;
			}

			n_res = mNet.waitMessage();
			if( n_res != 29 && n_res != 39 ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_RESPONSE_FAIL");
				mLogSys.error("[SV-2001]can't connect to LGU+ SMS Server with=[%s]. err=[%s]",
														 mSession,
														 "no service ack. res=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
				return -1;
			}

			if( ConfigInfo.BIND_ENCRYPTION_TYPE == 0 ) {
				// The RESULT value from the link reply is passed with the stored password to
				// getPwd, and the first argument is 0 or 1 depending on whether encryption is off.
				// The hashed value, not the plain password, is what gets bound.
				hashPwd = mSessionEncrypt.getPwd( 0, mNet.getInt( LGUSMS.RESULT ), mSession.getNPwd() );
			} else {
				hashPwd = mSessionEncrypt.getPwd( 1, mNet.getInt( LGUSMS.RESULT ), mSession.getNPwd() );
			}

			// SMS 인증전문 전송
			net_data.clear();
			net_data.put( LGUSMS.ID, mSession.getId() );
			net_data.put( LGUSMS.PWD, hashPwd );
			net_data.put( LGUSMS.LINE_TYPE, "S" );
			net_data.put( LGUSMS.VERSION, ConfigInfo.APP_INFO );
			if( ConfigInfo.BIND_ENCRYPTION_TYPE == 0 ) {
				net_data.put( LGUSMS.AUTH, "0" );
			} else {
				net_data.put( LGUSMS.AUTH, "1" );
			}
			// AUTH and CIPHER both tell the server the configured encryption type, the first as 0
			// or 1 and the second as the raw number.
			net_data.put( LGUSMS.CIPHER, (String.valueOf( ConfigInfo.BIND_ENCRYPTION_TYPE )));

			header_type = 20;
			if( ConfigInfo.SMS_SECURE_AUTH == 2 ) {
				header_type = 30;
			}

			current_time = System.currentTimeMillis();
			b_res = mNet.send( header_type, net_data );

			if ( ConfigInfo.IS_AGENT_USE_AGENTINFO ){
				long nt = System.currentTimeMillis() - current_time;
				if (nt < 0)	nt = 0;
				artCounter.countNT_SMS( "socketSendNT", String.format("%d", nt) );
			}

			if( ! b_res ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[SV-2001]can't bind to LGU+ SMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
				return -1;
			}

			n_res = mNet.waitMessage();
			if( n_res != 21 && n_res != 31 ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[SV-2001]can't connect to LGU+ SMS Server with=[%s]. err=[%s]",
														 mSession,
														 "no bind ack. res=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
				return -1;
			}

			// A bind reply that arrives with a nonzero RESULT is an authentication refusal,
			// reported through the result descriptor.
			code = mNet.getInt( LGUSMS.RESULT );
			if( code != 0 ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
				mLogSys.error("[SV-2001]can't auth to LGU+ SMS Server with=[%s]. code=[%s] desc=[%s]",
														 mSession, code, ResourceManager.getResultDescriptor(mModuleName).getDescription( n_res, code ));
				return -1;
			}

			// 인증서 복호화시 필요한 값들을 Get
			String privateKeyFile = ConfigInfo.HOME_DIR + "/conf/" + mModuleName + "/pem/" + mSession.getId() + ".pem";
			// The encrypted session key is a 128-byte block right after the header in the raw
			// reply bytes. The offset is 44 in mode 2 and 28 in mode 1, as the header sizes in the
			// comments show.
			byte[] stream = mNet.getReadStream();
			byte[] encryptedKey = new byte[ 128 ];

			if ( ConfigInfo.SMS_SECURE_AUTH == 2 ) {
				// HEADER 2.0 3 + 41: 44
				System.arraycopy( stream, 44, encryptedKey, 0, 128 );
			} else if ( ConfigInfo.SMS_SECURE_AUTH == 1 ) {
				// HEADER 1.0 3 + 25: 28
				System.arraycopy( stream, 28, encryptedKey, 0, 128 );
			}

			// 통신 구간 암호화 모드 설정
			if( ConfigInfo.BIND_ENCRYPTION_TYPE > 0 ) {
				// The key is decrypted with the private key file only when encryption is on; a
				// null result fails the bind with -1.
				mSessionKey = mSessionEncrypt.getSessionKey( privateKeyFile, encryptedKey );
				if( mSessionKey == null ) {
					mLogSys.error("[SV-2001]fail to get session key. E[%s]", getErrMsg());
					return -1;
				} else {
					mLogSys.info( getName() + "=[%s] is Cipher Mode On.", mSession );
				}
			}

		} else {
			// Legacy bind sends the stored password as is, plus a TID set from the current time in
			// milliseconds.
			net_data.put( LGUSMS.ID, mSession.getId() );
			net_data.put( LGUSMS.PWD, mSession.getNPwd() );
			net_data.put( LGUSMS.TID, String.valueOf( System.currentTimeMillis() ));
			net_data.put( LGUSMS.LINE_TYPE, "S" );
			net_data.put( LGUSMS.VERSION, ConfigInfo.APP_INFO );

			current_time = System.currentTimeMillis();
			b_res = mNet.send( 10, net_data );
			if ( ConfigInfo.IS_AGENT_USE_AGENTINFO ){
				long nt = System.currentTimeMillis() - current_time;
				if (nt < 0)	nt = 0;
				artCounter.countNT_SMS( "socketSendNT", String.format("%d", nt) );
			}
			if( ! b_res ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[SV-2001]can't bind to LGU+ SMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
				return -1;
			}

			n_res = mNet.waitMessage();
			if( n_res != 11 ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[SV-2001]can't connect to LGU+ SMS Server with=[%s]. err=[%s]",
														 mSession,
														 "no bind ack. res=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
				return -1;
			}

			code = mNet.getInt( LGUSMS.RESULT );
			if( code != 0 ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
				mLogSys.error("[SV-2001]can't auth to LGU+ SMS Server with=[%s]. code=[%s] desc=[%s]",
														 mSession, code, ResourceManager.getResultDescriptor(mModuleName).getDescription( n_res, code ));
				return -1;
			}

		}

		// The read timeout is applied only after binding, so the handshake waits above run before
		// it is set.
		mNet.setSoTimeOut( mSocketTimeout );

		if( mIsAsync ) {
			// Asynchronous mode reads replies on a separate thread, which is why doNormalService
			// and doPingPong skip their own waits when mIsAsync is set.
			startDeliverAckThread();
		}

		mLogSys.info( getName() + "=[%s] is connected to LGU+ SMS Server", mSession);
		// Returns 1 on success, while the failure paths return -1.
		return 1;
	}
}
