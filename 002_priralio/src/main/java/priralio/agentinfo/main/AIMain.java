package priralio.agentinfo.main;

import java.util.Hashtable;

import priralio.agentinfo.module.ConfigInfoSender;
import priralio.agentinfo.module.ErrorHistorySender;
import priralio.agentinfo.module.FailCountSender;
import priralio.agentinfo.module.SendSpeedSender;
import priralio.agentinfo.module.SendStatSender;
import priralio.agentinfo.module.SuccessRateSender;
import priralio.common.conf.ConfigFromDB;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;
import priralio.common.module.SessionManager;
import priralio.common.resource.ResourceManager;
import priralio.common.util.ModuleDef;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;
import priralio.main.XMain;

import yoyozo.config.xml.Config;
import yoyozo.logx.LogPool;
import yoyozo.mybatis.MybatisDBPool;
import yoyozo.template.ShutdownHooker;
import yoyozo.template.Statex;
import yoyozo.util.Debug;
import yoyozo.util.Util;

/**
 * 에이전트 정보의 발송을 수행하는 클래스
 * 데몬으로 구현
 *
 */
public class AIMain extends Statex implements Runnable
{
	final int mModuleType = 3;
	protected String mModuleName = "ai";
	protected int mTableSeq = 1;
	long lastTodoTime = System.currentTimeMillis();
	AgentLog mLogModule = new AgentLog();
	AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());
	// XMain 데몬모듈의 핸들
	XMain X = null;
	DBLogicMyBatis mDBLogic=null;
		
	
	public ConfigInfoSender mBasicInfoSender = null;
	public SendStatSender mSendStatSender = null;
	public FailCountSender mFailCountSender = null;
	public SuccessRateSender mSuccRateSender = null;
	public SendSpeedSender mSendSpeedSender = null;
	public ErrorHistorySender mErrorHistorySender = null;
	
	public StatexManager mStatexManager;
	ConfigFromDB mConfigDB = null;
	
	
	
	long mSendTime = 0;
	
	
	/**
	 * XMain 데몬모듈을 이용하여 생성하는 생성자
	 * 데몬모듈 생성시 데몬모듈 클래스을 인자로 넘기면서 호출된다.
	 * @param x XMain
	 */
	public AIMain(XMain x)
	{
		this.X = x;
		this.setName(AIMain.class.getSimpleName());	
		mModuleName = ModuleDef.convertTypeToName(mModuleType);
		mLogModule.setLogger(mModuleName);
		mStatexManager = ResourceManager.getStatexManager(mModuleName, mTableSeq);
		mDBLogic  = new DBLogicMyBatis(3);
		setStatus(888001);
	}
	
	public AIMain()
	{
		
		this.setName(AIMain.class.getSimpleName());	
		mModuleName = ModuleDef.convertTypeToName(mModuleType);
		mLogModule.setLogger(mModuleName);
		mStatexManager = ResourceManager.getStatexManager(mModuleName, mTableSeq);
		mDBLogic  = new DBLogicMyBatis(3);
		setStatus(888001);
	}
	
	/**
	 * 초기화중 상태시 작업할 내용을 기술한다.
	 */
	public void doAbnormal()
	{
		// 시작 로그를 기록한다.
		mLogSys.info("[%s] starts.", getName());
		
		// 기본정보 발송를 위한 ConfigInfoSender 클래스 인스턴스 생성
		mBasicInfoSender = new ConfigInfoSender();
		
		// 작업 구성 데이터를 DB로 부터 가져와서 설정하기 위한 ConfigFromDB 클래스 인스턴스 생성
		mConfigDB = new ConfigFromDB();
		
		int n_res=0;
		
		if ( ConfigInfo.IS_AGENT_USE_WATCHDOG)
		{
			if ( ConfigInfo.IS_AGENT_USE_SMS )
			{
				loadSession(0);
			}
			if ( ConfigInfo.IS_AGENT_USE_MMS )
			{
				loadSession(1);
			}
		}
			
			
		if ( ConfigInfo.SMS_htSESSION_LIST.size()==0 &&  ConfigInfo.MMS_htSESSION_LIST.size()==0 ) {
			
			Util.sleep(3*1000);
			return;
		}
		
		if ( ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE)
		{
			mDBLogic.close();
			n_res = mDBLogic.getSession("webtemplate");
			if ( n_res<0 )
			{
				Util.sleep(3*1000);
				return;
			}
		}
		
		
		Util.sleep(3*1000);
		
		n_res = mBasicInfoSender.AgentConfigInfoSend(true);
		
		if ( n_res <0 ) 
		{
			mLogSys.error("[%s] ConfigInfoSender Config Error Occured, wait 30 seconds", "AIMain");
			Util.sleep( 30000 );
		}
		else {
		
			startThreads();	
			
			if ( ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE)
			{
				if ( ConfigInfo.IS_AGENT_USE_SMS)
					mBasicInfoSender.saveConfigInfoData(mDBLogic, mModuleName, "SMS");
				if ( ConfigInfo.IS_AGENT_USE_MMS)
					mBasicInfoSender.saveConfigInfoData(mDBLogic, mModuleName, "MMS");
			}
			
			setStatus(888000);
		}
	
		
		
	}
	
		public void loadSession(int module_type)
		{
			SessionManager sessionManger = new SessionManager(module_type);
			sessionManger.setWaitTime(1000);
			(new Thread(sessionManger)).start();
			Util.sleep(1000);
			Hashtable<String, SessionBean> ht_session = new Hashtable<String, SessionBean>();
			ht_session = ResourceManager.getSession(ModuleDef.convertTypeToName(module_type));
			while ( ht_session.size()==0) {
				mLogSys.debug(ModuleDef.convertTypeToName(module_type) +" session loading information." ); 
				Util.sleep(1000);
				ht_session = ResourceManager.getSession(ModuleDef.convertTypeToName(module_type));
			} 
			sessionManger.setStatus(888002);
			
		}
	
	/**
	 * 상태가 성공상태일 때 작업할 내용을 기술한다.
	 */
	public void doNormal()
	{
		// 기본정보 수집 및 발송을 60초 주기로 수행
		
		Util.sleep(3*1000);
		if (( System.currentTimeMillis() - mSendTime) > 60000L )
		{
			if(( mBasicInfoSender.AgentConfigInfoSend(true) ) < 0) 
			{
				mLogSys.error("[%s] ConfigInfoSender Config Error Occured, wait 30 seconds", "AIMain");
				Util.sleep( 30000 );
			}
			mSendTime = System.currentTimeMillis();
		}
			
		
		// 작업 구성 데이터의 갱신 여부를 60초 주기로 확인
		if ( ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE)
			if ( (System.currentTimeMillis()-lastTodoTime) > 60000L ) checkDBConfig();
		
		if ( 888003 == getStatus() || 888002 == getStatus() ) 
		{
			setStatus(888002);
		}
		
		
		
	}
	/**
	 * 정지 요청 상태시 작업할 내용을 기술한다.
	 */
	public void doRequestStop()
	{
		mDBLogic.close();
		shutdown();
		setStatus(888003);
	}
	
	/**
	 * DB의 설정 데이터가 변화하였는지를 확인하여 변화하였다면 시스템을 재시작 하는 코드
	 */
	public void checkDBConfig()
	{
		int res = mConfigDB.checkConfigChanged(mDBLogic);
		lastTodoTime = System.currentTimeMillis();
		// 설정 데이터의 변화가 있었기 때문에, DB에서 정보를 가지고 온다
		if ( res == 1000 ){
			res = mConfigDB.getConfigFromDB(mDBLogic);
			//설정데이터 로드에 오류 발생
			if ( res < 0 ) 
			{
				mLogSys.error("Load config from db failed, wait 30 seconds");
				Util.sleep(30000);
			}
			// 설정데이터의 로드는 성공이지만 플래그값을 업데이트 하는데에 오류 발생
			else {
				res = mConfigDB.updateConfigFlag(mDBLogic);
				if ( res < 0 ) 
				{
					mLogSys.error("Update config flag failed");
					Util.sleep(30000);
				}
				// 설정데이터의 로드와 플래그 업데이트 정상적인 일련의 과정이 끝난 경우 스레드와 시스템을 재 시작한다.
				else {
					if( X!=null)	X.restartThread();
					restartThreads();
				}
			}
		}
	}
	
	/**
	 * 각 수,발신 정보, 응답 정보 수집 및 발송을 담당하는 스레드를 정지 시킨후 다시 시작하는 메서드
	 */
	public void restartThreads()
	{
		stopThreads();
		startThreads();
	}
	
	/**
	 * 각 수,발신 정보, 응답 정보 수집 및 발송을 담당하는 스레드를 시작하는 메서드
	 */
	public void startThreads()
	{
		mSuccRateSender = new SuccessRateSender();
		mSendStatSender = new SendStatSender();
		mFailCountSender = new FailCountSender();
		mSendSpeedSender = new SendSpeedSender();
		mErrorHistorySender = new ErrorHistorySender();
		
		startThread(mSuccRateSender);
		startThread(mSendStatSender);
		startThread(mFailCountSender);
		startThread(mSendSpeedSender);
		startThread(mErrorHistorySender);
	}
	
	/**
	 * 스레드를 시작해주는 메서드
	 * @param statex
	 */
	public void startThread(Statex statex)
	{
		Thread thread = new Thread(statex);
		thread.start();
	}
	

	/**
	 * 각 수,발신 정보, 응답 정보 수집 및 발송을 담당하는 스레드를 종료하는 메서드
	 */
	public void stopThreads()
	{
		mSuccRateSender.setStatus(888002);
		mSendStatSender.setStatus(888002);
		mFailCountSender.setStatus(888002);
		mSendSpeedSender.setStatus(888002);
		mErrorHistorySender.setStatus(888002);
		
		// 작업이 모두 끝나기를 한없이 기다린다.
		while ( isRunningThread() ) Util.sleep(1000);
		
		mSuccRateSender = null;
		mSendStatSender = null;
		mFailCountSender = null;
		mSendSpeedSender = null;
		mErrorHistorySender = null;
	}
	
	public boolean isRunningThread() 
	{
		boolean b_res = false;
		
		if ( (mSuccRateSender != null && mSuccRateSender.getStatus() != 888003) || (mSendStatSender != null && mSendStatSender.getStatus() != 888003) || (mFailCountSender != null && mFailCountSender.getStatus() != 888003) ||
				(mSendSpeedSender != null && mSendSpeedSender.getStatus() != 888003) || (mErrorHistorySender != null && mErrorHistorySender.getStatus() != 888003)) {
			b_res = true;
		}
		
		return b_res;
	}
	
	public void doAbnormalThreads()
	{
		mLogSys.info("[%s] do Abnormal Threads", getName());
		mSuccRateSender.setStatus(888001);
		mSendStatSender.setStatus(888001);
		mFailCountSender.setStatus(888001);
		mSendSpeedSender.setStatus(888001);
		mErrorHistorySender.setStatus(888001);
		
		Util.sleep(1000);
	}
	
	
	/**
	 * 작업중이던 스레드를 정지 시키는 메소드
	 * 작업중이던 모든 스레드의 로직이 종료할때까지 기다린다.
	 */
	public void shutdown()
	{
		setStatus(888002);
		
		mLogSys.info("[%s] starting shutdown.......", getName());
		
		mBasicInfoSender.AgentConfigInfoSend(false);
		stopThreads();
		
		mLogSys.info("[%s] is stop.", getName());
		mLogModule.info("[%s] is stop.", getName());
		
	}
	

	/**
	 * main 메소드
	 * main 메소드이므로 데몬모듈로써의 특징을 갖고 있지 않다.
	 * 따라서 AIMain 클래스의 인스턴스로 생성된 객체를 스레드를 통해 구동한다.
	 * @param args
	 */
	 public static void main(String[] args) {
		  
		 	try 
			{
				String config_file = System.getProperty("config");
				String process_id = System.getProperty("process_id");
				if (config_file == null || process_id == null) {
					Debug.log("Usage : java  -Dprocess_id=name -Dconfig=config_file " + XMain.class.getName());
					return;
				}
				if (ConfigInfo.initialize(config_file, process_id) < 0) return;
				// config 파일 설정
				if (Config.addConfig(config_file) < 0) return;
				// config 데이타 읽기
				if (!ConfigInfo.reload()) return;
				
				// 로그 모듈 설정
				LogPool.pathRoot(ConfigInfo.LOG_SET_PATH);
				LogPool.level(ConfigInfo.LOG_SET_LEVEL);
				LogPool.setMode(LogPool.MODE_SIMPLE);
				LogPool.sysPrefix("sys");
				LogPool.getSysLogger().levelRedirection(ConfigInfo.LOG_SET_REDIRECTION);
				
				ConfigInfo.setLog( LogPool.getSysLogger() );
				
				ConfigInfo.writeLog();
					
				// mybatis database 연결
				int n_res = MybatisDBPool.addDataSourceInfo(ConfigInfo.DB_DRIVER, ConfigInfo.DB_URL, ConfigInfo.DB_USER, ConfigInfo.DB_PASS,
						ConfigInfo.DB_MAX_ACTIVE, ConfigInfo.DB_MAX_IDLE, ConfigInfo.DB_VALIDATION_QUERY, 
						"/priralio/repository/mybatis.xml", false);
				if ( n_res < 0 ) 
				{
					Debug.log("can't create datasource. err=[%s]", MybatisDBPool.getLastErrorMessage());
					return;
				}
				
				String mapper_file = ConfigInfo.HOME_DIR + "/conf/agentinfo/" + ConfigInfo.SCHEMA_TYPE+ "/sql-agentinfo-" + ConfigInfo.DB_VENDOR_NAME.toLowerCase() + "-mybatis.xml"; 
				if (  MybatisDBPool.addMappers(mapper_file)<0 )
				{
					Debug.log("can't find mapper file=[%s]", mapper_file);
					return;
				}
		  
		  
				// aimain 클래스의 인스턴스 생성
				AIMain main = new AIMain();
				// AIMain 클래스를 스레드로서 구동
				
				Runtime.getRuntime().addShutdownHook(new ShutdownHooker(main, 20));
				(new Thread(main)).start();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
	 }
}
