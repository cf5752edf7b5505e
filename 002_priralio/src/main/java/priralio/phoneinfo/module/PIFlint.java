package priralio.phoneinfo.module;

import java.lang.reflect.Constructor;
import java.util.Enumeration;

import priralio.common.conf.ConfigInfo;
import priralio.common.module.Flint;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;

public class PIFlint extends Flint {
	public PIFlint(int moduleType, int tableSeq) {
		super(moduleType, tableSeq);
	}

	/**
	 * load sender
	 * @param key session's key
	 * @return int n_res > 0 service starts, n_res == 0 other table, n_res < 0 service doesn't starts
	 */
	public int launchSRClient(String key) {
		SessionBean session = mHtSession.get(key);

		//연결된 계정의 아이디나 비밀번호가 없으면 실행하지 않는다.
		if(session.getId() == null || session.getNPwd() == null) return -1;

		//세션의 테이블 시퀀스가 현재 테이블 시퀀스와 다르면 구동하지 않는다.
		int table_seq = session.getTableSeq();
		if (table_seq != mTableSeq) return 0;
		SRClient sr_client = null;
		Object obj[] = {session, mModuleType};
		try {
			String extend_class = ConfigInfo.EXTEND_CLASS.get(mModuleName.toUpperCase() + "Sender".toUpperCase());
			if (extend_class != null) {
				Constructor constructor = getConstructor(extend_class);
				sr_client = (SRClient)constructor.newInstance(obj);
			} else {
				sr_client = new SRClient(session);
			}
			mStatexManager.put(StatexManager.SENDER + mTableSeq + "-" + session.getId() + "@", sr_client);
		} catch(Exception e) {
			mLogSys.error("[E-4001]can't load sender. err=[%s] session=[%s]",e,session);
			return -2;
		}
		return 1;
	}

	/**
	 * load sender
	 * @return int n_res > 0 service starts, n_res < 0 service doesn't starts
	 */
	public int launchSRClient() {
		int n_res = 0;
		Enumeration keys = mHtSession.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			n_res = launchSRClient(key);
			if(n_res < 0) break;
		}
		return n_res;
	}
}
