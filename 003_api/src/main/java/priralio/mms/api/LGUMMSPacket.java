/*
 * Builds and parses fixed-width binary packets for a message-submission protocol over a socket
 * inherited from Net, using one byte buffer, mBuffer, for both sending and receiving. Each sender
 * clears part of mBuffer, fills fixed-length fields from offset mHeaderLen, writes the
 * one-character header type at offset 0, and passes the filled prefix to write. waitMessage reads
 * an 11-byte header, picks a YNSSchema by its first byte, and reads the body into mBuffer, where
 * getString, getInt, getAttachStream and saveAttach later look up fields. When the static cipher
 * mode is above zero, the cipher-aware senders and parsers AES-encrypt or decrypt the body in
 * separate blocks. Auth opens the socket and exchanges bind packets, and the six-argument BindReq
 * sets the cipher mode and reloads the schema table.
 */
package priralio.mms.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;

import priralio.mms.api.element.Attach;
import priralio.mms.api.element.MMSRcv;

import yoyozo.net.Net;
import yoyozo.net.spec.YNSSchema;
import yoyozo.security.AES;
import yoyozo.util.Filex;
import yoyozo.util.Hex;
import yoyozo.util.NetByte;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * Each instance owns one connection and one mutable buffer, so its send and receive methods work
 * on the same array and are not meant to overlap on one object.
 */
public class LGUMMSPacket extends Net {	
	/**
	 * Header type codes: the lowercase letters are sent by the plain senders, and the uppercase
	 * letters are used by the six-argument Auth, ServiceReq and the cipher-aware branches of
	 * waitMessage; the four-digit codes are not referenced in this class.
	 */
	public final static String T_BIND_REQ 		= "a";
	public final static String T_BIND_RES 		= "b";
	public final static String T_SUBMIT_REQ 	= "c";
	public final static String T_SUBMIT_RES 	= "d";
	public final static String T_REPORT_REQ 	= "e";
	public final static String T_REPORT_RES 	= "f";
	public final static String T_MO_REQ 		= "g";
	public final static String T_MO_RES 		= "h";
	public final static String T_PING 			= "i";
	public final static String T_PONG 			= "j";
	public final static String T_BIND_REQ2 		= "A";
	public final static String T_BIND_RES2 		= "B";
	public final static String T_SUBMIT_REQ2 	= "C";
	public final static String T_SUBMIT_RES2 	= "D";
	public final static String T_REPORT_REQ2 	= "E";
	public final static String T_REPORT_RES2 	= "F";
	public final static String T_MO_REQ2 		= "G";
	public final static String T_MO_RES2 		= "H";
	public final static String T_SERVICE_REQ2 	= "I";
	public final static String T_SERVICE_RES2 	= "J";
	public final static String T_REQ_SERVICE 	= "1010";
	public final static String T_RES_SERVICE 	= "1011";
	public final static String T_REQ_BIND 		= "1020";
	public final static String T_RES_BIND 		= "1021";
	public final static String T_REQ_LINK 		= "1030";
	public final static String T_RES_LINK 		= "1031";
	public final static String T_REQ_DELIVER 	= "1040";
	public final static String T_RES_DELIVER 	= "1041";
	public final static String T_REQ_REPORT 	= "1050";
	public final static String T_RES_REPORT 	= "1051";
	public final static String T_REQ_MO 		= "1060";
	public final static String T_RES_MO 		= "1061";
	public final static String T_REQ_READ 		= "1070";
	public final static String T_RES_READ 		= "1071";
	
	public final static String T_MSG_TYPE_LOCAL = "1";
	public final static String T_MSG_TYPE_GOBAL = "2";
	public final static String T_MSG_TYPE_PUSH	= "3";

	public final static String T_TEXT_TYPE_EMPTY	= "e";
	public final static String T_TEXT_TYPE_PLAIN	= "p";
	public final static String T_TEXT_TYPE_COLOR	= "c";
	public final static String T_TEXT_TYPE_COLOR_URL= "u";

	public final static String TEXT_TYPE_EMPTY	    = "e";
	public final static String TEXT_TYPE_PLAIN	    = "p";
	public final static String TEXT_TYPE_COLOR	    = "c";
	public final static String TEXT_TYPE_COLOR_URL      = "u";

	/**
	 * String flags for callers; the code below only tests the int mCipherMode, and any value above
	 * zero turns encryption on.
	 */
	public final static String ENCRYPT_TRUE = "1";
	public final static String ENCRYPT_FALSE = "0";

	public final static String CIPHER_UNUSE = "0";
	public final static String CIPHER_AES128 = "1";
	public final static String CIPHER_AES256 = "2";

	public final static String SESS_TYPE_SUBMIT = "S";
	public final static String SESS_TYPE_REPORT = "R";
	
	/**
	 * waitMessage returns one of these instead of a header type; each is longer than one
	 * character, so it cannot be mistaken for a type code.
	 */
	public final static String ERROR_PREFIX = "ERROR_";
	public final static String ERROR_PACKET = "ERROR_PACKET";
	public final static String ERROR_SOCKET = "ERROR_SOCKET";
	public final static String ERROR_TIMEOUT = "ERROR_TIMEOUT";
	
	final static String T_MMSRCV 	= "mmsrcv";
	final static String T_ATTACH 	= "attach";
	
	/**
	 * The table is built for cipher mode 0 when the object is created; the six-argument BindReq
	 * replaces mHtSchema, but mMMSRcvSchema and mAttachSchema stay bound to the mode-0 table.
	 */
	Hashtable<String, YNSSchema> mHtSchema = LGUMMSPacketSchemaFactory.makeSchemaTable(0);
	YNSSchema mMMSRcvSchema = mHtSchema.get(T_MMSRCV);
	YNSSchema mAttachSchema = mHtSchema.get(T_ATTACH);
	
	/**
	 * Filled by parseSubmitReq and parseMoReq; the getters return these live lists. parseSubmitReq
	 * clears both first, while parseMoReq only appends attachments.
	 */
	List<MMSRcv> mMMSRcvList = new ArrayList<MMSRcv>();
	List<Attach> mAttchList = new ArrayList<Attach>(); 
	public List<MMSRcv> getReceivers(){ return mMMSRcvList; }
	public List<Attach> getAttachments(){ return mAttchList; }
	
	/**
	 * 5 KiB for fixed packets, 10 KiB for "TXT" submissions, and 2 MiB for other content and for
	 * incoming MO or submit requests.
	 */
	public static int DEFAUTL_BUFFER_SIZE = 1024 * 5;
	public static int LMS_BUFFER_SIZE = 1024 * 10;
	public static int MAX_BUFFER_SIZE = 1024 * 1024 * 2;
	/**
	 * waitMessage and checkSendStatAndAllocateBuffer can replace mBuffer, so an array obtained
	 * earlier from getReadStream goes stale after either call; mCachedBuffer keeps the array made
	 * by makeBuffer.
	 */
	byte[] mBuffer = null;
	byte[] mCachedBuffer = null;
	
	/**
	 * One cipher object serves both directions; setSessionKey loads its key, and both
	 * decryptContent methods reload the key from sessionKey before each decryption.
	 */
	AES mAes = new AES("AES/CBC/PKCS5Padding");

	
	
	/**
	 * Per-day send counters, stamped with the yyyyMMdd date of the last submission.
	 */
	public String mStatDay = "";
	int mStatLMSCount = 0;
	int mStatMMSCount = 0;
		
	/**
	 * Accepts an existing socket, for example one from a server accept, and starts with the 5 KiB
	 * buffer.
	 */
	public LGUMMSPacket(Socket socket) {
		super(socket);
		makeBuffer(DEFAUTL_BUFFER_SIZE);
	}
	
	public LGUMMSPacket(String host_ip, int host_port) {
		super(host_ip, host_port);
		makeBuffer(DEFAUTL_BUFFER_SIZE);
	}

	/**
	 * The initial size must hold the largest fixed packet this object will send before a submit
	 * reallocates, for example 268 bytes for a cipher-mode BindRes.
	 */
	public LGUMMSPacket(String host_ip, int host_port, int initial_buffer_size) {
		super(host_ip, host_port);
		makeBuffer(initial_buffer_size);
	}

	/**
	 * Also records the array in mCachedBuffer; later reallocations do not update that field.
	 */
	void makeBuffer(int size){
		mBuffer = new byte[size];
		mCachedBuffer = mBuffer;
	}
	
	/**
	 * Resets both counters when the formatted date changes, then sizes the buffer by content type.
	 * "TXT" always gets a fresh 10 KiB array, while any other type keeps a buffer that is already
	 * 2 MiB. For the sequence MMS, MMS, TXT, MMS this allocates 2 MiB, nothing, 10 KiB and then 2
	 * MiB again.
	 */
	void checkSendStatAndAllocateBuffer(String content_type){
		String today = Timex.toFormat("yyyyMMdd");
		if(!mStatDay.equals(today)){
			mStatLMSCount = 0;
			mStatMMSCount = 0;
			mStatDay = today;
		}
		if("TXT".equals(content_type)){
			mStatLMSCount++;
			mBuffer = new byte[LMS_BUFFER_SIZE];
		}else{
			mStatMMSCount++;
			if(mBuffer.length == MAX_BUFFER_SIZE)
				return;
			mBuffer = new byte[MAX_BUFFER_SIZE];
		}
	}

	/**
	 * Every packet starts with 11 header bytes, and the senders write only byte 0. 31 is the
	 * attachment header: 1 type byte, a 20-byte name and a 10-byte size, matching
	 * writeAttachStreamToWriteBuffer.
	 */
	int mHeaderLen = 11;
	int mAttachHeaderLen = 31;

	/**
	 * Return codes of the two SubmitReq methods, MoReq and writeAttachStreamToWriteBuffer.
	 */
	public static final int E_SUCCESS 					= 0;
	public static final int E_SYS_FAIL					= 1;
	public static final int E_NO_RECEIVER 				= -401;
	public static final int E_INVALID_ATTACH 			= -402;
	public static final int E_UNKNOWN_HEADER_TYPE		= -1000;
	
	
	
	/**
	 * Connects, sends the lowercase bind, and requires a T_BIND_RES whose Code field is "0". It
	 * returns -1 if the connect or send fails, -2 for any other reply or an ERROR_ string, and -30
	 * for a non-zero code. The error text for -2 includes the message that waitMessage left.
	 */
	public int Auth(String vSessionType, String vUserID, String  vUserPwd, String vBodyEncode, String vVersion){
		if(!makeSocket()){
			return -1;
		}
		if(!BindReq(vSessionType, vUserID, vUserPwd, vBodyEncode, vVersion)){
			return -1;
		}
		String s_res = waitMessage();
		if(!LGUMMSPacket.T_BIND_RES.equals(s_res)){
			setErrMsg("no bind response. res=["+s_res+"] err=["+ getErrMsg() + "]");
			return -2;
		}
		
		// getString reads Code through the schema that waitMessage selected for the bind response.
		if(!"0".equals(getString(LGUMMSField.Code))){
			setErrMsg("bind fail. receive code=["+getString(LGUMMSField.Code)+"]");
			return -30;
		}

		return 0;
	}

	/**
	 * Same flow as the five-argument form, but it uses the BindReq that sets the cipher mode and
	 * expects T_BIND_RES2 in return.
	 */
	public int Auth(String vSessionType, String vUserID, String  vUserPwd, String vAuthEncode, String vBodyEncode, String vVersion){
		if(!makeSocket()){
			return -1;
		}
		if(!BindReq(vSessionType, vUserID, vUserPwd, vAuthEncode, vBodyEncode, vVersion)){
			return -1;
		}
		String s_res = waitMessage();
		if(!LGUMMSPacket.T_BIND_RES2.equals(s_res)){
			setErrMsg("no bind response. res=["+s_res+"] err=["+ getErrMsg() + "]");
			return -2;
		}
		
		if(!"0".equals(getString(LGUMMSField.Code))){
			setErrMsg("bind fail. receive code=["+getString(LGUMMSField.Code)+"]");
			return -30;
		}

		return 0;
	}
	
	/**
	 * Sends only the 11-byte header with type T_SERVICE_REQ2 and no body.
	 */
	public boolean ServiceReq(){
		NetByte.clear(mBuffer, 0, 100);
		int pos = mHeaderLen;
			
		NetByte.encodeString(LGUMMSPacket.T_SERVICE_REQ2, mBuffer, 0, 1);	// header type
		return write(mBuffer, 0, pos);
	}

	/**
	 * Layout after the header: session type 1, id 20, password 20, body encode 1, version 50,
	 * giving 103 bytes in total. It does not change the cipher mode.
	 */
	public boolean BindReq(String vSessionType, String vUserID, String  vUserPwd, String vBodyEncode, String vVersion){
		NetByte.clear(mBuffer, 0, 100);
		int pos = mHeaderLen;
		int len = 1;
			
		NetByte.encodeString(vSessionType, mBuffer, pos, len); pos += len;	// session type
		len = 20;
		NetByte.encodeString(vUserID, mBuffer, pos, len); pos += len;	// user id
		len = 20;
		NetByte.encodeString(vUserPwd, mBuffer, pos, len); pos += len;	// user pwd
		len = 1;
		NetByte.encodeString(vBodyEncode, mBuffer, pos, len); pos += len;	// body encode
		len = 50;
		NetByte.encodeString(vVersion, mBuffer, pos, len); pos += len;	// version
			
		NetByte.encodeString(LGUMMSPacket.T_BIND_REQ, mBuffer, 0, 1);	// header types
		return write(mBuffer, 0, pos);
	}
	
	/**
	 * Static, so every instance in the process shares it: a cipher bind on one connection switches
	 * encryption for every other connection as well, even though the accessors look like instance
	 * methods.
	 */
	public static int mCipherMode = 0;
	
	public int getmCipherMode() {
		return mCipherMode;
	}

	public void setmCipherMode(int mCipherMode) {
		LGUMMSPacket.mCipherMode = mCipherMode;
	}

	/**
	 * The body-encode text, parsed by Util.atoi, becomes the cipher mode, and the schema table is
	 * rebuilt for it before anything is sent, so replies to this bind are already parsed with the
	 * new schemas. The password field is 32 bytes wide here, and an auth-encode byte is added, so
	 * the packet is 11+1+20+32+1+1+50 = 116 bytes.
	 */
	public boolean BindReq(String vSessionType, String vUserID, String  vUserPwd, String vAuthEncode, String vBodyEncode, String vVersion){
		NetByte.clear(mBuffer, 0, 100);
		setmCipherMode(Util.atoi(vBodyEncode));
		mHtSchema = LGUMMSPacketSchemaFactory.makeSchemaTable(getmCipherMode());
		
		int pos = mHeaderLen;
		int len = 1;
			
		NetByte.encodeString(vSessionType, mBuffer, pos, len); pos += len;	// session type
		len = 20;
		NetByte.encodeString(vUserID, mBuffer, pos, len); pos += len;	// user id
		len = 32;
		NetByte.encodeString(vUserPwd, mBuffer, pos, len); pos += len;	// user pwd
		len = 1;
		NetByte.encodeString(vAuthEncode, mBuffer, pos, len); pos += len;	// authenticate encode
		len = 1;
		NetByte.encodeString(vBodyEncode, mBuffer, pos, len); pos += len;	// body encode
		len = 50;
		NetByte.encodeString(vVersion, mBuffer, pos, len); pos += len;	// version
			
		NetByte.encodeString(LGUMMSPacket.T_BIND_REQ2, mBuffer, 0, 1);	// header types
		return write(mBuffer, 0, pos);
	}

	/**
	 * The key field is 256 bytes when the shared cipher mode is above zero and 32 bytes otherwise,
	 * so the packet is 268 or 44 bytes.
	 */
	public boolean BindRes(String vCode, String vCryptKey){
		NetByte.clear(mBuffer, 0, 100);
		int pos = mHeaderLen;
		int len = 1;
			
		NetByte.encodeString(vCode, mBuffer, pos, len); pos += len;	// code
		if(mCipherMode > 0)
			len = 256;
		else
			len = 32;
		NetByte.encodeString(vCryptKey, mBuffer, pos, len); pos += len;	// crypt key
			
		NetByte.encodeString(LGUMMSPacket.T_BIND_RES, mBuffer, 0, 1);	// header types
		return write(mBuffer, 0, pos);
	}

	/**
	 * 11+20+4 = 35 bytes; it is never encrypted, whatever the cipher mode.
	 */
	public boolean SubmitRes(String vMsgSeq, String vCode){
		NetByte.clear(mBuffer, 0, 50);
		int pos = mHeaderLen;
		int len = 20;
			
		NetByte.encodeString(vMsgSeq, mBuffer, pos, len); pos += len;	// message sequence
		len = 4;
		NetByte.encodeString(vCode, mBuffer, pos, len); pos += len;	// code
			
		NetByte.encodeString(LGUMMSPacket.T_SUBMIT_RES, mBuffer, 0, 1);	// header types
		return write(mBuffer, 0, pos);
	}
	
	
	/**
	 * Fixed 71-byte report: sequence 20, phone 16, code 4, done date 16, telecom 4.
	 */
	public boolean ReportReq(String vMsgSeq, String vPhone, String vCode, String vDoneDate, String vTelecom){
		NetByte.clear(mBuffer, 0, 100);
		int pos = mHeaderLen;
		int len = 20;
			
		NetByte.encodeString(vMsgSeq, mBuffer, pos, len); pos += len;	// message sequence
		len = 16;
		NetByte.encodeString(vPhone, mBuffer, pos, len); pos += len;	// destination phone
		len = 4;
		NetByte.encodeString(vCode, mBuffer, pos, len); pos += len;	// report code
		len = 16;
		NetByte.encodeString(vDoneDate, mBuffer, pos, len); pos += len;	// done date
		len = 4;
		NetByte.encodeString(vTelecom, mBuffer, pos, len); pos += len;	// telecom
			
		NetByte.encodeString(LGUMMSPacket.T_REPORT_REQ, mBuffer, 0, 1);	// header types
		return write(mBuffer, 0, pos);
	}
	
	/**
	 * The caller chooses the header type. The 21-byte body is encrypted in place when the cipher
	 * mode is on; with PKCS5 padding it becomes 32 bytes, so 43 bytes are written instead of 32.
	 */
	public boolean ReportRes(String vMsgSeq, String vCode, String vMsgType){
		NetByte.clear(mBuffer, 0, 50);
		int pos = mHeaderLen;
		int len = 20;
			
		NetByte.encodeString(vMsgSeq, mBuffer, pos, len); pos += len;	// message sequence
		len =1 ;
		NetByte.encodeString(vCode, mBuffer, pos, len); pos += len;	// code
		NetByte.encodeString(vMsgType, mBuffer, 0, 1);
		int sndBodyLen = pos - mHeaderLen;

		if(mCipherMode > 0 ) 
			if(( sndBodyLen = getEncodedBuffer(mHeaderLen , sndBodyLen)) < 0) {
				return false;
			}
		return write(mBuffer, 0, sndBodyLen + mHeaderLen);
	}

	/**
	 * Unencrypted form with the fixed T_REPORT_RES type: 32 bytes.
	 */
	public boolean ReportRes(String vMsgSeq, String vCode){
		NetByte.clear(mBuffer, 0, 50);
		int pos = mHeaderLen;
		int len = 20;
			
		NetByte.encodeString(vMsgSeq, mBuffer, pos, len); pos += len;	// message sequence
		len =1 ;
		NetByte.encodeString(vCode, mBuffer, pos, len); pos += len;	// code
			
		NetByte.encodeString(LGUMMSPacket.T_REPORT_RES, mBuffer, 0, 1);	// header types
		return write(mBuffer, 0, pos);
	}

	
	/**
	 * Caller-chosen header type; the 51-byte body (a 50-byte sequence plus a 1-byte code) grows to
	 * 64 bytes when encrypted, giving a 75-byte packet.
	 */
	public boolean MoRes(String vMsgSeq, String vCode, String vMsgType){
		NetByte.clear(mBuffer, 0, 50);
		int pos = mHeaderLen;
		int len = 50;
			
		NetByte.encodeString(vMsgSeq, mBuffer, pos, len); pos += len;	// message sequence
		len = 1;
		NetByte.encodeString(vCode, mBuffer, pos, len); pos += len;	// code
		NetByte.encodeString(vMsgType, mBuffer, 0, 1);
		int sndBodyLen = pos - mHeaderLen;

		if(mCipherMode > 0 ) 
			if(( sndBodyLen = getEncodedBuffer(mHeaderLen , sndBodyLen)) < 0) {
				return false;
			}
		return write(mBuffer, 0, sndBodyLen + mHeaderLen);
	}

	/**
	 * Unencrypted form with the T_MO_RES type: 11+50+1 = 62 bytes.
	 */
	public boolean MoRes(String vMsgSeq, String vCode){
		NetByte.clear(mBuffer, 0, 50);
		int pos = mHeaderLen;
		int len = 50;
			
		NetByte.encodeString(vMsgSeq, mBuffer, pos, len); pos += len;	// message sequence
		len = 1;
		NetByte.encodeString(vCode, mBuffer, pos, len); pos += len;	// code
			
		NetByte.encodeString(LGUMMSPacket.T_MO_RES, mBuffer, 0, 1);	// header types
		return write(mBuffer, 0, pos);
	}

	/**
	 * Ping and Pong are 12 bytes: header plus a one-byte code.
	 */
	public boolean Ping(String vCode){
		NetByte.clear(mBuffer, 0, 50);
		int pos = mHeaderLen;
		int len = 1;
			
		NetByte.encodeString(vCode, mBuffer, pos, len); pos += len;
			
		NetByte.encodeString(LGUMMSPacket.T_PING, mBuffer, 0, 1);	// header types
		return write(mBuffer, 0, pos);
	}
	
	
	public boolean Pong(String vCode){
		NetByte.clear(mBuffer, 0, 50);
		int pos = mHeaderLen;
		int len = 1;
			
		NetByte.encodeString(vCode, mBuffer, pos, len); pos += len; // code
			
		NetByte.encodeString(LGUMMSPacket.T_PONG, mBuffer, 0, 1);	// header types
		return write(mBuffer, 0, pos);
	}
	
	/**
	 * Cipher-aware submit with one receiver. It is written in four segments: the 178-byte fixed
	 * block, the text, a 2-byte attachment count, and each attachment. Each segment is encrypted
	 * separately at the offset where it was written. The encrypted form is longer than the plain
	 * one, for example 178 becomes 192 bytes, and it overwrites what follows. So each segment is
	 * encrypted before the next is written, and the next one starts at the end of the ciphertext.
	 */
	public int SubmitReq(String vMsgSeq, String vMsgType, String vTextType, String vContentsType
			, String vSubUserID, String vSubject, String vMsgData, String vCallBack, String vHeaderType,  List<MMSRcv> vRcvList, List<Attach> vAttachList){
		
		checkSendStatAndAllocateBuffer(vContentsType);
		NetByte.clear(mBuffer);
		
		int pos = mHeaderLen;
		int len = 20;

		NetByte.encodeString(vMsgSeq, mBuffer, pos, len); pos += len;	// message sequence
		len = 1;
		NetByte.encodeString(vMsgType, mBuffer, pos, len); pos += len;	// msg type application/smil, time
		len = 1;
		NetByte.encodeString(vTextType, mBuffer, pos, len); pos += len;	// text media type url media
		len = 4;
		NetByte.encodeString(vContentsType, mBuffer, pos, len); pos += len;	// content jpg, gif, amr, 3gp, mp4, smil
		len = 20;
		NetByte.encodeString(vSubUserID, mBuffer, pos, len); pos += len;	// 사용자 ID
		len = 20;
		// The password slot is skipped and stays zero from the clear above.
		pos += len; // 사용자 password
		len = 60;
		NetByte.encodeString(Util.cutString(vSubject, len), mBuffer, pos, len); pos += len;	// 본문 제목
		len = 16;
		NetByte.encodeString(vCallBack, mBuffer, pos, len); pos += len;	// Call back
		if(vRcvList == null){
			setErrMsg("one or more receiver is needed to send message. receiver list is null!");
			return E_NO_RECEIVER;
		}
		// Only the first receiver goes into this layout; a null list returns E_NO_RECEIVER before
		// anything is sent.
		MMSRcv rcv = vRcvList.get(0);
		len = 16;
		NetByte.encodeString(rcv.getReceiver(), mBuffer, pos, len); pos += len;	// Receiver
		len = 16;
		NetByte.encodeString(rcv.getSender(), mBuffer, pos, len); pos += len;	// Sender
		
		len = 4;
		// The length is counted in default-charset bytes and capped at 2000, so 2500 bytes of text
		// send "2000" and only a 2000-byte cut of the text.
		int MsgDataLen = vMsgData.getBytes().length;
		int sndBodyLen = 0;
		
		if(MsgDataLen > 2000) 
			MsgDataLen = 2000;
		
		NetByte.encodeString(MsgDataLen+"", mBuffer, pos, len); pos += len;

		// The type byte sits at offset 0, outside the range that getEncodedBuffer touches, because
		// encryption starts at mHeaderLen.
		NetByte.encodeString(vHeaderType, mBuffer, 0, 1);	// header types
		sndBodyLen = pos - mHeaderLen;
		// encrypt body 
		if(mCipherMode > 0 ) 
			if(( sndBodyLen = getEncodedBuffer(mHeaderLen , sndBodyLen)) < 0) {
				return -1;
			}
		// encrypt text
		int encPos = mHeaderLen + sndBodyLen  ;
		// The text starts right after the fixed block: at 11+192 = 203 with encryption, or 11+178
		// = 189 without.
		pos = encPos;
		len = MsgDataLen;
		NetByte.encodeString(Util.cutString(vMsgData, len), mBuffer, pos, len); pos += len;	// 본문
		// Holds the plain text length until encryption replaces it with the padded length, for
		// example 100 bytes become 112.
		sndBodyLen = len;
		
		if(mCipherMode > 0 ) 
			if(( sndBodyLen = getEncodedBuffer(encPos , sndBodyLen)) < 0) {
				return -1;
			}

		// 2자리짜리 첨부파일 개수를 encrypt
		if(vAttachList == null)
			vAttachList = new ArrayList<Attach>();
		len = 2;
		// encPos moves past the text's actual size on the wire, not past MsgDataLen, so the count
		// is not written over the ciphertext.
		encPos += sndBodyLen; // pos 값에서 encrypt 에서 실제 encrypt된 길이를 갖다 넣음 
		pos = encPos;
		NetByte.encodeString(vAttachList.size()+"", mBuffer, pos, len); pos += len;	// attachs count
		// The two count bytes become a 16-byte block when encrypted.
		sndBodyLen = len;
		if(mCipherMode > 0 ) 
			if(( sndBodyLen = getEncodedBuffer(encPos , sndBodyLen)) < 0) {
				return -1;
			}

		encPos +=sndBodyLen ; 
		pos = encPos;
		
		// A negative result from the helper aborts with E_INVALID_ATTACH before write, so nothing
		// is sent for a bad attachment.
		for(int i=0; i<vAttachList.size(); i++){
			Attach attach = vAttachList.get(i);
			int write_len = writeAttachStreamToWriteBuffer(attach, pos);
			if(write_len < 0)
				return E_INVALID_ATTACH;
			pos += write_len;
		}
		// One write sends everything from offset 0 to the end of the last attachment.
		if(!write(mBuffer, 0, pos))
			return -1;
		return 0;
	}
	
	
	/**
	 * Unencrypted submit to many receivers, sent whatever the cipher mode. The text always takes a
	 * fixed 2000-byte field, and each receiver entry takes 272 bytes.
	 */
	public int SubmitReq(String vMsgSeq, String vMsgType, String vTextType, String vContentsType
			, String vSubUserID, String vSubject, String vMsgData, String vCallBack, List<MMSRcv> vRcvList, List<Attach> vAttachList){
		
		checkSendStatAndAllocateBuffer(vContentsType);
		NetByte.clear(mBuffer);
		
		int pos = mHeaderLen;
		int len = 20;

		NetByte.encodeString(vMsgSeq, mBuffer, pos, len); pos += len;	// message sequence
		len = 1;
		NetByte.encodeString(vMsgType, mBuffer, pos, len); pos += len;	// msg type application/smil, time
		len = 1;
		NetByte.encodeString(vTextType, mBuffer, pos, len); pos += len;	// text media type url media
		len = 4;
		NetByte.encodeString(vContentsType, mBuffer, pos, len); pos += len;	// content jpg, gif, amr, 3gp, mp4, smil
		len = 20;
		NetByte.encodeString(vSubUserID, mBuffer, pos, len); pos += len;	// 사용자 ID
		len = 20;
		pos += len; // 사용자 password
		len = 60;
		NetByte.encodeString(Util.cutString(vSubject, len), mBuffer, pos, len); pos += len;	// 본문 제목
		len = 2000;
		NetByte.encodeString(Util.cutString(vMsgData, len), mBuffer, pos, len); pos += len;	// 본문
		len = 16;
		NetByte.encodeString(vCallBack, mBuffer, pos, len); pos += len;	// Call back
		if(vRcvList == null){
			setErrMsg("one or more receiver is needed to send message. receiver list is null!");
			return E_NO_RECEIVER;
		}
		
		len = 4;
		// The receiver count goes as decimal text in 4 bytes, ahead of the entries that
		// parseSubmitReq reads back with the ListCount field.
		NetByte.encodeString(vRcvList.size()+"", mBuffer, pos, len); pos += len;	//  receiver count
		
		for(int i=0; i<vRcvList.size(); i++){
			MMSRcv rcv = vRcvList.get(i);
			len = 16;
			NetByte.encodeString(rcv.getReceiver(), mBuffer, pos, len); pos += len;	// Receiver
			len = 16;
			NetByte.encodeString(rcv.getSender(), mBuffer, pos, len); pos += len;	// Sender
			
			ArrayList<String> replace_list = rcv.getReplace();
			// Ten replacement slots per receiver: five of 32 bytes and five of 16 bytes, so
			// 16+16+160+80 = 272 bytes each. Missing entries stay zero, and entries past the tenth
			// are ignored.
			for(int j=0; j<10; j++){
				if(j < 5)
					len = 32;
				else
					len = 16;
				if(j < replace_list.size()){
					NetByte.encodeString(replace_list.get(j), mBuffer, pos, len); 
				}
				pos += len;
			}
		}

		if(vAttachList == null)
			vAttachList = new ArrayList<Attach>();
		len = 2;
		NetByte.encodeString(vAttachList.size()+"", mBuffer, pos, len); pos += len;	// attachs count
		for(int i=0; i<vAttachList.size(); i++){
			Attach attach = vAttachList.get(i);
			
			int write_len = writeAttachStreamToWriteBuffer(attach, pos);
			if(write_len < 0)
				return E_INVALID_ATTACH;
			pos += write_len;
		}
		// The type byte is written last; body writes never touch offset 0.
		NetByte.encodeString(LGUMMSPacket.T_SUBMIT_REQ, mBuffer, 0, 1);	// header types
		if(write(mBuffer, 0, pos))
			return E_SUCCESS;
		else 
			return -1;
	}
	
	/**
	 * Copies bufferLen plain bytes from mBuffer at offset, encrypts them with the shared iv, and
	 * writes the ciphertext back at the same offset. It returns the ciphertext length, which with
	 * PKCS5 padding is bufferLen rounded up to the next multiple of 16 (31 becomes 32, 32 becomes
	 * 48), or -1 with an error message. The caller must make sure the buffer has room for the
	 * growth.
	 */
	public int getEncodedBuffer (int offset, int bufferLen) {
		byte[] bodyBuffer = new byte[bufferLen];

		System.arraycopy(mBuffer, offset, bodyBuffer, 0, bufferLen);

		byte[] encBodyBuffer = mAes.encrypt(bodyBuffer, iv);
		if (encBodyBuffer == null) {
			setErrMsg("fail to encrypt E[{}]", mAes.getErrMsg());
			return -1;
		}
		System.arraycopy(encBodyBuffer, 0, mBuffer, offset, encBodyBuffer.length);
		return encBodyBuffer.length;
	}
	
	/**
	 * Writes one attachment at start_pos and returns the number of bytes it used, or a negative
	 * code. With encryption, the 31-byte header and the data are encrypted as two separate blocks.
	 */
	int writeAttachStreamToWriteBuffer(Attach attach, int start_pos){
		
		FileInputStream fis = null;
		int encPos = start_pos;
		int pos = encPos;
		int len = 0;

		String attach_type = attach.getAttachType();
		// An empty or null type is derived from the attachment name.
		if(attach_type == null || attach_type.length() < 1){
			attach_type = LGUContentType.contentType(attach.getAttachName());
		}
		
		len = 1;
		NetByte.encodeString(attach_type, mBuffer, pos, len); pos += len;	// contents type
		len = 20;
		NetByte.encodeString(attach.getAttachName(), mBuffer, pos, len); pos += len;	// attach name
		// Reference type 10 reads the data from a file path, 11 copies it from an in-memory
		// stream, and anything else is rejected.
		if(attach.getReferType() == 10){	// file path
			int file_size = (int)Filex.getSize(attach.getAttachFileName());
			// A negative size from Filex means the file could not be measured, so the attachment
			// is rejected before anything is read.
			if(file_size < 0){
				setErrMsg("invalid attach=["+attach.getAttachFileName()+"]");
				return E_INVALID_ATTACH; 
			}
			len = 10;
			NetByte.encodeString(file_size+"", mBuffer, pos, len); pos += len;	// attach size
			int sndBodyLen = mAttachHeaderLen;
			// 앞부분 31byte 암호화
			if(mCipherMode > 0 ) 
				if(( sndBodyLen = getEncodedBuffer(encPos , sndBodyLen)) < 0) {
					return -1;
				}
			encPos +=sndBodyLen; 
			pos = encPos;

			try{
				fis = new FileInputStream( new File(attach.getAttachFileName()));
				fis.read(mBuffer, pos, file_size);
				sndBodyLen = file_size;
				// 본문부분 암호화
				if(mCipherMode > 0 ) 
					if(( sndBodyLen = getEncodedBuffer(encPos , sndBodyLen)) < 0) {
						return -1;
					}
				pos += sndBodyLen;
			}catch(IndexOutOfBoundsException e){
				setErrMsg("can't copy file to buffer. filesize=["+file_size+"] buffersize=["+mBuffer.length+"]");
				return E_INVALID_ATTACH;
			}catch(Exception e){
				setErrMsg("can't read attach file=["+attach.getAttachFileName()+"] err=["+e.getMessage()+"]");
				return E_INVALID_ATTACH;
			}finally{
				try{if(fis != null){fis.close();}}catch(Exception ig){}
			}
		}else if(attach.getReferType() == 11){	// file stream
			len = 10;
			NetByte.encodeString(attach.getAttachStream().length+"", mBuffer, pos, len); pos += len;	// attach size
			
			int sndBodyLen = mAttachHeaderLen;
			// 앞부분 31byte 암호화
			if(mCipherMode > 0 ) 
				if(( sndBodyLen = getEncodedBuffer(encPos , sndBodyLen)) < 0) {
					return -1;
				}
			encPos += sndBodyLen ; 
			pos = encPos;
			
			// 본문부분 암호화 
			len = attach.getAttachStream().length;
			// Checks the stream fits in the rest of the buffer before copying, instead of relying
			// on an exception.
			if(len > mBuffer.length - pos) {
				setErrMsg("invalid attach stream size=[" + len + "]");
				return E_INVALID_ATTACH;
			}
			System.arraycopy(attach.getAttachStream(), 0, mBuffer, pos, len);
			pos += len;
			sndBodyLen = len;
			if(mCipherMode > 0 )
				if(( sndBodyLen = getEncodedBuffer(encPos , sndBodyLen)) < 0) {
					return -1;
				}
			// pos is recomputed from encPos because the line above advanced it by the plain
			// length, not by the encrypted length.
			pos = encPos + sndBodyLen  ;
		}else{
			setErrMsg("attach reference is not set");
			return E_INVALID_ATTACH;
		}
		return pos - start_pos;
	}
	
	/**
	 * Builds an unencrypted MO request: message id 50, receiver 20, sender 20, subject 60, content
	 * type 4, three untouched bytes, net code 3 and date 14. The attachments follow the 2-byte
	 * count. It returns E_SUCCESS, E_INVALID_ATTACH or -1.
	 */
	public int MoReq(String vMessageID, String vReceiver, String vSender, String vSubject, String vContentsType, String vNetCode, String vResDate, List<Attach> vAttachList){
		NetByte.clear(mBuffer);
		
		int pos = mHeaderLen;
		int len = 50;
		NetByte.encodeString(vMessageID, mBuffer, pos, len); pos += len;	// message sequence
		len = 20;
		NetByte.encodeString(vReceiver, mBuffer, pos, len); pos += len;	// 받는사람 전화번호
		len = 20;
		NetByte.encodeString(vSender, mBuffer, pos, len); pos += len;	// 보내는 사람
		len = 60;
		NetByte.encodeString(vSubject, mBuffer, pos, len); pos += len;	// 본문 제목
		len = 4;
		NetByte.encodeString(vContentsType, mBuffer, pos, len); pos += len;	// 데이터 포멧
		len = 3;
		pos += len;	// skip 3 bytes
		NetByte.encodeString(vNetCode, mBuffer, pos, len); pos += len;	// network code
		len = 14;
		NetByte.encodeString(vResDate, mBuffer, pos, len); pos += len;	// 서버 도착 날찌
		if(vAttachList == null)
			vAttachList = new ArrayList<Attach>();
		len = 2;
		NetByte.encodeString(vAttachList.size()+"", mBuffer, pos, len); pos += len;	// attachs count
		for(int i=0; i<vAttachList.size(); i++){
			Attach attach = vAttachList.get(i);
			len = 1;
			NetByte.encodeString(attach.getAttachType(), mBuffer, pos, len); pos += len;	// contents type
			len = 20;
			NetByte.encodeString(attach.getAttachName(), mBuffer, pos, len); pos += len;	// attach name
			
			int write_len = writeAttachStreamToWriteBuffer(attach, pos);
			if(write_len < 0)
				return E_INVALID_ATTACH;
			pos += write_len;
		}
		NetByte.encodeString(LGUMMSPacket.T_MO_REQ, mBuffer, 0, 1);	// header type
		if(write(mBuffer, 0, pos))
			return E_SUCCESS;
		else 
			return -1;
	}

	// 데이터 암복호화용 Key and IV 
	byte[] Iv = new byte[16];
	/**
	 * The fixed IV that getEncodedBuffer passes with every encryption; the decryptContent methods
	 * build their own spec from a fresh 16-byte array.
	 */
	final IvParameterSpec iv = new IvParameterSpec(Iv);
	byte[] sessionKey;

	public byte[] getSessionKey() {
		return sessionKey;
	}

	/**
	 * Keeps the key for later decryptContent calls and loads it into the cipher; it returns -1
	 * with the cipher's error text if the key is refused.
	 */
	public int setSessionKey(byte[] sessionKey) {
		this.sessionKey = sessionKey;
		if (mAes.setKey(sessionKey) < 0) {
			setErrMsg(mAes.getErrMsg());
			return -1;
		}
		return 0;
	}

	/**
	 * Returns the live buffer, not a copy, so its contents change with the next send or receive.
	 */
	public byte[] getReadStream() {
		return mBuffer;
	}
	
	/**
	 * Decrypts the body of a fixed packet that parseFiexdPDU read in cipher mode. It takes the
	 * padded length from the schema size (a 45-byte schema means 48 bytes of ciphertext) and
	 * copies only schema-size plain bytes back to mHeaderLen. After that, getString reads the
	 * fields at their normal positions.
	 */
	public int decryptContent () {
		// 복호화
		byte[] Iv = new byte[16];
		IvParameterSpec iv = new IvParameterSpec(Iv);
		
		int encBuffLengh = mReadSchema.size() +16 - mReadSchema.size() % 16;
		
		byte[] encBuffer = new byte[encBuffLengh];
		
		if (mAes.setKey(sessionKey) < 0) {
			setErrMsg("fail to set session key E[{}]" + mAes.getErrMsg());
			return -1;
		}
		System.arraycopy(mBuffer, mHeaderLen, encBuffer, 0, encBuffLengh);
		encBuffer = mAes.decrypt(encBuffer, iv);
		if (encBuffer == null) {
			setErrMsg("fail to decrypt E[{}]", mAes.getErrMsg());

			return -1;
		}

		System.arraycopy(encBuffer, 0, mBuffer, mHeaderLen, mReadSchema.size());
		
		return 0;
		
	}
	
	/**
	 * Decrypts the padded block at read_offset and writes bufferLen plain bytes at write_offset.
	 * parseMoReq uses a write_offset behind read_offset, so the plaintext packs together with no
	 * padding gaps.
	 */
	int decryptContent (int read_offset, int write_offset, int bufferLen) {
		// 복호화
		byte[] Iv = new byte[16];
		IvParameterSpec iv = new IvParameterSpec(Iv);
		// For example, bufferLen 2 gives 16 and bufferLen 16 gives 32, matching the PKCS5 growth
		// on the sending side.
		int encBuffLengh =  bufferLen + 16 - bufferLen % 16;
		byte[] encBuffer = new byte[encBuffLengh];
		
		if (mAes.setKey(sessionKey) < 0) {
			setErrMsg("fail to set session key E[{}]" + mAes.getErrMsg());
			return -1;
		}
		System.arraycopy(mBuffer, read_offset, encBuffer, 0, encBuffLengh);
		encBuffer = mAes.decrypt(encBuffer, iv);
		if (encBuffer == null) {
			setErrMsg("fail to decrypt E[{}]", mAes.getErrMsg());

			return -1;
		}
		System.arraycopy(encBuffer, 0, mBuffer, write_offset, bufferLen);
		
		return 0;
		
	}
	
	/**
	 * Reads one packet and returns its header type, or ERROR_TIMEOUT, ERROR_SOCKET or
	 * ERROR_PACKET. It clears the previous schema and error first, so getString shows nothing
	 * stale after a failed read.
	 */
	public String waitMessage(){
		int rcv_cnt = 0;;
		
		NetByte.clear(mBuffer);
		int pos = 0;
		mReadSchema = null;
		setErrMsg("");
		// read signals a timeout with -100; any other negative count is treated as a socket error.
		rcv_cnt = read(mBuffer, 0, mHeaderLen);
		if(rcv_cnt < 0){
			if(rcv_cnt == -100)
				return LGUMMSPacket.ERROR_TIMEOUT;
			else
				return LGUMMSPacket.ERROR_SOCKET;
		}
		int len = mHeaderLen;
		String header_type = NetByte.decodeString(mBuffer, pos, 1);
		// The type byte alone selects the schema, from the table set by construction or by the
		// last cipher BindReq.
		mReadSchema = mHtSchema.get(header_type);

		if(mReadSchema == null){
			setErrMsg("unknown header type=["+header_type+"] header=["+Hex.getHexStr(mBuffer, pos, len) + "]");
			return ERROR_PACKET;
		}
		
		// SUBMIT_RES2 and REPORT_REQ2 are read with the shared cipher mode and stay encrypted
		// until decryptContent() is called. MO and submit requests have variable length and their
		// own parsers. Every other type is read as a plain fixed body.
		if(LGUMMSPacket.T_SUBMIT_RES2.equals(header_type)){ 
			if(parseFiexdPDU(header_type, mCipherMode) < 0)
				return LGUMMSPacket.ERROR_PACKET;
		}else if(LGUMMSPacket.T_REPORT_REQ2.equals(header_type)){
			if(parseFiexdPDU(header_type, mCipherMode) < 0)
				return LGUMMSPacket.ERROR_PACKET;
		}else if(LGUMMSPacket.T_MO_REQ.equals(header_type) || LGUMMSPacket.T_MO_REQ2.equals(header_type) ){
			// The larger buffer replaces the one that holds the header, but header_type has
			// already been decoded, and parseMoReq clears the buffer anyway.
			if(mBuffer.length != LGUMMSPacket.MAX_BUFFER_SIZE)
				mBuffer = new byte[LGUMMSPacket.MAX_BUFFER_SIZE];
			if(parseMoReq() < 0)
				return LGUMMSPacket.ERROR_PACKET;
		}else if(LGUMMSPacket.T_SUBMIT_REQ.equals(header_type)){
			if(mBuffer.length != LGUMMSPacket.MAX_BUFFER_SIZE)
				mBuffer = new byte[LGUMMSPacket.MAX_BUFFER_SIZE];
			if(parseSubmitReq() < 0)
				return LGUMMSPacket.ERROR_PACKET;
		}else{
			if(parseFiexdPDU(header_type) < 0)
				return LGUMMSPacket.ERROR_PACKET;
		}
		return header_type;
	}
	
	/**
	 * Schema of the last packet header that waitMessage read. It is null after a header read
	 * failure, and getString, the parsers and decryptContent() all depend on it.
	 */
	YNSSchema mReadSchema = null;
	int parseFiexdPDU(String header_type){
		return parseFiexdPDU(header_type, 0);
	}
	
	/**
	 * In cipher mode it reads the schema size rounded up to the next 16-byte block and leaves the
	 * bytes encrypted; otherwise it reads exactly the schema size. It returns -1 only when read
	 * fails.
	 */
	int parseFiexdPDU(String header_type, int cipherMode){
		int rcv_len = 0;
		
		if(cipherMode > 0) {
			rcv_len = read(mBuffer, mHeaderLen, mReadSchema.size() + 16 - mReadSchema.size() % 16);
		}else
			rcv_len = read(mBuffer, mHeaderLen, mReadSchema.size());
		if(rcv_len < 0)
			return -1;
		else
			return 0;
	}
		
	
	/**
	 * Reads a submit request in stages: the fixed body, then ListCount receiver entries, then a
	 * 2-byte attachment count, then each attachment header and its data. read_size tracks where
	 * the next bytes land, and pos tracks the next field to decode.
	 */
	int parseSubmitReq(){
		int rcv_len = 0;
		int read_size = mHeaderLen ;
		int len = 0;
		rcv_len = read(mBuffer, read_size, mReadSchema.size());
		if(rcv_len < 0){
			return -1;
		}
		read_size += rcv_len;
		// A negative count is rejected before it can size a read.
		int mms_rcv_count = Util.atoi(getString(LGUMMSField.ListCount));
		if(mms_rcv_count < 0){
			setErrMsg("LIST_COUNT is invalid=["+getString(LGUMMSField.ListCount)+"]");
			return -1;
		}
		rcv_len = read(mBuffer, read_size, mms_rcv_count * mMMSRcvSchema.size());
		if(rcv_len < 0){
			return -1;
		}
		read_size += rcv_len;
		int pos = mHeaderLen + mReadSchema.size();
		MMSRcv rcv = null;
		
		// Clearing here means the lists always describe only the latest submit request.
		mMMSRcvList.clear();
		mAttchList.clear();
		for(int i=0; i<mms_rcv_count; i++){
			rcv = new MMSRcv();
			len = 16;
			rcv.setReceiver(NetByte.decodeString(mBuffer, pos, len)); pos += len;
			len = 16;
			rcv.setSender(NetByte.decodeString(mBuffer, pos, len)); pos += len;
			ArrayList<String> replace_list = new ArrayList<String>();
			for(int j=0; j<10; j++){
				if(j < 5)
					len = 32;
				else
					len = 16;
				replace_list.add(NetByte.decodeString(mBuffer, pos, len));
				pos += len;
			}
			rcv.setReplace(replace_list);
			mMMSRcvList.add(rcv);
		}
		// parsing attach count
		len = 2;
		rcv_len = read(mBuffer, read_size, len); 
		if(rcv_len < 0)
			return -1;
		read_size += rcv_len;
		String value = NetByte.decodeString(mBuffer, pos, len);
		int attach_count = Util.atoi(value);
		if(attach_count < 0){
			setErrMsg("attach count is invalid=["+value+"]");
			return -101;
		}
		pos += len;
		// The data of each attachment stays in mBuffer at the recorded start position;
		// getAttachStream and saveAttach copy it from there, which works only until the next
		// waitMessage clears or replaces the buffer.
		for(int i=0; i<attach_count; i++){
			rcv_len = read(mBuffer, read_size, mAttachSchema.size());
			if(rcv_len < 0)
				return -1;
			read_size += rcv_len;
			
			Attach attach = new Attach();
			len = mAttachSchema.length(LGUMMSField.AttachType);
			attach.setAttachType(NetByte.decodeString(mBuffer, pos, len)); pos += len;
			len = mAttachSchema.length(LGUMMSField.AttachName);
			attach.setAttachName(NetByte.decodeString(mBuffer, pos, len)); pos += len;
			len = mAttachSchema.length(LGUMMSField.AttachSize);
			attach.setAttachSize(Util.atoi(NetByte.decodeString(mBuffer, pos, len)));	pos += len;
			// 첨부 Stream 의 Buffer Offset
			attach.setStartPos(pos);
			rcv_len = read(mBuffer, read_size, attach.getAttachSize());
			if(rcv_len < 0)
				return -1;
			read_size += rcv_len;
			pos += attach.getAttachSize();
			mAttchList.add(attach);
		}
		return 0;
	}

	/**
	 * Reads an MO request. With encryption it reads each block with its padded length at read_size
	 * and decrypts it to write_offset, which advances only by plain lengths. This packs the
	 * plaintext into the unencrypted layout, so pos and getString find the fields at the same
	 * places in both modes.
	 */
	int parseMoReq(){
		int rcv_len = 0;
		int read_size = mHeaderLen ;
		int len = 0;
		int write_offset = 0;		// add to support encryption
		int prev_schema_size = 0;	// add to support encryption
		// Clears the whole 2 MiB buffer that waitMessage just allocated or reused, so stale data
		// from an earlier packet cannot be parsed as fields.
		NetByte.clear(mBuffer);
		
		if(mCipherMode > 0 ) {
			// each encrypted block is padded to a multiple of 16 bytes and decrypted in place
			write_offset = read_size;
			prev_schema_size = mReadSchema.size();
			rcv_len = read(mBuffer, read_size, mReadSchema.size() + 16 - mReadSchema.size() % 16);
			int n_res = decryptContent(read_size, write_offset, mReadSchema.size());
			if(n_res < 0)
				return -1;
		}else
			rcv_len = read(mBuffer, read_size, mReadSchema.size());
			
		if(rcv_len < 0){
			return -1;
		}
		read_size += rcv_len;
		int pos = mHeaderLen + mReadSchema.size();
		int attach_count = 0;
	    
		if(mCipherMode > 0 ) {
			 
			int attach_count_size = 2; 
			// The count block is written right after the plain fixed body; its two bytes are read
			// as a 16-byte ciphertext block.
			write_offset += prev_schema_size;
			prev_schema_size =  attach_count_size ;
			rcv_len = read(mBuffer, read_size, attach_count_size + 16 - attach_count_size % 16);
			int n_res = decryptContent(read_size, write_offset, attach_count_size);
			if(n_res < 0) 
				return -1;
			read_size += rcv_len;
			pos += attach_count_size;
			
			// The count is decoded from its decrypted place, not through the schema, because the
			// schema field's position assumes no padding.
			attach_count = Util.atoi(NetByte.decodeString(mBuffer, write_offset, rcv_len));
		}
		else {
			// Without encryption, the count is a field of the fixed schema and is read through
			// getString.
			attach_count = getInt(LGUMMSField.AttachCount);
			if(attach_count < 0){
				setErrMsg("attach count=["+getString(LGUMMSField.AttachCount)+"] is invalid.");
				return -101;
			}
		}

		
		for(int i=0; i<attach_count; i++){
			if(mCipherMode > 0 ) {
				write_offset += prev_schema_size;
				prev_schema_size = mAttachSchema.size();
				rcv_len = read(mBuffer, read_size, mAttachSchema.size() + 16 - mAttachSchema.size() % 16);
				int n_res = decryptContent(read_size, write_offset, mAttachSchema.size());
				if(n_res < 0)
					return -1;
			}else
				rcv_len = read(mBuffer, read_size, mAttachSchema.size());
			
			if(rcv_len < 0)
				return -1;
			read_size += rcv_len;
			Attach attach = new Attach();
			len = mAttachSchema.length(LGUMMSField.AttachType);
			attach.setAttachType(NetByte.decodeString(mBuffer, pos, len)); pos += len;
			len = mAttachSchema.length(LGUMMSField.AttachName);
			attach.setAttachName(NetByte.decodeString(mBuffer, pos, len)); pos += len;
			len = mAttachSchema.length(LGUMMSField.AttachSize);
			attach.setAttachSize(Util.atoi(NetByte.decodeString(mBuffer, pos, len)));	pos += len;
			// 첨부 Stream 의 Buffer Offset
			attach.setStartPos(pos);
			
			// The data block is decrypted to just after its own header, so the start position
			// recorded above points at the plain data.
			if(mCipherMode > 0) {
				// 2.  body 내용 decrpty 
				write_offset += prev_schema_size;
				prev_schema_size = attach.getAttachSize();
				rcv_len = read(mBuffer, read_size, attach.getAttachSize() + 16 - attach.getAttachSize() % 16);
				int n_res = decryptContent(read_size, write_offset, attach.getAttachSize());
				if(n_res < 0)
					return -1;
			}else
				rcv_len = read(mBuffer, read_size, attach.getAttachSize());
			if(rcv_len < 0)
				return -1;
			read_size += rcv_len;
			pos += attach.getAttachSize();
			mAttchList.add(attach);
			
		}
		return 0;
	}

	/**
	 * Copies the data of attachment idx out of mBuffer into a new array, or returns null with an
	 * error message for a bad index or a range outside the buffer.
	 */
	public byte[] getAttachStream(int idx){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if(idx >= 0 && idx < mAttchList.size()){
			try{
				Attach attch = mAttchList.get(idx);
				baos.write(mBuffer, attch.getStartPos(), attch.getAttachSize());
			}catch(Exception e){
				setErrMsg("save data fail. err=["+e.getMessage()+"]");
				return null;
			}
		}else{
			setErrMsg("can't find attach. with idx=["+idx+"]");
			return null;
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Writes the data of attachment idx to filename and returns 0, or -1 on a bad index or an I/O
	 * failure; an existing file is overwritten.
	 */
	public int saveAttach(int idx, String filename){
		FileOutputStream fos = null;
		if(idx >= 0 && idx < mAttchList.size()){
			try{
				Attach attch = mAttchList.get(idx);
				fos = new FileOutputStream( new File(filename));
				fos.write(mBuffer, attch.getStartPos(), attch.getAttachSize());
				fos.close();
			}catch(Exception e){
				setErrMsg("save data fail. err=["+e.getMessage()+"]");
				return -1;
			}finally{
				try{if(fos != null){fos.close();}}catch(Exception ig){}
			}
		}else{
			setErrMsg("can't find attach. with idx=["+idx+"]");
			return -1;
		}
		return 0;
	}
		
	/**
	 * 해당 Field 의 값을 Integer 형태 값으로 리턴한다.
	 */
	public int getInt(String title){
		// The text is parsed by Util.atoi, so the result depends on how getString's text is
		// converted.
		return Util.atoi(getString(title));
	}

	/**
	 * 해당 field 의 데이터를 String 형태로 가져와서 return 한다
	 */
	public String getString(String title){
		// It returns a message string instead of null when no schema is set or the title is
		// unknown, so a caller comparing against a value like "0" sees a mismatch rather than an
		// exception.
		if(mReadSchema == null)
			return "read schema is not set.";
		int index = mReadSchema.index(title);
		if(index < 0){
			return "title=["+title+"] is not set";
		}
		return NetByte.decodeString(mBuffer, mReadSchema.position(index), mReadSchema.length(index));
	}
	
	public String getPacketContent(String mode){
		String s_res = "";
		// Dumps the header type and every schema field as "field=[..] value=[..]" lines, separated
		// by the platform line separator; the mode argument is not used.
		YNSSchema schema = mReadSchema;
		if(schema== null){
			return "schema is not set";
		}
		s_res += "header=["+schema.headerType()+"]"+Util.getLineSeparator();
		for(int i=0; i<schema.count(); i++){
			s_res += "field=["+schema.title(i)+"] value=["+ getString(schema.title(i)) + "]"+Util.getLineSeparator();
		}
		return s_res;
	}

	/**
	 * Return codes of the four-argument Auth; they differ from the -1, -2 and -30 returned by the
	 * other two Auth forms.
	 */
	public static int AUTH_CODE_SUCCESS = 0;
	public static int AUTH_CODE_CANT_CONNECT = -1;
	public static int AUTH_CODE_BIND_FAIL = -2;
	public static int AUTH_CODE_NO_BIND_RES = -3;
	public static int AUTH_CODE_FAIL_CODE = -4;

	/**
	 * Closes any previous connection first so it can be called again to reconnect. It binds with
	 * body encode "0" through the five-argument BindReq, so the cipher mode is not changed.
	 */
	public int Auth(String session_type, String id, String pwd, String app_info){
		close();
		if(!makeSocket()){
			return AUTH_CODE_CANT_CONNECT;
		}
		if(!BindReq(session_type, id, pwd, "0", app_info)){
			return AUTH_CODE_BIND_FAIL;
		}
		String s_res = waitMessage();
		if(!LGUMMSPacket.T_BIND_RES.equals(s_res)){
			return AUTH_CODE_NO_BIND_RES;
		}
		
		if(!"0".equals(getString(LGUMMSField.Code))){
			setErrMsg("bind ack=["+getString(LGUMMSField.Code)+"]");
			return AUTH_CODE_FAIL_CODE;
		}
		
		return AUTH_CODE_SUCCESS;
	}
}
