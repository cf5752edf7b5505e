/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: persistent FIFO of fixed-size records (batch DB-update queue).
 *
 * Two files under dir:
 *   <name>.que  the records, appended one after the other
 *   <name>.idx  int recordSize, long read position, long end position (bytes in <name>.que)
 * Only [read, end) holds waiting records, so the queue survives a restart or a crash between two writes.
 * When everything is read the files are emptied; a large read part is moved out now and then.
 */
package yoyozo.queue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import yoyozo.template.InnerMsg;

public class FileQue extends InnerMsg {

	private static final long COMPACT_SIZE = 4L << 20; // 읽은 부분이 이 크기를 넘고 절반 이상이면 당긴다

	private final File mDir;
	private final String mName;
	private final int mRecordSize;

	private RandomAccessFile mData = null;
	private RandomAccessFile mIdx = null;
	private long mRead = 0;
	private long mEnd = 0;

	public FileQue(String dir, String name, int recordSize) {
		mDir = new File(dir);
		mName = name;
		mRecordSize = recordSize;
	}

	/** 디렉토리와 파일을 만들거나 연다. 지난 실행에서 남은 record 는 이어서 꺼낸다 */
	public synchronized boolean launch2FileSystem() {
		closeFiles();
		if (!mDir.isDirectory() && !mDir.mkdirs()) {
			setErrMsg("can't make queue dir=[{}]", mDir.getPath());
			return false;
		}
		File dataFile = new File(mDir, mName + ".que");
		File idxFile = new File(mDir, mName + ".idx");
		try {
			mData = new RandomAccessFile(dataFile, "rw");
			mIdx = new RandomAccessFile(idxFile, "rw");
			long len = mData.length();
			mRead = 0;
			mEnd = 0;
			if (mIdx.length() >= 20) {
				mIdx.seek(0);
				int size = mIdx.readInt();
				long read = mIdx.readLong();
				long end = Math.min(mIdx.readLong(), len);
				if (size != mRecordSize && end > read) {
					// record 크기가 바뀌었다: 남은 record 는 읽을 수 없으니 옆으로 치워 둔다
					closeFiles();
					String suffix = "." + System.currentTimeMillis() + ".bak";
					boolean moved = dataFile.renameTo(new File(mDir, dataFile.getName() + suffix))
							& idxFile.renameTo(new File(mDir, idxFile.getName() + suffix));
					setErrMsg("record size changed {} -> {}, old queue files moved aside ({})", size, mRecordSize,
							moved ? suffix : "move failed");
					return moved && launch2FileSystem();
				}
				if (size == mRecordSize && mRecordSize > 0 && read >= 0 && read <= end) {
					mRead = read - read % mRecordSize;
					mEnd = end - end % mRecordSize;
				}
			}
			if (mRead >= mEnd) {
				mRead = 0;
				mEnd = 0;
			}
			mData.setLength(mEnd); // 중간에 끊긴 쓰기는 버린다
			writeIdx();
			return true;
		} catch (IOException e) {
			setErrMsg("can't open queue file=[{}] err=[{}]", dataFile.getPath(), e);
			closeFiles();
			return false;
		}
	}

	/** record 하나(recordSize byte)를 뒤에 넣는다. 넣은 뒤의 개수, 오류면 -1 */
	public synchronized int push(byte[] record) {
		if (mData == null) {
			setErrMsg("queue=[{}] is not launched", mName);
			return -1;
		}
		if (mRecordSize <= 0) {
			setErrMsg("queue=[{}] has no record size (no schema)", mName);
			return -1;
		}
		if (record == null || record.length != mRecordSize) {
			setErrMsg("record length=[{}] is not {}", record == null ? "null" : "" + record.length, mRecordSize);
			return -1;
		}
		try {
			mData.seek(mEnd);
			mData.write(record);
			mEnd += mRecordSize;
			writeIdx();
			return count();
		} catch (IOException e) {
			setErrMsg("queue=[{}] write fail. err=[{}]", mName, e);
			return -1;
		}
	}

	/** 가장 오래된 record 를 buf 에 꺼낸다. &gt;0 꺼냄, 0 비었음, &lt;0 오류 */
	public synchronized int pop(byte[] buf) {
		if (mData == null) {
			setErrMsg("queue=[{}] is not launched", mName);
			return -1;
		}
		if (mRecordSize <= 0 || mRead >= mEnd) {
			return 0;
		}
		if (buf == null || buf.length < mRecordSize) {
			setErrMsg("buffer length=[{}] is less than {}", buf == null ? "null" : "" + buf.length, mRecordSize);
			return -1;
		}
		try {
			mData.seek(mRead);
			mData.readFully(buf, 0, mRecordSize);
			mRead += mRecordSize;
			if (mRead >= mEnd) {
				mRead = 0;
				mEnd = 0;
				writeIdx();
				mData.setLength(0);
			} else if (mRead >= COMPACT_SIZE && mRead * 2 >= mEnd) {
				compact();
			} else {
				writeIdx();
			}
			return mRecordSize;
		} catch (IOException e) {
			setErrMsg("queue=[{}] read fail. err=[{}]", mName, e);
			return -1;
		}
	}

	/** 기다리는 record 수 */
	public synchronized int count() {
		if (mRecordSize <= 0) {
			return 0;
		}
		return (int) ((mEnd - mRead) / mRecordSize);
	}

	/** 남은 record 를 파일 앞으로 당긴다 (남은 부분이 읽은 부분보다 작으니 겹치지 않는다) */
	private void compact() throws IOException {
		long remain = mEnd - mRead;
		byte[] chunk = new byte[Math.max(mRecordSize, 64 * 1024 / mRecordSize * mRecordSize)];
		for (long done = 0; done < remain;) {
			int n = (int) Math.min(chunk.length, remain - done);
			mData.seek(mRead + done);
			mData.readFully(chunk, 0, n);
			mData.seek(done);
			mData.write(chunk, 0, n);
			done += n;
		}
		mRead = 0;
		mEnd = remain;
		writeIdx();
		mData.setLength(mEnd);
	}

	private void writeIdx() throws IOException {
		mIdx.seek(0);
		mIdx.writeInt(mRecordSize);
		mIdx.writeLong(mRead);
		mIdx.writeLong(mEnd);
	}

	private void closeFiles() {
		try {
			if (mData != null) {
				mData.close();
			}
		} catch (IOException e) {
			// 닫기 실패는 무시
		}
		try {
			if (mIdx != null) {
				mIdx.close();
			}
		} catch (IOException e) {
			// 닫기 실패는 무시
		}
		mData = null;
		mIdx = null;
	}
}
