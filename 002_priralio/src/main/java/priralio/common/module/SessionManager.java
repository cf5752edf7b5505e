/*
 * Runs as a status-driven thread that loads one module's session (route) definitions and publishes
 * them to ResourceManager. The constructor picks the module's config file and sets a start status,
 * or an error status if no config file exists. doAbnormal retries until a DB check or a session
 * load succeeds, then sets status 888000. doNormal reloads sessions whenever the config file's
 * modification time changes, and drops back to 888001 if a reload fails. Sessions come from the DB
 * route table when IS_AGENT_USE_ROUTETABLE is set, and otherwise from session.xml or config.xml.
 */
package priralio.common.module;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;
import priralio.common.resource.ResourceManager;
import priralio.common.util.AgentEncrypt;
import priralio.common.util.ModuleDef;
import priralio.common.util.SessionBean;
import priralio.common.util.XmlFileReader;

import yoyozo.logx.LogPool;
import yoyozo.template.Statex;
import yoyozo.util.Filex;
import yoyozo.util.Util;

public class SessionManager extends Statex {

	/**
	 * The default of 4 is always replaced by the constructor argument.
	 */
	protected int mModuleType = 4;
	protected String mModuleName = "";
	protected AgentLog mLogSys = new AgentLog(LogPool.getSysLogger()); 


	/**
	 * Starts at 0, so the first doNormal pass that reads a nonzero timestamp always triggers a
	 * reload.
	 */
	public long mLastModifedTime = 0;
	public long mCurrentModifiedTime = 0;
	public File mConfigFile = null;
	public DBLogicMyBatis mDBLogic = null;
	/**
	 * Milliseconds slept at the end of every doNormal pass; the default is 10 seconds.
	 */
	int waitTime = 10000;

	public SessionManager(int module_type) {

		mModuleType = module_type;
		mModuleName = ModuleDef.convertTypeToName(module_type);
		mDBLogic = new DBLogicMyBatis(mModuleType);

		// 5-1) 모듈 쓰래드의 이름을 모듈명과 같은 이름으로 변경한다.
		setName(mModuleName.toUpperCase() + this.getClass().getSimpleName());

		mLogSys.info("%s starts.",getName());

		// 5-3) config 파일이 실제 존재하는지 확인한다.
		if (!Filex.isFile(ConfigInfo.HOME_DIR+"/conf/config.xml")
				&& !Filex.isFile(ConfigInfo.HOME_DIR+"/conf/session.xml")) {
			// In this branch mConfigFile stays null.
			mLogSys.error("config file not exits");
			// 5-3-0) config 파일이 존재하지 않는다면 에러 로그를 남기고 에러상태를 설정한다.
			setStatus(888002);
		} else {
			// 5-3-1) config 파일이 존재하면 config 파일 오브젝트를 생성한다.
			mConfigFile = new File(ConfigInfo.HOME_DIR + (Filex.isFile(ConfigInfo.HOME_DIR+"/conf/config.xml") ? "/conf/config.xml" : "/conf/session.xml"));
			// 5-3-2) 모듈 시작 상태를 설정한다.
			setStatus(888006);			
		}
	}
	
	public void setWaitTime(int time) {
		this.waitTime = time;
	}

	public void doPreparation() {
		setStatus(888001);
	}

	public void doAbnormal() {

		// 4-1) 데이터 베이스 Connection을 복구하거나 세션 정보를 동기화한다.
		
		if(ConfigInfo.IS_AGENT_USE_ROUTETABLE){
			// In route-table mode, recovery depends only on getSession returning a positive value;
			// syncSession is not called here.
			int n_res = mDBLogic.getSession();
			if(n_res > 0){
				setStatus(888000);
			}else{
				// Closes the connection before the 3-second pause, so the next pass starts with a
				// fresh connection attempt.
				mDBLogic.close();
				Util.sleep(3000);	
			}
		} else {
			// Any non-negative result counts as success, including 0.
			if(syncSession() < 0){
				mLogSys.error("Session info is null, check sessions. sleep 5 seconds");
				Util.sleep(5000);
			}else{
				setStatus(888000);
			}
		}

	}

	public void doNormal() {

		// 5-2) 새로운 설정정보가 등록되었는지 확인하기 위해 config 파일의 lastModified를 체크한다.
		// NFS 디랙토리일 경우 0이 return 될수 있다.

		if(ConfigInfo.IS_CONFIG_AUTO_RELOADING){
			// File.lastModified returns 0 when the file is missing or cannot be read, which is
			// handled by the else branch.
			this.mCurrentModifiedTime = mConfigFile.lastModified();
			if (this.mCurrentModifiedTime != 0) {
				// 5-2-1) config 파일이 이전 로딩 시간과 다를 때는 
				if (this.mLastModifedTime != this.mCurrentModifiedTime) {
					// 5-2-1-1) ResourceManager의 동기화된 설정 정보를 새로 등록시킨다.
					if (syncSession() < 0) {
						// 5-2-1-2) 에러발생시 5초간 쉬게 되고, 모듈 상태를 STATUS_IDLE으로 변경한다.
						Util.sleep(5000);
						// This is the same status doPreparation sets.
						setStatus(888001);
						return ;
					}
					mLogSys.info("Config file is changed, synchronize session");
					// The timestamp advances only after a successful sync, so a failed reload is
					// retried on the next pass.
					this.mLastModifedTime = this.mCurrentModifiedTime;
				}
			} else {
				mLogSys.error("File I/O errors occurred, Session reloading failed");
			}
		}
		// This sleep runs on every pass, even when auto reloading is off.
		Util.sleep(waitTime);	
	}

	private int syncSession(){

		// A fresh table is built each time, so publishing replaces the module's previous sessions
		// wholesale instead of merging into them.
		Hashtable<String, SessionBean> ht_session = new Hashtable<String, SessionBean>();

		try{

			if(ConfigInfo.IS_AGENT_USE_ROUTETABLE){
				
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("PROCESS_ID", ConfigInfo.PROCESS_ID);
				params.put("SERVICE", this.mModuleName.toUpperCase());

				// The statement id is derived from the module name, e.g. module "sms" gives
				// "sms.select_from_route_table".
				List<HashMap<String, String>> lists = this.mDBLogic.select(this.mModuleName.toLowerCase() + ".select_from_route_table", params);

				if(lists == null){
					mLogSys.error("[%s] occured error. E=[%s]",getName(), mDBLogic.getErrMsg());
					return -1;
				}
				if(lists.size() == 0){
					mLogSys.warn("DB route info is zero. [select_from_route_table]");
					// Returning 0 skips publishing, so ResourceManager keeps the previously loaded
					// sessions.
					return 0;
				}

				for(int i = 0 ; i < lists.size(); i++){
					HashMap<String, String> list = lists.get(i);

					//sms, mms, push, stat		    
					String class_id= list.get("CLASS_ID");

					// String.valueOf accepts non-string column values; a null value becomes the
					// text "null".
					String table_num = String.valueOf(list.get("TABLE_NUM"));
					SessionBean session = new SessionBean();
					session.setClassId(class_id);
					session.setTableSeq(Util.atoi(table_num));

					String ip = list.get("IP");
					session.setIp(ip);

					String port = String.valueOf(list.get("PORT"));
					session.setPort(port);

					String id = list.get("ID"); //unique id	
					session.setId(id);

					String pwd = list.get("PWD"); //encrypted password
					// With encryption on, the column value is kept as EPwd and its decryption
					// becomes NPwd; otherwise the raw value becomes NPwd and EPwd is left unset.
					if(ConfigInfo.IS_AGENT_USE_ENCRYPTION){
						AgentEncrypt agent_encrypt = new AgentEncrypt();
						session.setEPwd(pwd);
						pwd = agent_encrypt.getDecryptedString(pwd);
					}
					session.setNPwd(pwd); //non-encrypted password

					String send_cps = String.valueOf(list.get("SEND_CPS"));
					session.setCps(Util.atoi(send_cps));

					String send_ratio = String.valueOf(list.get("SEND_RATIO"));
					session.setSendRatio(Util.atoi(send_ratio));

					//stat통계 담당자 전화번호(EMERGENCY_TEL): ';'로 구분된 목록
					String tels = list.get("EMERGENCY_TEL");
					if(tels != null){
						String[] arrayTel = tels.split(";");
						for(int j = 0 ; j < arrayTel.length; j++){
							String tel = arrayTel[j];
							// Entries shorter than 11 characters are dropped, e.g.
							// "01012345678;123" keeps only the first number.
							if(tel != null && tel.length() >= 11){
								session.addEmergencyTel(tel);	
							}
						}

						// The callback and message are read only when EMERGENCY_TEL is non-null.
						String callback = list.get("EMERGENCY_CALLBACK");
						session.setEmergencyCallback(callback);
						
						String msg = list.get("EMERGENCY_MSG");
						session.setEmergencyMsg(msg);
					}
					
					String arreo_rcv =  list.get("ARREO_RCV");
					session.setArreoRcv(arreo_rcv);
					
					String arreo_rpt =  list.get("ARREO_RPT");
					session.setArreoRpt(arreo_rpt);
					
					// Keys are the uppercase module name plus id, e.g. "SMS-user1"; a repeated id
					// overwrites the earlier row.
					ht_session.put(mModuleName.toUpperCase() + "-" + session.getId() , session);

					// change route info 
					if( ResourceManager.getSession(mModuleName) != null && isChangeRoute(session) ){

						mLogSys.info("[%s] change route info [%s] cps=[%s]-->[%s] ratio=[%s]-->[%s]", getName(),  
								((SessionBean)ResourceManager.getSession(mModuleName).get(mModuleName.toUpperCase() + "-" + session.getId())).getId(),
								((SessionBean)ResourceManager.getSession(mModuleName).get(mModuleName.toUpperCase() + "-" + session.getId())).getCps(),
								session.getCps(),
								((SessionBean)ResourceManager.getSession(mModuleName).get(mModuleName.toUpperCase() + "-" + session.getId())).getSendRatio(),
								session.getSendRatio());
					}
				}
			} else 	if (Filex.isFile(ConfigInfo.HOME_DIR+"/conf/session.xml")) {
				ht_session = XmlFileReader.getSessionForSessionXml(ConfigInfo.HOME_DIR+"/conf/session.xml",this.mModuleName.toUpperCase());
			} else 	if (Filex.isFile(ConfigInfo.HOME_DIR+"/conf/config.xml")) {
				ht_session = XmlFileReader.getSessionForConfigXml(ConfigInfo.HOME_DIR+"/conf/config.xml",this.mModuleName.toUpperCase());
			}
		}catch(Exception e){
			StringWriter sw = new StringWriter(); 
			e.printStackTrace(new PrintWriter(sw));
			mLogSys.error("[%s] occured error. e=[%s]",getName(), sw.toString());
			return -1;
		}
		
		// Only sms and mms sessions are also copied into ConfigInfo.
		if(("sms").equals(this.mModuleName)){
			ConfigInfo.setHtSessionList(ht_session, "sms");
		}else if(("mms").equals(this.mModuleName)){
			ConfigInfo.setHtSessionList(ht_session, "mms");
		}
		
		// Published after both the DB path and the XML path, unless an exception or an empty route
		// table returned earlier.
		ResourceManager.putSession(this.mModuleName,ht_session);	    
		return 1;
	}


	public boolean isChangeRoute(SessionBean session){
		boolean isChange = false;
		// Requires ResourceManager to already hold a map for this module; syncSession checks this
		// before calling.
		SessionBean oldSession = (SessionBean)ResourceManager.getSession(this.mModuleName).get(this.mModuleName.toUpperCase() + "-" + session.getId());
		// Ids with no previous entry report no change, so newly added routes are not logged.
		if(oldSession == null) return isChange;

		if(oldSession.getCps() != session.getCps() || oldSession.getSendRatio() != session.getSendRatio()){
			isChange = true; 
			return true;
		}
		return isChange;
	}

	//requestStop을 호출하게 되면 doRequestStop이 호출된다.
	public void doRequestStop() {
		// 6-1) DB Connection Pool을 반납한다.

		mDBLogic.close();

		// 6-2) 분석을 위해 쓰레드 close 로그를 남긴다.
		mLogSys.info("[%s] stopped",getName());

	}
}
