package priralio.common.api.skn;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import yoyozo.net.Net;
import yoyozo.util.Util;

public class SKNMMSPacket extends Net
{
	// C->S msg. type
	public static final String T_BIND_REQ 		= "CONNECT"; 	// Bind Request 
	/**
	 * Bind, submit and report responses all share "ACK", so the header alone does not tell them
	 * apart.
	 */
	public static final String T_BIND_RES 		= "ACK"; 		// Bind Response
	public static final String T_SUBMIT_REQ 	= "MMS"; 		// MMS Submit Request
	public static final String T_SUBMIT_RES 	= "ACK"; 		// MMS Submit Response
	public static final String T_REPORT_REQ 	= "REPORT"; 	// MMS Report Request
	public static final String T_REPORT_RES 	= "ACK"; 		// MMS Report Response
	public static final String T_PING           = "PING";       // PING
    public static final String T_PONG           = "PONG";       // PONG
	
	// S->C msg. type
	final static String T_MMSRCV  = "mmsrcv";
	final static String T_ATTACH  = "attach";
		
	
	static String HEAD_TAG = "BEGIN";	
	static String TAIL_TAG = "END";
	static String DEL_TAG = ":";
	static String HEAD_DEL_TAG = " ";
	String	LF = "\r\n";
		
	
	StringBuffer mWriteBuffer = new StringBuffer();
	StringBuffer mReadBuffer = new StringBuffer();
	
	String header = "";
	
	Hashtable<String, String> mHtWrite = new Hashtable<String, String>();
	Hashtable<String, String> mHtRead = new Hashtable<String, String>();
	
	
	// 서버로 부터의 최대 응답 라인.
	int	max_line = 100000;
	
	// 각 줄의 최대 길이.
	int	max_length_of_line = 1024*1024;

	
	// 서버로 부터의 에러 코드 예 : 100, 400, 410
	public static final String E_SUCCESS  = "100";    
	public static final String E_SYS_FAIL = "400";
	
	/**
	 * ERROR_TIMEOUT and E_SYS_FAIL share the value "400", so a code comparison cannot tell them
	 * apart.
	 */
	public final static String ERROR_TIMEOUT = "400";
	public final static String ERROR_INVALID = "410";

	
	// 무엇에서 오는 에러인가? 
	public final static String ERROR_PREFIX  = "ERR";
	public final static String PACKET_ERROR = ERROR_PREFIX + "_PACKET";        // 헤더 오류 등등...
	public final static String SOCKET_ERROR = ERROR_PREFIX + "_SOCKET";        // 소켓 에러
	public static final String NODATA = ERROR_PREFIX + "_NODATA";
	
	public SKNMMSPacket()
	{
		super();
		
	}
	
	public SKNMMSPacket(Socket socket)
	{
		super(socket);
	}
	
	public SKNMMSPacket(String host_ip, int host_port)
	{
		super(host_ip, host_port);
		this.setHostIP(host_ip);
		this.setHostPort(host_port);
		
	} 
		
	
	public void setHeadTag(String tag)
	{
		// HEAD_TAG is static, so this changes the start tag for every instance, both for sending
		// and for parsing. SubmitReq always writes the literal "BEGIN" regardless.
		SKNMMSPacket.HEAD_TAG = tag;
	}
	
	
	public void setMaxLineToRead(int max_line)
	{
		this.max_line = max_line;
		
	}
	
	
	public void setHeadType(int ttype)
	{
		setHeadType(ttype + "");
	}
	
	public void setHeadType(String ttype)
	{
		this.header = ttype;
	}
		
	private boolean checkReservedWord(Hashtable<String, String> ht)
	{
		// BEGIN and END cannot be keys, since either would break the framing on the receiving
		// side.
		if(ht.containsKey(HEAD_TAG))
		{
			this.setErrMsg("The tag=[" + HEAD_TAG + "] is not allowed to use!");
			return false;
		}
		
		if(ht.containsKey(TAIL_TAG))
		{
			this.setErrMsg("The tag=[" + TAIL_TAG + "] is not allowed to use!");
			return false;
		}
		
		return true;
	}
	
	/**
	 * clear the writing hashtable. 
	 */
	
	public void clearSendData()
	{
		mHtWrite.clear();
	}
	
	
	/**
	 * add the data which will send.
	 * @param key
	 * @param value
	 * @return
	 */
	
	public boolean addData(String key, int value)
	{
		return addData(key, value+"");
		
	}
	
	
	public boolean addDataHavingLF(String key, String value)
	{
		// Base64 keeps a value that contains line breaks on a single protocol line. Read it back
		// with getStringHavingLF.
		return addData(key, yoyozo.util.Base64.encode2String(value));		
		
	}
	
	/**
	 * add the data for send.
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean addData(String key, String value)
	{
		// A null key or value is skipped and still reports success. A value of exactly 1,048,576
		// characters is accepted.
		if(key == null) 
			return true;
		
		if(value == null)
			return true;
		
		if(value.length() > max_length_of_line)
		{
			this.setErrMsg("the length of line is too long. it should be less than " + max_length_of_line);
			return false;
		}
		
		mHtWrite.put(key, value);
		
		return true;
	}
	
	public boolean Send()
	{
		return Send(mHtWrite);
	}
	
	public boolean Send(Hashtable<String, String> ht)
	{
		mWriteBuffer.delete(0, mWriteBuffer.length());
		
		if(this.header.length() == 0)
		{
			this.setErrMsg("HEAD value is empty! call setHeadType() function before call Send() function.");
			return false;
		}
		
		if(checkReservedWord(ht) == false)
		{
			return false;			
		}
		
		mWriteBuffer.append(HEAD_TAG+HEAD_DEL_TAG + header+LF);
		
		// Hashtable enumeration order is not fixed, so fields go out in no set order. Only
		// SubmitReq writes a fixed field sequence.
		for(Enumeration<String> en = ht.keys(); en.hasMoreElements();)
		{
			String key = en.nextElement();
			String value = ht.get(key);
			
			// The length is checked again here because Send(ht) may get a table that was not
			// filled through addData.
			if(value.length() > max_length_of_line)
			{
				this.setErrMsg("the length of line is too long. it should be less than " + max_length_of_line);
				return false;
			}
			
			// IMAGE라면 다르게 처리한다. IMAGE는 따로 라인이 만들어 지면 안되기 때문이다.   
			if(key.equals(SKNMMSField.IMAGE))
			{
				// The IMAGE value is written with no key and no CRLF, so its own content must
				// carry whatever line structure the receiver expects.
				mWriteBuffer.append(value);
			}
			else
			{
				mWriteBuffer.append(key+DEL_TAG+value+LF);
								
			}
		}
		
		mWriteBuffer.append(TAIL_TAG);
		
		boolean b_res = write(mWriteBuffer.toString());
		
		// The header is cleared only after a write attempt. Early validation failures leave it
		// set, and a later Send needs setHeadType again.
		this.header = "";
		
		return b_res;
		
	}
	
	public String getDump(String type)	
	{
		// Any type other than "read", in any case, returns the write buffer.
		if(type.toLowerCase().equals("read"))
		{
			return mReadBuffer.toString();
		}
		else
		{
			return mWriteBuffer.toString();			
		}
			
	}
	
	public String getStringHavingLF(String name)
	{
		return yoyozo.util.Base64.decode2String(mHtRead.get(name));		
	}
	
	public String getString(String name)
	{
		return mHtRead.get(name);		
	}
	
	public int getInt(String name)
	{
		return Util.atoi(getString(name));		
	}
	
	public String waitMessage()
	{			
		String line = "";						
		int cnt = 0;
		boolean bhead = false;
		boolean btail = false;
		
		String header_type = "Undefined";

		mHtRead.clear();
		mReadBuffer.delete(0, mReadBuffer.length());
		
		while(true)
		{			
			line = read();
			
			// A read status of -100 is reported as NODATA and anything else as SOCKET_ERROR. These
			// strings, like PACKET_ERROR, come back in place of the header type.
			if (line == null  )
			{				
				// nodata 또한 에러이다. 
				if (this.getReadStatus() == -100)
					return NODATA;
				else
					// 여튼 read err 이다.
					return SOCKET_ERROR;
				
			}
			
			mReadBuffer.append(line+LF);

			// The line is buffered before this check. With max_line 100000, the 100002nd line
			// stops the loop, and cnt (100002) then fails the check below.
			if( cnt++ > max_line )
			{
				break;
			}
			
			// Any line beginning with END ends the message. This check runs before the key is
			// parsed, so such a line is never stored as a field.
			if (line.startsWith(TAIL_TAG))
			{
				btail = true;
				break;
			}
			
			// The split is at the first ':', so values may contain ':'. Nothing is trimmed:
			// "CODE:100" gives key "CODE" and value "100", but "CODE : 100" gives key "CODE " and
			// value " 100".
			int idx_tag = line.indexOf(DEL_TAG);
			
			// A separator at index 0 counts as missing, so an empty key is rejected. The fallback
			// to a space lets the "BEGIN MMS" line parse.
			if (idx_tag <= 0)
				idx_tag = line.indexOf(HEAD_DEL_TAG);						
						
			if (idx_tag <= 0)			
			{
				this.setErrMsg("invalid line format. line=[" + line + "]");
				return PACKET_ERROR;
			}
						
			String key = line.substring(0, idx_tag);
			String value = line.substring(idx_tag + 1);
						
			if(key.equals(HEAD_TAG))
			{
				header_type = value;
			}
			else
			{
				// A repeated key overwrites the earlier value.
				mHtRead.put(key, value);				
			}
						
			// 암튼 head tag는 반드시 있어야 한다.
			if (bhead == false)
			{
				if (key.equals(HEAD_TAG))
				{
					bhead = true;
				}
				else
				{
					this.setErrMsg("HEAD tag is required. but line=[" + line + "]");
					return PACKET_ERROR;					
				}
				
			}
	
		}
			
		if(cnt > max_line)
		{
			this.setErrMsg("too long lines. body=[" + mReadBuffer + "]");
			return PACKET_ERROR;
		}
		
		if(btail == false)
		{
			this.setErrMsg("TAIL tag is required body=[" + mReadBuffer + "]");
			return PACKET_ERROR;
		}
						
		return header_type;
	}
	
	/**
	 * 응답이 BASE64 인코드 되지 않고 그냥 문자열 형태로 받는다. 
	 * 정확하게 말하자면 라인에서 첫 키의 ':' 가 없는 라인은 통채로 응답에 붙여넣게 된다. 
	 *  
	 * @param text
	 * @return
	 */
	public boolean SendPlaneText(String text)
	{
		mWriteBuffer.delete(0, mWriteBuffer.length());
		
		if(this.header.length() == 0)
		{
			this.setErrMsg("HEAD value is empty! call setHeadType() function before call Send() function.");
			return false;
		}
		
		mWriteBuffer.append(HEAD_TAG + HEAD_DEL_TAG + header+LF);
		
		// The text goes out unencoded. A line in it that starts with END ends the message early
		// for a reader using waitMessage or waitMessagePlaneText.
		mWriteBuffer.append(text+LF);
		
		mWriteBuffer.append(TAIL_TAG);
		
		boolean b_res = write(mWriteBuffer.toString());
		
		this.header = "";
		
		return b_res;
		
	}

	public String waitMessagePlaneText()
	{			
		String line = "";						
		int cnt = 0;
		boolean bhead = false;
		
		String str_header = "";

		mHtRead.clear();
		mReadBuffer.delete(0, mReadBuffer.length());
		
		while(true)
		{
			
			line = read();
			
			if (line == null  )
			{
				// nodata 또한 에러이다. 
				if (this.getReadStatus() == -100)
					return NODATA;
				else
					// 여튼 read err 이다.
					return SOCKET_ERROR;
			}
						
			// 헤더, 테일은 내가 처리한다. 
			if( line.startsWith(HEAD_TAG) || line.startsWith(TAIL_TAG))
				;
			else
				mReadBuffer.append(line+LF);

			if( cnt++ > max_line )
			{
				break;
			}
			
			if (line.startsWith(TAIL_TAG))
			{
				break;
			}
			
			// 헤드 다음 줄은 본문 (plain text)
			if (bhead)
			{
				continue;
			}
			
			int idx_tag = line.indexOf(DEL_TAG);
			
			if (idx_tag <= 0)
				idx_tag = line.indexOf(HEAD_DEL_TAG);						
			
			if (idx_tag <= 0)			
			{
				this.setErrMsg("invalid line format. line=[" + line + "]");
				return PACKET_ERROR;
			}										
						
			String key = line.substring(0, idx_tag);
			String value = line.substring(idx_tag + 1);
			
			if (key.equals(TAIL_TAG))
			{
				break; 
			}
            

            // 암튼 head tag는 반드시 있어야 한다.
			if (bhead == false)
			{
				if (key.equals(HEAD_TAG))
				{
					str_header = value;
					bhead = true;
				}
				else
				{
					this.setErrMsg("HEAD tag is required. but line=[" + line + "]");
					return PACKET_ERROR;					
				}				
			}				
		}
			
		if(cnt > max_line)
		{
			this.setErrMsg("too long lines. body=[" + mReadBuffer + "]");
			return PACKET_ERROR;
		}
						
		return str_header;
	}
	
	public Hashtable<String, String>  readHashtabale()
	{
		return mHtRead;
	}
	
	/**
	 * This returns a copy, which survives the next waitMessage. readHashtabale returns the live
	 * table, which is cleared on every read.
	 */
	public Hashtable<String, String> getNewReadHashtable()
	{
		Hashtable<String, String> ht= new Hashtable<String, String>();
		Enumeration<String> keys = mHtRead.keys();
		String key = null;
		while(keys.hasMoreElements())
		{
			key = keys.nextElement();
			ht.put(key, mHtRead.get(key));
		}
		
		return ht;
	}
	
	/*************************************************************
	 * SKECI Smart MMS Protocol  
	 * **************************************************************
     ************** Tags ***************
     **
     ** BEGIN ~
     **   ID 
     **   PASSWORD 
     **   REPORTLINE
     **   VERSION
     *** the resultDate ( when ACK)
     **   KEY
     **   DATA
     **   CODE
     **   CALLBACK
     **   DATE
     ** 
     *** and others are not used !!
     ** 
     ** END
     **
     **
     ************************************
     *************************************************************/
	
	public int Auth(String vUserID/*USER ID*/, 
			          String vUserPwd/*PASSWORD*/, 
			          String vRptLine/*Report line number*/, 
			          String vVersion/*File transfer Protocol*/)
	
	{		
		// The return codes are -1 when connecting or sending fails, -2 when the reply is not ACK
		// (including error strings), and -30 when CODE is not E_SUCCESS.
		if (makeSocket(0) == false)		
			return -1;
				
		if(BindReq(vUserID, vUserPwd, vRptLine, vVersion) == false)
			return -1;
		
		String s_res = waitMessage();
		
		if(SKNMMSPacket.T_BIND_RES.equals(s_res) == false)
		{
			this.setErrMsg("no bind response. res=[" + s_res + "] err=[" + this.getErrMsg() + "]");
			return -2;
		}
		
		if( !SKNMMSPacket.E_SUCCESS.equals(this.getString(SKNMMSField.CODE)))
		{
			// 암튼 bind fail......
			this.setErrMsg("bind fail. receive code=[" + this.getString(SKNMMSField.CODE) + "]");
			return -30;
		}
		
		return 0;
	}
		
	// BEGIN CONNECT
    // 
    //   ID : sampleuser
    //   PASSWORD : <password>
    //   REPORTLINE : Y (or N)
    //   VERSION : 1.0
    // 
	// END
	public boolean BindReq(
			String vUserID/*USER ID*/, 
			String vUserPwd/*PASSWORD*/, 
			String vRptLine/*Report line number*/, 
			String vVersion/*File transfer Protocol*/)
	{
		this.clearSendData();
		this.setHeadType(T_BIND_REQ);
		
		this.addData(SKNMMSField.ID, vUserID);
		this.addData(SKNMMSField.PASSWORD, vUserPwd);
		this.addData(SKNMMSField.REPORTLINE, vRptLine);
		this.addData(SKNMMSField.VERSION, vVersion);
		
		return this.Send();		
	}
	
	// BEGIN ACK
    // 
    //   CODE : 100
    //   KEY : 000000000000000000000000001
    //   DATA : 100 Success
    // 
	// END
	public boolean SubmitRes(
			String vKey,        // 000000000000000000000000001 : MMS Key 값
			String vCode,       // 100
			String vData  		// 100 Success
			)
	{
		this.clearSendData();		
		this.setHeadType(T_BIND_RES);
		
		this.addData(SKNMMSField.KEY, vKey);
		this.addData(SKNMMSField.CODE, vCode);
		this.addData(SKNMMSField.DATA, vData);
		
		return this.Send();
	}
	
	// BEGIN REPORT
	// 
	//   KEY : 000000000000000000000000001
	//   CODE : 100 or 300, 500, 900
	//   DATE : 20060401105339
	//   DATA : Success
	//   NET : 01000000000
	// 
	// END
	public boolean ReportReq(
			String vKey,        // 000000000000000000000000001 : MMS Key 값
			String vCode,       // 100
			String vDate,       // 예약 전송일시
			String vData,  		// Success
			String vNet         // 수신 번호
			)
	{
		this.clearSendData();
		this.setHeadType(T_REPORT_REQ);

		this.addData(SKNMMSField.KEY, vKey);
		this.addData(SKNMMSField.CODE, vCode);
		this.addData(SKNMMSField.DATE, vDate);
		this.addData(SKNMMSField.DATA, vData);
		this.addData(SKNMMSField.NET, vNet);

		return this.Send();		
	}
	
	// BEGIN ACK
	// 
	//   KEY : 000000000000000000000000001
	//   CODE : 100
	//   DATA : Success
	// 
	// END
	public boolean ReportRes(
			String vKey,        // 000000000000000000000000001 : MMS Key 값
			String vCode,       // 100
			String vData
			)
	{
        this.clearSendData();
        this.setHeadType(T_REPORT_RES);

        this.addData(SKNMMSField.KEY, vKey);
        this.addData(SKNMMSField.CODE, vCode);
        this.addData(SKNMMSField.DATA, vData);

        return this.Send();		
	}
	
    // BEGIN PING
    // 
    //   KEY : 00000000009
    // 
    // END
    public boolean Ping(
            String vKey        // 00000000009 : Ping 의 Key 값
            )
    {
        this.clearSendData();        
        this.setHeadType(T_PING);
        
        this.addData(SKNMMSField.KEY, vKey);
        
        return this.Send();
    }
    
    // BEGIN PONG
    // 
    //   KEY : 00000000009
    // 
    // END
    public boolean Pong(
            String vKey        // 00000000009 : PONG 의 Key 값
            )
    {
        this.clearSendData();        
        this.setHeadType(T_PONG);
        
        this.addData(SKNMMSField.KEY, vKey);
        
        return this.Send();        
    }

	
	public int SubmitReq(
			String vSubject,     // Subject(title) of MMS
			String vRcvrNum,     // Receiver of MMS
			String vContentType, // MMS Image file type
			String vCallback,    // reply number(for receiver's)
			String vKey,
			String vmsg,		
			List<SKNAttach> vAttachList       // attach list	
			) 
	{
		// On an encode failure this returns with mWriteBuffer partly built, and getDump("write")
		// will show it. Only the subject is normalised, and values skip the max_length_of_line
		// check.
		mWriteBuffer.delete(0, mWriteBuffer.length());
		
		mWriteBuffer.append("BEGIN" + HEAD_DEL_TAG + "MMS" + LF);
		mWriteBuffer.append(SKNMMSField.SUBJECT + DEL_TAG + replaceLFCR(vSubject) + LF);
		
		mWriteBuffer.append(SKNMMSField.RECEIVERNUM + DEL_TAG + vRcvrNum + LF);
			
		mWriteBuffer.append(SKNMMSField.CONTENTTYPE + DEL_TAG + vContentType + LF);
		
		SKNContentsMaker contentsMaker = new SKNContentsMaker();

		if( contentsMaker.encode(vAttachList, vmsg, vSubject) < 0)
			return -1;		
		
		mWriteBuffer.append( contentsMaker.getEncodedBufferString());
		
		mWriteBuffer.append(SKNMMSField.CALLBACK + DEL_TAG + vCallback + LF);

		mWriteBuffer.append(SKNMMSField.KEY + DEL_TAG + vKey + LF);

		mWriteBuffer.append(TAIL_TAG);

		header = "";
						
		if( write(mWriteBuffer.toString()))
			return 0;
		
		return -1;
		
		
	}
	
	/**
	 * SUBJECT 내에 개행 문자를 개행 처리 형식으로 변환 
	 *  \r\n \r <-> \n 
	 * @param value
	 * @return
	 */
	
	public static  String replaceLFCR(String value)
	{
		// "\r\n" must be replaced before a lone "\r", or each CRLF would become two line feeds.
		// For example, "a\r\nb\rc" becomes "a\nb\nc".
		value = value.replaceAll("\r\n", "\n");
		value = value.replaceAll("\r", "\n");
		return value;
	}

	
	public int SubmitReq2(
			String vSubject,     // Subject(title) of MMS
			String vRcvrNum,     // Receiver of MMS
			String vContentType, // MMS Image file type
			String vCallback,    // reply number(for receiver's)
			String vKey,
			String vmsg,		
			List<SKNAttach> vAttachList       // attach list	
			) 
	{
		this.clearSendData();
		this.setHeadType(T_SUBMIT_REQ);

		this.addData(SKNMMSField.SUBJECT, vSubject);		
		this.addData(SKNMMSField.RECEIVERNUM, vRcvrNum);
		
		SKNContentsMaker contentsMaker = new SKNContentsMaker();

		if( contentsMaker.encode(vAttachList, vmsg, vSubject) < 0)
			return -1;		
		
		// Going through addData means the encoded contents are limited to max_length_of_line
		// characters, and the subject is not normalised here.
		this.addData(SKNMMSField.IMAGE, contentsMaker.getEncodedBufferString());
		
		this.addData(SKNMMSField.CONTENTTYPE, vContentType);

		this.addData(SKNMMSField.CALLBACK, vCallback);

		this.addData(SKNMMSField.KEY, vKey);				
		
		if(this.Send() == false)
			return -1;
		
		return 0;		
	}

}
