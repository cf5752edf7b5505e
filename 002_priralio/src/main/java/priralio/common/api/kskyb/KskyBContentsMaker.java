/*
 * Builds a text MIME multipart body in which every line is prefixed with KskyBMMSField.MDATA and
 * ":" and ends with CR LF. encode drives the sequence: setHeader resets the string and writes the
 * multipart header. Each attachment then gets a part header from setContentsHeader and a Base64
 * data line from makeDataField, and setTail writes the closing boundary. File attachments are read
 * into a shared 1 MiB buffer, while text attachments are encoded as EUC-KR bytes. The result is
 * read through getEncodedBufferString, which returns only what the last encode run appended.
 */
package priralio.common.api.kskyb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import priralio.common.api.skn.Base64;

import yoyozo.util.Filex;
import yoyozo.util.NetByte;

public class KskyBContentsMaker {
	
	/**
	 * Holds the raw bytes of one file at a time and is reused for each attachment, which caps a
	 * file at 1,048,576 bytes.
	 */
	private byte[] buffer = new byte[1024*1024];
	/**
	 * Accumulates the whole output; only setHeader resets it, so calls made without setHeader
	 * append to earlier content.
	 */
	private String encodedBufferString = "";
	String MimeVersion 	   = "MIME-Version: 1.0";
	String boundary 	   = "----=_NextPart_000_0049_01C851E9.827BA430"; // 컨텐츠 바운더리
	String contentType 	   = "Content-Type";
	String contentEnc 	   = "Content-Transfer-Encoding";
	String contentSvc 	   = "Content-Svc";
	String contentSeq 	   = "Content-Seq";
	static String DEL_TAG  = ":";
	static String LF	   = "\r\n";
	
	
	/**
	 * Writes three lines: the MIME version, the multipart type carrying the boundary, and a blank
	 * MDATA line ending the header.
	 */
	public void setHeader(){
		this.encodedBufferString = "";
		// Mime 버전
		this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + MimeVersion + LF;		
		// 컨텐츠 형식(multipart/mixed;boundary=CONTENT_BOUNDARY)
		this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + contentType + ":multipart/mixed;boundary=\"" + boundary + "\"" + LF;	
		this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + LF;
		
	}
	
	
	/**
	 * Must run after the last part; it closes the body with a boundary line followed by a blank
	 * line.
	 */
	public void setTail(){
		//끝줄 (--CONTENT_BOUNDARY)
		this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + "--" + boundary + LF;
		//개행
		this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + LF;
	}
	
	
	
	/**
	 * Opens a part with a boundary line, then a type line picked by contents_type; an unrecognised
	 * type writes no type line but still writes encoding, Content-Svc:ALL; and the sequence. ext
	 * is used only for AUD and VID, char_set only for TXT, and fileName only for IMG, AUD and VID.
	 */
	public void setContentsHeader(String contents_type, String char_set, String ext, String fileName, String encode, int content_sequence){
		
		//본문 시작 라인 (--CONTENT_BOUNDARY)
		this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + "--" + boundary + LF;
 
		if(contents_type.equals("IMG")){
			
			//메시지 형식(IMG;name= "이미지 명")
			//예) IMG;name="TstImg.bmp"		
			this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + contentType + ": IMG;name=\"" + fileName + "\"" + LF;
			
		}else if(contents_type.equals("AUD")){
			
			//메시지 형식(audio/확장자;name="파일 명")
			this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + contentType + ":audio/" + ext + ";name=\"" + fileName + "\"" + LF;
			
		}else if(contents_type.equals("VID")){
			
			//메시지 형식(video/확장자;name="파일 명")
			this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + contentType + ":video/" + ext + ";name=\"" + fileName + "\"" + LF;
		
		}else if(contents_type.equals("TXT")){
			//예) TXT;charset="ks_c_5601-1987"		
			this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + contentType + ": TXT;charset=\"" + char_set + "\"" + LF;
		}
		//인코딩(base64)		
		this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + contentEnc + ":" + encode + LF;
		
		//Content-Svc (ALL : 전 통신사 공용, LGT : LGT만 보임, SKT : SKT만 보임, KTF : KTF만 보임)
		this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + contentSvc + ":ALL;" + LF;

		// For example, content_sequence 3 yields MDATA + ":Content-Seq:3;" + CR LF.
		this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + contentSeq + ":" + content_sequence + ";" + LF;
		
		//개행
		this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + LF;
		
	}
	
	public String getEncodedBufferString() {
		return encodedBufferString;
	}
	
	/**
	 * Returns 0 after all parts and the tail are written, or -1 on the first failing attachment,
	 * leaving a partial string behind.
	 */
	public int encode(List<KskyBAttach> attachList, String msg, String subject){
		NetByte.clear(buffer);
	    int contentLength = 0;

	    setHeader();
	    
	    //버퍼에 인코딩 처리된 파일 담기
	    for ( int i = 0; i < attachList.size(); ++i ) {
          KskyBAttach attach = attachList.get(i);
          // Part sequence numbers are 1-based, so the third attachment gets Content-Seq 3.
          int content_seq = i+1;

          //파일 첨부시 로직
          if ( !KskyBAttach.AT_TEXT.equals(attach.getContentType()) ) {
            	// A negative size aborts with -1 before any part header is written for this
            	// attachment.
            	contentLength = (int)Filex.getSize(attach.getContentFileName());

              if ( contentLength < 0 ) {
            	  return -1;
              }

              FileInputStream fis = null;
              try {
                  fis = new FileInputStream(new File(attach.getContentFileName()));
                  // A file larger than the buffer makes read throw IndexOutOfBoundsException,
                  // which is turned into -1.
                  fis.read(buffer, 0, contentLength);

              } catch (IndexOutOfBoundsException e) {
            	  return -1;
              } catch (Exception e) {
            	  return -1;
              } finally {
                  try {
                      if ( fis != null ) {
                          fis.close();
                      }
                  } catch (Exception e) {
                  }
              }
              
              // The header uses the content name for its extension and name, while the bytes come
              // from the content file name.
              this.setContentsHeader(attach.getContentType(), "", Filex.getExtension(attach.getContentName()), attach.getContentName(), "base64", content_seq);
              this.makeDataField(buffer, contentLength);	

          }else{
        	  //문자열 정보 담기
        	  byte[] msg_bytes = attach.getContentData().getBytes(Charset.forName("EUC-KR"));
        	  contentLength = msg_bytes.length;
        	  this.setContentsHeader(attach.getContentType(), "ks_c_5601-1987", Filex.getExtension(attach.getContentName()),attach.getContentFileName(), "base64", content_seq);
        	  this.makeDataField(msg_bytes, contentLength);
          }
          //데이터 길이가 음수일 경우 에러 처리
          if(contentLength < 0){
        	  return -1;
          }          
	    }
	    this.setTail();
	    
		return 0;	
	}
	
	/**
	 * Base64-encodes the first contentLength bytes into a single MDATA line, with no wrapping,
	 * then adds a blank MDATA line after the data.
	 */
	private void makeDataField(byte[] sendBytes, int contentLength){
		byte[] encodedBytes = null;
		try {
			encodedBytes = Base64.encodeBytesToBytes(sendBytes, 0, contentLength, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + new String(encodedBytes) + LF;
		this.encodedBufferString += KskyBMMSField.MDATA + DEL_TAG + LF;
	}
	
	/**
	 * Builds one text attachment and two file attachments, runs encode and prints the assembled
	 * body.
	 */
	public static void main(String[] args){
		KskyBContentsMaker kcm = new KskyBContentsMaker();
		ArrayList<KskyBAttach> attachList = new ArrayList<KskyBAttach>();
		KskyBAttach attach1 = new KskyBAttach();
		KskyBAttach attach2 = new KskyBAttach();
		KskyBAttach attach3 = new KskyBAttach();
		
		attach1.setContentType("TXT");
		attach1.setContentData("LMS String attach encod testLMS String attach encod testLMS String attach encod testLMS String attach encod testLMS String attach encod testLMS String attach encod testLMS String attach encod testLMS String attach encod testLMS String attach encod testLMS String attach encod testLMS String attach encod testLMS String attach encod test");
		attach1.setContentName("text.txt");
		attach1.setServiceDependent("ALL");
		attachList.add(attach1);
		
		attach2.setContentFileName("C:/eclipse_workspace/imgtest.jpg");
		attachList.add(attach2);
		
		attach3.setContentFileName("C:/eclipse_workspace/imgtest.bmp");
		attachList.add(attach3);
		
		kcm.encode(attachList, attach1.getContentData(), "subjectTest");
		
		String str = kcm.getEncodedBufferString();
		
		System.out.println(str);
	}

}
