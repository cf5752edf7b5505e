/*
 * Keeps an in-memory set of spam phone numbers in step with a database spam table, as a Statex
 * thread that moves between status codes. The constructor binds the module type and table sequence
 * to a DB logic object and a shared spam map. Once a session has been obtained, doNormal polls
 * every ten seconds and calls doUpdateSpamInfo, which clears the map and refills it page by page
 * once the configured interval has passed. On a reload failure the status falls back to 888001,
 * and main starts one SMS loader for table 1 after loading config, logging and the data source.
 */
package priralio.common.module;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.db.field.MMSDBField;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.AgentLog;
import priralio.common.resource.ResourceManager;
import priralio.common.util.ModuleDef;
import priralio.common.util.SessionBean;
import priralio.main.XMain;

import yoyozo.config.xml.Config;
import yoyozo.logx.LogPool;
import yoyozo.mybatis.MybatisDBPool;
import yoyozo.template.Statex;
import yoyozo.util.Debug;
import yoyozo.util.SpeedGun;
import yoyozo.util.Util;

public class SpamLoader extends Statex {

	/**
	 * The default of 4 is overwritten by the constructor argument.
	 */
	protected int mModuleType = 4;
	protected String mModuleName = "";
	protected AgentLog mLogModule = new AgentLog();
	protected AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());

	int mTableSeq = 1;

	/**
	 * Holds the spam numbers as keys with null values, so membership is the only information kept
	 * and duplicate numbers collapse into one entry.
	 */
	HashMap<String, String> gSpamList = null;
	private int gSpamReloadTime = 0;
	/**
	 * Starts at 0, so the first doUpdateSpamInfo call always passes the interval check and loads
	 * the table.
	 */
	public long mLastSpamReloadTime = 0;

	/**
	 * True only while a reload is in progress, and reset on every return path of doUpdateSpamInfo.
	 */
	boolean mIsRunning = false;

	public DBLogicMyBatis mDBLogic = null;
	Hashtable<String, SessionBean> mHtSession = new Hashtable<String, SessionBean>();

	SpamLoader(int module_type,int table_seq){

		this.mTableSeq = table_seq;
		this.mModuleType = module_type;
		this.mModuleName = ModuleDef.convertTypeToName(module_type);
		this.mDBLogic = new DBLogicMyBatis(this.mModuleType,this.mTableSeq);

		// Only types 0 and 1 get a spam map and interval, so any other type leaves gSpamList null
		// and gSpamReloadTime at 0.
		if (this.mModuleType == 0) {
			mLogModule.setLogger("sms");		
			gSpamList = ResourceManager.getSpamList("spam",mModuleName+this.mTableSeq);
			// The configured value is in minutes, so 5 becomes 300000 ms.
			gSpamReloadTime = ConfigInfo.SMS_SPAM_RELOAD_TIME * 60000; //minute
		} 
		else if (this.mModuleType == 1) {
			mLogModule.setLogger("mms");
			gSpamList = ResourceManager.getSpamList("spam",mModuleName+this.mTableSeq);
			gSpamReloadTime = ConfigInfo.MMS_SPAM_RELOAD_TIME * 60000; //minute
		}
		// 5-1) 모듈 쓰래드의 이름을 클래스명으로 설정한다.
		setName(this.getClass().getSimpleName());
		mLogSys.info("%s starts.",getName());
		setStatus(888006);		
	}

	public boolean isRunning(){
		return mIsRunning;
	}

	public void doPreparation() {
		setStatus(888001);
	}

	public void doAbnormal() {

		int n_res = 0;
		mIsRunning = false;
		// The old session is closed before a new one is requested, so each retry starts from a
		// fresh connection.
		mDBLogic.close();
		if(ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE){
			n_res = mDBLogic.getSession("webtemplate");
		}else{
			n_res = mDBLogic.getSession();
		}

		if(n_res > 0){
			setStatus(888000);
		}else{
			// Waits 3 s before the next recovery attempt, so a database that stays down is not hit
			// in a tight loop.
			Util.sleep(3000);	
		}
	}

	public void doNormal() {

		// spam reload time
		int n_res = this.doUpdateSpamInfo();

		if(n_res < 0 ){
			setStatus(888001);
		}

		// Sets how often the reload interval is checked, so a reload can start up to about 10 s
		// after it falls due.
		Util.sleep(10000);	
	}

	//return 0 success or wait, return -1 failed
	int doUpdateSpamInfo(){

		if((System.currentTimeMillis() - this.mLastSpamReloadTime) < gSpamReloadTime){
			return 0;
		}

		mIsRunning = true;
		SpeedGun sg = new SpeedGun();
		sg.start();
		// The map is emptied before any query runs, so a failure later in this method leaves it
		// empty or partly filled until the next successful reload.
		gSpamList.clear();

		List<HashMap<String, String>> list_key = null;
		Map<String,String> spam_data = null;
		HashMap<String, String> hm = new HashMap<String, String>();

		int max_key = 0;
		int start_key = 1;
		int end_key=10000;
		String query_id = this.mModuleName + ".try_select_one_row";
		hm.put("TNAME", this.mDBLogic.spamTableName);
		hm.put("CNAME", "SEQ");

		//1) 우선 테이블이 실제로 사용될수 있는 상태인지 체크
		list_key = mDBLogic.select(query_id, hm);
		if(list_key == null){
			mLogSys.error("can't get spam max key. err=[%s]",mDBLogic.getErrMsg());
			mIsRunning = false;
			return -1;
		}
		if(list_key.size() < 1){
			mLogSys.debug("Spam table is empty",mDBLogic.getErrMsg());
			mIsRunning = false;
			return -1;
		}

		//2) spam table max key를 가져온다.
		query_id = this.mModuleName + ".get_max_key";
		list_key = mDBLogic.select(query_id, hm);

		if(list_key == null){
			mLogSys.error("can't get spam max key. err=[%s]",mDBLogic.getErrMsg());
			mIsRunning = false;
			return -1;
		}
		// parseInt requires the first row's SEQ value to be numeric text.
		max_key = Integer.parseInt(String.valueOf(list_key.get(0).get("SEQ")));

		mLogModule.debug("In spam table max key = [%s]", max_key);

		//3) 스팸 list에 도련번호를 업데이트 한다.
		List<HashMap<String, String>> list = null;
		// The pages cover fixed SEQ ranges, so for max_key 25000 the queries run 1–10000,
		// 10001–20000 and 20001–25000, and then start_key 25001 ends the loop. A max_key of 0 or
		// less runs no page.
		while(start_key <= max_key){

			query_id = this.mModuleName + ".select_data_to_spam";

			hm.put("START_KEY", start_key + "");
			hm.put("END_KEY", end_key + "");

			list = mDBLogic.select(query_id, hm);
			if(list == null){
				mLogSys.error("can't update spam info. err=[%s]",mDBLogic.getErrMsg());
				mIsRunning = false;
				return -1;
			}

			if(list.size() > 0){

				for(int i =0 ; i < list.size(); i++){
					spam_data = list.get(i);
					String spamNumber = null;

					if(mModuleType == 0){
						// Each module type reads its own phone column, and rows whose normalized
						// number is null are skipped.
						spamNumber = Util.getNumbers(spam_data.get(SMSDBField.TR_PHONE));
					}

					if(mModuleType == 1){
						spamNumber = Util.getNumbers(spam_data.get(MMSDBField.PHONE));
					}
					if(spamNumber != null){
						gSpamList.put(spamNumber, null);						
					}
				}
			}				
			mLogModule.debug("While updating spam list. CNT=[%s] DBT=[%s]", list.size(), mDBLogic.getElapseTime() + "");
			start_key = end_key + 1;
			end_key += 10000;
			// The cap is applied only after the first page, so a max_key below 10000 is still
			// queried with END_KEY 10000.
			if(end_key > max_key)end_key = max_key;
		}

		sg.stop();
		mLogModule.info("Spam list update complete. Total SPAM CNT=[%s] Total T=[%s]", gSpamList.size() + "", sg.getElapsedTime() + "");
		// The timestamp is updated only after a complete load, so failed reloads are retried on
		// the next cycle.
		this.mLastSpamReloadTime = System.currentTimeMillis();
		mIsRunning = false;
		return 0;
	}

	//requestStop을 호출하게 되면 doRequestStop이 호출된다.
	public void doRequestStop() {
		// 6-1) DB Connection Pool을 반납한다.
		mIsRunning = false;
		mDBLogic.close();

		// 6-2) 분석을 위해 쓰레드 close 로그를 남긴다.
		mLogSys.info("[%s] stopped",getName());

	}


	public static void main(String[] args) {
		String config_file;
		String process_id;
		try {


			config_file = System.getProperty("config");
			process_id = System.getProperty("process_id");

			// Both system properties are required, and the usage text names XMain as the class to
			// launch.
			if ((config_file == null) || (process_id == null)) {
				Util.llog("Usage : java  -Dprocess_id=name -Dconfig=config_file " + XMain.class.getName());
				return;
			}

			// The config steps run in this order, and the program stops at the first one that
			// reports failure.
			if (ConfigInfo.initialize(config_file, process_id) < 0) {
				return;
			}

			if (Config.addConfig(config_file) < 0) {
				return;
			}

			if (!ConfigInfo.reload()) {
				return;
			}

			// JAVA 로그 설정
			LogPool.pathRoot(ConfigInfo.LOG_SET_PATH);
			LogPool.level(ConfigInfo.LOG_SET_LEVEL);
			LogPool.setMode(LogPool.MODE_SIMPLE);
			LogPool.sysPrefix("sys");
			LogPool.getSysLogger().levelRedirection(ConfigInfo.LOG_SET_REDIRECTION);

			ConfigInfo.setLog(LogPool.getSysLogger());
			ConfigInfo.writeLog();

			int n_res = MybatisDBPool.addDataSourceInfo(
					ConfigInfo.DB_DRIVER, 
					ConfigInfo.DB_URL, 
					ConfigInfo.DB_USER, 
					ConfigInfo.DB_PASS, 
					ConfigInfo.DB_MAX_ACTIVE, 
					ConfigInfo.DB_MAX_IDLE, 
					ConfigInfo.DB_VALIDATION_QUERY,
					"/priralio/repository/mybatis.xml",
					false);

			if(n_res < 0){
				Debug.log("can't create datasource. err=[%s]", MybatisDBPool.getLastErrorMessage());
				return;
			}

			// The SMS mapper file is registered only when an SMS feature is enabled, and its path
			// is built from the home directory, schema type and lower-cased DB vendor name.
			if(ConfigInfo.IS_AGENT_USE_SMS || ConfigInfo.IS_AGENT_USE_SMS_RECEIVER || ConfigInfo.IS_AGENT_USE_SMSMO ){
				String mapper_file = ConfigInfo.HOME_DIR+"/conf/sms/"+ConfigInfo.SCHEMA_TYPE+"/sql-sms-"+ConfigInfo.DB_VENDOR_NAME.toLowerCase()+"-mybatis.xml";
				n_res = MybatisDBPool.addMappers(mapper_file);
				if(n_res < 0){
					Debug.log("can't find mapper file=[%s]", mapper_file);
					return;
				}
			}

			// Module type 0 selects the SMS branch of the constructor, and the loader runs on its
			// own thread.
			SpamLoader sLoader = new SpamLoader(0,1);
			Thread th = new Thread(sLoader);
			th.start();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
