package priralio.common.api.skn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import yoyozo.util.Filex;
import yoyozo.util.NetByte;

/**
 * Builds an SKN container in a reused 1 MiB buffer, then turns it into Base64 "IMAGE:" lines.
 */
public class SKNContentsMaker {
	
	private byte[] buffer = new byte[1024 * 1024];
	private String encodedBufferString = "";
	
	public String getEncodedBufferString() {
		return encodedBufferString;
	}

	/**
	 * Returns 0 and fills getEncodedBufferString on success, or -1 if a file size or read fails.
	 * The header is written last because it needs the final total size and count.
	 */
	public int encode(List<SKNAttach> attachList, String msg, String subject) {
		NetByte.clear(buffer);

		int feildSize = 0;

		int numberOfContents = 0;
		int totalSize = 0;

		// signature(10) + file length(10) + number of contents(1) + subject(100) + reserved(100)
		int contentsOffset = 10 + 10 + 1 + 100 + 100;

		// Each entry takes 3+100+3+100+10 = 216 bytes plus its data. For one 1000-byte image, the
		// total is 221 header + 216 + 1000 = 1437.
		for (int i = 0; i < attachList.size(); i++) {
			SKNAttach attach = attachList.get(i);

			// contentType
			feildSize = 3;

			// 미디어 구분자가 필요하여, 확장자를 구해서 다시 넣어줌
			attach.setContentType(SKNContentType.contentType(attach.getContentName()));
			
			NetByte.encodeString(attach.getContentType(), buffer, contentsOffset, feildSize);
			contentsOffset += feildSize;

			// contentName
			feildSize = 100;
			NetByte.encodeString(attach.getContentName(), buffer, contentsOffset, feildSize);
			contentsOffset += feildSize;

			// severDependent
			feildSize = 3;
			NetByte.encodeString(SKNAttach.AT_ALL, buffer, contentsOffset, feildSize);
			contentsOffset += feildSize;

			// reserved
			feildSize = 100;
			NetByte.encodeString("", buffer, contentsOffset, feildSize);
			contentsOffset += feildSize;

			int length = 0;
			// content length and data
			if (!SKNAttach.AT_TEXT.equals(attach.getContentType())) {
				length = (int) Filex.getSize (attach.getContentFileName());
				if (length < 0) { return -1; }
				
				feildSize = 10;
				NetByte.encodeString(length + "", buffer, contentsOffset, feildSize);
				contentsOffset += feildSize;

				FileInputStream fis = null;
				try {
					fis = new FileInputStream(new File(attach.getContentFileName()));
					// A file that would run past the 1 MiB buffer throws
					// IndexOutOfBoundsException, which gives -1.
					fis.read(buffer, contentsOffset, length);
					contentsOffset += length;
				} catch (IndexOutOfBoundsException ie) {
					return -1;
				} catch (Exception e) {
					return -1;
				} finally {
					try {
						if (fis != null)
							fis.close();
					} catch (Exception e) {
					}
				}
			} else {
				// The length is the count of bytes in the platform default charset, not the count
				// of characters.
				length = msg.getBytes().length;
				feildSize = 10;
				NetByte.encodeString(length + "", buffer, contentsOffset, feildSize);
				contentsOffset += feildSize;

				NetByte.encodeString(msg, buffer, contentsOffset, length);
				contentsOffset += length;
			}

			if (length < 0) {
				return -1;
			}

			numberOfContents++; // total number of contents of skm file.
		}
		
		// 헤더
		int offset = 0;

		// SKN file signature
		feildSize = 10;
		NetByte.encodeString("__SKN1.0__", buffer, offset, feildSize);
		offset += feildSize;

		totalSize = contentsOffset;

		// Total file size
		feildSize = 10;
		NetByte.encodeString(totalSize + "", buffer, offset, feildSize);
		offset += feildSize;

		// number of contents
		feildSize = 1;
		// The count field is one byte wide, so only a single digit fits.
		NetByte.encodeString(numberOfContents + "", buffer, offset, feildSize);
		offset += feildSize;

		// subject
		feildSize = 100;
		NetByte.encodeString(subject, buffer, offset, feildSize);
		offset += feildSize;

		// reserved
		feildSize = 100;
		NetByte.encodeString("", buffer, offset, feildSize);
		offset += feildSize;

		byte[] sendBytes = new byte[totalSize];
		System.arraycopy(buffer, 0, sendBytes, 0, totalSize);
		makeImageData(sendBytes); // 전송할 코드부분 클래스 내부에서 인코딩한다.
		
		return 0;
	}

	/**
	 * Splits the Base64 text into 256-character chunks, each written as "IMAGE:" + chunk + CRLF.
	 * For example, 600 characters give 256, 256 and 88, and exactly 512 gives two lines with no
	 * empty tail.
	 */
	private void makeImageData(byte [] sendBytes) {
		encodedBufferString = "";
		// Base64 문자열로 만들기
		byte [] encodeBytes = Base64.encodeBytesToBytes(sendBytes);
		int encodeBytsLength = encodeBytes.length;
		int limitSize = 256;
		
		//전체 길이가 256byte가 결국 넘는것.
		if(encodeBytsLength > limitSize) {
			int repeatCnt = encodeBytsLength / limitSize;
			int remainSize = encodeBytsLength % limitSize;
			
			String tmp = "";
			for (int i = 0; i < repeatCnt; i++) {
				tmp = new String(encodeBytes, limitSize * i, limitSize);
				encodedBufferString +=  "IMAGE:" + tmp + "\r\n"; // 부분부분 IMAGE:를 넣어줘야함.
			}			
			// 나머지 길이 처리
			if(remainSize > 0) {
				tmp = new String(encodeBytes, encodeBytsLength - remainSize, remainSize);
				encodedBufferString +=  "IMAGE:" + tmp + "\r\n"; // 부분부분 IMAGE:를 넣어줘야함.
			}
		}
		// 256byte 안에 떨어지면 통째로 한방에
		else {		
			encodedBufferString +=  "IMAGE:" + new String(encodeBytes) + "\r\n"; // 부분부분 IMAGE:를 넣어줘야함.
		}
	}
	
	//입력된 SKN 데이터를 IMAGE: header가 추가된 byte를 리턴
	//sknByte : SKN 데이터
	public void makeMMSImageData(byte[] sknByte) throws Exception {
		// IMAGE: header의 사이즈 정의
		int SPLIT_SIZE = 256;
		// Uses the same line format as makeImageData, but on bytes the caller passes in, and it
		// replaces any result left by encode.
		int readCount = 0;
		byte[] buffer = new byte[SPLIT_SIZE];

		// SKN Contents을 Base64 byte 배열로 변환
		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(Base64.encodeBytesToBytes(sknByte));
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

		byte[] out;
		try{
			while((readCount = byteInputStream.read(buffer)) != -1){
				byteOutputStream.write("IMAGE:".getBytes("KSC5601"));
				
				byteOutputStream.write(buffer, 0, readCount);
				
				//IMAGE:헤더와 문자열의 차이가 2byte가 난다. Base64때문이라면, IMAGE:헤더가 다붙은 256길이 전체까지의 문자열로 Base64인코딩해도 마찬가지인데..
				byteOutputStream.write("\r\n".getBytes("KSC5601"));				
			}
			
			out = byteOutputStream.toByteArray();
		}
		finally{
			if(byteInputStream != null) byteInputStream.close();
			if(byteOutputStream != null) byteOutputStream.close();
		}
		encodedBufferString = new String(out);
	}
}
