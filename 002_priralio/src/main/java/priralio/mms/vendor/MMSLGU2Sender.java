package priralio.mms.vendor;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.api.lgu.ContentTypeMaker;
import priralio.common.api.lgu.ImageDownloader;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.MMSDBField;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.resource.retry.RetryMgr;
import priralio.common.util.MsgTypeConv;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.common.util.SessionEncrypt;
import priralio.mms.api.LGUMMSField2;

import yoyozo.net.ypacket.YPacket2;
import yoyozo.net.ypacket.YPacket2Define;
import yoyozo.util.Filex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 *	LG U+ G/W(LGU2) MMS 전송 모듈
 *
 *	1010/1011 서비스 요청, 1020/1021 Bind(SESSION_TYPE "S"), 1030/1031 Ping, 1040/1041 전송.
 *	내용이 같은 메시지는 수신자만 LIST 에 모아서(세션의 multicnt 건까지) 한 번에 보낸다.
 *	LIST 의 MSG_SUB_SEQ 가 DB msgkey 이고, 결과(1050)도 MSG_SUB_SEQ 로 돌아온다(MMSLGU2Receiver).
 */

public class MMSLGU2Sender extends Sender
{
	SendSpeedCounter		artCounter		= null;

	String                  mContentRootDir	= null;
	RetryMgr                mRetryMgr		= null;
	ImageDownloader			mImageDownloader= null;

	// content.map 을 사용한다.
	ContentTypeMaker        mContentTypeMaker= null;

	int						mRetryMaxCount	= 1;
	int						mMultiCnt		= 1;	// 한 번에 보낼 수신자 수
	YPacket2				mNet			= null;

	// 암호화모듈
	SessionEncrypt			mSessionEncrypt	= null;

	// 전송 MMS Message Cache
	HashMap<String, String>					mMMSTextFile	= null;

	// 모으는 중인 묶음 (내용이 같은 메시지들)
	Batch					mBatch			= null;

	// 보낸 묶음 : MSG_SEQ -> 묶음 (mHtDeliver 에는 MSG_SEQ -> 첫 메시지가 들어간다)
	Hashtable<String, Batch>	mHtBatch	= new Hashtable<String, Batch>();

	/**
	 * 한 번에 보내는 메시지 묶음
	 */
	static class Batch
	{
		String							contentKey;		// 내용 비교용 키
		String							msgType;
		String							textType;
		String							contentType;
		String							subId;
		String							subject;
		String							msg;
		String							callback;
		int								fileCntReal;
		List<Map<String, Object>>		fileList;
		ArrayList<Map<String, String>>	dbList		= new ArrayList<Map<String, String>>();
		ArrayList<String>				receivers	= new ArrayList<String>();
	}

	/**
	 * MMS Sender Module
	 *
	 * @param session     전송사업자 세션
	 * @param module_type 모듈 타입
	 */
	public MMSLGU2Sender(SessionBean session, int module_type)
	{
		super(session, module_type);
		artCounter      = SendSpeedCounter.getInstance();
		mSessionEncrypt = new SessionEncrypt();

		// Medium class 명
		mClassId             = "LGU2";

		mNet                 = new YPacket2(mSession.getIp(), Util.atoi(mSession.getPort()));
		mImageDownloader     = new ImageDownloader();
		mRetryMgr            = ResourceManager.getRetryMgr(mModuleName, mSession.getTableSeq());
		mMMSTextFile         = new HashMap<String, String>();
		setStatus(888006);
	}

	/**
	 * get last communicate time
	 *
	 * @return long time
	 */
	@Override
	public long getLastUsedTime() {
		return mNet.getLastUsedTime();
	}

	/**
	 * socket connection check
	 *
	 * @return boolean true : connected state, false : disconnected state
	 */
	@Override
	public boolean isConnected() {
		return mNet.isConnected();
	}

	/**
	 * socket close
	 *
	 * @return none.
	 */
	@Override
	public void close() {
		mNet.close();
	}

	@Override
	public int preparation()
	{
		// MMS File 경로
		mContentRootDir = ConfigInfo.MMS_FILE_PATH;
		if (mContentRootDir.length() > 0 && !Filex.isDirectory(mContentRootDir )) {
			mLogSys.error("[MV-3002]mms.file.path=[%s] is invalid directory.", mContentRootDir );
			setStatus(888002);
			return -1;
		}

		if (!mContentRootDir .endsWith("/") && !mContentRootDir .endsWith("\\")
				&& mContentRootDir .length() > 0) {
			mContentRootDir  = mContentRootDir + File.separator ;
		}

		// content.map 을 사용한다.
		mContentTypeMaker = new ContentTypeMaker();

		if (!mContentTypeMaker.reload(ConfigInfo.HOME_DIR + "/conf/content.map")) {
			mLogSys.warn("can't read content.map. err=[%s]", mContentTypeMaker.getErrMsg());
		}

		mRetryMaxCount = ConfigInfo.MMS_RETRY_COUNT;
		if (mRetryMaxCount < 1) mRetryMaxCount = 1;

		// 세션별 묶음 수 (session.xml multicnt, 기본 10)
		mMultiCnt = mSession.getMultiCnt();
		if (mMultiCnt < 1) mMultiCnt = 1;

		return 0;
	}

	/**
	 * 전송요청에서 제외하고 결과를 넣는다.
	 */
	int failOnSubmit(String msgkey, String file_cnt_real, String code, String telco)
	{
		updateResultOnSubmitReq(new String[] {
				file_cnt_real,			// Attach file count
				msgkey,					// Msgkey
				mSession.getId(),		// Login ID
				mSession.getClassId()	// Class ID
		}, UPDATE_SUBMIT_TYPE.FAIL);

		int n_res = updateResult(new String[] {
				ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code),
				Timex.toFormat14(),
				telco,
				msgkey,
				""
		}, UPDATE_RESULT_TYPE.NORMAL);

		if (n_res < 0) setStatus(888001);
		return n_res;
	}

	void countTotal(String msgkey)
	{
		if (ConfigInfo.IS_AGENT_USE_AGENTINFO == true) {
			HashMap<String, String> srData = new HashMap<String, String>();
			srData.put("TRNUM", msgkey);
			srData.put("CURRTIME", ""+System.currentTimeMillis());
			mTotalQueMMS.push(srData);
		}
	}

	/**
	 * agentinfo : 소켓 전송 시간(NT)
	 */
	private void countSendNT(long start_time)
	{
		if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			long nt = System.currentTimeMillis() - start_time;
			if (nt < 0) nt = 0;
			artCounter.countNT_MMS("socketSendNT", String.format("%d", nt));
		}
	}

	/**
	 * doNormalService method comment.
	 * 메시지를 검사하여 묶음에 넣고, 묶음이 차거나 큐가 비면 전송한다.
	 *
	 * @param db_data DB Data
	 */
	@Override
	public void doNormalService(Map<String, String> db_data)
	{
		addToBatch(db_data);

		if (mBatch != null && getStatus() != 888001
				&& (mBatch.dbList.size() >= mMultiCnt || countSendQueue() == 0)) {
			sendBatch();
		}
	}

	void addToBatch(Map<String, String> db_data)
	{
		String[]                data        = null;

		// LG U+ Schame에 맞춤
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		/*
		 * (0) msgkey
		 * (1) phone
		 * (2) reqdate
		 * (3) msg
		 * (4) msg_type
		 * (5) id
		 * (6) callback
		 */
		data    = new String[] {
				String.valueOf(db_data.get(MMSDBField.MSGKEY)),
				db_data.get(MMSDBField.PHONE),
				db_data.get(MMSDBField.REQDATE),
				db_data.get(MMSDBField.MSG),
				db_data.get(MMSDBField.TYPE),
				db_data.get(MMSDBField.ID),
				db_data.get(MMSDBField.CALLBACK)
		};

		if (ConfigInfo.IS_MMS_USE_TEXTFILE) {
			String file = db_data.get(MMSDBField.MSG_FILE);
			if (file != null && Filex.isFile(file)) {
				if (mMMSTextFile.containsKey(file)) {
					data[3] = (String)mMMSTextFile.get(file);
				} else {
					data[3] = Filex.getText(file);
					mLogModule.debug("MMS Textfile read. size=[%s]", data[3] == null ? 0 : data[3].length());
				}
			} else {
				file = ConfigInfo.MMS_TEXTFILE_PATH + File.separatorChar + db_data.get(MMSDBField.MSG_FILE);
				if (Filex.isFile(file)) {
					if (mMMSTextFile.containsKey(file)) {
						data[3] = (String)mMMSTextFile.get(file);
					} else {
						data[3] = Filex.getText(file);
						mLogModule.debug("MMS Textfile read.. size=[%s]", data[3] == null ? 0 : data[3].length());
					}
				}
			}

			if (data[3] != null && data[3].getBytes().length > 4000) {
				data[3] = MMSLGUSender.cutString(data[3], 4000);
			}

			if (mMMSTextFile.size() >= ConfigInfo.MMS_TEXTFILE_CACHECOUNT && !mMMSTextFile.containsKey(file)) {
				mMMSTextFile.clear();
				mLogModule.debug("MMS Textfile memory clear.");
			}

			if (data[3] != null) mMMSTextFile.put(file, data[3]);
		}

		////////////////////////////////////////////////
		// (1) 예약 시간이 지났는지 확인
		////////////////////////////////////////////////
		if (isSubmitTimeout(data[2])) {
			mLogModule.warn("old req time. K=[%s] RT=[%s]", data[0], data[2]);

			// 전송요청 메시지에서 제외 된다.
			failOnSubmit(data[0], "0", "9011", telco);
			return;
		}

		////////////////////////////////////////////////
		// (2) 문자열 MSG 유무 및 타입 체크
		////////////////////////////////////////////////
		if (data[3] == null) data[3] = "";

		String agent_msg_type   = ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]);
		String text_type        = MsgTypeConv.conv(agent_msg_type, data[3].length());

		if (text_type == null) {
			mLogModule.warn("invalid msg type. K=[%s] DA=[%s] T=[%s]"
					, data[0]
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1])
					, data[4]);

			// 전송요청 메시지에서 제외 된다.
			failOnSubmit(data[0], "0", "9008", telco);
			return;
		}

		// URL 이면 OOOO <br> URL 형태로 조합된다.
		data[3] = MMSLGUSender.checkUrlTypeAndMakeMessageAndTextType(data[4], data[3]);

		////////////////////////////////////////////////
		// (3) 전화번호 체크
		////////////////////////////////////////////////
		String receiver = Util.getNumbers(data[1]);
		if (receiver == null || receiver.length() == 0) {
			mLogModule.warn("invalid  phone number K=[%s] DA=[%s]"
					, data[0]
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver)
					);

			// 전송요청 메시지에서 제외 된다.
			failOnSubmit(data[0], "0", "9002", telco);
			return;
		}

		if ("null".equals(data[0])) {
			mLogModule.warn("key is null K=[%s] DA=[%s]",
					data[0],
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1])
					);

			updateResult(new String[] {
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "2000"),
					Timex.toFormat14(),
					telco,
					null,
					""
			}, UPDATE_RESULT_TYPE.NORMAL);

			return;
		}

		// 03,04 등 msg_type 이 잘못들어오는 경우
		String msg_type = "1";
		if ("2".equals(agent_msg_type)) {
			msg_type = "2";
		} else if ("3".equals(agent_msg_type)) {
			msg_type = agent_msg_type;
		} else if ("4".equals(agent_msg_type)) {
			msg_type = agent_msg_type;
		}

		String rsubject = "";
		if (db_data.get(MMSDBField.SUBJECT) != null) {
			rsubject = Util.rtrim((String) db_data.get(MMSDBField.SUBJECT));
		}

		// 내용이 같은 메시지만 한 묶음으로 보낸다.
		String content_key = makeContentKey(db_data, data, msg_type, text_type, rsubject);

		Batch batch = null;
		if (mBatch != null && mBatch.contentKey.equals(content_key)) {
			batch = mBatch;
		}

		int file_cnt_real = 0;
		List<Map<String, Object>> file_list = null;
		String content_type = null;

		if (batch != null) {
			// 묶음에 이미 들어있는 내용과 같으므로 첨부를 다시 만들지 않는다.
			file_cnt_real = batch.fileCntReal;
		} else {
			// Image list를 얻어온다.
			HashMap<String, Object> hm = makeFileList(db_data, data[3]);
			String fileListResult = String.valueOf(hm.get("RESULT"));
			file_list = (List<Map<String, Object>>)hm.get("LIST");

			if (file_list == null) {
				if (fileListResult.equals("9007")) {
					mLogModule.warn("invalid attach list K=[%s] DA=[%s]",
						data[0],
						RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1])
					);
				} else if (fileListResult.equals("9005")) {
					mLogModule.warn("file size error K=[%s] DA=[%s]",
						data[0],
						RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1])
					);
				}

				failOnSubmit(data[0], "0", fileListResult, telco);
				return;
			}

			// 본문 텍스트 파일은 첨부 건수에서 뺀다.
			file_cnt_real = file_list.size();
			if (data[3].trim().length() > 0) file_cnt_real--;

			////////////////////////////////////////////////
			// (4) 메시지 컨텐츠가 없다면 전송불가
			////////////////////////////////////////////////
			if (file_cnt_real == 0 && data[3].trim().length() == 0) {
				mLogModule.warn("message is null K=[%s] DA=[%s]"
						, data[0]
						, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver)
						);

				failOnSubmit(data[0], "0", "2000", telco);
				return;
			}

			content_type = mContentTypeMaker.contentType(data[3].length(), file_list);
			if (content_type == null || content_type.startsWith("ER")) {
				mLogModule.warn("invalid content extension K=[%s] DA=[%s] CT=[%s] err=[%s]",
						data[0],
						RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),
						content_type,
						mContentTypeMaker.getErrMsg()
						);

				failOnSubmit(data[0], String.valueOf(file_cnt_real), "9006", telco);
				return;
			}
		}

		String key_for_dup = makeDupKey(db_data, data[3]);

		////////////////////////////////////////////////
		// (4) 중복
		////////////////////////////////////////////////
		if (ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).containsKey(key_for_dup)) {
			mLogModule.debug("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]", data[0], key_for_dup);

			// 실패건 미리 카운팅 해주기위해 추가
			countTotal(data[0]);
			failOnSubmit(data[0], String.valueOf(file_cnt_real), "9009", telco);
			return;
		}

		////////////////////////////////////////////////
		// (5) 스펨발송차단
		////////////////////////////////////////////////
		if (ConfigInfo.IS_MMS_SPAM_FILTER && gSpamList.containsKey(receiver)) {
			mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]"
					, data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));

			// 실패건 미리 카운팅 해주기위해 추가
			countTotal(data[0]);
			failOnSubmit(data[0], String.valueOf(file_cnt_real), "9003", telco);
			return;
		}

		////////////////////////////////////////////////
		// (6) 승인되지 않은 번호
		////////////////////////////////////////////////
		String sender = Util.getNumbers(data[6]);
		if (ConfigInfo.IS_MMS_PCB_FILTER && !gPcbList.containsKey(sender)) {
			mLogModule.warn("can't send. not registered callback number. K=[%s] C=[%s]", data[0], sender);

			// 실패건 미리 카운팅 해주기위해 추가
			countTotal(data[0]);
			failOnSubmit(data[0], String.valueOf(file_cnt_real), "9012", telco);
			return;
		}

		////////////////////////////////////////////////
		// (7) 재전송 횟수보다 큰경우
		////////////////////////////////////////////////
		if (mRetryMgr.getSendCount(data[0]) > mRetryMaxCount) {
			mLogModule.warn("exceed retry count. K=[%s] DA=[%s]"
					, data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));

			if (failOnSubmit(data[0], String.valueOf(file_cnt_real), "9010", telco) >= 0) {
				mRetryMgr.delete(data[0]);
			}

			return;
		}

		////////////////////////////////////////////////
		// (8) 묶음에 넣기 : 내용이 다르면 모아둔 묶음을 먼저 보낸다.
		////////////////////////////////////////////////
		if (batch == null) {
			if (mBatch != null) {
				sendBatch();
				if (getStatus() == 888001) {
					// 연결이 끊어졌다. 이 메시지는 doAbnormal 에서 비우는 전송 큐의 메시지와 같이 버린다.
					return;
				}
			}

			batch = new Batch();
			batch.contentKey  = content_key;
			batch.msgType     = msg_type;
			batch.textType    = text_type;
			batch.contentType = content_type;
			batch.subId       = data[5];
			batch.subject     = rsubject;
			batch.msg         = data[3];
			batch.callback    = data[6];
			batch.fileCntReal = file_cnt_real;
			batch.fileList    = file_list;
			mBatch = batch;
		}

		batch.dbList.add(db_data);
		batch.receivers.add(receiver);
	}

	/**
	 * 내용 비교용 키 : 회신번호, 서브ID, 제목, 메시지, 타입, 첨부파일(DB 값)
	 */
	String makeContentKey(Map<String, String> db_data, String[] data, String msg_type, String text_type, String subject)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(data[6]).append('\u0001');
		sb.append(data[5]).append('\u0001');
		sb.append(subject).append('\u0001');
		sb.append(msg_type).append('\u0001');
		sb.append(text_type).append('\u0001');
		sb.append(data[3]).append('\u0001');

		int file_cnt = Util.atoi(String.valueOf(db_data.get(MMSDBField.FILE_CNT)));
		sb.append(file_cnt);
		for (int i=0; i<file_cnt; i++) {
			sb.append('\u0001').append(db_data.get("FILE_PATH" + (i + 1)));
		}

		return sb.toString();
	}

	/**
	 * 중복 확인 키 : 전화번호 + 메시지 + 첨부파일 이름
	 */
	String makeDupKey(Map<String, String> db_data, String msg)
	{
		String key_for_dup = db_data.get(MMSDBField.PHONE) + msg;

		int file_cnt = Util.atoi(String.valueOf(db_data.get(MMSDBField.FILE_CNT)));
		for (int i=0; i<file_cnt; i++) {
			String filename = db_data.get("FILE_PATH" + (i + 1));
			if (filename != null) key_for_dup += new File(filename).getName();
		}

		return key_for_dup;
	}

	/**
	 * 모아둔 묶음을 1040 으로 전송한다.
	 */
	void sendBatch()
	{
		Batch batch = mBatch;
		mBatch = null;
		if (batch == null || batch.dbList.size() == 0) return;

		// 첫 메시지의 키가 묶음의 MSG_SEQ 가 된다.
		String msg_seq = String.valueOf(batch.dbList.get(0).get(MMSDBField.MSGKEY));

		HashMap<String, String> net_data = new HashMap<String, String>();
		net_data.put(LGUMMSField2.MSG_SEQ, msg_seq);
		net_data.put(LGUMMSField2.MSG_TYPE, batch.msgType);
		net_data.put(LGUMMSField2.TEXT_TYPE, batch.textType);
		net_data.put(LGUMMSField2.CONTENTS_TYPE, batch.contentType);
		net_data.put(LGUMMSField2.SUBUSER_ID, batch.subId == null ? "" : batch.subId);
		net_data.put(LGUMMSField2.SUBJECT, batch.subject);
		net_data.put(LGUMMSField2.CALLBACK, batch.callback == null ? "" : batch.callback);
		net_data.put(LGUMMSField2.LIST_COUNT, String.valueOf(batch.dbList.size()));

		// 수신자 목록
		List<Map<String, String>> rcv_list = new ArrayList<Map<String, String>>();
		for (int i=0; i<batch.dbList.size(); i++) {
			Map<String, String> rcv = new HashMap<String, String>();
			rcv.put(LGUMMSField2.MSG_SUB_SEQ, String.valueOf(batch.dbList.get(i).get(MMSDBField.MSGKEY)));
			rcv.put(LGUMMSField2.RECEIVER, batch.receivers.get(i));
			rcv.put(LGUMMSField2.SENDER, batch.callback == null ? "" : batch.callback);
			rcv.put(LGUMMSField2.REPLACE_COUNT, "0");
			rcv_list.add(rcv);
		}

		/////////////////////////////////////////////////////////////////////////////////
		// 전송
		////////////////////////////////////////////////
		// DAK Timeout 으로 mHtDeliver 에서 지워진 묶음은 여기서도 지운다.
		mHtBatch.keySet().retainAll(mHtDeliver.keySet());

		mLastDeliverPutTime = System.currentTimeMillis();
		mHtBatch.put(msg_seq, batch);
		mHtDeliver.put(msg_seq, batch.dbList.get(0));

		long current_time = System.currentTimeMillis();
		// 1040 전송 : 공통 항목 + 수신자 LIST + 첨부(본문 텍스트 포함)
		int n_res = mNet.send("1040", net_data, rcv_list, batch.fileList);

		countSendNT(current_time);

		if (n_res < 0) {
			mHtDeliver.remove(msg_seq);
			mHtBatch.remove(msg_seq);
			mLogSys.error("[MV-2002]can't SubmitReq. K=[%s] C=[%s] err=[%s] T=[%s]"
					, msg_seq, batch.dbList.size(), mNet.getErrMsg(), System.currentTimeMillis() - current_time );

			// 재전송 대기 리스트에 넣는다.
			for (int i=0; i<batch.dbList.size(); i++) {
				mRetryMgr.add(String.valueOf(batch.dbList.get(i).get(MMSDBField.MSGKEY)));
			}

			setStatus(888001);
			return;
		}

		String subid = batch.subId;
		if (subid != null && !subid.equals(""))
			subid = "(" + batch.subId + ")";
		else
			subid = "";

		for (int i=0; i<batch.dbList.size(); i++) {
			Map<String, String> db_data = batch.dbList.get(i);
			String msgkey = String.valueOf(db_data.get(MMSDBField.MSGKEY));

			n_res = updateResultOnSubmitReq(new String[] {
					String.valueOf(batch.fileCntReal),	// Attach file count
					msgkey,								// Msgkey
					mSession.getId(),					// Login ID
					mSession.getClassId()				// Class ID
			}, UPDATE_SUBMIT_TYPE.BEFORE);

			if (n_res < 0) {
				mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]"
						, "update_on_submitres_to_before", msgkey, mDBLogic.getErrMsg() );
			}

			if (mDupMaxCount != 0) {
				// 중복제거 정보를 넣어준다.
				mLinkedList.add(String.valueOf(db_data.get(mDBLogic.pkName)));
			}

			mLogModule.info("DLV U=[%s%s] K=[%s(%s)] DA=[%s] T=[%s]"
					, mSession.getId()
					, subid
					, msg_seq
					, msgkey
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data.get(MMSDBField.PHONE))
					, mNet.getLastUsedTime() - current_time
					);

			/**
			 * agentinfo 시간측정
			 */
			countTotal(msgkey);
		}

		/////////////////////////////////////////////////////////////////////////////////
		// 결과 받기
		/////////////////////////////////////////////////////////////////////////////////
		if (!mIsAsync && checkDeliverAck() < 0) {
			mLogSys.warn("checkDeliverAck return error");
			return;
		}
	}

	@Override
	public int checkDeliverAck()
	{
		long current_time = System.currentTimeMillis();
		//wait
		String s_res = mNet.waitMessage();
		if ("1031".equals(s_res)) {
			mLogModule.info("PONG T=[SEND] U=[%s] R=[%s]", mSession.getId(), mNet.getString(LGUMMSField2.CODE));

			return 100;
		} else if ("1030".equals(s_res)) {
			// nothing to do
			return 100;
		} else if ("SSERR_NODATA".equals(s_res)) {
			if (mHtDeliver.size() > 0) {
				mLogModule.error("[MV-2004]Socket Timeout. Remove DLV Data  C=[%s]", String.valueOf(mHtDeliver.size()));

				mHtDeliver.clear();
				mHtBatch.clear();
			}
			return 0;
		} else if (!"1041".equals(s_res)) {
			mLogSys.error("[MV-2002]can't receive SubmitRes. U=[%s] s_res=[%s] err=[%s] T=[%s]"
					, mSession.getId(), s_res, mNet.getErrMsg()
					, String.valueOf(System.currentTimeMillis() - current_time) );

			setStatus(888001);
			return -1;
		}

		int n_code      = Util.atoi(mNet.getString(LGUMMSField2.CODE));
		String code     = n_code + "";
		String msg_seq  = mNet.getString(LGUMMSField2.MSG_SEQ);

		// 응답이 왔으므로 HashMap에서 해당 데이타 삭제
		mHtDeliver.remove(msg_seq);
		Batch batch = mHtBatch.remove(msg_seq);

		if (batch == null) {
			mLogSys.warn("DeliverAck data don't search MSGKEY=[%s]", msg_seq);
			return -2;
		}

		String subid = batch.subId;
		if (subid != null && !subid.equals(""))
			subid = "(" + batch.subId + ")";
		else
			subid = "";

		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");

		for (int i=0; i<batch.dbList.size(); i++) {
			Map<String, String> db_data = batch.dbList.get(i);
			String msgkey = String.valueOf(db_data.get(MMSDBField.MSGKEY));
			int n_res = -1;

			// 재전송 대기 리스트에서 삭제
			mRetryMgr.delete(msgkey);

			switch(n_code) {
				case 1000 :
				case 5201 :
					ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(makeDupKey(db_data, batch.msg));

					n_res = updateResultOnSubmitReq(new String[] {
							String.valueOf(batch.fileCntReal),	// Attach file count
							msgkey,								// Msgkey
							mSession.getId(),					// Login ID
							mSession.getClassId()				// Class ID
					}, UPDATE_SUBMIT_TYPE.SUCCESS);

					if (n_res == 0) {
						mLogModule.warn("can't update status after sending. U[%s] K=[%s] DA=[%s]"
								, mSession.getId(), msgkey
								, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,db_data.get(MMSDBField.PHONE)));
					}

					if (n_res < 0) setStatus(888001);
					break;

				case 4104 :
					n_res = updateResultOnSubmitReq(new String[] {
							String.valueOf(batch.fileCntReal),	// Attach file count
							msgkey,								// Msgkey
							mSession.getId(),					// Login ID
							mSession.getClassId()				// Class ID
					}, UPDATE_SUBMIT_TYPE.RETRY);

					mLogModule.warn("insufficeint count U=[%s%s] K=[%s(%s)] DA=[%s] R=[%s]"
							, mSession.getId(), subid, msg_seq, msgkey
							, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,db_data.get(MMSDBField.PHONE))
							, code);

					if (n_res < 0) setStatus(888001);
					break;

				default :
					failOnSubmit(msgkey, String.valueOf(batch.fileCntReal), code, telco);
					break;
			}

			mLogModule.info("DAK U=[%s%s] K=[%s(%s)] DA=[%s] R=[%s] NT=[%s] DBT=[%s]", mSession.getId(), subid, msg_seq, msgkey
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,db_data.get(MMSDBField.PHONE))
					, code, mNet.getLastUsedTime() - current_time, mDBLogic.getElapseTime()
					);
		}

		// 건수 부족 : 잠시 쉬었다가 보낸다.
		if (n_code == 4104) Util.sleep(5 * 1000);

		return n_code;
	}

	/**
	 * 조건에 맞는 첨부 목록(YPacket2 파일 정보)을 만들고
	 * 결과코드와 목록을 조합하여 Return한다.
	 * 본문 텍스트가 있으면 마지막에 텍스트 파일로 붙인다.
	 *
	 * @param params 입력 파라메터
	 * @param msg 문자열
	 *
	 * @return RESULT, LIST
	 */
	HashMap<String, Object> makeFileList( Map<String, String>  params, String msg )
	{
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("RESULT", "9007" );		//First default Error Code

		int     	file_cnt        = Util.atoi(String.valueOf(params.get(MMSDBField.FILE_CNT)));
		if ( file_cnt < 0 ||  file_cnt > 5 ) {
			mLogSys.warn("FILE_CNT=[%s] is invalid", file_cnt);
			hm.put("LIST", null);
			return hm;
		}

		String  filename           = null;
		String  fieldname          = null;
		URL     url                = null;
		List<Map<String, Object>>  list = new ArrayList<Map<String, Object>>();
		String  FIELD_FILE_PREFIX  = "FILE_PATH";

		long filesize = 0;

		for (int i=0; i<file_cnt; i++)
		{
			fieldname = FIELD_FILE_PREFIX + ((i + 1) + "");
			filename  = params.get(fieldname);

			if(filename==null) {
				mLogModule.warn("The number of FILE_CNT and FILE_PATH count don't match");
				hm.put("LIST", null);
				return hm;
			}

			// URL 문자열 포함 여부
			if (filename.toUpperCase().indexOf("HTTP://") > -1) {
				try {
					url = new URL(filename);
					filename = mImageDownloader.downloadFromUrl(url, String.valueOf( params.get(MMSDBField.MSGKEY)), i+"");

					if (filename == null || Filex.getSize(filename) < 0) {
						mLogModule.error("[MV-3003]can't save URL Image[%s] err=[%s]", filename, mImageDownloader.getErrMsg());
						hm.put("LIST", null);
						return hm;
					}

					mLogModule.info("URL Image Downloaded. IMG[%s] FN[%s]", url, filename );

				} catch (Exception e) {
					mLogModule.error("[MV-3003]can't init URL[%s] err=[%s]", filename, e.getMessage() + mImageDownloader.getErrMsg());
					hm.put("LIST", null);
					return hm;
				}

			} else {
				filename = mContentRootDir + filename;

				if ( !Filex.isFile(filename) ) {
					mLogSys.warn("invalid file. field=[%s] filename=[%s]", fieldname, filename );
					hm.put("LIST", null);
					return hm;
				} else {
					filesize += Filex.getSize(filename);
					if (filesize > (2 * 1024 * 1024)) {
						hm.put("RESULT", "9005" );
						hm.put("LIST", null);
						return hm;
					}
				}
			}

			String attach_name = new File(filename).getName();
			if (attach_name.getBytes().length > 20) {
				String change_filename = "media_" + i + "." + Filex.getExtension(attach_name);

				mLogModule.info("K=[%s] FN=[%s] CFN=[%s]"
						, String.valueOf(params.get(MMSDBField.MSGKEY)), attach_name, change_filename);

				attach_name = change_filename;
			}

			list.add(makeFileInfo(attach_name, null, filename, null));
		}

		// 메시지 본문은 텍스트 파일로 첨부한다.
		if (msg != null && msg.trim().length() > 0) {
			list.add(makeFileInfo("msg.txt", "text/plain", null, msg.getBytes()));
		}

		hm.put("RESULT", "0000" );
		hm.put("LIST", list);

		return hm;
	}

	/**
	 * YPacket2 파일 정보 한 건 (파일 경로 또는 내용)
	 */
	Map<String, Object> makeFileInfo(String name, String mime, String path, byte[] stream)
	{
		Map<String, Object> file = new HashMap<String, Object>();
		file.put(YPacket2Define.F_NAME, name);
		if (mime != null) file.put(YPacket2Define.F_TYPE, mime);
		if (path != null) file.put(YPacket2Define.F_PATH, path);
		if (stream != null) file.put(YPacket2Define.F_DATA, stream);
		return file;
	}

	/**
	 * ping send : 사업자 별로 모듈에서 재정의
	 *
	 * @return result 0 : success, else fail
	 */

	@Override
	public int doPingPong()
	{
		// ping send
		HashMap<String, String> net_data = new HashMap<String, String>();
		net_data.put(LGUMMSField2.CODE, "1");

		long current_time = System.currentTimeMillis();
		if (mNet.send("1030", net_data) < 0) {
			mLogSys.error("[MV-2002]can't ping. err=[%s]",  mNet.getErrMsg());
			return -1;
		} else {
			mLogModule.info("PING T=[SEND] U=[%s]", mSession.getId());
		}

		countSendNT(current_time);

		//wait pong
		if(mIsAsync == false){
			String s_res = mNet.waitMessage();
			if ("1031".equals(s_res)) {
				mLogModule.info("PONG T=[SEND] U=[%s] R=[%s]", mSession.getId(), mNet.getString(LGUMMSField2.CODE));
				return 0;
			}else {
				mLogSys.error("[MV-2002]can't recv pong. s_res=[%s] err=[%s]", s_res,  mNet.getErrMsg());
				return -1;
			}
		}

		return 0;
	}

	/**
	 * 비정상적 접속 종료 : 사업자 별로 모듈에서 재정의
	 *
	 * @return reconnect socket connect result 1 : success, else fail
	 */

	@Override
	public int doAbnormalForPacket()
	{
		String  s_res = null;
		String  code  = null;
		long    current_time = 0L;

		if (mDeliverAckThread != null) {
			mDeliverAckThread = null;
		}

		mHtDeliver.clear();
		mHtBatch.clear();
		// 보내지 못한 묶음은 doAbnormal 에서 비운 전송 큐의 메시지처럼 버린다.
		mBatch = null;

		if (!mNet.makeSocket()) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");

			mLogSys.error("[MV-2001]can't make socket. err=[%s]", mNet.getErrMsg());
			return -1;
		}

		// Service Request 전송
		HashMap<String, String> net_data = new HashMap<String, String>();

		current_time = System.currentTimeMillis();
		if (mNet.send("1010", net_data) < 0) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");

			mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
			return -1;
		}

		countSendNT(current_time);

		// Service Res
		s_res = mNet.waitMessage();
		if ( !"1011".equals(s_res) ) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");

			mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", mSession
					, "no service ack. res=[" + s_res + "] err=[" + mNet.getErrMsg() + "]");
			return -2;
		}

		String pwd = mSession.getNPwd();

		////////////////////////////////////////////////////
		// 보안인증 사용 여부에 따라 비밀번호를 달리한다.
		/////////////////////////////////////////////////
		if ( ConfigInfo.MMS_SECURE_AUTH > 0 ) {
			// 비밀번호 암호화
			pwd = mSessionEncrypt.getPwd(ConfigInfo.MMS_SECURE_AUTH, mNet.getInt(LGUMMSField2.CODE), mSession.getNPwd());
		}

		// 컨버팅한 비밀번호로 로그인
		net_data.clear();
		net_data.put(LGUMMSField2.SESSION_TYPE, "S");
		net_data.put(LGUMMSField2.USER_ID, mSession.getId());
		net_data.put(LGUMMSField2.USER_PWD, pwd);
		net_data.put(LGUMMSField2.AUTH, String.valueOf(ConfigInfo.MMS_SECURE_AUTH));
		net_data.put(LGUMMSField2.CIPHER, String.valueOf(ConfigInfo.BIND_ENCRYPTION_TYPE));
		net_data.put(LGUMMSField2.VERSION, ConfigInfo.APP_INFO);

		current_time = System.currentTimeMillis();
		if (mNet.send("1020", net_data) < 0) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");

			mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
			return -1;
		}

		countSendNT(current_time);

		/*
		 * Bind Response
		 */
		s_res = mNet.waitMessage();
		if ( !"1021".equals(s_res) ) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");

			mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", mSession
					, "no bind response. res=[" + s_res + "] err=[" + mNet.getErrMsg() + "]");
			return -2;
		}

		/*
		 * Bind 응답코드 확인
		 */
		code = mNet.getString(LGUMMSField2.CODE);
		if ( !"0".equals(code) ) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");

			mLogSys.error("[MV-2001]can't auth to LGU+ MMS Server with=[%s]. code=[%s] desc=[%s]"
					, mSession, code
					, ResourceManager.getResultDescriptor(mModuleName).getDescription(s_res, code));

			return -30;
		}

		if ( ConfigInfo.MMS_SECURE_AUTH > 0 ) {
			mLogSys.info(getName() + "=[%s] is Cipher Mode On.", mSession);
		}

		mNet.setSoTimeOut(mSocketTimeout);

		if (mIsAsync) startDeliverAckThread();
		mLogSys.info(getName() + "=[%s] is connected to LGU+ MMS Server", mSession );

		return 1;
	}
}
