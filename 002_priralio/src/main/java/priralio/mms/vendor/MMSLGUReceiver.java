/*
 * Receives delivery reports and incoming MMS (MO) messages from an LGU+ MMS server over one socket
 * session held in mNet, stores them in the database and answers each one. The constructor builds
 * the packet channel, picks the MO file root and can set up the file encryptor.
 * doAbnormalForPacket then connects and binds, either in plain mode or with a decrypted session
 * key. After that, each doNormal call waits for one message and dispatches on the one-letter type
 * from waitMessage, sending reports to doNormalReport and MO messages to doNormalMO. Field reads
 * on mNet always refer to the message most recently returned by waitMessage.
 */
package priralio.mms.vendor;

import com.priralio.security.LGUSecurity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.MMSDBField;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.common.util.SessionEncrypt;
import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;
import priralio.mms.api.element.Attach;

import yoyozo.html.elements.Node;
import yoyozo.html.elements.TextNode;
import yoyozo.html.lexer.Lexer;
import yoyozo.mime.MimeMap;
import yoyozo.util.Base64;
import yoyozo.util.Filex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class MMSLGUReceiver extends Receiver {

	
	/**
	 * Root directory for saved MO attachment files, filled in by the constructor from
	 * configuration or a default under HOME_DIR.
	 */
	String mMoFileRoot = "" ;
	SendSpeedCounter artCounter = SendSpeedCounter.getInstance();
	LGUMMSPacket mNet = null;
	SessionEncrypt mSessionEncrypt = new SessionEncrypt();
	/**
	 * Receives the key decrypted during the secure bind; the initial 32-byte array is replaced at
	 * that point.
	 */
	byte [] mSessionKey = new byte[32];
	/**
	 * Encryptor for MO attachment files, created only when IS_AGENT_USE_MMSMO is set; doNormalMO
	 * calls it when IS_MMSMO_FILE_ENCRYPTION is on.
	 */
	LGUSecurity security;
	
	public MMSLGUReceiver(SessionBean session, int module_type)
	{
		super(session,module_type);
		mClassId = "LGU";	
		// The channel is only constructed here with the session host and port; doAbnormalForPacket
		// opens the socket.
		mNet  = new LGUMMSPacket(mSession.getIp(),Util.atoi(mSession.getPort()));
		// An empty MMSMO_FILE_PATH falls back to HOME_DIR/mmsmofile.
		if(ConfigInfo.MMSMO_FILE_PATH.length() == 0)
			mMoFileRoot = ConfigInfo.HOME_DIR+File.separator+"mmsmofile";
		else
			mMoFileRoot = ConfigInfo.MMSMO_FILE_PATH;
		
		if(ConfigInfo.IS_AGENT_USE_MMSMO)
		{
			try {

				security = new LGUSecurity();
				// A failed or throwing initialize returns from the constructor early, so
				// setStatus(888006) below is skipped.
				if(!security.initialize(ConfigInfo.MMSMO_SECURITY_CONFIG)) {
					mLogSys.error("security initialize fail. E=[%s]", security.getErrMsg());
					return;
				}
			}
			catch(Exception e)
			{
			 mLogSys.error("security initialize fail. E=[%s]",e);
			 return;
			}
		}
		setStatus(888006);
	}	
	
	@Override
	public void close() {
		mNet.close();
	}
	@Override
	public long getLastUsedTime()
	{
		return mNet.getLastUsedTime();
	}
	@Override
	public int preparation() {
		return 0;
	}

	@Override
	public void doNormal() {
		// The one-second read timeout makes an idle wait come back as ERROR_TIMEOUT, which drives
		// the keep-alive branch below; doAbnormalForPacket leaves the timeout at 10 seconds, so it
		// is reset on every call.
		mNet.setSoTimeOut(1000);
		String s_res = mNet.waitMessage();
		// Lowercase e and uppercase E are both reports; the case only decides the form of the
		// reply in doNormalReport, while g and G are handled alike.
		if("e".equals(s_res) || "E".equals(s_res)) {
			doNormalReport(s_res);
		}
		else if("j".equals(s_res)) {
			mLogModule.info("PONG T=[RECV] U=[%s]",mSession.getId());
		}
		else if("g".equals(s_res) || "G".equals(s_res)) {					
			doNormalMO();		// mms mo
		}
		else if("ERROR_TIMEOUT".equals(s_res)) {
		
			// On an idle tick the DB connection is checked only after more than 5000 ms without DB
			// activity; a failed check sets status 888001.
			if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 5000)
			{
				if(!mDBLogic.checkConnection())
				{
					mLogSys.error("[MV-1001]can't check db connection. err=[%s]",mDBLogic.getErrMsg());
					setStatus(888001);
				}
			}
				

			
			// A ping goes out once the socket has been idle within 2000 ms of mSocketTimeout; for
			// example, with mSocketTimeout at 30000, any idle time above 28000 ms sends one.
			if(System.currentTimeMillis() - mNet.getLastUsedTime() > mSocketTimeout-2000) {

				mNet.Ping("0");
				mLogModule.info("PING T=[RECV] U=[%s]",mSession.getId());
			}
		}
		else {
			// Every other result, including read errors, is treated as a lost session and sets
			// status 888001.
			mLogSys.info("CLOSE D=[%s] TYPE=[%s] ERR=[%s]",mSession,s_res,mNet.getErrMsg());
			setStatus(888001);
		}
	}

	@Override
	public int doAbnormalForPacket() {
		// Returns 1 when bound, -1 on send, socket or key failures, -2 when the expected reply
		// type does not arrive, -30 when the server code is not "0", or the negative value from
		// setSessionKey; each failure also records a reconnection status string.
		if(!mNet.makeSocket()) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			mLogSys.error("[MV-2001]can't make socket. err=[%s]", mNet.getErrMsg());			
			return -1;
		}


		// The secure path runs ServiceReq, waits for J, hashes the password with J's Code, sends
		// BindReq, waits for B and then loads the session key; the reply types are uppercase here
		// and lowercase b in plain mode.
		if(ConfigInfo.MMS_SECURE_AUTH > 0)
		{
			if(!mNet.ServiceReq()) 
			{
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");
				mLogSys.error("[MV-2001]can't auth to LGU+ MMS Server with=[%s]. err=[%s]",mSession, mNet.getErrMsg());

				return -1;
				
			}
			String s_res = mNet.waitMessage();
			
			if(!"J".equals(s_res)) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[MV-2001]can't auth to LGU+ MMS Server with=[%s]. err=[%s]",mSession, "no service ack. res=["+s_res+"] err=["+mNet.getErrMsg()+"]");
				
				return -2;
			}
			
			
			// The integer Code from the J reply is combined with the auth level and the session
			// password, so the hash differs per connection.
			String hashPwd = mSessionEncrypt.getPwd(ConfigInfo.MMS_SECURE_AUTH,mNet.getInt(LGUMMSField.Code),mSession.getNPwd());
			
			long current_time = System.currentTimeMillis();

			if(!mNet.BindReq("R",mSession.getId(),hashPwd,ConfigInfo.MMS_SECURE_AUTH+"",ConfigInfo.BIND_ENCRYPTION_TYPE+"",ConfigInfo.APP_INFO)) {

				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]",mSession, mNet.getErrMsg());

				return -1;
			}

			if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				// Bind send time in milliseconds, clamped to 0 if the clock stepped backwards.
				long nt = System.currentTimeMillis() - current_time;
				if(nt < 0)
					nt = 0;
				artCounter.countNT_MMS("socketSendNT", String.format("%d", nt));
			}

			s_res = mNet.waitMessage();
			if(!"B".equals(s_res)) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]",mSession, "no bind response. res=["+s_res+"] err=["+mNet.getErrMsg()+"]");
								
				return -2;
			}

			String code = mNet.getString(LGUMMSField.Code);
			if(!"0".equals(code)) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
				mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. code=[%s] desc=[%s]",mSession, code, ResourceManager.getResultDescriptor(mModuleName).getDescription(s_res, mNet.getString(LGUMMSField.Code)));

				return -30;
			}
			
			// The key file path is HOME_DIR/conf/<module>/pem/<session id>.pem.
			String privateKeyFile = ConfigInfo.HOME_DIR+"/conf/"+mModuleName+"/pem/"+mSession.getId()+".pem";
			
			byte []stream = mNet.getReadStream();
	
			// the encrypted session key is the 128 bytes starting at offset 12 of the bind response
			byte[] encryptedKey = new byte[128];
			// The copy needs the read stream to hold at least 140 bytes (12 plus 128); a shorter
			// stream makes arraycopy throw IndexOutOfBoundsException.
			System.arraycopy(stream, 12, encryptedKey, 0, 128 );

			mSessionKey = mSessionEncrypt.getSessionKey(privateKeyFile, encryptedKey);
			
			if(mSessionKey == null) {
				mLogSys.error("[MV-2001]fail to get session key. E[%s]",getErrMsg());
				return -1;
			}
			
			// After this, mNet uses the key for the session, and doNormalReport depends on it
			// through decryptContent.
			int n_res = mNet.setSessionKey(mSessionKey);
			if(n_res < 0) {
				mLogSys.error("[MV-2001]fail to set session key E[%s]",mNet.getErrMsg());
				return n_res;
			}			
			
			mLogSys.info(getName()+"=[%s] is Cipher Mode On.",mSession);
		}
		else
		{
			
			long current_time = System.currentTimeMillis();

			// In plain mode the stored password is sent as is, with auth level "0".
			if(!mNet.BindReq("R",mSession.getId(),mSession.getNPwd(),"0",ConfigInfo.APP_INFO)) {

				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]",mSession, mNet.getErrMsg());

				return -1;
			}

			if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				long nt = System.currentTimeMillis() - current_time;
				if(nt < 0)
					nt = 0;
				artCounter.countNT_MMS("socketSendNT", String.format("%d", nt));
			}

			String s_res = mNet.waitMessage();
			if(!"b".equals(s_res)) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]",mSession, "no bind response. res=["+s_res+"] err=["+mNet.getErrMsg()+"]");
										
				return -2;
			}
			else
			{
				String code = mNet.getString(LGUMMSField.Code);
				if(!"0".equals(code)) {
					ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
					mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. code=[%s] desc=[%s]",mSession, code, ResourceManager.getResultDescriptor(mModuleName).getDescription(s_res, mNet.getString(LGUMMSField.Code)));
	
					return -30;
				}
			}
		}
		// Only reached on a successful bind in either mode.
		mNet.setSoTimeOut(10000);
			
		mLogSys.info(getName()+"=[%s] is connected to LGU+ MMS Server",mSession);
		return 1;
	}
	
	/**
	 * Reads the fields of the current report, maps the result code, updates the send table and
	 * replies; the reply code is "1" only when the update fails, and "0" otherwise, including when
	 * zero rows match.
	 */
	void doNormalReport(String response) {
		int n_res = -1;
		if(ConfigInfo.MMS_SECURE_AUTH > 0)
		{
			// In secure mode the body must be decrypted before any field is read; on failure the
			// method returns without replying.
			n_res = mNet.decryptContent();
			if(n_res < 0) {
				mLogSys.error("[MV-2002]can't decrypt RAK content. err=[%s]",mNet.getErrMsg());
				return;
			}
		}
		
		String phone= mNet.getString(LGUMMSField.Phone);
		String msgkey = mNet.getString(LGUMMSField.MsgSeq);
		String result = mNet.getString(LGUMMSField.Code);
		String telco = mNet.getString(LGUMMSField.Telecom);
		String donedate = mNet.getString(LGUMMSField.DoneDate);
				
		// A done date that converts to under 1000 ms is stored as null.
		if(Timex.toMillis14(donedate) < 1000)	donedate = null;
		
		// The carrier result is mapped to an internal code, and "1000" counts as success below.
		String code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, result);
		
		telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType(telco);
		mLogModule.info("RPT U=[%s] K=[%s] DA=[%s] R=%s RD=[%s] TC=[%s]",mSession.getId(),msgkey,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, phone),result.equals(code)? "["+result+"]":"["+result+"]["+code+"]",donedate,telco);
		
		if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			// The agent-info queues get the key and time for successes, and the failure code and
			// time for anything else.
			if(code.equals("1000")) {//success
				HashMap<String,String> srData = new HashMap<String,String>();
						srData.put("TRNUM", msgkey);
						srData.put("CURRTIME", System.currentTimeMillis()+"");
						mSuccQueMMS.push(srData);
			}else {
				HashMap<String,String> fcData = new HashMap<String,String>();
				fcData.put("FAILCODE", code);
				fcData.put("CURRTIME", System.currentTimeMillis()+"");
				mFailCntQueMMS.push(fcData);
			}
		}
		
		// Failed reports are copied to the resend table before the send table is updated; a failed
		// copy is only logged and processing continues.
		if(ConfigInfo.IS_MMS_RESEND) {
			if(!code.equals("1000")) {
				if(moveResendData(new String[]{code,donedate,telco,msgkey,phone})< 0) {
					mLogSys.error("[SV-1003]can't move resend data. K=[%s] err=[%s]",msgkey,mDBLogic.getErrMsg());
				}
				else
					mLogModule.info("insert into resend table. K=[%s]",msgkey);
			}
		}
		HashMap<String,String> net_data = new HashMap<String,String>();
		net_data.put(LGUMMSField.MsgSeq,msgkey);
		// The parameter order is code, done date, telco, key, phone, the same as for
		// moveResendData.
		n_res = updateResult(new String[]{code,donedate,telco,msgkey,phone});

		boolean b_res = false;
		long cur_time =  System.currentTimeMillis();
		// A negative update result is answered with "1", sets status 888001 and ends the method,
		// so the "0" reply below is not sent.
		if(n_res < 0) { // fail to update
				if("e".equals(response)) 
					b_res = mNet.ReportRes(msgkey,"1");
				else if("E".equals(response))
					b_res = mNet.ReportRes(msgkey,"1","F");
				
				if(!b_res) {
					mLogModule.warn("can't RAK U=[%s] K=[%s] DA=[%s]",mSession.getId(),msgkey,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,phone));
				}
				else {
					mLogModule.info("RAK U=[%s] K=[%s] DA=[%s] R=[%s] NT=[%s] DBT=[%s]",mSession.getId(),msgkey,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,phone),"1",mNet.getLastUsedTime()-cur_time,mDBLogic.getElapseTime());
				}
				
				setStatus(888001);
				return;
		} else if( n_res == 0) {
			mLogModule.warn("update count is 0 U=[%s] K=[%s] DA=[%s]",mSession.getId(),msgkey,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,phone));
		}	
		// "e" gets a plain reply and "E" adds "F"; any other value would leave b_res false, but
		// doNormal only calls this method with e or E.
		if("e".equals(response)) 
			b_res = mNet.ReportRes(msgkey,"0");
		else if("E".equals(response))
			b_res = mNet.ReportRes(msgkey,"0","F");		
		if(!b_res) {
			mLogModule.warn("can't RAK U=[%s] K=[%s] DA=[%s]",mSession.getId(),msgkey,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,phone));
		}
		else {
			mLogModule.info("RAK U=[%s] K=[%s] DA=[%s] R=[%s] NT=[%s] DBT=[%s]",mSession.getId(),msgkey,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,phone),"0",mNet.getLastUsedTime()-cur_time,mDBLogic.getElapseTime());
		}
	}

	/**
	 * Maps param[0..4] to result, report date, telco, key and phone, and names the source and
	 * target tables; returns the DB update result, negative on failure.
	 */
	int moveResendData(String[] param) {
		String query_id = mModuleName+".insert_into_resend_table";
		int n_res = -1;
		HashMap<String,String> hm = new HashMap<String,String>();
		hm.put(MMSDBField.RSLT,param[0]);
		hm.put(MMSDBField.REPORTDATE,param[1]);
		hm.put(MMSDBField.TELCOINFO,param[2]);
		hm.put(MMSDBField.MSGKEY,param[3]);
		hm.put(MMSDBField.PHONE,param[4]);
		hm.put("FROM_TNAME",mDBLogic.sendTableName);
		hm.put("TO_TNAME",mDBLogic.resendTableName);
		n_res = mDBLogic.update(query_id, hm);
		return n_res;
	}



	/**
	 * Joins the text of every TextNode, so "<p>Hi</p>" gives "Hi"; when no text is found, or the
	 * lexer throws IOException, the whole buffer is decoded with the platform default charset.
	 */
	String parseHTML(byte []buff) {
		String text = "";
		try {
			Lexer lexer = new Lexer(buff);
			Node node = null;
			while((node = lexer.getNextToken()) != null) {
				if(node instanceof TextNode) {
					TextNode txNode  = (TextNode)node;			
					text += txNode.getParsedText();				
				}
			}
		} catch (IOException ignore) {
		}
		
		if(text.length() == 0)
			text = new String(buff);
		
		return text;
	}
	
	// prepends a fixed 100-byte header block holding the given header plus total/current attachment index
	byte[] getFileHeader(String header,int total_index,int cur_index,byte []buff) {
		byte []ret_buff = null;
		
		// With the flag set, "total|cur|" is appended to the header, which is written at the start
		// of a zero-filled 100-byte block, with the data following at offset 100; for example,
		// total 2 and current 1 add "2|1|" and a 50-byte file becomes 150 bytes.
		if(ConfigInfo.IS_MMSMO_FILE_HEADER) {
			header += total_index+"|";
			header += cur_index+"|";
			
			byte header_buff [] = header.getBytes();
			
			ret_buff = new byte[buff.length+100];
				
			System.arraycopy(header_buff, 0, ret_buff, 0, header_buff.length);
			System.arraycopy(buff, 0, ret_buff, 100, buff.length);
		}
		else {
			ret_buff = buff;
		}
		
		return ret_buff;
	}
			
	/**
	 * The data slots are 0 key, 1 receiver, 2 sender, 3 subject, 4 telco, 5 status "I", 6 digits
	 * of the done date, 7 receive time, 8 insert time, 9 text body and 10 file count.
	 */
	void doNormalMO() {
		int n_res = -1;
		
		String msgkey = mNet.getString(LGUMMSField.MsgSeq);
		String receiver = mNet.getString(LGUMMSField.Receiver);
		String sender = mNet.getString(LGUMMSField.Sender);	
		String callback = mNet.getString(LGUMMSField.Callback);
		String subject = mNet.getString(LGUMMSField.Subject);
		String telco = mNet.getString(LGUMMSField.Telecom);
		String donedate = mNet.getString(LGUMMSField.DoneDate);
		
		List<Attach> list_attach = mNet.getAttachments();
		
		String []data = null;
		HashMap<String,String> params = new HashMap<String,String>();
		try {
			data = new String[]{
				msgkey,
				receiver,
				sender,
				subject,
				telco,
				"I",
				Util.getNumbers(donedate),
				Timex.toFormat14(),
				Timex.toFormat14(),
				"",
				""
			};
			// An empty or missing sender falls back to the callback number.
			if(data[2] == null || data[2].length() == 0) data[2] = callback;
			
			mLogModule.info("MO U=[%s] K=[%s] R=[%s] S=[%s] RD=[%s] TC=[%s]",mSession.getId(),msgkey,RegularExpression.convertPNFromNumToStar(false,receiver),sender,donedate,telco);

			// Header for saved files: sender|receiver|receive time|key|telco|.
			String header = data[2]+"|";
			header += data[1]+"|";
			header += data[7]+"|";
			header += data[0]+"|";
			header += data[4]+"|";
			

			int fsize = 0;
			String file_names = "";
			int attach_index = 0;

			// The total excludes "T" parts, so the header counts files only; three attachments
			// with one "T" give a total of 2.
			int attach_count = list_attach.size();
			for(int i = 0; i < list_attach.size(); i++) {
				Attach attach = list_attach.get(i);
				if(attach.getAttachType().equals("T"))
				{
					attach_count--;
				}

			}
			
			for(int i = 0; i < list_attach.size(); i++) {
				Attach attach = list_attach.get(i);
				// A "T" part becomes the message body from its raw bytes, without Base64 decoding;
				// if several "T" parts exist, the last one wins.
				if(attach.getAttachType().equals("T"))
				{
					byte[] buffer =  mNet.getAttachStream(i);
					if(buffer != null)
						data[9] = new String(buffer);
				}
				else
				{
					// Files go under root/yyyyMM/dd/HH, built from the current time.
					String dir = mMoFileRoot+File.separator+Timex.toFormat("yyyyMM")+File.separator+Timex.toFormat("dd")+File.separator+Timex.toFormat("HH");
					String fname = attach.getAttachName();
					String ext = Filex.getExtension(fname);
					if(ext == null) {
						mLogSys.warn("unknown fname=[%s] content-type=[%s]",attach.getAttachFileName(),attach.getAttachType());
					}
					
					// A missing or empty extension is taken from the attachment type through
					// MimeMap.
					if(ext == null || ext.length() < 1)
						ext =MimeMap.getExtensionWithMimeType(attach.getAttachType());
					
					// The stored name is the receiver name plus the current millis and the list
					// index, so the attachment name only supplies the extension.
					fname = getName()+System.currentTimeMillis()+"-"+i+"."+ext;
				
					String file = dir+File.separator+fname;
					// Counts only file parts, numbering the CONTENTn_* keys from 1.
					attach_index++;
					try {
						byte[] decode = Base64.decode(mNet.getAttachStream(i));
						if(decode != null) {
							byte []orig_data = getFileHeader(header, attach_count, attach_index, decode);
							if(ConfigInfo.IS_MMSMO_FILE_ENCRYPTION)
							{
								byte [] enc_data = security.encrypt(orig_data);
								n_res = Filex.saveToDisk(file, enc_data);
							}
							else
							{
								n_res = Filex.saveToDisk(file, orig_data);
							}
							if(n_res < 0) {
								mLogSys.warn("can't save file. res=[%s] K=[%s] attach=[%s]",n_res,msgkey, attach);
								// A size of -1 marks a failed save, but the MO row is still
								// inserted with that file's entries.
								fsize = -1;
							}
							else {
								fsize = (int)Filex.getSize(file);
							}
						
						}
						else {
							mLogSys.warn("decode fail. K=[%s] attach=[%s]",msgkey, attach);
							fsize = -1;
						}
						} catch (Exception e) {
							mLogSys.warn("can't save file. exception=[%s] attach=[%s]",e.getMessage(), attach);
							fsize = -1;
						}
					

					params.put("CONTENT"+attach_index+"_EXT",ext);
					params.put("CONTENT"+attach_index+"_NAME",fname);
					params.put("CONTENT"+attach_index+"_SIZE",fsize+"");
					params.put("CONTENT"+attach_index+"_PATH",file);
					
					// Builds the comma-separated file list used in the log.
					if(attach_index > 1)
						file_names += ",";
					file_names += fname;	
				}
			}
			// CONTENT_COUNT is the number of file parts, failed saves included.
			data[10] = attach_index+"";
			list_attach.clear();

			params.put("TNAME",mDBLogic.moTableName);		
			params.put("ID",data[0]);
			params.put("MONUMBER",data[1]);
			params.put("SENDER",data[2]);
			params.put("SUBJECT",data[3]);	
			params.put("NETCODE",data[4]);	
			params.put("STATUS",data[5]);
			params.put("SND_DATE",data[6]);
			params.put("RCV_DATE",data[7]);	
			params.put("INS_DATE",data[8]);	
			params.put("MESSAGE",data[9]);
			params.put("CONTENT_COUNT",data[10]);
		
			// The MO reply is "0" when the insert succeeds and "1" when it fails; a failure also
			// sets status 888001.
			String result = "1";
			n_res = mDBLogic.update(mModuleName+".insert_mo_into_mo_table",params);
			if(n_res < 0) {
				mLogSys.error("[MV-1003]can't insert. err=[%s]",mDBLogic.getErrMsg());
				setStatus(888001);
				result = "1";
			}
			else{
				result = "0";
			}

			// Secure mode adds "H" to the MO reply.
			if(ConfigInfo.MMS_SECURE_AUTH > 0)
			{
				mNet.MoRes(msgkey,result+"","H");
			}
			else
			{
				mNet.MoRes(msgkey,result+"");
			}
			mLogModule.info("MAK U=[%s] K=[%s] DA=[%s] CNT=[%s] FLIST=[%s] R=[%s]  T=[%s]",mSession.getId(),msgkey,RegularExpression.convertPNFromNumToStar(false,receiver),attach_index,file_names,"0",mDBLogic.getElapseTime());
			
		} catch (Exception e) {
			// An exception anywhere in the body is printed, and if it happens before MoRes, no
			// reply is sent for that message.
			e.printStackTrace();
		}
	}
}
