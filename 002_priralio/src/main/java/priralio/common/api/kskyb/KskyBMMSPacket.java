/*
 * Frames and parses a line-based text protocol over the connection inherited from Net: each
 * message is a "BEGIN <type>" line, then "key:value" lines ended by CRLF, then an "END" line.
 * Outgoing messages are built by setting the header type, filling the shared mWriteBuffer (from
 * mHtWrite or directly) and writing it in one call. waitMessage reads incoming lines into mHtRead,
 * which getString then queries. Auth chains socket creation, a bind request, waiting for the reply
 * and checking its code. The header, both buffers and both tables are instance state, so each send
 * or wait overwrites what the previous one left.
 */
package priralio.common.api.kskyb;

import java.net.Socket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import yoyozo.net.Net;

public class KskyBMMSPacket extends Net {

	public final static String PROTOCOL_VERSION 	= "KSMSA/1.0.0";

    public final static String T_BIND_REQ 			= "CONNECT";
    /**
     * Bind, submit and report responses share this header, so waitMessage's return value alone
     * does not say which request a reply answers.
     */
    public final static String T_BIND_RES 			= "ACK"; 
   
    public final static String T_SUBMIT_REQ 		= "MMSSEND";
	public final static String T_SUBMIT_RES 		= "ACK";
      
	public final static String T_PING 				= "PING";
	public final static String T_PONG 				= "PONG";

	public final static String T_REPORT_REQ 		= "REPORT";
	public final static String T_REPORT_RES 		= "ACK";
	
	public final static String 	RTYPE_SENDER	= "N";
	public final static String 	RTYPE_RECEIVER	= "Y";
	
	public final static String ERROR_TIMEOUT = "TIMEOUT";
	/**
	 * Every error result of waitMessage is built on this prefix.
	 */
	public final static String ERROR_PREFIX = "ERR";
	public final static String PACKET_ERROR = ERROR_PREFIX+"_PACKET";
	public final static String SOCKET_ERROR = ERROR_PREFIX+"_SOCKET";
	public final static String NODATA = ERROR_PREFIX+"_NODATA";

	/**
	 * Holds the complete first line of the next outgoing message; every send path clears it
	 * afterwards, so each message needs its own setHeadType call.
	 */
	String header = "";
	static String HEAD_TAG     =    "BEGIN";
	static String TAIL_TAG     =    "END";
	static String HEAD_DEL_TAG =    " ";
	static String DEL_TAG      =	":";
	static String LF           =    "\r\n";
	StringBuffer mWriteBuffer = new StringBuffer();
	StringBuffer mReadBuffer = new StringBuffer();
	
	public KskyBMMSPacket(){
		super();
	}
	public KskyBMMSPacket(String host_ip, int host_port){
		super(host_ip, host_port);

		this.setHostIP(host_ip);
		this.setHostPort(host_port);
	}
	public KskyBMMSPacket(Socket socket){
		super(socket);
	}
 
	/**
	 * For example, setHeadType("PING") yields "BEGIN PING\r\n".
	 */
	public void setHeadType( String s ) {
		header = "";
		header = HEAD_TAG + HEAD_DEL_TAG + s + LF;
	}

	Hashtable<String,String> mHtWrite = new Hashtable<String,String>();
	public void clearSendData() {
		mHtWrite.clear();
	}	

	public boolean addData( String key, int value ) {
		return addData( key, value+"");
	}
	/**
	 * A null key or value is skipped but still reports true; putting an existing key replaces its
	 * earlier value.
	 */
	public boolean addData( String key, String value ) {
		if( key == null ) return true;
		if( value == null ) return true;
		mHtWrite.put(key, value);
		return true;
	}

	public boolean Send() {
		return Send(mHtWrite);
	}
	
	/**
	 * An empty header only records an error message; the body is still written, just without a
	 * BEGIN line.
	 */
	public boolean Send( Hashtable<String,String> ht ) {
		
		mWriteBuffer.delete( 0, mWriteBuffer.length() );
		if( header.length() == 0 ) {
			setErrMsg( "Empty Header" );
		}

		mWriteBuffer.append( header );
		// Hashtable enumeration order is unspecified, so fields may go out in an order other than
		// the one they were added in.
		Enumeration<String> v = ht.keys();
		String key = "", value = "";
		while( v.hasMoreElements() ) {
			key = v.nextElement();
			value = ht.get(key);
			mWriteBuffer.append( key + DEL_TAG + value + LF );	
		}

		// The tail is appended with no trailing CRLF.
		mWriteBuffer.append( TAIL_TAG );		
		boolean b_res = write( mWriteBuffer.toString() );
		
		header = "";
		
		return b_res;
	}
	
	Hashtable<String,String> mHtRead = new Hashtable<String,String>();
	/**
	 * Returns null for any field absent from the last message read.
	 */
	public String getString( String name ) {
		return mHtRead.get(name);
	}
	
	/**
	 * Returns the header type of the message on success, or NODATA, SOCKET_ERROR or PACKET_ERROR;
	 * mHtRead is cleared first, so a failed read leaves only the fields parsed before the failure.
	 */
	public String waitMessage(  ) {

		boolean bhead = false;
		boolean btail = false;
	
		mHtRead.clear();
		mReadBuffer.delete(0, mReadBuffer.length() );
		
		String header_type = "Undefined";
		String read_str = "";
		while(true){
			read_str = read();
			
			if( read_str==null ) {
				// A null line with read status -100 is reported as NODATA; any other null line is
				// reported as SOCKET_ERROR.
				if( getReadStatus() == -100 ) return NODATA;
				return SOCKET_ERROR;
			}
			
			mReadBuffer.append( read_str + LF );

			// Any line beginning with END closes the message, and text after the tag is ignored.
			if( read_str.startsWith( TAIL_TAG ) ) {
				btail =  true;
				break;
			}else{
				
				// Splits at the first colon, so "TIME:12:00" gives key "TIME" and value "12:00".
				// If there is no colon, or it sits at position 0, the first space is used instead:
				// "BEGIN MMSSEND" has no colon and splits at index 5 into "BEGIN" and "MMSSEND".
				int idx_tag = read_str.indexOf( DEL_TAG );

				if( idx_tag <= 0 ) {
					idx_tag = read_str.indexOf( HEAD_DEL_TAG );
				} 
				
				if( idx_tag <= 0 ) {
					setErrMsg( "invalid format. read line = [" + read_str + "]" );
					return PACKET_ERROR;
				}
				String key = read_str.substring( 0, idx_tag );
				String value = read_str.substring( idx_tag + 1 );
				// A repeated BEGIN line overwrites the header type seen earlier.
				if( key.equals(HEAD_TAG) ) {
					header_type =  value;
					if( !bhead ) {
						if( key.equals(HEAD_TAG) ) bhead = true;
						else {
							setErrMsg("HEAD tag is required. read line =[" + mReadBuffer + "]");
							return PACKET_ERROR;
						}
					}
				}else{
					// A field arriving before any BEGIN line is still stored before the packet
					// error is returned.
					mHtRead.put( key,value );
					if( !bhead ) {
						setErrMsg("HEAD tag is required. read line =[" + mReadBuffer + "]");
						return PACKET_ERROR;
					}
				}
			}
		}
		if( !btail ) {
			setErrMsg("TAIL tag is required body=[" + mReadBuffer + "]") ;
			return PACKET_ERROR;
		}
		return header_type;
	}

	
	/**
	 * Returns 0 on success, -1 if the socket or the bind request fails, -2 if the reply is not
	 * ACK, and -30 if the reply's code field is not "100".
	 */
	public int Auth( String vUserID, String vUserPwd, String vRptLine, String vVersion ) {

		if( !makeSocket(0) ) return -1;
		if( !BindReq(vUserID, vUserPwd, vRptLine, vVersion) ) {
			return -1;
		}
			
		String s_res = waitMessage();
		if( !KskyBMMSPacket.T_BIND_RES.equals(s_res) ) {
			setErrMsg( "no bind response. res=["+s_res+"] err=["+getErrMsg()+"]");
			return -2;
		}
		
		if(!"100".equals(getString(KskyBMMSField.CODE)) ) {
			setErrMsg("bind fail. receive code=["+getString(KskyBMMSField.CODE)+"]");
			return -30;
		}
		
		return 0;
	}

	public boolean BindReq( String vUserID,String vUserPwd, String vRptLine, String vVersion ) {
		clearSendData();
		setHeadType(T_BIND_REQ);
		addData(KskyBMMSField.ID, vUserID);
		addData(KskyBMMSField.PWD, vUserPwd);
		addData(KskyBMMSField.RTYPE, vRptLine);
		addData(KskyBMMSField.VER, vVersion);
		
		return Send();
	}
	
	public boolean BindRes( String vUserID, String vCode) {
		clearSendData();
		setHeadType(T_BIND_RES);
		addData(KskyBMMSField.ID, vUserID);
		addData(KskyBMMSField.CODE, vCode);
		return Send();
	}
	
	public boolean ReportReq( String vKey, String vCode, String vTime, String vDesc, String vNet ) {
		clearSendData();
		setHeadType(T_REPORT_REQ);
		addData(KskyBMMSField.KEY,vKey);
		addData(KskyBMMSField.CODE,vCode);
		addData(KskyBMMSField.TIME,vTime);
		addData(KskyBMMSField.DESC,vDesc);
		addData(KskyBMMSField.NET,vNet);
		return Send();
	}

	public boolean ReportRes( String vKey ) {
		clearSendData();
		setHeadType(T_REPORT_RES);
		addData(KskyBMMSField.KEY,vKey);
		
		return Send();
	}
	
	/**
	 * Writes KEY then CODE in fixed order straight into the write buffer instead of going through
	 * mHtWrite and Send.
	 */
	public int SubmitRes( String vKey, String vCode  ) {
		
		mWriteBuffer.delete(0, mWriteBuffer.length());
		
		clearSendData();
		setHeadType(T_SUBMIT_RES);
		
		mWriteBuffer.append( header );
		mWriteBuffer.append( KskyBMMSField.KEY + DEL_TAG + vKey + LF );
		mWriteBuffer.append( KskyBMMSField.CODE + DEL_TAG + vCode + LF );
		mWriteBuffer.append( TAIL_TAG );
		
		header = "";
		
		if( write( mWriteBuffer.toString() ) ) {
			return 0;
		}else{
			return -1;
		}
		
	}
	
	
	/**
	 * The counts map must hold TEXT, IMG, AUD and MP; a missing entry unboxes null in the == 0
	 * test and throws NullPointerException. A zero count is sent as an empty value, e.g. TEXT=0
	 * gives an empty TEXTCNT value.
	 */
	public int SubmitReq( String vKey, String vExtend, String vSubject, String vRcvrNum, String vContentType,String vCallback, String vmsg, List<KskyBAttach> vAttachList , HashMap<String, Integer> vContentTypeCount  ) {
		
		
		String mpCnt 	= "";
		String imgCnt 	= "";
		String audCnt 	= "";
		String txtCnt	= "";
	
		if( vContentTypeCount.get("TEXT") == 0) txtCnt = "";
		else txtCnt = vContentTypeCount.get("TEXT")+"";
		
		if( vContentTypeCount.get("IMG") == 0) imgCnt = "";
		else imgCnt = vContentTypeCount.get("IMG")+"";
	
		if( vContentTypeCount.get("AUD") == 0) audCnt = "";
		else audCnt = vContentTypeCount.get("AUD")+"";
		
		if( vContentTypeCount.get("MP") == 0) mpCnt = "";
		else mpCnt = vContentTypeCount.get("MP")+"";
		
		mWriteBuffer.delete(0, mWriteBuffer.length());
		
		clearSendData();
		setHeadType(T_SUBMIT_REQ);
		
		mWriteBuffer.append( header );
		mWriteBuffer.append( KskyBMMSField.KEY + DEL_TAG + vKey + LF );
		
		if( vExtend == null ) vExtend = "";
		mWriteBuffer.append( KskyBMMSField.EXTEND + DEL_TAG	+ vExtend + LF );
		
		mWriteBuffer.append( KskyBMMSField.SUBJECT + DEL_TAG + replaceLFCR(vSubject) + LF );
		mWriteBuffer.append( KskyBMMSField.RECEIVER + DEL_TAG + vRcvrNum + LF );
		mWriteBuffer.append( KskyBMMSField.SENDER + DEL_TAG	+ vCallback + LF );
		// The content count is the size of the attachment list, not the sum of the per-type
		// counts.
		mWriteBuffer.append( KskyBMMSField.CONTENTCNT + DEL_TAG + vAttachList.size() + LF );
		mWriteBuffer.append( KskyBMMSField.PSKTYN + DEL_TAG	+ "N" + LF );
		mWriteBuffer.append( KskyBMMSField.PKTFYN + DEL_TAG	+ "N" + LF );
		mWriteBuffer.append( KskyBMMSField.PLGTYN + DEL_TAG	+ "N" + LF );
		mWriteBuffer.append( KskyBMMSField.TEXTCNT + DEL_TAG + txtCnt + LF );
		// The image count is taken straight from the map, so a zero image count is sent as "0"
		// rather than empty.
		mWriteBuffer.append( KskyBMMSField.IMGCNT + DEL_TAG + vContentTypeCount.get("IMG") + LF );
		mWriteBuffer.append( KskyBMMSField.AUTCNT + DEL_TAG + audCnt + LF );
		mWriteBuffer.append( KskyBMMSField.MPCNT + DEL_TAG	+ mpCnt + LF );
		mWriteBuffer.append( KskyBMMSField.BCASTYN + DEL_TAG + "N" + LF );
		
		KskyBContentsMaker contentsMaker = new KskyBContentsMaker();
		// On an encoding failure, -1 is returned before anything is written.
		if( contentsMaker.encode( vAttachList , vmsg, vSubject) < 0 ) {
			return -1;
		}
		
		mWriteBuffer.append( contentsMaker.getEncodedBufferString() );
		mWriteBuffer.append( TAIL_TAG );
		header = "";
		
		if( write( mWriteBuffer.toString() ) ) {
			return 0;
		}else{
			return -1;
		}
		
	}

	
	/**
	 * CRLF must be replaced first; otherwise each "\r\n" would become "\n\n". For example,
	 * "a\r\nb\rc" becomes "a\nb\nc".
	 */
	public static String replaceLFCR( String value ) {
		value = value.replaceAll("\r\n", "\n");
		value = value.replaceAll("\r", "\n" );
		return value;
	}
	
	/**
	 * Ping and Pong each send only the given key under their own header.
	 */
	public boolean Ping( String key ) {
		clearSendData();
		setHeadType(T_PING);
		addData(KskyBMMSField.KEY, key);
		return Send();
	}
	
	public boolean Pong( String key ) {
		clearSendData();
		setHeadType(T_PONG);
		addData(KskyBMMSField.KEY, key);
		return Send();
	}

}
