/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: at JVM exit asks a Statex to stop and waits for it.
 */
package yoyozo.template;

public class ShutdownHooker extends Thread {

	private final Statex mTarget;
	private final int mWaitSeconds;

	public ShutdownHooker(Statex target, int waitSeconds) {
		mTarget = target;
		mWaitSeconds = waitSeconds;
	}

	public void run() {
		if (mTarget.getStatus() == 888003) {
			return;
		}
		mTarget.setStatus(888002);
		long until = System.currentTimeMillis() + mWaitSeconds * 1000L;
		while (mTarget.getStatus() != 888003 && System.currentTimeMillis() < until) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
