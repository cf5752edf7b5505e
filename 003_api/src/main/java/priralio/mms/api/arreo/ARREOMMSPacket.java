package priralio.mms.api.arreo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import priralio.mms.api.element.Attach;
import priralio.mms.api.element.MMSRcv;

import yoyozo.net.Net;
import yoyozo.net.spec.YNSSchema;
import yoyozo.util.Filex;
import yoyozo.util.Hex;
import yoyozo.util.NetByte;
import yoyozo.util.Util;

/**
 * ARREO MMS 프로토콜을 처리하는 패킷클래스
 */
public class ARREOMMSPacket extends Net {
	// 패킷 타입
	public static final String T_BIND_REQ				= "30";		// bind request
	public static final String T_BIND_RES				= "31";		// bind response
	public static final String T_SUBMIT_REQ			= "10";		// submit request
	public static final String T_SUBMIT_RES			= "11";		// submit response
	public static final String T_REPORT_REQ			= "20";		// send report request
	public static final String T_REPORT_RES			= "21";		// send report response
	public static final String T_PING 					= "40";		// ping packet
	public static final String T_PONG						= "41";		// ping-pong response

	public static final String T_TEXT_TYPE_EMPTY = "e";		// text type(empty)
	public static final String T_TEXT_TYPE_PLAIN = "p";		// text type(plain)
	public static final String T_TEXT_TYPE_COLOR = "c";		// text type(color)

	// 내부적으로 정의한 에러타입(packet waiting 관련 오류만 기록)
	public static final String ERROR_PREFIX					= "ERROR_";
	public static final String ERROR_PACKET					= ERROR_PREFIX + "PACKET";
	public static final String ERROR_SOCKET					= ERROR_PREFIX + "SOCKET";
	public static final String ERROR_TIMEOUT				= ERROR_PREFIX + "TIMEOUT";

	// 에러코드
	public static final int E_SUCCESS 		= 1000;			// 정상
	public static final int E_SYS_FAIL		= 1001;			// 시스템 오류 발생
	public static final int E_NO_RECEIVER     = -401;             // 수신자 없음
	public static final int E_INVALID_ATTACH = -402;             // 올바른 첨부파일이 아님

	
	// 스키마 관련 정보
	static final String T_MMSRCV		= "mmsrcv";
	static final String T_ATTACH		= "attach";

	/**
	 * Schemas are keyed by packet type for received bodies, plus T_MMSRCV and T_ATTACH for the
	 * repeated parts.
	 */
	Hashtable<String, YNSSchema>			mHtSchema 				= ARREOMMSPacketSchemaFactory.makeSchemaTable();
	YNSSchema														mMMSRcvSchema			= mHtSchema.get(T_MMSRCV);
	YNSSchema														mAttachSchema			= mHtSchema.get(T_ATTACH);

	List<MMSRcv>												mMMSRcvList				= new ArrayList<MMSRcv>();
	List<Attach>												mAttchList				= new ArrayList<Attach>();
	public List<Attach> 		getAttachments() { return mAttchList; }


	/**
	 * Both buffers are 1 MiB. A whole outgoing submit with its attachments, or a whole incoming
	 * packet, must fit in one buffer.
	 */
	byte[]															mReadBuffer				= new byte[1024*1024];
	byte[]															mWriteBuffer 			= new byte[mReadBuffer.length];
	/**
	 * Wraps mWriteBuffer itself, so file reads through a FileChannel land directly in the outgoing
	 * packet.
	 */
	ByteBuffer													mWriteBufferx			= ByteBuffer.wrap(mWriteBuffer);




	/**
	 * 생성자(연결된 소켓으로 패킷 통신 생성)
	 */
	public ARREOMMSPacket(Socket socket) {
		super(socket);
	}
	
	/**
	 * 생성자.(socket생성 안됨)
	 */
	public ARREOMMSPacket(String host_ip, int host_port) {
		super(host_ip, host_port);
	}

	/**
	 * Authentication작업 수행
	 * @return 0이면 인증성공, -1 이면 접속오류, -2이면 bind error(수신오류), 
	 * 				-30이면 bind 실패(응답코드가 0000이 아님)
	 */
	public int	Auth(String vUserID, String vUserPwd, String vVersion) {
		// Both a failed socket creation and a failed bind write give -1.
		if(!makeSocket()) return -1;
		if(!BindReq(vUserID, vUserPwd, vVersion)) return -1;
		// The bind response must be the very next packet. Anything else, including a timeout,
		// gives -2.
		String s_res = waitMessage();
		if(!T_BIND_RES.equals(s_res)) {
			setErrMsg("no bind response. res=[" + s_res + "] err=[" + getErrMsg() + "]");
			return -2;
		}
		if(!"0000".equals(getString(ARREOMMSField.Code))) {
			setErrMsg("bind fail. receive code=[" + getString(ARREOMMSField.Code) + "]");
			return  -30;
		}
		return 0;
	}


	/**
	 * header를 생성하는 함수
	 * @param type
	 * @param len
	 */
	void	setHeader(String type, int len) {
		// The length excludes the header. A bind request sends "30" with a length of 32
		// (15+5+10+2).
		NetByte.encodeString(type,  					mWriteBuffer,	0,	2);
		NetByte.encodeString(len + "",				mWriteBuffer,	2,	6);
	}

	/**
	 * A 2-byte type plus a 6-byte decimal body length, as written by setHeader.
	 */
	int mHeaderLen 				= 8;					// header length길이

	public static final int E_UNKNOWN_HEADER_TYPE		= -1000;




	// 모든 명령어별 사용함수들
	/**
	 * Bind를 생성하는 Request
	 * @param vUserID
	 * @param vUserPwd
	 * @param vVersion
	 * @return
	 */
	public boolean	BindReq(String vUserID, String vUserPwd, String vVersion) {
		// Body plus header is 40 bytes, within the 100 cleared bytes.
		NetByte.clear(mWriteBuffer, 0, 100);
		int		pos = mHeaderLen, len = 15;

		// set userID
		NetByte.encodeString(vUserID, 					mWriteBuffer, pos, len);
		pos += len;

		// set password
		len = 5;
		NetByte.encodeString(vUserPwd, 								mWriteBuffer, pos, len);
		pos += len;

		// set version
		len = 10;
		NetByte.encodeString(vVersion, 								mWriteBuffer, pos, len);
		pos += len;

		// set reserved
		len = 2;
		NetByte.encodeString("", 											mWriteBuffer, pos, len);
		pos += len;

		// set header
		setHeader(T_BIND_REQ, pos - mHeaderLen);
		return write(mWriteBuffer, 0, pos);
	}

	/**
	 * Bind Response
	 * @return
	 */
	public boolean BindRes(String vCode) {
		NetByte.clear(mWriteBuffer, 0, 100);
		int		pos = mHeaderLen, len = 4;

		// set Code
		NetByte.encodeString(vCode, 					mWriteBuffer, pos, len);
		pos += len;

		// set reserved
		len = 4;
		NetByte.encodeString("", 											mWriteBuffer, pos, len);
		pos += len;

		// set header
		setHeader(T_BIND_RES, pos - mHeaderLen);
		return write(mWriteBuffer, 0, pos);
	}


	/**
	 * Submit Response
	 * @return
	 */

	public boolean SubmitRes(String vMsgSeq, String vCode) {
		NetByte.clear(mWriteBuffer, 0, 50);
		int		pos = mHeaderLen, len = 22;

		// set msgSeq
		NetByte.encodeString(vMsgSeq, 					mWriteBuffer, pos, len);
		pos += len;

		// set Code
		len = 4;
		NetByte.encodeString(vCode, 												mWriteBuffer, pos, len);
		pos += len;

		// set reserved
		len = 6;
		NetByte.encodeString("", 	mWriteBuffer, pos, len);
		pos += len;

		// set header
		setHeader(T_SUBMIT_RES, pos - mHeaderLen);
		return write(mWriteBuffer, 0, pos);
	}

	/**
	 * 전송결과 report메시지 전송
	 * @return
	 */
	public boolean ReportReq(String vMsgSeq, String vCode, String vPhone, String vOprSenddate, String vDoneDate, String vTelecom) {
		// Body is 22+4+15+14+14+5+6 = 80 bytes, 88 with the header, within the 100 cleared bytes.
		NetByte.clear(mWriteBuffer, 0, 100);
		int		pos = mHeaderLen, len = 22;

		// set msgSeq
		NetByte.encodeString(vMsgSeq, 					mWriteBuffer, pos, len);
		pos += len;

		// set Code
		len = 4;
		NetByte.encodeString(vCode, 												mWriteBuffer, pos, len);
		pos += len;

		// set phone
		len = 15;
		NetByte.encodeString(vPhone, mWriteBuffer, pos, len);
		pos += len;

		// set OprSenddate
		len = 14;
		NetByte.encodeString(vOprSenddate, 					mWriteBuffer, pos, len);
		pos += len;

		// set DoneDate
		len = 14;
		NetByte.encodeString(vDoneDate, 					mWriteBuffer, pos, len);
		pos += len;

		// set Telecom
		len = 5;
		NetByte.encodeString(vTelecom, mWriteBuffer, pos, len);
		pos += len;

		// set reserved
		len = 6;
		NetByte.encodeString("", 	mWriteBuffer, pos, len);
		pos += len;


		// set header
		setHeader(T_REPORT_REQ, pos - mHeaderLen);
		return write(mWriteBuffer, 0, pos);
	}

	/**
	 * ReportReq의 응답메시지
	 * @param vMsgSeq		msg-seq
	 * @param vCode		결과코드
	 * @return
	 */
	public boolean ReportRes(String vMsgSeq, String vCode) {
		NetByte.clear(mWriteBuffer, 0, 50);
		int		pos = mHeaderLen, len = 22;

		// set msgSeq
		NetByte.encodeString(vMsgSeq, 					mWriteBuffer, pos, len);
		pos += len;

		// set Code
		len = 4;
		NetByte.encodeString(vCode, 												mWriteBuffer, pos, len);
		pos += len;

		// set reserved
		len = 6;
		NetByte.encodeString("", 	mWriteBuffer, pos, len);
		pos += len;

		// set header
		setHeader(T_REPORT_RES, pos - mHeaderLen);
		return write(mWriteBuffer, 0, pos);
	}


	/**
	 * Ping 메시지 전송함수
	 * @return
	 */

	public boolean Ping(String vUserID, String vUserPwd) {
		NetByte.clear(mWriteBuffer, 0, 50);
		int		pos = mHeaderLen, len = 15;

		// set UserID
		NetByte.encodeString(vUserID, 					mWriteBuffer, pos, len);
		pos += len;

		// set UserPwd
		len = 5;
		NetByte.encodeString(vUserPwd, 												mWriteBuffer, pos, len);
		pos += len;

		// set reserved
		len = 12;
		NetByte.encodeString("", 	mWriteBuffer, pos, len);
		pos += len;

		// set header
		setHeader(T_PING, pos - mHeaderLen);
		return write(mWriteBuffer, 0, pos);
	}

	/**
	 * Ping 응답
	 * @return
	 */

	public boolean Pong(String vCode) {
		NetByte.clear(mWriteBuffer, 0, 50);
		int		pos = mHeaderLen, len = 4;

		// set Code
		NetByte.encodeString(vCode, 					mWriteBuffer, pos, len);
		pos += len;

		// set reserved
		len = 4;
		NetByte.encodeString("", 												mWriteBuffer, pos, len);
		pos += len;

		// set header
		setHeader(T_PONG, pos - mHeaderLen);
		return write(mWriteBuffer, 0, pos);
	}

	/**
	 * MMS전송 요청함수
	 * @param vMsgSeq
	 * @param vPhone
	 * @param vCallback
	 * @param vSubject
	 * @param vMsgType
	 * @param vMsgData
	 * @param vAttachList
	 * @return
	 */
	public int SubmitReq(String vMsgSeq, String vPhone, String vCallback, String vSubject,
				String vMsgType, String vMsgData, List<Attach> vAttachList) {
		// The whole buffer is cleared because a submit has variable length.
		NetByte.clear(mWriteBuffer);
		int		pos = mHeaderLen, len = 0;

		if(vAttachList == null) vAttachList = new ArrayList<Attach>();
		if(vMsgData == null) vMsgData = "";
		// This is a byte count in the platform default charset, not a character count, and it
		// sizes both the length field and the message field below.
		int 	msg_len = vMsgData.getBytes().length;


		// set msg_seq
		len	= 22;
		// The fixed part before the message is 22+15+15+120+1+4 = 177 bytes. A 10-byte text with
		// one 1000-byte attachment gives a body of 177+10+2+60+6+1000 = 1255.
		NetByte.encodeString(vMsgSeq, 								mWriteBuffer, pos, len);
		pos += len;

		// set phone
		len	= 15;
		NetByte.encodeString(vPhone, 								mWriteBuffer, pos, len);
		pos += len;

		// set callback
		len	= 15;
		NetByte.encodeString(vCallback, 								mWriteBuffer, pos, len);
		pos += len;

		// set subject
		len	= 120;
		NetByte.encodeString(vSubject, 								mWriteBuffer, pos, len);
		pos += len;

		// set msg-type
		len	= 1;
		NetByte.encodeString(vMsgType, 								mWriteBuffer, pos, len);
		pos += len;

		// set length
		len	= 4;
		NetByte.encodeString(msg_len + "",		 				mWriteBuffer, pos, len);
		pos += len;

		// set msg_data
		len	= msg_len;
		NetByte.encodeString(vMsgData, 								mWriteBuffer, pos, len);
		pos += len;

		// set multimedia count
		len	= 2;
		NetByte.encodeString(vAttachList.size() + "",		 				mWriteBuffer, pos, len);
		pos += len;


		// 첨부파일이 존재하는 경우에 대해서 첨부파일 정보를 기록한다
		for(int i=0; i < vAttachList.size(); i++) {
			Attach 			attach 			= vAttachList.get(i);

			// 첨부파일이름을 기록
			len = 60;
			NetByte.encodeString(attach.getAttachName(), mWriteBuffer,	pos,		len);
			pos += len;

			// 첨부파일 길이 및 스트림을 기록
			int		write_len			= writeAttachStreamToWriteBuffer(attach, pos);
			// -402 equals E_INVALID_ATTACH. Otherwise 0 means the packet was written and -1 that
			// the write failed.
			if(write_len < 0) return -402;
			pos += write_len;
		}

		// header를 기록
		setHeader(T_SUBMIT_REQ, pos - mHeaderLen);
		if(write(mWriteBuffer, 0, pos)) return 0;
		else return -1;
	}
	/**
	 * mWriteBuffer에 첨부파일스트림을 기록하는 함수
	 */
	int		writeAttachStreamToWriteBuffer(Attach 					attach,
								int 					start_pos) {
		// Refer type 10 reads a named file and 11 copies a byte array held in memory. Any other
		// value is rejected.
		int		pos	= start_pos;
		// 첨부파일을 파일로 참조하는 경우 파일내용을 읽어 추가한다
		if(attach.getReferType() == 10) {
			int		file_size		= (int) Filex.getSize(attach.getAttachFileName());
			// Leaves room for the 6-byte length field ahead of the data, so the whole attachment
			// fits in the write buffer.
			if(file_size < 0 || file_size > mWriteBuffer.length - pos - 6) {
				setErrMsg("invalid attach=[" + attach.getAttachFileName() + "] size=[" + file_size + "]");
				return E_INVALID_ATTACH;
			}

			// 첨부파일의 길이를 6 byte로 기록
			int	len = 6;
			NetByte.encodeString(file_size + "",  mWriteBuffer,	pos,		len);
			pos += len;

			FileInputStream				fis = null;
			FileChannel						fc = null;

			try {
				fis	= new FileInputStream(new File(attach.getAttachFileName()));
				fc = fis.getChannel();

				// clear() restores the limit to full capacity. The position then moves past the
				// length field, so the channel writes the file bytes right after it.
				mWriteBufferx.clear();
				mWriteBufferx.position(pos);
				fc.read(mWriteBufferx);
				pos += file_size;
			} catch(Exception e) {
				setErrMsg("can't read attach file=[" + attach.getAttachFileName() + "] err=[" + e.getMessage() + "]");
				return E_INVALID_ATTACH;
			} finally {
				try { if(fc != null) fc.close();	} catch(Exception ei) { }
				try { if(fis != null) fis.close();	} catch(Exception ei) { }
			}

		// 기존에 사용하고 있던 스트림을 붙여넣는 경우
		} else if(attach.getReferType() == 11) {
			if(attach.getAttachStream().length > mWriteBuffer.length - pos - 6) {
				setErrMsg("invalid attach stream size=[" + attach.getAttachStream().length + "]");
				return E_INVALID_ATTACH;
			}
			// 첨부파일의 길이를 6 byte로 기록
			int	len = 6;
			NetByte.encodeString(attach.getAttachStream().length + "",  mWriteBuffer,	pos,		len);
			pos += len;

			// stream을 붙여넣는다
			len	= attach.getAttachStream().length;
			System.arraycopy(attach.getAttachStream(), 		0,   mWriteBuffer,		pos,	len);
			pos += len;

		// 첨부파일의 참조형태가 설정되어 있지 않으면 오류 발생
		} else {
			setErrMsg("attach reference is not set");
			return E_INVALID_ATTACH;
		}
		return pos - start_pos;
	}


	/**
	 * wating message를 대기하는 함수
	 * @return
	 */
	public String waitMessage() {
		// Returns a T_ packet type on success, otherwise one of the ERROR_ strings, so callers can
		// test for ERROR_PREFIX.
		int	rcv_cnt	= 0;
		// mReadSchema is reset so that after a failed read getString returns a placeholder text
		// instead of fields of the previous packet.
		NetByte.clear(mReadBuffer);
		mReadSchema							= null;
		setErrMsg("");
		rcv_cnt	= read(mReadBuffer, 0, mHeaderLen);
		if(rcv_cnt < 0) {
			// -100 from read is reported as a timeout. Every other negative count is reported as a
			// socket error.
			if(rcv_cnt == -100) return ERROR_TIMEOUT;
			else return ERROR_SOCKET;
		}
		// The 2-byte type alone selects the body layout. The length field in the header is not
		// used when reading.
		String 		header_type		= NetByte.decodeString(mReadBuffer, 0, 2);

		// header정보로부터 스키마정보를 가져옴
		mReadSchema = mHtSchema.get(header_type);

		// 스키마를 가져오는데 오류가 발생한 경우에 실패리턴( header_type = strange value)
		if(mReadSchema == null) {
			setErrMsg("unknown header type=[" + header_type + "] header=[" + Hex.getHexStr(mReadBuffer, 0, mHeaderLen) + "]");
			return ERROR_PACKET;
		}

		// submit_req인 경우의 파싱
		if(T_SUBMIT_REQ.equals(header_type)) {
			// SUBMIT_REQ를 파싱한다.
			if(parseSubmitReq() < 0) return ERROR_PACKET;


		// submit_req가 아닌 경우의 파싱
		} else {
			// Every type other than submit has a fixed-size body whose length is taken from its
			// schema.
			if(parseFiexdPDU(header_type) < 0) return ERROR_PACKET;
		}
		return header_type;
	}

	// 수신패킷을 관리하는 메시지스키마
	YNSSchema														mReadSchema 				= null;
	
	/**
	 * 고정길이 pdu를 파싱하는 함수
	 * @param header_type
	 * @return
	 */
	int parseFiexdPDU(String header_type) {
		int	rcv_len			= 0;
		// 스키마 길이만큼 정보를 가져옴
		rcv_len			= read(mReadBuffer, mHeaderLen, mReadSchema.size());
		if(rcv_len < 0) return -1;
		return 0;
	}

	/**
	 * submit_req를 파싱하는 함수
	 */
	int	parseSubmitReq() {
		int	rcv_len			= 0;
		int	read_size		= mHeaderLen;
		int	len					= 0;

		// Only the attachments of the current submit are kept. getAttachments returns this same
		// list.
		mAttchList.clear();
		// 고정길이인 메시지 기록
		rcv_len			= read(mReadBuffer, read_size, mReadSchema.size());
		if(rcv_len < 0) return -1;
		read_size += rcv_len;

		// 본문을 기록
		int			msg_len			= Util.atoi(getString(ARREOMMSField.MsgLen));
		if(msg_len < 0 || !fitsReadBuffer(read_size, msg_len)) {
			setErrMsg("MSG_LEN is invalid=[" + getString(ARREOMMSField.MsgLen) + "]");
			return -1;
		}
		rcv_len					= read(mReadBuffer, read_size, msg_len);
		if(rcv_len < 0) return -1;
		read_size += rcv_len;

		// 멀티미디어 파일갯수를 기록
		len							= 2;
		if(!fitsReadBuffer(read_size, len)) {
			setErrMsg("packet exceeds read buffer. size=[" + (read_size + len) + "]");
			return -1;
		}
		rcv_len					= read(mReadBuffer, read_size, len);
		if(rcv_len < 0) return -1;
		read_size += rcv_len;

		// 멀티미디어 파일갯수를 attach_count에 기록
		int		pos					= read_size - len;
		String	value				= NetByte.decodeString(mReadBuffer, pos, len);
		int			attach_count	= Util.atoi(value);
		// A negative count gives -101, distinct from the -1 of read and size failures.
		if(attach_count < 0) {
			setErrMsg("attach count is invalid=[" + value + "]");
			return -101;
		}
		pos									+= len;

		// 첨부파일정보를 추출
		for(int i=0; i < attach_count; i++) {

			// mms첨부파일 정보를 읽어들인다.
			if(!fitsReadBuffer(read_size, mAttachSchema.size())) {
				setErrMsg("packet exceeds read buffer. attach idx=[" + i + "]");
				return -1;
			}
			rcv_len			= read(mReadBuffer, read_size, mAttachSchema.size());
			if(rcv_len < 0) return -1;
			read_size += rcv_len;

			// 첨부파일 정보 추출
			Attach attach = new Attach();
			len = mAttachSchema.length(ARREOMMSField.AttachName);
			attach.setAttachName(NetByte.decodeString(mReadBuffer,	pos,	len));
			pos += len;

			len = mAttachSchema.length(ARREOMMSField.AttachSize);
			attach.setAttachSize(Util.atoi(NetByte.decodeString(mReadBuffer,	pos,	len)));
			pos += len;

			// 스트림정보를 저장한다
			if(!fitsReadBuffer(read_size, attach.getAttachSize())) {
				setErrMsg("attach size is invalid=[" + attach.getAttachSize() + "] idx=[" + i + "]");
				return -1;
			}
			// The attachment bytes stay in mReadBuffer at this offset, so saveAttach works only
			// until the next waitMessage clears the buffer.
			attach.setStartPos(pos);
			rcv_len		= read(mReadBuffer, read_size, attach.getAttachSize());
			if(rcv_len < 0) 
				return -1;
			read_size += rcv_len;

			pos += attach.getAttachSize();
			mAttchList.add(attach);
		}

		return 0;
	}

	/**
	 * 수신버퍼의 offset 위치부터 size 만큼 기록 가능한지 확인하는 함수
	 */
	private boolean fitsReadBuffer(int offset, int size) {
		// Compares against the remaining space instead of adding offset and size, so a huge size
		// taken from the wire cannot overflow int and pass. For example, offset 1000 with size
		// Integer.MAX_VALUE fails here.
		return offset >= 0 && size >= 0 && size <= mReadBuffer.length - offset;
	}

	/**
	 * 수신한 첨부파일을 파일로 저장하는 함수
	 */
	public int saveAttach(int idx, String filename) {
		FileOutputStream						fos = null;
		// idx counts only the attachments of the last parsed submit.
		if(idx >= 0 && idx < mAttchList.size()) {
			try {
				Attach			attch	= mAttchList.get(idx);
				fos	= new FileOutputStream(new File(filename));
				fos.write(mReadBuffer, attch.getStartPos(), attch.getAttachSize());
				fos.close();
				return 0;
			} catch(Exception e) {
				setErrMsg("save data fail. err=[" + e.getMessage() + "]");
				return -1;
			} finally {
				try { if(fos != null) fos.close();	} catch(Exception e) {}
			}
		}
		setErrMsg("can't find attach. with idx=[" + idx + "]");
		return -1;
	}


	/**
	 * 필드내용을 가져오는 함수
	 * @param title
	 * @return
	 */
	public int getInt(String title) {
		return Util.atoi(getString(title));
	}

	/**
	 * 필드내용을 가져오는 함수
	 * @param title
	 * @return
	 */
	public String getString(String title) {
		// Returns descriptive text rather than null, so checks such as the bind code comparison in
		// Auth simply fail.
		if(mReadSchema == null) return "read schema is not set.";
		int		index	= mReadSchema.index(title);
		if(index < 0) return "title=[" + title + "] is not set";
		return NetByte.decodeString(mReadBuffer, mReadSchema.position(index), mReadSchema.length(index));
	}

	/**
	 * 현재 수신된 패킷의 필드  내용을 보여주는 함수
	 * @param mode
	 * @return
	 */
	public String getPacketContent(String mode) {
		String		s_res="";
		YNSSchema	schema = mReadSchema;
		if(schema == null) return "schema is not set";
		s_res += "header=[" + schema.headerType() + "]" + Util.getLineSeparator();
		for(int i = 0; i < schema.count(); i++) {
			s_res += "field=[" + schema.title(i) + "] value=[" + getString(schema.title(i)) + "]" + Util.getLineSeparator();
		}
		return s_res;
	}
}
