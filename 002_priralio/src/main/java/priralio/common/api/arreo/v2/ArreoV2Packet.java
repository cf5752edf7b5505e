package priralio.common.api.arreo.v2;

import yoyozo.net.Net;
import yoyozo.util.NetByte;
import yoyozo.util.Timex;

public class ArreoV2Packet extends Net
{
	//////////////////////////////////////////////////////////////////////
	// 메시지 Error Code
	public static final int PACKET_ERROR	= -101;
	public static final int ERROR			= -1;
	public static final int SOCKET_ERROR	= -2;

	public static final int TIMEOUT 		= -100;
	public static final int UNKNOWN 		= 999;
	  
	public static final int    E_OK                = 0;                            /* 전송성공(접수성공시 */
	public static final int    E_SYSFAIL           = 1;                            /* 전송실패(시스템실패) */
	public static final int    E_AUTH_FAIL         = 2;                            /* 전송실패(인증에러) */
	public static final int    E_FORMAT_ERR        = 3;                            /* 전송실패(포맷오류) */
	public static final int    E_NOT_BOUND         = 4;                            /* 전송실패(bind 하지 않았음) */
	public static final int    E_NO_DESTIN         = 5;                            /* 전송실패(메시지 서버가 죽어있는 지 체크)(아레오) */
	// 전송유효성
	public static final int    E_DUPLICATE         = 10;                           /* 중복에러(아레오) */
	public static final int    E_OUTOFQUOTA        = 11;                           /* 건수초과(아레오) */

	public static final int    SUCCESS             = -100;                         /* 이통사 수신처리 (이 결과는 이통사로부터 수신하는 리포트 코드에만 사용됨) */

	// 단순접수에러
	public static final int    E_NO_DESTIN_T       = 2;                            /* 수신처리 전혀 없음   */
	public static final int    E_NO_DESTIN_S       = 3;                            /* 수신처리 한군데 없음*/
	public static final int    E_NO_DESTIN_R       = 4;                            /* 수신처리 전혀 없음   */
	public static final int    E_NO_DEFINE         = 5;                            /* 연결 안됨  */
	// 기타 전송 에러
	public static final int    E_PORTOUT           = 10;                           /* 전방에서 번호이동단말에 대해 에러보고 */
	public static final int    E_PORTOUT_SKT       = 11;                           /* 전방에서 번호이동단말에 대해 에러보고 */
	public static final int    E_PORTOUT_KTF       = 12;
	public static final int    E_PORTOUT_LGT       = 13;
	public static final int    E_NPDB_FAIL         = 15;                           /* 번호이동인증실패 */
	//전방에서 번호이동단말에 대해 전달하는 에러
	public static final int    E_PORTOUT_SKT2      = 20;
	// 필터링 & 부가서비스 에러코드
	public static final int    E_SPAM_CALLBACK     = 60;                           /* 잘못된 발신번호로 스팸으로 차단 */
	public static final int    E_SPAM              = 61;                           /* 스팸으로 차단 */
	public static final int    E_SPAM_AD           = 70;                           /* 광고성 SKT sms에 대해 에러처리 */
	public static final int    E_SPAM_AD2          = 71;                           /* 광고성 KTF sms에 대해 에러처리 */
	// 단말단 에러코드
	public static final int    E_NO_WAP            = 89;                           /* wap /html/ mms 에러 */
	public static final int    E_DEST_BUSY         = 90;                           /* 단말이 busy 해서 에러 */
	public static final int    E_USER_DELETE       = 91;                           /* 유저가 사용자 설정으로 에러처리 함 */
	public static final int    E_MSG_FULL          = 92;                           /* 단말 메시지 flood */
	public static final int    E_POWER_OFF         = 93;                           /* 전원 들어 있지 않음 */
	public static final int    E_POSTPON           = 94;                           /* 단말이 idle이 아닌 상태 */
	public static final int    E_SMS_DENIED        = 95;                           /* sms거부하는 단말장애 */
	public static final int    E_EXPIRED_T         = 96;                           /* 수신처리 */
	public static final int    E_EXPIRED_R         = 97;                           /* 수신처리 */
	public static final int    E_PROCESS2          = 99;                           /* 전송진행중 (10분 이 내에 최종 전송 성공리포트를 수신하지 못함) */
	
	//////////////////////////////////////////////////////////////////////
	// 메시지 Type
	public static final int ALIVE 					= 6;
	public static final int ALIVE_ACK 				= 7;
	public static final int BIND 					= 14;
	public static final int BIND_ACK 				= 15;
	public static final int SUBMIT 					= 16;
	public static final int SUBMIT_ACK 				= 17;
	public static final int REPORT 					= 18;
	public static final int REPORT_ACK 				= 19;
	
	//////////////////////////////////////////////////////////////////////
	// 패킷 PADDING
	public static final char PADDING = 0;
	
	//////////////////////////////////////////////////////////////////////
	// 패킷 길이
	public static final int LEN_MSGTYPE 		    = 2;
	public static final int LEN_MSGLEN 				= 4;
	public static final int LEN_HEADER 				= LEN_MSGTYPE + LEN_MSGLEN;
	//////////////////////////////////////////////////////////////////////
	// BIND
	public static final int LEN_B_CMP_ID 			= 15;
	public static final int LEN_B_AUTH_SEQ 			= 5;
	public static final int LEN_B_VERSION 			= 10;
	public static final int LEN_BIND 				= LEN_B_CMP_ID + LEN_B_AUTH_SEQ + LEN_B_VERSION;
	// BIND ACK
	public static final int LEN_B_A_RESULT 			= 2;
	public static final int LEN_BIND_ACK 			= LEN_B_A_RESULT;
	//////////////////////////////////////////////////////////////////////
	// SUBMIT
	public static final int LEN_S_SEQ_NO2 			= 20;
	public static final int LEN_S_CMP_USR_ID 		= 5;
	public static final int LEN_S_ODR_FG 			= 1;
	public static final int LEN_S_MSG_GB 			= 1;
	public static final int LEN_S_SMS_GB 			= 1;
	public static final int LEN_S_USED_CD 			= 3;
	public static final int LEN_S_CMP_MSG_ID 		= 20;
	public static final int LEN_S_SND_PHN_ID 		= 15;
	public static final int LEN_S_RCV_PHN_ID 		= 15;
	public static final int LEN_S_CALLBACK 			= 15;
	public static final int LEN_S_SND_MSG 			= 200;
	public static final int LEN_S_CMP_SND_DTTM 		= 14;
	public static final int LEN_S_TIMEOUT 			= 7;
	public static final int LEN_S_RSRVD_ID 			= 20;
	public static final int LEN_S_NAT_CD 			= 3;
	public static final int LEN_S_RSRVD 			= 32;
	public static final int LEN_SUBMIT 				= LEN_S_SEQ_NO2 + LEN_S_CMP_USR_ID + LEN_S_ODR_FG + LEN_S_MSG_GB + LEN_S_SMS_GB + LEN_S_USED_CD + LEN_S_CMP_MSG_ID + 
													  LEN_S_SND_PHN_ID + LEN_S_RCV_PHN_ID + LEN_S_CALLBACK + LEN_S_SND_MSG + LEN_S_CMP_SND_DTTM + LEN_S_TIMEOUT + 
													  LEN_S_RSRVD_ID + LEN_S_NAT_CD + LEN_S_RSRVD;	
	// SUBMIT ACK
	public static final int LEN_S_A_RESULT 			= 2;
	public static final int LEN_S_A_SEQ_NO2 		= 20;
	public static final int LEN_SUBMIT_ACK 			= LEN_S_A_RESULT + LEN_S_A_SEQ_NO2;
	//////////////////////////////////////////////////////////////////////
	// ALIVE
	public static final int LEN_A_CMP_ID 			= 15;
	public static final int LEN_A_AUTH_SEQ 			= 5;
	public static final int LEN_ALIVE 				= LEN_A_CMP_ID + LEN_A_AUTH_SEQ;
	
	// ALIVE ACK
	public static final int LEN_A_A_RESULT 			= 2;
	public static final int LEN_ALIVE_ACK 			= LEN_A_A_RESULT;
	//////////////////////////////////////////////////////////////////////
	// REPORT
	public static final int LEN_R_SEQ_NO2 			= 20;
	public static final int LEN_R_SND_PHN_ID 		= 15;
	public static final int LEN_R_RCV_PHN_ID 		= 15;
	public static final int LEN_R_CMP_MSG_ID 		= 20;
	public static final int LEN_R_REG_SND_DTTM 		= 14;
	public static final int LEN_R_DELIVERTIME 		= 14;
	public static final int LEN_R_RSLT_VAL 			= 4;
	public static final int LEN_R_RSRVD 			= 40;
	public static final int LEN_REPORT 				= LEN_R_SEQ_NO2 + LEN_R_SND_PHN_ID + LEN_R_RCV_PHN_ID + LEN_R_CMP_MSG_ID +
													  LEN_R_REG_SND_DTTM + LEN_R_DELIVERTIME + LEN_R_RSLT_VAL + LEN_R_RSRVD;
	// REPORT ACK
	public static final int LEN_R_A_SEQ_NO2 		= 20;
	public static final int LEN_R_A_RESULT 			= 2;
	public static final int LEN_REPORT_ACK 			= LEN_R_A_SEQ_NO2 + LEN_R_A_RESULT;
	
	// POSITION
	public static final int POS_H_START				= 0;
	// HEADER
	public static final int HEADER_LENGTH			= (LEN_MSGTYPE + LEN_MSGLEN);
	
	//////////////////////////////////////////////////////////////////////
	// 
	public int m_MsgType                            = 0;          // 메시지 Type	
	public String m_DeliverResult					= "";			// 결과 메시지의 급수신 되었을 경우의 결과 값
	public String m_DeliverDesc						= "";			// 결과 메시지의 급수신 되었을 경우 Code 설명
	public String ID								= null;			// 로그인 아이디
	public String PWD								= null;			// 로그인 패스워드
	public byte[] mReadBuffer						= null;			// 수신 버퍼
	public byte[] mWriteBuffer						= null;			// 송신 버퍼
	
	//////////////////////////////////////////////////////////////////////
	// 생성자
	public ArreoV2Packet(String host_ip, int host_port,  String id, String passwd)
	{
		super(host_ip, host_port);
		ID = id;
		PWD = passwd;
		
		mReadBuffer = new byte[400];
		mWriteBuffer = new byte[400];
		
		setSoTimeOut(1000);
	}
	
	/**
	 * 헤더에서 바디 길이를 읽는다.
	 */
	public int getBodyLen(byte[] buffer)
	{
		return Integer.parseInt(getStringFromByteStream(buffer, LEN_MSGTYPE, LEN_MSGLEN));
	}
	
	/**
	 * 패킷을 수신하고 Msg Type 종류에 따라 리턴한다.
	 */
	public int waitMessage() 
	{
		int n_res, body_len=0;
		
		NetByte.clear(mReadBuffer);
		
		// 1) 패킷의 HEADER를 수신한다. BODY 부분은 너무 길기 때문에 BODY 부분은 확인 후 분기처리하자.
		n_res = read(mReadBuffer, POS_H_START, HEADER_LENGTH);
		if (n_res == TIMEOUT)
		{
			return TIMEOUT;
		}
		if(n_res < 0) 
		{
			return ArreoV2Packet.SOCKET_ERROR;
		}
		
		// 2) HEADER를 해석한다.	
		body_len = Integer.parseInt(getStringFromByteStream(mReadBuffer, LEN_MSGTYPE, LEN_MSGLEN));
	
		// 3) Body Length가 Buffer 크기를 넘거나 값이 이상한 경우 에러처리
		if((body_len < 0) || ( body_len > mReadBuffer.length - LEN_HEADER)) 
		{
			setErrMsg("body len=["+body_len+"] is invalid");
			return PACKET_ERROR;
		}
		
		// 4) Body가 존재하는 경우 수신하자.
		if(body_len > 0) 
		{
			n_res = read(mReadBuffer, LEN_HEADER, body_len);			
			if (n_res == TIMEOUT)
			{
				setErrMsg("can't receive data more. body length=["+body_len+"],  " + getErrMsg());
				return PACKET_ERROR;
			}
			if(n_res < 0) 
			{
				return ArreoV2Packet.SOCKET_ERROR;
			}
		}
		
		// 5) 패킷종류에 따라서 처리한다. 없는 메시지 Type은 UNKNOWN으로 처리한다.
		int msgtype = Integer.parseInt(getStringFromByteStream(mReadBuffer, 0, LEN_MSGTYPE));
		if(msgtype == BIND)
		{
			m_MsgType = BIND;
		}
		else if(msgtype == BIND_ACK)
        {
            m_MsgType = BIND_ACK;
        }
		else if(msgtype == SUBMIT)
        {
            m_MsgType = SUBMIT;
        }
		else if(msgtype == SUBMIT_ACK)
        {
            m_MsgType = SUBMIT_ACK;
        }
		else if(msgtype == REPORT)
        {
            m_MsgType = REPORT;
        }
		else if(msgtype == REPORT_ACK)
		{
	        m_MsgType = REPORT_ACK;
	    }
		else if(msgtype == ALIVE)
		{
	        m_MsgType = ALIVE;
	    }
		else if(msgtype == ALIVE_ACK)
		{
	        m_MsgType = ALIVE_ACK;
	    }
		else
		{
            m_MsgType = UNKNOWN;
		}
		
		return m_MsgType;
	}
	
	/**
	 * BIND 메시지를 전송하고 Bind_Res 응답 메시지를 받는다.
	 */
	public boolean auth()
	{
		if (sendBindReq(ID, PWD, "2.6") == false)
		{
			return false;
		}

		waitMessage();
		if (getMsgType(mReadBuffer) != BIND_ACK)
		{
			setErrMsg("Bind Res needed. but type=[" + getMsgType(mReadBuffer) + "]");
			return false;
		}

		if (getResult(mReadBuffer) != E_OK)
		{
			setErrMsg("Bind fail. result code=[" + getResult(mReadBuffer) + "]");
			return false;
		}
		
		return true;
	}
	
	
	public void setHeader(byte[] buffer, int msgType, int msgLen)
	{
		int pos = POS_H_START;
		
		// Msg Type
		setString2ByteStream(buffer, pos, fillPosition(String.valueOf(msgType), LEN_MSGTYPE, "0", "R"), LEN_MSGTYPE);
		pos += LEN_MSGTYPE;
		
		// Msg Length
		setString2ByteStream(buffer, pos, String.valueOf(msgLen), LEN_MSGLEN);
		pos += LEN_MSGLEN;
	}
	
	/**
	 * 인증 요청 메시지를 전송한다.
	 */
	public boolean sendBindReq(String login_id, String login_pwd, String version)
	{
		NetByte.clear(mWriteBuffer);
		
		int pos = POS_H_START;
		// Header
		
		setHeader(mWriteBuffer, BIND, LEN_BIND);
		pos += HEADER_LENGTH;		
		// cmp_id
		setString2ByteStream(mWriteBuffer, pos, login_id, LEN_B_CMP_ID);	
		pos += LEN_B_CMP_ID;		
		// auth_seq
		setString2ByteStream(mWriteBuffer, pos, login_pwd, LEN_B_AUTH_SEQ);	
		pos += LEN_B_AUTH_SEQ;			
		// version
		setString2ByteStream(mWriteBuffer, pos, version, LEN_B_VERSION);	
		pos += LEN_B_VERSION;			
			
		return write(mWriteBuffer, 0, HEADER_LENGTH + LEN_BIND);
	}
	
	/**
	 * 인증 요청에 대한 응답 메시지를 전송한다.
	 */
	public boolean sendBindRes(String result)
	{
		NetByte.clear(mWriteBuffer);
		
		int pos = POS_H_START;
		// Header
		setHeader(mWriteBuffer, BIND_ACK, LEN_BIND_ACK);
		pos += HEADER_LENGTH;		
		// result
		setString2ByteStream(mWriteBuffer, pos, result, LEN_B_A_RESULT);	
		pos += LEN_B_A_RESULT;		
			
		return write(mWriteBuffer, 0, HEADER_LENGTH + LEN_BIND_ACK);
	}
	
	/**
    S_SEQ_NO2                                      20      연속번호
    S_CMP_USR_ID                                    5      이통사 코드(아레오 지정코드)
    S_ODR_FG                                       1      데이터 차선  0 : BULK     1: MANY 2 : ONE
    S_MSG_GB                                       1      메시지 종류 0 : SMS, 1 : LMS,   2 : MMS
    S_SMS_GB                                       1      평문암호 구분
    S_USED_CD                                      3      아레오 프록시로 단순하게 전달
    S_CMP_MSG_ID                                   20      이통사 연결 아이디 -> 아레오가 채번해서 전달
    S_SND_PHN_ID                                   15      수신 전화번호
    S_RCV_PHN_ID                                   15      발신 전화번호
    S_CALLBACK                                     15      회신번호(아레우지정)
    S_SND_MSG                                      200      전송메시지
    S_CMP_SND_DTTM                                 14      예약시간 YYYYMMDDHHMISS
    S_TIMEOUT                                      7      유효시간
    S_RSRVD_ID                                     20      예약 시스템 아이디
    S_NAT_CD                                       3      국가코드
    S_RSRVD                                        32      공백으로 채움	
	 */
	
	/**
	 * 메시지 packet 전송한다.
	 */
	public boolean sendSubmitReq(int pid, String serial_num, String callback, String destaddr, String message, String msgType)
	{
		NetByte.clear(mWriteBuffer);
		
		int pos = POS_H_START;
		// Header
		setHeader(mWriteBuffer, SUBMIT, LEN_SUBMIT);
		pos += HEADER_LENGTH;
		
		// S_SEQ_NO2 : 연속번호
		setString2ByteStream(mWriteBuffer, pos, serial_num, LEN_S_SEQ_NO2);	
		pos += LEN_S_SEQ_NO2;
		
		// S_CMP_USR_ID :  이통사 코드
		setString2ByteStream(mWriteBuffer, pos, "", LEN_S_CMP_USR_ID);	
		pos += LEN_S_CMP_USR_ID;
		
		// S_ODR_FG : 데이터 전송 차선
		setString2ByteStream(mWriteBuffer, pos, "2", LEN_S_ODR_FG);	
		pos += LEN_S_ODR_FG;
		
		// S_MSG_GB : 메시지 종류 0 : SMS, 1 : LMS,   2 : MMS
		setString2ByteStream(mWriteBuffer, pos, ArreoCodeConverter.convertMsgType(msgType), LEN_S_MSG_GB);
		pos += LEN_S_MSG_GB;
		
		// S_SMS_GB : 평문암호 구분
		setString2ByteStream(mWriteBuffer, pos, "1", LEN_S_SMS_GB);	
		pos += LEN_S_SMS_GB;
		
		// S_USED_CD : 아레오 프록시로 단순하게 전달
		setString2ByteStream(mWriteBuffer, pos, "00", LEN_S_USED_CD);
		pos += LEN_S_USED_CD;
		
		// S_CMP_MSG_ID : 이통사 연결 아이디 -> 아레오가 채번해서 전달
		setString2ByteStream(mWriteBuffer, pos, serial_num, LEN_S_CMP_MSG_ID);	
		pos += LEN_S_CMP_MSG_ID;		
		
		// S_SND_PHN_ID : 수신 전화번호
		setString2ByteStream(mWriteBuffer, pos, destaddr, LEN_S_SND_PHN_ID);
		pos += LEN_S_SND_PHN_ID;		
		
		// S_RCV_PHN_ID : 발신 전화번호
		setString2ByteStream(mWriteBuffer, pos, callback, LEN_S_RCV_PHN_ID);
		pos += LEN_S_RCV_PHN_ID;		
		
		// S_CALLBACK : 회신번호(아레우지정) 
		setString2ByteStream(mWriteBuffer, pos, callback, LEN_S_CALLBACK);
		pos += LEN_S_CALLBACK;		
		
		// S_SND_MSG : 전송메시지
		setString2ByteStream(mWriteBuffer, pos, message, LEN_S_SND_MSG);
		pos += LEN_S_SND_MSG;		
		
		// S_CMP_SND_DTTM : 현재시간 YYYYMMDDHHMISS
		setString2ByteStream(mWriteBuffer, pos, Timex.toFormat14(), LEN_S_CMP_SND_DTTM);
		pos += LEN_S_CMP_SND_DTTM;		
		
		// S_TIMEOUT : 유효시간
		setString2ByteStream(mWriteBuffer, pos, "86400", LEN_S_TIMEOUT);	
		pos += LEN_S_TIMEOUT;
		
		// S_RSRVD_ID : 예약 시스템 아이디
		setString2ByteStream(mWriteBuffer, pos, "", LEN_S_RSRVD_ID);	
		pos += LEN_S_RSRVD_ID;
		
		// S_NAT_CD : 국가코드
		// 한국  82
		// 일본 81
		// 홍콩 852
		// 중국  86
		// 멕시코  52
		// 캐나다  1
		// 미국  1
		setString2ByteStream(mWriteBuffer, pos, "82", LEN_S_NAT_CD);	
		pos += LEN_S_NAT_CD;
		
		// S_RSRVD : 공백으로 채움
		setString2ByteStream(mWriteBuffer, pos, "", LEN_S_RSRVD);	
		pos += LEN_S_RSRVD;
			
		return write(mWriteBuffer, 0, HEADER_LENGTH + LEN_SUBMIT);
	}
	
	/**
	 * 메시지 응답 packet을 전송한다.
	 */
	public boolean sendSubmitRes(String result, String serial_num)
	{
		NetByte.clear(mWriteBuffer);
		
		int pos = POS_H_START;
		// Header
		setHeader(mWriteBuffer, SUBMIT_ACK, LEN_SUBMIT_ACK);
		pos += HEADER_LENGTH;
		
		// A_RESULT : 결과값
		setString2ByteStream(mWriteBuffer, pos, result, LEN_S_A_RESULT);
		pos += LEN_S_A_RESULT;					
		
		// A_SEQ_NO2 : 연속번호
		setString2ByteStream(mWriteBuffer, pos, serial_num, LEN_S_A_SEQ_NO2);
		pos += LEN_S_A_SEQ_NO2;					
		
		return write(mWriteBuffer, 0, HEADER_LENGTH + LEN_SUBMIT_ACK);
	}
	
	/**
	 * 메시지 전송 결과 packet을 전송한다.
	 */
	public boolean sendReportReq(String result, String serial_num, String sndPhn, String rcvPhn, String deliverytime, String telecom_id)
	{
		NetByte.clear(mWriteBuffer);
		
		int pos = POS_H_START;
		// Header
		setHeader(mWriteBuffer, REPORT, LEN_REPORT);
		pos += HEADER_LENGTH;
		
		// R_SEQ_NO2 : 연속번호
		setString2ByteStream(mWriteBuffer, pos, serial_num, LEN_R_SEQ_NO2);
		pos += LEN_R_SEQ_NO2;					
		
		// R_SND_PHN_ID : 수신 전화번호
		setString2ByteStream(mWriteBuffer, pos, sndPhn, LEN_R_SND_PHN_ID);	
		pos += LEN_R_SND_PHN_ID;		
		
		// R_RCV_PHN_ID : 발신 전화번호
		setString2ByteStream(mWriteBuffer, pos, rcvPhn, LEN_R_RCV_PHN_ID);	
		pos += LEN_R_RCV_PHN_ID;		
		
		// R_CMP_MSG_ID : 매칭시킬 아레오연번
		setString2ByteStream(mWriteBuffer, pos, serial_num, LEN_R_CMP_MSG_ID);	
		pos += LEN_R_CMP_MSG_ID;		
		
		// R_REG_SND_DTTM : 예약시간
		setString2ByteStream(mWriteBuffer, pos, "", LEN_R_REG_SND_DTTM);	
		pos += LEN_R_REG_SND_DTTM;		
		
		// R_DELIVERTIME : 수신시간(YYYYMMDDHHMISS)
		setString2ByteStream(mWriteBuffer, pos, "", LEN_R_DELIVERTIME);	
		pos += LEN_R_DELIVERTIME;		
		
		// R_RSLT_VAL : 이통사 결과코드
		setString2ByteStream(mWriteBuffer, pos, "", LEN_R_RSLT_VAL);	
		pos += LEN_R_RSLT_VAL;		
		
		// R_RSRVD : 사용하지 않음
		setString2ByteStream(mWriteBuffer, pos, "", LEN_R_RSRVD);	
		pos += LEN_R_RSRVD;		
		
		return write(mWriteBuffer, 0, HEADER_LENGTH + LEN_REPORT);		
	}
	
	/**
	 * 전송결과에 대한 응답을 전송한다.
	 */
	public boolean sendReportRes(String serial_num, int result)
	{
		NetByte.clear(mWriteBuffer);
		
		int pos = POS_H_START;
		// Header
		setHeader(mWriteBuffer, REPORT_ACK, LEN_REPORT_ACK);
		pos += HEADER_LENGTH;
		
		// R_A_SEQ_NO2 : 연속번호
		setString2ByteStream(mWriteBuffer, pos, serial_num, LEN_R_A_SEQ_NO2);
		pos += LEN_R_A_SEQ_NO2;					
		
		// R_A_RESULT : 결과값
		setString2ByteStream(mWriteBuffer, pos, fillPosition(""+result, LEN_R_A_RESULT, "0", "R"), LEN_R_A_RESULT);
		pos += LEN_R_A_RESULT;					
		
		return write(mWriteBuffer, 0, HEADER_LENGTH + LEN_REPORT_ACK);		
	}
	
	
	/**
	 * 연결체크 메시지를 전송한다.
	 */
	public boolean sendLinkchkReq(String login_id, String login_pwd)
	{
		NetByte.clear(mWriteBuffer);
		
		int pos = POS_H_START;
		// Header
		setHeader(mWriteBuffer, ALIVE, 30);
		pos += HEADER_LENGTH;		
		
		// CMP_ID
		setString2ByteStream(mWriteBuffer, pos, login_id, LEN_A_CMP_ID);	
		pos += LEN_A_CMP_ID;
		
		// AUTH_SEQ
		setString2ByteStream(mWriteBuffer, pos, login_pwd, LEN_A_AUTH_SEQ);	
		pos += LEN_A_AUTH_SEQ;
		
		return write(mWriteBuffer, 0, HEADER_LENGTH + LEN_ALIVE);		
	}
	
	
	/**
	 * 연결체크 응답 메시지를 전송한다.
	 */
	public boolean sendLinkchkRes(String result)
	{
		NetByte.clear(mWriteBuffer);
		
		int pos = POS_H_START;
		// Header
		setHeader(mWriteBuffer, ALIVE_ACK, 30);
		pos += HEADER_LENGTH;		
		
		// RESULT
		setString2ByteStream(mWriteBuffer, pos, result, LEN_A_A_RESULT);	
		pos += LEN_A_A_RESULT;
			
		return write(mWriteBuffer, 0, HEADER_LENGTH + LEN_ALIVE_ACK);		
	}

	boolean setNum2ByteStream(byte data[], int start_pos, int num, int type)
	{
		NetByte.encodeUnsignedInt(num, data, start_pos, type);
		return true;
	}
	
	boolean setString2ByteStream(byte data[], int start_pos, String str, int max_str_len)
	{
		NetByte.encodeString(str, data, start_pos, max_str_len);	
		return true;
	}
	
	int getNumFromByteStream(byte msg_packet[], int start_pos, int len)
	{
		return ((int)NetByte.decodeUnsignedInt(msg_packet, start_pos, len));
	}
	
	String getStringFromByteStream(byte msg_packet[], int start_pos, int len)
	{
		return (NetByte.decodeString(msg_packet, start_pos, len)).trim();
	}
	
	public int getMsgType(byte[] buffer)
	{
		return Integer.parseInt(getStringFromByteStream(buffer, 0, LEN_MSGTYPE));
	}
	
	public String getMsgBodyLen(byte[] buffer)
	{
		return getStringFromByteStream(buffer, LEN_MSGTYPE, LEN_MSGLEN);
	}
	
	public int getResult(byte[] buffer)
	{
		return Integer.parseInt(getStringFromByteStream(buffer, 6, 2));
	}
	
	// 기본 수신된 메시지에 대한 결과 
	public int getResult()
	{		
		return getResult(mReadBuffer);
	}
	
	public String getMsgKey()
	{	
		return getStringFromByteStream(mReadBuffer, LEN_HEADER+LEN_B_A_RESULT, LEN_S_A_SEQ_NO2);
	}
	
	public String getReportSeqNo()
	{	
		return getStringFromByteStream(mReadBuffer, LEN_HEADER+LEN_R_SEQ_NO2, LEN_S_SEQ_NO2);
	}
	
	public String getReportCmpMsgId()
	{	
		return getStringFromByteStream(mReadBuffer, LEN_HEADER+LEN_R_SEQ_NO2 + LEN_R_SND_PHN_ID+ LEN_R_RCV_PHN_ID, LEN_R_CMP_MSG_ID);
	}
	
	public String getDeliverTime()
	{	
		String deliverTime = getStringFromByteStream(mReadBuffer, LEN_HEADER+LEN_R_SEQ_NO2 + LEN_R_SND_PHN_ID+ LEN_R_RCV_PHN_ID+LEN_R_CMP_MSG_ID+LEN_R_REG_SND_DTTM, LEN_R_DELIVERTIME);
		if( deliverTime.length() == 14)
		{
			return deliverTime;
		}
		else
		{
			return "19700101000000";	
		}
	}
	
	public int getReportRsltVal()
	{	
		return Integer.parseInt(getStringFromByteStream(mReadBuffer, LEN_HEADER + LEN_R_SEQ_NO2 + LEN_R_SND_PHN_ID+ LEN_R_RCV_PHN_ID+LEN_R_CMP_MSG_ID+LEN_R_REG_SND_DTTM+LEN_R_DELIVERTIME, LEN_R_RSLT_VAL));
	}
	
	/**
	 * 정해진 길이만큼 한편에 fillData를 채운다.
	 *
	 * @param data				데이타의 값
	 * @param len				최대 길이
	 * @param fillData			채울 문자열
	 * @param side				"R"이면 데이터 앞쪽을, 그 외에는 데이터 뒤쪽을 채운다.
	 * @return String           채워진 문자열
	 */
	public static String fillPosition(String data, int len, String fillData, String side) 
	{
		String value = "";
		
		int sub = len - data.getBytes().length;
		if(side.equalsIgnoreCase("R")) 
		{
			for(int i=0; i<sub; i++) 
			{
				value += fillData;
			}
			value += data;
		} 
		else 
		{
			for(int i=0; i<sub; i++) 
			{
				value += fillData;
			}
			value = data + value;
		}
		
		return value;
	}
}
