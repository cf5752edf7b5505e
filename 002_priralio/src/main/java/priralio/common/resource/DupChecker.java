/*
 * Tracks string keys with the time each was registered, and reports a key as present only while it
 * is younger than a fixed keep time. reg stamps a key with a 14-digit timestamp, containsKey
 * compares that stamp with the clock, and pruner drops expired entries, all through one shared
 * Hashtable. A keep time of zero or less makes reg do nothing, so containsKey then returns false.
 */
package priralio.common.resource;

import java.util.Enumeration;
import java.util.Hashtable;

import priralio.common.log.AgentLog;

import yoyozo.logx.LogPool;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * 중복체크..
 *
 */
public class DupChecker{
	/**
	 * Keep time in milliseconds, for example 5 seconds becomes 5000.
	 */
	long mKeepTime = 0;
	Hashtable<String, String> mHt = new Hashtable<String, String>();	
	/**
	 * Time of the last finished pruning pass; starting at 0 lets the first pruner call run.
	 */
	long mLastRunTime = 0;
	AgentLog mLogSys = new AgentLog(LogPool.getSysLogger()); // no-warning
	
	/**
	 * 생성자
	 * @param keep_seconds : 중복 대기 시간 (초) 
	 */
	public DupChecker(int keep_seconds) {
		mKeepTime = keep_seconds  * 1000;
	}
	
	/**
	 * 키 존재 여부를 판단한다. 
	 * @param key
	 * @return
	 */
	public boolean containsKey(String key) {
		String time14 = mHt.get(key);
		if(time14 == null)
			return false;
		
		// 등록 여부를 판단한다.
		if(System.currentTimeMillis() - Timex.toMillis14(time14) < mKeepTime) {
			return true;
		}
		
		return false;
	}

	/**
	 * DupChecker 에 등록 한다.
	 * @param key
	 */
	public void reg(String key) {
		if(mKeepTime <= 0)
			return;
		
		// Registering an existing key overwrites its stamp and restarts its window.
		mHt.put(key, Timex.toFormat14());
	}
	
	/** key clear */
	public int clear()
	{
		try {
			// Returns 0 when already empty, 1 after clearing, -1 on error.
			if(mHt.size() <= 0)
				return 0;
		
			mHt.clear();
			
			return 1;

		} catch(Exception ex) {
			mLogSys.error("[CR-4100]Dup key clear error=[%s]", ex.getMessage());
			return -1;
		}
	}

	/** key remove */
	public int remove(String key)
	{
		try {
			if(! mHt.containsKey(key)) {
				return 0;
			}
			
			mHt.remove(key);
			return 1;
		} catch(Exception ex) {
			mLogSys.error("[CR-4100]Dup key remove error=[%s]", ex.getMessage());
			return -1;			
		}
	}
	
	
	/**
	 * 지난 시간의 key 항목을 삭제 한다.
	 * @return
	 */
	public int pruner() {
		Enumeration<String> keys = null;
		String time = null;
		String key = null;
		long reg_time = 0;
		int remove_cnt = 0;
		
		if(System.currentTimeMillis() - mLastRunTime < mKeepTime) {
			return 0;
		}
		
		// Iterate over the keys in the Hashtable
		try {
			for (keys = mHt.keys(); keys.hasMoreElements();) {
				key = (String) keys.nextElement();
				time = (String) mHt.get(key);
				reg_time = Timex.toMillis14(time);
				
				// Strict comparison, so an entry aged exactly the keep time survives pruning
				// although containsKey already reports it absent.
				if(System.currentTimeMillis() - reg_time > mKeepTime) {
					mHt.remove(key);
					remove_cnt++;
				}
			}
			// Updated only after a full pass; after an exception the next call tries again.
			mLastRunTime = System.currentTimeMillis();
			return remove_cnt;
		} catch(Exception ex) {
			mLogSys.error("[CR-4100]pruner has err=[%s]", ex.getMessage());
			return -1;
		}
	}
	
	/** get garbage */
	public String getMessage(int n) {
		StringBuffer sb = new StringBuffer();
		
		// Builds 100 copies of the fixed letters followed by n.
		for(int i = 0; i < 100; i++) {
			sb.append(new StringBuilder("abcdefghijk").append(n).toString());
		}
		return sb.toString();
	}
	
	/**
	 * 테스트용 
	 * @param args
	 */
	public static void main(String[] args) {
		DupChecker checker = new DupChecker(5);
		
		int cnt = 0;
		
		// Runs twice, so the second pass sees the key registered in the first.
		while(cnt++ < 2) {
			String key = "";

			Util.llog(checker.containsKey(key));
			
			checker.reg(key);
			
			Util.llog(checker.containsKey(key));
			
		}
		
	}
	
}
