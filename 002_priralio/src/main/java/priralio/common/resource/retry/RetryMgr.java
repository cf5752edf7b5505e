package priralio.common.resource.retry;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 재전송 관리 (MMS)
 * 전송 실패로 재전송 대기에 들어간 메시지 키별 전송 횟수를 기억한다.
 * 한 모듈+테이블의 sender 들이 같이 쓴다 (ResourceManager.getRetryMgr).
 */
public class RetryMgr {
	// key -> {전송횟수, 마지막 등록 시각(ms)}
	Hashtable<String, long[]> mHt = new Hashtable<String, long[]>();

	/** ResourceManager 가 reflection 으로 만든다 */
	public RetryMgr() {
	}

	/**
	 * 재전송 대기에 넣는다. (횟수 +1)
	 * @param key : 메시지 키
	 */
	public synchronized void add(String key) {
		if(key == null)
			return;

		long[] v = mHt.get(key);
		if(v == null) {
			mHt.put(key, new long[] { 1, System.currentTimeMillis() });
		} else {
			v[0]++;
			v[1] = System.currentTimeMillis();
		}
	}

	/**
	 * 지금까지의 재전송 횟수 (없으면 0)
	 */
	public synchronized int getSendCount(String key) {
		if(key == null)
			return 0;

		long[] v = mHt.get(key);
		return v == null ? 0 : (int)v[0];
	}

	/** 최종 결과를 받은 키를 지운다 */
	public synchronized void delete(String key) {
		if(key == null)
			return;

		mHt.remove(key);
	}

	/**
	 * keep_millis 보다 오래 갱신되지 않은 키를 지운다.
	 * @return 지운 건수
	 */
	public synchronized int pruner(long keep_millis) {
		long now = System.currentTimeMillis();
		int remove_cnt = 0;

		for(Iterator<Map.Entry<String, long[]>> it = mHt.entrySet().iterator(); it.hasNext();) {
			if(now - it.next().getValue()[1] > keep_millis) {
				it.remove();
				remove_cnt++;
			}
		}
		return remove_cnt;
	}
}
