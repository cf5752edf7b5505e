/*
 * Sends MMS messages to the Xroshot message server and records each outcome in the database. The
 * constructor builds two XroshotPacket clients: one signed in with a 128-character slice of the
 * session's cert file, and one for the file upload server. preparation reads the settings and
 * finds the matching receiver. doAbnormalForPacket connects, authenticates, logs in and starts a
 * reader thread. doNormal then takes rows from mSendQue and passes them to doNormalService, which
 * checks them, uploads image attachments and sends. Rows awaiting a reply wait in mHtDeliver,
 * which the sending thread fills and the reader thread empties through checkDeliverAck and
 * doNormalReport; upload replies pass between the threads through mUploadRes.
 */
package priralio.mms.vendor;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.api.lgu.ContentTypeMaker;
import priralio.common.api.xroshot.XroshotAttach;
import priralio.common.api.xroshot.XroshotPacket;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.MMSDBField;
import priralio.common.module.Receiver;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.resource.retry.RetryMgr;
import priralio.common.util.MsgTypeConv;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;

import org.jdom.Element;

import yoyozo.util.Filex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/*
크로샷 종단 MMS 모듈
*/

public class MMSXroshotSender extends Sender {
	/**
	 * Shared speed counter; it is only fed the reqSend network time, and only when
	 * IS_AGENT_USE_AGENTINFO is on.
	 */
	SendSpeedCounter artCounter = SendSpeedCounter.getInstance();
	// 공동 변수
	String  mContentRootDir = null;
	/**
	 * Link template holding a ${URL} placeholder; set in preparation and filled in by
	 * checkUrlTypeAndMakeMessageAndTextType for URL-type messages.
	 */
	String 	mUrlMessage		  = null;
	
	/**
	 * Retry store for this module and table, keyed by message key. A key is added when reqSend
	 * fails, and dropped when an ack or report arrives or when the retry limit rejects it.
	 */
	RetryMgr mRetryMgr   = null;
	
	/**
	 * Loaded from conf/content.map in preparation; a load failure is only warned about.
	 */
	ContentTypeMaker mContentTypeMaker = null;
	/**
	 * Largest send count allowed per key. preparation sets it from MMS_RETRY_COUNT and raises it
	 * to at least 1; a key whose getSendCount is greater than this is failed with 9010.
	 */
	int              mRetryMaxCount    = 1; 

	// 접속 정보
	//===================================================================================================
	XroshotPacket mMas 			      = null;
	/**
	 * Second client, built with empty credentials. It is used only for the file server: recommend,
	 * connect and fileUpload.
	 */
	XroshotPacket mMasUpload 		  = null;
	/**
	 * Random start of the 128-character cert slice given to mMas. The same offset is passed again
	 * to reqLogin during login.
	 */
	int           mCertkeyPosition    = 0;
	
	// 파일 업로드 서버 정보
	//===================================================================================================
	String		  mUploadAddress   = "";
	/**
	 * Kept as text: "80" when XROSHOT_TCSMSG_IP is configured, otherwise the recommend reply's
	 * Port. Util.atoi converts it at connect time.
	 */
	String		  mUploadPort		   = "";
	
	/**
	 * Moved forward only by a successful doPingPong; doNormal sends a ping once more than 15000 ms
	 * have passed since then.
	 */
	long          mLastAliveTime = System.currentTimeMillis();

	/**
	 * Thread running the doNormalWaitMessage loop. It is the only reader of the mMas socket once
	 * login is done.
	 */
	Thread 			mReceiverThread = null;
	/**
	 * Found in preparation by matching the session id; it receives mMas after a successful login.
	 */
	MMSXroshotReceiver    mReceiver  = null;
	// 리시버 쓰레드가 받은 스토리지 응답(res_storage, res_finish_upload)을 전송 쓰레드에 넘긴다.
	LinkedBlockingQueue<Element> mUploadRes = new LinkedBlockingQueue<Element>();
	
	//===================================================================================================
	// 생성자
	//===================================================================================================
	public MMSXroshotSender(SessionBean session, int module_type) {
		super(session, module_type);
		// One retry store per module name and table sequence, so senders on the same table share
		// it.
		mRetryMgr  = ResourceManager.getRetryMgr(mModuleName, mSession.getTableSeq());
		// Cert path is HOME_DIR/conf/<module>/pem/<session id>.cert.
		String cert_file = ConfigInfo.HOME_DIR + "/conf/" + mModuleName + "/pem/" + mSession.getId() + ".cert";	

		// CertKey 정보를 파일에서 읽어 들인다.
		if(!Filex.isFile(cert_file))
		{
			mLogSys.error(this.getClass().getSimpleName() + "=[%s] stop. cause=[cert file is not exist.]", mSession.getId());
			// The constructor stops here, so mMas and mMasUpload stay null and the status is
			// 888002.
			setStatus(888002);
			return;
		}
		String certkey = Filex.getText(cert_file);
		// nextInt(length - 128) gives an offset from 0 to length - 129, so substring(pos, pos +
		// 128) stays inside the text. For example, a 1000-character file gives an offset from 0 to
		// 871. The file must hold more than 128 characters; otherwise nextInt gets a bound that is
		// not positive and throws IllegalArgumentException.
		mCertkeyPosition = (new Random()).nextInt(certkey.length() - 128);

		/* 클라이언트 객체 생성*/
		mMas = new XroshotPacket(mSession.getId(), mSession.getNPwd(), mSession.getId(), certkey.substring(mCertkeyPosition, mCertkeyPosition+128), mLogSys);
		mLogSys.info(this.getClass().getSimpleName() + "=[%s] Mas is created.", mSession.getId());
		// 이미지 업로드 
		mMasUpload = new XroshotPacket("", "", "", "", mLogSys);
		mLogSys.info(this.getClass().getSimpleName() + "=[%s] MasUpload is created.", mSession.getId());
		
		mLogSys.info(this.getClass().getSimpleName() + "=[%s] starts.", mSession.getId());
		// 888006 is the same status doAbnormalForPacket sets when no receiver is linked.
		setStatus(888006);
	}	

	@Override
	public long getLastUsedTime() {
		// Time of the last mMas activity; checkDeliverAck and the DLV/DAK logs use it to measure
		// elapsed time.
		return mMas.getLastUsedTime();
	}

	@Override
	public boolean isConnected() {
		return mMas.isConnected();
	}
		
	@Override
	public void close() {
		// Null checks are needed because the constructor can return before creating either client.
		if(mMas !=  null)     mMas.close();
		if(mMasUpload !=  null) mMasUpload.close();
	}
	
	//=====================================================================================================================
	// 클라이언트가 실행시킨 리시버 쓰레드
	//=====================================================================================================================
	public void startReceiverThread() {
		// Only the reference is cleared here. A thread started earlier keeps running until its own
		// isConnected loop ends.
		if(mReceiverThread != null)
		{
			mReceiverThread = null;
		}
		
		mReceiverThread = new Thread(new Runnable() {
			// run is synchronized on the anonymous Runnable. Each pass reads at most one message
			// from mMas, and the loop exits on the first negative result, setting 888001.
			@Override public synchronized void run() { 
				while(isConnected()) {
					int n_res = doNormalWaitMessage();
					if(n_res < 0) // 접속 해제 
					{
						mLogSys.error("[CM-4003]startReceiverThread is stopped. E=[%s]", n_res);
						setStatus(888001);
						break;
					}
				}
			}});
	  mReceiverThread.start();
	  mLogSys.info("startReceiverThread is started.");
	}
	//=====================================================================================================================
	// 알고리즘 구현 전 준비 구문
	//=====================================================================================================================
	@Override
	public int preparation()
	{  
		// Largest number of unanswered sends in mHtDeliver before doNormal waits. Zero or less
		// becomes 1, which sends one message and waits for its ack.
		mMaxASyncSize = ConfigInfo.XROSHOT_SEND_SIZE;
		if(mMaxASyncSize <= 0) mMaxASyncSize = 1; // 동기전송 모드
	 
		// 링크 메시지 붙이기
		mUrlMessage = "<A HREF=\"${URL}\" ACCESSKEY=\"1\">[확인:연결하기]</A>";

		//------------------------------------------------------------------------------------------------
		// 설정 파일 값 얻기 
		//------------------------------------------------------------------------------------------------
		if(mUrlMessage == null || mUrlMessage.length() < 1){
			mLogSys.error("[MV-3002]mms.url.tag is invalid.");
			setStatus(888002);
			return -1;
		}
		
		mLogSys.info("Xroshot.mas.url : [%s]", ConfigInfo.XROSHOT_MAS_URL);
		mLogSys.info("Xroshot.tscmsg.url : [%s]", ConfigInfo.XROSHOT_TCSMSG_URL);
		
		//------------------------------------------------------------------------------------------------
		// MMS컨텐츠 루트디렉토리 설정
		//------------------------------------------------------------------------------------------------
		mContentRootDir = ConfigInfo.MMS_FILE_PATH;

		// An empty path is allowed, and FILE_PATHn values are then used as given. A path that is
		// not empty must be an existing directory.
		if(mContentRootDir.length() > 0 && !Filex.isDirectory(mContentRootDir)){
			mLogSys.error("[MV-3002]mms.file.path=[%s] is invalid directory.", mContentRootDir);
			setStatus(888002);
			return -1;
		}

		// Adds a trailing separator so that makeAttachList can join the path and a file name by
		// plain concatenation; for example, "/data/mms" becomes "/data/mms/" where the separator
		// is "/".
		if(!mContentRootDir.endsWith("/") && !mContentRootDir.endsWith("\\") && mContentRootDir.length() > 0)
			mContentRootDir += File.separator;
		
		//------------------------------------------------------------------------------------------------
		// 컨텐츠 확장자-타입 설정파일 로딩 
		//------------------------------------------------------------------------------------------------
		mContentTypeMaker = new ContentTypeMaker();
		if(!mContentTypeMaker.reload(ConfigInfo.HOME_DIR + "/conf/content.map")){
			mLogSys.warn("can't read content.map. err=[%s]", mContentTypeMaker.getErrMsg());
		}
		
		
		//------------------------------------------------------------------------------------------------
		// 재시도 카운트 설정
		//------------------------------------------------------------------------------------------------
       mRetryMaxCount = ConfigInfo.MMS_RETRY_COUNT;
       // A setting of 0 or less would reject every message at the retry check, so it is raised to
       // 1.
       if(mRetryMaxCount < 1)
    	   mRetryMaxCount = 1;
		
		//------------------------------------------------------------------------------------------------
		// blocking 소켓 타임아웃
		//------------------------------------------------------------------------------------------------
       mSocketTimeout = 50;
       
 		//------------------------------------------------------------------------------------------------
		// Receiver 접속 기다리기
		//------------------------------------------------------------------------------------------------
		Hashtable<String, Receiver> ht_receivers = (Hashtable<String, Receiver>)ResourceManager.getStatexManager(mModuleName, mSession.getTableSeq()).getStatexs(StatexManager.RECEIVER);
		
		// The first key that contains the session id wins. Because this is a substring match, an
		// id "ab" also matches a key built from "abc".
		if(ht_receivers != null)
			for(Enumeration<String> keys = ht_receivers.keys(); keys.hasMoreElements();) 
			{
				String key = keys.nextElement();
				if(key.contains(mSession.getId())) 
				{
					mReceiver = (MMSXroshotReceiver)ht_receivers.get(key);
					break;
				}
			}
				
		// With no matching receiver, preparation pauses one second and returns -1.
		if(mReceiver == null) 
		{
			Util.sleep(1000);
			mLogSys.warn("waiting for receiver thread");
			return -1;
		}
			
    	return 0;
	}

	//-----------------------------------------------------------------------------------------------------------
	// 입력 메시지 분석하기
	//-----------------------------------------------------------------------------------------------------------
	String checkUrlTypeAndMakeMessageAndTextType(String text_type_in_db, String msg)
	{
		// Only a DB type of exactly "1" is treated as a URL message; any other type, including
		// null, returns msg unchanged.
		if(!"1".equals(text_type_in_db))
			return msg;

		// The text up to the first space is the URL and the rest is the body. A message with no
		// space is returned unchanged.
		int pos = msg.indexOf(" ");
		if(pos < 0)
			return msg;
		
		String url = msg.substring(0, pos);
		String message = msg.substring(pos+1);
		
		// Escaping is skipped when the body already contains <br> in any letter case, because such
		// a body is treated as HTML. & is escaped first so the entities added afterwards are not
		// escaped again. For example, "a<b  c\r\nd" becomes "a&lt;b&nbsp;&nbsp;c<BR>d".
		if(message.toLowerCase().indexOf("<br>") < 0)
		{
			message = message.replaceAll("&", "&amp;").replaceAll("\"", "&quot;");
			message = message.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
			message = message.replaceAll("  ", "&nbsp;&nbsp;");
			message = message.replaceAll("\r\n", "\n").replaceAll("\n", "<BR>");
		}

		msg = message + "<BR>" + mUrlMessage.replaceAll("\\$\\{URL\\}", url);
		
		return msg;
	}
	
    // 디비있다면 
    @Override
    public void doNormal() {    	
		//------------------------------------------------------------------------------------------------
		// step 1. time out 체크 -- 3초 이상이나 기다린 경우에는 에러 리포트를 한다.
		//------------------------------------------------------------------------------------------------
		if(mHtDeliver.size() > 0 && System.currentTimeMillis() - mLastDeliverPutTime > 3000) // 3초 이상 기다렸다면 
		{		
			// mLastDeliverPutTime is the time of the most recent send, not of each entry. Once
			// 3000 ms pass with no new send, every pending entry is logged and dropped, whatever
			// its own age.
			mLogModule.error("[CM-2002]DAK Timeout. Remove DLV Data C=[%s] T=[%s]", String.valueOf(mHtDeliver.size()), System.currentTimeMillis() - mLastDeliverPutTime);		
			for(Enumeration<String> keys = mHtDeliver.keys(); keys.hasMoreElements();)  {
				mLogModule.error("key=[%s]", mHtDeliver.get(keys.nextElement()).get(MMSDBField.MSGKEY));
			}
			mHtDeliver.clear();
		}
		
		//------------------------------------------------------------------------------------------------
		// step 1. 최대 비동기 전송 갯수를 넘었다면 대기한다.
		//------------------------------------------------------------------------------------------------
		if(mHtDeliver.size() >= mMaxASyncSize) {
			// The async window is full: pause 1 ms and let the next call check again.
			Util.sleep(1);
			return;
		}
		else if(System.currentTimeMillis() - mLastAliveTime > 15000) { 
			// The ping replaces a send on this call. A failed ping sets 888001.
			if(doPingPong() < 0)
				setStatus(888001);
			
			return;			
		}

		//------------------------------------------------------------------------------------------------
		// step 2. 큐에서 데이타를 읽어온다.
		//------------------------------------------------------------------------------------------------
		Map<String, String> db_data = (Map<String, String>)mSendQue.pop();
		// Empty queue: mIsSending turns false only when no acks are pending. The DB connection is
		// checked after 20000 ms of DB idleness, then the call pauses one second.
		if(db_data == null) {
			if(mHtDeliver.size() == 0) {
				mIsSending = false;
			}
			
			if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 20000) {
				if(!mDBLogic.checkConnection())
					setStatus(888001);
			}
			
			Util.sleep(1000);
			return;
		}
		mIsSending = true;
		// String.valueOf turns a missing primary key into the text "null".
		String tr_num = String.valueOf(db_data.get(mDBLogic.pkName));
		
		//------------------------------------------------------------------------------------------------
		// step 3. 중복 전송 체크
		//------------------------------------------------------------------------------------------------
		if(mDupMaxCount != 0) {
			// 최근 서비스 중복 전송 체크
			if(mLinkedList.containsKey(tr_num))
			{
				// A key sent recently is marked as a submit success without being sent again.
				mLogModule.warn("a recently sending key K=[%s]", tr_num);
				int n_res = updateResultOnSubmitReq(new String[] {"0", tr_num, mSession.getId(),  mSession.getClassId()}, UPDATE_SUBMIT_TYPE.SUCCESS);
				
				if(n_res == 0)
					mLogModule.warn("can't update status after sending. U=[%s] K=[%s]", mSession.getId(),tr_num);

				if(n_res < 0)
					setStatus(888001);
				
				return;
			}
			
			// Drops the oldest keys until there is room, so the list stays below mDupMaxCount
			// before doNormalService adds this key after a successful send.
			while(mLinkedList.count() >= mDupMaxCount)  {
				String key = (String)mLinkedList.poll();
   				if(mLogModule != null && (mLogModule.getOptions() & 0x18) > 0)
					mLogModule.debug("key poll = [%s]", key);
			}
		}
		
		//------------------------------------------------------------------------------------------------
		// step 4. 여기서 부터 전문 전송 서비스가 시작된다.
		//------------------------------------------------------------------------------------------------
		doNormalService(db_data);
    }

    @Override
    public void doNormalService(Map<String, String> db_data)
    {
		int         n_res = 0;
		
		// Telco value written with every failure this method decides locally.
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		
		//------------------------------------------------------------------------------------------------
		// step 1. 개별 공통변수(RawData에서 자주 사용하는 값) 변수에 담기
		//------------------------------------------------------------------------------------------------		
		String[] data = null;
		// Index layout used below: 0 key, 1 phone, 2 request date, 3 message, 4 type, 5 ID (logged
		// as sub id and sent as CdrId), 6 callback.
		data = new String[] {
				String.valueOf(db_data.get(MMSDBField.MSGKEY)), db_data.get(MMSDBField.PHONE), db_data.get(MMSDBField.REQDATE), 
				db_data.get(MMSDBField.MSG), db_data.get(MMSDBField.TYPE), db_data.get(MMSDBField.ID), db_data.get(MMSDBField.CALLBACK)
				};
		// 텍스트 파일 사용할 경우에 메시지 내용을 변경한다.
		if (ConfigInfo.IS_MMS_USE_TEXTFILE) { 
			// The MSG_FILE value is tried first as a path on its own, then under
			// MMS_TEXTFILE_PATH. If neither file exists, the DB message is kept.
			String file = db_data.get(MMSDBField.MSG_FILE);
			if (file != null && Filex.isFile(file)) {
				data[3] = Filex.getText(file);
			} else {
				file = ConfigInfo.MMS_TEXTFILE_PATH + File.separatorChar + db_data.get(MMSDBField.MSG_FILE);
				if (file != null && Filex.isFile(file)) {
					data[3] = Filex.getText(file);
				}
			}
		}

		//------------------------------------------------------------------------------------------------
		// step 2. 전송 체크
		//------------------------------------------------------------------------------------------------
		//----------------------------------------------------------------------
		// 시간 정합성 체크
		//----------------------------------------------------------------------
		if(isSubmitTimeout(data[2]))
    	{
			// Each rejection below first writes a FAIL submit update, then a result row with a
			// mapped code. Only the n_res of the second write decides whether to set 888001.
			mLogModule.warn("old req time. K=[%s] RT=[%s]",data[0], data[2]);		
			n_res = updateResultOnSubmitReq(new String[] {"0",data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
	    	n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9011"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
	    	
			if(n_res < 0)
	    		setStatus(888001);
			
			return;
    	}

		//----------------------------------------------------------------------------------------------------------
		// 컨텐츠 타입 확인
		//----------------------------------------------------------------------------------------------------------
		if(data[3] == null) data[3] = "";
		// The Xroshot text type comes from the converted DB type and the message length; null
		// means the type is not supported, and the message fails with 9008.
		String text_type = MsgTypeConv.convForXroshot(ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]),data[3].length());
		if(text_type == null) {
			mLogModule.warn("invalid msg type. K=[%s] DA=[%s] T=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), data[4]);

			n_res = updateResultOnSubmitReq(new String[] {"0",data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
	    	n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9008"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
	    	
	    	if(n_res < 0)
	    		setStatus(888001);
	    	
	    	return;
		}
		
		// Type이 URL 인경우에 공백앞은 URL로 처리하고 뒤윽 메시지처리한다.
		data[3] = checkUrlTypeAndMakeMessageAndTextType(data[4], data[3]);		

		//----------------------------------------------------------------------------------------------------------
		// 번호 검사
		//----------------------------------------------------------------------------------------------------------
		String receiver = Util.getNumbers(db_data.get(MMSDBField.PHONE));
		// Only the digits of PHONE are kept. If no digits are left, the message fails with 9002.
		if (receiver == null || receiver.length() == 0) {
			mLogModule.warn("invalid K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = updateResultOnSubmitReq(new String[] {"0",data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
	    	n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9002"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
	    	if(n_res < 0)
	    		setStatus(888001);
			
			return;			
		}
	
		//----------------------------------------------------------------------------------------------------------
		// 멀티미디어 메시지 조합
		//----------------------------------------------------------------------------------------------------------
		ArrayList<XroshotAttach> attach_list = makeAttachList(db_data, data[3], text_type);
		// null means FILE_CNT was negative or a listed file is missing, and the message fails with
		// 9007.
		if(attach_list == null) {
			mLogModule.warn("attach_list is null K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));

			n_res = updateResultOnSubmitReq(new String[] {"0",data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
	    	n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9007"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
	    	
	    	if(n_res < 0)
	    		setStatus(888001);

	    	return;
		}
		
		// No attachments and a blank text leave nothing to send, so the result is 2000.
		if(attach_list.size() == 0 && (data[3] == null || data[3].trim().length() == 0)) {
			mLogModule.warn("message is null K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));

			n_res = updateResultOnSubmitReq(new String[] {"0",data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
	    	n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "2000"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
	    	
	    	if(n_res < 0)
	    		setStatus(888001);
	    	
	    	return;
		}
		
		// Starts as the text type and becomes "3" as soon as any IMG attachment has been uploaded.
		String message_sub_type = text_type;
		for(int i = 0; i < attach_list.size(); i++)
		{
			XroshotAttach attach = attach_list.get(i);
			// Each image follows this order: reqStorage on mMas, wait for the storage reply,
			// fileUpload over mMasUpload with its ticket, reqFinishUpload, then wait for the
			// finish reply. The replies arrive only through mUploadRes, which the reader thread
			// fills, because that thread alone reads the socket. Any failure sets 888001 and
			// leaves the row without a result update.
			if(attach.getContentType().equals("IMG")) // 이미지 처리
			{
				// 스토리지 요청
				n_res = mMas.reqStorage(data[0], attach.getContentName());
				if(n_res < 0) {
					mLogModule.error("[MV-2002]can't reqStorage. err=[%s]", mMas.getErrMsg());
					setStatus(888001);
					return;
				}
				
				// 서버에서 받은 스토리지 정보 받기 (소켓은 리시버 쓰레드만 읽는다)
				Element storage = null;
				try {
					// Takes whatever element comes next, waiting up to MMS_SOCKET_TIMEOUT ms. The
					// code relies on the storage reply and then the finish reply arriving in that
					// order. An interrupt leaves storage null, and that is handled like a timeout.
					storage = mUploadRes.poll(ConfigInfo.MMS_SOCKET_TIMEOUT, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException e) {
				}
				if(storage == null) {
					mLogModule.error("[MV-2002]can't receive reqStorage. err=[%s]", mMas.getErrMsg());
					setStatus(888001);
					return;
				}
				String auth_ticket = storage.getChildTextTrim("AuthTicket");
				// The storage path is kept on the attachment and used for both the upload and
				// reqFinishUpload.
				attach.setUploadPath(storage.getChildTextTrim("Path"));
				
				// 스토리지에 파일 업로드
				HashMap<String, String> params = mMasUpload.fileUpload(attach.getUploadPath(), mUploadAddress, attach.getContentFileName(), auth_ticket);
				// A null result from fileUpload means the upload failed.
				if(params == null) {
					mLogModule.error("[MV-2002]can't fileUpload. err=[%s]", mMas.getErrMsg());
					setStatus(888001);
					return;
				}
				
				// 업로드 완료 확인.
				n_res = mMas.reqFinishUpload(data[0], attach.getUploadPath(), attach.getContentLength());
				if(n_res < 0) {
					mLogModule.error("[MV-2002]can't reqFinishUpload. err=[%s]", mMas.getErrMsg());
					setStatus(888001);
					return;
				}
				Element finish = null;
				try {
					finish = mUploadRes.poll(ConfigInfo.MMS_SOCKET_TIMEOUT, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException e) {
				}
				if(finish == null) {
					mLogModule.error("[MV-2002]can't receive reqFinishUpload. err=[%s]", mMas.getErrMsg());
					setStatus(888001);
					return;
				}
				
				message_sub_type = "3";
			}
		}

		// data[0] is "null" when MSGKEY was absent, because String.valueOf turns a null into that
		// text. Only a result row with code 2000 is written.
		if(data[0].equals("null")) {
			mLogModule.warn("key is null K=[%s] DA=[%s] err=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), mContentTypeMaker.getErrMsg());
			String[] ss = new String[5];
	    		    	
	    	ss[0] = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "2000");
		    ss[1] = Timex.toFormat14();
		    ss[2] = telco;
	    	ss[4] = "";
	    		    	
			n_res = updateResult(ss, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}
		
		//----------------------------------------------------------------------------------------------------------
		// 중복메시지 체크 - 메시지(번호+내용+파일명) 중복과 시간 중복은 따로 체크한다.
		//----------------------------------------------------------------------------------------------------------
		String key_for_dup = (String)db_data.get(MMSDBField.PHONE) + db_data.get(MMSDBField.MSG);
		// The duplicate key is the phone, the raw DB message, and each attachment name after
		// renaming. checkDeliverAck and doNormalReport register the same key once the server
		// accepts the message.
		for(int i = 0; i < attach_list.size(); i++)
			key_for_dup += attach_list.get(i).getContentName();
		// A duplicate fails with 9009 and is still counted in mTotalQueMMS when agent info is on.
		if(ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).containsKey(key_for_dup))
		{
			mLogModule.debug("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]", data[0], key_for_dup);
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", "" + System.currentTimeMillis());
				mTotalQueMMS.push(srData);
			}
			
			n_res = updateResultOnSubmitReq(new String[] {String.valueOf(attach_list.size()),data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
	    	n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9009"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);

			return;
		}

		//----------------------------------------------------------------------------------------------------------
		// pcb,스팸 체크
		//----------------------------------------------------------------------------------------------------------
		if (ConfigInfo.IS_MMS_SPAM_FILTER && gSpamList.containsKey(receiver)) {
			// The spam list is looked up by the digit-only receiver number; a match fails the
			// message with 9003.
			mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", "" + System.currentTimeMillis());
				mTotalQueMMS.push(srData);
			}
			
			n_res = updateResultOnSubmitReq(new String[] {String.valueOf(attach_list.size()),data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
	    	n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9003"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}
		
		// With the PCB filter on, the callback digits must be in gPcbList; otherwise the message
		// fails with 9012.
		String sender = Util.getNumbers(data[6]);
		if(ConfigInfo.IS_MMS_PCB_FILTER && !gPcbList.containsKey(sender)) {
			mLogModule.warn("can't send. not registered callback number. K=[%s] C=[%s]", data[0], sender);
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", "" + System.currentTimeMillis());
				mTotalQueMMS.push(srData);
			}

			n_res = updateResultOnSubmitReq(new String[] {String.valueOf(attach_list.size()),data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
	    	n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9012"), Timex.toFormat14(), telco, data[0]}, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		//----------------------------------------------------------------------------------------------------------
		// 재발송 체크
		//----------------------------------------------------------------------------------------------------------
		if(mRetryMgr.getSendCount(data[0]) > mRetryMaxCount)
		{
			// After the limit is passed, the retry entry is deleted only when the result write
			// succeeds; otherwise the status becomes 888001.
			mLogModule.warn("exceed retry count. K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
			n_res = updateResultOnSubmitReq(new String[] {String.valueOf(attach_list.size()),data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
	    	n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9010"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0)
				setStatus(888001);
			else
				mRetryMgr.delete(data[0]);

			return;			
		}
		
		String rsubject = "";
		if(db_data.get(MMSDBField.SUBJECT) != null)
			rsubject = Util.rtrim(db_data.get(MMSDBField.SUBJECT));
		
		// 텍스트 타입은 메시지가 안들어가고. 나머지는 메시지가 들어간다.
		String rmsg = Util.rtrim((text_type.equals("e"))?"":data[3]);
		// Type "e" sends no body text; every other type sends the processed message, with trailing
		// spaces trimmed.
		int rmsg_length = rmsg.length();
		
		// Request fields passed to reqSend. MessageType is always "4", and MessageSubType is the
		// text type, or "3" after an image upload.
		HashMap<String, String> net_data = new HashMap<String, String>();
		
		net_data.put("MessageType", "4");
		net_data.put("MessageSubType", message_sub_type);
		net_data.put("CallbackNumber", Util.getNumbers(data[6]));
		net_data.put("ReceiveNumber", receiver);
		net_data.put("CustomMessageID", data[0]);
		net_data.put("CdrId", data[5]);
		net_data.put("Subject", rsubject);
		net_data.put("Content", rmsg);
		
		//------------------------------------------------------------------------------------------------
		// 실 전송
		//------------------------------------------------------------------------------------------------
		long current_time = System.currentTimeMillis();
		// The entry is stored before reqSend so that an ack read by the reader thread straight
		// after the send finds it.
		mHtDeliver.put(data[0], db_data);
		mLastDeliverPutTime = System.currentTimeMillis();

		n_res = mMas.reqSend(net_data, attach_list);

		if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			// The elapsed time is clamped at 0 in case the clock moves backwards.
			long nt = System.currentTimeMillis() - current_time;
			if (nt < 0) nt = 0;
			artCounter.countNT_MMS("socketSendNT", String.format("%d", nt));
		}
		// If the send fails, the pending entry is removed, the key is added to the retry store and
		// 888001 forces a reconnect.
		if(n_res < 0) {	
			mLogSys.error("[MV-2002]can't SubmitReq. err=[%s] T=[%s]", mMas.getErrMsg(), System.currentTimeMillis() - current_time);

			//----------------------------------------------------------------------------------------------------------
			// 전송에 실패한 경우 재발송 저장소에 입력하기
			//----------------------------------------------------------------------------------------------------------
			mHtDeliver.remove(data[0]);
			mRetryMgr.add(data[0]);
			setStatus(888001);
			return;
		}

		//----------------------------------------------------------------------------------------------------------
		// 전송전 서비스 결과 테이블로 이동하기
		//----------------------------------------------------------------------------------------------------------
		n_res = updateResultOnSubmitReq(new String[] {String.valueOf(attach_list.size()),data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.BEFORE);
		// BEFORE marks the row as sent and waiting for a reply; a failed write is only logged.
		if(n_res < 0)
			mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]", "update_on_submitres_to_before", data[0], mDBLogic.getErrMsg());

		// Records the key for the recent-send check at the start of doNormal.
		if(mDupMaxCount != 0)
			mLinkedList.add(String.valueOf(db_data.get(mDBLogic.pkName)));

		//------------------------------------------------------------------------------------------------
		// 로그 출력 부분
		//------------------------------------------------------------------------------------------------
		String subid = data[5];
		if(subid != null && !subid.equals("")) subid = "(" +data[5] +")";
		else subid = "";
		
		// T is the time from just before reqSend to mMas's last activity.
		mLogModule.info("DLV U=[%s%s] K=[%s] DA=[%s] T=[%s]", mSession.getId(), subid, data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver), mMas.getLastUsedTime() - current_time);

		if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			HashMap<String, String> srData = new HashMap<String, String>();
			srData.put("TRNUM", data[0]);
			srData.put("CURRTIME", "" + System.currentTimeMillis());
			mTotalQueMMS.push(srData);
		}

		//------------------------------------------------------------------------------------------------
		// 전송 CPS 로직
		//------------------------------------------------------------------------------------------------
		mLastDeliverPutTime = System.currentTimeMillis();
		
		// Rate limit. A one-second window starts at the first send after a reset. When mCpsCount
		// reaches the session CPS with more than 30 ms of the window left, the sender sleeps for
		// the rest of the window and resets. For example, with CPS 10 and the 10th send at 400 ms,
		// it sleeps 600 ms. Once 30 ms or less of the window remains, the count resets with no
		// sleep.
		if(mCpsCount <= 0) mCpsStartTime = System.currentTimeMillis();
		mCpsCount++;
		
		int remain_time = 1000 - (int)(System.currentTimeMillis() - mCpsStartTime);
		if (remain_time > 30)
		{
			if(mCpsCount >= mSession.getCps())
			{
				mLogModule.info("wait for [%s]ms", remain_time);
				Util.sleep(remain_time);
				mCpsCount = 0;
			}
		}
		else
			mCpsCount = 0;	
	}    

    // 결과 처리  
    void doNormalReport() {
    	// Called on the reader thread for req_report. It reads the report from mMas.lastElement().
    	int n_res = -1;
    		
    	Element element = mMas.lastElement();
    		
    	String msgkey  = element.getChildTextTrim("CustomMessageID");
    	String result  = element.getChildTextTrim("Result");
        String donedate= element.getChildTextTrim("Time");
        String telco   = element.getChildTextTrim("TelcoInfo");
    	String job_id  = element.getChildTextTrim("JobID");
    	
    	// 유효하지 않은 완료 시간은 비운다.
    	if(donedate !=null && donedate.length() != 0 && Timex.toMillis14(donedate) < 1000)
    		donedate = null;

    	// The server result is mapped to this class's code, and the telco is converted to the
    	// schema's value.
    	String code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, result);
    	telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType(telco);
    	mLogModule.info("RPT U=[%s] K=[%s] JID=[%s] R=[%s][%s] RD=[%s] TC=[%s]", mSession.getId(), msgkey, job_id, result, code, donedate, telco);
    	
    	// A report for a key still pending also completes the submit side. makeAttachList reads
    	// only FILE_CNT and the FILE_PATHn fields, so the duplicate key is rebuilt just as it was
    	// at send time.
    	if(mHtDeliver.containsKey(msgkey))
    	{
    		Map<String, String> net_data = mHtDeliver.get(msgkey);

    		String subid = net_data.get(MMSDBField.ID);
    		if(subid != null && !subid.equals("")) subid = "(" + net_data.get(MMSDBField.ID) +")";
    		else subid = "";
    		
    		String 	msg = net_data.get(MMSDBField.MSG);
    		if(msg == null) msg = "";
    		
    		String text_type = MsgTypeConv.conv(ResourceManager.getSchemaConverter(mModuleName).convertMsgType(net_data.get(MMSDBField.TYPE)), msg.length());
    		msg = checkUrlTypeAndMakeMessageAndTextType(net_data.get(MMSDBField.TYPE), msg);

    		ArrayList<XroshotAttach> attach_list = makeAttachList(net_data, msg, text_type);
    		if(attach_list == null) attach_list = new ArrayList<XroshotAttach>();
			String key_for_dup = (String)net_data.get(MMSDBField.PHONE) + net_data.get(MMSDBField.MSG);
			for(int i = 0; i < attach_list.size(); i++)
				key_for_dup += attach_list.get(i).getContentName();

    		// The key leaves the retry store, and its duplicate key is registered so the same
    		// content is rejected later.
    		mRetryMgr.delete(msgkey);
    		ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);

    		n_res = updateResultOnSubmitReq(new String[] {String.valueOf(attach_list.size()),msgkey, mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.SUCCESS);
    		if(n_res == 0)
    			mLogModule.warn("can't update status before sending. K=[%s] DA=[%s]",msgkey, net_data.get(MMSDBField.PHONE));
    		if(n_res < 0)
    			setStatus(888001);

    		mLogModule.info("DAK Temp U=[%s%s] K=[%s] JID=[%s] T=[%s] DBT=[%s]",mSession.getId(), subid, msgkey, job_id, System.currentTimeMillis() - mMas.getLastUsedTime(), String.valueOf(mDBLogic.getElapseTime()));
    		mHtDeliver.remove(msgkey);
    	}

    	// The result row is written for every report, even when the key was no longer pending.
    	n_res = updateResult(new String[] {code, donedate, telco, msgkey, ""}, UPDATE_RESULT_TYPE.NORMAL);
    	
    	// resReport is sent whether or not the DB write succeeded; a failed write also sets
    	// 888001.
    	if(n_res < 0) {
    			mMas.resReport(element.getChildTextTrim("JobID"));
    			mLogModule.info("RAK U=[%s] K=[%s] R=[%s] T=[%s]",mSession.getId(), msgkey,element.getChildTextTrim("Result"), mDBLogic.getElapseTime());
    			setStatus(888001);
    			return;
    	}
    	
   		mMas.resReport(element.getChildTextTrim("JobID"));
    	mLogModule.info("RAK U=[%s] K=[%s] R=[%s] T=[%s]",mSession.getId(), msgkey,element.getChildTextTrim("Result"), mDBLogic.getElapseTime());
    }

    // 접속 해제 수동
    void doReqUnregist() {
   		// Answers the server's unregister request, then 888001 makes the sender reconnect.
   		mMas.resUnregist();
   		mLogSys.warn("recieve req_unregist packet, disconnect Xroshot Server [%s]", mSession);		
   		setStatus(888001);
    }

    @Override
    public int checkDeliverAck() {
    	int n_res = 0;

    	// Reads the res_send_message_all reply on the reader thread. Fields are read untrimmed,
    	// and the result is parsed with Util.atoi.
    	String msgkey = mMas.lastElement().getChildText("CustomMessageID");
    	String time   = mMas.lastElement().getChildText("Time");
    	String result = mMas.lastElement().getChildText("Result");
    	String job_id = mMas.lastElement().getChildText("JobID");
    	int    n_result =  Util.atoi(result);

    	long 		cur_time = System.currentTimeMillis();
        Map<String, String> 	net_data = mHtDeliver.get(msgkey);
        
    	// A key no longer pending, for example one cleared by the 3000 ms timeout, is logged and
    	// ignored with 0.
    	if(net_data == null)
    	{
    			mLogSys.warn("DeliverAck data don't search SN=[%s]", msgkey);
    			return 0;
    	}
    	
		String subid = net_data.get(MMSDBField.ID);
		if(subid != null && !subid.equals("")) subid = "(" + net_data.get(MMSDBField.ID) +")";
		else subid = "";
		
		String 	msg = net_data.get(MMSDBField.MSG);
		if(msg == null) msg = "";
		String text_type = MsgTypeConv.conv(ResourceManager.getSchemaConverter(mModuleName).convertMsgType(net_data.get(MMSDBField.TYPE)), msg.length());
		msg = checkUrlTypeAndMakeMessageAndTextType(net_data.get(MMSDBField.TYPE), msg);

		ArrayList<XroshotAttach> attach_list = makeAttachList(net_data, msg, text_type);
		if(attach_list == null) attach_list = new ArrayList<XroshotAttach>();
		String key_for_dup = (String)net_data.get(MMSDBField.PHONE) + net_data.get(MMSDBField.MSG);
		for(int i = 0; i < attach_list.size(); i++)
			key_for_dup += attach_list.get(i).getContentName();

		
		// The retry entry is dropped for every result, including the retry cases.
		mRetryMgr.delete(msgkey);
			
		switch(n_result)
		{
		// Results 0 and 248 are successes. 250 and 1 mark the row RETRY and sleep 5000 ms and
		// 60000 ms; these sleeps run on the reader thread, so no other message is read meanwhile.
		// Any other result fails the row with the mapped code.
		case 0:
		case 248:
			ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);
    		n_res = updateResultOnSubmitReq(new String[] {String.valueOf(attach_list.size()),msgkey, mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.SUCCESS);
			if(n_res == 0)
				mLogModule.warn("can't update status before sending. K=[%s] DA=[%s]",msgkey, net_data.get(MMSDBField.PHONE));
			if(n_res < 0)
				setStatus(888001);
			break;
		case 250:
    		n_res = updateResultOnSubmitReq(new String[] {String.valueOf(attach_list.size()),msgkey, mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.RETRY);
			mLogModule.warn("insufficeint count U=[%s] K=[%s] T=[%s] R=[%s]", mSession.getId(), msgkey, time, result);
			if(n_res < 0)
				setStatus(888001);
			Util.sleep(5000);
			break;
		case 1:
    		n_res = updateResultOnSubmitReq(new String[] {String.valueOf(attach_list.size()),msgkey, mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.RETRY);
			mLogModule.warn("system fail U=[%s] K=[%s] T=[%s] R=[%s]", mSession.getId(), msgkey, time, result);
			if(n_res < 0)
				setStatus(888001);
			Util.sleep(60000);
			break;
		default:
    		n_res = updateResultOnSubmitReq(new String[] {String.valueOf(attach_list.size()),msgkey, mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
		       	
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, result), Timex.toFormat14(), ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL"), msgkey, ""}, UPDATE_RESULT_TYPE.NORMAL);
	    	
			if(n_res < 0)
				setStatus(888001);

			break;
		}
			
		// The entry leaves mHtDeliver on every branch, which frees a slot in the async window.
		mHtDeliver.remove(msgkey);

		mLogModule.info("DAK U=[%s%s] K=[%s] JID=[%s] R=[%s] ST=[%s] NT=[%s] DBT=[%s]",mSession.getId(), subid, msgkey, job_id, result, time, cur_time - mMas.getLastUsedTime(), String.valueOf(mDBLogic.getElapseTime()));	

		// A negative value makes doNormalWaitMessage return -1, which ends the reader loop.
		return n_res;
    }
    
	//******************************************************************
	// level 3. doNormal 서비스 함수
	//******************************************************************
	int doNormalWaitMessage() {
		// A negative value means the connection is closed and 0 means no message yet; otherwise
		// the parsed message is in lastElement.
		int n_res = mMas.nextMsg();
			
		if(n_res < 0) {
			mLogSys.info("doNormalWaitMessage : CLOSE D=[%s] TYPE=[%s] ERR=[%s]", mSession, n_res, mMas.getErrMsg());
			setStatus(888001);
			return -1;
		}

		if(n_res == 0) return 0;

		// Dispatches on the method attribute. Results: 2 for a successful login, 3 for a handled
		// ack, 4 for a pong, 1 for the rest, and -1 for errors or a refused login. Storage and
		// finish-upload replies are queued for the sending thread, and an unregister request
		// returns 1 after setting 888001.
		if("res_regist".equals(mMas.lastElement().getAttributeValue("method")))
		{
			String result = mMas.lastElement().getChildText("Result");
			String sid = mMas.lastElement().getChildText("SessionID");
			String period = mMas.lastElement().getChildText("SendLimitPerSecond"); 
					
			mLogSys.info("login information to Xroshot R=[%s] SID=[%s] T=[%s].", result, sid, period);
				
			// Login succeeds only with Result "0" and a non-empty SessionID and
			// SendLimitPerSecond.
			if(result.equals("0") && sid != null && sid.length() != 0 && period != null && period.length() != 0)
			{
				mLogSys.info(getName() + "=[%s] is connected to Xroshot Service Server", mSession);
				return 2;	
			}
			else 
				return -1;
		}
		else if("res_send_message".equals(mMas.lastElement().getAttributeValue("method")))
		{
			// A plain send reply needs no action; the outcome comes in res_send_message_all.
			return 1;
		}
		else if("res_send_message_all".equals(mMas.lastElement().getAttributeValue("method")))
		{
			if(checkDeliverAck() < 0) 
			{
				mLogSys.warn("checkDeliverAck return error");
				return -1;
			}
			return 3;				
		}
		else if("res_ping".equals(mMas.lastElement().getAttributeValue("method")))
		{
			mLogModule.info("PONG U=[%s]", mSession.getId());
			return 4;
		}
		else if("req_report".equals(mMas.lastElement().getAttributeValue("method")))
		{
			doNormalReport();
			return 1;
		}
		else if("req_unregist".equals(mMas.lastElement().getAttributeValue("method")))
		{
			doReqUnregist();
		}
		else if("res_storage".equals(mMas.lastElement().getAttributeValue("method")) || "res_finish_upload".equals(mMas.lastElement().getAttributeValue("method")))
		{
			// 이미지 업로드 중인 전송 쓰레드에 넘긴다.
			mUploadRes.offer(mMas.lastElement());
		}
		else
		{
			// Unknown messages are logged and do not stop the reader.
			mLogSys.warn("undefind type xml [%s]", mMas.lastMsg());
			return 1;
		}
		
		return 1;
	}

	//******************************************************************
	// level 3. doNormal 서비스 함수
	//******************************************************************
    @Override
    public int doPingPong() {
    	// res_ping is read by the reader thread, which only logs it. Here mLastAliveTime moves
    	// forward only when the ping is written.
    	int n_res = mMas.reqPing();
    	if(n_res < 0)
    	{
        	mLogModule.info("doPingPong : CLOSE D=[%s] TYPE=[%s] ERR=[%s]", mSession, n_res, mMas.getErrMsg());
    		return -1;
    	}
    	mLogModule.info("PING U=[%s]", mSession.getId());
    	mLastAliveTime = System.currentTimeMillis();
    	return n_res;
    }

    /**
     * Builds one XroshotAttach for each of the first FILE_CNT FILE_PATHn fields, each joined to
     * mContentRootDir. It returns null on a negative count or a missing file, and an empty list
     * when the count is 0. msg and text_type are not read.
     */
    ArrayList<XroshotAttach> makeAttachList(Map<String, String> params, String msg, String text_type) {
    	int file_cnt = Util.atoi(String.valueOf(params.get(MMSDBField.FILE_CNT)));
    	if(file_cnt < 0) {
    		mLogSys.warn("FILE_CNT=[%s] is invalid", file_cnt);
    		return null;
    	}
    	
    	String filename  = null;
    	String fieldname = null;
    	XroshotAttach attach = null;
    	ArrayList<XroshotAttach> list = new ArrayList<XroshotAttach>();
    	final String FIELD_FILE_PREFIX = "FILE_PATH";
    	
    	for(int i = 0; i < file_cnt; i++) {
    		// Fields are numbered from 1. For example, with root "/data/" and FILE_PATH1 "a.jpg",
    		// the file is "/data/a.jpg".
    		fieldname = FIELD_FILE_PREFIX + (i+1);
    		filename  = mContentRootDir + params.get(fieldname);
    		if(!Filex.isFile(filename)) {
    			mLogSys.warn("invalid file. field=[%s] filename=[%s]", fieldname, filename);
    			return null;
    		}

    		if(!Filex.isFile(filename)) {
    			mLogSys.warn("invalid file. field=[%s] filename=[%s]", fieldname, filename);
    			return null;
    		}

    		attach = new XroshotAttach();
			attach.setContentFileName(filename);

    		// 20자를 넘는 파일명은 media_N.확장자 로 바꾼다.
    		if(attach.getContentName().length() > 20) {
    			// Names longer than 20 characters become media_<i>.<extension> with i counted from
    			// 0. For example, a third file "a_very_long_photo_name.jpg" is renamed
    			// "media_2.jpg".
    			String chagne_filename = "media_" + i + "." + Filex.getExtension(attach.getContentName());
    			mLogSys.info("K=[%s] FN=[%s] CFN=[%s]", String.valueOf(params.get(MMSDBField.MSGKEY)), attach.getContentName(), chagne_filename);
    			attach.setContentName(chagne_filename);
    		}
    		
    		list.add(attach);
		}
    	
    	return list;
    }

	@Override
	public int doAbnormalForPacket() {
		HashMap<String, String> params = null;
		int n_res = 0;
		
		try {
			// Pending acks and leftover upload replies from the previous connection are discarded
			// before reconnecting.
			mHtDeliver.clear();
			mUploadRes.clear();
			
			// The recommend server is asked only when the session has no IP. If it fails, this is
			// only logged and the connect below is tried anyway.
			if(mSession.getIp() == null || mSession.getIp().length() == 0) {
				mLogSys.info("Request Xroshot Recommend Message Server url=[%s].", ConfigInfo.XROSHOT_MAS_URL);
				params = mMas.recommend(ConfigInfo.XROSHOT_MAS_URL);
					
				if(params == null) {
					mLogSys.error("[MV-2001]can't connect to Xroshot Recommend Message Server E=[%s].", mMas.getErrMsg());
				}
				else{
					if(mSession.getIp() == null || mSession.getIp().length() == 0) {
						mSession.setIp(params.get("Address"));
						// A Port value that is not a number throws here; the catch below sleeps
						// 10000 ms and returns -1.
						mSession.setPort(Integer.parseInt(params.get("Port")));
						mLogSys.info("Response Xroshot Recommend Message Server connectInfo=[%s].", mSession);
					}
				}
			}
			else
				mLogSys.info("Config has Xroshot connect info=[%s].", mSession);

			// 클라이언트 접속 시작
			n_res = mMas.connect(mSession.getIp(), Util.atoi(mSession.getPort()), mSocketTimeout);
			// Each failed step records its own status with the reconnection manager and returns
			// -1.
			if(n_res < 0) 
			{
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[MV-2001]can't connect to Xroshot Message Server with=[%s] E=[%s].", mSession, mMas.getErrMsg());
				return -1;
			}

			// Auth Login
			n_res = mMas.reqAuth();
			if(n_res < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");
				mLogSys.error("[MV-2001]can't auth to Xroshot Message Server with=[%s] E=[%s].", mSession, mMas.getErrMsg());
				return -1;
			}

			// The auth reply is read here because the reader thread has not been started yet. Its
			// Time value, together with the cert offset, goes into reqLogin.
			n_res = mMas.nextMsg();
			if(n_res < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_RESPONSE_FAIL");
				mLogSys.error("[MV-2001]can't auth to Xroshot Message Server with=[%s] E=[%s].", mSession, mMas.getErrMsg());
				return -1;
			}
			mLogSys.info("[%s] auth R=[%s].", getName(), mMas.lastElement().getChildText("Result"));
			
			n_res = mMas.reqLogin(mMas.lastElement().getChildText("Time"), mCertkeyPosition);
			if(n_res < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
				mLogSys.error("[MV-2001]can't login to Xroshot Message Server with=[%s] E=[%s].", mSession, mMas.getErrMsg());
				return -1;
			}
			
			// 로그인 응답(res_regist)을 기다린다.
			do {
				// Reads messages until the login reply succeeds (2) or fails (-1). Other replies
				// are handled and skipped, and a 0 just loops again.
				n_res = doNormalWaitMessage();
				if(n_res == 2)
					break;
				if(n_res == -1)
				{
					ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_RESPONSE_FAIL");
					mLogSys.error("[SV-2001]can't login to Xroshot Message Server with=[%s] E=[%s].", mSession, mMas.getErrMsg());
					return -1;
				}					
			} while(true);

			// A configured file server IP is used with the fixed port 80; otherwise the file
			// recommend server supplies the address and port.
			if(ConfigInfo.XROSHOT_TCSMSG_IP.length() > 1)
			{
				mUploadAddress = ConfigInfo.XROSHOT_TCSMSG_IP;
				mUploadPort    = "80";
			
				mLogSys.info("Config has Xroshot File Server IP=[%s] PORT=[%s].", mUploadAddress, mUploadPort);
			}
			else
			{
				mLogSys.info("Request Recommend Xroshot File Server url=[%s]", ConfigInfo.XROSHOT_TCSMSG_URL);
				params = mMasUpload.recommend(ConfigInfo.XROSHOT_TCSMSG_URL);
					
				if(params == null) {
					mLogSys.error("[MV-2001]can't connect to Xroshot Recommend File Server E=[%s].", mMasUpload.getErrMsg());
					return -1;
				}
				mUploadAddress = params.get("Address");
				mUploadPort    = params.get("Port");
					
				mLogSys.info("Response Xroshot Recommend File Server ip=[%s] port=[%s].", mUploadAddress, mUploadPort);
			}
				
			mLogSys.info("Xroshot File Server ip=[%s] port=[%s].", mUploadAddress, mUploadPort);
			n_res = mMasUpload.connect(mUploadAddress, Util.atoi(mUploadPort), mSocketTimeout);
			if(n_res < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[MV-2001]can't connect to Xroshot File Server with=[%s] E=[%s].", mSession, mMasUpload.getErrMsg());
				return -1;
			}			
			mLogSys.info(getName() + "=[%s:%s] is connected to Xroshot File Server", mUploadAddress, Util.atoi(mUploadPort));

			// 여기서 리시버 쓰레드 생성
			startReceiverThread();

			// 전송 시작을 해도되는 상태로 전이되었음
			if(mReceiver != null)
			{
				// The receiver gets the connected client, and 1 reports that sending may begin.
				// The reader thread has already started even when -1 is returned.
				mReceiver.setSession(mMas);
				return 1;
			}
			else 
			{
				setStatus(888006);
				return -1;
			}
	   }
	   catch (Exception e)
	   {
	   		// Any exception during connection is logged, then the method waits 10000 ms and
	   		// returns -1.
	   		mLogSys.error("[MV-2100]unknown error occured with [%s] => (Exception E=[%s] MAS-E=[%s]).", mSession, e.getMessage(), mMas.getErrMsg());
	   		Util.sleep(10000);	   		
	   		return -1;
	   }
	}

	@Override
	public void doRequestStop() {		
		// Closes the DB and both clients, then stops the linked receiver with 888002 and drops the
		// reference to it.
		mDBLogic.close();
		close();
		if(mReceiver != null) {
			mReceiver.setStatus(888002);
			mReceiver = null;
		}
		mLogSys.info("[%s]=[%s] stopped", getName(), mSession);		
	}
}
