package priralio.common.util;

import java.util.ArrayList;

import priralio.common.conf.ConfigDefault;

/**
 * 중계사 접속 계정(세션) 한 개의 설정.
 * config.xml / session.xml / route table / agent.conf(legacy) 에서 읽어 채운다.
 */
public class SessionBean {

	/** 장애 알림 문구 기본값 : %s = 세션 아이디, %s = connected/disconnected */
	public static final String DEFAULT_EMERGENCY_MSG = "%s %s";

	/** 세션 아이디 (미설정 null : Flint 가 null 로 확인한다) */
	private String mId = null;
	/** 중계사 구분 : LGU, LGU2, SKN, Xroshot, ARREO, ARREOV2, ARREOV3, KskyB, Infobank
	 *  (agent.conf 의 sms.gw.* / mms.gw.* 는 구분이 없으므로 LG U+ 로 본다) */
	private String mClassId = "LGU";
	/** 이 세션을 쓰는 발송 테이블 번호 (1부터) */
	private int mTableSeq = 1;

	private String mIp = "";
	/** 포트 (ARREOV3 는 "rcv,rpt" 처럼 ',' 로 여러 개) */
	private String mPort = "";

	/** 발송을 위한 복호화된 패스워드 (미설정 null) */
	private String mNPwd = null;
	/** 로그/설정파일을 위한 암호화(base64)된 패스워드 */
	private String mEPwd = "";

	private int mCps = 0;
	private int mSendRatio = 1;
	/** LGU2 MMS 한 번에 묶어 보내는 수신자 수 */
	private int mMultiCnt = ConfigDefault.MMS_MULTI_CNT;

	private ArrayList<String> mEmergencyTel = new ArrayList<String>();
	private String mEmergencyCallback = "";
	private String mEmergencyMsg = DEFAULT_EMERGENCY_MSG;

	/** ARREO 수신/리포트 서버 정보 */
	private String mArreoRcv = "";
	private String mArreoRpt = "";

	/** 마지막으로 접속이 끊긴 시각 (ms). 만들어진 시각으로 시작한다 */
	private volatile long mSendDisconnectTime = System.currentTimeMillis();
	private volatile long mReceiveDisconnectTime = System.currentTimeMillis();

	public SessionBean() {
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getClassId() {
		return mClassId;
	}

	public void setClassId(String class_id) {
		mClassId = class_id;
	}

	public int getTableSeq() {
		return mTableSeq;
	}

	public void setTableSeq(int table_seq) {
		mTableSeq = table_seq;
	}

	public String getIp() {
		return mIp;
	}

	public void setIp(String ip) {
		mIp = ip == null ? "" : ip.trim();
	}

	public String getPort() {
		return mPort;
	}

	public void setPort(String port) {
		mPort = port == null ? "" : port.trim();
	}

	public void setPort(int port) {
		mPort = String.valueOf(port);
	}

	public String getNPwd() {
		return mNPwd;
	}

	public void setNPwd(String pwd) {
		mNPwd = pwd;
	}

	public String getEPwd() {
		return mEPwd;
	}

	public void setEPwd(String pwd) {
		mEPwd = pwd == null ? "" : pwd;
	}

	public int getCps() {
		return mCps;
	}

	public void setCps(int cps) {
		mCps = cps;
	}

	public int getSendRatio() {
		return mSendRatio;
	}

	public void setSendRatio(int ratio) {
		mSendRatio = ratio;
	}

	public int getMultiCnt() {
		return mMultiCnt;
	}

	public void setMultiCnt(int multi_cnt) {
		mMultiCnt = multi_cnt;
	}

	public ArrayList<String> getEmergencyTel() {
		return mEmergencyTel;
	}

	public void addEmergencyTel(String tel) {
		if (tel == null || tel.trim().length() == 0) {
			return;
		}
		mEmergencyTel.add(tel.trim());
	}

	public String getEmergencyCallback() {
		return mEmergencyCallback;
	}

	public void setEmergencyCallback(String callback) {
		mEmergencyCallback = callback == null ? "" : callback.trim();
	}

	public String getEmergencyMsg() {
		return mEmergencyMsg;
	}

	/** 비어 있으면 기본 문구를 쓴다 (Sender 가 String.format 으로 id, 상태를 넣는다) */
	public void setEmergencyMsg(String msg) {
		if (msg == null || msg.trim().length() == 0) {
			mEmergencyMsg = DEFAULT_EMERGENCY_MSG;
		} else {
			mEmergencyMsg = msg;
		}
	}

	public String getArreoRcv() {
		return mArreoRcv;
	}

	public void setArreoRcv(String rcv) {
		mArreoRcv = rcv == null ? "" : rcv.trim();
	}

	public String getArreoRpt() {
		return mArreoRpt;
	}

	public void setArreoRpt(String rpt) {
		mArreoRpt = rpt == null ? "" : rpt.trim();
	}

	public long getSendDisconnectTime() {
		return mSendDisconnectTime;
	}

	public void setSendDisconnectTime(long time) {
		mSendDisconnectTime = time;
	}

	public long getReceiveDisconnectTime() {
		return mReceiveDisconnectTime;
	}

	public void setReceiveDisconnectTime(long time) {
		mReceiveDisconnectTime = time;
	}

	/** 로그용 요약 (패스워드는 넣지 않는다) */
	@Override
	public String toString() {
		return mClassId + ":" + mId + "@" + mIp + ":" + mPort + " T" + mTableSeq;
	}
}
