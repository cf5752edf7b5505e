/*
 * Keeps a shared in-memory set of phone numbers, stored as map keys with null values, in step with
 * a database PCB table. It reloads the whole table in SEQ ranges of 10000 once the configured
 * reload interval has passed. In the Statex cycle, doAbnormal reopens the DB session and doNormal
 * calls doUpdatePcbInfo every 10 seconds. mIsRunning is true only while a reload is in progress.
 * main loads config, logging, the MyBatis datasource and the SMS mappers, then starts one loader
 * for module type 0 and table seq 1 on its own thread.
 */
package priralio.common.module;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.db.field.MMSDBField;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.AgentLog;
import priralio.common.resource.ResourceManager;
import priralio.common.util.ModuleDef;
import priralio.main.XMain;

import yoyozo.config.xml.Config;
import yoyozo.logx.LogPool;
import yoyozo.mybatis.MybatisDBPool;
import yoyozo.template.Statex;
import yoyozo.util.Debug;
import yoyozo.util.SpeedGun;
import yoyozo.util.Util;

public class PcbLoader extends Statex  {

	protected int			mModuleType = 4 ;
	protected String		mModuleName = "" ;
	protected AgentLog		mLogModule	= new AgentLog();
	protected AgentLog		mLogSys		= new AgentLog(LogPool.getSysLogger());
	
	/**
	 * Table sequence; it is passed to DBLogicMyBatis and appended to the module name to form the
	 * ResourceManager key of the shared PCB map.
	 */
	int mTableSeq = 1;
	
	/**
	 * Shared map taken from ResourceManager and used as a set, since every put stores a null
	 * value. Only module types 0 and 1 assign it.
	 */
	HashMap<String,String> gPcbList = null;
	private int gPcbReloadTime = 0;
	/**
	 * Starts at 0, so the first doUpdatePcbInfo call reloads at once instead of waiting a full
	 * interval.
	 */
	public long mLastPcbReloadTime = 0 ;
	
	boolean mIsRunning = false ;
	
	public DBLogicMyBatis mDBLogic= null ;
	public PcbLoader(int module_type, int table_seq){
		
		mTableSeq = table_seq;
		
		mModuleType = module_type ;
		mModuleName = ModuleDef.convertTypeToName(mModuleType);
		
		mDBLogic					= new DBLogicMyBatis(mModuleType, mTableSeq);
		
		if(mModuleType == 0){
			mLogModule.setLogger("sms") ;

			gPcbList = ResourceManager.getPcbList("pcb",mModuleName+mTableSeq);
			// The config value is in minutes, converted to milliseconds; for example, 5 becomes
			// 5*60*1000 = 300000.
			gPcbReloadTime = ConfigInfo.SMS_PCB_RELOAD_TIME*60*1000;
		}else if(mModuleType == 1){
			mLogModule.setLogger("mms") ;

			gPcbList = ResourceManager.getPcbList("pcb",mModuleName+mTableSeq);
			gPcbReloadTime = ConfigInfo.MMS_PCB_RELOAD_TIME*60*1000;
		}
		
		setName(this.getClass().getSimpleName()) ;
		mLogSys.info("%s starts.", getName()) ;
		setStatus(888006) ;
	}
	
	public boolean isRunning() {
		return mIsRunning;
	}
	/******************************************************
	 * All Statex must implement next functions.
	 *   1. doPreparation
	 *   2. doAbnormal
	 *   3. doNormal
	 ******************************************************/
	public void doPreparation() {
		setStatus(888001) ;
	}
	
	/**
	 * Closes and reopens the DB session, using the "webtemplate" session when web templates are
	 * enabled. Status 888000 is set only when getSession returns a positive value. Otherwise the
	 * method waits 3 seconds and leaves the status unchanged.
	 */
	public void doAbnormal() {
		int n_res = 0 ;

		mIsRunning = false ;
		mDBLogic.close() ;
        
		if(ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE){
			n_res = mDBLogic.getSession("webtemplate");
		}
		else{
			n_res = mDBLogic.getSession();
		}
        if(n_res > 0){
        	setStatus(888000) ;
        }
        else{
        	Util.sleep(3000) ;
        }
	}
	
	public void doNormal() {
		// A failed reload switches the status to 888001 and leaves mLastPcbReloadTime untouched,
		// so a later pass tries the reload again. The 10-second sleep means the interval is
		// checked at most every 10 seconds.
		if(doUpdatePcbInfo() < 0) setStatus(888001) ;
		Util.sleep(10000) ;
	}

	/**
	 * Returns 0 when the interval has not yet passed or the reload completes, and -1 when any
	 * query fails or the table is empty.
	 */
	int doUpdatePcbInfo(){
		
		if(System.currentTimeMillis() - mLastPcbReloadTime < gPcbReloadTime){
			return 0 ;
		}
		
		mIsRunning = true ;
		SpeedGun sg = new SpeedGun() ;
        sg.start() ;
        
		// The shared map is emptied before any query runs, so after a failure it stays empty or
		// partly filled until a later reload succeeds.
		gPcbList.clear() ;
        
		List<HashMap<String, String>> list_key = null ;
		Map<String, String> pcb_data = null ;
		HashMap<String, String>	hm = new HashMap<String, String>();
        int max_key = 0 ;
        int start_key = 1 ;
        int end_key = 10000 ;
        
		String query_id = mModuleName+".try_select_one_row" ;
		// TNAME and CNAME stay in hm for both probe queries and for every range query below.
		hm.put("TNAME", mDBLogic.pcbTableName);
		hm.put("CNAME", "SEQ");
		
		list_key = mDBLogic.select(query_id, hm);
        if(list_key == null) {			
			mLogSys.error("can't get pcb max key. err=[%s]", mDBLogic.getErrMsg());
			mIsRunning = false ;
			return -1 ;
	    }
	        		
		// An empty table is treated like a failure, so the status is reset and the timestamp is
		// not advanced.
		if( list_key.size() < 1) {
			mLogSys.debug("Pcb table is empty", mDBLogic.getErrMsg());
			mIsRunning = false ;
			return -1 ;
	    }
        
        query_id = mModuleName+".get_max_key" ;
		list_key = mDBLogic.select(query_id, hm);
        if(list_key == null) {			
			mLogSys.error("can't get pcb max key. err=[%s]", mDBLogic.getErrMsg());
			mIsRunning = false ;
			return -1 ;
	    }
        
        // Takes SEQ from the first row. A missing value becomes the string "null" and makes
        // parseInt throw NumberFormatException.
        max_key = Integer.parseInt(String.valueOf(list_key.get(0).get("SEQ"))) ;
        mLogModule.debug("In pcb table max key = [%s]",max_key);
        
        List<HashMap<String, String>> list = null ;
        // Walks SEQ ranges; with max_key 25000 the ranges are 1-10000, 10001-20000 and
        // 20001-25000, after which start_key is 25001 and the loop ends.
        while(start_key <= max_key){
			query_id = mModuleName+".select_data_to_pcb" ;
			hm.put("START_KEY", ""+start_key);
			hm.put("END_KEY", ""+end_key);
        	
    		list = mDBLogic.select(query_id, hm);
            if(list == null) {			
    			mLogSys.error("can't update pcb info. err=[%s]", mDBLogic.getErrMsg());
    			mIsRunning = false ;
    			return -1 ;
    	    }

            if(list.size()>0){

                for(int i =0;i<list.size();i++){
                	pcb_data = list.get(i);
                	String pcbNumber = null;
 
        			// 전화번호 맨 앞자리가 국가번호일 경우 [+] 기호를 붙인 Data가 들어오는 경우가 있어
        			// 연산을 위해 Numbers 만 남기는 작업 추가
                	if(mModuleType == 0){
                		pcbNumber = Util.getNumbers(pcb_data.get(SMSDBField.TR_PHONE));
                	}
                	if(mModuleType == 1){
                		pcbNumber = Util.getNumbers(pcb_data.get(MMSDBField.PHONE));
                	}
                	
                	// A null number is skipped, and numbers that appear in several rows collapse
                	// into one key.
                	if(pcbNumber!=null){
                		gPcbList.put(pcbNumber,null) ;
                	}
                }
            }
            mLogModule.debug("While updating pcb list. CNT=[%s] DBT=[%s]",list.size(),mDBLogic.getElapseTime());
            
            start_key = end_key+1;
            end_key = end_key + 10000;
			// Clamps the last range so it never passes max_key, e.g. 30000 becomes 25000.
			if(end_key > max_key) end_key = max_key;
        }
        sg.stop() ;
		mLogModule.info("Pcb list update complete. Total PCB CNT=[%s] Total T=[%s]", gPcbList.size(), sg.getElapsedTime()) ;
        
    	// Recorded only after every range loads, so the next reload is scheduled from the time of
    	// success.
    	mLastPcbReloadTime = System.currentTimeMillis();   
    	
    	mIsRunning = false ;
    	return 0;
	}
	
	public void doRequestStop() {
		mIsRunning = false ;
        mDBLogic.close();
        
		mLogSys.info("[%s] stopped", getName()) ;
	}
	
	public static void main(String[] args) {
		String config_file = "";
		String process_id = "";
	
		try {
			config_file = System.getProperty("config");
			process_id = System.getProperty("process_id");
	
			if (config_file == null || process_id == null) {
				Util.llog("Usage : java  -Dprocess_id=name -Dconfig=config_file "+ XMain.class.getName()) ;
	
				return;
			}
			
			// Each setup step returns quietly on failure, so no loader thread is started unless
			// config, the datasource and the mappers are all in place.
			if(ConfigInfo.initialize(config_file, process_id) < 0) return ;
			if (Config.addConfig(config_file) < 0) return ;
			if (ConfigInfo.reload() == false) return ;
	 
			LogPool.pathRoot(ConfigInfo.LOG_SET_PATH) ;
			LogPool.level(ConfigInfo.LOG_SET_LEVEL) ;
			LogPool.setMode(LogPool.MODE_SIMPLE) ;
			LogPool.sysPrefix("sys") ;
			LogPool.getSysLogger().levelRedirection(ConfigInfo.LOG_SET_REDIRECTION) ;
			ConfigInfo.setLog(LogPool.getSysLogger()) ;
			ConfigInfo.writeLog() ;
	
			int n_res = MybatisDBPool.addDataSourceInfo(ConfigInfo.DB_DRIVER, ConfigInfo.DB_URL, ConfigInfo.DB_USER, ConfigInfo.DB_PASS, ConfigInfo.DB_MAX_ACTIVE, ConfigInfo.DB_MAX_IDLE, ConfigInfo.DB_VALIDATION_QUERY, "/priralio/repository/mybatis.xml", false);
			if (n_res < 0) {
				Debug.log("can't create datasource. err=[%s]", MybatisDBPool.getLastErrorMessage());
				return;
			}
			
			if(ConfigInfo.IS_AGENT_USE_SMS || ConfigInfo.IS_AGENT_USE_SMS_RECEIVER || ConfigInfo.IS_AGENT_USE_SMSMO){
				// The SMS mapper path is built from HOME_DIR, SCHEMA_TYPE and the lower-cased DB
				// vendor name. It is loaded only when some SMS feature is enabled.
				String mapper_file = ConfigInfo.HOME_DIR + "/conf/sms/"+ConfigInfo.SCHEMA_TYPE+"/sql-sms-"+ConfigInfo.DB_VENDOR_NAME.toLowerCase()+"-mybatis.xml";
				if(MybatisDBPool.addMappers(mapper_file)<0){
					Debug.log("can't find mapper file=[%s]", mapper_file);
					return;
				}
			}
			
			PcbLoader pLoader = new PcbLoader(0,1);
	    	Thread pcbLoaderThread = new Thread(pLoader);
	    	pcbLoaderThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
