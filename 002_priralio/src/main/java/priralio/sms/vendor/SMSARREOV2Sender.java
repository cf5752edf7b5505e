/*
 * Sends SMS rows taken from a send queue over a packet connection and records each outcome in the
 * database. doNormal pops at most one row per call and drops keys it has seen recently. It hands
 * the row to doNormalService, which validates, filters, submits it and parks its key in
 * SubmitAckExpirer. doNormalWaitMessage then reads one incoming packet and routes submit responses
 * to checkDeliverAck and delivery reports to doNormalReport. Pending submits leave the expirer
 * when a response arrives or when the pruner marks them for retry. Link and database failures
 * raise status 888001, and doAbnormalForPacket reopens and authenticates the connection.
 */
package priralio.sms.vendor;

import com.shcard.security.SHEncAriaEmail;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.api.arreo.v2.ArreoV2Packet;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.SMSDBField;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;

import yoyozo.util.Timex;
import yoyozo.util.Util;

	public class SMSARREOV2Sender extends Sender {
		private final int SUBMIT_ACK_EXPIRE_SECOND = 60;
		private final int MAX_SUBMIT_COUNT = 50;
		private ArreoV2Packet mNet = null;
		/**
		 * Phone-plus-message key of the row being sent. It is stored with the pending submit so
		 * that checkDeliverAck can register it in the duplicate checker once the submit is
		 * acknowledged.
		 */
		String mKeyForDup = null;
		/**
		 * Created in preparation, while doNormal calls its pruner on every pass, so preparation
		 * must run before the first doNormal.
		 */
		private SubmitAckExpirer submitAckExpirer;
		private int submitAckExpirationSec = 60;
		private int submitCount = 0;
		private int submitAckCount = 0;
		SendSpeedCounter artCounter = SendSpeedCounter.getInstance();

		public SMSARREOV2Sender(SessionBean session, int module_type) {
			super(session, module_type);

			mClassId = "ARREOV2";

			mNet = new ArreoV2Packet(	mSession.getIp(), Util.atoi(mSession.getPort())
									,	mSession.getId(), mSession.getNPwd()
									);

			mLogModule.info("[%s]=[%s] starts.", getName(), mSession);
			setStatus(888006);
		}

		@Override
		public long getLastUsedTime() { return mNet.getLastUsedTime(); }

		@Override
		public boolean isConnected() { return mNet.isConnected(); }

		@Override
		public void close() { mNet.close(); }

		@Override
		public int preparation() {

			// Created only once, so repeated preparation calls keep the same pending submits.
			if(submitAckExpirer == null) submitAckExpirer = new SubmitAckExpirer(submitAckExpirationSec);

			return 0;
		}

		@Override
		public void doNormal() {
			// A new row is popped only while mLastDeliverPutTime is 0; checkDeliverAck and
			// doAbnormalForPacket both set it back to 0.
			if(mLastDeliverPutTime == 0) {
				Map<String,String> db_data = (Map<String,String>) mSendQue.pop();

				if(db_data == null) {
					mIsSending = false;

					// On an idle queue a link check goes out once the connection has been unused
					// for more than 25 s. This keeps traffic flowing, which the 60 s no-data check
					// in doNormalWaitMessage relies on.
					if(System.currentTimeMillis() - mNet.getLastUsedTime() > 25*1000) {
						if( doPingPong() < 0 ) {
							mLogSys.error("can't ping. err=[%s]", mNet.getErrMsg());
							setStatus(888001);
						}
						else {
							mLogModule.info("PING T=[SEND] U=[%s]", mSession.getId());
						}
					}

					if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 20*1000) {
						if(mDBLogic.checkConnection() == false) {
							setStatus(888001);
						}
					}
				}
				else {
					mIsSending = true;

					// Rows are handled only while submitCount is below MAX_SUBMIT_COUNT.
					if(submitCount < MAX_SUBMIT_COUNT) {
						// The key comes from the table's primary-key column; String.valueOf turns
						// a missing value into the text "null".
						String tr_num = String.valueOf(db_data.get(mDBLogic.pkName));

						if(mDupMaxCount !=0 ) {
							// A key already in the recent-key list is not resent: its submit
							// status is forced to SUCCESS and the pass ends before waiting for
							// packets.
							if(mLinkedList.containsKey(tr_num)) {
								mLogModule.warn("a recently sending key K=[%s]", tr_num);

								/* 기발송 메세지 처리결과를 강제로 성공처리한다. */
								int n_res = updateResultOnSubmitReq(		new String[] { tr_num, mSession.getId(), mSession.getClassId() }
																	,	UPDATE_SUBMIT_TYPE.SUCCESS
																	);

								if(n_res == 0) {
									mLogModule.warn("can't update status after sending. U=[%s] K=[%s]", mSession.getId(), tr_num);
								}

								if(n_res < 0) setStatus(888001);

								return ;
							}
							else {
								// Keys are polled until the list holds fewer than mDupMaxCount, so
								// the add after a successful send keeps it at that size. With
								// mDupMaxCount 3 and 3 keys held, one is polled and the later add
								// brings it back to 3.
								while(mLinkedList.count() >= mDupMaxCount) {
									String key = (String) mLinkedList.poll();

									// Logs only when option bit 0x08 or 0x10 is set.
									if(mLogModule != null && (mLogModule.getOptions() & 0x18 ) > 0) {
										mLogModule.debug("key poll = [%s]", key);
									}
								}
							}
						}

						doNormalService(db_data);
					}
					else {
						// Both counters return to 0 together, and only when the ack count has
						// caught up with the submit count.
						if( (submitCount == submitAckCount) ) {
							submitCount = submitAckCount = 0;
						}
					}

					mIsSending = false;
				}
			}

			// Runs on every call, whether or not a row was sent, so responses and reports are read
			// even while the queue is empty.
			doNormalWaitMessage();

			submitAckExpirer.pruner();
		}

		@Override
		public void doNormalService(final Map<String,String> db_data) {
			int n_res = 0;
			String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
			String[] data = null;

			// Positions used below: 0 key, 1 send date, 2 phone, 3 message, 4 message type, 5 id,
			// 6 callback.
			data = new String[] {
							  String.valueOf(db_data.get(SMSDBField.TR_NUM))
							, db_data.get(SMSDBField.TR_SENDDATE)
							, db_data.get(SMSDBField.TR_PHONE)
							, db_data.get(SMSDBField.TR_MSG)   // msg
							, db_data.get(SMSDBField.TR_MSGTYPE)
							, db_data.get(SMSDBField.TR_ID)
							, db_data.get(SMSDBField.TR_CALLBACK)  // callback
						};

			// A phone value longer than 15 characters is decrypted in place. If decryption throws,
			// the row gets mapped code "22" and is not sent.
			if(data[2] != null && data[2].length() > 15) {
				try {
					data[2] = SHEncAriaEmail.decrypt( data[2]);
				}
				catch(Exception e) {
					mLogSys.info("SHEncAriaEmail.decrypt occured error. P=[%s]", data[2]);

					n_res = updateResult( new String[] {
								  ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "22")
								, Timex.toFormat14()
								, telco
								, data[0]
							}, Sender.UPDATE_RESULT_TYPE.NORMAL);

					if(n_res < 0) setStatus(888001);

					return ;
				}
			}

			// A row whose send date is judged too old is marked FAIL for the submit and recorded
			// with mapped code "11".
			if(isSubmitTimeout(data[1]) == true) {
				mLogModule.warn("old req time. K=[%s] RT=[%s]", data[0], data[1]);

				n_res = updateResultOnSubmitReq(	new String[] { data[0], mSession.getId(), mSession.getClassId() }
												,	UPDATE_SUBMIT_TYPE.FAIL);

				n_res = updateResult( new String[] {
							  ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "11")
							, Timex.toFormat14()
							, telco
							, data[0]
						}, Sender.UPDATE_RESULT_TYPE.NORMAL);

				if(n_res < 0) setStatus(888001);

				return ;
			}
			
			// The receiver is what gets sent and spam-checked. The sender value is used only for
			// the callback-registration check; the raw callback goes on the wire.
			String receiver = Util.getNumbers(data[2]);
			String sender = Util.getNumbers(data[6]);

			// An empty receiver reuses mapped code "22", the same code as a decryption failure.
			if(receiver == null || receiver.length() == 0) {
				mLogModule.warn("invalid phone number K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));

				n_res = updateResultOnSubmitReq(	new String[] { data[0], mSession.getId(), mSession.getClassId() }
												,	UPDATE_SUBMIT_TYPE.FAIL);

				n_res = updateResult( new String[] {
						  ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "22")
						, Timex.toFormat14()
						, telco
						, data[0]
					}, Sender.UPDATE_RESULT_TYPE.NORMAL);

				if(n_res < 0) setStatus(888001);

				return ;
			}

			// A message that is null or only whitespace is failed with mapped code "03".
			if(data[3] == null || data[3].trim().length() == 0) {
				mLogModule.warn("message is null. K=[%s] M=[%s]", data[0], data[3]);

				n_res = updateResultOnSubmitReq(	new String[] { data[0], mSession.getId(), mSession.getClassId() }
												,	UPDATE_SUBMIT_TYPE.FAIL );

				n_res = updateResult( new String[] {
						  ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "03")
						, Timex.toFormat14()
						, telco
						, data[0]
					}, Sender.UPDATE_RESULT_TYPE.NORMAL );

				if(n_res < 0) setStatus(888001);

				return;
			}

			// Matches the text "null" from String.valueOf when TR_NUM was missing. With no usable
			// key, no submit status is written and the result update passes null as the key.
			if("null".equals(data[0])) {
				mLogModule.warn("can't send. key is null. format error. K=[%s] D=[%s]", data[0],  RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
				n_res = updateResult( new String[] {
						  ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "03")
						, Timex.toFormat14()
						, telco
						, null
					}, Sender.UPDATE_RESULT_TYPE.NORMAL);

				return ;
			}

			// 복호화된 전화번호 + 메시지로 DUP 체크
			mKeyForDup = data[2] + data[3];
			// Keys are registered only when a submit is acknowledged with result 0. A row is
			// therefore blocked here only after an earlier identical phone and message succeeded.
			// This branch records code "99" without a submit-status update.
			if( ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq() ).containsKey(mKeyForDup) ) {
				mLogModule.debug("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]", data[0], mKeyForDup);
				// Each path that finishes a row, the successful send included, pushes the key and
				// current time to mTotalQueSMS when agent info is on.
				if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
					HashMap<String, String> srData = new HashMap<String, String>();
					srData.put("TRNUM", data[0]);
					srData.put("CURRTIME", String.valueOf(System.currentTimeMillis()));
					mTotalQueSMS.push(srData);
				}

				n_res = updateResult( new String[] {
						  ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "99")
						, Timex.toFormat14()
						, telco
						, data[0]
					}, Sender.UPDATE_RESULT_TYPE.NORMAL);

				return ;
			}

			// 스팸수신번호 검사
			if( ConfigInfo.IS_SMS_SPAM_FILTER && gSpamList.containsKey(receiver) ) {
				mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]", data[0],  RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
				if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
					HashMap<String, String> srData = new HashMap<String, String>();
					srData.put("TRNUM", data[0]);
					srData.put("CURRTIME", String.valueOf(System.currentTimeMillis()));
					mTotalQueSMS.push(srData);
				}
				
				n_res = updateResultOnSubmitReq(	new String[] { data[0], mSession.getId(), mSession.getClassId() }
												,	UPDATE_SUBMIT_TYPE.FAIL);
				n_res = updateResult( new String[] {
						  ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "93")
						, Timex.toFormat14()
						, telco
						, data[0]
					}, Sender.UPDATE_RESULT_TYPE.NORMAL);

				return;
			}

			// 등록안된 발송번호 검증
			if( ConfigInfo.IS_SMS_PCB_FILTER && !gPcbList.containsKey(sender) ) {
				mLogModule.warn("can't send. not registered callback number. K=[%s] C=[%s]", data[0], sender);
				if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
					HashMap<String, String> srData = new HashMap<String, String>();
					srData.put("TRNUM", data[0]);
					srData.put("CURRTIME", String.valueOf(System.currentTimeMillis()));
					mTotalQueSMS.push(srData);
				}
				
				n_res = updateResultOnSubmitReq(	new String[] { data[0], mSession.getId(), mSession.getClassId() }
												,	UPDATE_SUBMIT_TYPE.FAIL);
				n_res = updateResult( new String[] {
						  ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "92")
						, Timex.toFormat14()
						, telco
						, data[0]
					}, Sender.UPDATE_RESULT_TYPE.NORMAL);

				return;
			}

			// Only trailing whitespace is trimmed from the message before sending.
			String rmsg = Util.rtrim(data[3]);

			long current_time = System.currentTimeMillis();

			boolean b_res = mNet.sendSubmitReq(		0
											,	data[0]
											,	data[6] // callback : raw data
											,	receiver
											, 	rmsg
											,	data[4]
										);

			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				long nt = System.currentTimeMillis() - current_time;

				// Clamps the measured send time to 0 if the clock moved backwards.
				if (nt < 0) nt = 0;
				artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
			}

			// When the send fails, neither the submit status nor the result of the row is updated
			// here; only the status flag changes.
			if(b_res == false) {
				mLogSys.error("can't send. K=[%s] err=[%s]", data[0], mNet.getErrMsg());

				setStatus(888001);

				return ;
			}

			// BEFORE marks a row that was written to the socket and is now awaiting its submit
			// response.
			n_res = updateResultOnSubmitReq(	new String[] { data[0], mSession.getId(), mSession.getClassId() }
											,	UPDATE_SUBMIT_TYPE.BEFORE);

			if(n_res < 0) {
				mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]", "update_on_submitres_to_before", data[0], mDBLogic.getErrMsg());
			}

			if(mDupMaxCount != 0 ) {
				// The key joins the recent-key list only after a successful socket send.
				mLinkedList.add( String.valueOf(db_data.get(mDBLogic.pkName)) );
			}

			mLogModule.info("DLV U=[%s] K=[%s] DA=[%s] T=[%s]", mSession.getId(), data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver), mDBLogic.getElapseTime());

			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", String.valueOf(System.currentTimeMillis()));
				mTotalQueSMS.push(srData);
			}

	 		HashMap<String, String> map_data = new HashMap<String, String>();
	 		// The submit time is kept as millisecond text; the pruner parses it back with
	 		// Long.parseLong.
	 		map_data.put("SUBMIT_TIME"	, String.valueOf(System.currentTimeMillis()));
	 		map_data.put("KEY_FOR_DUP"	, mKeyForDup);

			submitAckExpirer.push(data[0], map_data);
		}

		/**
		 * Handles a delivery report from the last packet read. The numeric result is mapped to a
		 * code and written with the delivery time and an empty telco. The report is then
		 * acknowledged: ack value 1 when the database update failed, 0 otherwise, including when 0
		 * rows matched.
		 */
		void doNormalReport() {
			int rsltVal = mNet.getReportRsltVal();
			String seqNo = mNet.getReportSeqNo();
			String key = mNet.getReportCmpMsgId();
			String delivertime = mNet.getDeliverTime();
			String code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, String.valueOf(rsltVal));
			String telco = "";

			mLogModule.info("RPT U=[%s] K=[%s] R=[%s] RD=[%s] TC=[%s]", mSession.getId(), key, code, delivertime, telco);

			int ackResult = 0;
			int n_res = updateResult( new String[] { code, delivertime, telco, key }, Sender.UPDATE_RESULT_TYPE.NORMAL);

			mLogModule.info("RPT U=[%s] K=[%s] R=[%s] [%s]", mSession.getId(), key, rsltVal, code);

			if(n_res < 0) {
				ackResult = 1;
				mLogSys.error("can't update result. U=[%s] K=[%s] err=[%s]", mSession.getId(), key, mDBLogic.getErrMsg());
			}
			else {
				if(n_res == 0) {
					mLogModule.warn("update count is 0 U=[%s] K=[%s]", mSession.getId(), key);
				}
				ackResult = 0;
			}

			long current_time = System.currentTimeMillis();

			// The ack echoes the report's sequence number back to the peer.
			boolean b_res = sendReportAck(seqNo, ackResult);

			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				long nt = System.currentTimeMillis() - current_time;

				if (nt < 0) nt = 0;
				artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
			}

			if(b_res == false) {
				mLogSys.error("can't RPT ACK. err=[%s]", mNet.getErrMsg());
				setStatus(888001);
				return ;
			}

			mLogModule.info("RAK U=[%s] K=[%s] R=[%s] T=[%s]", mSession.getId(), key, ackResult, mDBLogic.getElapseTime());
		}

		@Override
		public int checkDeliverAck() {
			int n_res = 0;
			int result = mNet.getResult();
			String key = mNet.getMsgKey();

			mLastDeliverPutTime = 0;
			mIsSending = false;
			
			submitAckCount++;
			// The result is null when the pruner already expired this key, and then no duplicate
			// key is registered.
			Map sent = submitAckExpirer.remove(key);

			switch(result) {
				case 0 /* OK */ :
					if(sent != null && sent.get("KEY_FOR_DUP") != null) {
						ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq() ).reg((String) sent.get("KEY_FOR_DUP"));
					}

					n_res = updateResultOnSubmitReq(	new String[] { key, mSession.getId(), mSession.getClassId() }
													,	UPDATE_SUBMIT_TYPE.SUCCESS);

					if(n_res == 0) {
						mLogModule.warn("can't update status after sending. U=[%s] K=[%s]", mSession.getId(), key);
					}
					if(n_res < 0) setStatus(888001);
				break;

				default:
					n_res = updateResultOnSubmitReq(	new String[] { key, mSession.getId(), mSession.getClassId() }
													,	UPDATE_SUBMIT_TYPE.FAIL);

					n_res = updateResult( new String[] {
						  ResourceManager.getCodeMapper( mModuleName ).convert( mClassId, String.valueOf(result) )
						, Timex.toFormat14()
						, ResourceManager.getSchemaConverter( mModuleName ).convertTelcoType("NUL")
						, key
					}, Sender.UPDATE_RESULT_TYPE.NORMAL );

					if(n_res < 0) setStatus(888001);

					setStatus(888001);
				break;
			}

			mLogModule.info("DAK U=[%s] K=[%s] R=[%s] DBT=[%s]", mSession.getId(), key, String.valueOf(result), String.valueOf(mDBLogic.getElapseTime()) );

			return n_res;
		}

		private void doNormalWaitMessage() {
			// The 50 ms read timeout bounds how long each doNormal pass blocks.
			mNet.setSoTimeOut(50);
			int n_res = mNet.waitMessage();

			switch(n_res) {
				case -100 : /* nothing received within the timeout */

					// While no packets arrive, the database is checked after 5 s of inactivity,
					// and 60 s without link traffic raises status 888001.
					if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 5*1000) {
						if(mDBLogic.checkConnection() == false) {
							mLogSys.error("can't check db connection. err=[%s]", mDBLogic.getErrMsg());
							setStatus(888001);
						}
					}

					if(System.currentTimeMillis() - mNet.getLastUsedTime() > 60*1000) {
						mLogSys.error("no data. lasttime=[%s]", Timex.toFormat14(mNet.getLastUsedTime()));
						setStatus(888001);
					}
				break;

				case 6: /* ping */
					mLogModule.info("PING T=[RECV]]");
					if( doPingPong() < 0) {
						mLogSys.error("can't pong. err=[%s]", mNet.getErrMsg());
						setStatus(888001);
					}
					else {
						mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
					}
				break;

				case 7: /* pong */
					mLogModule.info("PONG T=[RECV]");
				break;

				case 17: /* submit response */
					checkDeliverAck();
				break;

				case 18: /* report request */
					doNormalReport();
				break;

				// Any other return value, including read errors, raises status 888001.
				default:
					mLogSys.warn("can't read. n_res=[%s] err=[%s]", n_res, mNet.getErrMsg());
					setStatus(888001);
				break;
			}
		}

		@Override
		public int doPingPong() {
			// Both outgoing link checks and replies to a peer ping use this single link-check
			// request carrying the session id and password.
			boolean b_res = mNet.sendLinkchkReq( mSession.getId(), mSession.getNPwd() );
			if(b_res == false) return -1;

			return 0;
		}

		private boolean sendReportAck(String serialNum, int ackResult) {
			return mNet.sendReportRes(serialNum, ackResult);
		}

		@Override
		public int doAbnormalForPacket() {
			mNet.close();

			if(mNet.makeSocket(0) == false) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
				mLogSys.error("can't make socket. err=[%s]", mNet.getErrMsg());
				return -1;
			}

			if(mNet.auth() == false) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
				mLogSys.error("can't auth to ARREO SMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
				return -1;
			}

			mLastDeliverPutTime = 0; // 새 연결: 응답을 기다리는 submit 이 없다 (doNormal 은 0 일 때만 꺼내 보낸다)
			return 1;
		}

		/**
		 * Returns data2 when data is null or only whitespace, otherwise data untrimmed:
		 * nullToBlank("  ", "x") gives "x", and nullToBlank(" a ", "x") gives " a ".
		 */
		public static String nullToBlank(String data, String data2) {
			return (data == null || data.trim().length() == 0) ? data2 : data;
		}

		@Override
		public void doRequestStop() {
			// The database logic is closed before the network connection.
			mDBLogic.close();

			mNet.close();

			mLogSys.info("[%s]=[%s] stopped", getName(), mSession);
		}

		/**
		 * Holds sent keys, each mapped to its submit time and duplicate key, until a submit
		 * response or the pruner removes them. push and remove are synchronized on the expirer.
		 */
		class SubmitAckExpirer {
			private final int expirationTime;
			private Hashtable ht = new	Hashtable();
			private long mLastRunTime = 0;
			private long age;

			public SubmitAckExpirer(int _expirationTime) {
				expirationTime = _expirationTime;
			}

			synchronized public void push(String key, Object obj) {
				ht.put(key, obj);
			}

			synchronized public Map remove(String key) {
				return (Map)ht.remove(key);
			}

			/* submits without an ack within expirationTime seconds are marked for retry, at most once per second */
			public void pruner() {
				// Throttles the scan to at most once per second.
				if(System.currentTimeMillis()-mLastRunTime < 1000) return;

				try {
					if(!ht.isEmpty()) {
						for(Enumeration en = ht.keys(); en.hasMoreElements(); ) {
							String key = (String) en.nextElement();
							Map map = (Map)ht.get(key);

							String pushTime = (String) map.get("SUBMIT_TIME");
							if(pushTime != null) {
								age = System.currentTimeMillis() - Long.parseLong(pushTime);
								// With expirationTime 60 the limit is 60000 ms. An entry submitted
								// at time t is still kept at t+60000 and expires at t+60001.
								if(age > expirationTime*1000L) {
									// An expired entry counts toward submitAckCount as if it had
									// been acknowledged, so the counter reset in doNormal can
									// still happen.
									submitAckCount++;
									ht.remove(key);

									mLogSys.warn("submitAck expire!! K=[%s]", key);

									// Only the key is passed for the RETRY update, and each
									// expired entry raises status 888001.
									int n_res = updateResultOnSubmitReq(	new String[] { key }
																		,	UPDATE_SUBMIT_TYPE.RETRY);

									if(n_res < 0) {
										mLogModule.warn("update fail. K=[%s] R=[%s] err=[%s]", key, 20, mDBLogic.getErrMsg());
									}

									setStatus(888001);
								}
							}
						}
					}
				}
				catch( Exception e) {
					mLogSys.error("pruner has err=[%s]", e.getMessage());
				}
				// Updated even after an exception, so a failing scan still waits a second before
				// the next attempt.
				mLastRunTime = System.currentTimeMillis();
			}
		}
	}
