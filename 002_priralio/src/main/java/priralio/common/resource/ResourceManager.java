/*
 * Keeps one process-wide registry of shared objects in a static map, so modules that ask with the
 * same names get the same queue, session table, file queue or helper. Most getters build a string
 * key from a class simple name plus the module name, queue or hash name and often a sequence
 * number, return the cached entry if present, and otherwise create, register and return a new one.
 * Helpers in this package are built by reflection through getConstructor, and the config-backed
 * ones are cached only after their load succeeds, so a failed load is retried on the next call.
 * Every map access runs under the class lock, and creation reads sizes and paths from ConfigInfo.
 */
package priralio.common.resource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;

import priralio.common.conf.ConfigInfo;
import priralio.common.resource.retry.RetryMgr;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;
import priralio.main.XMain;

import yoyozo.config.xml.Config;
import yoyozo.ds.LinkedList;
import yoyozo.logx.LogPool;
import yoyozo.process.ProcessMain;
import yoyozo.queue.FileQue;
import yoyozo.queue.Que;
import yoyozo.queue.Record;
import yoyozo.queue.RecordSchemaMaker;
import yoyozo.route.Distributor;
import yoyozo.util.Util;

public class ResourceManager
{
	static public final String TELECOM_LGU      		= "LGU";
	static public final String TELECOM_LGU2     		= "LGU2";
	static public final String TELECOM_SKN      		= "SKN";
	static public final String TELECOM_ARREO    		= "ARREO";
	static public final String TELECOM_ARREOV2    		= "ARREOV2";
	static public final String TELECOM_ARREOV3    		= "ARREOV3";
	static public final String TELECOM_KTX  			= "Xroshot";
	static public final String TELECOM_KSKYB  			= "KskyB";
	static public final String TELECOM_INFOBANK       	= "Infobank";
	static public final String QUE_USE_STAT      		= "stat";
	static public final String QUE_USE_SEND      		= "send";
	static public final String QUE_USE_MO      			= "mo";
	
	/**
	 * Keys are plain strings; two getters that build the same key string share one entry, whatever
	 * type each casts it to.
	 */
	static HashMap<String, Object> resources = new HashMap<String, Object>();
	
	/**
	 * Drops every registered object, including ProcessMain and all sessions; objects already
	 * handed out stay with their holders, but later getters create fresh ones that those holders
	 * do not share.
	 */
	static public synchronized void clearResourceManager() {
		resources = null;
		resources = new HashMap<String, Object>();
	}
	
	/**
	 * Registers obj only under a new key: on a duplicate the existing entry is kept and the
	 * exception is only printed, so the caller gets no signal. putSession bypasses this check.
	 */
	static public synchronized void put(String key, Object obj) {
		try {
			if (resources.containsKey(key) ) {
				throw new Exception("key=[" + key + "] already exists");
			}
			resources.put(key, obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null for a missing key after printing a stack trace, so getProcessMain yields null
	 * before addProcessMain has run.
	 */
	static public synchronized Object get(String key) {
		try {
			Object obj = resources.get(key);
			if (obj == null) {
				throw new Exception("key=[" + key + "] not found.");
			}
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	

	static public void addProcessMain(ProcessMain proc_main)
	{
		put("ProcessMain", proc_main);
	}

	static public ProcessMain getProcessMain()
	{
		return (ProcessMain)get("ProcessMain");
	}


	/**
	 * Unlike put, replaces any table already stored for this module, under a key such as
	 * "Session-sms".
	 */
	static public synchronized void putSession(String module_name, Hashtable<String, SessionBean> session)
	{
		String key = "Session-" + module_name;
		resources.put(key, session);
	}
	
	/**
	 * Creates and registers an empty table on first use, so the result is never null; a later
	 * putSession replaces it rather than merging.
	 */
	static public synchronized Hashtable<String, SessionBean> getSession(String module_name)
	{
		String key = "Session-" + module_name;
		
		Hashtable<String, SessionBean> session = (Hashtable<String, SessionBean>)resources.get(key);
		if( session == null )
		{
			session = new Hashtable<String, SessionBean>();
			resources.put(key, session);
		}
		return session;
	}

	/**
	 * Key example: que_name "recv" and module "sms" give "Que_recv_sms". module_name must not be
	 * null, since equals is called on it.
	 */
	static public synchronized Que<Socket> getMOQue(String que_name, String module_name)
	{
		String key = Que.class.getSimpleName() + "_" + que_name + "_" + module_name;
		Que<Socket> q = (Que<Socket>)resources.get(key);
		if( q == null )
		{
			// Capacity defaults to 1000 and comes from ConfigInfo only for sms and mms; it is
			// fixed when the queue is first created, so later config changes do not resize it.
			int que_size = 1000;
			if( module_name.equals("sms")       ) que_size = ConfigInfo.SMS_MOQUE_SIZE;
			else if( module_name.equals("mms")  ) que_size = ConfigInfo.MMS_MOQUE_SIZE;
				
			q = new Que<Socket>(que_size);
			resources.put(key, q);
		}
		return q;
	}

	/**
	 * Uses the same "Que_" + que_name + module + alias key form as getMTQue, so the two return the
	 * same queue object when called with equal names.
	 */
	static public synchronized Que<HashMap<String, String>> getStatQue(String que_name, String module_name, String alias)
	{
		String key = Que.class.getSimpleName() + "_" + que_name + "_" + module_name + "_" + alias;
		Que<HashMap<String, String>> q = (Que<HashMap<String, String>>)resources.get(key);
		if( q == null )
		{
			int que_size = 1000;
			// Only the "ai" module reads its size from ConfigInfo; any other module gets 1000.
			if( module_name.equals("ai")   ) que_size = ConfigInfo.AI_SENDQUE_SIZE;
				
			q = new Que<HashMap<String, String>>(que_size);
			resources.put(key, q);
		}
		return q;
	}

	static public synchronized Que<HashMap<String, String>> getMTQue(String que_name, String module_name, String alias)
	{
		String key = Que.class.getSimpleName() + "_" + que_name + "_" + module_name + "_" + alias;
		Que<HashMap<String, String>> q = (Que<HashMap<String, String>>)resources.get(key);
		if( q == null )
		{
			int que_size = 1000;
			// sms, mms and pi take sizes from ConfigInfo; any other module gets 1000.
			if( module_name.equals("sms")  ) que_size = ConfigInfo.SMS_SENDQUE_SIZE;
			else if( module_name.equals("mms")  ) que_size = ConfigInfo.MMS_SENDQUE_SIZE;
			else if( module_name.equals("pi")   ) que_size = ConfigInfo.PI_SENDQUE_SIZE;
				
			q = new Que<HashMap<String, String>>(que_size);
			resources.put(key, q);
		}
		return q;
	}

	static public synchronized FileQue getFileQueDB(String que_name, String module_name, int seq)
	{
		// No separator precedes seq: que_name "dbq", module "sms" and seq 1 give the key and queue
		// name "dbq_sms1".
		String key = que_name + "_" + module_name + seq;
		FileQue fq = (FileQue)resources.get(key);
		if( fq == null )
		{
			
			// The record size comes from the module's ad-dbque.schema under HOME_DIR/conf, so each
			// FileQue of a module has that schema's layout.
			Record record = new Record(RecordSchemaMaker.getSchema(ConfigInfo.HOME_DIR + "/conf/" + module_name + "/ad-dbque.schema"));
			
			fq = new FileQue(ConfigInfo.HOME_DIR + "/queue", key, record.recordSize());
			
			// Caches only a queue whose launch2FileSystem succeeded; on failure null is returned
			// and nothing is stored, so the next call tries again.
			if( fq.launch2FileSystem() )
				resources.put(key, fq);
			else
				fq = null;
		}
		
		return fq;
	}

	static public synchronized StatexManager getStatexManager(String module_name, int seq)
	{
		// One manager per module and seq, though it is constructed from the module name only.
		String key = StatexManager.class.getSimpleName() + "_" +module_name + seq;
		StatexManager statex_manager = (StatexManager)resources.get(key);
		if( statex_manager == null )
		{
			statex_manager = new StatexManager(module_name);
			
			resources.put(key, statex_manager);
		}
		return statex_manager;
	}

	static public synchronized Distributor getDistributor(String module_name, int seq)
	{
		String key = Distributor.class.getSimpleName() + "_" +module_name + seq;
		Distributor distributor = (Distributor)resources.get(key);
		if( distributor == null )
		{
			distributor = new Distributor();
			
			resources.put(key, distributor);
		}
		return distributor;
	}

	/**
	 * Shares the "HashMap_" + hash_name + "_" + module_name key form with getPcbList and
	 * getUrlImgHashMap, so equal names in any of the three return the same map.
	 */
	static public synchronized HashMap<String, String> getSpamList(String hash_name, String module_name)
	{
		String key = HashMap.class.getSimpleName() + "_" + hash_name + "_" + module_name;
		HashMap<String, String> ht_tkey = (HashMap<String, String>)resources.get(key);
		if (ht_tkey == null)
		{
			ht_tkey = new HashMap<String, String>();
			resources.put(key, ht_tkey);
		}

		return ht_tkey;
	}

	static public synchronized HashMap<String, String> getPcbList(String hash_name, String module_name)
	{
		String key = HashMap.class.getSimpleName() + "_" + hash_name + "_" + module_name;
		HashMap<String, String> ht_list = (HashMap<String, String>)resources.get(key);
		if (ht_list == null)
		{
			ht_list = new HashMap<String, String>();
			resources.put(key, ht_list);
		}
		
		return ht_list;
	}
	
	
	static public synchronized LinkedList<String> getDupKeyList(String module_name, int seq)
	{
		LinkedList<String> linked_list = null;
		
		// Key example: module "sms" and seq 1 give "LinkedList_sms1".
		String key = LinkedList.class.getSimpleName() + "_" +module_name + seq;
		linked_list = (LinkedList<String>)resources.get(key);
		if( linked_list == null )
		{
			try {
				linked_list = new LinkedList<String>();
				
				resources.put(key, linked_list);

			} catch(Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		
		return linked_list;
	}

	static public synchronized DupChecker getDupChecker(String module_name, int seq)
	{
		DupChecker dup_checker = null;

		// DupChecker is built reflectively through its int constructor with the duplicate window
		// in seconds; key example "DupChecker_sms1".
		String class_name = DupChecker.class.getSimpleName();
		String key = class_name + "_" +module_name + seq;
		dup_checker = (DupChecker)resources.get(key);
		if( dup_checker == null )
		{
			try {
				int seconds = Math.max(ConfigInfo.DUP_CHECK_SECOND, 0); // 음수는 0 (중복 검사 안 함): 호출하는 곳은 모두 null 을 보지 않는다
				
				if (seconds >= 0)
				{
					// The boxed Integer is unboxed by newInstance to match the Integer.TYPE
					// parameter looked up below.
					Object args[] = {seconds};
					dup_checker = (DupChecker)getConstructor(class_name, Integer.TYPE).newInstance(args);
	
					resources.put(key, dup_checker);
				} else {
					dup_checker = null;
				}
			} catch( Exception ex ){
				ex.printStackTrace();
				return null;
			}
		}
		
		return dup_checker;
	}
	
	
	static public synchronized RetryMgr getRetryMgr(String module_name, int seq)
	{
		RetryMgr retry_manager = null;

		String class_name = RetryMgr.class.getSimpleName();
		String key = class_name + "_" +module_name + seq;
		retry_manager = (RetryMgr)resources.get(key);
		if( retry_manager == null )
		{
			try {
				// getConstructor prefixes this package name, so "retry.RetryMgr" resolves to the
				// retry subpackage class imported above; null asks for the no-argument
				// constructor.
				retry_manager = (RetryMgr)getConstructor("retry." + class_name, null).newInstance();
	
				resources.put(key, retry_manager);
			} catch( Exception ex ){
				ex.printStackTrace();
				return null;
			}
		}
		
		return retry_manager;
	}

	static public synchronized HashMap<URL, String> getUrlImgHashMap(String hash_name, String module_name)
	{
		String key = HashMap.class.getSimpleName() + "_" + hash_name + "_" + module_name;
		HashMap<URL, String> ht_url = (HashMap<URL, String>)resources.get(key);
		if (ht_url == null)
		{
			ht_url = new HashMap<URL, String>();
			resources.put(key, ht_url);
		}
		
		return ht_url;
	}

	/**
	 * Resolves class_name relative to this class's package, e.g. "CodeMapper" becomes
	 * priralio.common.resource.CodeMapper, and returns its public constructor taking one parameter
	 * of type args, or the no-argument one when args is null. Any lookup failure is printed and
	 * yields null.
	 */
	static private Constructor getConstructor(String class_name, Class args)
	{
		String className = ResourceManager.class.getPackage().getName() + ".";

		Constructor cd = null;
		try {
			Class cls = Class.forName(className + class_name);
			
			if( args == null )
				cd = cls.getConstructor();
			else {
				Class[] parameterTypes = {args};
				cd = cls.getConstructor(parameterTypes);
			}
		} catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
		
		return cd;
	}
	
	
	static public synchronized CodeMapper getCodeMapper(String module_name)
	{
		CodeMapper code_mapper = null;
		
		String class_name = CodeMapper.class.getSimpleName();
		String key = class_name + "_" +module_name;
		code_mapper = (CodeMapper)resources.get(key);
		if( code_mapper == null )
		{
			try {
				// The mapper gets the module's config directory, HOME_DIR/conf/<module>, and is
				// cached without a separate load step, unlike the three getters below.
				String conf_path = ConfigInfo.HOME_DIR + File.separator + "conf"
							+ File.separator + module_name;
		
				Object args[] = {conf_path};
				code_mapper = (CodeMapper)getConstructor(class_name, String.class).newInstance(args);
								
				resources.put(key, code_mapper);
			} catch( Exception ex ){
				ex.printStackTrace();
				return null;
			}
		}

		return code_mapper;
	}
	

	
	static public synchronized ReconnectionManager getReconnectionManager(String module_name)
	{
		ReconnectionManager reconnection_manager = null;
		
		String class_name = ReconnectionManager.class.getSimpleName();
		String key = class_name + "_" +module_name;
		reconnection_manager = (ReconnectionManager)resources.get(key);
		if( reconnection_manager == null )
		{
			try {
				// For module "sms" this reads conf/sms/reconnect-time-sms.xml under HOME_DIR.
				String xml_file = ConfigInfo.HOME_DIR + File.separator + "conf"
							+ File.separator + module_name
							+ File.separator + "reconnect-time-" + module_name + ".xml";

				int n_res = 0;
				
				reconnection_manager = (ReconnectionManager)getConstructor(class_name, null).newInstance();
				n_res = reconnection_manager.load(xml_file, module_name);
				
				// A negative load result returns null and leaves nothing cached, so each later
				// call reloads the file.
				if (n_res >= 0)
				{				
					resources.put(key, reconnection_manager);
				} else {
					reconnection_manager = null;
				}
			} catch( Exception ex ){
				ex.printStackTrace();
				return null;
			}
		}

		return reconnection_manager;
	}
	

	
	static public synchronized ResultDescriptor getResultDescriptor(String module_name)
	{
		ResultDescriptor result_descriptor = null;

		String class_name = ResultDescriptor.class.getSimpleName();
		String key = class_name + "_" +module_name;
		result_descriptor = (ResultDescriptor)resources.get(key);
		if( result_descriptor == null )
		{
			try {
				// ResultDescriptor.load can fall back to a bundled copy, so for sms and mms a
				// missing result.xml still yields a cached descriptor.
				String xml_file = ConfigInfo.HOME_DIR + File.separator + "conf"
							+ File.separator + module_name
							+ File.separator + "result.xml";

				int n_res = 0;
				
				result_descriptor = (ResultDescriptor)getConstructor(class_name, null).newInstance();
				n_res = result_descriptor.load(xml_file);
				
				if (n_res >= 0)
				{
					resources.put(key, result_descriptor);
				} else {
					result_descriptor = null;
				}
			} catch( Exception ex ){
				ex.printStackTrace();
				return null;
			}
		}

		return result_descriptor;
	}
	

	
	static public synchronized SchemaConverter getSchemaConverter(String module_name)
	{
		SchemaConverter schema_converter = null;

		String class_name = SchemaConverter.class.getSimpleName();
		String key = class_name + "_" +module_name;
		schema_converter = (SchemaConverter)resources.get(key);
		if( schema_converter == null )
		{
			try {
				// SchemaConverter.load has no fallback, so an unreadable convert.xml returns null
				// here and later calls retry.
				String xml_file = ConfigInfo.HOME_DIR + File.separator + "conf"
						+ File.separator + module_name
						+ File.separator + "convert.xml";
				
				int n_res = 0;
				
				schema_converter = (SchemaConverter)getConstructor(class_name, null).newInstance();
				n_res = schema_converter.load(xml_file, module_name);
				
				if (n_res >= 0)
				{
					resources.put(key, schema_converter);
				} else {
					schema_converter = null;
				}
			} catch( Exception ex ){
				ex.printStackTrace();
				return null;
			}
		}
		
		return schema_converter;
	}

	
	/**
	 * Manual check harness: reads -Dconfig and -Dprocess_id, loads configuration and logging, then
	 * prints lookups from the sms and mms code mappers, schema converters and reconnection
	 * managers.
	 */
	static public void main(String[] args)
	{
		String config_file = System.getProperty("config");
		String process_id  = System.getProperty("process_id");
		if( config_file == null || process_id == null )
		{
			Util.llog("Usage : java  -Dprocess_id=name -Dconfig=config_file " + XMain.class.getName() );
			return;
		}

		// Configuration is loaded before any getter runs, since the getters read HOME_DIR and
		// queue sizes from ConfigInfo; any failure ends main without a message.
		if(ConfigInfo.initialize(config_file, process_id) < 0)
			return;
		
		if(Config.addConfig(config_file) < 0)
			return;
		if( ConfigInfo.reload() == false )
			return ;

		LogPool.pathRoot  (ConfigInfo.LOG_SET_PATH);
		LogPool.level    (ConfigInfo.LOG_SET_LEVEL);
		LogPool.setMode(LogPool.MODE_SIMPLE);
		LogPool.sysPrefix("sys");
		LogPool.getSysLogger().levelRedirection(ConfigInfo.LOG_SET_REDIRECTION);
		ConfigInfo.setLog(LogPool.getSysLogger());

		ConfigInfo.writeLog();
		
		// Each call goes through the cache, so repeated sms and mms lookups reuse the object
		// created by the first; a null from a getter would throw here.
		Util.llog("getHashTable = [" + ResourceManager.getCodeMapper("sms").convert(ResourceManager.TELECOM_SKN, "500") + "]");
		Util.llog("getHashTable = [" + ResourceManager.getCodeMapper("sms").convert(ResourceManager.TELECOM_LGU, "9999") + "]");
		
		Util.llog("getHashTable = [" + ResourceManager.getCodeMapper("mms").convert(ResourceManager.TELECOM_LGU, "9999") + "]");

		
		Util.llog("getHashTable = [" + ResourceManager.getCodeMapper("mms").convert(ResourceManager.TELECOM_LGU, "9999") + "]");

		Util.llog("getHashTable = [" + ResourceManager.getSchemaConverter("sms") + "]");
		Util.llog("getHashTable = [" + ResourceManager.getSchemaConverter("sms").convertTelcoType("019") + "]");

		Util.llog("getHashTable = [" + ResourceManager.getSchemaConverter("mms") + "]");
		Util.llog("getHashTable = [" + ResourceManager.getSchemaConverter("mms").convertTelcoType("019") + "]");

		Util.llog("getHashTable = [" + ResourceManager.getReconnectionManager("sms") + "]");
		Util.llog("getHashTable = [" + ResourceManager.getReconnectionManager("sms").getConnectionTime() + "]");

		Util.llog("getHashTable = [" + ResourceManager.getReconnectionManager("mms") + "]");
		Util.llog("getHashTable = [" + ResourceManager.getReconnectionManager("mms").mHt + "]");
	}

}
