/*
 * Runs an interactive benchmark of the send-table database and the message session for one module,
 * either sms or mms, chosen from configuration. main loads configuration, then sets up logging,
 * the MyBatis data source and the mapper files, asks for a row count and a test table name, and
 * makes sure that table exists. Menu choice 1 times inserts, selects, updates and deletes against
 * the table. Choice 2 connects to the message server, inserts rows, and times deliver and
 * deliver-ack for each selected row before deleting it. The methods share dbLogic, simpleSender
 * and the net session, so connect must run before send and receive.
 */
package priralio.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.db.field.MMSDBField;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.AgentLog;
import priralio.main.XMain;
import priralio.mms.api.LGUMMSPacket;
import priralio.sms.api.LGUSMSPacket;

import yoyozo.config.xml.Config;
import yoyozo.logx.LogPool;
import yoyozo.mybatis.MybatisDBPool;
import yoyozo.net.Net;
import yoyozo.util.Util;

/**
 * Holds per-operation timings that getGradeString turns into grade labels, plus DB and sender
 * helpers built for the same module type.
 */
public class PerformanceChecker 
{
	/**
	 * Operation codes accepted by getGradeString; any other value yields an empty grade.
	 */
	public static final int SELECT = 1;
	public static final int INSERT = 2;
	public static final int UPDATE = 3;
	public static final int DELETE = 4;
	public static final int BIND = 5;
	public static final int DELIVER = 6;
	public static final int DELIVER_ACK = 7;
	
	SimpleSender simpleSender = null;
	DBLogicMyBatis dbLogic = null;
	/**
	 * Compared with "sms" and "mms" to choose field names and packet types, and used as the prefix
	 * of every MyBatis query id, as in "sms.insert_into_send_table" when it is "sms".
	 */
	String moduleName = "";
	/**
	 * Starts as dbLogic's send table name with "_TEST" appended, and is passed to each query as
	 * TNAME or FROM_TNAME.
	 */
	String testTable = "";
	/**
	 * Number of rows each menu test inserts; main overwrites it from user input.
	 */
	int testCount = 1000;
	/**
	 * Session stored by connect(); send and receive cast it to the SMS or MMS packet type, so it
	 * must be set before they run.
	 */
	Net net = null;
	
	AgentLog log = new AgentLog(LogPool.getLogger("test"));
	
	boolean isConnect = false; 
	/**
	 * Timing values read by getGradeString; within this class only bindTime is assigned, by
	 * connect().
	 */
	int selectTime = 0;
	int insertTime = 0;
	int updateTime = 0;
	int deleteTime = 0;
	int bindTime = 0;
	int deliverTime = 0;
	int deliverAckTime = 0;
	
	/**
	 * Builds the DB logic and the sender for one module type and derives the default test table
	 * from dbLogic's send table name.
	 */
	public PerformanceChecker(int module_type)
	{
		moduleName = ModuleDef.convertTypeToName(module_type);
		
		dbLogic = new DBLogicMyBatis(module_type);
		simpleSender = new SimpleSender(module_type);
		testTable =  dbLogic.sendTableName + "_TEST";
	}
	
	public void setIsConnect(boolean connect)
	{
		isConnect = connect;
	}
	
	public boolean getIsConnect()
	{
		return isConnect;
	}
	
	public void setSelectTime(int time)
	{
		selectTime = time;
	}
	
	public int getSelectTime()
	{
		return selectTime;
	}
	
	public void setInsertTime(int time)
	{
		insertTime = time;
	}
	
	public int getInsertTime()
	{
		return insertTime;
	}
	
	public void setUpdateTime(int time)
	{
		updateTime = time;
	}
	
	public int getUpdateTime()
	{
		return updateTime;
	}

	public void setDeleteTime(int time)
	{
		deleteTime = time;
	}
	
	public int getDeleteTime()
	{
		return deleteTime;
	}
	
	public void setBindTime(int time)
	{
		bindTime = time;
	}
	
	public int getBindTime()
	{
		return bindTime;
	}
	
	public void setDeliverTime(int time)
	{
		deliverTime = time;
	}
	
	public int getDeliverTime()
	{
		return deliverTime;
	}

	public void setDeliverAckTime(int time)
	{
		deliverAckTime = time;
	}
	
	public int getDeliverAckTime()
	{
		return deliverAckTime;
	}
	
	public void setTestTable(String name)
	{
		testTable = name;
	}
	
	public String getTestTable()
	{
		return testTable;
	}
	
	public void setTestCount(int count)
	{
		testCount = count;
	}
	
	public int getTestCount()
	{
		return testCount;
	}
	
	/**
	 * Elapsed DB time reported by the sender, which main counts as the update time after a deliver
	 * ack; -1 if there is no sender.
	 */
	public long getSessionDBElpaseTime()
	{
		if(simpleSender != null) return simpleSender.getDBElapseTime();
		
		return -1;
	}
	
	/**
	 * Elapsed time reported by dbLogic; main reads it right after each insert, select, update or
	 * delete to charge it to that operation.
	 */
	public long getDBElapseTime()
	{ 
		if(dbLogic != null) return dbLogic.getElapseTime(); 
		
		return -1;
	}
	
	public int getDBSession()
	{
		if(dbLogic != null) return dbLogic.getSession(); 
		
		return -1;
	}
	
	/**
	 * Maps an operation code to a grade label by comparing its stored time with fixed thresholds,
	 * where higher times give the first, worse label; an unknown code returns an empty string.
	 */
	public String getGradeString(int type)
	{
		String grade = "";
		int millisecond = 0;
		
		switch(type)
		{
			case SELECT:
				millisecond = selectTime;
				// Above 500 gives the first label, above 60 the second, otherwise the third; e.g.
				// selectTime 75 fails 75 > 500 but passes 75 > 60, so it gets the second label.
				if(millisecond > 500) grade = "점검 필요";
				else if(millisecond > 60) grade = "양호";
				else grade = "우수";
				break;
			// The three write operations share one set of thresholds and differ only in which
			// stored time is checked.
			case INSERT:
			case UPDATE:
			case DELETE:
				if(INSERT == type) millisecond = insertTime;
				else if(UPDATE == type) millisecond = updateTime;
				else if(DELETE == type) millisecond = deleteTime;
				// Example: updateTime 3 is not above 30 but is above 2, so it gets the second
				// label; 2 or less gets the third.
				if(millisecond > 30) grade = "점검 필요";
				else if(millisecond > 2) grade = "양호";
				else grade = "우수";
				break;
			case BIND:
				millisecond = bindTime;
				// Only a negative bind result, which connect() stores on failure, gets the first
				// label; any other value gets the second.
				if(millisecond < 0) grade = "점검 필요"; 
				else grade = "양호";
				break;
			case DELIVER:
				millisecond = deliverTime;
				// Deliver and deliver-ack have two outcomes each: above 30, or above 10 for the
				// ack, gives the first label.
				if(millisecond > 30) grade = "점검 필요";
				else grade = "양호";
				break;
			case DELIVER_ACK:
				millisecond = deliverAckTime;
				if(millisecond > 10) grade = "점검 필요";
				else grade = "양호";
				break;
		}
		
		return grade;
	}
	
	/**
	 * Prints the current DB error inside a framed console box, one row per line of the message,
	 * each line padded to 75 characters so the right border lines up.
	 */
	public void printErrorMessage()
	{
		String message = getDBError();
		
		System.out.println("#    * 다음의 에러메시지를 확인해 주시기 바랍니다.                            #");
		String[] messages = message.split("\n");
		if(messages != null)
		{
			for(int i=0; i < messages.length; i++)
				System.out.println( String.format("#  %-75s#", messages[i]));
		}
		else
		{
			System.out.println( String.format("#  %-75s#", message));
		}
		System.out.println("#                                                                             #");
	}
	
	public int getSession()
	{
		return dbLogic.getSession();	
	}
	
	/**
	 * Uses the MyBatis pool's last error message, and falls back to dbLogic's own message only
	 * when the pool's message equals "".
	 */
	public String getDBError()
	{
		String error = "";
		if("".equals(MybatisDBPool.getLastErrorMessage()))
		{
			error = dbLogic.getErrMsg();
		}
		else
		{
			error = MybatisDBPool.getLastErrorMessage();
		}
	
		return error;
	}
	
	/**
	 * Ensures the test table exists, using the module's create-table and create-index query ids.
	 */
	public int createTable()
	{
		int n_res = dbLogic.checkTable(testTable);
		// -100 from checkTable is treated as a DB failure: the error is printed and -1 returned,
		// which makes main stop.
		if(n_res == -100)
		{
			printErrorMessage();
			
			return -1;
		}
		
		// -1 means the table is missing, so it is created; a create that does not return a
		// positive value only skips the message and still returns 1.
		if(n_res == -1)
		{
			if(dbLogic.createTable(testTable, moduleName + ".create_send_table", moduleName + ".create_send_table_indexes") > 0)
				System.out.println("create table ["+testTable+"]");
			
		}
		else
		{
			System.out.println("alreay exits table ["+testTable+"]");
		}
		
		return 1;
	}
	
	/**
	 * Inserts one fixed sample row into the test table, using SMS or MMS field names by module;
	 * returns -1 when the insert reports no rows or fails, else 1.
	 */
	public int insert()
	{
		HashMap<String,String> hm = new HashMap<String,String>();
		
		if("sms".equals(moduleName))
		{
			hm.put(SMSDBField.TR_PHONE, "01123456789");
			hm.put(SMSDBField.TR_CALLBACK, "01123456789");
			hm.put(SMSDBField.TR_MSG, "insert test");
		}
		else if("mms".equals(moduleName))
		{
			hm.put(MMSDBField.PHONE, "01123456789");
			hm.put(MMSDBField.CALLBACK, "01123456789");
			hm.put(MMSDBField.SUBJECT, "test title"); 
			hm.put(MMSDBField.MSG, "insert test");
		}
		
		hm.put("TNAME", testTable);
		
		String query_id = moduleName + ".insert_into_send_table";
		int n_res = dbLogic.insert(query_id, hm);
		if(n_res <= 0)
		{
			System.out.println(String.format("can't DB insert. Qry=[%s] Params=[%s] Err=[%s]", query_id, hm, dbLogic.getErrMsg()));

			return -1;
		}
		else
			log.debug("insert T=[%s]", dbLogic.getElapseTime());
		
		return 1;
	}
	
	/**
	 * Runs the module's submit-result update on one selected row, keyed by the value under
	 * dbLogic.pkName; returns -1 for null data or when no row is updated.
	 */
	public int update(HashMap<String,String> data)
	{
		if(data == null) { System.out.println("data is null"); return -1;}
		
		// String.valueOf turns a missing key into the string "null" instead of throwing.
		String key = String.valueOf(data.get(dbLogic.pkName));
		
		HashMap<String,String> hm = new HashMap<String,String>();
		
		if("sms".equals(moduleName))
		{
			hm.put(SMSDBField.TR_NUM, key);
		}
		else if("mms".equals(moduleName))
		{
			hm.put(MMSDBField.MSGKEY, key);
		}

		hm.put("TNAME", testTable);
			
		String query_id = moduleName + ".update_on_submitres";
		int n_res = dbLogic.update(query_id, hm);
		if(n_res <= 0)
		{
			System.out.println(String.format("can't DB insert. Qry=[%s] Params=[%s] Err=[%s]", query_id, hm, dbLogic.getErrMsg()));

			return -1;
		}
		else
			log.debug("update T=[%s]", dbLogic.getElapseTime());
		
		return 1;
	}

	/**
	 * Deletes one selected row by the same key as update(); this query takes the table name under
	 * FROM_TNAME instead of TNAME.
	 */
	public int delete(HashMap<String,String> data)
	{
		if(data == null) { System.out.println("data is null"); return -1;}
		
		String key = String.valueOf(data.get(dbLogic.pkName));

		HashMap<String,String> hm = new HashMap<String,String>();
		
		if("sms".equals(moduleName))
		{
			hm.put(SMSDBField.TR_NUM, key);
		}
		else if("mms".equals(moduleName))
		{
			hm.put(MMSDBField.MSGKEY, key);
		}
		
		hm.put("FROM_TNAME", testTable);
		
		String query_id = moduleName + ".delete_from_send_table";
		int n_res = dbLogic.delete(query_id, hm);
		if(n_res <= 0)
		{
			System.out.println(String.format("can't DB insert. Qry=[%s] Params=[%s] Err=[%s]", query_id, hm, dbLogic.getErrMsg()));

			return -1;
		}
		else
			log.debug("delete T=[%s]", dbLogic.getElapseTime());
		
		return 1;
	}
	
	/**
	 * Fetches the module's rows to send from the test table; on a null result the error is
	 * printed, and the elapsed time is logged either way.
	 */
	public List<HashMap<String,String>> select()
	{
		HashMap<String,String> hm = new HashMap<String,String>();
		
		hm.put("TNAME", testTable);
		
		String query_id = moduleName + ".select_data_to_send";
		List<HashMap<String,String>> list = dbLogic.select(query_id, hm);
		if(list == null)
			System.out.println(String.format("can't DB select. Qry=[%s] Params=[%s] Err=[%s]", query_id, hm, dbLogic.getErrMsg()));
		
		log.debug("select T=[%s]", dbLogic.getElapseTime());
		
		return list;
	}
	

	/**
	 * Delivers one row over the session that connect() stored, using the sender's LGU key with
	 * "LGU" removed as the id. main adds a non-negative result to the deliver total; -1 is
	 * returned when the module is neither sms nor mms.
	 */
	public int send(HashMap<String, String> data)
	{
		int n_res = -1;
		
		String key = simpleSender.getSessionKey("LGU");
		String id = key.replace("LGU", "");

		if("sms".equals(moduleName))
			n_res = simpleSender.processDeliverLGUSMS((LGUSMSPacket)net, id, data);
		else if("mms".equals(moduleName))
			n_res = simpleSender.processDeliverLGUMMS((LGUMMSPacket)net, id, data);
		
		return n_res;
	}
	
	/**
	 * Processes the deliver ack for one row in the same way as send(); main skips the update and
	 * ack times for that row on a negative result.
	 */
	public int receive(HashMap<String, String> data)
	{
		int n_res = -1;
		String key = simpleSender.getSessionKey("LGU");
		String id = key.replace("LGU", "");
		
		if("sms".equals(moduleName))
		{
			n_res = simpleSender.processDeliverAckLGUSMS((LGUSMSPacket)net, id, data);
			if(n_res < 0) return n_res;
		}
		else if("mms".equals(moduleName))
		{
			n_res = simpleSender.processDeliverAckLGUMMS((LGUMMSPacket)net, id, data);
		}
		
		return n_res;
	}
	
	/**
	 * Initializes the sender's DB, connects to the message server and stores the session used by
	 * send and receive; a negative value means DB or connect failure, and -1 means no session was
	 * found.
	 */
	public int connect()
	{
		int n_res = simpleSender.initializeDB();
		if(n_res < 0)
		{
			System.out.println("db iniialize fail.");
			
			return n_res; 
		}
		
		System.out.println("\r\nTry to connect message server.");
		n_res = simpleSender.connect();
		// The raw connect result is stored as the bind time before the check, so a failed connect
		// leaves a negative bindTime, which BIND grades with the first label.
		setBindTime(n_res);
		if(n_res < 0)
		{
			setIsConnect(false);
			System.out.println("server connect failed.\r\n");
			
			return n_res;
		}
		else
			setIsConnect(true);
		
		System.out.println("server connect success.\r\n");

		// The same LGU key lookup as in send and receive, so all three use this one session.
		String key = simpleSender.getSessionKey("LGU");
		net = simpleSender.getSession(key);
		if(net == null)
		{
			System.out.println("session is null");
			return -1;
		}
		
		return n_res;
	}
	
	public void disconnect()
	{
		simpleSender.disconnect();
	}
	
	/**
	 * Entry point; needs the config and process_id system properties, and each setup step below
	 * ends main as soon as it reports failure.
	 */
	public static void main(String[] args)
	{
		int n_res = -1;
		
		try 
		{
			String config_file = System.getProperty("config");
			String process_id = System.getProperty("process_id");
		
			if(config_file == null || process_id == null)
			{
				Util.llog("Usage : java  -Dprocess_id=name -Dconfig=config_file " + XMain.class.getName());
				return;
			}

			// Configuration is initialized, added to Config and reloaded, in that order.
			n_res = ConfigInfo.initialize(config_file, process_id);
			if(n_res < 0)
				return;

			n_res = Config.addConfig(config_file);
			if (n_res < 0)
				return;

			if(!ConfigInfo.reload())
			{	
				return;
			}
		
			// Logging is set up before writeLog so the loaded configuration goes through the
			// system logger.
			LogPool.pathRoot(ConfigInfo.LOG_SET_PATH);
			LogPool.level(ConfigInfo.LOG_SET_LEVEL);
			LogPool.setMode(LogPool.MODE_SIMPLE);
			LogPool.sysPrefix("sys");
			
			LogPool.getSysLogger().levelRedirection(ConfigInfo.LOG_SET_REDIRECTION);
			
			ConfigInfo.setLog(LogPool.getSysLogger());
			ConfigInfo.writeLog();
			
			// Registers the data source, with mybatis.xml on the classpath, before any mapper
			// files are added.
			n_res = MybatisDBPool.addDataSourceInfo(ConfigInfo.DB_DRIVER, ConfigInfo.DB_URL, ConfigInfo.DB_USER, ConfigInfo.DB_PASS, ConfigInfo.DB_MAX_ACTIVE, ConfigInfo.DB_MAX_IDLE, ConfigInfo.DB_VALIDATION_QUERY, "/priralio/repository/mybatis.xml", false);
			if(n_res < 0)
			{
				Util.llog("can't create datasource. err=[" + MybatisDBPool.getLastErrorMessage()+"]");
				return;
			}

			String mapper_file = "";
			
			// Each enabled feature adds a mapper file built from HOME_DIR, the schema type and the
			// lower-cased DB vendor name; a file that cannot be added ends the program.
			if(ConfigInfo.IS_AGENT_USE_WATCHDOG)
			{
				mapper_file = ConfigInfo.HOME_DIR+"/conf/watchdog/sql-"+ConfigInfo.DB_VENDOR_NAME.toLowerCase()+"-watchdog.xml";
				
				if(MybatisDBPool.addMappers(mapper_file) < 0)
				{
					Util.llog("can't find mapper file=[" + mapper_file+"]");
					return;
		        }
			}
	
			if(ConfigInfo.IS_AGENT_USE_SMS || ConfigInfo.IS_AGENT_USE_SMS_RECEIVER || ConfigInfo.IS_AGENT_USE_SMSMO)
			{
				mapper_file = ConfigInfo.HOME_DIR+"/conf/sms/"+ConfigInfo.SCHEMA_TYPE + "/sql-sms-"+ConfigInfo.DB_VENDOR_NAME.toLowerCase()+"-mybatis.xml";
				if(MybatisDBPool.addMappers(mapper_file) < 0)
				{
					Util.llog("can't find mapper file=[" + mapper_file+"]");
					return;
		        }
			}

			if(ConfigInfo.IS_AGENT_USE_MMS || ConfigInfo.IS_AGENT_USE_MMS_RECEIVER || ConfigInfo.IS_AGENT_USE_MMSMO)
			{
				mapper_file = ConfigInfo.HOME_DIR+"/conf/mms/"+ConfigInfo.SCHEMA_TYPE + "/sql-mms-"+ConfigInfo.DB_VENDOR_NAME.toLowerCase()+"-mybatis.xml";
				if(MybatisDBPool.addMappers(mapper_file) < 0)
				{
					Util.llog("can't find mapper file=[" + mapper_file+"]");
					return;
		        }
			}
			
			// Passes module type 1 when MMS sending is enabled and 0 otherwise, so one run tests a
			// single module.
			PerformanceChecker db = new PerformanceChecker(ConfigInfo.IS_AGENT_USE_MMS ? 1 : 0);

			System.out.println(MybatisDBPool.getInfo());
			
			// A result of 0 or less from getSession stops the program before any prompt.
			if(db.getSession() <= 0)
			{
				System.out.print("error get session");
				return;
			}

			Scanner scan = new Scanner(System.in);
			
			System.out.println("initialize");
			System.out.print("test count : " );
			String result = scan.nextLine();
			db.setTestCount(Util.atoi(result));
			System.out.print("test table : ");
			result = scan.nextLine();
			// The typed name replaces the default _TEST table for every later query.
			db.setTestTable(result);
			System.out.print("count : " + db.getTestCount() + ", table : " + db.getTestTable());
			if(db.createTable() <= 0)
			{
				System.out.print("error create table");
				return;
			}
			
			// count starts as the typed test count, but each menu test then overwrites it with the
			// number of rows it processed, and the next test inserts that many rows.
			int count = db.getTestCount();
			
			while(true)
			{
				System.out.println("1 : db Test");
				System.out.println("2 : send Test");
				System.out.println("0 : exit");
				System.out.print("input : ");
				
				result = scan.nextLine();
				
				if("1".equals(result))
				{
					int sum = 0;
					// Each successful insert adds its elapsed time; failed inserts add nothing but
					// still count in the divisor.
					for(int i=0; i < count; i++)
					{
						n_res = db.insert();
						if(n_res > 0) 
							sum += db.dbLogic.getElapseTime();
					}
					
					// The average uses integer division; e.g. a sum of 2500 over a count of 1000
					// prints 2.
					System.out.println(String.format("Insert - Total=[%s] [%s/%s=%s]", sum, sum, count, (sum/count)));
					
					List<HashMap<String, String>> list = null;
					sum = 0;
					// Ten selects give the select total and its average over 10.
					for(int i=0; i < 10; i++)
					{
						list = db.select();
						if(list != null)
						{
							sum += db.dbLogic.getElapseTime();
							System.out.println(String.format("Selcet - [%s]", db.dbLogic.getElapseTime()));
						
						}
					}

					System.out.println(String.format("Selcet - Total=[%s] [%s/%s=%s]", sum, sum, 10, (sum/10)));
					
					// The drain loop repeats until select returns null or an empty list, so it
					// depends on update and delete taking rows out of what the select query
					// returns.
					count = 0;
					int update_sum = 0;
					int delete_sum = 0; 

					while((list = db.select()) != null && list.size() > 0)
					{
						for(int i = 0; i < list.size(); i++)
						{
							HashMap<String, String> data = list.get(i);
							if(data != null)
							{
								// A row is deleted only after its update succeeds, and each time
								// is added only on success.
								if(db.update(data) > 0)
								{
									update_sum += db.dbLogic.getElapseTime();
									
									if(db.delete(data) > 0)
										delete_sum += db.dbLogic.getElapseTime();
								}
							}
						}
					
						count += list.size();
					}
					
					if(count > 0)
					{
						System.out.println(String.format("Update - Total=[%s] [%s/%s=%s]", update_sum, update_sum, count, (update_sum/count)));
						System.out.println(String.format("Delete - Total=[%s] [%s/%s=%s]", delete_sum, delete_sum, count, (delete_sum/count)));
					}
				}
				else if("2".equals(result))
				{
					// Goes back to the menu unless connect gives a positive result.
					n_res = db.connect();
					if(n_res <= 0) continue;
					
					long insert_sum = 0;
					for(int i=0; i < count; i++)
					{
						n_res = db.insert();
						if(n_res > 0) 
							insert_sum += db.dbLogic.getElapseTime();
					}
					
					System.out.println(String.format("Insert - Total=[%s] [%s/%s=%s]", insert_sum, insert_sum, count, (insert_sum/count)));
					
					// Pauses via Util.sleep(1000) before selecting the inserted rows.
					Util.sleep(1000);
					
					List<HashMap<String, String>> list = null; 
					count = 0;
					int deliver_sum = 0;
					int deliver_ack_sum = 0;
					int update_sum = 0;
					int delete_sum = 0;
					
					while((list = db.select()) != null && list.size() > 0)
					{
						System.out.println(String.format("Selcet - %s건 - 소요시간 %s ms", list.size(), db.dbLogic.getElapseTime()));
						for(int i=0; i < list.size(); i++)
						{
							HashMap<String, String> data = list.get(i);
							if(data != null)
							{
								// The row carries the test table name into the sender's deliver
								// and ack handling.
								data.put("TNAME", db.getTestTable());
								// A negative send result skips both the ack and the delete for
								// this row.
								int send_time = db.send(data);
								if(send_time >= 0)
								{
									deliver_sum += send_time;
									
									int receive_time = db.receive(data);
									if(receive_time >= 0)
									{
										// This update time comes from the sender's DB work during
										// ack handling, not from dbLogic.
										update_sum += db.getSessionDBElpaseTime();
										
										deliver_ack_sum += receive_time;
									}
									
									// Once the send has succeeded, the delete runs whether the ack
									// succeeded or not.
									if(db.delete(data) > 0)
										delete_sum += db.getDBElapseTime();
								}
							}
						}
					
						count += list.size();
					}
					
					if(count > 0)
					{
						System.out.println(String.format("DLV - Total=[%s] [%s/%s=%s]", deliver_sum, deliver_sum, count, (deliver_sum/count)));
						System.out.println(String.format("DAK - Total=[%s] [%s/%s=%s]", deliver_ack_sum, deliver_ack_sum, count, (deliver_ack_sum/count)));
						System.out.println(String.format("Update - Total=[%s] [%s/%s=%s]", update_sum, update_sum, count, (update_sum/count)));
						System.out.println(String.format("Delete - Total=[%s] [%s/%s=%s]", delete_sum, delete_sum, count, (delete_sum/count)));
					}
					
					// Disconnects after each send test, so the next choice 2 connects again.
					db.disconnect();
				}
				else if("0".equals(result))
				{
					break;
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
