/*
 * Sends MMS messages from database rows to a carrier MMS server over a socket wrapped by
 * LGUMMSPacket, and records each outcome through the Sender base class. preparation loads the
 * content root, content.map and the retry limit. doAbnormalForPacket then opens the socket and
 * binds, either in plain text or by decrypting a session key with a per-account private key.
 * doNormalService validates a row, builds its attachments, filters duplicates, spam, unregistered
 * callbacks and exhausted retries, submits the row and parks it in mHtDeliver under its message
 * key. checkDeliverAck reads the server reply, finds that row again, rebuilds the same duplicate
 * key and updates the database by result code; it runs inline in sync mode, or from the
 * deliver-ack thread that is started after binding in async mode.
 */
package priralio.mms.vendor;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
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
import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;
import priralio.mms.api.element.Attach;
import priralio.mms.api.element.MMSRcv;

import yoyozo.util.Filex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 *	LG U+ MMS 전송 모듈
 */

public class MMSLGUSender extends Sender
{
	final int				CIPHER_TYPE		= 1;	// 암호화 알고리즘
	/**
	 * Shared counter instance; bind send times are reported to it when agent info is enabled.
	 */
	SendSpeedCounter		artCounter		= null;

	/**
	 * Directory prepended to local attachment names in makeAttachList, set by preparation. An
	 * empty value means names are used as given; a non-empty value always ends with a separator.
	 */
	String                  mContentRootDir	= null;
	/**
	 * HTML link line appended to URL-type messages; ${URL} is replaced by the first word of the
	 * message in checkUrlTypeAndMakeMessageAndTextType.
	 */
	static final String     mUrlMessage     = "<A HREF=\"${URL}\" ACCESSKEY=\"1\">[확인:연결하기]</A>";
	/**
	 * Per-key retry state: a failed submit adds the key, and a received ack or an exceeded retry
	 * limit deletes it.
	 */
	RetryMgr                mRetryMgr		= null;
	/**
	 * Fetches attachments given as HTTP URLs into local files, naming them from the message key
	 * and attachment index.
	 */
	ImageDownloader			mImageDownloader= null;

	// content.map 을 사용한다.
	ContentTypeMaker        mContentTypeMaker= null;

	/**
	 * Upper bound on send attempts per key; doNormalService rejects a row once RetryMgr reports
	 * more sends than this, and preparation keeps the value at least 1.
	 */
	int						mRetryMaxCount	= 1;
	/**
	 * Single socket and packet codec for the carrier protocol; all sends, waits and reply-field
	 * reads in this class go through this instance.
	 */
	LGUMMSPacket			mNet			= null;

	// 암호화모듈
	SessionEncrypt			mSessionEncrypt	= null;
	/**
	 * Session key for encrypted mode, replaced by the value decrypted from the bind response in
	 * doAbnormalForPacket and then handed to mNet.
	 */
	byte[]					mSessionKey		= new byte[32];

	// 전송 MMS Message Cache
	HashMap<String, String>					mMMSTextFile	= null;

	/**
	 * MMS Sender Module
	 *
	 * @param session     전송사업자 세션
	 * @param module_type 모듈 타입
	 */
	public MMSLGUSender(SessionBean session, int module_type)
	{
		super(session, module_type);
		artCounter      = SendSpeedCounter.getInstance();
		mSessionEncrypt = new SessionEncrypt();

		// Medium class 명
		mClassId             = "LGU";

		// The endpoint comes from the session's ip and port; the socket itself is made later by
		// doAbnormalForPacket through makeSocket.
		mNet                 = new LGUMMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		mImageDownloader     = new ImageDownloader();
		// Retry state is fetched by module name and table sequence rather than created here.
		mRetryMgr            = ResourceManager.getRetryMgr(mModuleName, mSession.getTableSeq());
		// Cache of text-file bodies keyed by resolved file path. doNormalService fills it and
		// readMsgText reads it; it is cleared wholesale when it is full and a new path arrives.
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
		// Delegates to the packet layer's last-exchange time; the DLV and DAK log lines subtract
		// their start time from this value.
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
		// Only the socket is closed here; pending rows in mHtDeliver stay until
		// doAbnormalForPacket clears them on reconnect.
		mNet.close();
	}

	/**
	 * Checks configuration before connecting. Returns -1 after setting status 888002 when the
	 * content directory is unusable, otherwise 0. An unreadable content.map only logs a warning
	 * and does not stop startup.
	 */
	@Override
	public int preparation()
	{
		// URL 문구
		if (mUrlMessage == null || mUrlMessage.length() < 1) {
			mLogSys.error("[MV-3002]mms.url.tag is invalid.");
			setStatus(888002);
			return -1;
		}

		// MMS File 경로
		mContentRootDir = ConfigInfo.MMS_FILE_PATH;
		// An empty path is allowed and skips the directory check, so attachment names are then
		// used as given.
		if (mContentRootDir.length() > 0 && !Filex.isDirectory(mContentRootDir )) {
			mLogSys.error("[MV-3002]mms.file.path=[%s] is invalid directory.", mContentRootDir );
			setStatus(888002);
			return -1;
		}

		// Adds a trailing separator so makeAttachList can concatenate root and name directly, e.g.
		// /data/mms plus a.jpg becomes /data/mms/a.jpg.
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
		// Values below 1 are raised, e.g. a configured 0 becomes 1.
		if (mRetryMaxCount < 1) mRetryMaxCount = 1;

		return 0;
	}

	/**
	 * URL 일 경우 MT 메시지의 마지막에 ${URL} 을 붙여준다.
	 *
	 * @param text_type_in_db
	 * @param msg
	 *
	 * @return 주소가 포함된 MT 메시지 문자열
	 */

	static String checkUrlTypeAndMakeMessageAndTextType(String text_type_in_db, String msg) {
		if (!"1".equals(text_type_in_db)) return msg;

		int pos = msg.indexOf(" ");
		if (pos < 0) return msg;

		String url = msg.substring(0, pos);
		String message = msg.substring(pos + 1);

		// Bodies that already contain a <br> tag, in any letter case, are treated as HTML and not
		// escaped; other bodies are escaped and their line breaks turned into <BR>.
		if (message.toLowerCase().indexOf("<br>") < 0) {
			// The ampersand is escaped first so that the entities added after it are not escaped a
			// second time.
			message = message.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
			message = message.replaceAll("\"", "&quot;");
			// Only pairs of spaces are replaced, e.g. three spaces become two &nbsp; followed by
			// one plain space.
			message = message.replaceAll("  ", "&nbsp;&nbsp;");
			// CRLF is normalised to LF first, so no stray carriage return is left in front of each
			// <BR>.
			message = message.replaceAll("\r\n", "\n").replaceAll("\n", "<BR>");
		}

		// Body and link are joined with <BR>, so the link always lands on its own line at the end
		// of the message.
		msg = message + "<BR>" 
					+ mUrlMessage.replaceAll("\\$\\{URL\\}", url);

		return msg;
	}
	/**
	 * doNormalService method comment.
	 *
	 * @param db_data DB Data
	 */
	@Override
	public void doNormalService(Map<String, String> db_data)
	{
		// Handles one database row from validation to submit. Each rejection writes FAIL to the
		// submit record and a mapped result code to the result record, then returns. A socket
		// failure during submit instead queues the key for retry. Checks run in this fixed order:
		// reservation time, message type, phone number, attachments, empty content, content type,
		// missing key, duplicate, spam, callback registration, retry count.
		String[]                data        = null;

		int                     n_res       = 0;
		long                    current_time= 0L;

		ArrayList<MMSRcv>		rcv_list    = null;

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

		// When text files are enabled, the body comes from the file named in MSG_FILE instead of
		// the MSG column: first as a full path, then relative to MMS_TEXTFILE_PATH.
		if (ConfigInfo.IS_MMS_USE_TEXTFILE) {
			String file = db_data.get(MMSDBField.MSG_FILE);
			if (file != null && Filex.isFile(file)) {
				// A cached body skips the disk read; the cache is keyed by the resolved path.
				if (mMMSTextFile.containsKey(file)) {
					data[3] = (String)mMMSTextFile.get(file);
				} else {
					data[3] = Filex.getText(file);
					mLogModule.debug("MMS Textfile read. size=[%s]", data[3].length());
				}
			} else {
				file = ConfigInfo.MMS_TEXTFILE_PATH + File.separatorChar + db_data.get(MMSDBField.MSG_FILE);
				if (file != null && Filex.isFile(file)) {
					if (mMMSTextFile.containsKey(file)) {
						data[3] = (String)mMMSTextFile.get(file);
					} else {
						data[3] = Filex.getText(file);
						mLogModule.debug("MMS Textfile read.. size=[%s]", data[3].length());
					}
				}
			}

			// Bodies longer than 4000 bytes in the platform charset are trimmed with cutString,
			// which avoids leaving half of a two-byte character at the cut.
			if (data[3] != null && data[3].getBytes().length > 4000) {
				data[3] = cutString(data[3], 4000);
			}

			// Once the cache holds MMS_TEXTFILE_CACHECOUNT entries and the current path is new,
			// the whole cache is emptied before storing it. When the count is at least 1, the size
			// therefore never exceeds it.
			if (mMMSTextFile.size() >= ConfigInfo.MMS_TEXTFILE_CACHECOUNT && !mMMSTextFile.containsKey(file)) {
				mMMSTextFile.clear();
				mLogModule.debug("MMS Textfile memory clear.");
			}

			// The body is stored after trimming, so later cache hits return the already cut text.
			mMMSTextFile.put(file, data[3]);
		}

		////////////////////////////////////////////////
		// (1) 예약 시간이 지났는지 확인
		////////////////////////////////////////////////
		if (isSubmitTimeout(data[2])) {
			// Expired reservation: the row is closed without sending. Both updates use an attach
			// count of 0 because attachments have not been built yet.
			mLogModule.warn("old req time. K=[%s] RT=[%s]", data[0], data[2]);

			// 전송요청 메시지에서 제외 된다.
			n_res = updateResultOnSubmitReq(new String[] {
"0", // Attach file count
data[0], // Msgkey
mSession.getId(), // Login ID
mSession.getClassId() // Class ID
}, UPDATE_SUBMIT_TYPE.FAIL);

			// Internal code 9011 is mapped to the class's own result code by the code mapper
			// before it is stored; every rejection below follows the same pattern.
			n_res = updateResult(new String[] {
ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9011"),
Timex.toFormat14(),
telco,
data[0],
""
}, UPDATE_RESULT_TYPE.NORMAL);

			if (n_res < 0) setStatus(888001);
			return;
		}


		////////////////////////////////////////////////
		// (2) 문자열 MSG 유무 및 타입 체크
		////////////////////////////////////////////////
		if (data[3] == null) data[3] = "";

		// The DB type is converted to the agent type, and MsgTypeConv derives the text type from
		// it and the body length; null means the combination is not accepted.
		String agent_msg_type   = ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]);
		String text_type        = MsgTypeConv.conv(agent_msg_type, data[3].length());

		if (text_type == null) {
			mLogModule.warn("invalid msg type. K=[%s] DA=[%s] T=[%s]"
					, data[0]
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1])
					, data[4]);
                        
			// 전송요청 메시지에서 제외 된다.
			n_res = updateResultOnSubmitReq(new String[] {
"0", // Attach file count
data[0], // Msgkey
mSession.getId(), // Login ID
mSession.getClassId() // Class ID
}, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9008"),
Timex.toFormat14(),
telco,
data[0],
""
}, UPDATE_RESULT_TYPE.NORMAL);

			if (n_res < 0) setStatus(888001);
			return;
		}

		// URL 이면 OOOO <br> URL 형태로 조합된다.
		data[3] = checkUrlTypeAndMakeMessageAndTextType(data[4], data[3]);

		////////////////////////////////////////////////
		// (3) 전화번호 체크
		////////////////////////////////////////////////
		String receiver = Util.getNumbers(data[1]);
		// A receiver that reduces to null or empty is rejected with 9002 before any attachment
		// work is done.
		if (receiver == null || receiver.length() == 0) {
			mLogModule.warn("invalid  phone number K=[%s] DA=[%s]"
					, data[0]
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver)
					);

			// 전송요청 메시지에서 제외 된다.
			n_res = updateResultOnSubmitReq(new String[] {
"0", // Attach file count
data[0], // Msgkey
mSession.getId(), // Login ID
mSession.getClassId() // Class ID
}, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9002"),
Timex.toFormat14(),
telco,
data[0],
""
}, UPDATE_RESULT_TYPE.NORMAL);

			if (n_res < 0) setStatus(888001);
			return;
		}

		rcv_list = new ArrayList<MMSRcv>();
		// Each submit carries exactly one receiver, paired with the row's callback number.
		rcv_list.add(new MMSRcv(receiver, data[6]));

		// Image list를 얻어온다.
		HashMap<String, Object> hm = makeAttachList(db_data, data[3], text_type);
		// makeAttachList reports its outcome in the map: RESULT holds the code, and LIST is null
		// on any failure.
		String attachListResult = String.valueOf(hm.get("RESULT"));
		ArrayList<Attach> attach_list = (ArrayList<Attach>)hm.get("LIST");

		// 9007 and 9005 get distinct log lines, but any null list closes the row with whatever
		// code RESULT holds.
		if (attach_list == null) {
			if(attachListResult.equals("9007")) {
				mLogModule.warn("invalid attach list K=[%s] DA=[%s] err=[%s]",
					data[0],
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),
					mContentTypeMaker.getErrMsg()
				);
			} else if(attachListResult.equals("9005")) {
				mLogModule.warn("file size error K=[%s] DA=[%s] err=[%s]",
					data[0],
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),
					mContentTypeMaker.getErrMsg()
				);
			}

			n_res = updateResultOnSubmitReq(new String[] {
"0", // Attach file count
data[0], // Msgkey
mSession.getId(), // Login ID
mSession.getClassId() // Class ID
}, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
ResourceManager.getCodeMapper(mModuleName).convert(mClassId, attachListResult),
Timex.toFormat14(),
telco,
data[0],
""
}, UPDATE_RESULT_TYPE.NORMAL);

			if (n_res < 0) setStatus(888001);
			return;
		}

		// A body over 2000 bytes was appended by makeAttachList as an extra stream attachment, so
		// it is not counted as a file and text type e is used. For example, two images plus a
		// 2500-byte body give a list of 3 and file_cnt_real 2.
		int file_cnt_real = attach_list.size();
		if (data[3].getBytes().length > 2000) {
			text_type = "e";
			file_cnt_real--;
		}

		////////////////////////////////////////////////
		// (4) 메시지 컨텐츠가 없다면 전송불가
		////////////////////////////////////////////////
		if (file_cnt_real == 0 && (data[3] == null || data[3].trim().length() == 0)) {
			// Nothing to send: there are no real files and the body is blank, so the row is closed
			// with 2000.
			mLogModule.warn("message is null K=[%s] DA=[%s]"
					, data[0]
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver)
					);

			n_res = updateResultOnSubmitReq(new String[] {
"0", // Attach file count
data[0], // Msgkey
mSession.getId(), // Login ID
mSession.getClassId() // Class ID
}, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "2000"),
Timex.toFormat14(),
telco,
data[0],
""
}, UPDATE_RESULT_TYPE.NORMAL);

			if (n_res < 0) setStatus(888001);
			return;
		}

		String rsubject = "";
      if (db_data.get(MMSDBField.SUBJECT) != null) {
		    rsubject = Util.rtrim((String) db_data.get(MMSDBField.SUBJECT));
      }

		String rmsg = "";
		// For type e the body travels only as the attachment stream, so the msg field is sent
		// empty.
		if (text_type.equals("e")) {
			rmsg = Util.rtrim("");
		} else {
			rmsg = Util.rtrim(data[3]);
		}

		int rmsg_len = rmsg.length();

		// The content type is chosen from the body length and the attachment list using the rules
		// loaded from content.map. A null result rejects the row with 9006, and from here on the
		// real file count is reported.
		String content_type = mContentTypeMaker.contentType(data[3].length(), attach_list);
		if (content_type == null) {
			mLogModule.warn("invalid content extension K=[%s] DA=[%s] err=[%s]",
					data[0],
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),
					mContentTypeMaker.getErrMsg()
					);

			n_res = updateResultOnSubmitReq(new String[] {
String.valueOf(file_cnt_real), // Attach file count
data[0], // Msgkey
mSession.getId(), // Login ID
mSession.getClassId() // Class ID
}, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9006"),
Timex.toFormat14(),
telco,
data[0],
""
}, UPDATE_RESULT_TYPE.NORMAL);

			if (n_res < 0) setStatus(888001);
			return;
		}
        	
		// String.valueOf on a missing MSGKEY yields the text null, so this catches rows without a
		// key. For such rows only the result update is made, and it passes a null key.
		if ("null".equals(data[0])) {
			mLogModule.warn("key is null K=[%s] DA=[%s] err=[%s]",
					data[0],
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),
					mContentTypeMaker.getErrMsg()
					);

			n_res = updateResult(new String[] {
ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "2000"),
Timex.toFormat14(),
telco,
null,
""
}, UPDATE_RESULT_TYPE.NORMAL);

			return;
		}

		// The duplicate key is phone + body + real attachment names, e.g. phone + 'hi' + a.jpg +
		// b.jpg. checkDeliverAck rebuilds this key the same way and registers it on success, so
		// both must stay in step.
		String key_for_dup = data[1] + data[3];
		for (int i=0; i<file_cnt_real; i++) {
			key_for_dup += attach_list.get(i).getAttachName();
		}

		////////////////////////////////////////////////
		// (4) 중복
		////////////////////////////////////////////////
		if (ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).containsKey(key_for_dup)) {
			mLogModule.debug("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]", data[0], key_for_dup);

			// In agent info mode, rejected rows are still pushed to mTotalQueMMS with their key
			// and time, matching the entry pushed after a real send.
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO == true) {
				// 실패건 미리 카운팅 해주기위해 추가
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", ""+System.currentTimeMillis());
				mTotalQueMMS.push(srData);
			}
			n_res = updateResultOnSubmitReq(new String[] {
String.valueOf(file_cnt_real), // Attach file count
data[0], // Msgkey
mSession.getId(), // Login ID
mSession.getClassId() // Class ID
}, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9009"),
Timex.toFormat14(),
telco,
data[0],
""
}, UPDATE_RESULT_TYPE.NORMAL);

			return;
		}

		////////////////////////////////////////////////
		// (5) 스펨발송차단
		////////////////////////////////////////////////
		if (ConfigInfo.IS_MMS_SPAM_FILTER && gSpamList.containsKey(receiver)) {
			// Spam filtering matches the digits-only receiver against gSpamList.
			mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]"
					, data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));

			if(ConfigInfo.IS_AGENT_USE_AGENTINFO == true) {
				// 실패건 미리 카운팅 해주기위해 추가
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", ""+System.currentTimeMillis());
				mTotalQueMMS.push(srData);
			}
			n_res = updateResultOnSubmitReq(new String[] {
String.valueOf(file_cnt_real), // Attach file count
data[0], // Msgkey
mSession.getId(), // Login ID
mSession.getClassId() // Class ID
}, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9003"),
Timex.toFormat14(),
telco,
data[0],
""
}, UPDATE_RESULT_TYPE.NORMAL);

			return;
		}

		////////////////////////////////////////////////
		// (6) 승인되지 않은 번호
		////////////////////////////////////////////////
		String sender = Util.getNumbers(data[6]);
		// With the callback filter on, only callback numbers present in gPcbList may send; any
		// other number closes the row with 9012.
		if (ConfigInfo.IS_MMS_PCB_FILTER && !gPcbList.containsKey(sender)) {
			mLogModule.warn("can't send. not registered callback number. K=[%s] C=[%s]", data[0], sender);

			if(ConfigInfo.IS_AGENT_USE_AGENTINFO == true) {
				// 실패건 미리 카운팅 해주기위해 추가
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", ""+System.currentTimeMillis());
				mTotalQueMMS.push(srData);
			}

			n_res = updateResultOnSubmitReq(new String[] {
String.valueOf(file_cnt_real), // Attach file count
data[0], // Msgkey
mSession.getId(), // Login ID
mSession.getClassId() // Class ID
}, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9012"),
Timex.toFormat14(),
telco,
data[0]
}, UPDATE_RESULT_TYPE.NORMAL);

			return;
		}

		////////////////////////////////////////////////
		// (5) 재전송 횟수보다 큰경우
		////////////////////////////////////////////////
		if (mRetryMgr.getSendCount(data[0]) > mRetryMaxCount) {
			// The count comes from RetryMgr, which is given the key on each failed submit further
			// below.
			mLogModule.warn("exceed retry count. K=[%s] DA=[%s]"
					, data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));

			n_res = updateResultOnSubmitReq(new String[] {
String.valueOf(file_cnt_real), // Attach file count
data[0], // Msgkey
mSession.getId(), // Login ID
mSession.getClassId() // Class ID
}, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] {
ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9010"),
Timex.toFormat14(),
telco,
data[0],
""
}, UPDATE_RESULT_TYPE.NORMAL);

			// The retry entry is dropped only when the result update succeeded, so a failed update
			// leaves the key counted.
			if (n_res < 0) setStatus(888001);
			else mRetryMgr.delete(data[0]);
			
			return;
		}

		// 03,04 등 msg_type 이 잘못들어오는 경우
        	String msg_type = "1";
        	// Agent types other than 2, 3 and 4 are sent as 1. For example, 03 becomes 1 because
        	// the comparison is on text.
        	if("2".equals(agent_msg_type)){
        		msg_type = "2";
        	}else if("3".equals(agent_msg_type)){
        		msg_type = agent_msg_type;
        	}else if("4".equals(agent_msg_type)){
        		msg_type = agent_msg_type;
        	}
        	
		/////////////////////////////////////////////////////////////////////////////////
		// (8) 전송
		////////////////////////////////////////////////
		mLastDeliverPutTime = System.currentTimeMillis();
		// The row is registered before submitting so checkDeliverAck can find it by key; it is
		// removed again if the submit fails.
		mHtDeliver.put(data[0], db_data);

		current_time = System.currentTimeMillis();

		// In secure-auth mode the extra C argument is passed to SubmitReq; otherwise the plain
		// overload is used.
		if (ConfigInfo.MMS_SECURE_AUTH > 0) {
			n_res = mNet.SubmitReq( data[0]		// msgkey
					, msg_type					// msgType
					, text_type					// textType
					, content_type				// contentType
					, data[5]					// id
					, rsubject					// subject
					, rmsg						// msg
					, data[6]					// callback
					, "C"
					, rcv_list					// rcvList
					, attach_list				// attachList
			);
		} else {
			n_res = mNet.SubmitReq( data[0]		// msgkey
					, msg_type					// msgType
					, text_type					// textType
					, content_type				// contentType
					, data[5]					// id
					, rsubject					// subject
					, rmsg						// msg
					, data[6]					// callback
					, rcv_list					// rcvList
					, attach_list				// attachList
			);
		}

		// A failed submit leaves the DB row untouched and queues the key in RetryMgr, which counts
		// toward the retry limit on the next attempt.
		if (n_res < 0) {
			mHtDeliver.remove(data[0]);
			mLogSys.error("[MV-2002]can't SubmitReq. err=[%s] T=[%s]" , mNet.getErrMsg(), System.currentTimeMillis() - current_time );

			// 재전송 대기 리스트에 넣는다.
			mRetryMgr.add(data[0]);

			setStatus(888001);
			return;
		}

		// A successful submit marks the row BEFORE with the real file count; the final SUCCESS,
		// RETRY or FAIL is written later by checkDeliverAck.
		n_res = updateResultOnSubmitReq(new String[] {
String.valueOf(file_cnt_real), // Attach file count
data[0], // Msgkey
mSession.getId(), // Login ID
mSession.getClassId() // Class ID
}, UPDATE_SUBMIT_TYPE.BEFORE);

		if (n_res < 0) {
			mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]"
					, "update_on_submitres_to_before", data[0], mDBLogic.getErrMsg() );
		}

		// When duplicate tracking is enabled, the row's primary key is added to mLinkedList.
		if (mDupMaxCount != 0) {
			// 중복제거 정보를 넣어준다.
			mLinkedList.add(String.valueOf(db_data.get(mDBLogic.pkName)));
		}

		String subid = data[5];
		if( subid != null && !subid.equals("") )
			subid = "(" + data[5] + ")";
		else
			subid = "";

		// T is the time from just before the submit to the packet layer's last exchange.
		mLogModule.info("DLV U=[%s%s] K=[%s] DA=[%s] T=[%s]"
				, mSession.getId()
				, subid
				, data[0]
				, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1])
				, mNet.getLastUsedTime() - current_time
				);

		/**
		 * agentinfo 시간측정
		 */
		if(ConfigInfo.IS_AGENT_USE_AGENTINFO == true) {
			HashMap<String, String> srData = new HashMap<String, String>();
			srData.put("TRNUM", data[0]);
			srData.put("CURRTIME", ""+System.currentTimeMillis());
			mTotalQueMMS.push(srData);
		}

		/////////////////////////////////////////////////////////////////////////////////
		// 결과 받기
		/////////////////////////////////////////////////////////////////////////////////
		if (!mIsAsync && checkDeliverAck() < 0) {
			// In sync mode the ack is read right after the submit, on the same thread; in async
			// mode the deliver-ack thread reads it.
			mLogSys.warn("checkDeliverAck return error");
			return;
		}
	}

	/**
	 * Reads one server message and acts on it. A reply of j is a pong and returns 100. A timeout
	 * drops all pending rows and returns -1. Anything other than d or D also returns -1. For a
	 * submit response it returns the server code, or -2 when no pending row has that key.
	 */
	@Override
	public int checkDeliverAck()
	{
		long current_time = System.currentTimeMillis();
		//wait
		String s_res = mNet.waitMessage();
		if ("j".equals(s_res)) {
			mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());

			return 100;
		} else if ("ERROR_TIMEOUT".equals(s_res)) {
			mLogModule.error("[MV-2004]Socket Timeout. Remove DLV Data  C=[%s]", String.valueOf(mHtDeliver.size()));

			mHtDeliver.clear();
			setStatus(888001);
			return -1;
		} else if ( !"d".equals(s_res) && !"D".equals(s_res)) {
			mLogSys.error("[MV-2002]can't receive SubmitRes. U=[%s] s_res=[%s] err=[%s] T=[%s]"
					, mSession.getId(), s_res, mNet.getErrMsg()
					, String.valueOf(System.currentTimeMillis() - current_time) );

			setStatus(888001);
			return -1;
		}
        	
        	
		// In secure mode the response body is decrypted before its fields are read; a decryption
		// failure is only logged, and parsing continues.
		if (ConfigInfo.MMS_SECURE_AUTH > 0) {
			int n_res = mNet.decryptContent();
			if (n_res < 0) {
				mLogSys.error("[MV-2002]can't decrypt DAK content. err=[%s]", mNet.getErrMsg());
			}
		}

		// n_code drives the switch below, while code is its decimal string, used for the mapper
		// and the logs.
		int n_code      = Util.atoi(mNet.getString(LGUMMSField.Code));
		String code  = n_code + "";
		String msgkey   = mNet.getString(LGUMMSField.MsgSeq);

		Map<String, String> db_data = mHtDeliver.get(msgkey);

		if (db_data == null) {
			mLogSys.warn("DeliverAck data don't search MSGKEY=[%s]", msgkey);
			return -2;
		}

		// 응답이 왔으므로 HashMap에서 해당 데이타 삭제
		mHtDeliver.remove(msgkey);
		// 재전송 대기 리스트에서 삭제
		mRetryMgr.delete(msgkey);

		String subid = db_data.get(MMSDBField.ID);
		if( subid != null && !subid.equals("") )
			subid = "(" + db_data.get(MMSDBField.ID) + ")";
		else
			subid = "";

		int n_res = -1;
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");

		// The body and attachments are rebuilt from the stored row in the same way doNormalService
		// built them, so the file count and duplicate key match those used at submit.
		String msg = (String) db_data.get(MMSDBField.MSG);
		if (ConfigInfo.IS_MMS_USE_TEXTFILE) msg = readMsgText(db_data, msg);

		if (msg == null) msg = "";
		String text_type = MsgTypeConv.conv(ResourceManager.getSchemaConverter(mModuleName).convertMsgType((String) db_data.get(MMSDBField.TYPE)), msg.length());

		// URL 이면 OOOO <br> URL 형태로 조합된다.
		msg = checkUrlTypeAndMakeMessageAndTextType((String) db_data.get(MMSDBField.TYPE), msg);

		// Image list를 얻어온다.
		HashMap<String, Object> hm = makeAttachList(db_data, msg, text_type);
		ArrayList<Attach> attach_list = (ArrayList<Attach>)hm.get("LIST");

		int file_cnt_real = (attach_list == null) ? 0 : attach_list.size();
		// Unlike in doNormalService, the decrement is guarded, so a count of 0 does not go
		// negative.
		if (file_cnt_real > 0 && msg.getBytes().length > 2000) {
			file_cnt_real--;
		}

		String key_for_dup = db_data.get(MMSDBField.PHONE) + msg;
		for (int i=0; i<file_cnt_real; i++) {
			key_for_dup += attach_list.get(i).getAttachName();
		}

		switch(n_code) {
			// 1000 and 5201 are both handled as accepted: the duplicate key is registered and the
			// row is marked SUCCESS.
			case 1000 :
			case 5201 :
				ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);

				n_res = updateResultOnSubmitReq(new String[] {
String.valueOf(file_cnt_real), // Attach file count
msgkey, // Msgkey
mSession.getId(), // Login ID
mSession.getClassId() // Class ID
}, UPDATE_SUBMIT_TYPE.SUCCESS);

				// A return of 0 is only logged; only a negative return changes the status.
				if (n_res == 0) {
					mLogModule.warn("can't update status after sending. U[%s] K=[%s] DA=[%s]"
							, mSession.getId(), msgkey
							, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,db_data.get(MMSDBField.PHONE)));
				}

				if (n_res < 0) setStatus(888001);
				break;

			// 4104 marks the row RETRY and pauses this thread for 5 seconds before it returns.
			case 4104 :
				n_res = updateResultOnSubmitReq(new String[] {
String.valueOf(file_cnt_real), // Attach file count
msgkey, // Msgkey
mSession.getId(), // Login ID
mSession.getClassId() // Class ID
}, UPDATE_SUBMIT_TYPE.RETRY);

				mLogModule.warn("insufficeint count U=[%s%s] K=[%s] DA=[%s] R=[%s]"
						, mSession.getId(), subid, msgkey
						, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,db_data.get(MMSDBField.PHONE))
						, code);

				if (n_res < 0) setStatus(888001);

				Util.sleep(5 * 1000);
				break;

			// Any other code fails the row and stores the server code, mapped through the code
			// mapper.
			default :
				n_res = updateResultOnSubmitReq(new String[] {
String.valueOf(file_cnt_real), // Attach file count
msgkey, // Msgkey
mSession.getId(), // Login ID
mSession.getClassId() // Class ID
}, UPDATE_SUBMIT_TYPE.FAIL);

				n_res = updateResult(new String[] {
ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code),
Timex.toFormat14(),
telco,
msgkey, // Msgkey
""
}, UPDATE_RESULT_TYPE.NORMAL);

				if (n_res < 0) setStatus(888001);

				break;
		}

		mLogModule.info("DAK U=[%s%s] K=[%s] DA=[%s] R=[%s] NT=[%s] DBT=[%s]", mSession.getId(), subid, msgkey
				, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,db_data.get(MMSDBField.PHONE))
				, code, mNet.getLastUsedTime() - current_time, mDBLogic.getElapseTime()
				);

		return n_code;
	}

	/**
	 * 조건에 맞는 Attached List를 찾아보고 
	 * 결과코드와 AttachList를 조합하여 Return한다.
	 *
	 * @param params 입력 파라메터
	 * @param msg 문자열
	 * @param text_type 문자열 타입
	 *
	 * @return attachlist
	 */
	HashMap<String, Object> makeAttachList( Map<String, String>  params, String msg, String text_type )
	{
		// Builds the attachment list from FILE_CNT and FILE_PATH1..FILE_PATHn. RESULT starts at
		// 9007, so every early return reports that code, except the size limit, which reports
		// 9005; success sets 0000. Local names are prefixed with mContentRootDir, HTTP URLs are
		// downloaded, and a body over 2000 bytes becomes the last, stream-based attachment.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("RESULT", "9007" );		//First default Error Code

		int     	file_cnt        = Util.atoi(String.valueOf(params.get(MMSDBField.FILE_CNT)));
		// FILE_CNT must be between 0 and 5; a value of 0 gives an empty file list.
		if ( file_cnt < 0 ||  file_cnt > 5 ) {
			mLogSys.warn("FILE_CNT=[%s] is invalid", file_cnt);
			hm.put("LIST", null);
			return hm;
		}

		String  filename           = null;
		String  fieldname          = null;
		URL     url                = null;
		Attach  attch              = null;
		ArrayList<Attach>  list         = new ArrayList<Attach>();
		String  FIELD_FILE_PREFIX  = "FILE_PATH";

		int filesize = 0;

		for (int i=0; i<file_cnt; i++)
		{
			// Fields are numbered from 1, e.g. i = 0 reads FILE_PATH1.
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
					// The downloader names the saved file from the message key and the index; a
					// null name or a negative size fails the whole list.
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
					// Size is summed over local files only and checked cumulatively. For example,
					// 1.5 MB plus 0.6 MB exceeds 2 * 1024 * 1024 bytes and returns 9005.
					filesize += Filex.getSize(filename);
					if (filesize > (2 * 1024 * 1024)) {
						hm.put("RESULT", "9005" );
						hm.put("LIST", null);
						return hm;
					}
				}
			}

			attch = new Attach();
			attch.setAttachFileName(filename);

			// Names longer than 20 bytes are replaced by media_<index>.<extension>. For example, a
			// third file named long_holiday_picture.jpg becomes media_2.jpg.
			if (attch.getAttachName().getBytes().length > 20) {
				String change_filename = "media_" + i + "." + Filex.getExtension(attch.getAttachName());

				mLogModule.info("K=[%s] FN=[%s] CFN=[%s]"
						, String.valueOf(params.get(MMSDBField.MSGKEY)), attch.getAttachName(), change_filename);

				attch.setAttachName(change_filename);
			}

			if (attch != null) list.add(attch);
		}

		// A body over 2000 bytes is sent as a stream attachment, typed H for text type c and T
		// otherwise; callers subtract it from the file count.
		if (msg.getBytes().length > 2000) {
			attch = new Attach();
			attch.setAttachStream(msg.getBytes());

			if (text_type.equals("c")) {
				attch.setAttachType("H");
			} else {
				attch.setAttachType("T");
			}

			if (attch != null) list.add(attch);
		}

		hm.put("RESULT", "0000" );
		hm.put("LIST", list);

		return hm;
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
		boolean b_res = mNet.Ping("0");
		// Sends a ping. In sync mode it waits for j and returns 0 or -1. In async mode it returns
		// 0 right after sending and leaves the pong to the ack reader, where checkDeliverAck
		// returns 100 for it.
		if (!b_res) {
			mLogSys.error("[MV-2002]can't ping. err=[%s]",  mNet.getErrMsg());
			return -1;
		} else {
			mLogModule.info("PING T=[SEND] U=[%s]", mSession.getId());
		}

		//wait pong
		if(mIsAsync == false){
			String s_res = mNet.waitMessage();
			if ("j".equals(s_res)) {
				mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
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
		// Reconnects: drops pending rows, makes a new socket and binds. Returns 1 on success, -1
		// on a socket, send or key failure, -2 on an unexpected reply type, and -30 on a non-zero
		// bind code. Each failure also records a reconnection status.
		boolean b_res = false;
		String  s_res = null;
		String  code  = null;
		long    current_time = 0L;

		// The old ack thread reference is dropped here; a new thread is started at the end in
		// async mode.
		if (mDeliverAckThread != null) {
			mDeliverAckThread = null;
		}

		// Pending rows from the old connection are discarded, so a late ack for one of those keys
		// would find nothing and return -2.
		mHtDeliver.clear();

		if (!mNet.makeSocket()) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");

			mLogSys.error("[MV-2001]can't make socket. err=[%s]", mNet.getErrMsg());
			return -1;
		}

		////////////////////////////////////////////////////
		// 보안인증 사용 여부에 따라 프로토콜 경로를 달리한다.
		/////////////////////////////////////////////////
		if ( ConfigInfo.MMS_SECURE_AUTH > 0 ) {
			// Service Request 전송
			if (!mNet.ServiceReq()) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");

				mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
				return -1;
			}

			// Service Res
			s_res = mNet.waitMessage();
			// Secure handshake: ServiceReq must be answered with J, and that reply's Code field
			// feeds the password hashing below.
			if ( !"J".equals(s_res) ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");

				mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", mSession
						, "no service ack. res=[" + s_res + "] err=[" + mNet.getErrMsg() + "]");
				return -2;
			}

			// 비밀번호 암호화
			String hashPwd = mSessionEncrypt.getPwd(ConfigInfo.MMS_SECURE_AUTH,  mNet.getInt(LGUMMSField.Code), mSession.getNPwd());
			// 컨버팅한 비밀번호로 로그인
			current_time = System.currentTimeMillis();

			// The bind carries the hashed password, the secure-auth level and the configured bind
			// encryption type.
			b_res = mNet.BindReq( "S", mSession.getId(), hashPwd, ConfigInfo.MMS_SECURE_AUTH + "", ConfigInfo.BIND_ENCRYPTION_TYPE + "", ConfigInfo.APP_INFO );

			if (!b_res) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");

				mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
				return -1;
			}

			if(ConfigInfo.IS_AGENT_USE_AGENTINFO == true) {
				// Elapsed bind send time is clamped at 0 in case the clock moves backwards.
				long nt = System.currentTimeMillis() - current_time;
				if (nt < 0) nt = 0;
				artCounter.countNT_MMS("socketSendNT", String.format("%d", nt));
			}

			/*
			 * Bind Response
			 */
			s_res = mNet.waitMessage();
			if ( !"B".equals(s_res) ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");

				mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", mSession
						, "no bind response. res=[" + s_res + "] err=[" + mNet.getErrMsg() + "]");
				return -2;
			}

			/*
			 * Bind 응답코드 확인
			 */
			code = (String) mNet.getString(LGUMMSField.Code);
			// In the secure path the bind code is compared as the text 0, while the plain path
			// parses it as a number.
			if ( !"0".equals(code) ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");

				mLogSys.error("[MV-2001]can't auth to LGU+ MMS Server with=[%s]. code=[%s] desc=[%s]"
						, mSession, code
						, ResourceManager.getResultDescriptor(mModuleName).getDescription(s_res, mNet.getString(LGUMMSField.Code)));

				return -30;
			}

			/*
			 * Bind 응답의 12번째 바이트부터 암호화된 세션키 128 바이트를 꺼내
			 * 개인키로 복호화한다.
			 */
			String privateKeyFile = ConfigInfo.HOME_DIR +"/conf/"+mModuleName+"/pem/" +mSession.getId()+".pem";

			byte[] stream = mNet.getReadStream();  // bind res

			byte[] encryptedKey = new byte[128];
			System.arraycopy(stream, 12, encryptedKey, 0, 128);

			// Decryption uses the account's own PEM file, chosen by module name and session id; a
			// null key aborts the connect.
			mSessionKey = mSessionEncrypt.getSessionKey(privateKeyFile, encryptedKey);
			if ( mSessionKey == null) {
				mLogSys.error("[MV-2001]fail to get session key. E[%s]", getErrMsg());
				return -1;
			}

			// Handing the key to mNet is the last step before the link is logged as running in
			// cipher mode.
			int n_res = mNet.setSessionKey(mSessionKey);
			if (n_res < 0) {
				mLogSys.error("[MV-2001]fail to set session key E[%s]" + mNet.getErrMsg());
				return n_res;
			}

			mLogSys.info(getName() + "=[%s] is Cipher Mode On.", mSession);

		} else {
			// 평문방식 처리
			current_time = System.currentTimeMillis();

			// The plain bind sends the stored password with auth level 0 and expects a lowercase b
			// reply, unlike the uppercase B of the secure path.
			b_res = mNet.BindReq( "S", mSession.getId(), mSession.getNPwd(), "0", ConfigInfo.APP_INFO );

			if (!b_res) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");

				mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
				return -1;
			}

			if(ConfigInfo.IS_AGENT_USE_AGENTINFO == true) {
				long nt = System.currentTimeMillis() - current_time;
				if (nt < 0) nt = 0;
				artCounter.countNT_MMS("socketSendNT", String.format("%d", nt));
			}

			s_res = mNet.waitMessage();
			if ( !"b".equals(s_res) ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]"
						, mSession, "no bind response. res=[" + s_res + "] err=[" + mNet.getErrMsg() + "]");
				return -2;
			}

			/*
			 * Bind 응답코드 확인
			 */
			int  i_tmp = Util.atoi(mNet.getString(LGUMMSField.Code));
			if ( i_tmp != 0 ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");

				mLogSys.error("[MV-2001]can't auth to LGU+ MMS Server with=[%s]. code=[%s] desc=[%s]"
						, mSession, mNet.getString(LGUMMSField.Code)
						, ResourceManager.getResultDescriptor(mModuleName).getDescription(s_res, mNet.getString(LGUMMSField.Code)));
				return -30;
			}
		}

		// The read timeout is set only after a successful bind, so it applies to the submit and
		// ack traffic that follows.
		mNet.setSoTimeOut(mSocketTimeout);

		if (mIsAsync) startDeliverAckThread();
		mLogSys.info(getName() + "=[%s] is connected to LGU+ MMS Server", mSession );

		return 1;
	}

	// 전송시와 같은 방식으로 MMS Textfile 메시지를 읽는다.
	private String readMsgText(Map<String, String> db_data, String msg) {
		// Resolves the body in the same order doNormalService uses: MSG_FILE as a path, then under
		// MMS_TEXTFILE_PATH. It uses the cache when it can and keeps the given msg when neither
		// file exists. It never adds entries to the cache.
		String file = db_data.get(MMSDBField.MSG_FILE);
		if (file == null || !Filex.isFile(file)) {
			file = ConfigInfo.MMS_TEXTFILE_PATH + File.separatorChar + db_data.get(MMSDBField.MSG_FILE);
		}
		if (Filex.isFile(file)) {
			msg = mMMSTextFile.containsKey(file) ? mMMSTextFile.get(file) : Filex.getText(file);
		}
		if (msg != null && msg.getBytes().length > 4000) msg = cutString(msg, 4000);
		return msg;
	}

	// byte 단위로 길이를 맞추어서 자르기... (한글깨지는거 방지)
	// 2바이트로 나눠서 2바이트코드가 2개 나오면 2개가 붙은거고, 1개면 잘려진거다. 그럼 -1해줌.

	public static String cutString(String str, int len) {
		// Cuts to at most len bytes without splitting a character, assuming high-bit bytes come in
		// pairs. It counts high-bit bytes among the first len; if the last kept byte has the high
		// bit set and the count is odd, one byte less is kept. For example, with 'a' followed by
		// three two-byte characters and len 4, bytes 1 to 3 have the high bit, the count is 3, and
		// 3 bytes remain: 'a' and one character.
		byte[] by = str.getBytes();
		int count = 0;

		// A len of zero or less returns the string whole.
		if (len <= 0) {
			return str;
		}
		
		if (by.length <= len) {
			return str;
		}

		for (int i=0; i<len && i<by.length; i++) {
			if ((by[i] & 0x80) == 0x80) {
				count++;
			}
		}

		if ((by[len-1] & 0x80) == 0x80 && count % 2 == 1) {
			len--;
		}

		return new String(by, 0, len);
	}
}
