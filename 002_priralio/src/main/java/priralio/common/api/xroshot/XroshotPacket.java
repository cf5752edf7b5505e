/*
 * Talks to a remote messaging service over HTTP and over a TCP socket. recommend fetches a server
 * Address and Port, and fileUpload posts a file to a path that arrives encrypted. The socket
 * carries XML requests built by XroshotXml, and each request is framed by a NUL byte after its
 * closing MAS tag. connect must succeed before any req/res method or nextMsg, because they use the
 * streams it opens; without them, write or receive catches the failure and returns -1. All methods
 * share the socket streams, the parsed doc, the receive buffers, the message queue and a last-used
 * timestamp, and they report errors through setErrMsg with -1 or null rather than by throwing.
 */
package priralio.common.api.xroshot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.AgentLog;
import priralio.main.XMain;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import yoyozo.config.xml.Config;
import yoyozo.logx.LogPool;
import yoyozo.template.InnerMsg;
import yoyozo.util.Base64;
import yoyozo.util.Util;

public class XroshotPacket extends InnerMsg {
	
	// 로그 분배용.
	AgentLog mLogSys = new AgentLog();
	
	
	
	/**
	 * Two code sets share the values "1" to "4" (SMS and TEXT are both "1"), so a bare value does
	 * not show which set it belongs to.
	 */
	public static final String UNKNOWN = "-1";
	public static final String SMS = "1";
	public static final String VMS = "2";
	public static final String FMS = "3";
	public static final String MMS = "4";
	
	public static final String TEXT = "1";
	public static final String URL = "2";
	public static final String IMAGE = "3";
	public static final String AUDIO = "4";
	public static final String VIDEO = "5";
	public static final String COMPLEX = "6";
	public static final String HTML = "7";
	
	
	/**
	 * Stays null until connect runs, and isConnected reports null as not connected.
	 */
	Socket socket = null;
	
	/**
	 * One builder and one doc are reused by recommend, fileUpload and nextMsg, so doc holds
	 * whichever response was parsed last.
	 */
	SAXBuilder builder = new SAXBuilder();
	Document doc = null;
	
	String sp_id;
	String sp_password;
	String user_id;
	String certkey;
	
	/**
	 * Refreshed after each successful HTTP exchange, on connect, on every write and after every
	 * socket read, and exposed by getLastUsedTime.
	 */
	private long m_last_used_time = 0;
	
	/**
	 * certkey is the key reqLogin uses to encrypt its auth ticket; the other three values are
	 * either sent as they are or folded into that ticket.
	 */
	public XroshotPacket(String sp_id, String sp_password, String user_id, String certkey, AgentLog lLog) {
		this.sp_id = sp_id;
		this.sp_password = sp_password;
		this.user_id = user_id;
		this.certkey = certkey;
		mLogSys = lLog;
		// 외부 엔티티 해석 차단
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}
	
	/**
	 * Returns Category, ResourceID, Address and Port from the Resource element, or null when the
	 * root Result text is not "0" or on any failure. A reply that lacks Resource or Result throws
	 * inside the try, so it also yields null.
	 */
	public HashMap<String, String> recommend(String service_xroshot_url){

		HttpClient client = null;
		HttpGet req_get = null;
		
		HashMap<String, String> result = new HashMap<String, String>();
		
		try {
			HttpParams o_params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(o_params, 60 * 1000);
			HttpConnectionParams.setSoTimeout(o_params, 60 * 1000);
			
			
			client = new DefaultHttpClient(o_params);
			
			
			req_get = new HttpGet(service_xroshot_url);
			
			HttpResponse response = client.execute(req_get);
			doc = builder.build(response.getEntity().getContent());
			
			Element root = doc.getRootElement();
			Element resource = root.getChild("Resource");
			result.put("Category", resource.getChildTextTrim("Category"));
			result.put("ResourceID", resource.getChildTextTrim("ResourceID"));
			result.put("Address", resource.getChildTextTrim("Address"));
			result.put("Port", resource.getChildTextTrim("Port"));
			
			// The timestamp is updated before the Result check, so a rejected reply still counts
			// as use.
			m_last_used_time = System.currentTimeMillis();
			
			if(!doc.getRootElement().getChildText("Result").equals("0")) {
				mLogSys.error("recommend response xml result=[%s]",
						doc.getRootElement().getChildText("Result"));
				
				setErrMsg("recommend response xml result=[{}]", 
						doc.getRootElement().getChildText("Result"));
				
				return null;
			}
			
			mLogSys.debug("Get Service Information [%s]", result);
			setErrMsg("Get Service Information");
			return result;
			
		} catch (Exception e) {
			setErrMsg("{}", e.toString());
			return null;
		}
	}
	
	/**
	 * Decrypts service_xroshot_filepath with the fixed one_key into a URL path, appends it to the
	 * host, and POSTs the local file with the ticket in a header. Returns Path, Result and Message
	 * only when Result is "0".
	 */
	public HashMap<String, String> fileUpload(String service_xroshot_filepath, 
			String service_xroshot_host, 
			String service_xroshot_filename,
			String service_xroshot_auth_ticket) {
		
		HttpClient client = null;
		HttpPost req_post = null;
		
		HashMap<String, String> result = new HashMap<String, String>();
		
		String one_key = "OnetimeSecretKey";
		
		try {
			HttpParams o_params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(o_params, 60 * 1000);
			HttpConnectionParams.setSoTimeout(o_params, 60 * 1000);
			
			
			client = new DefaultHttpClient(o_params);
			
			
			
			String url = decrypto2(service_xroshot_filepath, one_key.getBytes());
			req_post = new HttpPost("http://" + service_xroshot_host + url);
			req_post.addHeader("Accept", "text/html, *; q=.2, */*; q=.2");
			req_post.addHeader("X-FUS-Authentication", service_xroshot_auth_ticket);
			req_post.setEntity(new FileEntity(new File(service_xroshot_filename), ContentType.TEXT_HTML));
			
			ResponseHandler<String> res_handler = new BasicResponseHandler();
			// BasicResponseHandler throws for a status of 300 or above, which reaches the catch
			// and returns null.
			String res_xml = client.execute(req_post, res_handler);
			
			// The raw response is logged only at option level 8 or higher; write uses the same
			// gate for outgoing frames.
			if(mLogSys != null 
					&& mLogSys.getOptions() >= 8) {
				mLogSys.debug(res_xml);
			}
			
			doc = builder.build(new ByteArrayInputStream(res_xml.getBytes("UTF-8")));
			Element root = doc.getRootElement();
			result.put("Path", root.getChildTextTrim("Path"));
			result.put("Result", root.getChildTextTrim("Result"));
			result.put("Message", root.getChildTextTrim("Message"));
			
			m_last_used_time = System.currentTimeMillis();
			
			if(!doc.getRootElement().getChildText("Result").equals("0")) {
				mLogSys.error("fileUpload response xml result=[%s]",
						doc.getRootElement().getChildText("Result"));
				
				setErrMsg("fileUpload response xml result=[{}]", 
						doc.getRootElement().getChildText("Result"));				
				return null;
			}
			
			setErrMsg("Upload Complete");
			return result;
			
		} catch (Exception e) {
			e.printStackTrace();
			mLogSys.error("fileUpload err=[%s]", e.toString());
			setErrMsg("{}", e.toString());
			return null;
		}		
	}
	
	DataInputStream dis = null;
	DataOutputStream dos = null;
	
	public boolean isConnected(){
		if(socket == null) {
			return false;
		}
		return socket.isConnected() && !socket.isClosed();
	}
	
	/**
	 * Returns 0 or -1. timeout_millis is the read timeout, not a connect timeout, so receive
	 * returns 0 once a read waits that long. On failure, close releases whatever was already
	 * opened.
	 */
	public int connect(String ip, int port, int timeout_millis){
		try {
			socket = new Socket(ip, port);
			socket.setSoTimeout(timeout_millis);
			dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			
			
			m_last_used_time = System.currentTimeMillis();
		} catch (Exception e) {
			setErrMsg("{}", e.toString());
			close();
			return -1;
		}

		return 0;
	}
	
	/**
	 * Flushes at once because the buffered stream would otherwise hold the frame. Returns 1 or -1,
	 * and every req/res method passes that value straight through.
	 */
	int write(byte[] buff) {
		try {
			if(mLogSys != null 
					&& mLogSys.getOptions() >= 8) {
				
				mLogSys.debug("[%s]", new String(buff));
			}
			
			dos.write(buff);
			m_last_used_time = System.currentTimeMillis();
			dos.flush();
		} catch (Exception e) {
			setErrMsg("{}", e.getMessage());
			return -1;
		}
		
		return 1;
	}
	
	/**
	 * Each req/res method builds one MAS document whose method attribute names the request,
	 * encodes it as UTF-8 with the trailing NUL from getXml, and writes it as one frame.
	 */
	public int reqAuth() {
		try {
			XroshotXml xml = new XroshotXml();
			xml.resetXml("req_auth");
			xml.addElementXml("ServiceProviderID", sp_id);
			xml.endElementXml();
			return write(xml.getXml().getBytes("UTF-8"));
		} catch (Exception e) {
			setErrMsg("{}", e);
			return -1;
		}
	}
	
	public int reqLogin(String server_time, int position) {
		try {
			// Five fields are joined by "|" and encrypted with certkey rather than the fixed key;
			// for example, sp_id "a", password "b", user "c" and time "t" give
			// "a|b|c|t|OnetimeSecretKey".
			String buf = sp_id + "|" + sp_password + "|" + user_id + "|" + server_time + "|" + "OnetimeSecretKey";
			String authticket = encrypto2(buf.getBytes(), certkey.getBytes());
			
			XroshotXml xml = new XroshotXml();
			xml.resetXml("req_regist");
			xml.addElementXml("ServiceProviderID", sp_id);
			xml.addElementXml("EndUserID", user_id);
			xml.addElementXml("AuthTicket", authticket);
			xml.addElementXml("AuthKey", String.valueOf(position));
			xml.addElementXml("Version", "1.0.15");
			xml.endElementXml();
			return write(xml.getXml().getBytes("UTF-8"));
		} catch (Exception e) {
			setErrMsg("{}", e);
			return -1;
		}
	}
	
	public int reqStorage(String id, String filename) {
		try {
			XroshotXml xml = new XroshotXml();
			xml.resetXml("req_storage");
			xml.addElementXml("Filename", filename);
			xml.addElementXml("CustomMessageID", id);
			xml.endElementXml();
			return write(xml.getXml().getBytes("UTF-8"));
		} catch (Exception e) {
			setErrMsg("{}", e);
			return -1;
		}
	}
	
	/**
	 * filesize is sent as decimal text, just as position is in reqLogin.
	 */
	public int reqFinishUpload(String id, String path, int filesize) {
		try {
			XroshotXml xml = new XroshotXml();
			xml.resetXml("req_finish_upload");
			xml.addElementXml("Path", path);
			xml.addElementXml("FileSize", String.valueOf(filesize));
			xml.addElementXml("CustomMessageID", id);
			xml.endElementXml();
			
			return write(xml.getXml().getBytes("UTF-8"));
		} catch (Exception e) {
			setErrMsg("{}", e);
			return -1;
		}
	}
	
	public int reqPing() {
		try {
			XroshotXml xml = new XroshotXml();
			xml.resetXml("req_ping");
			xml.addElementXml("Result", "0");
			xml.endElementXml();
			return write(xml.getXml().getBytes("UTF-8"));
		} catch (Exception e) {
			setErrMsg("{}", e);
			return -1;
		}
	}
	
	public int resReport(String job_id) {
		try {
			XroshotXml xml = new XroshotXml();
			xml.resetXml("res_report");
			xml.addElementXml("Result", "0");
			xml.addElementXml("JobID", job_id);
			xml.endElementXml();
			return write(xml.getXml().getBytes("UTF-8"));
		} catch (Exception e) {
			setErrMsg("{}", e);
			return -1;
		}
	}
	
	public int resUnregist() {
		try {
			XroshotXml xml = new XroshotXml();
			xml.resetXml("res_unregist");
			xml.addElementXml("Result", "0");
			xml.endElementXml();
			return write(xml.getXml().getBytes("UTF-8"));
		} catch (Exception e) {
			setErrMsg("{}", e);
			return -1;
		}
	}
	
	/**
	 * CallbackNumber, ReceiveNumber and Content are encrypted with the fixed key, while every
	 * other value goes as plain text. If data lacks any of these three, the call throws and
	 * returns -1.
	 */
	public int reqSend(HashMap<String, String> data, ArrayList<XroshotAttach> al) {
		
		String one_key = "OnetimeSecretKey";
		
		try {
			String callbacknumber = encrypto2(data.get("CallbackNumber").getBytes(), one_key.getBytes());
			String receivenumber = encrypto2(data.get("ReceiveNumber").getBytes(), one_key.getBytes());
			String content = encrypto2(data.get("Content").getBytes(), one_key.getBytes());
			
			XroshotXml xml = new XroshotXml();
			xml.resetXml("req_send_message_2");
			xml.addElementXml("MessageType", data.get("MessageType"));
			xml.addElementXml("MessageSubType", data.get("MessageSubType"));
			xml.addElementXml("CallbackNumber", callbacknumber);
			xml.addElementXml("CustomMessageID", data.get("CustomMessageID"));
			xml.addElementXml("CdrId", data.get("CdrId"));
			
			xml.startElementXml("Message");
			xml.addElementXml("ReceiveNumber", receivenumber, "seqNo", "1");
			xml.addElementXml("Subject", data.get("Subject"));
			xml.addElementXml("Content", content);
			
			
			
			// Attachments are numbered from 1 in list order, and FileSize is the sum of their
			// lengths; files of 1000 and 2500 bytes give attachID 1 and 2 and FileSize 3500. A
			// null list writes neither element.
			if(al != null) {
				
				int file_size = 0;
				for(int i = 0; i < al.size(); i++) {
					XroshotAttach attach = al.get(i);
					
					int sequence = i + 1;
					xml.addElementXml("Attachment", attach.getUploadPath(), "attachID", String.valueOf(sequence));
					file_size = file_size + attach.getContentLength();
				}
				
				xml.addElementXml("FileSize", String.valueOf(file_size));
			}
			
			// The first call closes Message and the second closes MAS, since the stack pops in
			// reverse order of opening.
			xml.endElementXml();
			xml.endElementXml();
			
			return write(xml.getXml().getBytes("UTF-8"));
		} catch (Exception e) {
			setErrMsg("{}", e);
			return -1;
		}
	}
	
	/**
	 * Each close has its own try, so a null or failing resource does not stop the others from
	 * closing.
	 */
	public void close() {
		try { socket.close(); } catch (Exception e1) {}
		try { dis.close(); } catch (Exception e1) {}
		try { dos.close(); } catch (Exception e1) {}
	}
	
	/**
	 * Shared receive state: sb accumulates text across calls, temp_msg keeps the text after the
	 * last frame terminator of a read, and msg_queue holds complete messages for nextMsg.
	 */
	byte[] read_buffer = new byte[1024 * 1024];
	String temp_msg = "";
	
	StringBuffer sb = new StringBuffer();
	LinkedList<String> msg_queue = new LinkedList<String>();
	
	/**
	 * Reads until the text ends with or contains "</MAS>\0", then queues every complete message.
	 * Returns 1 after splitting, 0 on a read timeout or a zero-byte read, and -1 on end of stream,
	 * on too many reads, or on another error, which also closes the socket.
	 */
	int receive() {
		
		// Text held back by the previous call is placed first, so a message split across two reads
		// is rebuilt in order.
		if(temp_msg.length() > 0) {
			sb.append(temp_msg);
			temp_msg = "";
		}
		
		try {
			
			int read_byte = 0;
			
			synchronized(read_buffer) {
				int count = 0;
				while(true) {
					Arrays.fill(read_buffer, (byte)0);
					read_byte = dis.read(read_buffer);
					m_last_used_time = System.currentTimeMillis();
					
					if(read_byte < 0) {

						setErrMsg("read < 0");
						return -1;
					}
					
					// Allows at most 101 reads per call; on the 102nd read, count is already 101
					// when checked.
					if(count++ > 100) {
						setErrMsg("too many read={}, last read_byte={} sb={}", count, read_byte, sb.toString());
						return -1;
					}
					
					if(read_byte == 0) {
						return 0;
					}
					
					sb.append(new String(read_buffer, 0, read_byte));
					
					String msg = sb.toString();
					
					if(msg.endsWith("</MAS>\0")) {
						break;
					} else {
						// last_index + 6 points at the NUL, so "...</MAS>\0<MAS" leaves temp_msg
						// as "\0<MAS". The split below then drops that tail from sb, and temp_msg
						// carries it into the next call.
						int last_index = msg.lastIndexOf("</MAS>\0");
						if(last_index > 0) {
							temp_msg = msg.substring(last_index + 6, msg.length());
							mLogSys.warn("msg=[%s]", msg);
							mLogSys.warn("temp_msg=[%s]", temp_msg);
							break;
						}
					}
				}
				
			}
			
			int pos = 0;
			int found_pos = 0;
			
			// trim strips every char at or below U+0020, which removes the trailing NUL as well as
			// newlines.
			String msg = sb.toString().trim();
			
			while(true) {
				// Each message runs from pos up to and including the 6-char "</MAS>" and is
				// trimmed of the NUL and newlines left between frames. Once no terminator remains,
				// the rest is dropped and sb starts empty.
				found_pos = msg.indexOf("</MAS>", pos);
				if(found_pos < 0) {
					sb = new StringBuffer();
					return 1;
				}
				
				
				String message = msg.substring(pos, found_pos+6).trim();
				msg_queue.offer(message);
				
				pos = found_pos + 6;
			}			
		} catch (SocketTimeoutException e) {
			return 0;
		} catch (Exception e) {
			setErrMsg("can't read err={}", e);
			close();
			return -1;
		}
	}
	
	Element last_element = null;
	String msg = null;
	
	/**
	 * Reads from the socket only when the queue is empty, so queued messages are served first.
	 * Returns 1 with the message parsed into lastElement and its text in lastMsg, otherwise
	 * receive's 0 or -1. A parse error also returns -1, and that message has already left the
	 * queue.
	 */
	public int nextMsg() {
		
		if(msg_queue.size() < 1) {
			int n = receive();
			if(n <= 0) {
				return n;
			}
		}
		
		msg = msg_queue.poll();
		
		try {
			doc = builder.build(new ByteArrayInputStream(msg.getBytes()));
			last_element = doc.getRootElement();
		} catch (Exception e) {
			setErrMsg("parse xml error=[{}] xml=[{}]", e, msg);
			return -1;
		}
		
		return 1;
	}
	
	public Element lastElement() {
		return last_element;
	}

	public String lastMsg() {
		return msg;
	}
	
	
	public long getLastUsedTime() {
		return m_last_used_time;
	}
	
	/**
	 * 복호화 루틴임(decrypto2)
	 * 입력 : String : 복호화 할 스트링
	 * 입력 : byte[] : 키값
	 * 리턴 : String : 복호화 된 결과
	 */
	public String decrypto2(String encoded, byte[] key) throws Exception
	{		
		// Reverses encrypto2: it Base64-decodes the text, then runs AES/CBC/PKCS5 with the same
		// derived key and the same fresh 16-byte IV.
		byte[] cipherBytes = Base64.decode(encoded);
		byte[] derivedKey = encrypto1(key);		
		SecretKeySpec skeySpec = new SecretKeySpec(derivedKey, 0, 16, "AES");

		byte[] ivBytes = new byte[16];
		
		IvParameterSpec iv = new IvParameterSpec(ivBytes);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		byte[] plainBytes = cipher.doFinal(cipherBytes);
		return new String(plainBytes);	    
	}
	
	public String encrypto2(byte[] bBodyData,  byte[] key) throws Exception
	{
		// The key is SHA-1 of the key bytes, stretched to 24 bytes, but only the first 16 go into
		// the AES key.
		byte[] derivedKey = encrypto1(key);			
		
		SecretKeySpec skeySpec = new SecretKeySpec(derivedKey, 0, 16, "AES");
		
		byte[] ivBytes = new byte[16];
		IvParameterSpec iv = new IvParameterSpec(ivBytes);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		byte[] encrypted = cipher.doFinal(bBodyData);
		
		String coded = Base64.encodeToString(encrypted, true);
		return new String(coded);
	}
	
	/**
	 * 변환 루틴임(encrypto1)
	 * 입력 : byte[] : key 값
	 * 리턴 : byte[] : 변환 된 결과
	 */
	public byte[] encrypto1(byte[] bytes) throws Exception{
		MessageDigest digest = MessageDigest.getInstance( "SHA1" );			
		digest.update(bytes);
		byte[] hBaseData = digest.digest();

		// SHA-1 gives 20 bytes, and 24 are asked for, so CryptDeriveKey always takes its expanding
		// branch here.
		byte[] derivedKey = CryptDeriveKey(hBaseData, "SHA1", 24);			
		return derivedKey;
	}
	
	/**
	 * 키 유도 루틴임(CryptDeriveKey)
	 * 입력 : byte[] : 해시값, 해시 알고리즘, 필요한 키 길이
	 * 리턴 : byte[] : 변환 된 결과
	 */
	public byte[] CryptDeriveKey(byte[] hBaseData,  String algID, int cbDerivedKey){
		int ipad         = 0x36;
		int opad         = 0x5C;
		int dwBlockLen   = 64;
		int dwHashLen    = hBaseData.length;

		byte[] derivedKey = new byte[cbDerivedKey];
        // A hash at least as long as the request is just truncated; for example, a 20-byte hash
        // with 16 requested yields its first 16 bytes.
        if (hBaseData.length >= cbDerivedKey) {
            for(int idx = 0; idx < cbDerivedKey; idx++) {
            	derivedKey[idx] = hBaseData[idx];
            }
            return derivedKey;
        }		
		
        // Otherwise the hash is XORed into 64-byte blocks filled with 0x36 and 0x5C, each block is
        // hashed, and the results are concatenated. For SHA-1 with 24 requested, that gives 20
        // bytes of hash1 followed by 4 of hash2.
        byte[] buff1 = new byte[dwBlockLen];
        byte[] buff2 = new byte[dwBlockLen];
        
        Arrays.fill(buff1, (byte)ipad);
        Arrays.fill(buff2, (byte)opad);
        
        for(int idx = 0; idx < dwHashLen; idx++) {
            buff1[idx] = (byte)(ipad ^ hBaseData[idx]);
            buff2[idx] = (byte)(opad ^ hBaseData[idx]);
        }
        
        try{
        	MessageDigest digest = MessageDigest.getInstance(algID);
			digest.reset();
			
			byte[] hash1 = digest.digest(buff1);	
			digest.reset();
			
			byte[] hash2 = digest.digest(buff2);				
			
			// 최대 사이즈 만큼 복사함.
			for(int i = 0; i < cbDerivedKey; i++)
			{
				if(i < hash1.length)
					derivedKey[i] = hash1[i];
				else
					derivedKey[i] = hash2[i-hash1.length];							
			}
			
		}
		catch (NoSuchAlgorithmException ex){	// 알고리즘 못찾는 예외	
		}
        
		return derivedKey;
	}
	
	/**
	 * 로직 테스트용 함수임
	 * 입력 : byte[] : 헤스값으로 출력하고 싶은 내용
	 * 리턴 : void
	 */
	public static void printHEX1(byte[] ba){
		// Prints each byte as two uppercase hex digits with no separator or newline; Formatter
		// treats a byte as unsigned, so -1 prints "FF".
		for(int i = 0 ;  i < ba.length; i++) {
			byte c = ba[i];
			System.out.format("%02X", c);
		}
	}	

	/**
	 * Only loads configuration and sets up logging, and it stops at the first step that reports
	 * failure.
	 */
	public static void main(String[] args) throws Exception {

		String config_file = System.getProperty("config");
		String process_id = System.getProperty("process_id");

		// -Dconfig=test.cfg -Dprocess_id=test
		if(config_file == null || process_id == null){
			Util.llog("Usage : "
					+"java "
					+" -Dprocess_id=name"
					+" -Dconfig=config_file"
					+" "+XMain.class.getName());
			return;
		}


		// 초기화
		if(ConfigInfo.initialize(config_file, process_id)<0){
			return;
		}


		// CONFIG 추가
		if(Config.addConfig(config_file)<0){
			return;
		}

		// CONFIG 정보 로딩
		if(!ConfigInfo.reload()){
			return;
		}


		// LOG POOL 설정 하기
		LogPool.pathRoot(ConfigInfo.LOG_SET_PATH);
		LogPool.level(ConfigInfo.LOG_SET_LEVEL);
		LogPool.setMode(LogPool.MODE_SIMPLE);
		LogPool.sysPrefix("sys");
		LogPool.getSysLogger().levelRedirection(ConfigInfo.LOG_SET_REDIRECTION);

		// CONFIG INFO에 로거 설정.
		ConfigInfo.setLog(LogPool.getSysLogger());

		// 환경 설정 instance에 config log 를 설정한다. (마지막에)
		ConfigInfo.writeLog();

	}	
}
