/*
 * Runs an interactive console checker for the messaging agent: main loads configuration and
 * logging from the config and process_id system properties, then alternates PrintIntro and
 * SelectMenu until 0 is chosen. Option 1 builds the MyBatis data source, registers the SMS and MMS
 * mapper files, opens a test session and leaves mDBLogic set. Option 3 reuses that field, so it
 * only works after option 1 has run in the same process. Options 2 and 4 open SimpleSender
 * connections with module type 0 for SMS or 1 for MMS, and option 4 also sends one message typed
 * at the console.
 */
package priralio.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.main.XMain;

import yoyozo.config.xml.Config;
import yoyozo.logx.LogPool;
import yoyozo.mybatis.MybatisDBPool;
import yoyozo.util.Util;

public class AgentSetupChecker {

	/**
	 * Menu numbers run from 0 (exit) to 4, and MENU_MAX_NUM is one past the last, so PrintIntro
	 * accepts 0..4 with an exclusive upper check.
	 */
	public static int MENU_MIN_NUM 	= 0;
	public static int DBMS_CHECKUP 	= MENU_MIN_NUM + 1;
	public static int SERVER_CHECKUP= MENU_MIN_NUM + 2;
	public static int CHARSET_CHECKUP= MENU_MIN_NUM + 3;
	public static int TEST_SEND		= MENU_MIN_NUM + 4;
	public static int MENU_MAX_NUM 	= TEST_SEND + 1;
	
	/**
	 * Choices in the message-type submenu; 0 there means exit, so menuTestSend accepts 0..2.
	 */
	public static int SEND_SMS		= 1;
	public static int SEND_MMS		= 2;
	
	/**
	 * Left null until option 1 gets as far as creating it; CheckupCharset refuses to run while it
	 * is still null.
	 */
	DBLogicMyBatis mDBLogic = null;
	
	/**
	 * A negative result from connect counts as failure and only prints a hint; disconnect is
	 * called only after a successful connect.
	 */
	private void CheckupConnection(int module_type){

		SimpleSender simpleSender = new SimpleSender(module_type);

		// connect to server
		if ( simpleSender.connect() < 0 ) {
			System.out.println("connect check fail.");
			System.out.println("connect check fail.\r\n" +
					"please  execute '1 : DBMS Connection Checkup'" +
					" before select '2 : Server Connection Checkup'.");
			
		}else  {
			// disconnect
			simpleSender.disconnect();
		}
	}
	
	/**
	 * Each service family is checked only when one of its flags is on, so with no MMS flags set
	 * only the SMS server is contacted.
	 */
	private void checkupServerConnection() {
		/** sms server connection check **/
		if (ConfigInfo.IS_AGENT_USE_SMS || ConfigInfo.IS_AGENT_USE_SMSMO ) {
			System.out.println("");
			System.out.println("LG U+ SMS Server Connection Checkup Start.");

			CheckupConnection(0);
		} else {
			System.out.println("sms service unuse");
		}

		/** mms server connection check **/
		if (ConfigInfo.IS_AGENT_USE_MMS || ConfigInfo.IS_AGENT_USE_MMSMO) {
			System.out.println("");
			System.out.println("LG U+ MMS Server Connection Checkup Start.");

			CheckupConnection(1);
		} else {
			System.out.println("mms service unuse");
		}		
	}
	
	
	/**
	 * Any failure prints a reason and returns early, so mDBLogic is only created once the data
	 * source and every needed mapper file have been registered.
	 */
	private void  checkupDBMSConnection(){

		System.out.println("");
		System.out.println("DBMS Connection Checkup Start.");

		int n_res =0;
		// make DataSource info
		if (ConfigInfo.DB_DRIVER.toUpperCase().contains("ORACLE")){
			n_res = MybatisDBPool.addDataSourceInfo(				
					ConfigInfo.DB_DRIVER,
					ConfigInfo.DB_URL,
					ConfigInfo.DB_USER,
					ConfigInfo.DB_PASS,
					ConfigInfo.DB_MAX_ACTIVE,
					ConfigInfo.DB_MAX_IDLE,
					ConfigInfo.DB_VALIDATION_QUERY,
					"/priralio/repository/mybatis.xml", false,
					""+(ConfigInfo.DB_TIMEOUT*1000));
		} else {
			n_res = MybatisDBPool.addDataSourceInfo(				
					ConfigInfo.DB_DRIVER,
					ConfigInfo.DB_URL,
					ConfigInfo.DB_USER,
					ConfigInfo.DB_PASS,
					ConfigInfo.DB_MAX_ACTIVE,
					ConfigInfo.DB_MAX_IDLE,
					ConfigInfo.DB_VALIDATION_QUERY,
					"/priralio/repository/mybatis.xml", false
					);
		}
		if (n_res < 0) {
			System.out.println(
					"can't create datasource."+
					" err=["+MybatisDBPool.getLastErrorMessage()+"]");
			return ;
		}
		// read mapper file 
		
		if ( ConfigInfo.IS_AGENT_USE_SMS || ConfigInfo.IS_AGENT_USE_SMS_RECEIVER || ConfigInfo.IS_AGENT_USE_SMSMO ){
			// The path follows HOME_DIR/conf/sms/SCHEMA_TYPE/sql-sms-vendor-mybatis.xml with the
			// vendor name lowercased, so vendor "ORACLE" gives sql-sms-oracle-mybatis.xml.
			String mapper_file = ConfigInfo.HOME_DIR 
				+ "/conf/sms/" 
				+ ConfigInfo.SCHEMA_TYPE 
				+ "/sql-sms-"
				+ ConfigInfo.DB_VENDOR_NAME.toLowerCase()
				+ "-mybatis.xml";

			if ( MybatisDBPool.addMappers(mapper_file) < 0) {
				System.out.println(
						"can't find mapper file=["+mapper_file+"]");
				return;
			}			
		}
		
		// The receiver flags count here as well, so the MMS mappers are loaded even when only the
		// MMS receiver is in use.
		if ( ConfigInfo.IS_AGENT_USE_MMS || ConfigInfo.IS_AGENT_USE_MMS_RECEIVER || ConfigInfo.IS_AGENT_USE_MMSMO ){
			String mapper_file = ConfigInfo.HOME_DIR 
				+ "/conf/mms/" 
				+ ConfigInfo.SCHEMA_TYPE 
				+ "/sql-mms-"
				+ ConfigInfo.DB_VENDOR_NAME.toLowerCase()
				+ "-mybatis.xml";
			if ( MybatisDBPool.addMappers(mapper_file) < 0) {
				System.out.println(
						"can't find mapper file=["+mapper_file+"]");
				return;
			}			
		}
		
		
		if ( n_res < 0 ) { 
			System.out.println(
					   "can't create datasource."
					   +" err=["+MybatisDBPool.getLastErrorMessage()+"]");
             return ;
		 }
		
		// mDBLogic is assigned before the session is tested, so it is non-null after this point
		// even when the connection then fails.
		mDBLogic = new DBLogicMyBatis();
		
		if ( mDBLogic.getSession() < 0 ) {
			System.out.println("Database Connection Failed."
				   +" ErrCode=["+mDBLogic.getErrCode()
				   +"], ErrMsg=["+mDBLogic.getErrMsg()+"]");
			System.out.println("connect check fail.\r\n"+
					"please check config file before select '2 : DBMS Connection Checkup'.");
		} else {
			System.out.println("["+ConfigInfo.DB_USER+"] is successfully connected to Database.");
			System.out.println("===================== DB STATUS =====================");
			System.out.println("-- Driver : "+ConfigInfo.DB_DRIVER);
			System.out.println("-- Url    : "+ConfigInfo.DB_URL);
			System.out.println("-- ID     : "+ConfigInfo.DB_USER);
			System.out.println("-- Pwd    : "+ConfigInfo.DB_PASS);			
			// disconnect 
			mDBLogic.close();
			
		}
	}
	

	/**
	 * Loops until the parsed number is in 0..2; the screen labels choice 2 as LMS while the code
	 * compares it with SEND_MMS.
	 */
	private int menuTestSend(){
		
		int num = -1;
		System.out.println("");
		System.out.println("");
		System.out.println("*******************************************");
		System.out.println("* Test Send Message *");
		System.out.println("* Select Message Type *");
		System.out.println("*******************************************");
		System.out.println("1 : SMS");
		System.out.println("");
		System.out.println("2 : LMS");
		System.out.println("");
		System.out.println("0 : Exit");
		System.out.println("");

		while ( num < MENU_MIN_NUM || num > SEND_MMS ) {
			
			System.out.print("Select checkup menu number : ");
			Scanner scan = new Scanner(System.in);
			num = Util.atoi(scan.next());
			
		}
		return num;
		
	}
	/**
	 * Choice 1 maps to module type 0 and choice 2 to type 1; 0 or any other value returns without
	 * connecting.
	 */
	private void sendMessage(){
		
		int menu = menuTestSend();
		
		int module_type = 4;
		
		if ( SEND_SMS == menu ) {
			module_type = 0;
		}
		else if ( SEND_MMS == menu ) {
			module_type = 1;
		}
		else    return;	
		
		SimpleSender test = new SimpleSender(module_type);
		System.out.println("\r\nTry to connect message server.");
		if ( test.connect() < 0 ) {
			System.out.println("server connect failed.\r\n");
			return ;
		}
		System.out.println("server connect success.\r\n");
	
		// Phone numbers are read with next, so each must be a single token without spaces.
		Scanner scan = new Scanner(System.in);
		
		System.out.print("수신자 전화번호를 입력하세요 : ");
		String phone = scan.next();
		System.out.print("발신자 전화번호를 입력하세요 : ");
		String callback = scan.next();
		// This discards the rest of the callback line, so the following nextLine reads the message
		// itself and not an empty leftover.
		scan.nextLine();
		System.out.print("메세지 내용을 입력하세요 : ");
		String msg 	= scan.nextLine();
		
		
		if (test.send(phone, callback, msg) < 0 ) System.out.println("send failed.");
		else System.out.println("send success.");
		
		test.disconnect();
		
	}
	/**
	 * Opens a fresh session on the DBLogic object created by option 1, reads one message from the
	 * send table and prints it under conversion types 1 to 7.
	 */
	private void CheckupCharset(){
		
		
		if ( mDBLogic == null ){
			System.out.println(
					   "please execute '1 : DBMS Connection Checkup' menu before select '3 : DB Character Set Checkup'");
             return ;
		}
		
		if ( mDBLogic.getSession() < 0 ) {
			System.out.println("Database Connection Failed."
				   +" ErrCode=["+mDBLogic.getErrCode()
				   +"], ErrMsg=["+mDBLogic.getErrMsg()+"]");
		} else {
			System.out.println("["+ConfigInfo.DB_USER+"] is successfully connected to Database.");
			
	        int menu = menuTestSend();
			
			int module_type = 4;
			
			if ( SEND_SMS == menu ) {
				module_type = 0;
			}
			else if ( SEND_MMS == menu ) {
				module_type = 1;
			}
			else    return;

			// set table name
			mDBLogic.setTable(module_type, 1); 
			
			// The module name prefixes the MyBatis statement id, giving statement ids like
			// name.select_msg_from_send for the chosen module.
			String module_name = ModuleDef.convertTypeToName(module_type);
			
			
			
			HashMap<String, String> hm = new HashMap<String, String>(); 
			
			// TNAME carries the send table name chosen by setTable into the query.
			hm.put("TNAME", mDBLogic.sendTableName);
			List<HashMap<String,String>>  list = mDBLogic.select(module_name+".select_msg_from_send", hm);
			if (  list == null ) {
				System.out.println("can't select. E="+mDBLogic.getErrMsg());
			}
			else if ( list.size() > 0 ) {
				// Only the first returned row is shown, and the column is read under the name held
				// in msgName.
				String msg = list.get(0).get(mDBLogic.msgName);
				System.out.println("read data : "+msg );
				
				System.out.println("");			
				System.out.print("1. NO_CONVERSION : "	+ CharConverter.encodeMsg(msg, 1)	+"\r\n");
				System.out.print("2. KSC5601 => 8859_1 : "	+ CharConverter.encodeMsg(msg, 2) +"\r\n");
				System.out.print("3. ISO8859_1 => EUC_KR : "+ CharConverter.encodeMsg(msg, 3)+"\r\n");
				System.out.print("4. ASCII => KOR : "		+ CharConverter.encodeMsg(msg, 4)		+"\r\n");
				System.out.print("5. UTF-8 => UTF-8 : "		+ CharConverter.encodeMsg(msg, 5)		+"\r\n");
				System.out.print("6. ISO8859_1 => UTF-8 : "	+ CharConverter.encodeMsg(msg, 6)	+"\r\n");
				System.out.print("7. CP1252 => UTF-8 : "		+ CharConverter.encodeMsg(msg, 7)	+"\r\n");
				
			} else {
				System.out.println("select data iz zero");
			}
			
			// disconnect 
			mDBLogic.close();
		}
	
	}
	
	/**
	 * Dispatches on the menu number; 0 and any value with no match do nothing, and configFile is
	 * not read here.
	 */
	public void SelectMenu(String configFile,int menu){
		if( menu == SERVER_CHECKUP) {
			checkupServerConnection();
		} else if (menu == DBMS_CHECKUP) {
			checkupDBMSConnection();
		}else if ( menu == CHARSET_CHECKUP ){
			CheckupCharset();
		}else if (menu == TEST_SEND) {
			sendMessage();
		}
	}

	/**
	 * Prints the main menu and loops until a number in 0..4 is read.
	 */
	public int PrintIntro(){

		int num = -1;

		System.out.println("");
		System.out.println("");
		System.out.println("*******************************************");
		System.out.println("* LG U+ SMS/MMS Agent Setup Checker V.1.1 *");
		System.out.println("*******************************************");
		System.out.println("");
		System.out.println("1 : DBMS Connection Checkup");
		System.out.println("");
		System.out.println("2 : Server Connection Checkup");
		System.out.println("");
		System.out.println("3 : DB Character Set Checkup");
		System.out.println("");
		System.out.println("4 : Message Send Test");
		System.out.println("");
		System.out.println("0 : Exit");
		System.out.println("");
		
		try { 
			while ( num < MENU_MIN_NUM || num >= MENU_MAX_NUM ) {

				System.out.print("Select checkup menu number : ");
				Scanner scan = new Scanner(System.in);
				num = Util.atoi(scan.next());

			}
		} catch ( Exception e ) {
			// Any exception while reading, for example NoSuchElementException from Scanner once
			// input is exhausted, is treated as choosing Exit, which ends the loop in main.
			return 0;
		}

		return num;
	}

	/**
	 * Both config and process_id must be set as -D system properties; initialize, addConfig and
	 * reload then run in that order and any failure ends the program silently.
	 */
	public static void main(String[] args) {

		// 커맨드 파라메터 분석
		String config_file = System.getProperty("config");
		String process_id = System.getProperty("process_id");


		if ( config_file == null || process_id == null ) {
			System.out.println(
					"Usage : java  -Dprocess_id=name -Dconfig=config_file "+XMain.class.getName());
			return ;
		}
		// 컨피그 정보 생성 
		if ( ConfigInfo.initialize(config_file,process_id) < 0)  return ;
		// 컨피그 파일 설정
		if ( Config.addConfig(config_file) < 0) return ;
		// 컨피그 정보 로드 
		if ( !ConfigInfo.reload()) return ;

		// app 설정전 로깅 설정
		LogPool.pathRoot( ConfigInfo.LOG_SET_PATH);
		// Logging is set up from the loaded configuration before the checker runs, so reload must
		// succeed first.
		LogPool.level( ConfigInfo.LOG_SET_LEVEL);			
		LogPool.setMode(LogPool.MODE_SIMPLE);
		LogPool.sysPrefix("sys");
		LogPool.getSysLogger().levelRedirection(ConfigInfo.LOG_SET_REDIRECTION);
		ConfigInfo.setLog(LogPool.getSysLogger());
		ConfigInfo.writeLog();

		AgentSetupChecker checker = new AgentSetupChecker();

		int menu = -1; 

		// Runs until PrintIntro returns 0, either by choice or because reading input threw.
		while ( menu!= 0 ){
			menu = checker.PrintIntro();
			checker.SelectMenu(config_file,menu);
		}
		System.out.println("");
	}
}
