/*
 * Abstract base that builds the worker modules for one module type and table sequence. Each worker
 * is registered in the ResourceManager's StatexManager under a StatexManager name constant
 * followed by the table sequence. The constructor picks the log channel and starts spam and PCB
 * loaders by config flags for types 0 and 1. It then starts the session manager and blocks until
 * session data is loaded. launchDlvUpdater must run before launchCollector, because the Collector
 * receives the updater registered under DLVUPDATER + table sequence and uses it in batch mode.
 */
package priralio.common.module;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.AgentLog;
import priralio.common.resource.ResourceManager;
import priralio.common.util.ModuleDef;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;

import yoyozo.logx.LogPool;
import yoyozo.util.Util;

public abstract class Flint {
	protected static final String SENDER = "Sender";
	protected static final String RECEIVER = "Receiver";

	protected int mModuleType = 4;
	protected String mModuleName = "";
	protected int mTableSeq = 1;
	protected boolean mIsBatch = false;
	protected ArrayList<String> mListKey = null;
	
	protected AgentLog mLogModule = new AgentLog();
	protected AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());
	
	protected Hashtable<String, SessionBean> mHtSession = null;
	
	public StatexManager mStatexManager;
	
	public Flint(int module_type, int table_seq){
		mTableSeq = table_seq;
		mModuleType = module_type;
		mModuleName = ModuleDef.convertTypeToName(module_type);
		
		mStatexManager = ResourceManager.getStatexManager(mModuleName, table_seq);
		
		switch (mModuleType) {
    		case 0:
    			mLogModule.setLogger("sms");
    			
    			if(ConfigInfo.IS_SMS_SPAM_FILTER == true){
    				launchSpamLoader();
    			}
    			if(ConfigInfo.IS_SMS_PCB_FILTER == true){
    				launchPcbLoader();
    			}
    			break;
    		case 1:
    			mLogModule.setLogger("mms");

    			if(ConfigInfo.IS_MMS_SPAM_FILTER == true){
    				launchSpamLoader();
    			}
    			if(ConfigInfo.IS_MMS_PCB_FILTER == true){
    				launchPcbLoader();
    			}
    			break;
    		case 2:
    			mLogModule.setLogger("pi");
    			break;
    		default :
    			break;
    	}

		launchSessionManager();
		mHtSession = ResourceManager.getSession(mModuleName);
		// Polls once per second with no timeout, so construction does not return until
		// ResourceManager has sessions for this module.
		while(mHtSession.size() == 0){
			mLogSys.info("loading session information.");
			Util.sleep(1000);

			mHtSession = ResourceManager.getSession(mModuleName);
		}
	}
	
	/**
	 * Looks up a public constructor taking (SessionBean, int) on the named class. Any exception,
	 * such as an unknown class or no such constructor, yields null.
	 */
	public Constructor getConstructor(String class_name){
		Constructor constructor = null;
		
		try{
			@SuppressWarnings("rawtypes")			
			Class class_definition = Class.forName(class_name);
			@SuppressWarnings("rawtypes")			
			Class[] class_args = {SessionBean.class, Integer.TYPE };
			constructor = class_definition.getConstructor(class_args);
		}
		catch(Exception e)
		{
			constructor = null;
		}		
		
		return constructor;
	}
	
	public void launchCollector(){
		// The sender map comes from the StatexManager, so the Collector sees the senders
		// registered there and routes rows to them.
		Collector collector = new Collector((Hashtable)mStatexManager.getStatexs(StatexManager.SENDER),
				(DlvUpdater)mStatexManager.getStatex().get(StatexManager.DLVUPDATER + mTableSeq),
				mModuleType,
				mTableSeq);
		
		mStatexManager.put(StatexManager.COLLECTOR + mTableSeq, collector);
	}
	
	public void launchCarer(){
		Carer carer = new Carer(mModuleType, mTableSeq);
		
		mStatexManager.put(StatexManager.CARER + mTableSeq, carer);
	}
	
	public void launchDlvUpdater(){
		DlvUpdater dlvUpdater = new DlvUpdater((Hashtable)mStatexManager.getStatexs(StatexManager.SENDER),
				mModuleType,
				mTableSeq);
		
		mStatexManager.put(StatexManager.DLVUPDATER + mTableSeq, dlvUpdater);
	}
	
	public void launchRptUpdater(){
		RptUpdater rptUpdater = new RptUpdater(mModuleType, mTableSeq);
		
		mStatexManager.put(StatexManager.RPTUPDATER + mTableSeq, rptUpdater);
	}
	
	/**
	 * Built from the module type alone but registered per table sequence, under SESSION_MANAGER +
	 * mTableSeq.
	 */
	public void launchSessionManager(){
		SessionManager sessionManager = new SessionManager(mModuleType);
		
		mStatexManager.put(StatexManager.SESSION_MANAGER + mTableSeq, sessionManager);
	}
	
	public void launchSpamLoader(){
		SpamLoader spamLoader = new SpamLoader(mModuleType, mTableSeq);
		
		mStatexManager.put(StatexManager.SPAM_LOADER + mTableSeq, spamLoader);
	}
	
	public void launchPcbLoader(){
		PcbLoader pcbLoader = new PcbLoader(mModuleType, mTableSeq);
		
		mStatexManager.put(StatexManager.PCB_LOADER + mTableSeq, pcbLoader);
	}
}
