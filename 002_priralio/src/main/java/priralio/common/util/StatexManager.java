package priralio.common.util;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import priralio.common.log.AgentLog;

import yoyozo.logx.LogPool;
import yoyozo.template.Statex;

/**
 * 한 모듈(sms1, mms1 ...)의 작업 쓰레드(Statex) 목록과 기동/정지를 관리한다.
 * 키 = 구분 상수 + 테이블 번호 [+ "-" + 세션 아이디 + "@"]  예) Sender1-myid@, Collector1
 */
public class StatexManager {

	public static final String SENDER			= "Sender";
	public static final String RECEIVER			= "Receiver";
	public static final String CARER			= "Carer";
	public static final String COLLECTOR		= "Collector";
	public static final String DLVUPDATER		= "DlvUpdater";
	public static final String RPTUPDATER		= "RptUpdater";
	public static final String SESSION_MANAGER	= "SessionManager";
	public static final String SPAM_LOADER		= "SpamLoader";
	public static final String PCB_LOADER		= "PcbLoader";

	/** 정지 요청 후 888003 을 기다리는 최대 시간 (호출한 쪽이 다시 10초를 기다린다) */
	static final long STOP_WAIT_MILLIS = 5000;

	String mModuleName;

	Hashtable<String, Statex> mHtStatex = new Hashtable<String, Statex>();
	Hashtable<String, Thread> mHtThread = new Hashtable<String, Thread>();

	/** getStatexs(prefix) 로 넘겨준 목록. put/remove 때 같이 고쳐서 받은 쪽(Collector, DlvUpdater)이 늘 최신을 본다 */
	Hashtable<String, Hashtable<String, Statex>> mHtViews = new Hashtable<String, Hashtable<String, Statex>>();

	/** 관리자가 정지시킨 키 : checkStatex 에서 모듈 이상으로 보지 않는다 */
	HashSet<String> mStopRequested = new HashSet<String>();

	AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());

	public StatexManager(String module_name) {
		mModuleName = module_name;
	}

	/** 등록하고 쓰레드를 기동한다. 같은 키로 살아 있는 것이 있으면 정지를 요청하고 바꾼다 */
	public synchronized void put(String key, Statex statex) {
		if (key == null || statex == null) {
			return;
		}

		Statex old = mHtStatex.get(key);
		if (old != null && old.getStatus() != 888003) {
			mLogSys.warn("[%s] statex=[%s] is replaced. old one is requested to stop.", mModuleName, key);
			old.setStatus(888002);
		}

		mStopRequested.remove(key);
		mHtStatex.put(key, statex);
		for (Map.Entry<String, Hashtable<String, Statex>> e : mHtViews.entrySet()) {
			if (key.startsWith(e.getKey())) {
				e.getValue().put(key, statex);
			}
		}

		Thread th = new Thread(statex, mModuleName + "-" + key);
		mHtThread.put(key, th);
		try {
			th.start();
		} catch (RuntimeException | Error e) {
			mLogSys.error("[CM-4001]can't start thread. K=[%s] err=[%s]", key, e);
			remove(key);
			return;
		}
		mLogSys.info("[%s] statex=[%s] starts.", mModuleName, key);
	}

	/** 등록된 전체 (키 → Statex) */
	public Hashtable<String, Statex> getStatex() {
		return mHtStatex;
	}

	/**
	 * 키와 똑같이 등록된 것이 있으면 그 Statex 를,
	 * 없으면 키로 시작하는 것들의 Hashtable(키 → Statex) 을 돌려준다. 비어 있을 수 있으나 null 은 아니다.
	 */
	public synchronized Object getStatexs(String key) {
		Statex statex = mHtStatex.get(key);
		if (statex != null) {
			return statex;
		}

		Hashtable<String, Statex> view = mHtViews.get(key);
		if (view == null) {
			view = new Hashtable<String, Statex>();
			for (Map.Entry<String, Statex> e : mHtStatex.entrySet()) {
				if (e.getKey().startsWith(key)) {
					view.put(e.getKey(), e.getValue());
				}
			}
			mHtViews.put(key, view);
		}
		return view;
	}

	/** 목록에서 뺀다 (쓰레드는 건드리지 않는다) */
	public synchronized void remove(String key) {
		if (key == null) {
			return;
		}
		mHtStatex.remove(key);
		mHtThread.remove(key);
		mStopRequested.remove(key);
		for (Hashtable<String, Statex> view : mHtViews.values()) {
			view.remove(key);
		}
	}

	/** 전체 정지 요청 후 모두 멈출 때까지 (최대 STOP_WAIT_MILLIS) 기다린다 */
	public void stopStatex() {
		String[] keys;
		synchronized (this) {
			keys = mHtStatex.keySet().toArray(new String[0]);
			for (String key : keys) {
				requestStop(key);
			}
		}
		waitStop(keys);
	}

	/** 한 개 정지 요청 후 멈출 때까지 (최대 STOP_WAIT_MILLIS) 기다린다 */
	public void stopStatex(String key) {
		synchronized (this) {
			if (!mHtStatex.containsKey(key)) {
				return;
			}
			requestStop(key);
		}
		waitStop(new String[] { key });
	}

	void requestStop(String key) {
		Statex statex = mHtStatex.get(key);
		mStopRequested.add(key);
		if (statex.getStatus() != 888003) {
			statex.setStatus(888002);
			mLogSys.info("[%s] statex=[%s] is requested to stop.", mModuleName, key);
		}
	}

	void waitStop(String[] keys) {
		long until = System.currentTimeMillis() + STOP_WAIT_MILLIS;
		while (true) {
			String running = null;
			for (String key : keys) {
				if (isRunning(key)) {
					running = key;
					break;
				}
			}
			if (running == null) {
				return;
			}
			if (System.currentTimeMillis() > until) {
				mLogSys.warn("[%s] statex=[%s] doesn't stop yet.", mModuleName, running);
				return;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** 상태가 888003 이 아니고 쓰레드가 살아 있으면 true */
	boolean isRunning(String key) {
		Statex statex = mHtStatex.get(key);
		if (statex == null || statex.getStatus() == 888003) {
			return false;
		}
		Thread th = mHtThread.get(key);
		return th != null && th.isAlive();
	}

	/**
	 * 등록된 쓰레드를 점검한다.
	 * 관리자가 정지시키지 않았는데 멈췄거나(888002/888003) 쓰레드가 죽은 것이 있으면 음수(모듈 정지),
	 * 아니면 살아 있는 개수.
	 */
	public synchronized int checkStatex() {
		int alive = 0;
		Enumeration<String> keys = mHtStatex.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (mStopRequested.contains(key)) {
				continue;
			}
			Statex statex = mHtStatex.get(key);
			int status = statex.getStatus();
			Thread th = mHtThread.get(key);

			if (status == 888002 || status == 888003) {
				mLogSys.error("[CM-4003][%s] statex=[%s] is stopped. status=[%s]", mModuleName, key, Statex.toString(status));
				return -1;
			}
			if (th != null && !th.isAlive()) {
				mLogSys.error("[CM-4003][%s] statex=[%s] thread is dead. status=[%s]", mModuleName, key, Statex.toString(status));
				return -2;
			}
			alive++;
		}
		return alive;
	}
}
