/*
 * Starts the MMS service. main reads the -Dconfig and -Dprocess_id system properties, loads
 * configuration, sets up logging and the MyBatis pool, then starts one MMSMain thread per MMS
 * table, each with its own shutdown hook. Each instance builds an MMSFlint in doAbnormal, waits
 * for the spam and PCB loaders of its table to finish, and launches updaters, senders, receivers,
 * collector and carer as the configuration allows. doNormal then polls the flint's StatexManager
 * every 3 seconds, and shutdown stops every registered module through the same manager.
 */
package priralio.mms.main;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.AgentLog;
import priralio.common.module.PcbLoader;
import priralio.common.module.SpamLoader;
import priralio.common.util.StatexManager;
import priralio.main.XMain;
import priralio.mms.module.MMSFlint;

import yoyozo.config.xml.Config;
import yoyozo.logx.LogPool;
import yoyozo.mybatis.MybatisDBPool;
import yoyozo.template.ShutdownHooker;
import yoyozo.template.Statex;
import yoyozo.util.Debug;
import yoyozo.util.Util;

/**
 * MMSMain.java
 * 
 * MMS 서비스 프로세스의 main class.
 *
 */
public class MMSMain extends Statex implements Runnable {

	/**
	 * Module type passed to MMSFlint and from there to every sender, receiver and carer it
	 * creates.
	 */
	final int mModuleType = 1;
	int mTableSeq = 1;
	public MMSFlint mFlint = null;
	AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());

	/**
	 * table_seq separates the instances started by main, so table 2 gives the name "MMSMain2" and
	 * its own set of modules.
	 */
	public MMSMain(int table_seq) {
		mTableSeq = table_seq;
		setName(MMSMain.class.getSimpleName() + mTableSeq);
		// Starting status 888001 stays in place if doAbnormal returns early; only the full launch
		// path writes 888000.
		setStatus(888001);
	}

	@Override
	public void doAbnormal() {
		mLogSys.info("MMS Service=[%s] starts.", getName());

		mFlint = new MMSFlint(mModuleType, mTableSeq);
		mLogSys.info("application info is [%s]", ConfigInfo.APP_INFO);
		
		if (ConfigInfo.IS_MMS_SPAM_FILTER) {
			// The loader is looked up by SPAM_LOADER joined with the table number, and the loop
			// polls it every 5 seconds until it reports it is no longer running.
			SpamLoader sLoader = (SpamLoader) mFlint.mStatexManager.getStatexs(StatexManager.SPAM_LOADER+mTableSeq);
			while(true) {
				if ( sLoader.isRunning()) {
					mLogSys.info("MMS Spam Loader is Running, wait 5 seconds");
					Util.sleep(5000);
				} else {
					break;
				}				
			}					
		}					
		
		if (ConfigInfo.IS_MMS_PCB_FILTER) {
			PcbLoader pLoader = (PcbLoader) mFlint.mStatexManager.getStatexs(StatexManager.PCB_LOADER+mTableSeq);
			while(true) {
				if ( pLoader.isRunning()) {
					mLogSys.info("MMS Pcb Loader is Running, wait 5 seconds");
					Util.sleep(5000);
				} else {
					break;
				}				
			}					
		}			

		// DlvUpdater & RptUpdater는 다른 DB Logic들보다 먼저 생성함
		if(ConfigInfo.IS_MMS_DBUPDATE_BATCH) {
			mFlint.launchDlvUpdater();
			mFlint.launchRptUpdater();
		}
		
		// Sender도 같이 사용하는 경우라면 아래와 같이 체크한다.
		if ( ConfigInfo.IS_AGENT_USE_MMS == true) {
			// Sender 및 Receiver 프로세서를 생성
			
			// Sender 생성중에 에러가 발생한다면 프로세스를 종료한다.
			if (mFlint.launchSender() < 0) {
				// Returning here leaves the status at the constructor's 888001.
				return;
			}

			// Receiver 생성중에 에러가 발생한다면 프로세스를 종료한다.
			if (mFlint.launchReceiver() < 0) {
				return;
			}
			
			// Collector and Carer are launched only when the sender side is in use; a
			// receiver-only setup gets neither.
			mFlint.launchCollector();
			mFlint.launchCarer();

		} else {
			// Sender를 사용하지 않는다고 해도 Receiver Call를 수신하기위해서 Receiver는 생성해야 한다.
			// MMSRECEIVER 또는 MMSMO 둘중에 하나가 존재한다면 Receiver 생성하는것으로
			
			if ( ConfigInfo.IS_AGENT_USE_MMS_RECEIVER || ConfigInfo.IS_AGENT_USE_MMSMO) {
				// Receiver 생성중에 에러가 발생한다면 프로세스를 종료한다.
				if (mFlint.launchReceiver() < 0) {
					return;
				}
				
			}
		}
		
		setStatus(888000);
		return;
	}

	@Override
	public void doNormal() {

		// Sets the poll interval for checking the modules.
		Util.sleep(3000);
		
		// A negative check sets 888002, the same code shutdown writes first.
		if (mFlint.mStatexManager.checkStatex() < 0) {
			mLogSys.info("mms check statex false......");
			setStatus(888002);
		}

	}

	@Override
	public void doRequestStop() {
		// shutdown runs before the final 888003 is set, so the modules are stopped and the 10
		// second wait has passed by then.
		shutdown();

		setStatus(888003);

	}

	public void shutdown() {
		setStatus(888002);
		mLogSys.info("starting shutdown.......");
		mFlint.mStatexManager.stopStatex();

		// 각 프로세서의 Shutdownhook 에서 종료시까지 유휴시간을 두어야 함
		Util.sleep(10000);

		mLogSys.info("[%s] mms service is stop.", getName());
	}

	// ////////////////////////////////////////////////////////////
	public static void main(String[] args) {
		try {
			String config_file = null;
			String process_id = null;

			config_file = System.getProperty("config");
			process_id = System.getProperty("process_id");
			// Both properties are required; without either one, main prints usage and exits
			// without starting anything.
			if (config_file == null || process_id == null) {
				Util.llog("Usage : java  -Dprocess_id=name -Dconfig=config_file "
						+ XMain.class.getName());
				return;
			}

			// ---설정 저장하기
			if (ConfigInfo.initialize(config_file, process_id) < 0)
				return;

			// ---일반설정 읽기
			if (Config.addConfig(config_file) < 0)
				return;
			// Order matters: initialize stores the file and process id, addConfig loads the file,
			// and reload fills the ConfigInfo fields that later steps read. Each failure returns
			// without a message here.
			if (ConfigInfo.reload() == false)
				return;

			// ---로그 설정
			LogPool.pathRoot(ConfigInfo.LOG_SET_PATH);
			LogPool.level(ConfigInfo.LOG_SET_LEVEL);
			LogPool.setMode(LogPool.MODE_SIMPLE);
			LogPool.sysPrefix("sys");
			LogPool.getSysLogger().levelRedirection(
					ConfigInfo.LOG_SET_REDIRECTION);
			// Logging is set up before writeLog so that the configuration dump goes to the
			// configured sys log.
			ConfigInfo.setLog(LogPool.getSysLogger());
			ConfigInfo.writeLog();

			// /////////////////////////////////////////////////////////////
			// DB CONNECT
			// /////////////////////////////////////////////////////////////
			int n_res = MybatisDBPool.addDataSourceInfo(	ConfigInfo.DB_DRIVER,
					ConfigInfo.DB_URL,
					ConfigInfo.DB_USER,
					ConfigInfo.DB_PASS,
					ConfigInfo.DB_MAX_ACTIVE,
					ConfigInfo.DB_MAX_IDLE,
					ConfigInfo.DB_VALIDATION_QUERY,
					"/priralio/repository/mybatis.xml",
					false);
			// Without a datasource, no table threads are started.
			if (n_res < 0) {
				Debug.log("can't create datasource. err=[%s]", MybatisDBPool
						.getLastErrorMessage());
				return;
			}
			
			// agent.jar에서 sender, receiver 둘다 사용할 경우와 sender 미사용, receiver 또는 mo 둘중 하나만 사용할 경우로 나뉘어네이징 된다.
			if (ConfigInfo.IS_AGENT_USE_MMS || ConfigInfo.IS_AGENT_USE_MMS_RECEIVER || ConfigInfo.IS_AGENT_USE_MMSMO) {
				// For example, HOME_DIR "/opt/agent", SCHEMA_TYPE "std" and vendor name "Oracle"
				// give "/opt/agent/conf/mms/std/sql-mms-oracle-mybatis.xml".
				String mapper_file = ConfigInfo.HOME_DIR + "/conf/mms/" + ConfigInfo.SCHEMA_TYPE + "/sql-mms-" + ConfigInfo.DB_VENDOR_NAME.toLowerCase() + "-mybatis.xml";
				
				if (MybatisDBPool.addMappers(mapper_file) < 0) {
					Debug.log("can't find mapper file=[%s]", mapper_file);
					return;
				}
			}
			
			// Tables are numbered from 1 to MMS_TABLE_COUNT inclusive; a count of zero or less
			// starts no thread.
			for (int i = 1; i <= ConfigInfo.MMS_TABLE_COUNT; i++) {
				MMSMain main = new MMSMain(i);
				
				// ---shutdownhook 붙이기
				Runtime.getRuntime()
						.addShutdownHook(new ShutdownHooker(main, 20));
				new Thread(main).start();
			}

		} catch (Exception e) {
			// An exception here stops the loop, so tables after the failing one get no thread.
			e.printStackTrace();
		}
	}
}
