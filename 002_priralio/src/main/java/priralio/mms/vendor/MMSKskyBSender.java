/*
 * Sends MMS rows to a KskyB server through KskyBMMSPacket and handles the replies.
 * doAbnormalForPacket reconnects and authenticates, and preparation loads the file root, the
 * content-type map and the retry limit. doNormalService validates a row, builds attachments with
 * makeAttachList and countContents, and marks the row in the DB. It then records the row in
 * mHtDeliver under its message key and sends SubmitReq. checkDeliverAck reads the next reply,
 * finds the row again through mHtDeliver, and updates the DB, retry list or duplicate checker
 * according to the code. Without async mode, each send is followed directly by checkDeliverAck.
 * Otherwise the thread started on reconnect reads replies, including the PONG for doPingPong.
 */
package priralio.mms.vendor;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import priralio.common.api.kskyb.KskyBAttach;
import priralio.common.api.kskyb.KskyBMMSField;
import priralio.common.api.kskyb.KskyBMMSPacket;
import priralio.common.api.lgu.ContentTypeMaker;
import priralio.common.api.lgu.ImageDownloader;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.MMSDBField;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.resource.retry.RetryMgr;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;

import yoyozo.util.Filex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * KskyB MMS 전송 (MMSSKNSender 와 같은 틀, KskyBMMSPacket 텍스트 프로토콜)
 * CONNECT(REPORT=N) → ACK CODE 100, MMSSEND → ACK KEY/CODE, PING → PONG.
 * 리포트는 MMSKskyBReceiver (REPORT=Y) 가 받는다.
 */
public class MMSKskyBSender extends Sender {

	final static String PROTOCOL_VERSION = KskyBMMSPacket.PROTOCOL_VERSION;

	// DAK 처리에 필요한 값을 전송 데이터에 같이 보관한다
	final static String KEY_FOR_DUP = "KSKYB_KEY_FOR_DUP";
	/**
	 * Both keys are written into the row map before sending. checkDeliverAck then has the
	 * duplicate key and the real file count, because it only gets the map back from mHtDeliver.
	 */
	final static String KEY_FILE_CNT_REAL = "KSKYB_FILE_CNT_REAL";

	// KskyBContentsMaker 의 파일 버퍼 크기 (1MB)
	final static int MAX_FILE_SIZE = 1024 * 1024;

	//MMS 의 모든 파일이 있는 최상위 디렉토리
	String mContentRootDir = null;
	RetryMgr mRetryMgr = null;
	ImageDownloader mImageDownloader = null;
	ContentTypeMaker mContentTypeMaker = null;
	/**
	 * Raised to at least 1 by preparation. The retry check fails a message whose send count is
	 * greater than this.
	 */
	int mRetryMaxCount = 1;

	/**
	 * Holds the socket and the last message read. getString reads fields of the message the last
	 * waitMessage returned.
	 */
	KskyBMMSPacket mNet = null;

	public MMSKskyBSender(SessionBean session, int module_type) {
		super(session, module_type);

		mClassId = "KskyB";
		// The port is a string in SessionBean, so it is converted with Util.atoi.
		mNet = new KskyBMMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		mImageDownloader = new ImageDownloader();

		// Shared per module name and table number, so send counts outlive a reconnect.
		mRetryMgr = ResourceManager.getRetryMgr(mModuleName, mSession.getTableSeq());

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

		/////////////////////// PROPERTIES ///////////////////////
		mContentRootDir = ConfigInfo.MMS_FILE_PATH;
		// An empty path skips the check, and file names from the DB are then used as given.
		if(mContentRootDir.length()>0 && !Filex.isDirectory(mContentRootDir)){
			mLogSys.error("[MV-3002]mms.file.path=[%s] is invalid directory.", mContentRootDir);
			setStatus(888002);
			return -1;
		}

		// Adds a trailing separator so that the root plus a DB file name forms a path: "/data/mms"
		// and "a.jpg" give "/data/mms/a.jpg".
		if(mContentRootDir.endsWith("/") == false && mContentRootDir.endsWith("\\") == false && mContentRootDir.length() > 0)
			mContentRootDir += File.separator;

		// Content-type table 을 읽는다
		mContentTypeMaker = new ContentTypeMaker();
		// A missing map only warns. contentTypeForKskyB may then return null, and the row fails
		// with 9006.
		if(mContentTypeMaker.reload(ConfigInfo.HOME_DIR +"/conf/content.map") == false){
			mLogSys.warn("can't read content.map. err=[%s]", mContentTypeMaker.getErrMsg());
		}

		mRetryMaxCount = ConfigInfo.MMS_RETRY_COUNT;
		if(mRetryMaxCount < 1)
			mRetryMaxCount = 1;
		/////////////////////// PROPERTIES ///////////////////////

		return 0;
	}

	/**
	 * 전송요청에서 제외하고 결과를 넣는다. (상태는 부르는 쪽이 정한다)
	 */
	int failOnSubmit(String msgkey, String file_cnt_real, String code, String telco) {
		// First marks the row FAIL with its file count, then writes the mapped result code. Only
		// the second update's result is returned.
		updateResultOnSubmitReq(new String[] { file_cnt_real, msgkey, mSession.getId(), mSession.getClassId() },
				UPDATE_SUBMIT_TYPE.FAIL);

		return updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code),
				Timex.toFormat14(), telco, msgkey, "" }, UPDATE_RESULT_TYPE.NORMAL);
	}

	void countTotal(String msgkey) {
		// Queues a counter entry only when agent info is enabled. Otherwise nothing is counted.
		if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			HashMap<String, String> srData = new HashMap<String, String> ();
			srData.put("TRNUM", msgkey);
			srData.put("CURRTIME", System.currentTimeMillis()+ "");
			mTotalQueMMS.push(srData);
		}
	}

	//==========================================================================
	/*
	 * DB 데이터에 접근하여 메시지를 SMSC/AGENT 로 전송한다
	 */
	@Override
	public void doNormalService(Map<String, String> db_data) {
		int n_res = 0;
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		String[] data = null;

		//copy so that change data
		data = new String[] { String.valueOf(db_data.get(MMSDBField.MSGKEY)), db_data.get(MMSDBField.PHONE), db_data.get(MMSDBField.REQDATE),
				db_data.get(MMSDBField.MSG), db_data.get(MMSDBField.TYPE),db_data.get(MMSDBField.ID), db_data.get(MMSDBField.CALLBACK) };

		////////// validation Start //////////

		// 키가 null이면 잘못된거다.
		if("null".equals(data[0])){
			mLogModule.warn("key is null K=[%s] DA=[%s]", data[0],
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));

			// The result is written with a null key, and n_res is not checked on this path.
			n_res = updateResult(new String[] {
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "2000"),
					Timex.toFormat14(), telco, null, "" },
					UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		// Reads the body from a text file: first the path as stored, then the same name under
		// MMS_TEXTFILE_PATH. If neither exists, the MSG column stays as the body.
		if(ConfigInfo.IS_MMS_USE_TEXTFILE){

			String file = db_data.get(MMSDBField.MSG_FILE);
			if(file != null && Filex.isFile(file) == true){
				data[3] = Filex.getText(file);

			} else {

				//try again
				file = ConfigInfo.MMS_TEXTFILE_PATH + File.separatorChar +  db_data.get(MMSDBField.MSG_FILE);
				if(Filex.isFile(file) == true){
					data[3] = Filex.getText(file);
				}
			}
		}

		//check submit timeout
		if (isSubmitTimeout(data[2]) == true) {
			mLogModule.warn("old req time. K=[%s] RT=[%s]", data[0], data[2]);
			// The file count is "0" because no attachments have been built yet.
			n_res = failOnSubmit(data[0], "0", "9011", telco);
			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		}

		//check phone number
		String receiver = Util.getNumbers(db_data.get(MMSDBField.PHONE));
		if(receiver == null || receiver.length() == 0){ //invalid phone number
			mLogModule.warn("invalid  phone number K=[%s] DA=[%s]",data[0], RegularExpression.convertPNFromNumToStar(
							ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = failOnSubmit(data[0], "0", "9002", telco);
			if (n_res < 0)
				setStatus(888001);

			return;
		}
		////////// validation End //////////

		HashMap<String,Object> hm = makeAttachList(db_data, data[3]);
		String attachList_result = String.valueOf(hm.get("RESULT"));
		@SuppressWarnings("unchecked")
		ArrayList<KskyBAttach> attach_list = (ArrayList<KskyBAttach>)hm.get("LIST");
		//fail to make file attach list
		if(attach_list == null){

			if(attachList_result.equals("9007")){
				mLogModule.warn("invalid attach list K=[%s] DA=[%s]",data[0], RegularExpression.convertPNFromNumToStar(
							ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));

			} else if(attachList_result.equals("9005")){
				mLogModule.warn("file size error K=[%s] DA=[%s]",data[0], RegularExpression.convertPNFromNumToStar(
							ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
			}

			n_res = failOnSubmit(data[0], "0", attachList_result, telco);
			if (n_res < 0)
				setStatus(888001);
			return;
		}

		// 에러 체크
		int file_cnt_real =  attach_list.size();
		if (data[3] != null && data[3].trim().length() > 0)
			file_cnt_real--;

		if (file_cnt_real == 0 && (data[3] == null || data[3].trim().length() == 0)) {
			mLogModule.warn("message is null K=[%s] DA=[%s]", data[0],
					RegularExpression.convertPNFromNumToStar(
							ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));

			n_res = failOnSubmit(data[0], "0", "2000", telco);
			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		}

		// Zero rows updated returns without a failure record or status change. A negative result
		// sets status 888001.
		n_res = updateResultOnSubmitReq(
				new String[] { file_cnt_real+"", data[0],mSession.getId(), mSession.getClassId() },
				UPDATE_SUBMIT_TYPE.SUCCESS);

		if(n_res == 0){ //can not find r_code
			mLogModule.warn("can't update status before sending. K=[%s] DA=[%s]", data[0],
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			return;
		} else if(n_res < 0){ //db error
			setStatus(888001);
			return;
		}

		//make content-type (KskyB 컨텐츠 종류별 개수: TEXT, IMG, AUD, MP)
		String content_type = mContentTypeMaker.contentTypeForKskyB(data[3] == null ? 0 : data[3].length(), attach_list);
		HashMap<String, Integer> content_count = countContents(attach_list);
		if (content_type == null || content_count == null) {
			mLogModule.warn("invalid content extension K=[%s] DA=[%s] err=[%s]", data[0],
					RegularExpression.convertPNFromNumToStar(
							ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),
					content_type == null ? mContentTypeMaker.getErrMsg() : "unsupported KskyB content");

			n_res = failOnSubmit(data[0], String.valueOf(file_cnt_real), "9006", telco);
			if (n_res < 0)
				setStatus(888001);

			return;
		}

		//중복체크
		String key_for_dup = db_data.get(MMSDBField.PHONE) +  db_data.get(MMSDBField.MSG);
		for (int i = 0; i < file_cnt_real; i++) {
			key_for_dup += attach_list.get(i).getContentName();
		}
		if (ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).containsKey(key_for_dup)) {

			mLogModule.debug("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]",data[0], key_for_dup);

			// On the duplicate, spam and callback paths, the failOnSubmit result is not checked.
			countTotal(data[0]);

			failOnSubmit(data[0], String.valueOf(file_cnt_real), "9009", telco);
			return;
		}

		//광고: 등록된 수신번호는 Drop
		if(ConfigInfo.IS_MMS_SPAM_FILTER &&
		   gSpamList.containsKey(receiver)){

			mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]",data[0], RegularExpression.convertPNFromNumToStar(
						ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
			countTotal(data[0]);

			failOnSubmit(data[0], String.valueOf(file_cnt_real), "9003", telco);
			return;
		}

		//VMG & SMTP 등록된 CALLBACK 번호 체크
		String sender = Util.getNumbers(data[6]);
		if(ConfigInfo.IS_MMS_PCB_FILTER &&
		   !gPcbList.containsKey(sender)){

			mLogModule.warn("can't send. not registered callback number. K=[%s] C=[%s]",data[0], sender);

			countTotal(data[0]);

			failOnSubmit(data[0], String.valueOf(file_cnt_real), "9012", telco);
			return;
		}

		// 재시도 횟수 체크
		if (mRetryMgr.getSendCount(data[0]) > mRetryMaxCount) {
			mLogModule.warn("exceed retry count. K=[%s] DA=[%s]", data[0],
					RegularExpression.convertPNFromNumToStar(
							ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));

			n_res = failOnSubmit(data[0], String.valueOf(file_cnt_real), "9010", telco);
			if (n_res < 0) {
				setStatus(888001);
			} else {
				mRetryMgr.delete(data[0]);
			}
			return;
		}

		//ADD TO AGENT
		String rsubject = "";
		if(db_data.get(MMSDBField.SUBJECT) != null){
			rsubject = Util.rtrim(db_data.get(MMSDBField.SUBJECT));
		}
		// CR and LF are removed from the subject.
		rsubject = rsubject.replaceAll("\r", "");
		rsubject = rsubject.replaceAll("\n", "");

		String rmsg = Util.rtrim(data[3]);

		// DAK 에서 쓸 값 (중복키, 실제 파일 개수)
		db_data.put(KEY_FOR_DUP, key_for_dup);
		db_data.put(KEY_FILE_CNT_REAL, file_cnt_real+"");

		mLastDeliverPutTime = System.currentTimeMillis();
		// Recorded before sending, so a reply read by the ack thread can find the row even before
		// SubmitReq returns. It is removed again if the send fails.
		mHtDeliver.put(data[0], db_data);
		long current_time = System.currentTimeMillis();

		n_res = mNet.SubmitReq(
				data[0],		// KEY
				"",				// EXTEND
				rsubject,		// SUBJECT
				receiver,		// RECEIVER
				content_type,
				data[6],		// SENDER (callback)
				rmsg,
				attach_list,	// MDATA
				content_count);	// TEXTCNT, IMGCNT, AUTCNT, MPCNT

		// A send error increases the retry count and sets status 888001. The row stays in the
		// state it was given before sending.
		if (n_res < 0) {
			mHtDeliver.remove(data[0]);
			mLogSys.error("[MV-2002]can't SubmitReq. err=[%s] T=[%s]",
					mNet.getErrMsg(), (System.currentTimeMillis() - current_time));

			//연결 오류시 재시도 횟수 증가
			mRetryMgr.add(data[0]);

			setStatus(888001);
			return;
		}

		if(mDupMaxCount != 0){
			mLinkedList.add(db_data.get(mDBLogic.pkName)+"");
		}

		// The message has already gone out, so a failure of this update is only logged.
		n_res = updateResultOnSubmitReq(
				new String[] {file_cnt_real+"", data[0], mSession.getId(), mSession.getClassId() },
				UPDATE_SUBMIT_TYPE.BEFORE);

		if (n_res < 0) {
			mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]", "update_on_submitres_to_before", data[0],
					mDBLogic.getErrMsg());
		}
		String subid = data[5];
		if(subid == null || subid.equals("")){
			subid = "";
		} else {
			subid = "("+ data[5] +")";
		}

		mLogModule.info("DLV U=[%s%s] K=[%s] DA=[%s] T=[%s]", mSession.getId(), subid, data[0],
				RegularExpression.convertPNFromNumToStar(
						ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),
				(mNet.getLastUsedTime() - current_time));

		countTotal(data[0]);

		// Without async mode, the reply to this message is read here before the next row.
		if(!mIsAsync){
			if (checkDeliverAck() < 0)
				mLogSys.warn("checkDeliverAck return error");
		}

		return;
	}

	@Override
	public int checkDeliverAck() {
		long current_time = System.currentTimeMillis();

		String s_res = mNet.waitMessage();

		if(KskyBMMSPacket.T_PONG.equals(s_res)){
			mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
			return 0;
		}

		// 읽기 타임아웃 (소켓은 열려 있다)
		if(KskyBMMSPacket.NODATA.equals(s_res) || KskyBMMSPacket.ERROR_TIMEOUT.equals(s_res)){
			// A timeout with nothing pending is normal idle time. With pending entries, all of
			// them are dropped and status 888001 is set.
			if(mHtDeliver.size() == 0)	// 기다리는 응답이 없다
				return 0;

			mLogModule.error("[MV-2004]Socket Timeout [%s]. Remove DLV Data  C=[%s]", mSocketTimeout, String.valueOf(mHtDeliver.size()));
			mHtDeliver.clear();
			setStatus(888001);
			return -1;
		}

		if (!KskyBMMSPacket.T_SUBMIT_RES.equals(s_res)) {
			mLogModule.error("[MV-2002]can't DLV ACK. U=[%s] s_res=[%s] err=[%s] T=[%s]",
					mSession.getId(), s_res, mNet.getErrMsg(),
					String.valueOf(System.currentTimeMillis() - current_time));

			setStatus(888001);
			return -1;
		}
		String code = mNet.getString(KskyBMMSField.CODE);
		int n_code = Util.atoi(code);
		String msgkey = mNet.getString(KskyBMMSField.KEY);

		// A missing or unknown key returns -2 without a status change, and the reply is dropped.
		Map<String, String> db_data = (msgkey == null) ? null : mHtDeliver.get(msgkey);

		if (db_data == null) {
			// deliver ack에서 적절한 데이터를 검색하지 못함. 무시한다.
			mLogSys.warn("DeliverAck data don't search MSGKEY=[%s]", msgkey);
			return -2;
		}
		// 응답이 왔으므로 HashMap에서 해당 데이타 삭제
		mHtDeliver.remove(msgkey);
		// 재전송 대기 리스트에서 삭제
		mRetryMgr.delete(msgkey);

		String subid = db_data.get(MMSDBField.ID);
		if (subid == null || subid.equals("")) {
			subid = "";
		} else {
			subid = "(" + db_data.get(MMSDBField.ID) + ")";
		}

		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");

		int n_res = 0;
		String file_cnt_real = db_data.get(KEY_FILE_CNT_REAL);
		String key_for_dup = db_data.get(KEY_FOR_DUP);

		// For 100 and 5201, only the duplicate key is registered. No DB result is written here.
		switch (n_code) {
		case 100:
		case 5201:
			ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);
			break;
		// The row is marked RETRY. The 5 s sleep blocks the thread reading replies, which is the
		// sending thread when not in async mode.
		case 4104: // 재시도로 표시하고 잠시 대기

			n_res = updateResultOnSubmitReq(
					new String[] { file_cnt_real, msgkey, mSession.getId(), mSession.getClassId() },
					UPDATE_SUBMIT_TYPE.RETRY);

			mLogModule.warn("insufficeint count U=[%s%s] K=[%s] DA=[%s] R=[%s]", mSession.getId(), subid, msgkey,
					RegularExpression.convertPNFromNumToStar(
							ConfigInfo.IS_LOG_HIDE_PHONENUMBER,
							db_data.get(MMSDBField.PHONE)), code);
			if (n_res < 0) {
				setStatus(888001);
			}
			Util.sleep(5000);
			break;

		// Any other code goes to failOnSubmit, which maps the vendor code through the code mapper.
		default: // 그 밖의 코드는 실패 테이블로

			n_res = failOnSubmit(msgkey, file_cnt_real, code, telco);
			if (n_res < 0) {
				setStatus(888001);
			}

			break;

		} // end switch

		mLogModule.info("DAK U=[%s%s] K=[%s] DA=[%s] R=[%s] NT=[%s] DBT=[%s]",
				mSession.getId(), subid, msgkey,
				RegularExpression.convertPNFromNumToStar(
						ConfigInfo.IS_LOG_HIDE_PHONENUMBER,
						db_data.get(MMSDBField.PHONE)), code,
				String.valueOf(mNet.getLastUsedTime() - current_time), String.valueOf(mDBLogic.getElapseTime()));

		// Returns the vendor code, or 0 for PONG and idle timeouts, so callers see a positive
		// value for a matched reply.
		return n_code;
	}

	/**
	 * KskyB 의 컨텐츠 종류별 개수 (SubmitReq 의 TEXTCNT, IMGCNT, AUTCNT, MPCNT)
	 * @return null 이면 KskyB 가 모르는 컨텐츠가 있다
	 */
	HashMap<String, Integer> countContents(ArrayList<KskyBAttach> list) {
		int text = 0, img = 0, aud = 0, mp = 0;

		for (KskyBAttach attach : list) {
			String type = attach.getContentType();
			if (KskyBAttach.AT_TEXT.equals(type)) {
				text++;
			} else if (KskyBAttach.AT_IMAGE.equals(type)) {
				img++;
			} else if (KskyBAttach.AT_AUDIO.equals(type)) {
				aud++;
			} else if (KskyBAttach.AT_MOVIE.equals(type)) {
				mp++;
			} else {
				mLogModule.warn("unsupported content for KskyB. FN=[%s] TYPE=[%s]", attach.getContentName(), type);
				return null;
			}
		}

		// 네 키가 모두 있어야 한다 (SubmitReq 가 unboxing 한다)
		HashMap<String, Integer> hm = new HashMap<String, Integer>();
		hm.put("TEXT", text);
		hm.put("IMG", img);
		hm.put("AUD", aud);
		hm.put("MP", mp);
		return hm;
	}

	/*
	 * result
	 * 0000 성공
	 */

	HashMap<String,Object> makeAttachList(Map<String, String> params, String msg){

		HashMap<String,Object> hm = new HashMap<String,Object>();

		// The default code, so every early return except the size check reports "9007".
		hm.put("RESULT", "9007");

		// 첨부화일 개수 체크
		// 첨부화일 개수 체크 - MMS
		int file_cnt = Util.atoi(params.get(MMSDBField.FILE_CNT)+ "");
		// From 0 to 5 files. FILE_CNT is read through atoi from its text form, so a missing value
		// becomes whatever atoi gives for "null".
		if (file_cnt < 0 || file_cnt > 5) {
			mLogSys.warn("FILE_CNT=[%s] is invalid", file_cnt);
			hm.put("LIST", null);
			return hm;
		}

		String filename = null;
		String fieldname = null;
		KskyBAttach attach = null;
		ArrayList<KskyBAttach> list = new ArrayList<KskyBAttach>();
		// Files are read from FILE_PATH1 to FILE_PATHn in order, and a missing field fails the
		// whole list.
		final String FIELD_FILE_PREFIX = "FILE_PATH";
		long filesize = 0;

		for(int i = 0; i < file_cnt; i++){

			//check file exist
			fieldname = FIELD_FILE_PREFIX + (i + 1);
			filename = params.get(fieldname);

			if(filename == null){

				mLogModule.warn("The number of FILE_CNT and FILE_PATH count don't match");
				hm.put("LIST", null);
				return hm;
			}

			// A URL is downloaded under the message key and index. A null name or negative size
			// counts as failure.
			if(filename.toUpperCase().indexOf("HTTP://") > -1){
				try {
					URL url = new URL(filename);
					filename = mImageDownloader.downloadFromUrl(url,
							String.valueOf(params.get(MMSDBField.MSGKEY)),  i+"");
					if(filename == null || Filex.getSize(filename) < 0){
						mLogSys.error("[MV-3003]can't save URL Image[%s] err=[%s]", filename, mImageDownloader.getErrMsg());
						hm.put("LIST", null);
						return hm;
					}
					mLogSys.info("URL Image Downloaded. IMG[%s] FN[%s]", url,  filename);

				} catch(Exception e){
					mLogSys.error("[MV-3003]can't init URL[%s] err=[%s]", filename,
							e.getMessage() + mImageDownloader.getErrMsg());
					hm.put("LIST", null);
					return hm;
				}

			} else {
				filename = mContentRootDir + filename;

				if(Filex.isFile(filename) == false){
					mLogSys.error("[MV-3002]invalid file. field=[%s] filename=[%s]", fieldname, filename);
					hm.put("LIST", null);
					return hm;
				}
			}

			// 파일 하나는 1MB (KskyBContentsMaker 버퍼), 전체는 2MB 까지
			long size = Filex.getSize(filename);
			filesize += size;
			// Each file is capped at 1 MB and the running total at 2 MB: three 800 KB files pass,
			// pass, then fail on the third at 2400 KB.
			if(size > MAX_FILE_SIZE || filesize > 2*1024*1024){
				hm.put("RESULT", "9005");
				hm.put("LIST", null);
				return hm;
			}

			attach = new KskyBAttach();
			attach.setContentFileName(filename);

			// 텍스트 파일은 내용을 문자열로 보낸다
			if(KskyBAttach.AT_TEXT.equals(attach.getContentType())){
				String text = Filex.getText(filename);
				if(text == null){
					mLogSys.error("[MV-3002]can't read text file. field=[%s] filename=[%s]", fieldname, filename);
					hm.put("LIST", null);
					return hm;
				}
				attach.setContentData(text);
			}

			//파일 이름을 고친다
			if(attach.getContentName().length() > 20){

				String change_filename = "media_" + i + "." + Filex.getExtension(attach.getContentName());
				mLogModule.info("K=[%s] FN=[%s] CFN=[%s]", String.valueOf(params.get(MMSDBField.MSGKEY)),
						attach.getContentName(), change_filename);
				attach.setContentName(change_filename);
			}
			list.add(attach);
		}
		// Set before the body is appended, so a body attachment never changes the result.
		hm.put("RESULT", "0000");

		//textmessage to attach
		if(msg != null && !msg.trim().equals("")){

			// The message body becomes the last attachment, named "text.txt", which the count in
			// doNormalService relies on.
			attach = new KskyBAttach();
			attach.setContentType(KskyBAttach.AT_TEXT);
			//this attatch is inserted by last
			attach.setContentData(msg);
			attach.setContentName("text.txt");
			attach.setServiceDependent(KskyBAttach.AT_ALL);
			list.add(attach);
		}

		hm.put("LIST", list);
		return hm;
	}

	/**
	 * 연결이 유지되고 있는지 확인한다
	 * @return 0 on success, -1 on fail
	 */
	@Override
	public int doPingPong() {

		boolean b_res = mNet.Ping("PING");

		if (!b_res) {
			mLogSys.error("[MV-2002]can't ping. err=[%s]", mNet.getErrMsg());
			return -1;
		}
		mLogModule.info("PING T=[SEND] U=[%s]", mSession.getId());

		// 비동기 모드에서는 DeliverAck 쓰레드가 PONG 을 받는다
		if (mIsAsync)
			return 0;

		// Without async mode, the PONG is read here. Any other reply is logged and treated as
		// failure.
		String s_res = mNet.waitMessage();
		if (KskyBMMSPacket.T_PONG.equals(s_res)) {
			mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
			return 0;
		} else {
			mLogSys.error("[MV-2002]can't recv pong. s_res=[%s] err=[%s]", s_res, mNet.getErrMsg());
			return -1;
		}
	}

	/**
	 * 소켓을 닫고 서버에 다시 접속하여 인증한다
	 * @return -1 on false, 1 on true
	 */
	@Override
	public int doAbnormalForPacket() {
		// Only drops the reference. The old thread is not stopped here.
		if (mDeliverAckThread != null)
			mDeliverAckThread = null;

		// 자료구조 삭제..
		mHtDeliver.clear();
		mNet.close();

		// Auth 가 소켓을 만들고 CONNECT 를 보낸 뒤 ACK CODE 100 을 확인한다
		int n_res = mNet.Auth(mSession.getId(), mSession.getNPwd(), KskyBMMSPacket.RTYPE_SENDER, PROTOCOL_VERSION);
		if (n_res < 0) {
			// -30 is reported as E_AUTH_FAIL, and every other negative result as
			// E_SOCKET_BIND_FAIL.
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus(
					n_res == -30 ? "E_AUTH_FAIL" : "E_SOCKET_BIND_FAIL");
			mLogSys.error("[MV-2001]can't connect to KskyB MMS Server with=[%s]. err=[%s]", mSession,
					mNet.getErrMsg());
			mNet.close();
			return -1;
		}

		// Set after authentication, so later waitMessage calls return NODATA or ERROR_TIMEOUT
		// instead of blocking.
		mNet.setSoTimeOut(mSocketTimeout);

		// The reply thread starts only after a successful Auth, so it never reads from an
		// unauthenticated socket.
		if (mIsAsync)
			startDeliverAckThread();

		mLogSys.info("%s=[%s] is connected to KskyB MMS Server", this.getClass().getSimpleName(), mSession);

		return 1;
	}
}
