package priralio.mms.api.element;

import java.io.File;

// MMS 첨부 하나: 파일(RT_FILENAME) 또는 메모리 스트림(RT_STREAM)
public class Attach {
	public static final int RT_UNDEFINED = -1;
	public static final int RT_FILENAME = 10;
	public static final int RT_STREAM = 11;

	// Attach의 파일명을 사용할것인지 스트림을 사용할 것인지 (RT_*)
	int referType = RT_UNDEFINED;
	String attachType = null;		// LGU 컨텐츠 타입 (1자리, "T","H" ...)
	String attachName = "";			// 패킷에 실리는 이름 (20 byte 이하)
	String attachFileName = null;
	int attachSize = 0;
	byte[] attachStream = null;
	int startPos = 0;				// 수신 버퍼에서 첨부 데이터의 시작 위치

	public Attach() {
	}

	public String getAttachType() {
		return attachType;
	}
	public void setAttachType(String attachType) {
		this.attachType = attachType;
	}
	public String getAttachName() {
		return attachName;
	}
	public void setAttachName(String attachName) {
		this.attachName = attachName;
	}
	public String getAttachFileName() {
		return attachFileName;
	}
	// 파일 경로를 주면 이름(경로 제외)과 크기도 정해진다
	public void setAttachFileName(String attachFileName) {
		this.attachFileName = attachFileName;
		this.referType = RT_FILENAME;
		File f = new File(attachFileName);
		setAttachName(f.getName());
		this.attachSize = (int)f.length();
	}
	public int getAttachSize() {
		return attachSize;
	}
	public void setAttachSize(int attachSize) {
		this.attachSize = attachSize;
	}
	public byte[] getAttachStream() {
		return attachStream;
	}
	public void setAttachStream(byte[] attachStream) {
		this.attachStream = attachStream;
		this.referType = RT_STREAM;
		this.attachSize = attachStream == null ? 0 : attachStream.length;
	}
	public int getReferType() {
		return referType;
	}
	public int getStartPos() {
		return startPos;
	}
	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	@Override
	public String toString() {
		return "attach [type=" + attachType + ", name=" + attachName + ", file=" + attachFileName + ", size=" + attachSize + ", referType=" + referType + "]";
	}
}
