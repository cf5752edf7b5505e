/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: one logger of LogPool.
 * Messages use the shared formatter (Util.format: "{}", "%s", other %x). Never throws.
 */
package yoyozo.logx;

import yoyozo.util.Timex;
import yoyozo.util.Util;

public class Log {

	private static final String[] NAMES = { "DEBUG", "INFO ", "WARN ", "ERROR" };

	private final String mName; // null = 시스템 로거
	private volatile int mLevel = -1; // -1 = LogPool 의 전역 레벨
	private volatile String mPath = null;
	private volatile String mFilename = null;
	private volatile int mHintDepth = 0;
	private volatile int mRedirect = -1; // 시스템 로거: 이 레벨 이상은 다른 로거의 줄도 복사

	Log(String name) {
		mName = name;
	}

	public void info(String fmt, Object... args) {
		write(LogPool.INFO, fmt, args);
	}

	public void warn(String fmt, Object... args) {
		write(LogPool.WARN, fmt, args);
	}

	public void error(String fmt, Object... args) {
		write(LogPool.ERROR, fmt, args);
	}

	public void debug(String fmt, Object... args) {
		write(LogPool.DEBUG, fmt, args);
	}

	/**
	 * 호출 위치(class:line)를 줄에 붙인다. 깊이는 Thread.getStackTrace() 기준:
	 * 4 = info() 를 부른 곳, 5 = 그곳을 부른 곳 (AgentLog 처럼 한 번 감싼 경우). 0 이하 = 붙이지 않음
	 */
	public void setHintDepth(int depth) {
		mHintDepth = depth;
	}

	/** (시스템 로거에서) 이 레벨 이상은 모든 로거의 줄을 시스템 로그에도 남긴다. "NONE"/"OFF" 로 끈다 */
	public void levelRedirection(String level) {
		int v = LogPool.parseLevel(level);
		mRedirect = v < 0 ? -1 : (v & 0x0F);
	}

	/** 이 로거만의 레벨 ("CONSOLE" 이면 표준출력에도) */
	public void level(String level) {
		mLevel = LogPool.parseLevel(level);
	}

	/** 이 로거만의 디렉터리 */
	public void setPath(String dir) {
		mPath = (dir == null || dir.length() == 0) ? null : dir;
	}

	/** 이 로거만의 파일 이름 (날짜를 붙이지 않는다) */
	public void setFilename(String name) {
		mFilename = (name == null || name.length() == 0) ? null : name;
	}

	void reset() {
		mLevel = -1;
		mPath = null;
		mFilename = null;
		mRedirect = -1;
	}

	// info() 등에서 바로 불러야 한다 (hint 의 stack 깊이)
	private void write(int lv, String fmt, Object[] args) {
		try {
			int bits = mLevel >= 0 ? mLevel : LogPool.globalLevel();
			if (lv < (bits & 0x0F)) {
				return;
			}
			String hint = mHintDepth > 0 ? hint(mHintDepth) : null;
			String text = Util.format(fmt, args);
			boolean console = (bits & LogPool.CONSOLE) != 0;
			LogPool.write(file(), line(lv, hint, text, null), console);

			// 다른 로거의 줄을 시스템 로그로 복사
			if (!LogPool.isSys(this)) {
				Log sys = LogPool.getSysLogger();
				int r = sys.mRedirect;
				if (r >= 0 && lv >= r) {
					String f = sys.file();
					if (f != null) {
						LogPool.write(f, line(lv, hint, text, mName), false);
					}
				}
			}
		} catch (RuntimeException e) {
			// 로그 때문에 업무가 멈추면 안 된다
		}
	}

	private String hint(int depth) {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		int last = -1;
		for (int i = 0; i < st.length; i++) {
			if (Log.class.getName().equals(st[i].getClassName())) {
				last = i; // info()/warn() 프레임
			}
		}
		int idx = last + Math.max(1, depth - 3);
		if (last < 0 || idx >= st.length) {
			return null;
		}
		String cls = st[idx].getClassName();
		cls = cls.substring(cls.lastIndexOf('.') + 1);
		return cls + ":" + st[idx].getLineNumber();
	}

	private String line(int lv, String hint, String text, String from) {
		StringBuilder sb = new StringBuilder(text.length() + 64);
		if (LogPool.mode() == LogPool.MODE_SIMPLE) {
			sb.append(Timex.toFormat("HH:mm:ss.SSS"));
		} else {
			sb.append(Timex.toFormat("yyyy-MM-dd HH:mm:ss.SSS"));
		}
		sb.append(" [").append(NAMES[lv]).append("]");
		if (LogPool.mode() != LogPool.MODE_SIMPLE) {
			sb.append(" [").append(Thread.currentThread().getName()).append("]");
		}
		if (from != null) {
			sb.append(" <").append(from).append(">");
		}
		if (hint != null) {
			sb.append(" (").append(hint).append(")");
		}
		return sb.append(' ').append(text).toString();
	}

	/** 지금 쓸 파일. 디렉터리가 정해지지 않았으면 null (표준출력) */
	String file() {
		String dir = mPath != null ? mPath : LogPool.root();
		if (dir == null) {
			return null;
		}
		if (mFilename != null) {
			return dir + "/" + mFilename;
		}
		String stem = mName == null ? LogPool.sysName() : mName;
		return dir + "/" + stem + "_" + LogPool.today() + ".log";
	}
}
