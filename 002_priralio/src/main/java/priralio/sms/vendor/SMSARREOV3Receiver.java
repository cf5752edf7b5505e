/*
 * Receives delivery reports from an Arreo V3 report server and writes each result back to the
 * database. The receiver registers itself with the shared INF client under its session id, and
 * reconnection goes through the sender that the same client holds for that id. doAbnormalForPacket
 * builds the link: it asks the INF client for report servers, connects, binds and checks
 * authentication. It refuses to run until setReadyToSend(true) has been called. Each doNormal call
 * waits for one message and then takes one action: it handles a report, logs a pong, runs idle
 * checks on timeout, or reconnects on anything else.
 */
package priralio.sms.vendor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.api.arreo.v3.ArreoV3INFClient;
import priralio.common.api.arreo.v3.ArreoV3Packet;
import priralio.common.api.arreo.v3.ServerInfo;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.SMSDBField;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.SessionBean;

import yoyozo.util.Util;

/*********************************************************************/
/**
 * SMSARREOV3Receiver
 * @description
 *   Arreo V3 전송결과 보고 수신
 */
public class SMSARREOV3Receiver extends Receiver {
 
 /**
  * Socket packet handler for the report server; it is closed and reopened on every connect
  * attempt.
  */
 ArreoV3Packet mNet = null;
 ArreoV3INFClient arreoINFClient;
 ServerInfo serverInfo;
 /**
  * rptSvrId, rptIp and rptPort keep the last chosen server, so the next connect can prefer a
  * different IP.
  */
 String rptSvrId = "";
 String rptIp = "";
 String rptPort = "";
 /**
  * Until this flag is true, doAbnormalForPacket returns -1 without touching the socket.
  */
 boolean isReadyToSend = false;
 SendSpeedCounter artCounter = SendSpeedCounter.getInstance();

  //생성자
  public SMSARREOV3Receiver(SessionBean session, int module_type)    
  {
    super( session, module_type);
    mClassId = "ARREOV3";
    mNet = new ArreoV3Packet(mLogModule);
    arreoINFClient = ArreoV3INFClient.getInstance(mLogModule); 
    // doReconnect finds the matching sender through this same client, using the session id as the
    // key.
    arreoINFClient.setReceiver(session.getId(), this);
    setStatus(888006);
  }

  public void setReadyToSend(boolean ready_to_send) {
	  isReadyToSend = ready_to_send;
  }
  /**
   * 리소스 종료
   */
  @Override
  public void close()
  {
	mNet.close();
  }

  @Override
  public long getLastUsedTime() {
   return mNet.getLastUsedTime();
  }

  /**
   * 모듈/연결별 초기화 수행
   * @return int : 1(connected), 0(waiting), -1(connecting failed)
   */
  @Override
  public int preparation()
  {
	  // This method always returns 0, the waiting value in the contract above.
	  return 0;
  }

  /**
   * 정상상태에서 수신처리 수행
   */
  @Override
  public void doNormal()
  {
    //응답대기
    String n_res = mNet.waitMessage();
    //message가 존재하는 경우
	//보고입력 및 ACK
    if ("RPTQREPS".equalsIgnoreCase(n_res)) {
      // RPTQREPS carries a report; AGTRCHKS is only logged.
      doNormalReport(); 
    } else if ("AGTRCHKS".equalsIgnoreCase(n_res)) {
      mLogModule.info("PONG T=[RECV] U=[%s]", mSession.getId());
    }
    //timeout 발생시
    else if ("TIMEOUT".equalsIgnoreCase(n_res)) {
      //비활성화 IDLE일경우 DB접속이 살아있는지 확인하고 끊어졌으면 재연결
      if((System.currentTimeMillis() - mDBLogic.lastActiveTime()) > 5000L)
      {
        // The DB connection is probed only after the DB logic has been idle for more than 5
        // seconds.
        if(!mDBLogic.checkConnection())
        {
          doReconnect();
        }
      }

      // A link check is sent only after more than 30 seconds without socket traffic; if sending it
      // fails, the receiver reconnects.
      if ((System.currentTimeMillis() - mNet.getLastUsedTime()) > 30000L) {
    	//30초간 송수신이 없으면 링크체크 전송, 실패시 재연결
        if (mNet.sendLinkchkReq()) {
        	mLogModule.info("PING T=[RECV] U=[%s]", mSession.getId());
        } else {
    	  mLogSys.error("can't read. n_res=[%s] err=[%s] U=[%s] ", n_res, mNet.getErrMsg(), mSession.getId());
          doReconnect();
        }
      }
    }//if        
    //NAK수신등 에러 발생의 경우
    else {
      // A null response matches none of the branches above, so it also ends up here and triggers a
      // reconnect.
      mLogSys.warn("can't read. n_res=[%s] err=[%s] U=[%s] ", n_res, mNet.getErrMsg(), mSession.getId());
      doReconnect();
    }

  }//end of doNormal()
  
  /**
   * 비정상상태에서 수신처리 수행(바인딩 및 인증)
   * @return int : 1(succ), -1(failed)
   */
  @Override
  public int doAbnormalForPacket() {

  	// The previous socket is not closed while the receiver is not ready.
  	if (isReadyToSend == false) {
  		return -1;
  	}
	
	//Socket 커넥션 종료
    mNet.close();
    //INF SERVER정보를 받아옴
    ArrayList<String> rptList = new ArrayList<String>(); 
    // Server info is requested with the session password; a null result or an empty list means no
    // connect attempt is made.
    serverInfo = arreoINFClient.getServerInfo(mSession.getNPwd());
    if(serverInfo!=null) {
    	rptList = serverInfo.getRptServerStr();
    }
    

    //INF SERVER정보 null 체크
    if (serverInfo == null || rptList == null || rptList.size() == 0) {
      //INF서버 정보가 없으면 접속시도 하지 않음
      mLogSys.warn("wait connect INF server U=[%s]",mSession.getId());
      return -1;
    }

    //직전에 사용한 IP와 다른 첫번째 RPT 서버 선택
    for(int i=0 ; i < rptList.size(); i++) {
    	
    	// Each entry must hold three colon-separated tokens (id, ip, port), or nextToken throws.
    	// For example, with entries S1:ipA:p1 and S2:ipB:p2 and a last IP of ipA, S2 is chosen. If
    	// every entry has the last IP, nothing changes and the same server is reused.
    	String rptStr = rptList.get(i);

    	StringTokenizer st = new StringTokenizer(rptStr,  ":");
    	String rpt_svr_id = st.nextToken();
    	String rpt_ip = st.nextToken();
		String rpt_port = st.nextToken();
		
		if (rpt_ip.equals(rptIp)) {
			continue;
		}
		else {
			rptSvrId = rpt_svr_id;
			rptIp = rpt_ip;
			rptPort = rpt_port;
			mLogModule.debug("RCV=[{}]", rptStr);
			break;
		}
	}
	

    //REQ HOST INFO SET
    mNet.setHostIP(rptIp);
    // A non-numeric port throws NumberFormatException here, before any socket is made.
    mNet.setHostPort(Integer.parseInt(rptPort));

    //SOCKET CONNECTION
    if (mNet.makeSocket(0) == false) {
      ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
      mLogSys.error("[SV-2001]can't make socket to Arreo SMS RPT-Server with=[%s:%s]. err=[%s] U=[%s]",
          mNet.getHostIP(),
          mNet.getHostPort()+"",
          mNet.getErrMsg(),
          mSession.getId());
      return -1;
    }

    //Bind 요청 전송
    boolean b_res = mNet.sendBindReq(mSession.getId(), mSession.getNPwd());
    if (!b_res) {
	  ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
      mLogSys.error("[SV-2001]can't connect to Arreo SMS RPT-Server with=[%s:%s]. U=[%s] err=[%s]",
          mNet.getHostIP(), mNet.getHostPort()+"",
          mSession.getId(),
          mNet.getErrMsg());
      return -1;
    }

    // The bind is accepted only if an AGTRCONA response arrives and its result is SUCC. Every
    // failure here records a reconnection status and returns -1.
    String n_res = mNet.waitMessage();
    if (!"AGTRCONA".equalsIgnoreCase(n_res)) {
	  ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
      mLogSys.error("[SV-2001]can't connect to Arreo SMS RPT-Server with=[%s:%s]. U=[%s] err=[%s]",
          mNet.getHostIP(), mNet.getHostPort()+"",      
          mSession.getId(),
          "no bind ack. res=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
      return -1;
    }

    String result = mNet.getResult();
    if (!"SUCC".equalsIgnoreCase(result)) {
      ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
      mLogSys.error("[SV-2001]can't auth to Arreo SMS RCV-Server with=[%s:%s]. U=[%s] code=[%s] desc=[%s]",
          mNet.getHostIP(), mNet.getHostPort()+"",
          mSession.getId(),
          result, ResourceManager.getResultDescriptor(mModuleName).getDescription(n_res, result));
      return -1;
    }

    mLogSys.info(this.getName() + "=[%s:%s] is connected to Arreo SMS RPT-Server U=[%s]",
        mNet.getHostIP(), mNet.getHostPort()+"",
        mSession.getId());
    return 1;
  }

  // ********* end of doAbnormal() **********
  //보고수신시 처리
  void doNormalReport()  {
    // The report fields are read from the packet that the last waitMessage call received.
    int arrreoReportCode = mNet.getReportResultVal();
    String sn = mNet.getReportMsgKey();
    String telco = mNet.getReportTelcomID();
    String delivertime = mNet.getReportDeliverTime();  
    String msgId = mNet.getReportMsgId();      
    
    // The vendor's numeric result is mapped to the internal result code, using this class id as
    // the mapping key.
    String resultCode = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, arrreoReportCode + "");
    
    telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType(telco);
    
    mLogModule.info("RPT U=[%s] K=[%s] R=[%s][%s] U=[%s]", mSession.getId(), sn,  arrreoReportCode, resultCode, mSession.getId());
    
    if(ConfigInfo.IS_AGENT_USE_AGENTINFO ) {
    // Statistics: result code 06 goes to the success queue with the TR number; every other code
    // goes to the fail-count queue with that code.
    if(resultCode.equals("06")) {
      HashMap<String, String> srData = new HashMap<String, String>();
      srData.put("TRNUM", sn);
      srData.put("CURRTIME", System.currentTimeMillis()+"");
      mSuccQueSMS.push(srData);
    }else {
      HashMap<String, String> fcData = new HashMap<String, String>();
      fcData.put("FAILCODE", resultCode);
      fcData.put("CURRTIME", System.currentTimeMillis()+"");
      mFailCntQueSMS.push(fcData);
    }
    }       
    
    HashMap<String, String> net_data = new HashMap<String,String>();  
    net_data.put(SMSDBField.TR_RSLTSTAT,resultCode);
    net_data.put(SMSDBField.TR_RSLTDATE,delivertime);
    net_data.put(SMSDBField.TR_NET,telco);
    net_data.put(SMSDBField.TR_NUM,sn);
    

	  String ack_result = "";
	  // The values are passed in this order: result, delivery time, telco, key.
	  int n_res = updateResult(new String[] {resultCode, delivertime, telco, sn});
	  if(n_res < 0)
	  {
	    ack_result = "1"; //retry
	    mLogSys.error("can't update result. K=[%s] err=[%s] U=[%s]",sn, mDBLogic.getErrMsg(), mSession.getId());
	  }
	  else
	  {
	    // A report that matched no rows still gets ack 0, so the server will not resend it.
	    if(n_res == 0)
	    {
	    	mLogSys.warn("update count is 0 K=[%s] U=[%s]", sn, mSession.getId());
	    }               

	    ack_result = "0";      
	  }

	  // An ack is sent for every report, whether or not the update succeeded.
	  reportAck(msgId, ack_result);
	  
	  //통계하기..
	  mLogModule.info("RAK U=[%s] K=[%s] R=[%s] T=[%s]", mSession.getId(), sn, ack_result, mDBLogic.getElapseTime());
    
  }//end of doNormalReport()
  
  //ACK 전송
  void reportAck(String msgId, String result) 
  {
    boolean b_res;  
    // Only the socket send is timed, for the socketSendNT statistic. A negative elapsed value,
    // caused by a clock change, is clamped to 0.
    long current_time = System.currentTimeMillis();
    b_res = mNet.sendReportRes(msgId, result);

	if(ConfigInfo.IS_AGENT_USE_AGENTINFO)
	{
	    long nt = (System.currentTimeMillis() - current_time);
	    if (nt < 0)
	      nt = 0;
	    artCounter.countNT_SMS("socketSendNT", String.format("%d" ,nt));  
	}
    
    if(!b_res)
    {
      // A failed ack is only logged; the connection is not reset here.
      mLogSys.error("can't RPT ACK. err=[%s] U=[%s]",mNet.getErrMsg(), mSession.getId());
    }        
  }



  /**
   * SMS SEND SOCKET 재연결 수행
   */
  public void doReconnect()
  {		
	// This does not close the report socket. It sets the paired sender's status and then blocks
	// the calling thread for 20 seconds.
	arreoINFClient.getSender(mSession.getId()).setStatus(888001);
	Util.sleep(20000);
  }//end of doReconnet()
}
