/*
 * Frames and exchanges fixed-length text packets with a remote peer over the socket inherited from
 * Net. Each packet is an 8-byte message type, an 8-digit zero-padded body length and a body of
 * fixed-width fields. Send methods clear the shared 512-byte write buffer, lay the fields out at
 * running offsets and write header plus body in one call. waitMessage reads a header and then the
 * announced body into the shared read buffer and classifies the type. The get accessors pull
 * results, keys and report fields from fixed offsets of that buffer, so they only describe the
 * message most recently read. info fetches server address lists on a short-lived connection, and
 * auth reconnects and binds with the stored id and password.
 */
package priralio.common.api.arreo.v3;

import java.util.ArrayList;

import priralio.common.log.AgentLog;

import yoyozo.net.Net;
import yoyozo.util.NetByte;
import yoyozo.util.Timex;

public class ArreoV3Packet extends Net {
    /**
     * Status strings that waitMessage can return in place of a message type; callers compare its
     * return against these and the message type constants.
     */
    public static final String  PACKET_ERROR                = "PACKET_ERROR";              // 패킷 bodylen 조작할때
    public static final String  ERROR                       = "ERROR";                     // 접속 실패
    public static final String  SOCKET_ERROR                = "SOCKET_ERROR";              // 소켓 에러
    public static final String  TIMEOUT                     = "TIMEOUT";                   // 타임아웃 
    public static final String  UNKNOWN                     = "UNKNOWN";                   // 모르는 프로토콜 받음.
    
    // Agent Result Code
    public static final int     E_OK                        = 0; 
    /**
     * Codes 1 to 11 share numbers with the SMS result codes below (2 to 5, 10, 11), so the meaning
     * of a value depends on which field it came from.
     */
    public static final int     E_SYSFAIL                   = 1; 
    public static final int     E_AUTH_FAIL                 = 2; 
    public static final int     E_FORMAT_ERR                = 3; 
    public static final int     E_NOT_BOUND                 = 4; 
    public static final int     E_NO_DESTIN                 = 5; 
    public static final int     E_DUPLICATE                 = 10; 
    public static final int     E_OUTOFQUOTA                = 11; 
    /**
     * waitMessage compares the return of read() against this value: a header read that returns it
     * yields TIMEOUT, and a body read that returns it yields PACKET_ERROR.
     */
    public static final int     SUCCESS                     = -100; 

    // SMS Result Code
    public static final int     E_NO_DESTIN_T               = 2; 	//수신번호 사업자코드 오류 
    public static final int     E_NO_DESTIN_S               = 3; 	//발신번호 사업자코드 오류 
    public static final int     E_NO_DESTIN_R               = 4; 	//착신번호 사업자코드 오류 
    public static final int     E_NO_DEFINE                 = 5; 	//등록되지 않은 발신번호 
    public static final int     E_PORTOUT                   = 10; //PORT OUT번호 
    public static final int     E_PORTOUT_SKT               = 11; //SKT 가입자 아님 
    public static final int     E_PORTOUT_KTF               = 12; //KTF 가입자 아님 
    public static final int     E_PORTOUT_LGT               = 13; //LGT 가입자 아님 
    public static final int     E_NPDB_FAIL                 = 15; //NPDB 조회 실패 
    
    public static final int     E_PORTOUT_SKT2              = 20; //일제용(ft) SKT 가입자 아님 
    public static final int     E_SPAM_CALLBACK             = 60; //스팸폰번호 
    public static final int     E_SPAM                      = 61; //스팸문구 
    public static final int     E_SPAM_AD                   = 70; //스팸폰번호 및 문구 
    public static final int     E_SPAM_AD2                  = 71; //광고폰번호 
    public static final int     E_NO_WAP                    = 89; //WAP을 지원하지 않음......(MMS) 
    public static final int     E_DEST_BUSY                 = 90; //착신장애,결번,Busy 
    public static final int     E_USER_DELETE               = 91; //가입자 삭제 
    public static final int     E_MSG_FULL                  = 92; //메세지 화면표시 에러, Mobile ID error 
    public static final int     E_POWER_OFF                 = 93; //전원 Off 
    public static final int     E_POSTPON                   = 94; //Inside message (CIS), Postpone 
    public static final int     E_SMS_DENIED                = 95; //SMS Unsubscribe, Incomplete message (CIS), Unspecified IO error 
    public static final int     E_EXPIRED_T                 = 96; //전송 기간 만료(착신 사업자) 
    public static final int     E_EXPIRED_R                 = 97; //전송 기간 만료 
    public static final int     E_PROCESS2                  = 99; // reserved
    
    
    // Message Type Define
    public static final String  INFO                        = "AGTQCONL";
    public static final String  INFO_ACK                    = "AGTRCONL";
    public static final String  BIND                        = "AGTQCONA";
    public static final String  BIND_ACK                    = "AGTRCONA";
    public static final String  SUBMIT                      = "AGTQSNDS"; 
    public static final String  SUBMIT_ACK                  = "AGTRSNDS"; 
    public static final String  SUBMIT_ACK2                 = "AGTRSNDA";   // SMS AGENT Specific
    public static final String  REPORT                      = "RPTQREPS"; 
    public static final String  REPORT_ACK                  = "RPTRREPS"; 
    public static final String  ALIVE                       = "AGTQCHKS"; 
    public static final String  ALIVE_ACK                   = "AGTRCHKS"; 
    public static final String  ALIVE_ACK_CONTROL           = "AGTRCHAC";

    
    // Agent / packet version
    public static final String  AGENT_VERSION               = "v3.10.00";        
    public static final String  PACKET_VERSION              = "00.00.01";       
    	
    /**
     * Four characters, filling the LEN_B_AUTH_TYPE field of info and bind requests.
     */
    public static final String  AGENT_TYPE                  = "JAVA";
    
    // Message Length Define
    public static final char    PADDING                         = '\0';
    //AGTQCONL 
    //AGTQCONA
    public static final int     LEN_MSGTYPE                     = 8;
    public static final int     LEN_MSGLEN                      = 8;
	/**
	 * The header is 16 bytes: type at offset 0, length digits at offset 8. waitMessage always
	 * reads exactly this much before reading any body.
	 */
	public static final int     LEN_HEADER                      = LEN_MSGTYPE + LEN_MSGLEN; // 16
    
    public static final int     LEN_B_AGENT_VERSION             = 8;
    public static final int     LEN_B_PACKET_VERSION            = 8;
    public static final int     LEN_B_CMD_ID                    = 15;
    public static final int     LEN_B_AUTH_SEQ                  = 5;
    public static final int     LEN_B_AUTH_TYPE                 = 4;
    /**
     * 8 + 8 + 15 + 5 + 4 = 40, so info and bind requests carry the header length field "00000040"
     * and go out as 56 bytes.
     */
    public static final int     LEN_BIND                        = LEN_B_AGENT_VERSION + LEN_B_PACKET_VERSION + LEN_B_CMD_ID + LEN_B_AUTH_SEQ + LEN_B_AUTH_TYPE;
    
    //AGTRCONL 
    //AGTRCONA
    public static final int     LEN_B_A_RESULT                  = 4;
    public static final int     LEN_B_A_SL_COUNT                = 4;
    /**
     * 8-byte bind/info response prefix: a 4-character result that info and auth compare with
     * "SUCC", then a 4-digit count. In an info response the server entries follow this count.
     */
    public static final int     LEN_BIND_ACK                    = LEN_B_A_RESULT + LEN_B_A_SL_COUNT;

    
    //AGTQSNDS
    public static final int     LEN_S_SEQ_NO                    = 20;
    public static final int     LEN_S_CMP_USR_ID                = 5;
    public static final int     LEN_S_ODR_FG                    = 1;
    public static final int     LEN_S_MSG_GB                    = 1;
    public static final int     LEN_S_SMS_GB                    = 1;
    public static final int     LEN_S_SND_GB                    = 1;
    public static final int     LEN_S_SND_SKT_FG                = 1;
    public static final int     LEN_S_SND_KTF_FG                = 1;
    public static final int     LEN_S_SND_LGT_FG                = 1;
    public static final int     LEN_S_USED_CD                   = 3;
    public static final int     LEN_S_CMP_MSG_ID                = 20;
    public static final int     LEN_S_SND_PHN_ID                = 15;
    public static final int     LEN_S_RCV_PHN_ID                = 15;
    public static final int     LEN_S_CALLBACK_ID               = 15;
    public static final int     LEN_S_SND_MSG                   = 200; 
    public static final int     LEN_S_CMP_SND_DTTM              = 14;
    public static final int     LEN_S_EXPIRE_VAL                = 7;
    public static final int     LEN_S_RSRVD_ID                  = 20; 
    public static final int     LEN_S_NAT_CD                    = 3;      //82
    public static final int     LEN_S_RSRVD_WD                  = 32;
    public static final int     LEN_S_SVR_ID                    = 20;
	/**
	 * Adds up to 396, so a submit packet is 412 bytes with the header, which fits the 512-byte
	 * write buffer.
	 */
	public static final int     LEN_SUBMIT                      = LEN_S_SEQ_NO + LEN_S_CMP_USR_ID + LEN_S_ODR_FG + LEN_S_MSG_GB + LEN_S_SMS_GB + LEN_S_SND_GB + LEN_S_SND_SKT_FG + LEN_S_SND_KTF_FG + LEN_S_SND_LGT_FG + LEN_S_USED_CD + LEN_S_CMP_MSG_ID + LEN_S_SND_PHN_ID + LEN_S_RCV_PHN_ID + LEN_S_CALLBACK_ID + LEN_S_SND_MSG + LEN_S_CMP_SND_DTTM + LEN_S_EXPIRE_VAL + LEN_S_RSRVD_ID + LEN_S_NAT_CD + LEN_S_RSRVD_WD + LEN_S_SVR_ID;

    //AGTRSNDS
    public static final int     LEN_S_A_MSG_RESULT              = 4;
    public static final int     LEN_S_A_MSG_SUB_RESULT          = 4;
    public static final int     LEN_S_A_SEQ_NO                  = 20;
    public static final int     LEN_S_A_MSG_ID                  = 20;
	/**
	 * 4 + 4 + 20 + 20 = 48. The sequence number sits at body offset 8 and the message id at offset
	 * 28; getMsgKey reads the first of these.
	 */
	public static final int     LEN_SUBMIT_ACK                  = LEN_S_A_MSG_SUB_RESULT + LEN_S_A_MSG_SUB_RESULT + LEN_S_A_SEQ_NO + LEN_S_A_MSG_ID;

    //RPTQREPS 
    public static final int     LEN_R_MSG_ID                    = 20;
    public static final int     LEN_R_CMP_MSG_ID                = 20;
    public static final int     LEN_R_REG_SND_DTTM              = 14;
    public static final int     LEN_R_REG_RCV_DTTM              = 14;
    public static final int     LEN_R_RESULT_VAL                = 4;
    public static final int     LEN_R_MNOCD                     = 5;
	/**
	 * 77 bytes. The fields start at body offsets 0, 20, 40, 54, 68 and 72, which are the offsets
	 * the getReport accessors use.
	 */
	public static final int     LEN_REPORT                      = LEN_R_MSG_ID + LEN_R_CMP_MSG_ID + LEN_R_REG_SND_DTTM + LEN_R_REG_RCV_DTTM + LEN_R_RESULT_VAL + LEN_R_MNOCD;

    //RPTRREPS 
    public static final int     LEN_R_A_MSG_ID                  = 20;
    public static final int     LEN_R_A_RESULT_VAL              = 4;
	/**
	 * 20 + 4 = 24-byte report acknowledgement body.
	 */
	public static final int     LEN_REPORT_ACK                  = LEN_R_A_MSG_ID + LEN_R_A_RESULT_VAL;
    
    //AGTQCHKS 
    public static final int     LEN_A_CHECK_TIME                = 14;
    public static final int     LEN_A_TMP                       = 2;
    /**
     * 14-character timestamp plus 2 spare bytes, 16 in total.
     */
    public static final int     LEN_ALIVE                       = LEN_A_CHECK_TIME + LEN_A_TMP;
    
    //AGTRCHKS 
    public static final int     LEN_A_A2_MAXSEC                 = 4;
    public static final int     LEN_A_A2_DELAYTIME              = 4;
    public static final int     LEN_A_A2_STOPTIME               = 4;
    public static final int     LEN_A_A2_TEMP                   = 4;
    /**
     * Built from the same two fields as LEN_ALIVE, so it is also 16.
     */
    public static final int     LEN_ALIVE_ACK                   = LEN_A_CHECK_TIME + LEN_A_TMP;

    
    // Packet Postion Define
    public static final int     POS_H_START                         = 0;
    /**
     * Equal to LEN_HEADER (16). The code uses the two names interchangeably for the offset where
     * the body starts.
     */
    public static final int     HEADER_LENGTH                       = LEN_MSGTYPE  + LEN_MSGLEN;
   
    // member val
	public String               id;
	public String               pwd;
	
	/**
	 * The last type classified by waitMessage. info and auth ignore it and re-read the raw type
	 * through getMsgType.
	 */
	public String               m_MsgType               = "";

    public String               m_DeliverResult         = "";
    public String               m_DeliverDesc           = "";

	
	/**
	 * A 512-byte read buffer holds at most a 496-byte body after the 16-byte header, which is the
	 * limit waitMessage enforces. Every send method clears and refills the one write buffer, so
	 * each send overwrites the previous packet's bytes.
	 */
	public byte                 mReadBuffer[]           = new byte[512];
	public byte                 mWriteBuffer[]          = new byte[512];
    /**
     * Replaced by the logger passed to either constructor. Log calls below check it for null, so a
     * null logger only turns packet logging off.
     */
    public AgentLog             mLogSys                 = new AgentLog();

	
	// generator
	public ArreoV3Packet(AgentLog mLogModule) {
		// Host and port are not set here; info() supplies them before connecting.
		mLogSys                 = mLogModule;

		// Passes 1000 to Net's socket timeout, and waitMessage's TIMEOUT result depends on it.
		setSoTimeOut(1000);
	}
	
	public ArreoV3Packet(String host_ip, int host_port, String id,
			String passwd, AgentLog log) {
		// The connection target is set here, so auth() can reconnect without being given an
		// address.
		super(host_ip, host_port);

		this.id                 = id;
		this.pwd                = passwd;
		
		mLogSys                 = log;

		setSoTimeOut(1000);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	
	public int getBodyLen(byte[] buffer) {
		// The length digits start at offset 16 - 8 = 8, right after the type, which is the same
		// field waitMessage parses. Non-digit content makes Integer.parseInt throw
		// NumberFormatException.
		return Integer.parseInt(getStringFromByteStream(buffer, LEN_HEADER - LEN_MSGLEN, LEN_MSGLEN));
	}
	
	
    /**
     * Reads one packet in two steps: the 16-byte header, then exactly body_len more bytes at
     * offset 16. It returns a message type constant or a status string. The read buffer is cleared
     * first, so bytes from a shorter earlier packet cannot leak into accessor results.
     */
    public String waitMessage() {
    	
    	int n_res = 0;
    	
        String      msgtype                         = "";
        final int   BODYLEN_POS                     = POS_H_START + LEN_MSGTYPE;
        final int   BODYLEN_LEN                     = LEN_MSGLEN;
        int         body_len                        = 0;

        String      err_msg = "";
    
        NetByte.clear(mReadBuffer);
        
        n_res = read(mReadBuffer, 0, HEADER_LENGTH);
        if ( n_res == SUCCESS ) {
            return TIMEOUT;
        }
        else if ( n_res < 0 ) { 
            return SOCKET_ERROR;
        }
        // A length field that does not parse as an integer throws NumberFormatException from this
        // method instead of returning a status string.
        body_len = Integer.parseInt(getStringFromByteStream(mReadBuffer, BODYLEN_POS, BODYLEN_LEN));

 		// Rejects lengths outside 0 to 496 (512 - 16), so the body read cannot run past the
 		// buffer. For example, "00000600" gives 600, which returns PACKET_ERROR.
 		if ( body_len < 0 || body_len > mReadBuffer.length - HEADER_LENGTH ) {

 		    err_msg = new StringBuilder()
							.append("body len=[").append(body_len).append("] is invalid")
							.toString();
 			
			// The message is kept through setErrMsg so that callers can fetch it through getErrMsg
			// after seeing PACKET_ERROR.
			setErrMsg(err_msg);
			return PACKET_ERROR;
       	}

   		// A zero-length body, such as an empty alive packet, skips the second read and goes
   		// straight to classification.
   		if ( body_len > 0 ) {
   
   			n_res = read(mReadBuffer, HEADER_LENGTH, body_len);

            if ( n_res == SUCCESS ) {

                // Appends the error text already stored on the connection, so the final message
                // holds both the length and the lower-level cause.
                err_msg = new StringBuilder()
								.append("can't receive data more. body length=[")
								.append(body_len).append("],  ")
								.append(getErrMsg())
								.toString();
                
				setErrMsg(err_msg);
    
                return PACKET_ERROR;
            }
            else if ( n_res < 0 ) {
                return SOCKET_ERROR;
            }
   		}
           
        // log
   		if ( mLogSys != null && (mLogSys.getOptions() & 0x18) > 0 )
   			mLogSys.debug("READ=[%s]", new String(mReadBuffer));
   
        // return msg type
        msgtype = getStringFromByteStream(mReadBuffer, POS_H_START, LEN_MSGTYPE);

        // The comparison is case-insensitive, so a lower-case type on the wire still maps to the
        // upper-case constant stored in m_MsgType.
        if ( msgtype.equalsIgnoreCase(INFO_ACK) )
            m_MsgType = INFO_ACK;
        else if ( msgtype.equalsIgnoreCase(BIND) )
            m_MsgType = BIND;
        else if ( msgtype.equalsIgnoreCase(BIND_ACK) )
            m_MsgType = BIND_ACK;
        else if ( msgtype.equalsIgnoreCase(SUBMIT) )
            m_MsgType = SUBMIT;
        else if ( msgtype.equalsIgnoreCase(SUBMIT_ACK) )
            m_MsgType = SUBMIT_ACK;
        else if ( msgtype.equalsIgnoreCase(REPORT) )
            m_MsgType = REPORT;
        else if ( msgtype.equalsIgnoreCase(REPORT_ACK) )
            m_MsgType = REPORT_ACK;
        else if ( msgtype.equalsIgnoreCase(ALIVE) )
            m_MsgType = ALIVE;
        else if ( msgtype.equalsIgnoreCase(ALIVE_ACK) )
            m_MsgType = ALIVE_ACK;
        else
            m_MsgType = UNKNOWN;
        
        return m_MsgType;
    }

	
	// information request / response
    public synchronized ServerInfo info(String id, String pwd, String ip, int port, String rcv, String rpt) { //info 요청 처리 

        setHostIP(ip);
        setHostPort(port);
        if ( !makeSocket(0) ) {
            return null;
        }

        if ( !sendInfoReq(id, pwd) ) {
            return null;
        }
        
        waitMessage();
		// A BIND_ACK is accepted as well as INFO_ACK; both replies share the result and count
		// prefix parsed below.
		if ( !( getMsgType().equalsIgnoreCase(INFO_ACK) || 
                getMsgType().equalsIgnoreCase(BIND_ACK) )
           ) {

            setErrMsg(new StringBuilder()
                            .append("Info Res needed. but type=[")
                            .append(getMsgType()).append("]")
                            .toString());
			return null;
        }
        
        if ( !getResult().equalsIgnoreCase("SUCC") ) {

            setErrMsg(new StringBuilder()
							.append("Info fail. result code=[")
							.append(getResult()).append("]")
							.toString());
			return null;

		}

        ArrayList<String> rcvList = new ArrayList<String>();
        ArrayList<String> rptList = new ArrayList<String>();

    	// The entry count is the 4-digit field at body offset 4, just after the 4-character
    	// result.
    	int cnt = Integer.parseInt(getStringFromByteStream(mReadBuffer, LEN_HEADER + 4, 4));
    	int pos = LEN_HEADER + 4 + 4;
 
    	// Each entry is 44 bytes: 20-byte server id, 3-byte type, one skipped byte, 15-byte IP and
    	// 5-byte port. Entries start at offset 24, and the bound check against 512 allows at most
    	// 11 entries: the 11th ends at byte 508, and a 12th would end at 552.
    	for ( int i = 0; i < cnt && pos + 20 + 3 + 1 + 15 + 5 <= mReadBuffer.length; i++ ) {

            String svrId = getStringFromByteStream(mReadBuffer, pos, 20);											pos += 20;
            String type = getStringFromByteStream(mReadBuffer, pos, 3);											pos += 3;pos += 1;
            String t_ip = getStringFromByteStream(mReadBuffer, pos, 15);											pos += 15;
            String t_port = getStringFromByteStream(mReadBuffer, pos, 5);											pos += 5;

            String rcvStr = "::";
    		String rptStr = "::";
    		
            // Only "RCV" and "RPT" entries are used; entries of any other type are skipped.
            if ( type.equalsIgnoreCase("RCV") ) {
    			if(rcv==null || rcv.length()==0)
    			{
    	    		rcvStr = new StringBuilder().append(svrId).append(":").append(t_ip).append(":").append(t_port).toString();
    	            rcvList.add(rcvStr);
           		}else{
					String[] rcv_list = rcv.split(",");
					for(int j = 0; j < rcv_list.length; j++ ){
                    rcvList.add(new StringBuilder().append(svrId).append(":").append(rcv_list[j]).toString());
            		}
				}
            } else if ( type.equalsIgnoreCase("RPT") ) {
    			if(rpt==null || rpt.length()==0)
    			{
    	    		rptStr = new StringBuilder().append(svrId).append(":").append(t_ip).append(":").append(t_port).toString();
    	            rptList.add(rptStr);
           		}else{
    				String[] rpt_list = rpt.split(",");
    				for(int j = 0; j < rpt_list.length; j++ ){
                    rptList.add(new StringBuilder().append(svrId).append(":").append(rpt_list[j]).toString());
                }
    			}
            }
        }

        // The info connection is closed only after a successful parse; the early returns above
        // happen before this call.
        close();

        // A usable result needs at least one receive and one report address.
        if ( rcvList.isEmpty() || rptList.isEmpty() )
            return null;

        return new ServerInfo(id, pwd, rcvList, rptList);
    }

    /**
     * Drops any open connection and binds again with the stored id and pwd, on the host set at
     * construction. On success the socket stays open for later submit, report and alive traffic.
     */
    public boolean auth() {

        if ( isConnected() )
            close();

        if ( !makeSocket(0) ) {
            return false;
        }
        if ( !sendBindReq(this.id, this.pwd) ) {
            return false;
        }
        // The status returned by waitMessage is not checked. The type check below reads the raw
        // buffer, and after a failed read that buffer holds no BIND_ACK, so a failure still
        // returns false.
        waitMessage();
		if ( !getMsgType().equalsIgnoreCase(BIND_ACK) ) {

            setErrMsg(new StringBuilder()
                        .append("Bind Res needed. but type=[")
                        .append(getMsgType()).append("]")
                        .toString());
			return false;
        }
        if ( !getResult().equalsIgnoreCase("SUCC") ) {

            setErrMsg(new StringBuilder()
							.append("Bind fail. result code=[")
							.append(getResult()).append("]")
							.toString());
			return false;

		}
        return true;
    }

 
    /**
     * Writes the 8-byte type and the body length as 8 zero-left-padded digits. For example, msgLen
     * 40 becomes "00000040" through fillPosition.
     */
    public void setHeader(byte[] buffer, String msgType, int msgLen) {
        setString2ByteStream(buffer, POS_H_START, msgType, LEN_MSGTYPE);
        setString2ByteStream(buffer, POS_H_START+LEN_MSGTYPE, fillPosition(String.valueOf(msgLen), LEN_MSGLEN,"0","L"), LEN_MSGLEN);
    }

    //////////////////////////////////////// infomation ////////////////////////////////////////
	public boolean sendInfoReq(String login_id, String login_pwd) //info 요청
	{
		NetByte.clear(mWriteBuffer);
        
        int pos = 0;
        // The header announces only the body length (LEN_BIND); the write below sends header plus
        // body.
        setHeader(mWriteBuffer, INFO, LEN_BIND);						pos += LEN_HEADER;
        setString2ByteStream(mWriteBuffer, pos, AGENT_VERSION, LEN_B_AGENT_VERSION);                    			pos += LEN_B_AGENT_VERSION;
        setString2ByteStream(mWriteBuffer, pos,   PACKET_VERSION, LEN_B_PACKET_VERSION);                    			pos += LEN_B_PACKET_VERSION;
        setString2ByteStream(mWriteBuffer, pos,   login_id, LEN_B_CMD_ID);                    				pos += LEN_B_CMD_ID;
        // The password goes into the 5-byte LEN_B_AUTH_SEQ field.
        setString2ByteStream(mWriteBuffer, pos,   login_pwd, LEN_B_AUTH_SEQ);                    				pos += LEN_B_AUTH_SEQ;
        setString2ByteStream(mWriteBuffer, pos,   AGENT_TYPE, LEN_B_AUTH_TYPE);                    				pos += LEN_B_AUTH_TYPE;

		if ( mLogSys != null && (mLogSys.getOptions() & 0x18) > 0 )
            mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
	    // Sends bytes 0 to 55, which is the 16-byte header plus the 40-byte body.
	    return write(mWriteBuffer, POS_H_START, LEN_BIND + LEN_HEADER);
	}

    /**
     * Uses the same body layout as sendInfoReq; only the header type (BIND) differs.
     */
    public boolean sendBindReq(String login_id, String login_pwd) 
	{
		NetByte.clear(mWriteBuffer);
        
        int pos = 0;
        setHeader(mWriteBuffer, BIND, LEN_BIND);						pos += LEN_HEADER;
        setString2ByteStream(mWriteBuffer, pos, AGENT_VERSION, LEN_B_AGENT_VERSION);                    			pos += LEN_B_AGENT_VERSION;
        setString2ByteStream(mWriteBuffer, pos,   PACKET_VERSION, LEN_B_PACKET_VERSION);                    			pos += LEN_B_PACKET_VERSION;
        setString2ByteStream(mWriteBuffer, pos,   login_id, LEN_B_CMD_ID);                    				pos += LEN_B_CMD_ID;
        setString2ByteStream(mWriteBuffer, pos,   login_pwd, LEN_B_AUTH_SEQ);                    				pos += LEN_B_AUTH_SEQ;
        setString2ByteStream(mWriteBuffer, pos,   AGENT_TYPE, LEN_B_AUTH_TYPE);                    				pos += LEN_B_AUTH_TYPE;

		if ( mLogSys != null && (mLogSys.getOptions() & 0x18) > 0 )
            mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
	    return write(mWriteBuffer, POS_H_START, LEN_BIND + LEN_HEADER);
	}
	
	/**
	 * The same result string is written into both 4-byte body fields, the result and the count,
	 * and the packet is 24 bytes in total.
	 */
	public boolean sendBindRes(String result) //login_result
	{
		NetByte.clear(mWriteBuffer);

        int pos = 0;
        setHeader(mWriteBuffer, BIND_ACK, LEN_BIND_ACK);								pos += LEN_HEADER;
        setString2ByteStream(mWriteBuffer, pos, result, LEN_B_A_RESULT);                    				pos += LEN_B_A_RESULT;
        setString2ByteStream(mWriteBuffer, pos, result, LEN_B_A_SL_COUNT);                    			pos += LEN_B_A_SL_COUNT;
        
		if ( mLogSys != null && (mLogSys.getOptions() & 0x18) > 0 )
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
	    return write(mWriteBuffer, POS_H_START, LEN_BIND_ACK + LEN_HEADER);
	}

	
	// submit request
	public boolean sendSubmitReq(int pid, String usrId, String serial_num, String callback, String destaddr, String message, String rptSvrId, String msgType) {

		NetByte.clear(mWriteBuffer);

        int pos = 0;

        // The fields are written in the order the 396-byte submit body expects, and pos advances
        // by each field width. Reordering any field shifts every later offset.
        setHeader(mWriteBuffer, SUBMIT, LEN_SUBMIT);                    				pos += LEN_HEADER;
        // serial_num fills both the sequence number and the client message id below, so either
        // field echoes the caller's serial.
        setString2ByteStream(mWriteBuffer, pos, serial_num, LEN_S_SEQ_NO);                    	pos += LEN_S_SEQ_NO;
        setString2ByteStream(mWriteBuffer, pos,   usrId, LEN_S_CMP_USR_ID);                    pos += LEN_S_CMP_USR_ID;
        setString2ByteStream(mWriteBuffer, pos,   "1", LEN_S_ODR_FG);                 	pos += LEN_S_ODR_FG; //odr_fg
        setString2ByteStream(mWriteBuffer, pos,   ArreoCodeConverter.convertMsgType(msgType), LEN_S_MSG_GB);          pos += LEN_S_MSG_GB; //msg_gb
        setString2ByteStream(mWriteBuffer, pos,   "1", LEN_S_SMS_GB);                 	pos += LEN_S_SMS_GB; //sms_gb
        setString2ByteStream(mWriteBuffer, pos,   "", LEN_S_SND_GB);                  	pos += LEN_S_SND_GB; //snd_gb
        setString2ByteStream(mWriteBuffer, pos,   "", LEN_S_SND_SKT_FG);           pos += LEN_S_SND_SKT_FG; //snd_skt_fg
        setString2ByteStream(mWriteBuffer, pos,   "", LEN_S_SND_KTF_FG);           pos += LEN_S_SND_KTF_FG; //snd_ktf_fg
        setString2ByteStream(mWriteBuffer, pos,   "", LEN_S_SND_LGT_FG);           pos += LEN_S_SND_LGT_FG; //snd_lgt_fg
        setString2ByteStream(mWriteBuffer, pos,   "00", LEN_S_USED_CD);               pos += LEN_S_USED_CD; //used_cd
        setString2ByteStream(mWriteBuffer, pos,   serial_num, LEN_S_CMP_MSG_ID);    pos += LEN_S_CMP_MSG_ID; //cmp_msg_id, my serial
        // callback is used for both the sender number and the callback number.
        setString2ByteStream(mWriteBuffer, pos,   callback, LEN_S_SND_PHN_ID);      pos += LEN_S_SND_PHN_ID; //snd_phn_id
        setString2ByteStream(mWriteBuffer, pos,   destaddr, LEN_S_RCV_PHN_ID);      pos += LEN_S_RCV_PHN_ID; //rcv_phn_id
        setString2ByteStream(mWriteBuffer, pos,   callback, LEN_S_CALLBACK_ID);    pos += LEN_S_CALLBACK_ID; //callback_id
        setString2ByteStream(mWriteBuffer, pos, message, LEN_S_SND_MSG);                    	pos += LEN_S_SND_MSG;
        setString2ByteStream(mWriteBuffer, pos, Timex.toFormat14(), LEN_S_CMP_SND_DTTM);  pos += LEN_S_CMP_SND_DTTM; // yyyymmddhhmiss, cmp_snd_dttm
        // The value 86400 seconds is one day.
        setString2ByteStream(mWriteBuffer, pos, "86400", LEN_S_EXPIRE_VAL); pos += LEN_S_EXPIRE_VAL; // expire_val in seconds
        setString2ByteStream(mWriteBuffer, pos, "", LEN_S_RSRVD_ID);                    		pos += LEN_S_RSRVD_ID;
        setString2ByteStream(mWriteBuffer, pos, "82", LEN_S_NAT_CD);                    		pos += LEN_S_NAT_CD;
        setString2ByteStream(mWriteBuffer, pos, "", LEN_S_RSRVD_WD);                    		pos += LEN_S_RSRVD_WD;
        setString2ByteStream(mWriteBuffer, pos,   rptSvrId, LEN_S_SVR_ID);                  		pos += LEN_S_SVR_ID;
		
		if ( mLogSys != null && (mLogSys.getOptions() & 0x18) > 0 )
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
	    return write(mWriteBuffer, POS_H_START, LEN_SUBMIT + LEN_HEADER);
	}

	/**
	 * Builds the 48-byte submit acknowledgement. The serial goes at body offset 8, which is where
	 * getMsgKey reads it back when this packet is received.
	 */
	public boolean sendSubmitRes(String result, String subResult, String serial_num, String msgId) 
	{
		NetByte.clear(mWriteBuffer);

        int pos = 0;
        setHeader(mWriteBuffer, SUBMIT_ACK, LEN_SUBMIT_ACK); 				pos += LEN_HEADER;
        setString2ByteStream(mWriteBuffer, pos, result, LEN_S_A_MSG_RESULT);						pos += LEN_S_A_MSG_RESULT;
        setString2ByteStream(mWriteBuffer, pos, subResult, LEN_S_A_MSG_SUB_RESULT);						pos += LEN_S_A_MSG_SUB_RESULT;
        setString2ByteStream(mWriteBuffer, pos, serial_num, LEN_S_A_SEQ_NO);						pos += LEN_S_A_SEQ_NO;
        setString2ByteStream(mWriteBuffer, pos, msgId, LEN_S_A_MSG_ID);						pos += LEN_S_A_MSG_ID;
		if ( mLogSys != null && (mLogSys.getOptions() & 0x18) > 0 )
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
	    return write(mWriteBuffer, POS_H_START, LEN_SUBMIT_ACK + LEN_HEADER);
	}

	
	// report request / response
    public boolean sendReportReq(String msgId, String serial_num, String regSndDttm, String regRcvDttm, String resultVal, String monCd) 
	{
		NetByte.clear(mWriteBuffer);

        int pos = 0;
        setHeader(mWriteBuffer, REPORT, LEN_REPORT);						pos += LEN_HEADER;
        setString2ByteStream(mWriteBuffer, pos, msgId, LEN_R_MSG_ID); 						pos += LEN_R_MSG_ID;
        setString2ByteStream(mWriteBuffer, pos, serial_num, LEN_R_CMP_MSG_ID);                    pos += LEN_R_CMP_MSG_ID;
        setString2ByteStream(mWriteBuffer, pos, regSndDttm, LEN_R_REG_SND_DTTM);                    pos += LEN_R_REG_SND_DTTM;
        setString2ByteStream(mWriteBuffer, pos, regRcvDttm, LEN_R_REG_RCV_DTTM);                    pos += LEN_R_REG_RCV_DTTM;
        setString2ByteStream(mWriteBuffer, pos, resultVal, LEN_R_RESULT_VAL);                    pos += LEN_R_RESULT_VAL;
        setString2ByteStream(mWriteBuffer, pos,   monCd, LEN_R_MNOCD);                    pos += LEN_R_MNOCD;
    
		if ( mLogSys != null && (mLogSys.getOptions() & 0x18) > 0 )
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
	    return write(mWriteBuffer, POS_H_START, (LEN_REPORT + LEN_HEADER));
	}

	public boolean sendReportRes(String msgId, String resultVal) 
	{
		NetByte.clear(mWriteBuffer);

        int pos = 0;
        setHeader(mWriteBuffer, REPORT_ACK, LEN_REPORT_ACK); 				pos += LEN_HEADER;
        setString2ByteStream(mWriteBuffer, pos, msgId, LEN_R_A_MSG_ID); 						pos += LEN_R_A_MSG_ID;
        // resultVal is zero-padded on the left to at least 2 characters before going into the
        // 4-byte field: "5" becomes "05", and "123" is passed through unchanged.
        setString2ByteStream(mWriteBuffer, pos, fillPosition(resultVal+"", 2, "0", "L"), LEN_R_A_RESULT_VAL);                    pos += LEN_R_A_RESULT_VAL;

		if ( mLogSys != null && (mLogSys.getOptions() & 0x18) > 0 )
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
	    return write(mWriteBuffer, POS_H_START, (LEN_REPORT_ACK + LEN_HEADER));
	}

	
	// alive check
	public boolean sendLinkchkReq()  
	{
		NetByte.clear(mWriteBuffer);
		
        int pos = 0;
        setHeader(mWriteBuffer, ALIVE, LEN_ALIVE); 				pos += LEN_HEADER;
        // The current time as a 14-character timestamp from Timex.toFormat14 fills the check-time
        // field.
        setString2ByteStream(mWriteBuffer, pos, Timex.toFormat14(), LEN_A_CHECK_TIME); pos += LEN_A_CHECK_TIME;
        setString2ByteStream(mWriteBuffer, pos,   "", LEN_A_TMP);                    pos += LEN_A_TMP;

		if ( mLogSys != null && (mLogSys.getOptions() & 0x18) > 0 )
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
        return write(mWriteBuffer, POS_H_START, LEN_ALIVE + LEN_HEADER);
    }

	/**
	 * The result argument is not written. The packet is sent at LEN_ALIVE + LEN_HEADER = 32 bytes,
	 * the same size as an alive request.
	 */
	public boolean sendLinkchkRes(String result) 
	{
		NetByte.clear(mWriteBuffer);

        // header only; the body stays zero-filled
        setHeader(mWriteBuffer, ALIVE_ACK, LEN_ALIVE_ACK);

		if ( mLogSys != null && (mLogSys.getOptions() & 0x18) > 0 )
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
        return write(mWriteBuffer, POS_H_START, LEN_ALIVE + LEN_HEADER);
    }

	
	// convert byte stream to host byte
    boolean setNum2ByteStream(byte[] data, int start_pos, int num, int type) {
        NetByte.encodeUnsignedInt(num, data, start_pos, type);
        return true;
    }

    /**
     * Always returns true. Callers in this class ignore the result and advance their offset by
     * max_str_len regardless of str's length.
     */
    boolean setString2ByteStream(byte[] data, int start_pos, String str, int max_str_len) {
        NetByte.encodeString(str, data, start_pos, max_str_len);
        return true;
    }

    int getNumFromByteStream(byte[] msg_packet, int start_pos, int len) {
        return (int) NetByte.decodeUnsignedInt(msg_packet, start_pos, len);
    }

    /**
     * Trims the decoded text, so padded fixed-width fields come back without surrounding
     * whitespace or control padding. Every parse and type comparison in this class goes through
     * this trim.
     */
    String getStringFromByteStream(byte[] msg_packet, int start_pos, int len) {
        return NetByte.decodeString(msg_packet, start_pos, len).trim();   //trim
    }


	
	/**
	 * Reads the type straight from the read buffer, not from m_MsgType, so it returns the raw
	 * trimmed code even for types classified as UNKNOWN.
	 */
	public String getMsgType() {
        return getStringFromByteStream(mReadBuffer, POS_H_START, LEN_MSGTYPE);
    }

    public String getMsgBodyLen() {
        return getStringFromByteStream(mReadBuffer, POS_H_START + LEN_MSGTYPE, LEN_MSGLEN);
    }
    
    /**
     * The first 4 body characters: the result field of bind/info responses, which is compared with
     * "SUCC".
     */
    public String getResult() {
    	return getStringFromByteStream(mReadBuffer, HEADER_LENGTH, 4);
    }

    /**
     * Body offset 4, 4 digits. It throws NumberFormatException if the field is blank or not
     * numeric.
     */
    public int getResultCode() {
    	return Integer.parseInt(getStringFromByteStream(mReadBuffer, HEADER_LENGTH + 4, 4));
    }

    /**
     * Body offset 8 is the sequence number in the submit acknowledgement layout, which
     * sendSubmitRes fills with serial_num.
     */
    public String getMsgKey() {
    	return getStringFromByteStream(mReadBuffer, HEADER_LENGTH+8 , LEN_S_A_MSG_ID).trim(); // msgkey
    }

    public String getReportMsgId() {
        return getStringFromByteStream(mReadBuffer, HEADER_LENGTH, LEN_R_MSG_ID).trim(); //msgid
    }

    public String getReportMsgKey() {
        // Offset 20 is the client message id field that sendReportReq fills with serial_num.
        return getStringFromByteStream(mReadBuffer, HEADER_LENGTH +20 , LEN_R_CMP_MSG_ID).trim(); //msgkey
    }

    public int getReportResultVal() {
        // Offset 68 is the 4-character result field of a report body, parsed as an int.
        return Integer.parseInt(getStringFromByteStream(mReadBuffer, HEADER_LENGTH+68, LEN_R_RESULT_VAL));
    }

    /**
     * Reads the 14-character receive timestamp at offset 54 (7 + 7 = 14). Anything other than
     * exactly 14 characters after trimming, such as an empty field, is replaced by
     * "19700101000000".
     */
    public String getReportDeliverTime() {
        String deliverTime =
            getStringFromByteStream(mReadBuffer, HEADER_LENGTH+54, 7+7);

        if ( deliverTime.length() != 14 )
            deliverTime = "19700101000000";

        return deliverTime;
    }
    public String getReportTelcomID() {
        // The 5-character field at offset 72, the last field of the 77-byte report body.
        return getStringFromByteStream(mReadBuffer, HEADER_LENGTH + 72, 5).trim();
    }

    // pads data with fillData up to len bytes, on the left ("L") or right
    public static String fillPosition(String data, int len, String fillData, String side){
    	String value = "";
    	// The shortfall is measured in bytes of the platform default charset, not in characters.
    	// When data is already len bytes or longer, sub is zero or negative, no padding is added
    	// and data is returned unchanged.
    	int sub = len - data.getBytes().length;
    	
    	// With "L", the fill goes before the data: ("40", 8, "0", "L") gives "00000040". Any other
    	// side appends it: "40000000". A multi-character fillData is repeated sub times, so the
    	// result can be longer than len.
    	if (side.equalsIgnoreCase("L")){
    		for(int i=0; i<sub; i++){
    			value += fillData;
        	}
    		value += data;
    	} else {
    		for(int i=0; i<sub; i++){
    			value += fillData;
        	}
    		value = data + value;
    	}
    	
    	return value;
    }

}
