/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: the static registry of loggers.
 * Files: <root>/<name>_yyyyMMdd.log, the sys logger uses the sys prefix ("sys").
 * Path and level are read at write time, so loggers made before the configuration follow it.
 * Before pathRoot() is set, lines go to stdout.
 */
package yoyozo.logx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;

import yoyozo.util.Timex;

public class LogPool {

	public static final int MODE_SIMPLE = 1;
	static final int MODE_NORMAL = 0;

	// level bits: 하위 4비트 = 최소 레벨, CONSOLE = 표준출력에도
	static final int DEBUG = 0;
	static final int INFO = 1;
	static final int WARN = 2;
	static final int ERROR = 3;
	static final int OFF = 4;
	static final int CONSOLE = 0x10;

	private static volatile String sRoot = null;
	private static volatile int sLevel = INFO;
	private static volatile int sMode = MODE_NORMAL;
	private static volatile String sSysName = "sys";

	private static final Log sSys = new Log(null);
	private static final HashMap<String, Log> sLoggers = new HashMap<String, Log>();

	// 열린 파일들 (날짜가 바뀌면 모두 닫는다)
	private static final HashMap<String, Writer> sFiles = new HashMap<String, Writer>();
	private static String sFilesDay = "";

	/** 시스템 로거. 설정 전에도 null 이 아니다 */
	public static Log getSysLogger() {
		return sSys;
	}

	/** 이름별로 하나씩 만들어 둔다 */
	public static Log getLogger(String name) {
		if (name == null) {
			return sSys;
		}
		synchronized (sLoggers) {
			Log log = sLoggers.get(name);
			if (log == null) {
				log = new Log(name);
				sLoggers.put(name, log);
			}
			return log;
		}
	}

	public static void pathRoot(String dir) {
		sRoot = (dir == null || dir.length() == 0) ? null : dir;
	}

	/** "INFO"(기본), "DEBUG", "WARN", "ERROR", "CONSOLE" (조합 가능: "INFO|CONSOLE") */
	public static void level(String level) {
		int v = parseLevel(level);
		if (v >= 0) {
			sLevel = v;
		}
	}

	public static void setMode(int mode) {
		sMode = mode;
	}

	/** 시스템 로그 파일 이름의 앞부분 */
	public static void sysPrefix(String prefix) {
		if (prefix != null && prefix.length() > 0) {
			sSysName = prefix;
		}
	}

	/** 시스템 로거의 이름 (파일 이름에 쓰인다) */
	public static void setSysLogId(String id) {
		sysPrefix(id);
	}

	/** 열린 파일을 닫고 로거별 설정(level/path/filename/redirection)을 지운다. 전역 설정은 그대로 */
	public static void clear() {
		synchronized (sLoggers) {
			for (Log log : sLoggers.values()) {
				log.reset();
			}
		}
		sSys.reset();
		synchronized (sFiles) {
			closeAll();
		}
	}

	// ---- 내부 ----

	static String root() {
		return sRoot;
	}

	static int globalLevel() {
		return sLevel;
	}

	static int mode() {
		return sMode;
	}

	static String sysName() {
		return sSysName;
	}

	static boolean isSys(Log log) {
		return log == sSys;
	}

	/** 레벨 문자열 -> bits. 알 수 없으면 -1 */
	static int parseLevel(String s) {
		if (s == null) {
			return -1;
		}
		int min = -1;
		boolean console = false;
		for (String t : s.toUpperCase().split("[^A-Z]+")) {
			if (t.equals("DEBUG")) {
				min = DEBUG;
			} else if (t.equals("INFO")) {
				min = min < 0 ? INFO : Math.min(min, INFO);
			} else if (t.equals("WARN") || t.equals("WARNING")) {
				min = min < 0 ? WARN : Math.min(min, WARN);
			} else if (t.equals("ERROR")) {
				min = min < 0 ? ERROR : Math.min(min, ERROR);
			} else if (t.equals("OFF") || t.equals("NONE")) {
				min = OFF;
			} else if (t.equals("CONSOLE")) {
				console = true;
			}
		}
		if (min < 0 && !console) {
			return -1;
		}
		if (min < 0) {
			min = DEBUG; // "CONSOLE" 만 주면 (시뮬레이터, 테스트) 모두 보여 준다
		}
		return min | (console ? CONSOLE : 0);
	}

	static String today() {
		return Timex.toFormat("yyyyMMdd");
	}

	/** 한 줄 쓰기. file 이 null 이면 표준출력 */
	static void write(String file, String line, boolean console) {
		if (console || file == null) {
			System.out.println(line);
		}
		if (file == null) {
			return;
		}
		synchronized (sFiles) {
			String day = today();
			if (!day.equals(sFilesDay)) {
				closeAll();
				sFilesDay = day;
			}
			Writer w = sFiles.get(file);
			try {
				if (w == null) {
					File f = new File(file);
					File dir = f.getAbsoluteFile().getParentFile();
					if (dir != null && !dir.isDirectory()) {
						dir.mkdirs();
					}
					w = new OutputStreamWriter(new FileOutputStream(f, true));
					sFiles.put(file, w);
				}
				w.write(line);
				w.write(System.lineSeparator());
				w.flush();
			} catch (IOException e) {
				sFiles.remove(file);
				if (w != null) {
					try {
						w.close();
					} catch (IOException ignore) {
					}
				}
				if (!console) {
					System.out.println(line);
				}
			}
		}
	}

	private static void closeAll() {
		for (Iterator<Writer> it = sFiles.values().iterator(); it.hasNext();) {
			try {
				it.next().close();
			} catch (IOException ignore) {
			}
			it.remove();
		}
	}
}
