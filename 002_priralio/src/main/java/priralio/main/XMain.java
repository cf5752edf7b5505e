/*
 * Boots and supervises a messaging agent process. main reads system properties, loads
 * configuration, sets up logging, registers a MyBatis data source and its mapper files, then
 * builds an XMain, adds a shutdown hook and calls start. start retries setup until it passes,
 * creates an alive file, and launches either a watchdog or the worker threads. It then polls every
 * three seconds until the alive file disappears or a child reports status 888003. The worker
 * lists, jsMain and aiMain are shared state: startThread fills them, stopThread clears them, and
 * restartThread cycles them while isAgentRestarting keeps aiMain alive.
 */
package priralio.main;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import priralio.agentinfo.main.AIMain;
import priralio.common.conf.ConfigFromDB;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;
import priralio.common.resource.ResourceManager;
import priralio.common.util.AgentOperator;
import priralio.js.main.JSMain;
import priralio.mms.main.MMSMain;
import priralio.monitor.WatchDog;
import priralio.phoneinfo.main.PIMain;
import priralio.sms.main.SMSMain;

import yoyozo.config.xml.Config;
import yoyozo.logx.LogPool;
import yoyozo.mybatis.MybatisDBPool;
import yoyozo.template.ShutdownHooker;
import yoyozo.template.Statex;
import yoyozo.util.Filex;
import yoyozo.util.Util;

/**
 * getStatus and setStatus come from Statex; start keeps polling only while this object's status
 * equals 888000, the value the constructor sets.
 */
public class XMain extends Statex {

	/**
	 * Divisor that turns byte counts into whole megabytes, e.g. 268,435,456 bytes / 1,048,576 =
	 * 256.
	 */
	final int ONE_MEGA = 1024 * 1024;
	/**
	 * Starting at 0 makes the first printMemStatus call log, because the current time minus 0 is
	 * far beyond 30 minutes.
	 */
	long memStatusPrintTime = 0;
	
	long lastTodoTime = System.currentTimeMillis();

	/**
	 * Holds one entry per table index, added in startThread; isRunningThread treats these lists
	 * being non-empty as threads running.
	 */
	ArrayList<Statex> smsMain = new ArrayList<Statex>();
	ArrayList<Statex> mmsMain = new ArrayList<Statex>();
	ArrayList<Statex> piMain = new ArrayList<Statex>();
	JSMain jsMain = null;
	
	WatchDog watchDog = null;
	AIMain aiMain = null;
	
	///////////////////////////////////////////////////
	/// variable and methods for system
	///////////////////////////////////////////////////
	String mAliveFile = null;

	/***
	 * system log
	 */
	AgentLog logSys = new AgentLog(LogPool.getSysLogger());

	/** Main DB connect */
	DBLogicMyBatis mDBLogic = null;
	/**
	 * Created in doAbnormalForDB, which doWtOperation must call before it uses this loader.
	 */
	ConfigFromDB mConfigDB = null;
	
	/** flag if the agent is restarting */
	boolean isAgentRestarting = false;
	/**
	 * Set only during restartThread; while it is true, the poll loop in start adds a 20-second
	 * pause.
	 */
	boolean isAgentSuspend = false;
	
	/**
	 * X-3xxx : Agent File Operation Error
	 * X-4xxx : Agent System Error
	 */
	
	/**
	 * Constructor
	 * @param process_id
	 */
	public XMain(String process_id) {
		setName(process_id);
		// For a process named agent1 this gives HOME_DIR/data/agent1.alive; start rebuilds it once
		// configuration is loaded.
		mAliveFile = ConfigInfo.HOME_DIR + "/data/" + getName() + ".alive";
		setStatus(888000);
	}

	/**
	 * run service Start
	 *
	 */
	public void start() {
		logSys.info("######################################################");
		logSys.info("PriraLio Messaging Service agent=[%s] starts.", getName());
		logSys.info("application info is %s", ConfigInfo.APP_INFO);

		AgentOperator ap = new AgentOperator();
		
		boolean b_res = false;
		
		// Loops until setup succeeds; the only early exit is a negative result from doWtOperation,
		// after which shutdown still runs.
		while (!b_res) {
			
			if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
				// Result mapping: positive proceeds, negative gives up, and zero leaves b_res
				// false so the three-minute retry below runs.
				int n_res = doWtOperation();
				
				if (n_res > 0) {
					b_res = true;
				} else if(n_res < 0) {
					break;
				} else {
					b_res = false;
				}
			}
			else {
				b_res = ap.checkEnvironments();				
			}
				
			if (b_res) {
				
				mAliveFile = ConfigInfo.HOME_DIR + "/data/" + getName() + ".alive";
				// If the alive file cannot be created, status becomes 888002 after the threads are
				// started, so the poll loop is skipped and shutdown follows.
				if (!bearAliveFile()) {
					setStatus(888002);
				}

				// In watchdog mode no worker threads are started here; startWatchdog starts only
				// the watchdog and, if enabled, aiMain.
				if (ConfigInfo.IS_AGENT_USE_WATCHDOG) {
					startWatchdog();
				}
				else {
					startThread();
				}
				
				// Any failed check below only sets status 888002; the loop then ends, b_res is
				// still true, so the outer loop exits to shutdown.
				while (getStatus() == 888000) {

					Util.sleep(3000);

					if (isAgentSuspend) {
						logSys.info("Agent is suspended for config changed, wait for 20 sec");
						Util.sleep(20000);
					}
					
					//Memory check
					printMemStatus();
					
					// Deleting the alive file from outside is how a running process is asked to
					// stop.
					if (!Filex.isFile(mAliveFile)) {
						setStatus(888002);
					}
					
							
					if (ConfigInfo.IS_AGENT_USE_WATCHDOG) {
						if ( watchDog.getStatus() == 888003) {
							setStatus(888002);
						}
						
						if ( ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE || ConfigInfo.IS_AGENT_USE_AGENTINFO ) {
							if (aiMain != null) {
								if (aiMain.getStatus() == 888003) {
									setStatus(888002);
								}
							}
						}
					}
					else {
						// JS mode checks only jsMain, matching startThread, which starts JSMain
						// alone in that mode.
						if (ConfigInfo.IS_AGENT_USE_JS) {
							if ( jsMain.getStatus() == 888003) {
								setStatus(888002);
							}					
						}
						else {
							if (ConfigInfo.IS_AGENT_USE_SMS || ConfigInfo.IS_AGENT_USE_SMS_RECEIVER 
									|| ConfigInfo.IS_AGENT_USE_SMSMO) {
								for ( int i = 0; i < smsMain.size(); i++) { 
									if ( smsMain.get(i).getStatus() == 888003) {
										setStatus(888002);
									}
								}
							}
		
							if (ConfigInfo.IS_AGENT_USE_MMS  || ConfigInfo.IS_AGENT_USE_MMS_RECEIVER 
									|| ConfigInfo.IS_AGENT_USE_MMSMO) {
								for ( int i = 0; i < mmsMain.size(); i++) { 
									if ( mmsMain.get(i).getStatus() == 888003) {
										setStatus(888002);
									}
								}
							}
						}
						
						// In the case of AIMAin
						if (  ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE || ConfigInfo.IS_AGENT_USE_AGENTINFO ) {
							if (aiMain != null) {
								if (aiMain.getStatus() == 888003) {
									setStatus(888002);
								}
							}
						}
						
						if ( ConfigInfo.IS_AGENT_USE_PI) {
							for ( int i = 0; i < piMain.size(); i++) { 
								if ( piMain.get(i).getStatus() == 888003 ) {
									setStatus(888002);
								}
							}
						}
					}
				}
			}else{ //if not ready, sleep cycle full 3 minutes to avoid rapid looping
				logSys.info("Can not start PriraLio Messaging Service agent. retry after three minute");
				Util.sleep(3*60 * 1000);
			}
		}
		// After shutdown the final status is 888003, the same value this loop treats as a stopped
		// child.
		shutdown();
		
		setStatus(888003);
	}
	
	/**
	 * Returns 1 when both environment checks, the config load, the data source and the mapper
	 * files succeed. It returns 0 when either environment check fails, which the caller retries,
	 * and a negative value for an empty WT_WID or any DB or mapper failure. Steps run in order:
	 * open the web template session, load config from the DB, re-fetch the logger, register the
	 * main data source, then add its mappers.
	 */
	public int doWtOperation() {
		
		int n_res = 0;
		boolean b_res = false;
		
		AgentOperator ap = new AgentOperator();
	
		b_res = ap.checkEnvironments(ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE);
		
		if (b_res) {
			if (ConfigInfo.WT_WID.length() == 0) {
				logSys.error("Agent use Web template, but wid is null. Shut down Agent.");
				n_res = -1;
				return n_res;
			}
			
			// Opens the session and creates mConfigDB; the next step needs both.
			n_res = doAbnormalForDB();
			if (n_res < 0) {
				logSys.error("DB check error ");
				return n_res;
			}
			
			n_res = mConfigDB.getConfigFromDB(mDBLogic);
			if (n_res < 0) {
				logSys.error("Load config from db failed");
				return n_res;
			}
			
			// Re-fetched after the DB config load so later log calls use the current system
			// logger.
			logSys = new AgentLog(LogPool.getSysLogger());
			
			// The driver-name check selects the overload that also passes a timeout: DB_TIMEOUT
			// times 1000 as a string, e.g. 30 becomes "30000".
			if (ConfigInfo.DB_DRIVER.toUpperCase().contains("ORACLE")) {
				n_res = MybatisDBPool.addDataSourceInfo(ConfigInfo.DB_DRIVER, 
					ConfigInfo.DB_URL, ConfigInfo.DB_USER, ConfigInfo.DB_PASS,
					ConfigInfo.DB_MAX_ACTIVE, ConfigInfo.DB_MAX_IDLE,
					ConfigInfo.DB_VALIDATION_QUERY,
					"/priralio/repository/mybatis.xml", false, "" + ( ConfigInfo.DB_TIMEOUT * 1000) );
			}
			else {
				n_res = MybatisDBPool.addDataSourceInfo(ConfigInfo.DB_DRIVER, 
					ConfigInfo.DB_URL, ConfigInfo.DB_USER, ConfigInfo.DB_PASS,
					ConfigInfo.DB_MAX_ACTIVE, ConfigInfo.DB_MAX_IDLE,
					ConfigInfo.DB_VALIDATION_QUERY,
					"/priralio/repository/mybatis.xml", false);
			}
			
			if (n_res < 0) {
				Util.llog("can't create datasource. err=["
						+ MybatisDBPool.getLastErrorMessage() + "]");

				return n_res;
			}
			
			// false selects the "maindb" pool and DB_VENDOR_NAME.
			n_res = checkMapperFile(false);
			if (n_res < 0) {
				logSys.error("Check mapper file error. shut down Agent");
				return n_res;
			}
			
			// Repeated with false once the main data source exists; failure returns 0 so start
			// retries.
			b_res = ap.checkEnvironments(false);
	
			if (!b_res) {
				logSys.info("Can not start PriraLio Messaging Service agent. retry after three minute");
				n_res = 0;
				return n_res;
			}
			
		}
		
		// Reaches 1 only on the success path above; if the first environment check failed, b_res
		// is false and 0 is returned.
		n_res = b_res ? 1 : 0;
		return n_res;
	}
	
	/**
	 * Open the web template DB session and prepare the config loader
	 */
	public int doAbnormalForDB() {
	
		int n_res = 0;
		
		mDBLogic = new DBLogicMyBatis(3);
	
		// The new instance is closed before a session is requested from the "webtemplate" pool.
		mDBLogic.close();
		
		n_res = mDBLogic.getSession("webtemplate");
		if (n_res < 0) {
			// Sleeping 3 s paces retries, since a failure here leads start into another attempt.
			Util.sleep(3000);
			return n_res;
		}
		
		mConfigDB = new ConfigFromDB();
		return n_res;
	}
	
	/**
	 * Start watchdog thread
	 */
	public void startWatchdog() {
		
		// The watchdog gets this instance, so it can reach the thread start and stop methods.
		watchDog = new WatchDog(this);
		new Thread(watchDog).start();
		
		if ( ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE || ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			// aiMain is created once; the null check and the restart flag keep a second instance
			// from starting.
			if (aiMain == null && isAgentRestarting == false) {
				if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE)
					aiMain = new AIMain(this);
				else
					aiMain = new AIMain();
				
				new Thread(aiMain).start();
			}
		}
	}
	
	/**
	 * check if service threads are running
	 * @return
	 */
	public boolean isRunningThread() {
		
		boolean b_res = false;
		
		// In watchdog mode or during a restart aiMain is ignored, because it survives restarts;
		// otherwise aiMain alone counts as running. This lets the wait loop in restartThread end
		// even though aiMain stays set.
		if (ConfigInfo.IS_AGENT_USE_WATCHDOG || isAgentRestarting) {
			if (smsMain.size() != 0 || mmsMain.size() != 0 || piMain.size() != 0 || jsMain != null) {
				b_res = true;
			}
		}
		else {
			if (smsMain.size() != 0 || mmsMain.size() != 0 || piMain.size() != 0 || jsMain != null 
						|| aiMain != null) {
				b_res = true;
			}		
		}
	
		return b_res;	
	}

	/***
	 * Start threads if they have not started.
	 */
	public void startThread() {
		
		// Guard against starting a second set of threads for the same tables.
		if (isRunningThread()) {
			logSys.debug("XMain got a StartThread Signal, but Thread is aleady started.");
			return;
		}
		
		logSys.info("Starting PriraLio Messaging Service Threads.");

		// -- check for JS Agent
		if ( ConfigInfo.IS_AGENT_USE_JS ) {
			jsMain = new JSMain();
			new Thread(jsMain).start();
		}
		else {
			
			if (ConfigInfo.IS_AGENT_USE_SMS || ConfigInfo.IS_AGENT_USE_SMS_RECEIVER 
					|| ConfigInfo.IS_AGENT_USE_SMSMO) {
				// Table numbers start at 1 while list indexes start at 0, so SMSMain(i) sits at
				// index i-1; with SMS_TABLE_COUNT 2, SMSMain(1) is at 0 and SMSMain(2) at 1. A
				// count of 0 leaves the list empty.
				for(int i = 1; i <= ConfigInfo.SMS_TABLE_COUNT; i++) {				
					smsMain.add(new SMSMain(i));
					new Thread(smsMain.get(i-1)).start();
				}
			}
	
			if (ConfigInfo.IS_AGENT_USE_MMS || ConfigInfo.IS_AGENT_USE_MMS_RECEIVER 
					|| ConfigInfo.IS_AGENT_USE_MMSMO) {
				for (int i = 1; i <= ConfigInfo.MMS_TABLE_COUNT; i++) {
					mmsMain.add(new MMSMain(i));
					new Thread(mmsMain.get(i-1)).start();
				}
			}
		}
		
		// PI threads start in both JS and non-JS modes.
		if ( ConfigInfo.IS_AGENT_USE_PI) {
			for (int i = 1; i <= ConfigInfo.PI_TABLE_COUNT; i++) {
				piMain.add(new PIMain(i));				
				new Thread(piMain.get(i-1)).start();
			}
		}
			

		if ( ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE || ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			if (aiMain == null && isAgentRestarting == false) {
				if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE)
					aiMain = new AIMain(this); 
				else
					aiMain = new AIMain();
				
				new Thread(aiMain).start();
			}
		}
	}

	public void stopThread() {
		
		// Logs X-4100 and returns when nothing counts as running, e.g. when shutdown follows a
		// failed start.
		if (isRunningThread() == false) {
			logSys.error("[X-4100]XMain got a StopThread Signal, but Thread is aleady stopped.");
			return;
		}
		
		logSys.info("Stopping PriraLio Messaging Service Threads.");

		// Children are only signalled with 888002 here; nothing joins them, so the fixed 15-second
		// sleep below is the only wait.
		for (int i =0; i < smsMain.size(); i++) {
			smsMain.get(i).setStatus(888002);
		}
		
		for (int i =0; i < mmsMain.size(); i++) {
			mmsMain.get(i).setStatus(888002);
		}
		
		for (int i = 0; i < piMain.size(); i++) {
			piMain.get(i).setStatus(888002);
		}
		
		if (jsMain != null) {
			jsMain.setStatus(888002);
		}
		if (isAgentRestarting == false) {
			if (aiMain != null) {
				aiMain.setStatus(888002);
			}
		}
		
		logSys.info("waiting for 15 seconds.");
		Util.sleep(15000);
		
		smsMain.clear();
		mmsMain.clear();
		piMain.clear();
		jsMain = null;
		// During a restart aiMain keeps running and keeps its reference; it is stopped and dropped
		// only on a real stop.
		if (isAgentRestarting == false) {
			aiMain = null;
		}
		
		// Cleared after the threads are signalled and the wait has passed.
		ResourceManager.clearResourceManager();
		logSys.info("Service is now suspended.");
	}
	
	public void restartThread() {
		
		// Both flags are set first so the poll loop pauses and stopThread and startThread leave
		// aiMain alone.
		isAgentRestarting = true;
		isAgentSuspend = true;
			
		if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
			// Re-adds mappers to the "webtemplate" pool when it is in use, then always to
			// "maindb"; return values are not checked.
			checkMapperFile(true);
		}
		checkMapperFile(false);
		
		stopThread();
		
		// Normally ends at once, because stopThread has already cleared the lists and jsMain.
		while (this.isRunningThread()) {
			logSys.info("Restarting Agent, wait for all threads stop");
			Util.sleep(1000);
		}
		
		startThread();
		
		isAgentRestarting = false;
		isAgentSuspend = false;
		
	}

	
	/***
	 * shutdown service
	 */
	public void shutdown() {
		// Order: own status, watchdog, workers, the web template DB session, and last the alive
		// file.
		setStatus(888002);

		if ( watchDog != null ) {
			watchDog.setStatus(888002);
			watchDog = null;
		}
		
		// -- wait for thread ends
		stopThread();
		
		if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE && mDBLogic != null)
			mDBLogic.close();
		
		Filex.delete(mAliveFile);

		logSys.info("service is stop.");
	}
	
	/**
	 * make alive file; the service stops when it is deleted.
	 * @return
	 */
	boolean bearAliveFile() {
		// A leftover file is treated as another running or unclean instance: it is deleted, then a
		// 20-second wait follows before it is recreated.
		if (Filex.isFile(mAliveFile)) {
			logSys.warn("can't start " + this.getClass().getSimpleName() +".");
			logSys.warn("it may be that the process is running or didn't stopped normally.");
			logSys.warn("Server will be restart after deleting file[" + mAliveFile + "]");
			
			if (!Filex.delete(mAliveFile)) {
				logSys.error("[X-3004]can't delete file[");
			}
			
			logSys.info("waiting for 20 seconds.");
			Util.sleep(20000);		// waiting for 20 seconds.
		}

		try {
			// The parent directory is the text before the last '/', so the path must use forward
			// slashes.
			String path = mAliveFile.substring(0, mAliveFile.lastIndexOf("/"));
			if ( !Filex.isDirectory(path)) {
				Filex.makeDir(path);
			}

			// Creates or truncates the file to zero length; false is returned only if this block
			// throws.
			PrintWriter pw = new PrintWriter(new File(mAliveFile));
			pw.close();

		} catch (Exception e) {
			logSys.error("[X-3003]can't create alive file. err=[" +e + "]");
			return false;
		} 

		return true;
	}
	
	/**
	 * print memory Status
	 */
	public void printMemStatus() {
		
		Runtime rt = Runtime.getRuntime();
		
		int freem = (int)(rt.freeMemory() / ONE_MEGA);
		int totalm = (int)(rt.totalMemory() / ONE_MEGA);
		int maxm = (int)(rt.maxMemory() / ONE_MEGA);

		// Logs at most once every 30 minutes (1,800,000 ms), although the check runs on every
		// poll.
		if (( System.currentTimeMillis() - memStatusPrintTime ) > 1000 * 60 * 30 ) {
			logSys.info("Memory Status Free=[%s] Total=[%s] Max=[%s]", freem, totalm, maxm) ;
			memStatusPrintTime = System.currentTimeMillis();
		}
		
		if (( freem / totalm) > 0.6 ) {
			logSys.warn("Low Memory Status Free=[%s] Total=[%s] Max=[%s]", freem, totalm, maxm) ;
		}
	}
	
	/**
	 * check mapper XML file for database system
	 * @return
	 */
	public static int checkMapperFile(boolean is_wt) {
		
		int n_res = 0;
		
		String db_pool_name = "";
		String db_vendor_name = "";
		String mapper_file = "";
		
		if (is_wt) {
			db_pool_name = "webtemplate"; 
			db_vendor_name = ConfigInfo.WT_DB_VENDOR_NAME.toLowerCase();
		}
		else {
			db_pool_name = "maindb";  
			db_vendor_name = ConfigInfo.DB_VENDOR_NAME.toLowerCase();
		}
		
		// The watchdog mapper path has no SCHEMA_TYPE folder, unlike the others.
		if (ConfigInfo.IS_AGENT_USE_WATCHDOG) {
			mapper_file = ConfigInfo.HOME_DIR +
					"/conf/watchdog/sql-" + db_vendor_name
					+ "-watchdog.xml";
			if (MybatisDBPool.addMappers(db_pool_name, mapper_file) < 0) {
				Util.llog("can't find mapper file=["
						+ mapper_file + "]");
				return -1;
			}
		}
		
		if (ConfigInfo.IS_AGENT_USE_SMS || ConfigInfo.IS_AGENT_USE_SMS_RECEIVER 
				|| ConfigInfo.IS_AGENT_USE_SMSMO) {
			mapper_file = ConfigInfo.HOME_DIR
					+ "/conf/sms/" + ConfigInfo.SCHEMA_TYPE + "/sql-sms-" + db_vendor_name
					+ "-mybatis.xml";
			if (MybatisDBPool.addMappers(db_pool_name, mapper_file) < 0) {
				Util.llog("can't find mapper file=["
						+ mapper_file + "]");
				return -1;
			}
		}

		if (ConfigInfo.IS_AGENT_USE_MMS || ConfigInfo.IS_AGENT_USE_MMS_RECEIVER 
				|| ConfigInfo.IS_AGENT_USE_MMSMO) {
			mapper_file = ConfigInfo.HOME_DIR
					+ "/conf/mms/" + ConfigInfo.SCHEMA_TYPE + "/sql-mms-" + db_vendor_name
					+ "-mybatis.xml";
			if (MybatisDBPool.addMappers(db_pool_name, mapper_file) < 0) {
				Util.llog("can't find mapper file=["
						+ mapper_file + "]");
				return -1;
			}
		}
		
		if ( ConfigInfo.IS_AGENT_USE_PI ) {
			mapper_file = ConfigInfo.HOME_DIR
					+ "/conf/pi/" + ConfigInfo.SCHEMA_TYPE + "/sql-pi-" + db_vendor_name
					+ "-mybatis.xml";
			if (MybatisDBPool.addMappers(db_pool_name, mapper_file) < 0) {
				Util.llog("can't find mapper file=["
						+ mapper_file + "]");
				return -1;
			}
		}
		
		if ( ConfigInfo.IS_AGENT_USE_AGENTINFO || ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE ) {
			mapper_file = ConfigInfo.HOME_DIR
					+ "/conf/agentinfo/" + ConfigInfo.SCHEMA_TYPE + "/sql-agentinfo-" + db_vendor_name
					+ "-mybatis.xml";
			if (MybatisDBPool.addMappers(db_pool_name, mapper_file) < 0) {
				Util.llog("can't find mapper file=["
						+ mapper_file + "]");
				return -1;
			}
		}
		
		return n_res;
	}
		
	public static void main(String[] args) {

		try {
			String config_file = System.getProperty("config");
			String process_id = System.getProperty("process_id");

			// Both system properties are required; each setup step below returns quietly on
			// failure, so the process exits without running start.
			if (config_file == null || process_id == null) {
				Util.llog("Usage : java  -Dprocess_id=name -Dconfig=config_file "
						+ XMain.class.getName());
				return;
			}
		
			// read the config file
			if (ConfigInfo.initialize(config_file, process_id) < 0) {
				return;
			}
			
			if (Config.addConfig(config_file) < 0) {
				return;
			}
			if ( !ConfigInfo.reload()) {
				return;
			}
	
			//Initialize log module.
			LogPool.pathRoot(ConfigInfo.LOG_SET_PATH);
			LogPool.level(ConfigInfo.LOG_SET_LEVEL);
			LogPool.setMode(LogPool.MODE_SIMPLE);
			LogPool.sysPrefix( "sys" );
			LogPool.getSysLogger().levelRedirection( ConfigInfo.LOG_SET_REDIRECTION);

			ConfigInfo.setLog(LogPool.getSysLogger());
			ConfigInfo.writeLog();
			
			int n_res = 0;
			
			if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
				n_res = MybatisDBPool.addDataSourceInfo("webtemplate", ConfigInfo.WT_DB_DRIVER, 
						ConfigInfo.WT_DB_URL, ConfigInfo.WT_DB_USER, ConfigInfo.WT_DB_PASS,
						ConfigInfo.WT_DB_MAX_ACTIVE, ConfigInfo.WT_DB_MAX_IDLE,
						ConfigInfo.WT_DB_VALIDATION_QUERY,
						"/priralio/repository/mybatis.xml", false);
				// Copying the web template vendor and schema into the main fields makes later
				// checkMapperFile(false) calls build the same file names.
				ConfigInfo.DB_VENDOR_NAME = ConfigInfo.WT_DB_VENDOR_NAME;
				ConfigInfo.SCHEMA_TYPE = ConfigInfo.WT_SCHEMA_TYPE;
			}
			else {
				if (ConfigInfo.DB_DRIVER.toUpperCase().contains("ORACLE")) {
					n_res = MybatisDBPool.addDataSourceInfo(ConfigInfo.DB_DRIVER, 
						ConfigInfo.DB_URL, ConfigInfo.DB_USER, ConfigInfo.DB_PASS,
						ConfigInfo.DB_MAX_ACTIVE, ConfigInfo.DB_MAX_IDLE,
						ConfigInfo.DB_VALIDATION_QUERY,
						"/priralio/repository/mybatis.xml", false, "" + ( ConfigInfo.DB_TIMEOUT * 1000) );
				}
				else {
					n_res = MybatisDBPool.addDataSourceInfo(ConfigInfo.DB_DRIVER, 
						ConfigInfo.DB_URL, ConfigInfo.DB_USER, ConfigInfo.DB_PASS,
						ConfigInfo.DB_MAX_ACTIVE, ConfigInfo.DB_MAX_IDLE,
						ConfigInfo.DB_VALIDATION_QUERY,
						"/priralio/repository/mybatis.xml", false);
				}
			}
			
			if (n_res < 0) {
				Util.llog("can't create datasource. err=["
						+ MybatisDBPool.getLastErrorMessage() + "]");
				return;
			}
			
			if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
				n_res = checkMapperFile(true);
			}
			else {
				n_res = checkMapperFile(false);
			}
			
			if (n_res < 0) {
				return;
			}
			
			XMain main = new XMain(process_id);
	
			//Add shutdown hook. stop service when this system exited(Shutdown).
			Runtime.getRuntime().addShutdownHook(new ShutdownHooker(main, 20));
	
			main.start();
	
			// Reached once start returns after its own shutdown; exceptions skip this and only
			// print a stack trace.
			System.exit(0); // terminate success.

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
