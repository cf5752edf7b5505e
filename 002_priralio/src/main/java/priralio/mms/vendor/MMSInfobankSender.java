/*
 * Sends MMS rows read from a database to a remote gateway over a packet connection and writes each
 * outcome back to the database. preparation sets the content directory and retry limit that later
 * sends rely on. doNormalService turns one row into a body, an attachment list and a duplicate
 * key, and rejects a row that fails any check with a mapped result code. Otherwise it parks the
 * row in mHtDeliver under its message key and submits it. checkDeliverAck reads the next reply,
 * matches it to a parked row by key and records success, retry or failure. doAbnormalForPacket
 * rebuilds the socket and binds again.
 */
package priralio.mms.vendor;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import priralio.common.api.infobank.InfobankAttach;
import priralio.common.api.infobank.InfobankCode;
import priralio.common.api.infobank.InfobankPacket;
import priralio.common.api.lgu.ImageDownloader;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.MMSDBField;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.resource.retry.RetryMgr;
import priralio.common.util.MsgTypeConv;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;

import yoyozo.util.Filex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class MMSInfobankSender extends Sender
{
	/**
	 * Prefix for local attachment names. preparation sets it to the configured directory with a
	 * trailing separator, or leaves it empty.
	 */
	String mContentRootDir = null;
	/**
	 * Link markup appended to URL-type messages; its ${URL} placeholder is replaced with the URL
	 * taken from the message.
	 */
	String mUrlMessage = null;

	RetryMgr mRetryMgr = null;
	ImageDownloader mImageDownloader = null;

	/**
	 * Highest send count allowed per message key before the row is failed; preparation keeps it at
	 * 1 or more.
	 */
	int mRetryMaxCount = 1;

	/**
	 * Connection client that carries submit, bind and link-check packets and reports each reply as
	 * a code string.
	 */
	InfobankPacket mNet = null;

	HashMap<String, String> mMMSTextFile = null;

	// 발송 시 사용한 중복 체크 키 (ack 에서 같은 키로 등록한다)
	final static String KEY_FOR_DUP = "INFOBANK_KEY_FOR_DUP";

	/**
	 * Builds the client from the session's host, port, id and password. The retry manager is
	 * looked up per module name and table sequence rather than created here.
	 */
	public MMSInfobankSender(SessionBean session, int module_type)
	{
		super(session, module_type);

		mClassId = "Infobank";

		mNet = new InfobankPacket(mSession.getIp(), Util.atoi(mSession.getPort()), mSession.getId(), mSession.getNPwd(), mLogModule);

		mImageDownloader = new ImageDownloader();
		mRetryMgr = ResourceManager.getRetryMgr(mModuleName, mSession.getTableSeq());

		mMMSTextFile = new HashMap<String, String>();

		setStatus(888006);
	}

	@Override
	public long getLastUsedTime()
	{
		return mNet.getLastUsedTime();
	}

	@Override
	public boolean isConnected()
	{
		return mNet.isConnected();
	}

	@Override
	public void close()
	{
		mNet.close();
	}


	@Override
	public int preparation()
	{
		mUrlMessage = "<A HREF=\"${URL}\" ACCESSKEY=\"1\">[확인:연결하기]</A>";
		if(mUrlMessage == null || mUrlMessage.length() < 1)
		{
			mLogSys.error("[MV-3002]mms.url.tag is invalid.");
			setStatus(888002);
			return -1;
		}

		// An empty path is allowed and skips the directory check, so attachment names are then
		// used as given.
		mContentRootDir = ConfigInfo.MMS_FILE_PATH;
		if(mContentRootDir.length() > 0)
		{
			if(!Filex.isDirectory(mContentRootDir))
			{
				mLogSys.error("[MV-3002]mms.file.path=[%s] is invalid directory.", mContentRootDir);
				setStatus(888002);
				return -1;
			}
		}

		// Appends a separator only when one is missing, e.g. "/data/mms" becomes "/data/mms/", so
		// makeAttachList can join names by plain concatenation.
		if(!mContentRootDir.endsWith("/") && !mContentRootDir.endsWith("\\") && mContentRootDir.length() > 0)
		{
			mContentRootDir += File.separator;
		}

		mRetryMaxCount = ConfigInfo.MMS_RETRY_COUNT;
		if(mRetryMaxCount < 1)
		{
			mRetryMaxCount = 1;
		}

		return 0;
	}



    /**
     * Rewrites the body only when the raw DB type is "1": the text before the first space is the
     * URL and the rest is the message. Unless the message already has a <br> tag in any case, it
     * is HTML-escaped, double spaces become &nbsp;&nbsp; and line breaks become <BR>. Then <BR>
     * and the link tag are appended. Example: "U Hi <A>" gives "Hi &lt;A&gt;<BR>" plus the tag
     * with HREF "U". Any other type, or a message with no space, comes back unchanged.
     */
    String checkUrlTypeAndMakeMessageAndTextType(String text_type_in_db, String msg)
    {
    	if (!"1".equals(text_type_in_db)) return msg;

		int pos = msg.indexOf(" ");
		if (pos < 0)
		{
			return msg;
		}

		String url = msg.substring(0, pos);
		String message = msg.substring(pos+1);


		if (message.toLowerCase().indexOf("<br>") < 0)
		{
			// & is escaped first so the & of the entities added next is not escaped a second time.
			message = message.replaceAll("&", "&amp;").replaceAll("<", "&lt;");
			message = message.replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
			message = message.replaceAll("  ", "&nbsp;&nbsp;");

			// \r\n is folded to \n first so a Windows line break yields one <BR>, not two.
			message = message.replaceAll("\r\n", "\n").replaceAll("\n", "<BR>");
		}

		// The pattern escapes $, { and }, so only the literal ${URL} placeholder matches.
		msg = message + "<BR>" + mUrlMessage.replaceAll("\\$\\{URL\\}", url);

    	return msg;
    }


	/**
	 * Submits one DB row. Each check that fails writes a FAIL status and a mapped result code,
	 * then returns without sending. The checks, in order: request time expired (9011), no text
	 * type (9008), empty receiver (9002), bad attachments (9007), neither attachments nor text
	 * (3009), a null key, a duplicate or spam-listed receiver (9009), and retry limit passed
	 * (9010).
	 */
	@Override
	public void doNormalService(Map<String, String> db_data)
	{
		int n_res = 0;

		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		String[] data = null;
		// Positional copy of the row: 0 key, 1 phone, 2 request time, 3 message, 4 type, 5 sub id,
		// 6 callback. String.valueOf turns a missing key into the text "null", which is tested
		// further down.
		data = new String[]
		{
			String.valueOf(db_data.get(MMSDBField.MSGKEY)),
			db_data.get(MMSDBField.PHONE),
			db_data.get(MMSDBField.REQDATE),
			db_data.get(MMSDBField.MSG),
			db_data.get(MMSDBField.TYPE),
			db_data.get(MMSDBField.ID),
			db_data.get(MMSDBField.CALLBACK),
		};


		// 메시지 내용을 텍스트 파일에서 읽는다.
		if(ConfigInfo.IS_MMS_USE_TEXTFILE)
		{
			// The MSG_FILE value is tried as a path first, then under MMS_TEXTFILE_PATH. If
			// neither is a file, the MSG column is kept.
			String file = db_data.get(MMSDBField.MSG_FILE );
			if (file != null && Filex.isFile(file))
			{
				data[3] = Filex.getText(file);
			}
			else
			{
				file = (ConfigInfo.MMS_TEXTFILE_PATH + File.separatorChar) + db_data.get(MMSDBField.MSG_FILE );
				if (file != null && Filex.isFile(file))
				{
					data[3] = Filex.getText(file);
				}
			}
		}


		// 유효 시간이 지난 데이터에 대해서는 발송안함.
		if(isSubmitTimeout(data[2]))
		{
 			mLogModule.warn("old req time. K=[%s] RT=[%s]", data[0], data[2]);
			// Each rejection writes two updates: the submit status as FAIL with a file count, and
			// the final result with the mapped code and current time. The count is 0 here because
			// attachments are not built yet. Only this branch and a few others set the error
			// status when the second update fails.
			n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9011"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);

			if(n_res < 0)
				setStatus(888001);
			return;
		}

		// MESSAGE가 없을 경우 빈 문자열을 넣어줌.
		if(data[3] == null) data[3] = "";

		// The DB type code is converted and combined with the body length to pick the wire text
		// type. A null result means no type fits, and the row fails with 9008.
		String text_type = MsgTypeConv.convForInfobank(
			ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]), // DB 종류별 코드
			data[3].length());
		if(text_type == null)
		{
			mLogModule.warn("invalid msg type. K=[%s] DA=[%s] T=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), data[4]);
			n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9008"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);

			if(n_res < 0)
				setStatus(888001);
			return;
		}
		
		// URL 타입이면 메시지 뒤에 링크 태그를 붙임.
		data[3] = checkUrlTypeAndMakeMessageAndTextType(data[4], data[3]);

		//phone number 체크
		String receiver = Util.getNumbers(data[1]);
		// An empty or null result fails the row with 9002; the log prints this result, not the raw
		// phone.
		if(receiver == null || receiver.length() == 0)
		{
			mLogModule.warn("invalid  phone number K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9002"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);

			if(n_res < 0)
				setStatus(888001);
			return;
		}


		// Null means an attachment could not be found or downloaded; an empty list is valid.
		ArrayList<InfobankAttach> attach_list = makeAttachList(db_data, data[3]);
		if(attach_list == null)
		{
			mLogModule.warn("invalid attach list K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));

			n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9007"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);

			if(n_res < 0)
				setStatus(888001);
			return;
		}
		int file_cnt_real = attach_list.size();

		// Text-only and attachment-only messages both pass; only a row with neither is rejected.
		if (file_cnt_real == 0 && (data[3] == null ||  data[3].trim().length() == 0))
		{
				mLogModule.warn("message is null K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));

				n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

				n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "3009"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);

				if(n_res < 0)
					setStatus(888001);
				return;
		}

		String rsubject = "";
		if (db_data.get(MMSDBField.SUBJECT) != null)
		{
			rsubject = Util.rtrim(db_data.get(MMSDBField.SUBJECT));
			// Angle brackets are stripped from the subject.
			rsubject = Util.rtrim(db_data.get(MMSDBField.SUBJECT)).replaceAll("<|>","");
		}

		// Type "e" sends no body text.
		String rmsg = Util.rtrim(text_type.equals("e")?"":data[3]);
		int movie_size = rmsg.length();

		// msgKey가 null인 경우 발송하지 않는다.
		if(("null").equals(data[0]))
		{
			mLogModule.warn("key is null K=[%s] DA=[%s] err=[%s]", data[0] , RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
			// With no usable key, only the result update runs, with a null key; the submit status
			// is not touched.
			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "3009"), Timex.toFormat14(), telco, null, ""}, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		// The duplicate key joins phone, final body and each attachment's sent name, e.g. PHONE +
		// "Hi" + "media_0.jpg".
		String key_for_dup = data[1] + data[3];
		for (int i = 0 ; i < file_cnt_real ; i++)
		{
			key_for_dup += attach_list.get(i).getAttachFileName();
		}

		// Within this class, keys are registered only in checkDeliverAck on a "1000" reply.
		if(ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).containsKey(key_for_dup))
		{
			mLogModule.warn("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]", data[0], key_for_dup);
			n_res = updateResultOnSubmitReq(new String[]{ new StringBuilder(String.valueOf(file_cnt_real)).toString(), data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(
				new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9009"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		// Checked only when the spam filter flag is on; the lookup uses the receiver derived
		// above, not the raw phone.
		if(ConfigInfo.IS_MMS_SPAM_FILTER && gSpamList.containsKey(receiver))
		{
			mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
			n_res = updateResultOnSubmitReq(new String[]{new StringBuilder(String.valueOf(file_cnt_real)).toString(), data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9009"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		// A key sent more times than the limit, e.g. a count of 2 with a limit of 1, fails with
		// 9010. Its count is cleared only if the result update did not fail.
		if(mRetryMgr.getSendCount(data[0]) > mRetryMaxCount)
		{
			mLogModule.warn("exceed retry count. K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));

			n_res = updateResultOnSubmitReq(new String[]{new StringBuilder(String.valueOf(file_cnt_real)).toString(), data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9010"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0)
			{
				setStatus(888001);
			}
			else
			{
				mRetryMgr.delete(data[0]);
			}
			return;
		}

		// The row is parked before sending so the reply handler can find it by key. The duplicate
		// key rides along in the same map for checkDeliverAck to read.
		mLastDeliverPutTime = System.currentTimeMillis();
		mHtDeliver.put(data[0], db_data);
		db_data.put(KEY_FOR_DUP, key_for_dup);

		long currentTime = System.currentTimeMillis();

		// Wire arguments: key, subject, "1" only for text type "7", body, callback, receiver, a
		// fixed "1001", attachments.
		boolean b_res = mNet.sendMMSSubmitReq(
		data[0], rsubject ,
		(text_type.equals("7")?"1":"0"), rmsg,
		data[6],
		data[1], "1001", attach_list);


		if(!b_res)
		{
			// On send failure the parked row is removed, the retry count is raised and the error
			// status is set; no DB result is written here.
			mHtDeliver.remove(data[0]);
			mLogSys.error("[MV-2002]can't SubmitReq. err=[%s] T=[%s]", mNet.getErrMsg(), System.currentTimeMillis() - currentTime);
			mRetryMgr.add(data[0]);
			setStatus(888001);
			return;
		}

		// The BEFORE status is written only after the packet went out; a failure here is logged,
		// but the send still stands.
		n_res = updateResultOnSubmitReq(
		new String[]{new StringBuilder(String.valueOf(file_cnt_real)).toString(), data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.BEFORE);
		if(n_res < 0)
		{
			mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]",
				"update_on_submitres_to_before", data[0], mDBLogic.getErrMsg());
		}

		// A present sub id is shown in parentheses after the user id in the log.
		String subid = data[5];
		if(subid != null && !subid.equals(""))
			subid = "(" + data[5] + ")";
		else
			subid = "";

		mLogModule.info("DLV U=[%s%s] DA=[%s] CB=[%s] K=[%s] T=[%s]",
			mSession.getId(), subid,
			RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[6]),
			data[0],
			mNet.getLastUsedTime() - currentTime);

		// In synchronous mode the reply is read on this thread right after the submit.
		if(!mIsAsync) if(checkDeliverAck() < 0)
		{
			mLogSys.warn("checkDeliverAck return error");
		}
	}


	/**
	 * Reads one reply and settles the matching parked row. A pong returns 100, a timeout clears
	 * every parked row and returns -1, and any reply but "2005" returns -1. A key that is not
	 * parked returns -2. Otherwise the reply code picks one of three outcomes: success with
	 * duplicate registration, RETRY plus a 5 second pause for "1001" or "1002", or failure with
	 * the mapped code.
	 */
	@Override
	public int checkDeliverAck()
	{
	String msgkey;
	String resCode;
	Map<String, String> db_data;
	long currentTime = System.currentTimeMillis();
	String s_res = mNet.waitMessage();

	if("1009".equals(s_res))
	{
		mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
		return 100;
	}
	else if("TIMEOUT".equals(s_res))
	{
		mLogModule.error("[MV-2004]Socket Timeout. Remove DLV Data "
			+ " C=[%s]", String.valueOf(mHtDeliver.size()));
		// A timeout clears all parked rows, not just one; no ack result is written for them here.
		mHtDeliver.clear();
		setStatus(888001);
		return -1;
	}
	else if(!"2005".equals(s_res))
	{
		mLogSys.error("[MV-2002]can't receive SubmitRes. U=[%s] s_res=[%s] err=[%s] T=[%s]", mSession.getId(), s_res, mNet.getErrMsg(), String.valueOf(System.currentTimeMillis() - currentTime));
		setStatus(888001);
		return -1;
	}

	msgkey = mNet.getAckClientMsgKey();
	resCode = mNet.getAckMtResCode();

	// mHtDeliver 검색
	db_data = mHtDeliver.get(msgkey);
	if(db_data == null)
	{
		mLogSys.warn("DeliverAck data don't search MSGKEY=[%s]", msgkey);
		// deliver ack에서 적절한 데이터를 검색하지 못함.
		// 이럴 경우는 무시해야 한다.
		return -2;
	}

	// Removed before the DB updates, so a second reply with the same key gets -2.
	mHtDeliver.remove(msgkey);

	// 재 전송 카운트 삭제.
	mRetryMgr.delete(msgkey);

	String subid = db_data.get(MMSDBField.ID);
	if(subid != null && !subid.equals(""))
		subid = "(" + db_data.get(MMSDBField.ID) + ")";
	else
		subid = "";

    String msg = db_data.get(MMSDBField.MSG);
    if (msg == null) msg = "";
    String text_type = MsgTypeConv.convForInfobank(
		ResourceManager.getSchemaConverter(mModuleName).convertMsgType(db_data.get(MMSDBField.TYPE)), // DB 종류별 코드
		msg.length());

    // The body and attachment list are rebuilt from the stored row to get the attachment count for
    // the status update; a null list counts as 0.
    msg = checkUrlTypeAndMakeMessageAndTextType(db_data.get(MMSDBField.TYPE), msg);

    ArrayList<InfobankAttach> attach_list = makeAttachList(db_data, msg);
    if(attach_list == null) attach_list = new ArrayList<InfobankAttach>();
    // 합치진 전화번호, 메시지 내용, 영상 파일 이름.
	String key_for_dup = db_data.get(KEY_FOR_DUP);
	mRetryMgr.delete(msgkey);

	int n_res = 0;
	if(resCode.equals("1000"))
	{
		// 중복 목록에 추가 메시지 내용, 전화번호 조합으로
		ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);

		n_res = updateResultOnSubmitReq(
		new String[]{String.valueOf(attach_list.size()), msgkey, mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.SUCCESS);

		// Zero rows updated is only logged as a warning; only a negative result sets the error
		// status.
		if(n_res == 0)
		{
			mLogModule.warn("can't update status before sending. K=[%s] DA=[%s]",
			msgkey, db_data.get(MMSDBField.PHONE));
		}

		if(n_res < 0)
		{
			setStatus(888001);
		}
	}
	else if(resCode.equals("1001") || resCode.equals("1002"))
	{
			// The row is marked RETRY, and no final result is written.
			n_res = updateResultOnSubmitReq(
					new String[]{String.valueOf(attach_list.size()), msgkey, mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.RETRY);

		mLogModule.warn("insufficeint count U=[%s] K=[%s] R=[%s]"
			, mSession.getId(),  msgkey, resCode);
		if(n_res < 0)
		{
			setStatus(888001);
		}

		// 잔액 부족 시 잠시 대기한다.
		Util.sleep(5000);
	}
	else
	{
		// Any other code fails the row; the reply code itself is mapped to the stored result code.
		n_res = updateResultOnSubmitReq(
				new String[]{String.valueOf(attach_list.size()), msgkey, mSession.getId(), mSession.getClassId() }, UPDATE_SUBMIT_TYPE.FAIL);

		n_res = updateResult(
			new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, resCode), Timex.toFormat14(), ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL"), msgkey, ""}, UPDATE_RESULT_TYPE.NORMAL);

		if(n_res < 0)
		{
			setStatus(888001);
		}
	}

	mLogModule.info("DAK U=[%s%s] K=[%s] R=[%s] NT=[%s] DBT=[%s]",
		mSession.getId(), subid,
		msgkey, resCode,
		String.valueOf(mNet.getLastUsedTime() - currentTime),
		String.valueOf(mDBLogic.getElapseTime()));

	// Returns the result of the last update made, negative on a DB error.
	return n_res;
	}

	ArrayList<InfobankAttach> makeAttachList(Map<String, String> params, String msg)
	{
		// String.valueOf passes a missing count to Util.atoi as the text "null".
		int file_cnt = Util.atoi(String.valueOf(params.get(MMSDBField.FILE_CNT)));
		if(file_cnt < 0)
		{
			mLogSys.warn("FILE_CNT=[%s] is invalid", file_cnt);
			return null;
		}

		String filename = null;
		String fieldname = null;
		InfobankAttach attch = null;
		ArrayList<InfobankAttach> list = new ArrayList<InfobankAttach>();

		String FIELD_FILE_PREFIX = "FILE_PATH";
		for(int i = 0 ; i < file_cnt ; i++)
		{
			fieldname = FIELD_FILE_PREFIX + (i + 1);
			filename = params.get(fieldname);

			if(filename.toUpperCase().indexOf("HTTP://") > -1) // url이 포함된 경우 이미지를 다운로드 받는다.
			{
				try
				{
					URL url = new URL(filename);
					filename = mImageDownloader.downloadFromUrl(url, params.get(MMSDBField.MSGKEY), i + "");

		    	    // A null name or a negative size means no usable file was saved.
		    	    if(filename == null || Filex.getSize(filename) < 0)
		    	    {
					    mLogModule.error("[MV-3003]can't save URL Image[%s] err=[%s]", filename, mImageDownloader.getErrMsg());
						// 파일 이름으로 만들 수 없는 경우이다.
						return null;
					}
					mLogModule.info("URL Image Downloaded. IMG[%s] FN[%s]" , url , filename);
				}
				catch(Exception e)
				{
				    mLogModule.error("[MV-3003]can't init URL[%s] err=[%s]", filename, e.getMessage() + mImageDownloader.getErrMsg());
					// 파일 이름으로 만들 수 없는 경우이다.
					return null;
				}
			}
			else
			{

				filename = mContentRootDir + filename;

		        if(!Filex.isFile(filename))
		        {
					// 파일 이름으로 만들 수 없는 경우이다.
					mLogSys.warn("invalid file. field=[%s] filename=[%s]", fieldname, filename);
					return null;
				}
			}

			attch = new InfobankAttach();

			// Paths over 20 bytes are sent as "media_<index>.<extension>":
			// "/data/contents/pic01.jpg" (24 bytes) at index 0 becomes "media_0.jpg". Shorter
			// paths are sent as they are, and the full path is kept either way.
			if(filename.getBytes().length > 20)
			{
				attch.setFullFilePath(filename);

				String chagne_filename = "media_" + i + "." + Filex.getExtension(filename);

				mLogModule.info("K=[%s] FN=[%s] CFN=[%s]", params.get(MMSDBField.MSGKEY), filename, chagne_filename);

				attch.setAttachFileName(chagne_filename);
			}
			else
			{
				attch.setFullFilePath(filename);
				attch.setAttachFileName(filename);
			}

			if(attch != null)
			{
				list.add(attch);
			}
		}

		return list;
	}

	/**
	 * Sends a link check. In synchronous mode it waits for "1009" on this thread and returns 0 on
	 * it, or -1 on anything else. Otherwise it returns 0 once sent.
	 */
	@Override
	public int doPingPong()
	{
		boolean b_res = mNet.sendLinkchkReq();
		if(!b_res)
		{
			mLogSys.error("[MV-2002]can't ping. err=[%s]", mNet.getErrMsg());
			return -1;
		}

		mLogModule.info("PING T=[SEND] U=[%s]", mSession.getId());

		if(!mIsAsync)
		{
			String s_res = mNet.waitMessage();
			if("1009".equals(s_res))
			{
				mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
				return 0;
			}
			else
			{
				mLogSys.error("[MV-2002]can't recv pong. s_res=[%s] err=[%s]", s_res, mNet.getErrMsg());
				return -1;
			}
		}
		return 0;
	}


	/**
	 * Reconnect sequence: drop the ack thread reference, clear all parked rows, open the socket
	 * and bind with the session id and password. It then waits for "1003" and requires result
	 * "1000". Each failing step records a reconnection status and returns -1. Success sets the
	 * socket timeout, starts the ack thread in async mode and returns 1.
	 */
	@Override
	public int doAbnormalForPacket()
	{
		if(mDeliverAckThread != null)
			mDeliverAckThread = null;

		// 자료구조 삭제..
		mHtDeliver.clear();

		if(!mNet.makeSocket())
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			mLogSys.error("[SV-2001]can't make socket. err=[%s]", mNet.getErrMsg());
			return -1;
		}

		boolean b_res = mNet.sendBindReq(mSession.getId(), mSession.getNPwd(), "1001");

		if(!b_res)
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[SV-2001]can't bind to Infobank MMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
			return -1;
		}

		String s_res = mNet.waitMessage();
		if(!s_res.equals("1003"))
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[SV-2001]can't connect to Infobank MMS Server with=[%s]. err=[%s]",
			mSession, "no bind ack. res=[" + s_res + "] err=[" + mNet.getErrMsg() + "]");
			return -1;
		}
		String resCode= mNet.getAckMtResCode();
		if (!resCode.equals("1000") )
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
			mLogSys.error("[SV-2001]can't auth to Infobank MMS Server with=[%s]. code=[%s] desc=[%s]",
			mSession, resCode, InfobankCode.getAuthResCodeDesc(resCode));
			return -1;
		}
		// The socket timeout is applied only after the bind exchange.
		mNet.setSoTimeOut(mSocketTimeout);

		if(mIsAsync)
		{
			startDeliverAckThread();
		}

		mLogSys.info(getName() + "=[%s] is connected to LGU+ MMS Server", mSession);

		return 1;
	}



	/**
	  * 문자열을 len 바이트 길이만큼 자르는 함수.
	  * 2바이트 문자의 중간에서 잘리지 않도록 한다.
	  */
  public static String cutString(String str, int len)
  {
    byte[] by = str.getBytes();
    int count = 0;

    // A len of 0 or less, or a string already within len bytes, is returned unchanged.
    if(len <= 0) return str;
    if(by.length <= len ) return str;
    
    // Counts high-bit bytes in the first len bytes; if the last kept byte has the high bit and the
    // count is odd, the cut moves back one byte. Example, where such a character takes two bytes:
    // "a" plus one such character is 3 bytes. With len 2, one high byte is counted, so len drops
    // to 1 and "a" is returned.
    for(int i=0;i<len &&  i < by.length; i++)
    {
        if( (by[i]& 0x80 ) ==  0x80 ) count++;
    }
    if ( ( by[len-1] & 0x80 ) == 0x80  &&  count % 2 == 1 )
    {
        len--;
    }
    return new String(by, 0, len);
  }	
}
