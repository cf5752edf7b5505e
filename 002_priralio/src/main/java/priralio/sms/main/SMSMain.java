/*
 * Boots the SMS agent and runs one service thread per SMS table. main reads the config file and
 * process id from system properties, loads configuration, sets up logging, the MyBatis data source
 * and the SMS mapper file, then starts one SMSMain thread per table with a shutdown hook. Each
 * instance builds an SMSFlint for its table, waits for that table's spam and PCB loaders, and
 * launches updaters, sender, receiver, collector and carer as the config flags select. Every
 * launched component is reached through the flint's StatexManager, which doNormal polls and
 * shutdown stops.
 */
package priralio.sms.main;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.AgentLog;
import priralio.common.module.PcbLoader;
import priralio.common.module.SpamLoader;
import priralio.common.util.StatexManager;
import priralio.main.XMain;
import priralio.sms.module.SMSFlint;

import yoyozo.config.xml.Config;
import yoyozo.logx.LogPool;
import yoyozo.mybatis.MybatisDBPool;
import yoyozo.template.ShutdownHooker;
import yoyozo.template.Statex;
import yoyozo.util.Debug;
import yoyozo.util.Util;

public class SMSMain extends Statex implements Runnable
{
	final int mModuleType       = 0;
	/**
	 * Table index, from 1 to SMS_TABLE_COUNT; it also suffixes the thread name and the
	 * StatexManager loader keys.
	 */
	int mTableSeq               = 1;

	public SMSFlint           mFlint    = null;
	AgentLog                  mLogSys   = new AgentLog(LogPool.getSysLogger());
	
	public SMSMain(int table_seq)
	{
		mTableSeq = table_seq;
		// For example, table 2 gives the name "SMSMain2", which then appears in the start and stop
		// log lines.
		setName(SMSMain.class.getSimpleName()+mTableSeq);
		setStatus(888001);
	}
	
	public void doAbnormal() 
	{
		mLogSys.info("SMS Service=[%s] starts.", getName());
		mFlint = new SMSFlint(mModuleType, mTableSeq);
		mLogSys.info("application info is [%s]", ConfigInfo.APP_INFO);
		
		if(ConfigInfo.IS_SMS_SPAM_FILTER)
		{
			// The lookup key is SPAM_LOADER plus the table index, so each table waits only on its
			// own loader, checking it every 5 seconds.
			SpamLoader sLoader = (SpamLoader) mFlint.mStatexManager.getStatexs(StatexManager.SPAM_LOADER+mTableSeq);
			while(true)
			{
				if(sLoader.isRunning() == false)
				{
					break;
				}
				mLogSys.info("SMS Spam Loader is Running, wait 5 seconds");
				Util.sleep(5*1000);
			}
		}
		
		if(ConfigInfo.IS_SMS_PCB_FILTER )
		{
			PcbLoader pLoader = (PcbLoader) mFlint.mStatexManager.getStatexs(StatexManager.PCB_LOADER+mTableSeq);
			while(true)
			{
				if(pLoader.isRunning() == false)
				{
					break;
				}
				mLogSys.info("SMS Pcb Loader is Running, wait 5 seconds");
				Util.sleep(5*1000);
			}
		}

		if(ConfigInfo.IS_SMS_DBUPDATE_BATCH)
		{
			// The batch updaters are launched before the sender and receiver.
			mFlint.launchDlvUpdater();
			mFlint.launchRptUpdater();
		}

		if(ConfigInfo.IS_AGENT_USE_SMS)
		{
			// A failed sender or receiver launch returns before status 888000 is set, so the later
			// components are not started.
			if (mFlint.launchSender() < 0)
			{
				return;
			}
			if (mFlint.launchReceiver() < 0)
			{
				return ;
			}
			mFlint.launchCollector();
			mFlint.launchCarer();
		}
		else if(ConfigInfo.IS_AGENT_USE_SMS_RECEIVER || ConfigInfo.IS_AGENT_USE_SMSMO)
		{
			if (mFlint.launchReceiver() < 0)
			{
				return ;
			}
		}

		setStatus(888000);
	}

	public void doNormal() 
	{
		// Checks every 3 seconds; a negative checkStatex result moves the status to 888002.
		Util.sleep(3000);
		if(mFlint.mStatexManager.checkStatex() < 0)
		{
			mLogSys.info("sms check statex false......");
			setStatus(888002);
		}
	}
	
	public void doRequestStop() 
	{
		// Stops the components first, then sets 888003.
		shutdown();
		setStatus(888003);
	}
	
	public void shutdown()
	{ 
		setStatus(888002);
		mLogSys.info("starting shutdown.......");
		
		mFlint.mStatexManager.stopStatex();

		// The fixed 10-second wait follows stopStatex, before the stop is logged.
		Util.sleep(10*1000);
		mLogSys.info("[%s] sms service is stop.", getName());
	}

	public static void main(String[] args) {
		try
		{
			String config_file = System.getProperty("config");
			String process_id  = System.getProperty("process_id");
			
			// Both -D properties are required; if either is missing, main prints usage and ends.
			if(config_file == null || process_id == null)
			{
				Debug.log("Usage : java  -Dprocess_id=name -Dconfig=config_file "+ XMain.class.getName());
				return ;
			}
			
			// Each setup step returns on failure, so logging, the pool and the threads are only
			// set up after all three config steps succeed.
			if(ConfigInfo.initialize(config_file, process_id)<0)
			{
				return ;
			}
			
			if(Config.addConfig(config_file) < 0)
			{
				return ;
			}
			
			if(ConfigInfo.reload() == false)
			{
				return ;
			}
			
			// Logging is configured before writeLog, so the config dump goes to the sys logger.
			LogPool.pathRoot(ConfigInfo.LOG_SET_PATH);
			LogPool.level(ConfigInfo.LOG_SET_LEVEL);
			LogPool.setMode(LogPool.MODE_SIMPLE);
			LogPool.sysPrefix("sys");
			LogPool.getSysLogger().levelRedirection(ConfigInfo.LOG_SET_REDIRECTION);
			
			ConfigInfo.setLog(LogPool.getSysLogger());
			ConfigInfo.writeLog();
			
			int n_res;

			n_res = MybatisDBPool.addDataSourceInfo( ConfigInfo.DB_DRIVER, ConfigInfo.DB_URL, ConfigInfo.DB_USER, ConfigInfo.DB_PASS, ConfigInfo.DB_MAX_ACTIVE, ConfigInfo.DB_MAX_IDLE, ConfigInfo.DB_VALIDATION_QUERY, "/priralio/repository/mybatis.xml", false);
			if(n_res < 0)
			{
				Debug.log("can't create datasource. err=[%s]", MybatisDBPool.getLastErrorMessage());
				return ;
			}
				
			if(ConfigInfo.IS_AGENT_USE_SMS || ConfigInfo.IS_AGENT_USE_SMS_RECEIVER || ConfigInfo.IS_AGENT_USE_SMSMO)
			{
				// For example, with HOME_DIR "/app", SCHEMA_TYPE "std" and vendor "Oracle", the
				// path is "/app/conf/sms/std/sql-sms-oracle-mybatis.xml".
				String mapper_file = ConfigInfo.HOME_DIR+"/conf/sms/"+ConfigInfo.SCHEMA_TYPE+"/sql-sms-"+ConfigInfo.DB_VENDOR_NAME.toLowerCase()+"-mybatis.xml";
				if(MybatisDBPool.addMappers(mapper_file)<0)
				{
					Debug.log("can't find mapper file=[%s]", mapper_file);
					return ;
				}
			}

			// Indexes run from 1, matching the table numbering; a count of 0 starts no threads.
			for(int i=1; i<=ConfigInfo.SMS_TABLE_COUNT; i++)
			{
				SMSMain main = new SMSMain(i);
				Runtime.getRuntime().addShutdownHook(new ShutdownHooker(main, 20));
				new Thread(main).start();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
