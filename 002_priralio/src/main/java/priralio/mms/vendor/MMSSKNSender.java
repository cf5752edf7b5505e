/*
 * Sends MMS rows from a database queue to an SKN MMS server over a single SKNMMSPacket connection.
 * doNormalService checks a row, builds its attachment list with makeAttachList, marks the row as
 * submitted, applies the duplicate, spam, callback and retry filters, and then sends it, keeping
 * the row in mHtDeliver under its message key. checkDeliverAck reads the server reply, finds that
 * row again by key, and records a success, a retry or a failure. doNormalService relies on
 * preparation having set the content root, the content-type table and the retry limit.
 * doAbnormalForPacket reconnects and authenticates, and doPingPong checks that the link is alive.
 */
package priralio.mms.vendor;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import priralio.common.api.lgu.ContentTypeMaker;
import priralio.common.api.lgu.ImageDownloader;
import priralio.common.api.skn.SKNAttach;
import priralio.common.api.skn.SKNMMSField;
import priralio.common.api.skn.SKNMMSPacket;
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
 * Sender for the SKN protocol; every network call goes through mNet, and each pending submit lives
 * in mHtDeliver until its ack arrives or a socket timeout clears it.
 */
public class MMSSKNSender extends Sender {

	//MMS 의 모든 파일이 있는 최상위 디렉토리
	String mContentRootDir = null;
	/**
	 * Anchor template with a ${URL} placeholder, assigned in preparation.
	 */
	String mUrlMessage = null;
	/**
	 * Per-message send counter, looked up from ResourceManager by module name and table sequence;
	 * doNormalService adds to it on a failed submit, and it is deleted when an ack arrives or the
	 * limit is exceeded.
	 */
	RetryMgr mRetryMgr = null;
	ImageDownloader mImageDownloader = null;
	ContentTypeMaker mContentTypeMaker = null;
	/**
	 * Upper bound compared against getSendCount; preparation never lets it go below 1.
	 */
	int mRetryMaxCount = 1;
	
	SKNMMSPacket mNet = null;
	


	/**
	 * The connection target comes from the session, but the socket itself is opened and
	 * authenticated in doAbnormalForPacket.
	 */
	public MMSSKNSender(SessionBean session, int module_type) {
		super(session, module_type);

		mClassId = "SKN";
		mNet = new SKNMMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		mImageDownloader = new ImageDownloader();
		
		// The retry manager must exist before the first doNormalService, which reads and updates
		// it for every row that reaches the retry check.
		mRetryMgr = ResourceManager.getRetryMgr(mModuleName, mSession.getTableSeq());
		
		setStatus(888006);
	}

	/**
	 * These three overrides only delegate to mNet, so connection state and idle time are those of
	 * the packet object.
	 */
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

	/**
	 * Returns -1 and sets status 888002 on a bad setting, otherwise 0; a missing content.map only
	 * logs a warning.
	 */
	@Override
	public int preparation() {
		
		mUrlMessage = "<A HREF=\"${URL}\" ACCESSKEY=\"1\">[확인:연결하기]</A>";
		if(mUrlMessage == null || mUrlMessage.length() < 1){
			mLogSys.error("[MV-3002]mms.url.tag is invalid.");
			setStatus(888002);
			return -1;
		}
		
		/////////////////////// PROPERTIES ///////////////////////
		mContentRootDir = ConfigInfo.MMS_FILE_PATH;
		// An empty path is accepted, and then FILE_PATH values are used exactly as stored in the
		// row.
		if(mContentRootDir.length()>0 && !Filex.isDirectory(mContentRootDir)){
			mLogSys.error("[MV-3002]mms.file.path=[%s] is invalid directory.", mContentRootDir);
			setStatus(888002);
			return -1;
		}
		
		// Adds a trailing separator so that "/data/mms" plus "a.jpg" becomes "/data/mms/a.jpg" in
		// makeAttachList; a path already ending in / or \ is left as it is.
		if(mContentRootDir.endsWith("/") == false && mContentRootDir.endsWith("\\") == false && mContentRootDir.length() > 0)
			mContentRootDir += File.separator;
		
		// Content-type table 을 읽는다
		mContentTypeMaker = new ContentTypeMaker();
		if(mContentTypeMaker.reload(ConfigInfo.HOME_DIR +"/conf/content.map") == false){
			mLogSys.warn("can't read content.map. err=[%s]", mContentTypeMaker.getErrMsg());
		}

		
		mRetryMaxCount = ConfigInfo.MMS_RETRY_COUNT;
		// A configured 0 or negative value becomes 1, so the retry check always has a positive
		// limit.
		if(mRetryMaxCount < 1)
			mRetryMaxCount = 1;
		/////////////////////// PROPERTIES ///////////////////////		

		return 0;
	}

	//==========================================================================
	/*
	 * DB 데이터에 접근하여 메시지를 SMSC/AGENT 로 전송한다
	 */
	@Override
	public void doNormalService(Map<String, String> db_data) {
		// Every rejection below first marks the submit as FAIL, then writes a result row with a
		// code mapped for class "SKN", and returns; on most of these paths a negative DB result
		// sets status 888001.
		int n_res = 0;	
		// Telco code for "NUL", reused in every result row that this method writes.
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		// Slots: 0 key (String.valueOf, so a missing key becomes the text "null"), 1 phone, 2
		// request date, 3 message, 4 type, 5 sub id, 6 callback.
		String[] data = null;
		
		//copy so that change data
		data = new String[] { String.valueOf(db_data.get(MMSDBField.MSGKEY)), db_data.get(MMSDBField.PHONE), db_data.get(MMSDBField.REQDATE),
				db_data.get(MMSDBField.MSG), db_data.get(MMSDBField.TYPE),db_data.get(MMSDBField.ID), db_data.get(MMSDBField.CALLBACK) };

		////////// validation Start //////////

		if(ConfigInfo.IS_MMS_USE_TEXTFILE){
			
			// With text files enabled, the body comes from the file: first the stored path as
			// given, then the same name under MMS_TEXTFILE_PATH. If neither file exists, the DB
			// MSG is kept.
			String file = db_data.get(MMSDBField.MSG_FILE);
			if(file != null && Filex.isFile(file) == true){
				data[3] = Filex.getText(file);
				
			} else {
				
				//try again 
				file = ConfigInfo.MMS_TEXTFILE_PATH + File.separatorChar +  db_data.get(MMSDBField.MSG_FILE);
				if(file != null && Filex.isFile(file) == true){
					data[3] = Filex.getText(file);
				}
			}
		}

		//check submit timeout
		if (isSubmitTimeout(data[2]) == true) {
			mLogModule.warn("old req time. K=[%s] RT=[%s]", data[0], data[2]);
			// Stale request: the submit is marked failed with a file count of "0", then result
			// 9011 is written.
			n_res = updateResultOnSubmitReq(new String[] {"0",data[0],mSession.getId(), mSession.getClassId() },
					UPDATE_SUBMIT_TYPE.FAIL);		
			// Result fields: mapped code, 14-character timestamp, telco, message key, empty last
			// field.
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9011"),
							Timex.toFormat14(), telco, data[0], ""},
					UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		}

		//check phone number
		String receiver = Util.getNumbers(db_data.get(MMSDBField.PHONE));
		// Util.getNumbers keeps only the digits, so a phone value with no digits is rejected with
		// 9002.
		if(receiver == null || receiver.length() == 0){ //invalid phone number
			mLogModule.warn("invalid  phone number K=[%s] DA=[%s]",data[0], RegularExpression.convertPNFromNumToStar(
							ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = updateResultOnSubmitReq(new String[] {"0",data[0],mSession.getId(), mSession.getClassId() },
					UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9002"),
							Timex.toFormat14(), telco, data[0], "" },
					UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0)
				setStatus(888001);

			return;
		} 
		////////// validation End //////////

		HashMap<String,Object> hm = makeAttachList(db_data, data[3]);
		// The returned map holds RESULT and LIST; a null LIST means failure, and RESULT is then
		// 9007 (the default) or 9005 (size).
		String attachList_result = String.valueOf(hm.get("RESULT"));
		ArrayList<SKNAttach> attach_list = (ArrayList<SKNAttach>)hm.get("LIST");
		//fail to make file attach list 
		if(attach_list == null){
			
			// The code only changes the log text; both cases write the mapped RESULT code below.
			if(attachList_result.equals("9007")){
				mLogModule.warn("invalid attach list K=[%s] DA=[%s]",data[0], RegularExpression.convertPNFromNumToStar(
							ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));	
				
			} else if(attachList_result.equals("9005")){
				mLogModule.warn("file size error K=[%s] DA=[%s]",data[0], RegularExpression.convertPNFromNumToStar(
							ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));			
			}
			
			n_res = updateResultOnSubmitReq(
					new String[] { "0", data[0], mSession.getId(), mSession.getClassId() },UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, attachList_result),
							Timex.toFormat14(), telco, data[0], "" },
					UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0)
				setStatus(888001);
			return;
		}
		

		// 에러 체크
		int file_cnt_real =  attach_list.size(); 
		// makeAttachList appends the text part last when the body is not blank, so it is removed
		// from the count; for example, two files plus text gives size 3 and file_cnt_real 2.
		if (data[3] != null && data[3].trim().length() > 0)
			file_cnt_real--;

		// Nothing to send, with no files and a blank body, is rejected with code 2000.
		if (file_cnt_real == 0 && (data[3] == null || data[3].trim().length() == 0)) {
			mLogModule.warn("message is null K=[%s] DA=[%s]", data[0],
					RegularExpression.convertPNFromNumToStar(
							ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));

			n_res = updateResultOnSubmitReq(
					new String[] { "0", data[0], mSession.getId(), mSession.getClassId() },
					UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
							ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "2000"),
							Timex.toFormat14(), telco, data[0], "" },
					UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(888001);
			}
			return;
		}

		// The row is marked SUCCESS before sending. A return of 0 means no row matched, so the
		// message is skipped without any result write.
		n_res = updateResultOnSubmitReq(
				new String[] { file_cnt_real+"", data[0],mSession.getId(), mSession.getClassId() },
				UPDATE_SUBMIT_TYPE.SUCCESS);

		if(n_res == 0){ //can not find r_code
			mLogModule.warn("can't update status before sending. K=[%s] DA=[%s]", data[0], receiver);
			return;
		} else if(n_res < 0){ //db error
			setStatus(888001);
			return;
		} 
		
		//make content-type
		String content_type = mContentTypeMaker.contentTypeForSkn(data[3] == null ? 0 : data[3].length(), attach_list);
		if (content_type == null) {
			mLogModule.warn("invalid content extension K=[%s] DA=[%s] err=[%s]", data[0],
					RegularExpression.convertPNFromNumToStar(
							ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),
					mContentTypeMaker.getErrMsg());

			n_res = updateResultOnSubmitReq(
					new String[] { file_cnt_real+"", data[0],
							mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
							ResourceManager.getCodeMapper(mModuleName).convert(mClassId,"9006"),
							Timex.toFormat14(), telco, data[0], "" },
					UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0)
				setStatus(888001);

			return;
		}
		
        // Catches the "null" text that String.valueOf made from a missing key; the result is
        // written with a null key and code 2000.
        if("null".equals(data[0])){
            mLogModule.warn("key is null K=[%s] DA=[%s] err=[%s]", data[0],
                    RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),
                    mContentTypeMaker.getErrMsg());
            
            n_res = updateResult(new String[] {
                    ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "2000"),
                    Timex.toFormat14(), telco, null, "" },
            UPDATE_RESULT_TYPE.NORMAL);
            return;
            
        }

		//중복체크
		String key_for_dup = db_data.get(MMSDBField.PHONE) +  db_data.get(MMSDBField.MSG);
		// Duplicate key: raw DB phone + DB MSG + names of the first file_cnt_real attachments,
		// leaving out the trailing text part; for example "01012345678" + "hi" + "a.jpg".
		for (int i = 0; i < file_cnt_real; i++) {
			key_for_dup += attach_list.get(i).getContentName();
		}
		// The key is only registered in checkDeliverAck, on codes 100 or 5201, so a message counts
		// as a duplicate only after an earlier one was accepted.
		if (ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).containsKey(key_for_dup)) {
			
			mLogModule.debug("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]",data[0], key_for_dup);
			
			// With agent info enabled, the key and current time are queued on every dropped or
			// delivered path.
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {				
				HashMap<String, String> srData = new HashMap<String, String> ();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", System.currentTimeMillis()+ "");
				mTotalQueMMS.push(srData);
			}
			
			n_res = updateResultOnSubmitReq(
					new String[] { file_cnt_real+"", data[0], mSession.getId(), mSession.getClassId() },
					UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
							ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9009"),
							Timex.toFormat14(), telco, data[0], "" },
					UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		//광고: 등록된 수신번호는 Drop
		if(ConfigInfo.IS_MMS_SPAM_FILTER &&
		   gSpamList.containsKey(receiver)){

			// The spam list is matched against the digit-only receiver; a match is dropped with
			// 9003.
			mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]",data[0], RegularExpression.convertPNFromNumToStar(
						ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));	
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {				
				HashMap<String, String> srData = new HashMap<String, String> ();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", System.currentTimeMillis()+ "");
				mTotalQueMMS.push(srData);
			}
			
			n_res = updateResultOnSubmitReq(
						new String[] { file_cnt_real+"", data[0], mSession.getId(), mSession.getClassId() },
						UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
								ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9003"),
								Timex.toFormat14(), telco, data[0], "" },
						UPDATE_RESULT_TYPE.NORMAL);
			return;

		}
		
		//VMG & SMTP 등록된 CALLBACK 번호 체크
		String sender = Util.getNumbers(data[6]);		
		// With the callback filter on, the digit-only callback number must be in gPcbList,
		// otherwise the row is dropped with 9012.
		if(ConfigInfo.IS_MMS_PCB_FILTER &&
		   !gPcbList.containsKey(sender)){

			mLogModule.warn("can't send. not registered callback number. K=[%s] C=[%s]",data[0], sender);	
				
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {				
				HashMap<String, String> srData = new HashMap<String, String> ();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", System.currentTimeMillis()+ "");
				mTotalQueMMS.push(srData);
			}
			
			n_res = updateResultOnSubmitReq(
						new String[] { file_cnt_real+"", data[0], mSession.getId(), mSession.getClassId() },
						UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
								ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9012"),
								Timex.toFormat14(), telco, data[0] },
				UPDATE_RESULT_TYPE.NORMAL);
			return;

		}		

		// 재시도 횟수 체크
		if (mRetryMgr.getSendCount(data[0]) > mRetryMaxCount) {
			// Rejects once the count exceeds the limit; with a limit of 1, a key counted twice
			// fails with 9010. The counter is deleted only after the result row is written.
			mLogModule.warn("exceed retry count. K=[%s] DA=[%s]", data[0],
					RegularExpression.convertPNFromNumToStar(
							ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));

			n_res = updateResultOnSubmitReq(
					new String[] { file_cnt_real+"", data[0],
							mSession.getId(), mSession.getClassId() },
					UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
							ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9010"),
							Timex.toFormat14(), telco, data[0], "" },
					UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(888001);
			} else {
				mRetryMgr.delete(data[0]);
			}
			return;
		}
		
		//ADD TO AGENT
		String rsubject = "";
		// The subject is right-trimmed and stripped of CR and LF, so it stays on a single line.
		if(db_data.get(MMSDBField.SUBJECT) != null){
			rsubject = Util.rtrim(db_data.get(MMSDBField.SUBJECT));
		}
		rsubject = rsubject.replaceAll("\r", "");
		rsubject = rsubject.replaceAll("\n", "");
		
		String rmsg = Util.rtrim(data[3]);
		// The row is stored before SubmitReq so that an ack read by checkDeliverAck can always
		// find it; it is removed again if the submit fails.
		mLastDeliverPutTime = System.currentTimeMillis();
		mHtDeliver.put(data[0], db_data);
		long current_time = System.currentTimeMillis();
		
		n_res = mNet.SubmitReq(
				(rsubject),
				receiver,
				content_type, data[6],
				data[0], rmsg ,attach_list);	

		// A failed submit increments the retry count for this key and sets status 888001; the row
		// keeps the SUCCESS submit state written earlier.
		if (n_res < 0) {
			mHtDeliver.remove(data[0]);
			mLogSys.error("[MV-2002]can't SubmitReq. err=[%s] T=[%s]", 
					mNet.getErrMsg(), (System.currentTimeMillis() - current_time));

			//연결 오류시 재시도 횟수 증가
			mRetryMgr.add(data[0]);

			setStatus(888001);	
			return;
		}

		// When duplicate tracking is on, the row's primary key is recorded in mLinkedList.
		if(mDupMaxCount != 0){
			mLinkedList.add(db_data.get(mDBLogic.pkName)+"");
		} 

		// BEFORE marks the row as sent and awaiting an ack; a failure here is only logged.
		n_res = updateResultOnSubmitReq(
				new String[] {file_cnt_real+"", data[0], mSession.getId(), mSession.getClassId() },
				UPDATE_SUBMIT_TYPE.BEFORE);

		if (n_res < 0) {
			mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]", "update_on_submitres_to_before", data[0],
					mDBLogic.getErrMsg());
		}
		// The sub id is shown in logs as "(ID)" after the session id, or left out when empty.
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

		if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {				
			HashMap<String, String> srData = new HashMap<String, String> ();
			srData.put("TRNUM", data[0]);
			srData.put("CURRTIME", System.currentTimeMillis()+ "");
			mTotalQueMMS.push(srData);
		}

		// In synchronous mode the ack is read straight away on this thread.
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
		
		if("PONG".equals(s_res)){
			mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
			return -1;
		}

		if("400".equals(s_res)){
			mLogModule.error("[MV-2004]Socket Timeout. Remove DLV Data  C=[%s]", String.valueOf(mHtDeliver.size()));
			// On a timeout all pending rows are dropped at once, and no result is written for them
			// here.
			mHtDeliver.clear();
			return 0;
		}

		if (!"ACK".equals(s_res)) {
			mLogModule.error("[MV-2002]can't DLV ACK. U=[%s] s_res=[%s] err=[%s] T=[%s]",
					mSession.getId(), s_res, mNet.getErrMsg(),
					String.valueOf(System.currentTimeMillis() - current_time));

			setStatus(888001);	
			return -1;
		}
		// CODE and KEY come from the ack just read by waitMessage.
		String code = mNet.getString(SKNMMSField.CODE);
		int n_code = Util.atoi(code);
		String msgkey = mNet.getString(SKNMMSField.KEY);

		Map<String, String> db_data =  mHtDeliver.get(msgkey);

		if (db_data == null) {

			mLogSys.warn("DeliverAck data don't search MSGKEY=[%s]", msgkey);
			return -2;
		}
		// The pending row and its retry counter are cleared before the code is handled, so a later
		// retry starts counting again.
		mHtDeliver.remove(msgkey);

		mRetryMgr.delete(msgkey);
		
		String subid = db_data.get(MMSDBField.ID);
		if (subid == null || subid.equals("")) {
			subid = "";
		} else {
			subid = "(" + db_data.get(MMSDBField.ID) + ")";
		}

		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");

		int n_res = 0;
		
		
		//make attach_list
		String msg = db_data.get(MMSDBField.MSG);
		if(msg == null) msg = "";
		HashMap<String,Object> hm = makeAttachList(db_data, msg);
		ArrayList<SKNAttach> attach_list = (ArrayList<SKNAttach>)hm.get("LIST");
		
		// 에러 체크
		int file_cnt_real =  attach_list == null ? 0 : attach_list.size(); 
		if (attach_list != null && msg != null && msg.trim().length() > 0)
			file_cnt_real--;

        String key_for_dup = (String) db_data.get(MMSDBField.PHONE) + db_data.get(MMSDBField.MSG);
        for (int i = 0; i < file_cnt_real; i++) {
            key_for_dup += attach_list.get(i).getContentName();
        }

		// Codes 100 and 5201 register the duplicate key only. 4104 marks the submit as RETRY and
		// pauses 5 seconds. Any other code marks it FAIL and writes the mapped code.
		switch (n_code) {
		case 100:			
		case 5201:			
            ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);
            break;			
		case 4104: // 재시도로 표시하고 잠시 대기

			n_res = updateResultOnSubmitReq(
					new String[] { file_cnt_real+"", msgkey, mSession.getId(), mSession.getClassId() },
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
			
		default: // 그 밖의 코드는 실패 테이블로
			
			n_res = updateResultOnSubmitReq(
					new String[] { file_cnt_real+"", msgkey, mSession.getId(), mSession.getClassId() },
					UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code),
					Timex.toFormat14(), telco, msgkey, "" }, UPDATE_RESULT_TYPE.NORMAL);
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

		// The raw SKN code is returned, not the mapped one.
		return n_code;
	}	
	
	/*
	 * result 
	 * 0000 성공
	 */

	HashMap<String,Object> makeAttachList(Map<String, String> params, String msg){
		
		// RESULT starts at 9007 and stays there for every failure except a size overflow (9005); a
		// full success sets "0000" and the list.
		HashMap<String,Object> hm = new HashMap<String,Object>();
		

		hm.put("RESULT", "9007");
			
		// 첨부화일 개수 체크
		// 첨부화일 개수 체크 - MMS		
		int file_cnt = Util.atoi(params.get(MMSDBField.FILE_CNT)+ "");
		// Only 0 to 5 attachments are allowed; any other count fails with 9007.
		if (file_cnt < 0 || file_cnt > 5) {
			mLogSys.warn("FILE_CNT=[%s] is invalid", file_cnt);
			hm.put("LIST", null);
            return hm;
		}

		String filename = null;
		String fieldname = null;
		SKNAttach attach = null;
		ArrayList<SKNAttach> list = new ArrayList<SKNAttach>();
		final String FIELD_FILE_PREFIX = "FILE_PATH";
		int filesize = 0;

		for(int i = 0; i < file_cnt; i++){

			//check file exist
			fieldname = FIELD_FILE_PREFIX + (i + 1);
			// Attachments are read from FILE_PATH1 up to FILE_PATHn, and a missing field means
			// FILE_CNT overstates them.
			filename = params.get(fieldname); 
			
			if(filename == null){
				
				mLogModule.warn("The number of FILE_CNT and FILE_PATH count don't match"); 
				hm.put("LIST", null);
				return hm;
			}
			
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
				// Local files are resolved under the content root and must exist.
				filename = mContentRootDir + filename;

				if(Filex.isFile(filename) == false){
					mLogSys.error("[MV-3002]invalid file. field=[%s] filename=[%s]", fieldname, filename);
					hm.put("LIST", null);
                    return hm;
				}
				filesize += Filex.getSize(filename);
				
				// The total of local files is cumulative, so 1.5 MB plus 0.6 MB exceeds 2,097,152
				// bytes and gives 9005.
				if(filesize > 2*1024*1024){
					hm.put("RESULT", "9005");					
					hm.put("LIST", null);
	                return hm;
				}
			}
			
			attach = new SKNAttach();
			attach.setContentFileName(filename);
			
			//파일 이름을 고친다
			if(attach.getContentName().length() > 20){
			
				// Names longer than 20 characters are replaced by media_<index>.<ext>; for
				// example, a long .jpg name at index 2 becomes media_2.jpg.
				String change_filename = "media_" + i + "." + Filex.getExtension(attach.getContentName());
				mLogModule.info("K=[%s] FN=[%s] CFN=[%s]", String.valueOf(params.get(MMSDBField.MSGKEY)), 
						attach.getContentName(), change_filename);
				attach.setContentName(change_filename);
			}
			list.add(attach);
		}
		hm.put("RESULT", "0000");
		
		//textmessage to attach
		if(msg != null && !msg.trim().equals("")){
			
			// A non-blank body becomes a TXT part named text.txt, added after all files so callers
			// can subtract one from the count.
			attach = new SKNAttach();
			attach.setContentType("TXT");
			//this attatch is inserted by last
			attach.setContentData(msg);	
			attach.setContentName("text.txt");
			attach.setServiceDependent("ALL");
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

		// The reply must be exactly "PONG"; any other message read here, such as an ack, makes the
		// check fail.
		boolean b_res = false;
		b_res = mNet.Ping("PING");

		if (!b_res) {
			mLogSys.error("[MV-2002]can't ping. err=[%s]", mNet.getErrMsg());
			return -1;
		}
		mLogModule.info("PING T=[SEND] U=[%s]", mSession.getId());

		String s_res = mNet.waitMessage();
		if ("PONG".equals(s_res)) {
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
		// The old socket is closed first so that a new one replaces it.
		mNet.close();

		if (!mNet.makeSocket(0)) {
			mLogSys.error("[MV-2001]can't connect to SKN MMS Server with=[%s]. err=[%s]", mSession,
					mNet.getErrMsg()); 
			return -1;
		}

		// The protocol version string and the "N" flag are passed to Auth as they stand.
		String rVersion = "SMGP/2.0.5";
		String isRptLine = "N";
		if (mNet.Auth(mSession.getId(), mSession.getNPwd(), isRptLine,rVersion) < 0) {
			mLogSys.error("[MV-2001]can't connect to SKN MMS Server with=[%s]. err=[%s]", mSession,
					mNet.getErrMsg());
			return -1;
		}

		// The read timeout is applied only after authentication succeeds.
		mNet.setSoTimeOut(mSocketTimeout);
		mLogSys.info("%s=[%s] is connected to SKN MMS Server", this.getClass().getSimpleName() , mSession);

		return 1;
	}
}
