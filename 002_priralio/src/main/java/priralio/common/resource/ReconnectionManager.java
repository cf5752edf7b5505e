package priralio.common.resource;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.AgentLog;
import priralio.common.util.XmlFileReader;
import priralio.main.XMain;

import yoyozo.config.xml.Config;
import yoyozo.logx.LogPool;
import yoyozo.template.InnerMsg;
import yoyozo.util.Util;

/**
 * xml 로 부터 reconnection 값을 읽어 hash table 로 구성하고
 * reconnection 관련 상태가 전이될 경우 status 를 설정해 주면 time 값을 알려 준다.
 * ex) reconnectionManager.setReconnectionStatus("E_DB_CONNECTION_FAIL");
 *     int time = reconnectionManager.getConnectionTime();
 *
 */
public class ReconnectionManager extends InnerMsg {

	Hashtable<String, String> mHt = new Hashtable<String, String>();	
	public AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());
	public String mCurrentStatus = "S_INIT";
	
	/**
	 * reconnection.xml 파일로 부터 reconnection time 값을 읽는다.
	 * @param xml_file
	 * @return
	 */
	public int load(String xml_file, String moduleType) {

		try {
			File thisXmlFile = new File(xml_file);
			String thisXmlRepository = new StringBuilder("/priralio/repository/").append(moduleType).append("/reconnect-time-").append(moduleType).append(".xml").toString();
			InputStream xml_is = this.getClass().getResourceAsStream(thisXmlRepository);

			if(thisXmlFile.canRead()){
				mHt = XmlFileReader.getHashTableFromFile(xml_file, XmlFileReader.TYPE.RECONNECTION_TIME);
			}else if( xml_is != null ) {
				mHt = XmlFileReader.getHashTableFromInputStream(xml_is, XmlFileReader.TYPE.RECONNECTION_TIME);
			}else{
				mLogSys.info( "Load default reconnection time values.");
				
				mHt.put("S_INIT"                        , "5000"); // 초기 기동 시간

				mHt.put("E_SOCKET_REQUEST_FAIL"         , "600000");
				mHt.put("E_SOCKET_RESPONSE_FAIL"        , "600000");
				mHt.put("E_SOCKET_MAKE_FAIL"            , "600000");
				mHt.put("E_SOCKET_BIND_FAIL"            , "600000");
				mHt.put("E_AUTH_FAIL"                   , "300000");
				mHt.put("E_DB_CONNECTION_FAIL"          , "300000");
				mHt.put("E_DB_PREPARED_STATEMENTS_FAIL" , "300000");
				mHt.put("E_DB_CALLABLE_STATEMENTS_FAIL" , "300000");
				mHt.put("E_MULTIPLE_CONNECTION_ERROR" , "300000");
				mHt.put("S_ETC"                         , "5000"); // 알수 없는 에러
			}
	
		} catch(Exception e){
			e.printStackTrace();
			setErrMsg(e.getMessage());
			return -1;
		}

		return 0;
	}
	
	
	/**
	 * reconnection 관련 상태를 설정한다. 이 상태값에 따라 getConnectionTime 하면 몇 초 있다가
	 * reconnection 을 할지 결정된다.
	 * @param status
	 */
	public void setReconnectionStatus(String status)
	{
		mCurrentStatus = status;
	}
	
	/**
	 * 현재 상태에 해당하는 값이 hashtable 에 없을때는 S_ETC 에 해당하는 값을 반환한다.
	 * @return
	 */
	public int getConnectionTime() {
		try{
			
			int connectionTime = 0 ;
		
			connectionTime = Integer.valueOf((String)mHt.get(mCurrentStatus));
				
			return connectionTime;
			
		}catch(Exception e)
		{
			int etcTime = 600000;
			
			etcTime =  Integer.valueOf((String)mHt.get("S_ETC"));
			
			return etcTime;
		}
		
	}

	
	public static void main(String[] args) {
		ReconnectionManager rm;
		
		String config_file = System.getProperty("config");
		String process_id  = System.getProperty("process_id");
		
		
		if(config_file == null || process_id == null) {
			Util.llog("Usage : java  -Dprocess_id=name -Dconfig=config_file " + XMain.class.getName());
			return;
		}
		
		if(ConfigInfo.initialize(config_file, process_id) < 0  ) {
			return;
		}

		if(Config.addConfig(config_file) < 0  ) {
			return;
		}

		if(! ConfigInfo.reload()) {
			return;
		}
		
		LogPool.pathRoot(ConfigInfo.LOG_SET_PATH);
		LogPool.level(ConfigInfo.LOG_SET_LEVEL);
		
		// log 생성 DIR 생성모드
		LogPool.setMode(LogPool.MODE_SIMPLE);
		
		// system log file prefix
		LogPool.sysPrefix("sys");
		
		// system level redirection
		LogPool.getSysLogger().levelRedirection(ConfigInfo.LOG_SET_REDIRECTION);
		
		// 시스템로그를 먼저 생성한다. 
		ConfigInfo.setLog(LogPool.getSysLogger());
		
		// send config information to file by logxx 
		ConfigInfo.writeLog();
		
		rm = new ReconnectionManager();
		
		rm.load("D:/priralio/priralio-uagent2/conf/mms/reconnect-time-mms.xml","mms");
		
		rm.setReconnectionStatus("nocode!!!!");
		
		Util.llog(rm.getConnectionTime());
		
	}
}
