/*
 * Exchanges fixed-layout text packets over a Net socket. Each packet is a 20-byte header followed
 * by a body of fixed-width and length-prefixed fields; the header holds a 4-byte type code, a
 * 4-byte version and a 12-byte decimal body length. Each send method clears the shared write
 * buffer, lays the body down from offset 20, fills the header once the body length is known, and
 * writes the whole packet in one call. waitMessage reads a header and then its body into the
 * shared read buffer, records the total length, and calls a parse method for login, submit, report
 * and link-check requests. The getters then read either those parsed fields or fixed offsets of
 * the same buffer, so they describe only the most recent message.
 */
package priralio.common.api.infobank;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;

import priralio.common.log.AgentLog;

import yoyozo.net.Net;
import yoyozo.util.Filex;
import yoyozo.util.NetByte;
import yoyozo.util.Timex;

/**
 * Extends Net, whose read, write, connection and error-message methods every send and receive path
 * calls. One instance owns a single read buffer and a single write buffer, so each message in or
 * out overwrites the previous one.
 */
public class InfobankPacket extends Net
{
   //SYSTEM ERROR
   public static final String PACKET_ERROR                  = "PACKET_ERROR";              //MESSAGE FORMAT ERROR
   public static final String ERROR                         = "ERROR";                     //GENERAL ERROR
   public static final String SOCKET_ERROR                  = "SOCKET_ERROR";              //NETWORK ERROR
   public static final String TIMEOUT                       = "TIMEOUT";                   //RECIEVE TIMEOUT
   public static final String UNKNOWN                       = "UNKNOWN";                   //UNKNOWN PROTOCOL

   /**
    * Fill byte handed to every setString2ByteStream call for fields shorter than their width;
    * getStringFromByteStream trims, which removes it again on the way back in.
    */
   public static final char   PADDING                       = '\0';

   public static final String DEFAULT_PDU_VERSION            = "101";   //패킷 버전
   public static final int    LEN_PDU_MSGTYPE                = 4;       //패킷 타입 길이
   public static final int    LEN_PDU_VERSION                = 4;       //패킷 버전 길이
   public static final int    LEN_BODY_LENGTH                = 12;      //바디 길이

   /**
    * Sum of the three header fields, 4 + 4 + 12; every body starts at this offset in both buffers.
    */
   public static final int    HEADER_LENGTH                  = 20;      //헤더 길이
    
   private String id;
   private String pwd;

   private String protocolType = "";

   /**
    * 수신한 제출 메시지의 메시지 검증 Key값
    */
   private String submitClientMsgKey = "";

   /**
    * 최종 수신자의 번호
    */
   private String submitRecipientNum = "";

   /**
    * 수신한 MMS 제출(2004)의 첨부 "파일명 크기"
    */
   private String submitFiles = "";

   /**
    * Both buffers hold 0x100000 bytes, so a whole packet, header plus body, must fit in 1,048,576
    * bytes.
    */
   private byte[]  mReadBuffer = new byte[0x100000];
   private byte[]  mWriteBuffer = new byte[0x100000];

   /**
    * 수신한 패킷의 전체 길이(헤더 + 바디)
    */
   private int     mReadLength = 0;
   
   /**
    * Overwritten by both constructors that take a logger; the Socket constructor keeps this
    * default instance.
    */
   public AgentLog mLogger = new AgentLog();

   /**
    * Constructor without a host; it sets the Net socket timeout to 1000 and uses the given logger.
    */
   public InfobankPacket(AgentLog mLogModule) {
	  mLogger = mLogModule;
	  this.setSoTimeOut(1000);
   }

   /**
    * Client constructor: keeps the host for Net and the credentials that auth later sends in its
    * bind request.
    */
   public InfobankPacket(String host_ip, int host_port, String id, String passwd, AgentLog mLogModule) {
      super(host_ip, host_port);
      this.id = id;
      this.pwd = passwd;
      this.mLogger = mLogModule;
      this.setSoTimeOut(1000);
   }

   /**
    * Wraps an existing socket. Unlike the other constructors it sets no timeout and keeps the
    * default logger.
    */
   public InfobankPacket(Socket socket) {
      super(socket);
   }

   public String getId() {
      return id;
   }

   public void setId(String id)
   {
      this.id = id;
   }

   public String getPwd() {
      return pwd;
   }

   public void setPwd(String pwd) {
      this.pwd = pwd;
   }

   /**
    * Reads one packet: first the 20-byte header, then exactly the announced body length. It
    * returns the four-digit type code, or TIMEOUT, SOCKET_ERROR, PACKET_ERROR or UNKNOWN. The read
    * buffer and mReadLength are reset first, so after a failed read no earlier packet can be
    * parsed or read back.
    */
   public String waitMessage() {
      NetByte.clear(mReadBuffer);
      mReadLength = 0;

      // Header read. A result of -100 is reported as TIMEOUT and any other negative result as
      // SOCKET_ERROR.
      int n_res = this.read(mReadBuffer, 0, 20);

      if (n_res == -100)                                     { return TIMEOUT; }
      else if (n_res < 0)                                    { return SOCKET_ERROR; }

      // Bytes 8 to 19 carry the body length as decimal text; non-numeric text makes
      // Integer.parseInt throw NumberFormatException out of this method.
      int body_len = Integer.parseInt(getStringFromByteStream(mReadBuffer, 8, LEN_BODY_LENGTH)); // body length

      // Keeps the body inside the read buffer: with 1,048,576 bytes and a 20-byte header, the
      // largest accepted body is 1,048,556 bytes, and a negative length is refused as well.
      if (body_len < 0 || body_len > mReadBuffer.length - HEADER_LENGTH) {
         setErrMsg("header body len=[" + body_len + "] is invalid");
         return PACKET_ERROR;
      }

      if (body_len > 0) {
         // A timeout after the header has already arrived returns PACKET_ERROR instead of TIMEOUT,
         // and the error message records the expected body length.
         n_res = this.read(mReadBuffer, HEADER_LENGTH, body_len);

         if (n_res == -100)
         {
            this.setErrMsg("can't receive data more. body length=[" + body_len + "],  " + this.getErrMsg());
            return PACKET_ERROR;
         }
         else if (n_res < 0)                                    { return SOCKET_ERROR; }
      }
      // Set only once a full packet has arrived. parseFieldLength bounds every variable-length
      // field by this value, so the parse methods depend on this line running before them.
      mReadLength = HEADER_LENGTH + body_len;
      // Logs the raw packet only when the logger's options share at least one bit with 0x18.
      if (this.mLogger != null && (this.mLogger.getOptions() & 0x18) > 0) {
    	  this.mLogger.debug("READ=[%s]", new String(mReadBuffer, 0, HEADER_LENGTH + body_len));
      }

      // Set before dispatch because parseSubmit reads this field to tell a 2004 MMS submit from
      // the SMS ones. A NumberFormatException thrown by parseFieldLength inside a parse method
      // also leaves waitMessage.
      protocolType = getStringFromByteStream(mReadBuffer, 0, LEN_PDU_MSGTYPE);

      // Only 1002, 2000, 2002, 2004, 2008 and 1008 are parsed; the other listed codes are returned
      // with nothing extracted, and any unlisted code becomes UNKNOWN.
      if (protocolType.equalsIgnoreCase("1002")) {  // 로그인 요청(1002)
    	 parseAuth();
      } else if (protocolType.equalsIgnoreCase("1003")) { // 로그인 응답(1003)
      } else if (protocolType.equalsIgnoreCase("1004")) { // (1004)
      } else if (protocolType.equalsIgnoreCase("1005")) { // (1005)
      } else if (protocolType.equalsIgnoreCase("1006")) { // (1006)
      } else if (protocolType.equalsIgnoreCase("1007")) { // (1007)
      } else if (protocolType.equalsIgnoreCase("1012")) { // (1012)
      } else if (protocolType.equalsIgnoreCase("1013")) { // (1013)
      } else if (protocolType.equalsIgnoreCase("1014")) { // (1014)
      } else if (protocolType.equalsIgnoreCase("1015")) { // (1015)
      } else if (protocolType.equalsIgnoreCase("2000")) { // 제출요청(2000)
         parseSubmit();
      } else if (protocolType.equalsIgnoreCase("2002")) { // 제출요청(2002)
         parseSubmit();
      } else if (protocolType.equalsIgnoreCase("2004")) { // 제출요청(2004)
         parseSubmit();
      } else if (protocolType.equalsIgnoreCase("2001")) { // 제출응답(2001)
      } else if (protocolType.equalsIgnoreCase("2003")) { // 제출응답(2003)
      } else if (protocolType.equalsIgnoreCase("2005")) { // 제출응답(2005)
      } else if (protocolType.equalsIgnoreCase("2008")) { // 보고요청(2008)
         parseReport();
      } else if (protocolType.equalsIgnoreCase("2009")) { // 보고응답(2009)
      } else if (protocolType.equalsIgnoreCase("1008")) { // 링크체크요청(1008)
         parseLink();
      } else if (protocolType.equalsIgnoreCase("1009")) { // 링크체크응답(1009)
      } else if (protocolType.equalsIgnoreCase("4000")) { // (4000)
      } else if (protocolType.equalsIgnoreCase("4001")) { // (4001)
      } else if (protocolType.equalsIgnoreCase("3001")) { // (3001)
      } else if (protocolType.equalsIgnoreCase("3002")) { // (3002)
      } else if (protocolType.equalsIgnoreCase("3003")) { // (3003)
      } else if (protocolType.equalsIgnoreCase("3004")) { // (3004)
      } else{
         // Replaces only this field; getProtocolType still returns the raw code because it
         // re-reads the buffer.
         protocolType = UNKNOWN;
      }

      return protocolType;
   }

   /**
    * sendBindReq + waitMessage
    * @param:
    *   세션 타입
    * @return: boolean
    * @description:
    *   인증 성공 여부를 리턴한다.
    *
    */
   public boolean auth(String sessionType){
	  // The result code is examined only when the reply type is 1003, so exactly one error message
	  // is set on failure.
	  boolean ok=true;
      //Socket이 살아 있다면 닫아준다.
      if(isConnected()) close();

      // makeSocket comes from Net; a false result ends auth before anything is sent.
      if(!makeSocket(0)) return false;

      if(!sendBindReq(id, pwd, sessionType)) return false;
      
      // The return value is ignored. The check below reads the buffer instead, and after a timeout
      // or socket error the cleared buffer holds no 1003, so auth fails.
      waitMessage();

      if(!getProtocolType().equalsIgnoreCase("1003")){
      	setErrMsg("Bind Res needed. but type=["+getProtocolType()+"]");
    	ok=false;
      }else{
        // Reads bytes 20 to 23, where sendBindRes places its result; only "1000" counts as
        // success.
        if(!getAckMtResCode().equalsIgnoreCase("1000")){
      	  setErrMsg("Bind fail. result code=["+getAckMtResCode()+"]");
     	  ok=false;
        }
      }
      return ok;
   }

   /**
    * @param:
    *    연동게이트웨이 인증 ID
    *    비밀번호
    *    세션 타입
    * @return: boolean;
    * @description:
    *       패킷 송신 결과 리턴
    */
   public boolean sendBindReq(String loginId, String loginPwd, String sessionType)
   {
      // Clearing first means a field shorter than its width is followed by zero bytes rather than
      // leftovers from the previous packet; every send method starts this way.
      NetByte.clear(mWriteBuffer);
      int pos = 0;
      int msg_len = 0;

      int len = 0;

      //1. 분석
      //2. 전문 조합 ( 공백 패팅, 숫자 패팅, 고정 길이 처리 )
      //3. 전문 전송

      //변수 체크
      //전문 조합
      //분석
      pos = HEADER_LENGTH;

      // id
      setString2ByteStream(mWriteBuffer, pos, loginId, 20);              pos += 20;

      // pwd lenght
      len = loginPwd.getBytes().length;
      // The password length is the byte count from getBytes, not the character count. The body
      // totals 20 + 4 + password + 4 + 4 + 1, for example 37 bytes for a 4-byte password.
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 4); pos += 4;
      // pwd
      setString2ByteStream(mWriteBuffer, pos, loginPwd, len);            pos += len;

      // sessionType
      setString2ByteStream(mWriteBuffer, pos, sessionType, 4);      pos += 4;

      // windows
      setString2ByteStream(mWriteBuffer, pos, "1012", 4);     pos += 4;

      // SMS,LMS,MMS등 섞어서 보낼지 여부
      setString2ByteStream(mWriteBuffer, pos, "Y", 1);  pos += 1;

      // The body length is known only after every field is placed, which is why each send method
      // writes the header after the body.
      msg_len = pos - HEADER_LENGTH;


      // Header: type at offset 0, version "101" in 4 bytes at 4, and the decimal body length in 12
      // bytes at 8. For a 37-byte body the length field carries "37" and 57 bytes are written in
      // total.
      setString2ByteStream(mWriteBuffer, 0, "1002", LEN_PDU_MSGTYPE);
      setString2ByteStream(mWriteBuffer, 4, DEFAULT_PDU_VERSION, LEN_PDU_VERSION);
      setString2ByteStream(mWriteBuffer, 8, String.valueOf(msg_len), LEN_BODY_LENGTH);
      if (this.mLogger != null && (this.mLogger.getOptions() & 0x18) > 0) {
    	  this.mLogger.debug("WRITE=[%s]", new String(mWriteBuffer, 0, pos));
      }
      // pos equals header plus body length here, so exactly one complete packet goes out.
      return this.write(mWriteBuffer, 0, pos);
   }

   /**
    * 인증결과 통지 패킷을 송신한다.
    * @param : 인증결과(1000=성공)
    * @return: 송신 결과를 리턴한다.
    */
   public boolean sendBindRes(String result)
   {
      // The body is only the 4-byte result code, so the packet is always 24 bytes; auth reads this
      // code at offset 20.
      NetByte.clear(mWriteBuffer);

      int pos = 0;
      int msg_len = 0;

      //1. 분석
      //2. 전문 조합 ( 공백 패팅, 숫자 패팅, 고정 길이 처리 )
      //3. 전문 전송
      pos = HEADER_LENGTH;

      // result
      setString2ByteStream(mWriteBuffer, pos, result, 4);
      pos += 4;

      msg_len = pos - HEADER_LENGTH;
      msg_len = pos - HEADER_LENGTH;
      setString2ByteStream(mWriteBuffer, 0, "1003", LEN_PDU_MSGTYPE);
      setString2ByteStream(mWriteBuffer, 4, DEFAULT_PDU_VERSION, LEN_PDU_VERSION);
      setString2ByteStream(mWriteBuffer, 8, String.valueOf(msg_len), LEN_BODY_LENGTH);

      if (this.mLogger != null && (this.mLogger.getOptions() & 0x18) > 0) {
    	  this.mLogger.debug("WRITE=[%s]", new String(mWriteBuffer, 0, pos));
      }
      return this.write(mWriteBuffer, 0, pos);
   }

   /**
    * SMS Submit 패킷 송신
    * @param:
    *   사용자가 생성한 메시지 검증 Key
    *   SMS 메시지내용
    *   회신 번호(CallBack번호)
    *   수신자 번호
    *   메시지 형식
    *   웹어드레스 여부
    * @return: boolean
    * @description:
    *   패킷 송신 결과 리턴
    */
   public boolean sendSMSSubmitReq(String clientMsgKey, String content, String callback, String receivePhn, String msgType, boolean isUrl)
   {
      // Null text arguments become empty strings and go out with a zero length prefix. msgType is
      // not defaulted, so it must be non-null.
      NetByte.clear(mWriteBuffer);

      int pos = 0;
      int msg_len = 0;

      int len = 0;

      //1. 분석
      //2. 전문 조합 ( 공백 패팅, 숫자 패팅, 고정 길이 처리 )
      //3. 전문 전송

      //변수 체크
      if(clientMsgKey == null) clientMsgKey = "";
      if(content      == null) content      = "";
      if(callback     == null) callback     = "";
      if(receivePhn   == null) receivePhn   = "";

      //전문 조합
      //분석
      pos = HEADER_LENGTH;

      // clientMsgKey lenght
      len = clientMsgKey.getBytes().length;
      // The message key has a 2-digit length prefix, so the field can hold lengths up to 99 bytes.
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 2);  pos += 2;
      // clientMsgKey
      setString2ByteStream(mWriteBuffer, pos, clientMsgKey, len); pos += len;

      // content lenght
      len = content.getBytes().length;
      // Content and callback each get a 4-digit byte-length prefix followed by exactly that many
      // bytes, with no padding between fields.
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 4);  pos += 4;
      // content
      setString2ByteStream(mWriteBuffer, pos, content, len); pos += len;

      // Callback num Lenght
      len = callback.getBytes().length;
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 4);  pos += 4;
      // Callback num
      setString2ByteStream(mWriteBuffer, pos, callback, len); pos += len;

      // 수신자 갯수
      len = receivePhn.getBytes().length;
      // Always a single recipient. The 6-byte count is "1", then a recipient line length of 4 plus
      // the phone byte length, then the phone length and the number itself; an 11-byte number
      // gives a line length of 15.
      setString2ByteStream(mWriteBuffer, pos, "1", 6);  pos += 6;

      // 수신자 전화번호 라인 길이
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(4 + len), 4);  pos += 4;

      // 전화번호 길이
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 4);  pos += 4;

      // 수신자 전화번호
      setString2ByteStream(mWriteBuffer, pos, receivePhn, len); pos += len;

      // Only types 1004 and 1007 append an 8-byte trailer of "1002" followed by the type; for any
      // other type the body ends after the number.
      if(msgType.equalsIgnoreCase("1004") ||
      	msgType.equalsIgnoreCase("1007")){
         // 문자 메시지 형식
         setString2ByteStream(mWriteBuffer, pos, "1002", 4);  pos += 4;
         // SMS 메시지 형식
         setString2ByteStream(mWriteBuffer, pos, msgType, 4);  pos += 4;
      }

      msg_len = pos - HEADER_LENGTH;

      //웹어드레스인 경우 특수 SMS전송
      if(isUrl){
    	  // The type is 2002 when isUrl is true and 2000 otherwise; the body is identical either
    	  // way.
    	  setString2ByteStream(mWriteBuffer, 0, "2002" ,LEN_PDU_MSGTYPE);
      }else{
    	  setString2ByteStream(mWriteBuffer, 0, "2000" ,LEN_PDU_MSGTYPE);
      }

      setString2ByteStream(mWriteBuffer, 4, DEFAULT_PDU_VERSION, LEN_PDU_VERSION);
      setString2ByteStream(mWriteBuffer, 8, String.valueOf(msg_len), LEN_BODY_LENGTH);
      
      if (this.mLogger != null && (this.mLogger.getOptions() & 0x18) > 0) {
    	  this.mLogger.debug("WRITE=[%s]", new String(mWriteBuffer, 0, pos));
      }
      return this.write(mWriteBuffer, 0, pos);
   }

   /**
    * Same leading fields as the SMS submit, with a length-prefixed subject and a 1-byte content
    * type inserted after the key, and attachment records after the recipient. Null text arguments,
    * msgType included, become empty strings; attachFileList must be non-null.
    */
   public boolean sendMMSSubmitReq(String clientMsgKey,
                                   String subject,
                                   String contentType,
                                   String content,
                                   String callback,
                                   String receivePhn,
                                   String msgType,
                                   ArrayList<InfobankAttach> attachFileList)
   {
      NetByte.clear(mWriteBuffer);

      int pos = 0;
      int msgLen = 0;

      int len = 0;
      int preSize= 0;

      //1. 분석
      //2. 전문 조합 ( 공백 패팅, 숫자 패팅, 고정 길이 처리 )
      //3. 전문 전송

      //변수 체크
      if(clientMsgKey == null) clientMsgKey = "";
      if(subject      == null) subject      = "";
      if(contentType  == null) contentType  = "";
      if(content      == null) content      = "";
      if(callback     == null) callback     = "";
      if(receivePhn   == null) receivePhn   = "";
      if(msgType      == null) msgType      = "";

      //전문 조합
      //분석
      pos = HEADER_LENGTH;

      // clientMsgKey lenght
      len = clientMsgKey.getBytes().length;
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 2);  pos += 2;
      // clientMsgKey
      setString2ByteStream(mWriteBuffer, pos, clientMsgKey, len); pos += len;

      // subject lenght
      len = subject.getBytes().length;
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 4);  pos += 4;
      // subject
      setString2ByteStream(mWriteBuffer, pos, subject, len); pos += len;

      // content type
      setString2ByteStream(mWriteBuffer, pos, contentType, 1);  pos += 1;

      // content lenght
      len = content.getBytes().length;
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 4);  pos += 4;
      // content
      setString2ByteStream(mWriteBuffer, pos, content, len); pos += len;

      // Callback num Lenght
      len = callback.getBytes().length;
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 4);  pos += 4;
      // Callback num
      setString2ByteStream(mWriteBuffer, pos, callback, len); pos += len;

      // 수신자 갯수
      len = receivePhn.getBytes().length;
      setString2ByteStream(mWriteBuffer, pos, "1", 6);  pos += 6;

      // 수신자 전화번호 라인 길이
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(4 + len), 4);  pos += 4;

      // 전화번호 길이
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 4);  pos += 4;

      // 수신자 전화번호
      setString2ByteStream(mWriteBuffer, pos, receivePhn, len); pos += len;

      // 메시지 형식이 1004인 경우 Send Group 추가
      if(msgType.equals("1004")){
         // For type 1004 the send group is the type string itself, so it always adds the length
         // "4" and "1004", 8 bytes in all.
         len = msgType.getBytes().length;
         setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 4); pos += 4;  // Send Group 길이
         setString2ByteStream(mWriteBuffer, pos, msgType, len);           pos += len;     // Send Group
      }

      preSize = pos;

      // Each attachment becomes "1011", a 4-digit name length, the name, an 8-digit file size and
      // the raw file bytes. A 5-byte name with 100 data bytes takes 4 + 4 + 5 + 8 + 100 = 121
      // bytes. An empty list adds no records.
      for(int i =0; i < attachFileList.size(); i++){
         InfobankAttach attach = attachFileList.get(i);

         String attachFileName = attach.getAttachFileName();
         String fullFilePath   = attach.getFullFilePath();
         // Each file is loaded whole and copied into the write buffer, so all attachments plus the
         // other fields must fit within its 1,048,576 bytes.
         byte[] fileByte = Filex.getFile(fullFilePath);

         //파일 헤더, 파일명 길이, 파일명
         setString2ByteStream(mWriteBuffer, pos, "1011", 4);  pos += 4;
         len = attachFileName.getBytes().length;
         setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 4);  pos += 4;
         setString2ByteStream(mWriteBuffer, pos, attachFileName, len); pos += len;

         //File Length
         len = fileByte.length;
         // The size is written as decimal text in an 8-byte field; parseSubmit reads the same 8
         // bytes back as the file size.
         setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 8);  pos += 8;

         //File Data
         NetByte.arraycopy(fileByte, 0, mWriteBuffer, pos, fileByte.length);
         pos += fileByte.length;
      }

      msgLen = pos - HEADER_LENGTH;

      setString2ByteStream(mWriteBuffer, 0, "2004", LEN_PDU_MSGTYPE);
      setString2ByteStream(mWriteBuffer, 4, DEFAULT_PDU_VERSION, LEN_PDU_VERSION);

      setString2ByteStream(mWriteBuffer, 8, String.valueOf(msgLen), LEN_BODY_LENGTH);

      if (this.mLogger != null && (this.mLogger.getOptions() & 0x18) > 0) {
    	  this.mLogger.debug("WRITE=[%s]", new String(mWriteBuffer, 0, pos));
      }

      return this.write(mWriteBuffer, 0, pos);
   }

   /**
    * @param:
    *   응답 결과 코드
    *   사용자가 생성한 메시지 검증 Key
    *   응답 구분(2001, 2003, 그 외는 2005)
    * @return boolean
    * @description:
    *   패킷 송신 결과 리턴
    */
   public boolean sendSubmitRes(String resCode, String clientMsgKey, String resGubun)
   {
      // The body is the 4-byte result, the 20-byte id held by this instance, and the key with a
      // 2-digit length. The ack getters read this layout at offsets 20, 24, 44 and 46.
      NetByte.clear(mWriteBuffer);

      int pos = 0;
      int msgLen = 0;
      int len = 0;

      pos = HEADER_LENGTH;

      // resCode
      setString2ByteStream(mWriteBuffer, pos, resCode, 4);              pos += 4;

      // bridgeId
      setString2ByteStream(mWriteBuffer, pos, id, 20);              pos += 20;

      // clientMsgKey
      len = clientMsgKey.getBytes().length;
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 2);  pos += 2;
      setString2ByteStream(mWriteBuffer, pos, clientMsgKey, len); pos += len;

      msgLen = pos - HEADER_LENGTH;
      // resGubun picks the reply type: "2001" and "2003" are sent as given, and any other value
      // sends 2005.
      if(resGubun.equalsIgnoreCase("2001"))
    	  setString2ByteStream(mWriteBuffer, 0, "2001", LEN_PDU_MSGTYPE);
      else if(resGubun.equalsIgnoreCase("2003"))
    	  setString2ByteStream(mWriteBuffer, 0, "2003", LEN_PDU_MSGTYPE);
      else
    	  setString2ByteStream(mWriteBuffer, 0, "2005", LEN_PDU_MSGTYPE);

      setString2ByteStream(mWriteBuffer, 4, DEFAULT_PDU_VERSION, LEN_PDU_VERSION);
      setString2ByteStream(mWriteBuffer, 8, String.valueOf(msgLen), LEN_BODY_LENGTH);

      if (this.mLogger != null && (this.mLogger.getOptions() & 0x18) > 0) {
    	  this.mLogger.debug("WRITE=[%s]", new String(mWriteBuffer, 0, pos));
      }
      
      return this.write(mWriteBuffer, 0, pos);
   }

   /**
    * @param:
    *   보고형식
    *   이동통신사 보고코드
    *   사용자가 생성한 메시지 검증Key
    *   최종수신자 전화번호
    *   이동통신사(10000:기타, 10001:SKT, 10002:KTF, 10003:LGT)
    * @return: boolean;
    * @description:
    *   패킷 송신 결과 리턴
    */
   public boolean sendReportReq(String reportType, String mtReportCode, String clientMsgKey, String receivePhn, String telco)
   {
      // Builds the layout parseReport reads. In order: type (1 byte), code (4), id (20), key with
      // a 2-digit length, recipient order fixed at "0" (6), number with a 4-digit length, carrier
      // (5), and three 14-character timestamps taken at send time.
      NetByte.clear(mWriteBuffer);

      int pos = 0;
      int msgLen = 0;
      int len = 0;

      pos = HEADER_LENGTH;

      // reportType
      setString2ByteStream(mWriteBuffer, pos, reportType, 1);              pos += 1;

      // mtReportCode
      setString2ByteStream(mWriteBuffer, pos, mtReportCode, 4);              pos += 4;

      // bridgeId
      setString2ByteStream(mWriteBuffer, pos, id, 20);              pos += 20;

      // clientMsgKey
      len = clientMsgKey.getBytes().length;
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 2); pos += 2;
      setString2ByteStream(mWriteBuffer, pos, clientMsgKey, len); pos += len;

      // recipient order
      setString2ByteStream(mWriteBuffer, pos, "0", 6);  pos += 6;

      // recipientNum
      len = receivePhn.getBytes().length;
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 4);  pos += 4;
      setString2ByteStream(mWriteBuffer, pos, receivePhn, len); pos += len;

      // telco
      setString2ByteStream(mWriteBuffer, pos, telco, 5);  pos += 5;

      // sendDate
      setString2ByteStream(mWriteBuffer, pos, Timex.toFormat14(), 14);  pos += 14;

      // rsltDate
      setString2ByteStream(mWriteBuffer, pos, Timex.toFormat14(), 14);  pos += 14;

      // MT ReportDate
      setString2ByteStream(mWriteBuffer, pos, Timex.toFormat14(), 14);  pos += 14;

      // With a 10-byte key and an 11-byte number the body is 1 + 4 + 20 + 2 + 10 + 6 + 4 + 11 + 5
      // + 42 = 105 bytes.
      msgLen = pos - HEADER_LENGTH;

      setString2ByteStream(mWriteBuffer, 0, "2008", LEN_PDU_MSGTYPE);
      setString2ByteStream(mWriteBuffer, 4, DEFAULT_PDU_VERSION, LEN_PDU_VERSION);
      setString2ByteStream(mWriteBuffer, 8, String.valueOf(msgLen), LEN_BODY_LENGTH);
      
      if (this.mLogger != null && (this.mLogger.getOptions() & 0x18) > 0) {
    	  this.mLogger.debug("WRITE=[%s]", new String(mWriteBuffer, 0, pos));
      }

      return this.write(mWriteBuffer, 0, pos);
   }

   /**
    * <P>@param:
    *   보고요청에 대한 응답 결과 코드
    *   사용자가 생성한 메시지 검증Key
    * @return: boolean;
    * @description:
    *   패킷 송신 결과 리턴
    */
   public boolean sendReportRes(String resCode, String clientMsgKey)
   {
      // The body is the 4-byte result followed by the key with its 2-digit length, e.g. 4 + 2 + 10
      // = 16 bytes for a 10-byte key. Unlike sendSubmitRes, no id is included.
      NetByte.clear(mWriteBuffer);

      int pos = 0;
      int msgLen = 0;
      int len = 0;

      pos = HEADER_LENGTH;

      // result
      setString2ByteStream(mWriteBuffer, pos, resCode, 4);              pos += 4;

      // clientMsgKey
      len = clientMsgKey.getBytes().length;
      setString2ByteStream(mWriteBuffer, pos, String.valueOf(len), 2);  pos += 2;
      setString2ByteStream(mWriteBuffer, pos, clientMsgKey, len); pos += len;

      msgLen = pos - HEADER_LENGTH;

      setString2ByteStream(mWriteBuffer, 0, "2009", LEN_PDU_MSGTYPE);
      setString2ByteStream(mWriteBuffer, 4, DEFAULT_PDU_VERSION, LEN_PDU_VERSION);
      setString2ByteStream(mWriteBuffer, 8, String.valueOf(msgLen), LEN_BODY_LENGTH);

      if (this.mLogger != null && (this.mLogger.getOptions() & 0x18) > 0) {
    	  this.mLogger.debug("WRITE=[%s]", new String(mWriteBuffer, 0, pos));
      }

      return this.write(mWriteBuffer, 0, pos);
   }

   /**
    * 링크 채크 요청 pdu를 전송한다.
    * @param:
    * @return: boolean;
    * @description:
    *       송신한 패킷이 성공했는지, 실패 했는지의 결과를 리턴한다.
    */
   public boolean sendLinkchkReq()
   {
      // Sends a fresh value from getSessionCheckKey as the 4-byte body; the generated key is not
      // stored in any field.
      NetByte.clear(mWriteBuffer);

      int pos = 0;
      int msgLen = 0;

      pos = HEADER_LENGTH;

      // key
      setString2ByteStream(mWriteBuffer, pos, getSessionCheckKey(), 4);              pos += 4;

      msgLen = pos - HEADER_LENGTH;

      setString2ByteStream(mWriteBuffer, 0, "1008", LEN_PDU_MSGTYPE);
      setString2ByteStream(mWriteBuffer, 4, DEFAULT_PDU_VERSION, LEN_PDU_VERSION);
      setString2ByteStream(mWriteBuffer, 8, String.valueOf(msgLen), LEN_BODY_LENGTH);

      if (this.mLogger != null && (this.mLogger.getOptions() & 0x18) > 0) {
    	  this.mLogger.debug("WRITE=[%s]", new String(mWriteBuffer, 0, pos));
      }

      return this.write(mWriteBuffer, 0, pos);
   }

   /**
    * 링크 채크 응답 pdu를 전송한다.
    * @param: 링크 채크값
    * @return: boolean;
    * @description:
    *       송신한 패킷이 성공했는지, 실패 했는지의 결과를 리턴한다.
    */
   public boolean sendLinkchkRes(String key)
   {
      // The key written here sits where parseLink reads it on a 1008 request; the body is always 4
      // bytes, so the packet is 24.
      NetByte.clear(mWriteBuffer);

      int pos = 0;
      int msgLen = 0;

      pos = HEADER_LENGTH;

      // key
      setString2ByteStream(mWriteBuffer, pos, key, 4);
      pos += 4;

      msgLen = pos - HEADER_LENGTH;

      setString2ByteStream(mWriteBuffer, 0, "1009", LEN_PDU_MSGTYPE);
      setString2ByteStream(mWriteBuffer, 4, DEFAULT_PDU_VERSION, LEN_PDU_VERSION);
      setString2ByteStream(mWriteBuffer, 8, String.valueOf(msgLen), LEN_BODY_LENGTH);

      if (this.mLogger != null && (this.mLogger.getOptions() & 0x18) > 0) {
    	  this.mLogger.debug("WRITE=[%s]", new String(mWriteBuffer, 0, pos));
      }
      
      return this.write(mWriteBuffer, 0, pos);
   }

   /**
    * Binary counterpart of setString2ByteStream: passes num and type straight to
    * NetByte.encodeUnsignedInt and always returns true.
    */
   boolean setNum2ByteStream(byte[] data, int start_pos, int num, int type) {
      NetByte.encodeUnsignedInt(num, data, start_pos, type);
      return true;
   }

   /**
    * Every text field goes through here; it always returns true, which is why no caller checks the
    * result.
    */
   boolean setString2ByteStream(byte[] data, int start_pos, String str, int max_str_len) {
      NetByte.encodeString(str, data, start_pos, max_str_len, PADDING);
      return true;
   }

   /**
    * Decodes an unsigned integer with NetByte and narrows the long result to int with a cast.
    */
   int getNumFromByteStream(byte[] msg_packet, int start_pos, int len) {
      return (int) NetByte.decodeUnsignedInt(msg_packet, start_pos, len);
   }

   /**
    * String.trim removes every leading and trailing char at or below U+0020, so the '\0' padding
    * is stripped along with spaces.
    */
   String getStringFromByteStream(byte[] msg_packet, int start_pos, int len) {
      return NetByte.decodeString(msg_packet, start_pos, len).trim();
   }

   /**
    * Checks a decoded length before it is used to slice the read buffer: it must be non-negative
    * and fit between start_pos and mReadLength. With mReadLength 60 and start_pos 46, a length of
    * 14 passes and 15 throws. It throws NumberFormatException, the same type Integer.parseInt
    * throws for non-numeric text, so one catch covers both failures.
    */
   private int parseFieldLength(String strLen, int start_pos) {
      int len = Integer.parseInt(strLen);
      if (len < 0 || start_pos < 0 || len > mReadLength - start_pos) {
         throw new NumberFormatException("field len=[" + strLen + "] is invalid");
      }
      return len;
   }

   /**
    *@description: 수신한 메시지 타입(protocolType)
    *@return: String
    */
   public String getProtocolType()
   {
      // Re-reads the first 4 bytes of the buffer rather than protocolType, so it returns the raw
      // code even after waitMessage mapped it to UNKNOWN.
      return getStringFromByteStream(mReadBuffer, 0, LEN_PDU_MSGTYPE).trim();
   }

   /**
    *@description: 수신한 제출 메시지의 msgKey 값
    */
   public String getSubmitClientMsgKey() { return submitClientMsgKey.trim(); }
   /**
    * Set by parseSubmit; getSubmitFiles returns the summary of attachment names and sizes exactly
    * as parseSubmit built it.
    */
   public String getSubmitRecipientNum() { return submitRecipientNum.trim(); }
   public String getSubmitFiles() { return submitFiles; }

   /**
    * These getters read fixed offsets of the last received packet, matching the response layout
    * sendSubmitRes builds. getAckMtResCode also serves auth, since a 1003 bind response carries
    * its result at the same offset 20.
    */
   public String getAckMtResCode()     { return getStringFromByteStream(mReadBuffer, 20, 4).trim(); }
   public String getAckBridgeId()      { return getStringFromByteStream(mReadBuffer, 24, 20).trim(); }
   /**
    * The 2-digit length at offset 44 is checked against the received length before the key at 46
    * is read.
    */
   public String getAckClientMsgKey() {
      String strLen = getStringFromByteStream(mReadBuffer, 44, 2).trim();
      int len = parseFieldLength(strLen, 46);

      return getStringFromByteStream(mReadBuffer, 46, len).trim();
   }

   /**
    * Filled by parseAuth from a 1002 login request and kept until the next one.
    */
   String       authClientId;
   String       authClientPwd;
   String       authSessionType;
   /**
    * Reads the id (20 bytes), the password (4-digit length, then the bytes) and the session type
    * (4 bytes), in the order sendBindReq writes them; the 5 bytes after the session type are not
    * read.
    */
   public void parseAuth() {
      //인증 Id
      int pos = 0;
      int len = 0;

      authClientId = getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, 20).trim(); pos+=20;

      String strLen = getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, 4).trim()  ; pos+=4;
      len = parseFieldLength(strLen, HEADER_LENGTH+pos);
      authClientPwd = getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, len).trim();   pos+=len;

      authSessionType = getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, 4).trim();  pos+=4;
   }

   public String getAuthClientId()   { return authClientId; }
   public String getAuthSessionType() { return authSessionType; }

   /**
    * Holds the 4-byte key of the last 1008 request, and stays "" until one arrives.
    */
   String       linkKey = "";
   public void parseLink() {
      //링크 체크 key
      int pos = 0;

      linkKey = getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, 4).trim();  pos+=4;
   }
   public String getLinkKey() { return linkKey; }

   /**
    * Walks the submit body in the order the submit senders write it. It keeps only the message
    * key, the recipient number and the attachment summary; content, callback and counts are read
    * only to advance pos. Until the attachment loop, pos counts from the start of the body.
    */
   public void parseSubmit() {
      int pos = 0;
      int len = 0;

      //사용자에 의해 생성되며 repote결과 값과 함께 수신된다.
      String strLen = getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, 2).trim();  pos+=2;
      len = parseFieldLength(strLen, HEADER_LENGTH+pos);
      this.submitClientMsgKey = getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, len).trim();  pos+=len;

      //MMS(2004)는 content 앞에 제목과 content type 이 온다
      if (protocolType.equals("2004")) {
         strLen = getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, 4).trim();  pos+=4;
         // For 2004 the subject is skipped by its length plus 1 for the content-type byte; a
         // 6-byte subject advances pos by 7 after its 4-digit prefix.
         pos += parseFieldLength(strLen, HEADER_LENGTH+pos) + 1;
      }

      //content
      strLen = getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, 4).trim();  pos+=4;
      len = parseFieldLength(strLen, HEADER_LENGTH+pos);
      getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, len).trim();  pos+=len; //CONTENT는 건너뛴다

      //Callback 번호
      strLen = getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, 4).trim();  pos+=4;
      len = parseFieldLength(strLen, HEADER_LENGTH+pos);
      getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, len).trim();  pos+=len;

      //수신자 갯수
      getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, 6).trim();  pos+=6;

      //수신자 번호
      strLen = getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, 4).trim();  pos+=4;
      // This is the recipient line length. It is replaced by the number's own length on the next
      // read, so only that inner length decides how many bytes form the number.
      len = Integer.parseInt(strLen);

      strLen = getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, 4).trim();  pos+=4;
      len = parseFieldLength(strLen, HEADER_LENGTH+pos);

      this.submitRecipientNum = getStringFromByteStream(mReadBuffer, HEADER_LENGTH+pos, len).trim();  pos+=len;

      //MMS 첨부: "1011", 파일명 길이 4, 파일명, 크기 8, 데이터
      submitFiles = "";
      // pos switches here from body-relative to absolute. Each pass needs at least 16 bytes left,
      // for the tag, the 4-digit name length and the 8-digit size, and the loop stops at the first
      // 4 bytes that are not "1011".
      for (pos += HEADER_LENGTH; pos + 16 <= mReadLength && "1011".equals(getStringFromByteStream(mReadBuffer, pos, 4)); ) {
         len = parseFieldLength(getStringFromByteStream(mReadBuffer, pos+4, 4), pos+8);
         String name = getStringFromByteStream(mReadBuffer, pos+8, len);  pos+=8+len;
         // The size is checked against the received bytes, then pos jumps over the file data. An
         // entry named a.jpg with 100 data bytes adds "a.jpg 100" to the summary, separated from
         // earlier entries by ", ".
         len = parseFieldLength(getStringFromByteStream(mReadBuffer, pos, 8), pos+8);  pos+=8+len;
         submitFiles += (submitFiles.length() > 0 ? ", " : "") + name + " " + len;
      }
   }

   //parsing data
   String reportReportType;
   /**
    * Each report field is kept as trimmed text, lengths included; parseReport fills them and
    * clearReport sets every one back to null.
    */
   String reportMtReportCode;
   String reportBridgeId;
   String reportClientMsgKeyLen;
   String reportClientMsgKey;
   String reportRecipientOrder;
   String reportRecipientNumLen;
   String reportRecipientNum;
   String reportCarrier;
   String reportDateSent;
   String reportDateRslt;
   String reportDateMtReport;

   /**
    * Absolute offsets: type at 20, code at 21, bridge id at 25, key length at 45 and key at 47,
    * followed by order, number, carrier and three dates.
    */
   public void parseReport() {
      int pos = 0;
      int len = 0;

      pos+=HEADER_LENGTH;

      // Clearing first means a parse that throws part way leaves the later fields null instead of
      // values from an earlier report.
      clearReport();

      reportReportType = getStringFromByteStream(mReadBuffer, pos, 1).trim(); pos+=1;
      reportMtReportCode = getStringFromByteStream(mReadBuffer, pos, 4).trim(); pos+=4;
      reportBridgeId = getStringFromByteStream(mReadBuffer, pos, 20).trim(); pos+=20;

      reportClientMsgKeyLen = getStringFromByteStream(mReadBuffer, pos, 2).trim(); pos+=2;
      len = parseFieldLength(reportClientMsgKeyLen, pos);
      reportClientMsgKey = getStringFromByteStream(mReadBuffer, pos, len).trim(); pos+=len;

      reportRecipientOrder = getStringFromByteStream(mReadBuffer, pos, 6).trim(); pos+=6;

      reportRecipientNumLen = getStringFromByteStream(mReadBuffer, pos, 4).trim(); pos+=4;
      len = parseFieldLength(reportRecipientNumLen, pos);
      reportRecipientNum = getStringFromByteStream(mReadBuffer, pos, len).trim(); pos+=len;

      reportCarrier = getStringFromByteStream(mReadBuffer, pos, 5).trim(); pos+=5;
      reportDateSent = getStringFromByteStream(mReadBuffer, pos, 14).trim(); pos+=14;
      reportDateRslt = getStringFromByteStream(mReadBuffer, pos, 14).trim(); pos+=14;
      reportDateMtReport = getStringFromByteStream(mReadBuffer, pos, 14).trim(); pos+=14;
   }

   public void clearReport()
   {
      reportReportType = null;
      reportMtReportCode = null;
      reportBridgeId = null;
      reportClientMsgKeyLen = null;
      reportClientMsgKey = null;
      reportRecipientOrder = null;
      reportRecipientNumLen = null;
      reportRecipientNum = null;
      reportCarrier = null;
      reportDateSent = null;
      reportDateRslt = null;
      reportDateMtReport = null;
   }
   public String getReportClientMsgKey() { return reportClientMsgKey; }

   /**
    * Maps the 5-digit carrier code to a short name; 10000 and any unlisted code give "ETC".
    * reportCarrier must be non-null, so this must follow a parseReport that reached the carrier
    * field.
    */
   public String getReportTelco() {
      String telCo = "ETC";
      if(reportCarrier.equals("10000"))     telCo = "ETC";
      else if(reportCarrier.equals("10001")) telCo = "SKT";
      else if(reportCarrier.equals("10002")) telCo = "KTF";
      else if(reportCarrier.equals("10003")) telCo = "LGT";

      return telCo;
   }

   /**
    * Returns the 4-byte MT report code exactly as received, with no mapping.
    */
   public String getReportResult() {
	   return reportMtReportCode;
   }

   /**
    * Uses the third timestamp, the MT report date, rather than the send or result date.
    */
   public String getReportResultDttm() {
	   return reportDateMtReport;
   }

   public String getReportRecipientNum() { return reportRecipientNum; }

   /**
    * Pads data by repeating fillData (len minus data's byte length) times, on the left for side
    * "L" and on the right for any other value; fillPosition("12", 5, "0", "L") gives "00012". When
    * data is already len bytes or longer the loop does not run and data comes back unchanged. A
    * multi-character fillData makes the result longer than len.
    */
   public static String fillPosition(String data, int len, String fillData, String side){
	    String value = "";
	    int sub = len-data.getBytes().length;

	    if(side.equalsIgnoreCase("L")){
	      for(int i=0; i < sub; i++){
	      	value+=fillData;
	      }
	      value+=data;
	    }else{
	      for(int i=0; i < sub; i++){
	      	value+=fillData;
	      }
	      value=data+value;
	    }

	    return value;
	  }

	  /**
	   * Random.nextInt(9999) yields 0 to 9998, so the key is one to four decimal digits and fits
	   * the 4-byte field; each call creates a new Random.
	   */
	  public static String getSessionCheckKey(){
        return String.valueOf(new Random().nextInt(9999));
    }
}
