/*
 * Starts and supervises SMS and MMS workers. main loads configuration, logging, a MyBatis data
 * source and the per-channel mapper files. Only when IS_AGENT_USE_JS is set does it run a JSMain
 * on its own thread, with a shutdown hook registered first. doAbnormal creates one SMSFlint per
 * SMS table and one MMSFlint per MMS table and sets status 888000. doNormal polls each flint's
 * statex manager every 3 seconds and sets 888002 on a failure, and shutdown stops all of them.
 */
package priralio.js.main;

import java.util.ArrayList;
import java.util.List;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.AgentLog;
import priralio.js.module.mms.MMSFlint;
import priralio.js.module.sms.SMSFlint;
import priralio.main.XMain;

import yoyozo.config.xml.Config;
import yoyozo.logx.LogPool;
import yoyozo.mybatis.MybatisDBPool;
import yoyozo.template.ShutdownHooker;
import yoyozo.template.Statex;
import yoyozo.util.Debug;
import yoyozo.util.Util;

public class JSMain extends Statex implements Runnable {

	/**
	 * These hold only the most recently created flint; the lists hold every flint, and monitoring
	 * and shutdown iterate the lists.
	 */
	public SMSFlint mSmsFlint = null;
	public MMSFlint mMmsFlint = null;
	private final List<SMSFlint> mSmsFlints = new ArrayList<SMSFlint>();
	private final List<MMSFlint> mMmsFlints = new ArrayList<MMSFlint>();
	
	AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());
	
	public JSMain()
	{
		setName( JSMain.class.getSimpleName() );
		setStatus( 888001 );
	}
	
	/**
	 * Launches one table's SMS components in order. Batch updaters come first, then the sender,
	 * receiver, collector and carer. A failing sender or receiver returns early and skips the
	 * later steps, but the caller still goes on to the next table. In receiver-only mode only the
	 * receiver starts.
	 */
	private void launchSMS(int table_seq) {
		// SMS runner가 사용되면
		if (ConfigInfo.IS_AGENT_USE_SMS || ConfigInfo.IS_AGENT_USE_SMS_RECEIVER) {
			// TPS 및 세션 설정 정보를 읽어서 클라이언트 하기 위한 환경을 설정한다.
			mSmsFlint = new SMSFlint(table_seq);
			mSmsFlints.add(mSmsFlint);
		}

		mLogSys.info("application info is [%s]", ConfigInfo.APP_INFO);
		
		// SMS runner를 초기화한다.
		if (mSmsFlint != null) {
			// Batch updaters start whenever this flag is set, including receiver-only mode.
			if (ConfigInfo.IS_SMS_DBUPDATE_BATCH) {
				mSmsFlint.launchDlvUpdater();
				mSmsFlint.launchRptUpdater();
			}
			
			// SMS sender를 실행한다.
			if (ConfigInfo.IS_AGENT_USE_SMS) {
				if (mSmsFlint.launchSender() < 0) {
					return;
				}
				// SMS receiver를 실행한다.
				if (mSmsFlint.launchReceiver() < 0) {
					return;
				}
				// SMS collector를 실행한다.
				mSmsFlint.launchCollector();
				// SMS carer를 실행한다.
				mSmsFlint.launchCarer();

			} else if (ConfigInfo.IS_AGENT_USE_SMS_RECEIVER){
				// SMS receiver를 실행한다.
				if (mSmsFlint.launchReceiver() < 0) {
					return;
				}
			}
		}
	}
	
	/**
	 * Same sequence as launchSMS for the MMS table table_seq.
	 */
	private void launchMMS(int table_seq) {
		// MMS runner가 사용되면
		if (ConfigInfo.IS_AGENT_USE_MMS || ConfigInfo.IS_AGENT_USE_MMS_RECEIVER) {
			// TPS 및 세션 설정 정보를 읽어서 클라이언트 하기 위한 환경을 설정한다.
			mMmsFlint = new MMSFlint(table_seq);
			mMmsFlints.add(mMmsFlint);
		}

		// MMS runner를 초기화한다.
		if (mMmsFlint != null) {
			if (ConfigInfo.IS_MMS_DBUPDATE_BATCH) {
				mMmsFlint.launchDlvUpdater();
				mMmsFlint.launchRptUpdater();
			}
			// MMS sender를 실행한다.
			if (ConfigInfo.IS_AGENT_USE_MMS) {
				if (mMmsFlint.launchSender() < 0) {
					return;
				}
				// MMS receiver를 실행한다.
				if (mMmsFlint.launchReceiver() < 0) {
					return;
				}
				// MMS collector를 실행한다.
				mMmsFlint.launchCollector();
				// MMS carer를 실행한다.
				mMmsFlint.launchCarer();

			} else if (ConfigInfo.IS_AGENT_USE_MMS_RECEIVER){
				// MMS receiver를 실행한다.
				if (mMmsFlint.launchReceiver() < 0) {
					return;
				}
			}
		}
	}

	@Override
	public void doAbnormal() {
		mLogSys.info("JS_CLIENT Service=[%s] starts.", getName() );

		// Tables are numbered from 1 up to and including the count, so SMS_TABLE_COUNT=2 creates
		// SMSFlint(1) and SMSFlint(2), and 0 creates none.
		for (int i=1; i <= ConfigInfo.SMS_TABLE_COUNT; i++)
			launchSMS(i);
		
		for (int i=1; i <= ConfigInfo.MMS_TABLE_COUNT; i++)
			launchMMS(i);
		
		// The launch methods return nothing, so 888000 is set even when a sender or receiver
		// failed to start.
		setStatus( 888000 );
	}

	@Override
	public void doNormal() {
		
		Util.sleep(3000);
		
		for (SMSFlint flint : mSmsFlints) {
			// A failed check sets 888002; nothing here sets the status back.
			if ((ConfigInfo.IS_AGENT_USE_SMS || ConfigInfo.IS_AGENT_USE_SMS_RECEIVER || ConfigInfo.IS_AGENT_USE_SMSMO)
					&& (flint.mStatexManager.checkStatex() < 0)) {
				mLogSys.info("sms check statex false......");
				setStatus(888002);
			}
		}
		
		for (MMSFlint flint : mMmsFlints) {
			if ((ConfigInfo.IS_AGENT_USE_MMS || ConfigInfo.IS_AGENT_USE_MMS_RECEIVER || ConfigInfo.IS_AGENT_USE_MMSMO)
					&& (flint.mStatexManager.checkStatex() < 0)) {
				mLogSys.info("mms check statex false......");
				setStatus(888002);
			}
		}

	}

	@Override
	public void doRequestStop() {

		// shutdown sets 888002 itself, so 888003 is set afterward to be the final status.
		shutdown();
		setStatus( 888003 );
	}
	
	/**
	 * Stops every SMS flint and then every MMS flint, then waits a fixed 10 seconds without
	 * checking whether they stopped.
	 */
	public void shutdown(){

		setStatus(888002);
		
		mLogSys.info("starting shutdown.......");

		for (SMSFlint flint : mSmsFlints)
			flint.mStatexManager.stopStatex();
		
		for (MMSFlint flint : mMmsFlints)
			flint.mStatexManager.stopStatex();

		Util.sleep(10000);
		mLogSys.info("js service is stop.");
	}
	
	
	public static void main(String[] args) {

		try {
			final String config_file;
			final String process_id;
			
			config_file = System.getProperty("config");
			process_id = System.getProperty("process_id");
			
			if (config_file == null || process_id == null) 
			{
				Util.llog("Usage : java  -Dprocess_id=name -Dconfig=config_file "
								+ XMain.class.getName());
				return;
			}
			
			if (ConfigInfo.initialize(config_file, process_id) < 0) {
				return;
			}

			if (Config.addConfig(config_file) < 0) {
				return;
			}

			if (!ConfigInfo.reload()) {
				return;
			}
			
			LogPool.pathRoot(ConfigInfo.LOG_SET_PATH);
			LogPool.level(ConfigInfo.LOG_SET_LEVEL);
			LogPool.setMode(LogPool.MODE_SIMPLE);
			LogPool.sysPrefix("sys");
		    LogPool.getSysLogger().levelRedirection(
				    ConfigInfo.LOG_SET_REDIRECTION);

			// 공통로그를 생성한다.
			ConfigInfo.setLog(LogPool.getSysLogger());
			ConfigInfo.writeLog();
			
			
			// The data source must exist before addMappers is called. Example mapper path:
			// HOME_DIR=/app, SCHEMA_TYPE=std, DB_VENDOR_NAME=Oracle gives
			// /app/conf/sms/std/sql-sms-oracle-mybatis.xml.
			int n_res = MybatisDBPool.addDataSourceInfo(ConfigInfo.DB_DRIVER, ConfigInfo.DB_URL,
					ConfigInfo.DB_USER, ConfigInfo.DB_PASS, ConfigInfo.DB_MAX_ACTIVE,
					ConfigInfo.DB_MAX_IDLE, ConfigInfo.DB_VALIDATION_QUERY, "/priralio/repository/mybatis.xml",
					false);
			
			if (n_res < 0) {
				Debug.log("can't create datasource. err=[%s]", MybatisDBPool.getLastErrorMessage());
				return;
			}
			
			// MyBatis mapper 설정하기.
			String mapper_file;
			if (ConfigInfo.IS_AGENT_USE_SMS	|| ConfigInfo.IS_AGENT_USE_SMS_RECEIVER || ConfigInfo.IS_AGENT_USE_SMSMO) {
				//add mappers
				mapper_file = ConfigInfo.HOME_DIR + "/conf/sms/" 
						+ ConfigInfo.SCHEMA_TYPE + "/sql-sms-"
						+ ConfigInfo.DB_VENDOR_NAME.toLowerCase() 
						+ "-mybatis.xml";

				if(MybatisDBPool.addMappers(mapper_file) < 0){
					Debug.log("can't find mapper file=[%s]", mapper_file);
					return;
				}
			}

			if (ConfigInfo.IS_AGENT_USE_MMS	|| ConfigInfo.IS_AGENT_USE_MMS_RECEIVER || ConfigInfo.IS_AGENT_USE_MMSMO) {
				//add mappers
				mapper_file = ConfigInfo.HOME_DIR + "/conf/mms/" 
						+ ConfigInfo.SCHEMA_TYPE + "/sql-mms-"
						+ ConfigInfo.DB_VENDOR_NAME.toLowerCase() 
						+ "-mybatis.xml";
				
				if(MybatisDBPool.addMappers(mapper_file) < 0){
					Debug.log("can't find mapper file=[%s]", mapper_file);
					return;
				}
			}

			//JS (SMS/MMS) Main process start
			if(ConfigInfo.IS_AGENT_USE_JS){
				
				JSMain main = new JSMain();
				
				// The hook is registered before the thread starts, so the workers cannot run
				// without it being in place.
				Runtime.getRuntime().addShutdownHook( new ShutdownHooker(main, 20));
				
				Thread t = new Thread( main );
				t.start();
			}
	
		} catch (Exception e) {
			e.printStackTrace();
			
		} 

	}

}
