package priralio.common.module;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.AgentLog;
import priralio.common.util.HeapDumper;
import priralio.common.util.StatexManager;

import yoyozo.logx.LogPool;
import yoyozo.template.Statex;
import yoyozo.util.Filex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 *  Watch dog thread
 *
 */
abstract public class WatchDogThread extends Statex {
	
	/** No thread flag */
	protected final int      T_NONE  		= 0x00000000;
	/** Carer thread flag */
	protected final int      T_CARER 		= 0x00000001;
	/** Collector thread flag */
	protected final int      T_COLLECTOR 	= 0x00000002;
	/**
	 * implements thread flag
	 */
	protected final int      T_RECEIVER  	= 0x00000004;
	protected final int      T_SENDER    	= 0x00000008;
	protected final int      T_SRCLIENT 	= T_RECEIVER |T_SENDER;	
	protected final int      T_DLVUPDATER   = 0x00000100;
	protected final int      T_RPTUPDATER   = 0x00000200;
	protected final int      T_NORMAL	    = T_CARER |T_COLLECTOR |T_SRCLIENT;	
	protected final int      T_BATCH		= T_DLVUPDATER | T_RPTUPDATER; 
	protected final int      T_SMS_ALL		= T_NORMAL |T_BATCH;
	protected final int      T_MMS_ALL		= T_NORMAL |T_BATCH;
	protected final int      T_ALL			= 0x0000FFFF;	
	
	/** period time.. */
	protected final int      mPeriodTime   = 60000;
	
	/** waiting thread stop time.. */
	protected final int      mWaitingTime  = 10000; // no-warning
	
	/** long hang detect time */
	protected final int      mHangDetectTime   = ConfigInfo.HANG_DETECT_TIME; 
	
	protected Flint          mFlint;
	
	/** Central logger.. */
	protected AgentLog 		mLogSys = new AgentLog(LogPool.getSysLogger()); // no-warning
	
	/** arraylist for block thread */
	public ArrayList<String> mArrBlockList = new ArrayList<String>();
	
	/** if watchdog thread is restarting, it is true */
	public boolean 			mIsReStarting = false;
	
	public void run()
	{	
		startStatex();
	}
	
	public abstract void startThread();
	
	/** check all thread is block.. */
	public void setBlockedStatex()
	{
		// get statex list
		Hashtable<String, Statex> ht_Statex = mFlint.mStatexManager.getStatex();
		
		// get statex 
		Statex statex = null;
		
		Enumeration<String> keys = ht_Statex.keys();

		while(keys.hasMoreElements())
		{
			String key = keys.nextElement();
			
			statex = ht_Statex.get(key);
			
			if(statex == null)
				continue;
			
			// checking block ...
			long check_time = System.currentTimeMillis() - statex.getLastLoopTime();
			
			if(check_time > mHangDetectTime) {

				if(key.contains(StatexManager.CARER)) {
					Carer carer = null;
					carer = (Carer)statex;
					check_time = System.currentTimeMillis() - carer.getSubLastLoopTime();
					if(check_time > mHangDetectTime) {
						mArrBlockList.add(key);	
					}
				} else {
					mArrBlockList.add(key);
				}
			}

			mLogSys.debug("[%s] checking block T=[%s]",statex.getName(),  new StringBuilder(String.valueOf(check_time)).toString());
		}

	}
	
	private boolean checkThreadStop(ArrayList<String> list )
	{
		Hashtable<String, Statex> ht_statex = mFlint.mStatexManager.getStatex();
		
		Statex statex = null;

		// checking wait time..
		long stime = System.currentTimeMillis();
		
		// for dump heap dump.
		long htime = System.currentTimeMillis();		
		
		boolean is_all_thread_is_running = true;
		
		while(true)
		{
			
			Util.sleep(2000);
			
			is_all_thread_is_running = true;
			
			// for dump heap dump.
			if(System.currentTimeMillis() - htime > 10000) {
				htime = System.currentTimeMillis();
									
				String dirName = new StringBuilder(String.valueOf(ConfigInfo.LOG_SET_PATH)).append("/heap").toString();
				String fileName = new StringBuilder(String.valueOf(dirName)).append("/").append("heap-").append(Timex.toFormat14()).append(".bin").toString();
				
				boolean is_normal = true;
				boolean live = true;
				
				// create heap directory
				if(!Filex.isDirectory(dirName)) {
					if(Filex.makeDir(dirName) < 0) {
						is_normal = false;
					}
				}
				
				// delete file.
				if(Filex.isFile(fileName)) {
					if(!Filex.delete(fileName)) {
						is_normal = false;			
					}
				}
								
				if(is_normal) {
					HeapDumper.dumpHeap(fileName, live);
				}					

			}
			
			if(System.currentTimeMillis() - stime > 60000) {
				mLogSys.info("too long time to wait for all thread stopping.");
				mLogSys.info("so main doesn't wait any more.");
				return false;
			}
			
			for(int i = 0; i < list.size(); i++)
			{
				String key = (String)list.get(i);
				
				statex = ht_statex.get(key);
				
				// skip a thread that is no longer registered
				if(statex == null)
					continue;
				
				// 888003 : stopped
				if(statex.getStatus() != 888003)
				{
					is_all_thread_is_running = false;
					mLogSys.info("wait thread=[%s]", statex.getName());
				}
				else {
					mFlint.mStatexManager.remove(key);
					mLogSys.info("stop thread=[%s]", statex.getName());
				}
			}
			
			if(is_all_thread_is_running) {
				return true;
			}
		}		
	}
	
	/** thread restart */
	public void doAbnormal()
	{
		mIsReStarting = true;
		
		ArrayList<String> clear_list = new ArrayList<String>();
		
		for(int i = 0; i < mArrBlockList.size(); i++ )
		{
			String key = (String)mArrBlockList.get(i);
			
			// remove sender queue
			if(key.startsWith(StatexManager.SENDER)) {
				Sender snd = null;
				Hashtable<String, Sender> ht_senders = (Hashtable<String, Sender>)mFlint.mStatexManager.getStatexs(StatexManager.SENDER);
				snd = (Sender)ht_senders.get(key);
				snd.mSendQue.clear();
				snd.mIsSending = false;
			}
			
			clear_list.add(key);
			
			mFlint.mStatexManager.stopStatex(key);
		}
		
		// wait until the blocked threads are stopped, then restart them
		if(checkThreadStop(clear_list)) {
			startThread();
			
			mIsReStarting = false;
			mArrBlockList.clear();
			
			mLogSys.info("watchdog thread restart complete");
			// 888000 : restart complete
			setStatus(888000);
		} else {
			mLogSys.info("watchdog thread restart fail");
			// 888002 : restart fail
			setStatus(888002);
		}
	}
	
	/** clear block thread */
	public void clearThread()
	{
		// get statex list
		Hashtable<String, Statex> ht_statex = mFlint.mStatexManager.getStatex();
		
		// get statex 
		Statex statex = null;
		
		Enumeration<String> keys = ht_statex.keys();
		while(keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();

			statex = (Statex)ht_statex.get(key);
			
			if(statex == null)
				continue;
			
			// 888003 : stopped
			if(statex.getStatus() == 888003) {
				mFlint.mStatexManager.remove(key);
				mLogSys.info("remove key stop thread=[%s]", statex.getName());				
			}
		}
	}
	
	/** thread normal.. */
	public void doNormal()
	{
		// i wait some minute
		// 1분 마다 체크해 본다. 
		// max value is threshold mHangDetectTime 넘으면 watchdog 재기동 한다. 
		
		Util.sleep(mPeriodTime);
		
		setBlockedStatex();
						
		if(mArrBlockList.size() > 0) 
		{
			mLogSys.info(  "detect block thread. wathchdog thread try to restart");
			// 888001 : abnormal
			setStatus(888001);
		}		
	}
	
	public void doRequestStop()
	{
		mFlint.mStatexManager.stopStatex();
		
		// thread stop wait...
		// and wait mWaiting Time ...
		Util.sleep(mWaitingTime);
	
		clearThread();
		
		mLogSys.info("[%s] stoped", getName());
	}

}
