/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: the state loop of every agent thread.
 * 888006 preparation, 888001 abnormal, 888000 normal, 888002 stop requested, 888003 stopped.
 */
package yoyozo.template;

import yoyozo.logx.LogPool;

public class Statex extends InnerMsg implements Runnable {

	private volatile int mStatus = 888006;
	private volatile long mLastLoopTime = System.currentTimeMillis();
	private String mName = null;

	public void run() {
		startStatex();
	}

	/** status 가 888003 이 될 때까지 호출한 thread 에서 상태 루프를 돈다 */
	public void startStatex() {
		while (mStatus != 888003) {
			mLastLoopTime = System.currentTimeMillis();
			try {
				switch (mStatus) {
				case 888006:
					doPreparation();
					break;
				case 888001:
					doAbnormal();
					break;
				case 888000:
					doNormal();
					break;
				case 888002:
					doRequestStop();
					mStatus = 888003;
					break;
				default:
					Thread.sleep(100);
					break;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				mStatus = 888002;
			} catch (RuntimeException e) {
				LogPool.getSysLogger().error("statex[%s] status[%s] exception %s", getName(), toString(mStatus), e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					mStatus = 888002;
				}
			}
		}
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName == null ? getClass().getSimpleName() : mName;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public int getStatus() {
		return mStatus;
	}

	public long getLastLoopTime() {
		return mLastLoopTime;
	}

	public void doPreparation() {
		setStatus(888001);
	}

	public void doAbnormal() {
	}

	public void doNormal() {
	}

	public void doRequestStop() {
	}

	public static String toString(int status) {
		switch (status) {
		case 888000: return "NORMAL";
		case 888001: return "ABNORMAL";
		case 888002: return "REQUEST_STOP";
		case 888003: return "STOPPED";
		case 888006: return "PREPARATION";
		default: return String.valueOf(status);
		}
	}
}
