/*
 * Takes queued message rows handed in as maps, checks them, and submits each one to a remote
 * messaging server over a YPacket socket, then matches the server's reply to the pending row to
 * record the outcome. doAbnormalForPacket opens and authenticates the socket, doPreparation loads
 * the URL template, content root and retry limit, doNormalService checks and sends one row, and
 * checkDeliverAck reads one reply. Between send and reply each row waits in mHtDeliver, keyed by
 * its message key. The duplicate checker, retry manager and status value are shared with the base
 * class and other components. In synchronous mode doNormalService reads the reply itself right
 * after sending; in async mode doAbnormalForPacket starts a deliver-ack thread instead.
 */
package priralio.js.module.mms;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.api.lgu.ImageDownloader;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.MMSDBField;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.resource.retry.RetryMgr;
import priralio.common.util.MsgTypeConv;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.js.common.protocol.inner.LMC;

import yoyozo.net.packet.YPacket;
import yoyozo.net.packet.YPacketFileListMaker;
import yoyozo.util.Filex;
import yoyozo.util.SpeedGun;
import yoyozo.util.Time;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * MMS 전송(Sender) 객체
 */
public class MMSSender extends Sender
{
	/**
	 * makeAttachList puts this in front of every local attachment path, so doPreparation adds a
	 * trailing separator when it is non-empty, e.g. "/data/mms" becomes "/data/mms/".
	 */
	String mContentRootDir = null;							// 파일 첨부 시 Contents file root path
	SpeedGun mSpeedGun = new SpeedGun();
	
	/**
	 * Anchor tag whose ${URL} placeholder checkUrlTypeAndMakeMessageAndTextType replaces with the
	 * link taken from the start of a URL-type message.
	 */
	String mUrlMessage = null;								// URL 메세지 생성을 위한 String
	RetryMgr mRetryMgr = null;
	ImageDownloader mImageDownloader = null;
	
	/**
	 * Compared with RetryMgr's count for a key before each submit; doPreparation raises any
	 * configured value below 1 to 1.
	 */
	int mRetryMaxCount = 1;														// 전송 실패시 MMS 서버로 재전송을 하는 회수
	/**
	 * One connection carries submits, pings, authentication and reply reads; it is only opened by
	 * makeSocket in doAbnormalForPacket.
	 */
	YPacket mNet = null;
	SendSpeedCounter artCounter = SendSpeedCounter.getInstance();
	
	public MMSSender(SessionBean session, int module_type)
	{
		super(session, module_type);

		// Socket Related Info
		this.mNet = new YPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		this.mNet.setWriteBufferSize(1024*1024);

		this.mImageDownloader = new ImageDownloader();
		// Retry counts are looked up by module name and table sequence, so they survive across
		// calls to doNormalService for the same key.
		this.mRetryMgr = ResourceManager.getRetryMgr(this.mModuleName, mSession.getTableSeq());
		this.setStatus(888006);
	}

	/**
	 * 마지막 socket 사용 시간을 리턴한다.
	 * @return lastUsedTime
	 */
	@Override
	public long getLastUsedTime()
	{
		return this.mNet.getLastUsedTime();
	}
	
	@Override
	public boolean isConnected()
	{
		return this.mNet.isConnected();
	}
	
	@Override
	public void close()
	{
		this.mNet.close();
	}

	/**
	 * 따로 전처리를 하지 않는다.
	 */
	@Override
	public int preparation()
	{
		return 0;
	}

	@Override
	public void doPreparation()
	{
		super.doPreparation();

		mUrlMessage = "<A HREF=\"${URL}\" ACCESSKEY=\"1\">[확인:연결하기]</A>";
		if(mUrlMessage == null ||  mUrlMessage.length() < 1)
		{
			mLogSys.error("[JMM-3002]mms.url.tag is invalid.");
			this.setStatus(888002);
			return;
		}
		
		// An empty path skips both the directory check and the separator append, so attachment
		// paths are then used exactly as stored.
		mContentRootDir = ConfigInfo.MMS_FILE_PATH;
		if(mContentRootDir.length()>0 && !Filex.isDirectory(mContentRootDir))
		{
			mLogSys.error("[JMM-3001]mms.file.path=[%s] is invalid directory.", mContentRootDir);
			this.setStatus(888002);
			return;
		}

		if(!mContentRootDir.endsWith("/") && !mContentRootDir.endsWith("\\") && mContentRootDir.length()>0)
		{
			mContentRootDir = mContentRootDir + File.separator;
		}
		
		// A configured value of 0 or less still allows sends until the count exceeds 1.
		this.mRetryMaxCount = ConfigInfo.MMS_RETRY_COUNT;
		if(mRetryMaxCount < 1) mRetryMaxCount = 1;

		this.setStatus(888001);
	}

	String checkUrlTypeAndMakeMessageAndTextType(String text_type_in_db, String msg)
	{
		// 일반 문자
		if(!"1".equals(text_type_in_db))
		{
			return msg;
		}
		
		int pos = msg.indexOf(" ");
		// A URL-type message with no space has no body to split off and is sent as is, without the
		// link tag.
		if(pos < 0) return msg;
		
		String url = msg.substring(0, pos);
		String message = msg.substring(pos+1);

		// A body that already contains "<br>" in any case is treated as HTML and not escaped. "&"
		// must be replaced first, or the "&lt;" and "&gt;" entities made just after would be
		// escaped a second time.
		if(message.toLowerCase().indexOf("<br>") < 0)
		{
			message = message.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
			message = message.replaceAll("\"", "&quot;");
			message = message.replaceAll("  ", "&nbsp;&nbsp;");
			// "\r\n" is reduced to "\n" first so that a Windows line break yields one <BR>, not
			// two.
			message = message.replaceAll("\r\n", "\n").replaceAll("\n", "<BR>");
		}

		msg = message + "<BR>" + this.mUrlMessage.replaceAll("\\$\\{URL\\}", url);
		
		return msg;
	}
	
	/*
	 * data[] : 0-MSGKEY, 1-PHONE, 2-REQDATE, 3-MSG, 4-TYPE, 5-ID, 6-CALLBACK
	 */
	@Override
	public void doNormalService(Map<String, String> db_data)
	{
		int n_res = 0;
		// Every result written by this class uses the telco code converted from "NUL".
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		String[] data = null;

		// String.valueOf turns a missing MSGKEY into the text "null", which the key check further
		// down catches; data[3] may still be replaced by file text below.
		data = new String[]{
				String.valueOf(db_data.get(MMSDBField.MSGKEY)),
				db_data.get(MMSDBField.PHONE),
				db_data.get(MMSDBField.REQDATE),
				db_data.get(MMSDBField.MSG),
				db_data.get(MMSDBField.TYPE),
				db_data.get(MMSDBField.ID),
				db_data.get(MMSDBField.CALLBACK)
				};
		//파일 형태로 적재를 지원함
		if(ConfigInfo.IS_MMS_USE_TEXTFILE)
		{
			// MSG_FILE is tried as a full path first, then relative to MMS_TEXTFILE_PATH; if
			// neither is a file, the MSG column stays in data[3].
			String file = db_data.get(MMSDBField.MSG_FILE);
			if(file!= null && Filex.isFile(file))
			{
				data[3] = Filex.getText(file);
			}
			else
			{
				file = ConfigInfo.MMS_TEXTFILE_PATH + File.separatorChar + db_data.get(MMSDBField.MSG_FILE);
				if(file!= null && Filex.isFile(file))
				{
					data[3] = Filex.getText(file);
				}
			}
		}
		
		// Submit Timeout Check
		if(this.isSubmitTimeout(data[2]))
		{
			mLogModule.warn("old req time. K=[%s] RT=[%s]",  data[0], data[2]);
			n_res = this.updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = this.updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9011"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0)	this.setStatus(888001);

			return;
		}

		// MsgTypeConv.conv is given the text length and both later length checks read data[3], so
		// null is replaced with an empty string before them.
		if(data[3] == null) data[3] = "";
		String text_type = MsgTypeConv.conv(ResourceManager.getSchemaConverter(this.mModuleName).convertMsgType(data[4]), data[3].length());
		if(text_type == null)
		{
			mLogModule.warn("invalid msg type. K=[%s] DA=[%s] T=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), data[4]);
			n_res = this.updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = this.updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9008"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0)	this.setStatus(888001);

			return;
		}
		
		//MMS는 URL TYPE에 따라 다르게 메세지가 들어감 
		data[3] = this.checkUrlTypeAndMakeMessageAndTextType(data[4], data[3]);
		
		// Check Phone Number
		String receiver = Util.getNumbers(db_data.get(MMSDBField.PHONE));
		if(receiver == null || receiver.length() == 0)
		{
			mLogModule.warn("invalid phone number K=[%s] DA=[%s]",  data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = this.updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = this.updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9002"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0) this.setStatus(888001);

			return;
		}

		//MMS Contents 지원
		YPacketFileListMaker list_maker = this.makeAttachList(db_data, data[3]);
		if(list_maker == null)
		{
			mLogModule.warn("invalid attach file K=[%s] DA=[%s]",  data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = this.updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = this.updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9007"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0)	this.setStatus(888001);

			return;
		}

		int list_maker_size = list_maker.getFileInfoList().size();

		// 내부용 텍스트 파일도 루프에 포함되므로 - 1 을 처리한다.
		if(data[3] != null && data[3].trim().length() > 0) list_maker_size--;

		if(list_maker_size < 0) list_maker_size = 0;
		if(list_maker_size == 0 && (data[3] == null || data[3].trim().length() == 0))
		{
			mLogModule.warn("message is null K=[%s] DA=[%s]",  data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = this.updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = this.updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "2000"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0) this.setStatus(888001);

			return;
		}
	
		// key 값이 null 인 경우 처리
		if("null".equals(data[0]))
		{
			mLogModule.warn("key is null K=[%s] DA=[%s]",  data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = this.updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "2000"), Timex.toFormat14(), telco, null, ""}, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		// Check Dup 
		String key_for_dup = data[1] + data[3];			
		if(ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).containsKey(key_for_dup))
		{
			mLogModule.debug("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]", data[0], key_for_dup);

			// AgentInfo 처리
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO)
			{
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", ""+System.currentTimeMillis());
				mTotalQueMMS.push(srData);
			}
			
			n_res = this.updateResultOnSubmitReq(new String[]{list_maker_size+"", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = this.updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9009"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		//스팸필터 체크
		if(ConfigInfo.IS_MMS_SPAM_FILTER && gSpamList.containsKey(receiver))
		{
			mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));

			// AgentInfo 처리
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO)
			{
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", ""+System.currentTimeMillis());
				mTotalQueMMS.push(srData);
			}
			
			n_res = this.updateResultOnSubmitReq(new String[]{list_maker_size+"", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = this.updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9003"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		//PCB Filter체크
		String sender = Util.getNumbers(data[6]);
		if(ConfigInfo.IS_MMS_PCB_FILTER && !gPcbList.containsKey(sender))
		{
			mLogModule.warn("can't send. not registered callback number. K=[%s] C=[%s]", data[0], sender);

			// AgentInfo 처리
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO)
			{
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", ""+System.currentTimeMillis());
				mTotalQueMMS.push(srData);
			}
			
			n_res = this.updateResultOnSubmitReq(new String[]{list_maker_size+"", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = this.updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9012"), Timex.toFormat14(), telco, data[0]}, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		// Check Retry Fail
		if(mRetryMgr.getSendCount(data[0]) > mRetryMaxCount)
		{
			mLogModule.warn("exceed retry count. K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
			n_res = this.updateResultOnSubmitReq(new String[]{list_maker_size+"", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = this.updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9010"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0)	this.setStatus(888001);
			else mRetryMgr.delete(data[0]);
			
			return;
		}
		
		// Send to Real Agent
		if(data[3].getBytes().length > 2000) text_type = "e";
		
		String rsubject = Util.rtrim(db_data.get(MMSDBField.SUBJECT));
		String rmsg = Util.rtrim(text_type.equals("e")?"":data[3]);
		int rmsg_len = rmsg.length();
		String file_cnt = String.valueOf(db_data.get(MMSDBField.FILE_CNT));

		HashMap<String, String> net_data = new HashMap<String, String>();
		net_data.put(LMC.RS_CLI_KEY, data[0]);
		net_data.put(LMC.RS_MSG_TYPE, "1");
		net_data.put(LMC.RS_TXT_TYPE, text_type);
		net_data.put(LMC.RS_SUB_ID, data[5]);
		net_data.put(LMC.RS_SUBJECT, rsubject);
		net_data.put(LMC.RS_ORGADDR, data[6]);
		net_data.put(LMC.RS_DSTADDR, receiver);
		net_data.put(LMC.RS_CALLBACK, data[6]);
		net_data.put(LMC.RS_FILE_CNT, file_cnt);

		// FILE_CNT above 0 selects "MMS", otherwise "LMS". TYPE "3" keeps the first letter, giving
		// "PUSHM" or "PUSHL".
		String svc_type = (Util.atoi(file_cnt) > 0) ? "MMS" : "LMS";

		// PushMMS, PushLMS
		if("3".equals(data[4]))
		{
			svc_type = "PUSH" + svc_type.substring(0, 1);
		}
		
		net_data.put(LMC.RS_SVC_TYPE, svc_type);	

		// Submit Put	
		mLastDeliverPutTime = System.currentTimeMillis();
		mHtDeliver.put(data[0], db_data);
		long current_time = System.currentTimeMillis();
		// Sends the packet with message code 2030, carrying the header map and the attachment
		// list.
		n_res = this.mNet.Send("2030", net_data, list_maker);
		if(ConfigInfo.IS_AGENT_USE_AGENTINFO)
		{
			long nt = System.currentTimeMillis()-current_time;
			if(nt<0) nt = 0;
			artCounter.countNT_MMS("socketSendNT", String.format("%d",nt));
		}
		
		// A failed send leaves the row unmarked in the database and bumps its retry count, so a
		// later pass can pick it up and be checked against mRetryMaxCount.
		if(n_res < 0)
		{
			mHtDeliver.remove(data[0]);
			mLogSys.error("[JMM-2002]can't SubmitReq. err=[%s] T=[%s]", this.mNet.getErrMsg(), (System.currentTimeMillis()-current_time));
			mRetryMgr.add(data[0]);
			this.setStatus(888001);
			return;
		}
		
		// Update Q 
		n_res = this.updateResultOnSubmitReq(new String[]{list_maker_size+"", data[0], mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.BEFORE);
		if(n_res < 0)	mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]", "update_on_submitres_to_before", data[0], this.mDBLogic.getErrMsg());

		// Set Dup Info.
		if(this.mDupMaxCount > 0)
		{
			mLinkedList.add(String.valueOf(db_data.get(this.mDBLogic.pkName)));
		}
		
		// Logging
		String subid = (data[5] != null && !"".equals(data[5])) ? "("+data[5]+")" : ""; 
		mLogModule.info("DLV U=[%s%s] K=[%s] DA=[%s] T=[%s]", mSession.getId(), subid, data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),(mNet.getLastUsedTime()-current_time));

		// AgentInfo 처리
		if(ConfigInfo.IS_AGENT_USE_AGENTINFO)
		{
			HashMap<String, String> srData = new HashMap<String, String>();
			srData.put("TRNUM", data[0]);
			srData.put("CURRTIME", ""+System.currentTimeMillis());
			mTotalQueMMS.push(srData);
		}
		
		// If Sync Mode, Receive Ack.
		if(!this.mIsAsync) 
		{
			if(this.checkDeliverAck() < 0) 
			{
				mLogSys.warn("checkDeliverAck return error");
			}
		}
	}

	/**
	 * Reads one reply from the socket. A 2021 reply returns 100, a read timeout returns 0 and
	 * drops all pending rows, an unexpected code returns -1, and an unknown key returns -2.
	 * Otherwise it returns the server result code after updating the row.
	 */
	@Override
	public int checkDeliverAck()
	{
		long current_time = System.currentTimeMillis();

		// Recv Ack
		String s_res = this.mNet.waitMessage();
		if("2021".equals(s_res))
		{
			int result = LMC.convertResultToPast(mModuleType, ""+mNet.getInt(LMC.RS_RSLT));
			if(result == 0) mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
			else mLogModule.info("PONG T=[SEND] U=[%s] R=[%s] D=[%s]", mSession.getId(), result,  mNet.getString(LMC.RS_DESC));

			return 100;
		}
		else if("SSERR_NODATA".equals(s_res))
		{
			mLogModule.error("[JMM-2004]Socket Timeout. Remove DLV Data  C=[%s]", String.valueOf(mHtDeliver.size()));
			// A timeout discards every pending row, not just one; those rows remain BEFORE in the
			// database.
			mHtDeliver.clear();
			return 0;
		}
		else if(!"2031".equals(s_res))
		{
			mLogSys.error("[JMM-2100]can't receive SubmitRes. U=[%s] s_res=[%s] err=[%s] T=[%s]", mSession.getId(), s_res, this.mNet.getErrMsg(), String.valueOf(System.currentTimeMillis()-current_time));
			this.setStatus(888001);
			return -1;
		}

		// From here s_res is "2031", the reply the log above calls SubmitRes; RS_CLI_KEY echoes
		// the key sent as RS_CLI_KEY in doNormalService.
		int n_code = mNet.getInt(LMC.RS_RSLT);
		String code = n_code + "";
		String cli_key = mNet.getString(LMC.RS_CLI_KEY);

		// 일치하는 DLV 데이터 없음
		Map<String, String> db_data = mHtDeliver.get(cli_key);
		if(db_data == null)
		{
			mLogSys.warn("DeliverAck data don't search MSGKEY=[%s]", cli_key);
			return -2;
		}

		// Check Retry
		mRetryMgr.delete(cli_key);
		
		String subid = (db_data.get(MMSDBField.ID) != null && !"".equals(db_data.get(MMSDBField.ID))) ? "(" + db_data.get(MMSDBField.ID) + ")" : "";
		
		// Update Result
		String telco = ResourceManager.getSchemaConverter(this.mModuleName).convertTelcoType("NUL");
		// The body is rebuilt the same way doNormalService built it, so the duplicate key and
		// attachment count match what was sent.
		String msg =  db_data.get(MMSDBField.MSG);
		//파일 형태로 적재를 지원함
		if(ConfigInfo.IS_MMS_USE_TEXTFILE)
		{
			String file = db_data.get(MMSDBField.MSG_FILE);
			if(file != null && Filex.isFile(file))
			{
				msg = Filex.getText(file);
			}
			else
			{
				file = ConfigInfo.MMS_TEXTFILE_PATH + File.separatorChar + db_data.get(MMSDBField.MSG_FILE);
				if(Filex.isFile(file))
				{
					msg = Filex.getText(file);
				}
			}
		}
		if(msg == null) msg = "";
		
		msg = this.checkUrlTypeAndMakeMessageAndTextType(db_data.get(MMSDBField.TYPE), msg);

		// Get Data for Dup Check
		String key_for_dup = db_data.get(MMSDBField.PHONE) + msg;
		// Used only to count attachments; calling it here repeats the file checks and any URL
		// downloads. A null result counts as 0.
		YPacketFileListMaker list_maker = this.makeAttachList(db_data, msg);

		int list_maker_size = (list_maker == null) ? 0 : list_maker.getFileInfoList().size();
		
		// 내부용 텍스트 파일도 루프에 포함되므로 - 1 을 처리한다.
		if(msg != null && msg.trim().length() > 0) list_maker_size--;
		if(list_maker_size < 0) list_maker_size = 0;

		mLogModule.info("DAK U=[%s%s] K=[%s] DA=[%s] R=[%s] C=[%s] T=[%s]", 
				mSession.getId(), 
				subid, 
				cli_key, 
				RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data.get(MMSDBField.PHONE)), 
				code, 
				mNet.getString(LMC.RS_REMAIN_CNT),
				String.valueOf(mNet.getLastUsedTime()-current_time));
		
		// Result Code Check
		int n_res = -1;
		switch(n_code)
		{
		// Only codes 1000 and 5201 register the duplicate key; an update returning 0 is logged but
		// does not change status.
		case 1000:
		case 5201:
			ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);
			n_res = this.updateResultOnSubmitReq(new String[]{list_maker_size+"", cli_key, mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.SUCCESS);
			if(n_res == 0) mLogModule.warn("can't update status after sending. U[%s] K=[%s]", mSession.getId(), cli_key);
			if(n_res < 0) this.setStatus(888001);

			break;
		// RETRY leaves the row to be resent later. The 5-second sleep blocks whichever thread is
		// reading replies.
		case 4900: //건수 부족 코드
			// RETRY 처리 후 5초 대기
			n_res = this.updateResultOnSubmitReq(new String[]{list_maker_size+"", cli_key, mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.RETRY);			
			mLogModule.warn("insufficeint count U=[%s%s] K=[%s] R=[%s] C=[%s]", mSession.getId(), subid, cli_key, code, mNet.getString(LMC.RS_REMAIN_CNT));
			if(n_res < 0) this.setStatus(888001);
			
			Util.sleep(5000);
			break;

		// Any other code is passed through the code mapper with mClassId and written as the row's
		// final result.
		default:
			n_res = this.updateResultOnSubmitReq(new String[]{list_maker_size+"", cli_key, mSession.getId(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = this.updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code), Timex.toFormat14(), telco, cli_key, ""}, UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0) this.setStatus(888001);
			break;
		}

		// Removed on every path that reaches the switch, so each key is handled once.
		mHtDeliver.remove(cli_key);
		return n_code;
	}

	/**
	 * Returns null when FILE_CNT is negative or any attachment cannot be found or downloaded, so
	 * one bad file rejects the whole row.
	 */
	YPacketFileListMaker makeAttachList(Map<String, String> params, String msg)
	{
		YPacketFileListMaker list_maker = new YPacketFileListMaker();

		// 메시지 본문은 텍스트 파일로 첨부한다.
		if(msg != null && msg.trim().length() > 0)
		{
			list_maker.addText(msg, "msg.txt", "text/plain");
		}

		// Attachments are read from FILE_PATH1 to FILE_PATHn, one field per index, where n is
		// FILE_CNT.
		int file_cnt = Util.atoi(String.valueOf(params.get(MMSDBField.FILE_CNT)));
		if(file_cnt < 0)
		{
			mLogSys.warn("FILE_CNT=[%s] is invalid", file_cnt);
			return null;
		}

		String filepath = null;
		String fieldname = null;
		for(int i=0; i<file_cnt; i++)
		{
			fieldname = "FILE_PATH" + String.valueOf(i+1);

			// filename check
			filepath = params.get(fieldname);
			
			//파일 URL 처리
			if(filepath.toUpperCase().indexOf("HTTP://") > -1)
			{
				try
				{
					URL url = new URL(filepath);					
					// The download is named from the row's RS_CLI_KEY value and the zero-based
					// file index, which the StringBuilder turns into a string.
					filepath = this.mImageDownloader.downloadFromUrl(url, params.get(LMC.RS_CLI_KEY), new StringBuilder(String.valueOf(i)).toString());

					if(filepath== null || Filex.getSize(filepath) < 0)
					{
						mLogModule.error("[JMM-3003]can't save URL Image[%s] err=[%s]", filepath, this.mImageDownloader.getErrMsg()); 
						return null;
					}
					else
					{
						mLogModule.info("URL Image Downloaded. IMG[%s] FN[%s]", url, filepath);
					}
					
				}
				catch (Exception e)
				{
					mLogModule.error("[JMM-3003]can't init URL[%s] err=[%s]", filepath, (e.getMessage() + this.mImageDownloader.getErrMsg()));
					return null;
				}
			}
			else
			{
				// Local paths are resolved under mContentRootDir; an empty root leaves the stored
				// path unchanged.
				filepath = this.mContentRootDir + filepath;

				if(!Filex.isFile(filepath))
				{
					mLogSys.warn("invalid file. field=[%s] filename=[%s]", fieldname, filepath);
					return null;
				}
			}

			File file = null;
			if(filepath != null)
			{
				file = new File(filepath);

				String fileName = file.getName();
				String fileType = "jpeg/image";
				list_maker.addFile(filepath, fileName, fileType);
			}
		}

		return list_maker;
	}	

	/**
	 * Sends a 2020 packet with a count and the current yyyyMMddHHmmss time. Only in sync mode does
	 * it wait for the 2021 reply, returning 0 on that reply and -1 on a send failure or any other
	 * reply.
	 */
	@Override
	public int doPingPong()
	{
		// Send Ping
		HashMap<String, String> net_data = new HashMap<String, String>();
		net_data.put(LMC.RS_NUM, "1");
		net_data.put(LMC.RS_TIME, new Time("yyyyMMddHHmmss").toFormat());

		long current_time = System.currentTimeMillis();
		if(this.mNet.Send("2020", net_data) < 0)
		{
			mLogModule.error("[JMM-2002]can't ping. err=[%s]", this.mNet.getErrMsg());
			return -1;
		}
		if(ConfigInfo.IS_AGENT_USE_AGENTINFO)
		{
			long nt = System.currentTimeMillis()-current_time;
			if(nt<0) nt = 0;
			artCounter.countNT_MMS("socketSendNT", String.format("%d",nt));
		}
		mLogModule.info("PING T=[SEND] U=[%s]", mSession.getId());

		// Wait Message
		if(!mIsAsync)
		{
			// Recv Ack
			String s_res = this.mNet.waitMessage();
			if("2021".equals(s_res))
			{
				int result = LMC.convertResultToPast(mModuleType, ""+mNet.getInt(LMC.RS_RSLT));
				if(result == 1000) mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
				else mLogModule.info("PONG T=[SEND] U=[%s] R=[%s] D=[%s]", mSession.getId(), result,  mNet.getString(LMC.RS_DESC));
				
				return 0;
			}
			else
			{
				mLogSys.error("[JMM-2002]can't recv pong. s_res=[%s] err=[%s]", s_res, this.mNet.getErrMsg());
				return -1;
			}
		}

		return 0;
	}

	/**
	 * Reconnects: drops pending rows, opens the socket and sends a 2010 login with id, password,
	 * SEND session and MMS service. It returns 1 on success, -1 if the socket or send fails, -2
	 * without a 2011 reply, and -30 for a result other than "1000".
	 */
	@Override
	public int doAbnormalForPacket()
	{
		// Stop Deliver ACK Thread
		if(mDeliverAckThread != null)
		{
			mDeliverAckThread = null;
		}
		// Rows waiting for a reply on the old connection can no longer be matched, so they are
		// dropped.
		this.mHtDeliver.clear();

		if(!mNet.makeSocket())
		{
			// Each failure records its own reconnection status string before returning.
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			mLogSys.error("[JMM-2001]can't make socket. err=[%s]", this.mNet.getErrMsg());
			return -1;
		}
	
		// Auth
		HashMap<String, String> net_data = new HashMap<String, String>();
		net_data.put(LMC.COM_ID, mSession.getId());
		net_data.put(LMC.COM_PW, mSession.getNPwd());
		net_data.put("SESSION_TYPE", "SEND");	
		net_data.put("SERVICE_TYPE", "MMS");
		net_data.put("CLIENT_INFO", ConfigInfo.APP_INFO);
		
		
		long current_time = System.currentTimeMillis();
		if(this.mNet.Send("2010", net_data) < 0)
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[JMM-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", mSession, this.mNet.getErrMsg());
			return -1;
		}
		if(ConfigInfo.IS_AGENT_USE_AGENTINFO)
		{
			long nt = System.currentTimeMillis()-current_time;
			if(nt<0) nt = 0;
			artCounter.countNT_MMS("socketSendNT", String.format("%d",nt));
		}
		
		String s_res = this.mNet.waitMessage();
		if(!"2011".equals(s_res))
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			mLogSys.error("[JMM-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", 
					mSession,
					"no bind response. res=[" + s_res + "] err=[" + this.mNet.getErrMsg() + "]");
			return -2;
		}

		String code = mNet.getString(LMC.RS_RSLT);
		if(!code.equals("1000"))
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
			mLogSys.error("[JMM-2001]can't auth to LGU+ MMS Server with=[%s]. code=[%s] desc=[%s]", 
					mSession,
					code,
					mNet.getString(LMC.RS_DESC));
			return -30;
		}

		// Set Socket Timeout
		this.mNet.setSoTimeOut(mSocketTimeout);

		// Start Thread for Async.
		if(this.mIsAsync) this.startDeliverAckThread();

		mLogSys.info(this.getName() + "=[%s] is connected to LGU+ MMS Server", mSession);
		return 1;
	}
}
