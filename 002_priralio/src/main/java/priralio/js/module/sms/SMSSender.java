/*
 * Sends SMS rows to a remote SMS server over one YPacket connection and writes each outcome back
 * to the database. doNormalService checks a row in a fixed order: submit time, phone, message,
 * key, duplicate, spam and callback number. A row that fails a check gets a failure result and is
 * not sent; a row that passes becomes a "2030" packet. The sent packet stays in mHtDeliver under
 * its client key until checkDeliverAck reads the matching "2031" reply and records success or
 * failure. The socket is opened, bound and authenticated only in doAbnormalForPacket, which also
 * clears pending entries and starts the ack thread in async mode.
 */
package priralio.js.module.sms;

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
import priralio.js.common.protocol.inner.LMC;

import yoyozo.net.packet.YPacket;
import yoyozo.util.Time;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class SMSSender extends Sender {

	/**
	 * Created in the constructor from the session's IP and port but not connected there;
	 * doAbnormalForPacket makes the socket, and every send, wait and close goes through this one
	 * object.
	 */
	YPacket mNet = null;
	/**
	 * Shared counter that records how long socket sends take; it is used only when
	 * IS_AGENT_USE_AGENTINFO is set.
	 */
	SendSpeedCounter artCounter = SendSpeedCounter.getInstance();
	
	public SMSSender(SessionBean session, int module_type){
		super(session ,module_type);
		// The port comes from the session as text and is turned into an int by Util.atoi before
		// the packet object is built.
		mNet = new YPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		setStatus(888006);
	}
	
	@Override
	public long getLastUsedTime(){
		return mNet.getLastUsedTime();
	}
	
	@Override
	public boolean isConnected(){
		return mNet.isConnected();
	}
	
	@Override
	public void close(){
		mNet.close();
	}
	
	@Override
	public int preparation(){
		return 0;
	}
	
	@Override
	public void doNormalService(Map<String, String> db_data){
		int n_res = 0;
		
		// Computed once and used as the msg_agency value in every failure update in this method.
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		
		String[] data = null;	
		// Later code reads these fields by fixed position (0 key, 1 send time, 2 phone, 3 message,
		// 4 type, 5 sub id, 6 callback). String.valueOf turns a missing TR_NUM into the text
		// "null", which the key check below catches.
		data = new String[]{
				String.valueOf(db_data.get(SMSDBField.TR_NUM)) //key
				,db_data.get(SMSDBField.TR_SENDDATE)           //send time
				,db_data.get(SMSDBField.TR_PHONE)              //dst phone number
				,db_data.get(SMSDBField.TR_MSG)                //message
				,db_data.get(SMSDBField.TR_MSGTYPE)            //msg type
				,db_data.get(SMSDBField.TR_ID)                 //sub id
				,db_data.get(SMSDBField.TR_CALLBACK)           //callback phone number
		};

		// Rows past the submit timeout are rejected before any content check.
		if(isSubmitTimeout(data[1])){
			mLogModule.warn("old req time. K=[%s] RT=[%s]", data[0], data[1]);   		    
			// Each failure branch makes two updates: it marks the submit request FAIL with key,
			// session id and class id, then writes the result row with a mapped code, a 14-digit
			// timestamp, the agency and the key. n_res is overwritten, so only the second call's
			// result can set the status.
			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);		    
		    n_res = updateResult(new String[]{
		    		ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "11")
		    		,Timex.toFormat14()
		    		,telco //msg_agency
		    		,data[0] //k
		    }, Sender.UPDATE_RESULT_TYPE.NORMAL);
		    
		    if(n_res < 0){
		    	setStatus(888001);
			}
		    return;
		}
		// The digits-only form is used for the empty and spam checks, but the packet still carries
		// the raw data[2].
		String receiver = Util.getNumbers(data[2]);
		//if null or empty -> fail
		if (receiver == null || receiver.length() == 0){
			
			mLogModule.warn("invalid phone number K=[%s] DA=[%s]"
				    ,data[0]
				    ,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver)
			);
					    
			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);		    
		    n_res = updateResult(new String[]{
		    		ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "22")
		    		,Timex.toFormat14()
		    		,telco //msg_agency
		    		,data[0] //k
		    }, Sender.UPDATE_RESULT_TYPE.NORMAL);
		    
		    if(n_res < 0){
		    	setStatus(888001);
			}
		    return;
		}   

		//if null or empty -> fail
		if (data[3] == null || data[3].trim().length() == 0) {
		    mLogModule.warn("message is null. K=[%s] M=[%s]", data[0], data[3]);

			//update DB failure process
			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);	
		    n_res = updateResult(new String[]{
		    		ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "03")
		    		,Timex.toFormat14()
		    		,telco //msg_agency
		    		,data[0] //k
		    }, Sender.UPDATE_RESULT_TYPE.NORMAL);
		    
		    if(n_res < 0){
		    	setStatus(888001);
		    }
		    return;			
		}

		//key check
		if("null".equals(data[0])){
		    mLogModule.warn("can't send. key is null. format error. K=[%s] D=[%s]"
				    ,data[0]
				    ,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver)
			);			    

		    n_res = updateResult(new String[]{
		    		ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "03")
		    		,Timex.toFormat14()
		    		,telco //msg_agency
		    		,null //k
		    }, Sender.UPDATE_RESULT_TYPE.NORMAL);

		    return;
		}
		
		//dup check
		String key_for_dup = data[2] + data[3]; //phone + msg;
		if(ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).containsKey(key_for_dup)){
			mLogModule.debug("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]", data[0], key_for_dup);
			
			// Queues the key and current time for agent statistics, as each skipped or sent row
			// does when agent info is enabled.
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO){
				HashMap<String,String> srData = new HashMap<String,String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", ""+System.currentTimeMillis());
				mTotalQueSMS.push(srData);
			}
			
			//update DB failure process
			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);		    
		    n_res = updateResult(new String[]{
		    		ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "99") //same bsc message
		    		,Timex.toFormat14()
		    		,telco //msg_agency
		    		,data[0] //k
		    }, Sender.UPDATE_RESULT_TYPE.NORMAL);		
			
		    return;
		}

		// The digits-only callback is used only for the registration check; the packet carries the
		// raw data[6].
		String sender = Util.getNumbers(data[6]);
		//spam check
		if(ConfigInfo.IS_SMS_SPAM_FILTER && gSpamList.containsKey(receiver)){
			mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]"
				    ,data[0]
				    ,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver)
			);
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO){
				HashMap<String,String> srData = new HashMap<String,String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", ""+System.currentTimeMillis());
				mTotalQueSMS.push(srData);
			}				
			
			//update DB failure process
			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);			
		    n_res = updateResult(new String[]{
		    		ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "93") //spam phone
		    		,Timex.toFormat14()
		    		,telco //msg_agency
		    		,data[0] //k
		    }, Sender.UPDATE_RESULT_TYPE.NORMAL);
		    
		    return;
		}
		
		//pcb check
		if(ConfigInfo.IS_SMS_PCB_FILTER && !gPcbList.containsKey(sender)){

			mLogModule.warn("can't send. not registered callback number. K=[%s] C=[%s]", data[0], sender);
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO){
				HashMap<String,String> srData = new HashMap<String,String>();
				srData.put("TRNUM", data[0]);
				srData.put("CURRTIME", ""+System.currentTimeMillis());
				mTotalQueSMS.push(srData);
			}				
			//update DB failure process
			n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);	
		    n_res = updateResult(new String[]{
		    		ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "92") //not registered callback
		    		,Timex.toFormat14()
		    		,telco //msg_agency
		    		,data[0] //k
		    }, Sender.UPDATE_RESULT_TYPE.NORMAL);
		    
		    return;
		}		
				
		//message type convert
		data[4] = ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]);
		data[4] = MsgTypeConv.convSMS(data[4]);

		HashMap<String, String> net_data = new HashMap<String, String>();
		net_data.put(LMC.RS_SUB_ID, data[5]);
		net_data.put(LMC.RS_MSG_TYPE, data[4]);
		// Night block and night lifetime are always sent as "0".
		net_data.put(LMC.RS_NIGHTBLOCK, "0");
		net_data.put(LMC.RS_NIGHTLIFETIME, "0");
		// The callback field fills both the originating address and the callback address.
		net_data.put(LMC.RS_ORGADDR, data[6]);
		net_data.put(LMC.RS_DSTADDR, data[2]);
		net_data.put(LMC.RS_CALLBACK, data[6]);
		net_data.put(LMC.RS_MSG, data[3]);
		net_data.put(LMC.RS_CLI_KEY, data[0]);
		if ("3".equals(data[4])) {
			net_data.put(LMC.RS_SVC_TYPE, "PUSHS");
		} else {
			net_data.put(LMC.RS_SVC_TYPE, "SMS");
		}
		
		// The entry goes into mHtDeliver before the send, so the ack handler, which may run on the
		// deliver-ack thread, can find it by client key.
		mLastDeliverPutTime = System.currentTimeMillis();
		mHtDeliver.put(data[0], net_data);
		    
		long current_time = System.currentTimeMillis(); 
		// A negative result means the send failed.
		n_res = mNet.Send("2030", net_data);
	    
		if(ConfigInfo.IS_AGENT_USE_AGENTINFO){
			long nt = System.currentTimeMillis() - current_time;    				
			// Elapsed time is clamped at 0 in case the wall clock steps back during the send.
			if(nt<0) nt = 0;	    				
			artCounter.countNT_SMS("socketSendNT", String.format("%d",nt));
		}
		
		if(n_res < 0){
			// The pending entry is dropped and the row gets no database update, so it is left as
			// it was.
			mHtDeliver.remove(data[0]);
			mLogSys.error("[JMS-2002]can't send. DA=[%s] K=[%s] err=[%s] T=[%s]"
							,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[2])
							,data[0]
							,mNet.getErrMsg()
							,(System.currentTimeMillis() - current_time)
			);
			setStatus(888001);
			return;
		}	

		//update DB
		n_res = updateResultOnSubmitReq(new String[]{ data[0], mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.BEFORE);
		if(n_res < 0){
			mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]"
					,"update_on_submitres_to_before"
					,data[0] 
					,mDBLogic.getErrMsg()
			);	
		}
		
		//dup counting
		if(mDupMaxCount>0) mLinkedList.add(String.valueOf(db_data.get(mDBLogic.pkName)));

		String subid = "";
		if(data[5] != null && data[5].length() > 0) subid = "("+data[5]+")";
		
		mLogModule.info("DLV U=[%s%s] DA=[%s] K=[%s] T=[%s]"
				,mSession.getId()
				,subid 
				,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[2])
				,data[0]
				,mNet.getLastUsedTime() - current_time		
		);
		if(ConfigInfo.IS_AGENT_USE_AGENTINFO){
			HashMap<String,String> srData = new HashMap<String,String>();
			srData.put("TRNUM", data[0]);
			srData.put("CURRTIME", ""+System.currentTimeMillis());
			mTotalQueSMS.push(srData);
		}

		//no thread mode
		if(!mIsAsync && checkDeliverAck() < 0){
			mLogSys.warn("checkDeliverAck return error");
		}
		
	}
	
	@Override
	public int checkDeliverAck(){
		long current_time = System.currentTimeMillis();
		String s_res = mNet.waitMessage();
		
		// Ping replies ("2021") can arrive here too, because in async mode doPingPong does not
		// wait for them.
		if("2021".equals(s_res)){
    		int result = LMC.convertResultToPast(mModuleType, String.valueOf(mNet.getInt(LMC.RS_RSLT)));
			if(result == 0){
				mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
			}else{
				mLogModule.info("PONG T=[SEND] U=[%s] R=[%s] D=[%s]"
		        		, mSession.getId()
		        		, String.valueOf(result)
		        		, mNet.getString(LMC.RS_DESC));
			}
			return 100;
		}
		
		if ("SSERR_NODATA".equals(s_res)) {
			// On a timeout every pending entry is discarded with no database update for any of
			// them.
			mLogModule.error("[JMS-2004]Socket Timeout. Remove DLV Data  C=[%s]" ,String.valueOf(mHtDeliver.size()));
			mHtDeliver.clear();
			return 0;
		}
		
		if(!"2031".equals(s_res)){
			mLogModule.error("[JMS-2100]can't DLV ACK. U=[%s] n_res=[%s] err=[%s] T=[%s]"
					,mSession.getId()
					,s_res
					,mNet.getErrMsg()
					,String.valueOf(System.currentTimeMillis()- current_time)
			);
			setStatus(888001);
			return -1;
		}

		// The server's result is converted through LMC.convertResultToPast before the switch.
		int result = LMC.convertResultToPast(mModuleType, String.valueOf(mNet.getInt(LMC.RS_RSLT)));
		String desc = mNet.getString(LMC.RS_DESC);
		String cli_key = mNet.getString(LMC.RS_CLI_KEY);		
		Map<String, String> net_data = mHtDeliver.get(cli_key); 
		// An ack whose key is not pending changes nothing in the database.
		if(net_data == null){
			mLogSys.warn("DeliverAck data don't search SN=[%s]",cli_key);
			return -2;
		}
		
		// The entry is removed before the result is handled, so a second ack with the same key
		// gets -2.
		mHtDeliver.remove(cli_key);
		String dstaddr = net_data.get(LMC.RS_DSTADDR);
		String key_for_dup = dstaddr + net_data.get(LMC.RS_MSG);
		
		String subid = "";
		if(net_data.get(LMC.RS_SUB_ID)!=null && net_data.get(LMC.RS_SUB_ID).length()>0) subid = "("+net_data.get(LMC.RS_SUB_ID)+")";

		int n_res = -1;
		// Results 0 and 18 both count as success. Result 19 only logs and pauses 5000 ms, with no
		// database update, and n_res stays -1. Any other result is written as a failure through
		// the code mapper; for example, result 5 becomes convert(mClassId, "5").
		switch (result) {
			case 0:
				//not break
			case 18: {
			    //reg to dup checker
			    ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);
			    
			    //update DB success process
			    n_res = updateResultOnSubmitReq(new String[]{ cli_key, mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.SUCCESS);			    

			    // A return of 0 is treated as no row updated: it is logged as a warning but does
			    // not change the status.
			    if(n_res == 0){
			    	mLogModule.warn("can't update status after sending. U=[%s%s] K=[%s]"
							,mSession.getId()
							,subid
							,cli_key
							,mNet.getString(LMC.RS_REMAIN_CNT)		    	
			    	);
			    }

			    if(n_res < 0){
			    	setStatus(888001);
				}
				break;
			}
			case 19: {
			    mLogModule.info("insufficient count U=[%s%s] K=[%s] R=[%s] C=[%s]"
						,mSession.getId()
						,subid 
						,cli_key						
						,String.valueOf(result)
						,mNet.getString(LMC.RS_REMAIN_CNT)
				);
				Util.sleep(5000);
				break;
			}
			default: {
			    n_res = updateResultOnSubmitReq(new String[]{ cli_key, mSession.getId(), mSession.getClassId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);

			    mLogModule.warn("E_DESC=[%s]", desc);
				//update DB failure process
			    
			    n_res = updateResult(new String[]{
			    		ResourceManager.getCodeMapper(mModuleName).convert(mClassId, String.valueOf(result))
			    		,Timex.toFormat14()
			    		,ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL") //msg_agency
			    		,cli_key //k
			    }, Sender.UPDATE_RESULT_TYPE.NORMAL);			    
			    
			    if(n_res < 0){
			    	setStatus(888001);
			    }
			    break;
			}
		}
		
		// DBT is the elapsed time the database logic reports for its last operation.
		mLogModule.info("DAK U=[%s%s] DA=[%s] K=[%s] R=[%s] C=[%s] NT=[%s] DBT=[%s]"
				    ,mSession.getId()
				    ,subid
				    ,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr)
				    ,cli_key
				    ,String.valueOf(result)
				    ,mNet.getString(LMC.RS_REMAIN_CNT)
				    ,String.valueOf(mNet.getLastUsedTime() - current_time)
				    ,String.valueOf(mDBLogic.getElapseTime()));
		
		return n_res;
	}
	
	@Override
	public int doPingPong(){
	    HashMap<String, String> net_data = new HashMap<String, String>();
	    net_data.put(LMC.RS_NUM, "1");
	    net_data.put(LMC.RS_TIME, new Time("yyyyMMddHHmmss").toFormat());

	    String s_res = "";
	    
	    long current_time = System.currentTimeMillis();
	    if (mNet.Send("2020", net_data) < 0) {
	    	mLogModule.error("[JMS-2002]can't ping. err=[%s]", mNet.getErrMsg());
			return -1;
	    }
	    if(ConfigInfo.IS_AGENT_USE_AGENTINFO){
	    	long nt = System.currentTimeMillis() - current_time;
	    	if (nt < 0)
	    		nt = 0;
	    	artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
	    }

	    mLogModule.info("PING T=[SEND] U=[%s]", mSession.getId());

	    if(!mIsAsync){
	    	s_res = mNet.waitMessage();
	    	if ("2021".equals(s_res)) {
	    		int result = LMC.convertResultToPast(mModuleType, String.valueOf(mNet.getInt(LMC.RS_RSLT)));
	    		if(result == 0){
	    			mLogModule.info("PONG T=[SEND] U=[%s]", mSession.getId());
	    		}else{
	    			mLogModule.info("PONG T=[SEND] U=[%s] R=[%s] D=[%s]"
	    					,mSession.getId()
	    					,result
	    					,mNet.getString(LMC.RS_DESC));
	    		}
	    	}else{
	    		mLogSys.error("[JMS-2002]can't recv pong. s_res=[%s] err=[%s]", s_res, mNet.getErrMsg());
	    		return -1;
	    	}
	    }
	    return 0;		
	}
	
	
	@Override
	public int doAbnormalForPacket(){
		String s_res = "";
		//Thread reset.
		if(mDeliverAckThread!=null){
			// Only the reference is cleared here; a fresh thread is started at the end in async
			// mode.
			mDeliverAckThread = null;
		}
		
		//Deliver Clear
		mHtDeliver.clear();

	    //make socket
	    if (!mNet.makeSocket()) {
	    	ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
	    	
	    	mLogSys.error("[JMS-2001]can't make socket. err=[%s]", mNet.getErrMsg());
			return -1;
	    }

	    HashMap<String, String> net_data = new HashMap<String, String>();
	    net_data.put(LMC.COM_ID, mSession.getId());
	    net_data.put(LMC.COM_PW, mSession.getNPwd());
	    // The bind declares a send session for SMS and includes the application info from the
	    // config.
	    net_data.put("SESSION_TYPE", "SEND");
	    net_data.put("SERVICE_TYPE", "SMS");
	    net_data.put("CLIENT_INFO", ConfigInfo.APP_INFO);	    
		long current_time = System.currentTimeMillis();
	    //send bind
	    if (mNet.Send("2010", net_data) < 0) {
	    	ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
	    	mLogSys.error("[JMS-2001]can't connect to LGU+ SMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
			return -1;
	    }
	    
	    if(ConfigInfo.IS_AGENT_USE_AGENTINFO){
	    	long nt = System.currentTimeMillis() - current_time;
	    	if (nt < 0)
	    		nt = 0;
	    	artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
	    }
	    
        s_res = mNet.waitMessage();

        if (!"2011".equals(s_res)) {
        	ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
        	mLogSys.error("[JMS-2001]can't connect to LGU+ SMS Server with=[%s]. err=[%s]",mSession,"no bind ack. res=["+s_res+"] err=["+mNet.getErrMsg()+"]");
			return -2;
        }
        
        String code = mNet.getString(LMC.RS_RSLT);
        // Any result code other than "1000" is treated as an authentication failure.
        if (!code.equals("1000")) {
        	ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
        	mLogSys.error("[JMS-2001]can't auth to LGU+ SMS Server with=[%s]. code=[%s] desc=[%s]", mSession, code, mNet.getString(LMC.RS_DESC));
			return -30;
        }
        
        // The configured read timeout is applied only after authentication succeeds.
        mNet.setSoTimeOut(mSocketTimeout);
        
		if(mIsAsync){
			// The ack thread starts only after bind and auth, so it never sees the bind reply.
			startDeliverAckThread();
		}
		
		mLogSys.info(getName() + "=[%s] is connected to LGU+ SMS Server",mSession); 
		
		return 1;


	}
}
