/*
 * Simulates the MMS relay end of a KskyB sending link. run reads one message type at a time from
 * the packet connection. It answers submit requests and pings, and stops at the first type it does
 * not recognize. For each submit, handleSubmitReq logs the attachment names and decoded sizes,
 * waits the configured delay, replies with code "100", and then stores a made-up delivery report
 * in the table that sim returns for this id. That table is keyed by message key, so a repeated key
 * replaces the earlier report.
 */
package priralio.common.api.kskyb;

import java.util.Base64;
import java.util.Hashtable;

import yoyozo.log.Logx;
import yoyozo.util.SpeedGun;
import yoyozo.util.Util;

class KskyBMMSDummySender implements Runnable {

	simMMS sim = null;
	String mID="";
	Hashtable<String,Hashtable<String,String>> mReports = null;
	KskyBMMSPacket mNet = null;
	Logx mLog = null; 
	int sleep = 0;
	/**
	 * The report table is fetched only once, here, and the socket timeout is fixed at 15000 ms.
	 */
	public KskyBMMSDummySender(simMMS sim, String id, KskyBMMSPacket net, int sleep) {
		this.sim = sim;
		this.mID = id;
		this.mNet = net;
		this.mLog = new Logx(".", mID+"-SEND.log", "[HH:mm:ss:SSS]");
		this.mLog.setDivideDayYN(true);
		this.mLog.level("CONSOLE");
		this.mLog.info(getClass().getSimpleName()+" starts. id=["+mID+"]");
		this.mReports = sim.getReport(mID);
		this.mNet.setSoTimeOut(15000);
		this.sleep = sleep; 
	}

	public void run() {
 
		String  type   = "";
		SpeedGun sg = new SpeedGun();
		boolean is_running = true;
		while( is_running ){
			type = mNet.waitMessage();
		
			if( type.equalsIgnoreCase(KskyBMMSPacket.T_SUBMIT_REQ)){
				handleSubmitReq(type);
				continue;
			}
			if( type.equalsIgnoreCase(KskyBMMSPacket.T_PING)){
				mLog.info("Relay PING T=[SEND] U=[{}]", mID);
				String linkKey = mNet.getString(KskyBMMSField.KEY);
				mNet.Pong(linkKey);
				mLog.info("Relay PONG T=[SEND] U=[{}]", mID);
				continue;					
			}
			if(KskyBMMSPacket.NODATA.equals(type)){
				// A NODATA result closes the link only after more than 120000 ms of disuse;
				// shorter gaps just loop again.
				if(System.currentTimeMillis()-mNet.getLastUsedTime()>120*1000) {
					mLog.error("timeout err=[{}]. close()", mNet.getErrMsg());
					mNet.close();
				}
				continue;
			}
			// Any other type, including an error result, ends the loop, and the link is then
			// closed below.
			mLog.info("[WARN] invalid type=["+type+"] err=["+mNet.getErrMsg()+"]");
			is_running = false;
		}
		
		mNet.close();
	}
		
	final String[] mCodeList = new String[] {"1000","2005","3004","3011","3014"};
	/**
	 * The position is static, so every sender instance shares one rotation: 1000, 2005, 3004,
	 * 3011, 3014, then back to 1000. The reset when it reaches 5 keeps the index from growing.
	 */
	static int mCodeListPos = 0;
	String getRandomResult() {
		if( mCodeListPos==mCodeList.length ) mCodeListPos = 0;
		return mCodeList[mCodeListPos++%mCodeList.length];
	}
	
	final String[] mTelcoList = new String[] {"10001","10002","10003"};
	static int mTelcoListPos = 0;
	String getRandomTelco() {
		if( mTelcoListPos==mTelcoList.length ) mTelcoListPos = 0;
		return mTelcoList[mTelcoListPos++ % mTelcoList.length];
	}
	
	static int seed = 0;

	// 첨부마다 "이름 크기" : MDATA 의 Content-Type (name, 없으면 TXT) 과 Content-Seq 다음 빈 줄 뒤의 base64 본문
	String attachments() {
		String files = "", name = "";
		int skip = -1;
		for (String line : mNet.mReadBuffer.toString().split("\r\n")) {
			// With no colon, indexOf gives -1, so the whole line is kept.
			String v = line.substring(line.indexOf(':') + 1);
			if (v.startsWith("Content-Type")) name = v.contains("name=") ? v.substring(v.indexOf("name=") + 5).replace("\"", "") : "TXT";
			else if (v.startsWith("Content-Seq")) skip = 1;
			else if (skip > 0) skip--;
			else if (skip == 0) { files += (files.length() > 0 ? ", " : "") + name + " " + Base64.getMimeDecoder().decode(v).length; skip = -1; }
		}
		return files;
	}

	/**
	 * Always returns 0. The equals check below is case-sensitive, while run matched with
	 * equalsIgnoreCase, so a differently-cased submit is stored without a reply.
	 */
	int handleSubmitReq( String type ) {
		
			String msg_key = mNet.getString(KskyBMMSField.KEY);
			mLog.info("DLV K=["+msg_key+"] FILES=["+attachments()+"]");
		
			Util.sleep(sleep);
	
			String msgType = "MMS";
			if( KskyBMMSPacket.T_SUBMIT_REQ.equals(type) ) {
				mNet.SubmitRes(msg_key, "100");
			}
			mLog.info("DAK K=["+msg_key+"]");

				
			Hashtable<String, String> report = new Hashtable<String,String>();
			report.put("KEY", msg_key);
			report.put("DSTADDR",mNet.getString(KskyBMMSField.RECEIVER));
			report.put("RESULT", getRandomResult());
			report.put("MOBILECOM", getRandomTelco());
			report.put("TYPE", msgType);
			
			// Stored after the reply, so each acknowledged key gets exactly one pending report.
			mReports.put(msg_key, report);
			
					
			return 0;
	}
}
