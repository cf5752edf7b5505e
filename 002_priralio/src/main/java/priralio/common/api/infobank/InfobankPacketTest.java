package priralio.common.api.infobank;

import java.util.ArrayList;

import priralio.common.log.AgentLog;

import yoyozo.logx.Log;
import yoyozo.logx.LogPool;
import yoyozo.util.Timex;

public class InfobankPacketTest {

	public static void main(String[] args) {
		InfobankPacketTest test = new InfobankPacketTest();
		test.sendMMSTest();
	}
	
	public void sendSMSTest(){
		Log log_module = LogPool.getLogger("SMS");
		
		log_module.setPath(".");
		log_module.setFilename("protocol.log");		
		log_module.level("CONSOLE");	
		
		// Both packets share this wrapper, so submit and report traffic interleave in the same
		// protocol.log under one tag.
		AgentLog logModule = new AgentLog(log_module, "SMS");		
		
		String ip = "127.0.0.1";
		int port = 4000;
		String id = "kiup_sms_1";
		String pwd = "pwkiup_sms_1";
		
		InfobankPacket infobankSubmitPacket = new InfobankPacket(ip, port, id, pwd, logModule);
		// Two separate objects keep the submit side and the report side apart, each with its own
		// bind.
		InfobankPacket infobankReportPacket = new InfobankPacket(ip, port, id, pwd, logModule);
		
		// Submit, Report Bind 전송
		boolean isSubmitBind = infobankSubmitPacket.auth("1001");		
		// Bind results are only logged; the scenario carries on even if either bind returned
		// false.
		boolean isReportBind = infobankReportPacket.auth("1002");		
		
		log_module.debug("SUBMIT BIND [" + isSubmitBind + "]");
		log_module.debug("REPORT BIND [" + isReportBind + "]");
		
		Timex.toFormat("yyyyMMddHHmmsss");
		
		boolean succ = infobankSubmitPacket.sendSMSSubmitReq(
						"1",
						"메시지 테스트",
						"0212345678",
						"01098765432",
						"1001",
						false);
		
		if(!succ){
			log_module.debug(infobankSubmitPacket.getErrMsg());
		}
		
		// The return value is ignored here; getAckMtResCode is read afterwards, so this wait must
		// come first.
		infobankSubmitPacket.waitMessage();
		
		String resCode = infobankSubmitPacket.getAckMtResCode();
		
		if(resCode.equals("1000")){
			log_module.debug("[RECV] SUBMIT_ACK success");
		}else{
			log_module.debug("[RECV] SUBMIT_ACK fail");
		}
		
		// Blocks until the report side delivers something; any code other than "2008" ends the
		// method without sending an acknowledgement.
		String r_res = infobankReportPacket.waitMessage();
		
		if(r_res.equalsIgnoreCase("2008")){
			
			String reportClientMsgKey = infobankReportPacket.getReportClientMsgKey();
			String reportResult = infobankReportPacket.getReportResult();
			String reportDttm = infobankReportPacket.getReportResultDttm();
			String reportTelco = infobankReportPacket.getReportTelco();
			
			log_module.debug("[RECV] REPORT(" + reportClientMsgKey + "," + reportResult + "," + reportDttm + "," + reportTelco + ")");
			
			// Answers with the client message key taken from the report so the reply matches that
			// report.
			infobankReportPacket.sendReportRes("1000", reportClientMsgKey);
			
			log_module.debug("[SEND] REPORT_ACK");
		}
	}
	

	public void sendMMSTest(){
		Log log_module = LogPool.getLogger("SMS");
		
		log_module.setPath(".");
		log_module.setFilename("protocol.log");		
		log_module.level("CONSOLE");	
		
		AgentLog logModule = new AgentLog(log_module, "MMS");		
		
		String ip = "127.0.0.1";
		int port = 4000;
		String id = "kiup_mms_1";
		String pwd = "pwkiup_mms_1";
		
		InfobankPacket infobankSubmitPacket = new InfobankPacket(ip, port, id, pwd, logModule);
		InfobankPacket infobankReportPacket = new InfobankPacket(ip, port, id, pwd, logModule);
		
		// Submit, Report Bind 전송
		boolean isSubmitBind = infobankSubmitPacket.auth("1001");		
		boolean isReportBind = infobankReportPacket.auth("1002");		
		
		log_module.debug("SUBMIT BIND [" + isSubmitBind + "]");
		log_module.debug("REPORT BIND [" + isReportBind + "]");
		
		Timex.toFormat("yyyyMMddHHmmsss");
		
		// Left empty, so this MMS carries only the subject and text with no attached files.
		ArrayList<InfobankAttach> attachFileList = new ArrayList<InfobankAttach>();
						
		boolean succ = infobankSubmitPacket.sendMMSSubmitReq(
						"1",
						"제목",
						"0",
						"MMS메시지",
						"0212345678",
						"01012345678",
						"1001",						
						attachFileList);
		
		if(!succ){
			log_module.debug(infobankSubmitPacket.getErrMsg());
		}
		
		// Waits for the submit acknowledgement; its result code is fetched on the next step, not
		// from this return value.
		infobankSubmitPacket.waitMessage();
		
		String resCode = infobankSubmitPacket.getAckMtResCode();
		
		if(resCode.equals("1000")){
			log_module.debug("[RECV] SUBMIT_ACK success");
		}else{
			log_module.debug("[RECV] SUBMIT_ACK fail");
		}
		
		String r_res = infobankReportPacket.waitMessage();
		
		if(r_res.equalsIgnoreCase("2008")){
			
			String reportClientMsgKey = infobankReportPacket.getReportClientMsgKey();
			String reportResult = infobankReportPacket.getReportResult();
			String reportDttm = infobankReportPacket.getReportResultDttm();
			String reportTelco = infobankReportPacket.getReportTelco();
			
			log_module.debug("[RECV] REPORT(" + reportClientMsgKey + "," + reportResult + "," + reportDttm + "," + reportTelco + ")");
			
			infobankReportPacket.sendReportRes("1000", reportClientMsgKey);
			
			log_module.debug("[SEND] REPORT_ACK");
		}
	}	
	
}
