/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: a stand-alone file logger (used by the simulators).
 * Messages use the shared formatter (Util.format: "{}", "%s"). Never throws.
 */
package yoyozo.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import yoyozo.util.Timex;
import yoyozo.util.Util;

public class Logx {

	private final String mDir;
	private final String mFileName;
	private final String mTimePattern;
	private volatile boolean mDivideDay = false;
	private volatile boolean mConsole = false;

	private Writer mWriter = null;
	private String mOpenFile = null;

	/** timePrefixPattern: 줄 앞에 붙일 시각 형식, 예 "[HH:mm:ss:SSS]" */
	public Logx(String dir, String fileName, String timePrefixPattern) {
		mDir = (dir == null || dir.length() == 0) ? "." : dir;
		mFileName = fileName == null ? "logx.log" : fileName;
		mTimePattern = timePrefixPattern;
	}

	/** true 이면 날마다 파일을 나눈다: name.log -> name_yyyyMMdd.log */
	public void setDivideDayYN(boolean yn) {
		mDivideDay = yn;
	}

	/** "CONSOLE" 이 들어 있으면 표준출력에도 쓴다 */
	public void level(String level) {
		mConsole = level != null && level.toUpperCase().contains("CONSOLE");
	}

	public void info(String fmt, Object... args) {
		write("INFO", fmt, args);
	}

	public void warn(String fmt, Object... args) {
		write("WARN", fmt, args);
	}

	public void error(String fmt, Object... args) {
		write("ERROR", fmt, args);
	}

	private void write(String lv, String fmt, Object[] args) {
		String line = Timex.toFormat(mTimePattern) + " [" + lv + "] " + Util.format(fmt, args);
		if (mConsole) {
			System.out.println(line);
		}
		synchronized (this) {
			String file = fileName();
			try {
				if (mWriter == null || !file.equals(mOpenFile)) {
					close();
					File dir = new File(mDir);
					if (!dir.isDirectory()) {
						dir.mkdirs();
					}
					mWriter = new OutputStreamWriter(new FileOutputStream(new File(dir, file), true));
					mOpenFile = file;
				}
				mWriter.write(line);
				mWriter.write(System.lineSeparator());
				mWriter.flush();
			} catch (IOException | RuntimeException e) {
				close();
			}
		}
	}

	private String fileName() {
		if (!mDivideDay) {
			return mFileName;
		}
		String day = Timex.toFormat("yyyyMMdd");
		int dot = mFileName.lastIndexOf('.');
		if (dot <= 0) {
			return mFileName + "_" + day;
		}
		return mFileName.substring(0, dot) + "_" + day + mFileName.substring(dot);
	}

	private void close() {
		if (mWriter != null) {
			try {
				mWriter.close();
			} catch (IOException ignore) {
			}
		}
		mWriter = null;
		mOpenFile = null;
	}
}
