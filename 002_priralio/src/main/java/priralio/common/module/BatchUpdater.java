/*
 * Drains update records from a per-module file queue and applies them to the database in batches.
 * doNormal pops one record per pass, decodes it into a parameter map that names its statement
 * under SQL_ID, and hands it to addBatch. addBatch runs the update on mBatchDBLogic and also keeps
 * a copy in that statement's temp queue. executeBatch commits; if the commit fails, it rolls back
 * and replays each held row through the separate mDBLogic connection. doAbnormal closes and
 * reopens both connections before setting status 888000.
 */
package priralio.common.module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import priralio.agentinfo.module.ErrorHistoryCollector;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;
import priralio.common.resource.ResourceManager;
import priralio.common.util.ModuleDef;

import yoyozo.logx.LogPool;
import yoyozo.queue.FileQue;
import yoyozo.queue.Que;
import yoyozo.queue.Record;
import yoyozo.queue.RecordSchemaMaker;
import yoyozo.template.Statex;
import yoyozo.util.Util;

public abstract class BatchUpdater extends Statex implements Runnable {
	/**
	 * Registered statement ids; mHtTempQue holds one queue per id, and addQueryList and
	 * removeQueryList keep the two in step.
	 */
	ArrayList<String> mQueryList = new ArrayList<String>();
	ErrorHistoryCollector aeCollector = ErrorHistoryCollector.getInstance();
	
	boolean mIsReady = false;
	/**
	 * Pending-row count that forces a flush in doNormal; only module types 0, 1 and 2 set it, so
	 * for any other type it stays 0 and that check holds on every pass.
	 */
	int mMaxBatchCnt = 0;
	int mTableSeq = 1;
	int mModuleType = 4; // undefined module type
	int mTotalBatchCnt = 0;
	long mLastActiveTime = 0;

	FileQue mQueue = null;
	Record mRecord = null;
	Hashtable<String, Que<HashMap<String,String>>> mHtTempQue = new Hashtable<String, Que<HashMap<String,String>>>();

	protected AgentLog mLogModule = new AgentLog();
	protected AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());
	public DBLogicMyBatis mDBLogic = null;
	
	/**
	 * Called by doNormal only when the queue is empty; a true result flushes pending rows even
	 * below mMaxBatchCnt.
	 */
	abstract boolean checkExcuteCondition() ;
	abstract int makeQueryList();
	
	public DBLogicMyBatis mBatchDBLogic = null;
	
	public BatchUpdater(int module_type, int table_seq, String class_name) {
		mTableSeq = table_seq;
		mModuleType = module_type;

		mDBLogic = new DBLogicMyBatis(mModuleType,mTableSeq);
		mBatchDBLogic = new DBLogicMyBatis(mModuleType,mTableSeq);

		mQueue = ResourceManager.getFileQueDB(class_name, ModuleDef.convertTypeToName(mModuleType), mTableSeq);
		mRecord = new Record(RecordSchemaMaker.getSchema(ConfigInfo.HOME_DIR + "/conf/" + ModuleDef.convertTypeToName(mModuleType) +"/ad-dbque.schema"));

		if(mModuleType == 0){ // SMS
			mMaxBatchCnt = ConfigInfo.SMS_BATCH_CNT;
		}
		else if(mModuleType == 1) { // MMS
			mMaxBatchCnt = ConfigInfo.MMS_BATCH_CNT;
		}
		else if(mModuleType == 2) { // PI
			mMaxBatchCnt = ConfigInfo.PI_BATCH_CNT;
		}
		
		mLastActiveTime = System.currentTimeMillis();

	}

	public int addQueryList(String query_id) {

		if(mQueryList.contains(query_id)) {
			mLogModule.warn("Q=[%s] already exist query.",query_id);
			return -1;
		}

		mQueryList.add(query_id);

		// Each temp queue is sized by mMaxBatchCnt as it stands when the id is first registered.
		Que<HashMap<String,String>> tempQue = new Que<HashMap<String,String>>(mMaxBatchCnt);
		mHtTempQue.put(query_id,tempQue);

		return 0;
	}

	public int removeQueryList(String query_id) {

		if(!mQueryList.contains(query_id)) {
			mLogModule.warn("Q=[%s] don't exist query.",query_id);
			return -1;
		}

		mQueryList.remove(query_id);
		mHtTempQue.remove(query_id);

		return 0;
	}
	
	public boolean isReady() {
		return mIsReady;
	}

	public int doRetryTempData(String query_id) {
		Que<HashMap<String,String>> temp_que = mHtTempQue.get(query_id);

		// Discards mDBLogic's own pending work before the held rows are replayed one by one.
		mDBLogic.rollback();

		while(true) {
			HashMap<String,String> data = temp_que.pop();
			if(data == null) {
				break;
			}

			mDBLogic.update(query_id,data);
		}

		// The loop above has already popped every row, so this leaves the queue empty for the next
		// batch.
		temp_que.clear();
		mHtTempQue.put(query_id,temp_que);
		
		return 0;
	}

	/** 큐에서 꺼낸 한 건 (SQL_ID 와 그 파라미터) 을 배치에 넣고, 실패하면 다시 하도록 남겨 둔다 */
	public int addBatch(HashMap<String,String> data) {
		// Removing SQL_ID leaves only bind parameters in the map, and that one map object is both
		// held for replay and passed to the batch update.
		String query_id = data.remove("SQL_ID");
		if(!mQueryList.contains(query_id)) {
			addQueryList(query_id);
		}
		mHtTempQue.get(query_id).push(data);
		mTotalBatchCnt++;

		return mBatchDBLogic.update(query_id, data);
	}

	public int executeBatch() {
		// A commit result above zero counts as success; only then are the held rows dropped,
		// otherwise every registered id's rows are replayed through doRetryTempData.
		boolean b_commit = mBatchDBLogic.commit() > 0;
		if(!b_commit) {
			mLogModule.error("[CM-1003]batch commit fail. CNT=[%s] err=[%s]", mTotalBatchCnt, mBatchDBLogic.getErrMsg());
			mBatchDBLogic.rollback();
		}

		for(String query_id : mQueryList) {
			if(b_commit) {
				mHtTempQue.get(query_id).clear();
			}
			else {
				doRetryTempData(query_id);
			}
		}

		// Always returns 1, so doNormal resets mTotalBatchCnt after a failed commit too.
		return 1;
	}



	public void doNormal() {
		mIsReady = false;

		// Flushing before the pop keeps a full batch from growing by another row.
		if(mTotalBatchCnt >= mMaxBatchCnt) {
			int n_res = executeBatch();
			if(n_res > 0) {
				mTotalBatchCnt = 0;
			}
		}

		// Fills mRecord's buffer; below zero means a queue error, zero means the queue is empty,
		// and anything else means a record was read.
		int n_res = mQueue.pop(mRecord.bytes());
		if(n_res < 0) {
			mLogModule.error("[CM-4002]can't pop from DBQue. err=[%s]",mQueue.getErrMsg());
			setStatus(888001);
			return;
		}

		if(n_res == 0) {
			if (checkExcuteCondition()){
				n_res = executeBatch();
				if(n_res > 0) {
					mTotalBatchCnt = 0;
				}
			}

			mIsReady = true;

			// Probes the connection only if mDBLogic has been idle more than 10 s (10 * 1000 ms);
			// then waits 500 ms before polling again.
			if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 10 * 1000) {
				if(!mDBLogic.checkConnection()){
					setStatus(888001);
					return;
				}
			}

			Util.sleep(500);

			return;
		}

		addBatch(mRecord.decode());
	}

	public void doAbnormal() {

		mIsReady = false;

		if(mBatchDBLogic != null){
			mBatchDBLogic.close();
		}

		// If the batch session or the plain session cannot be obtained (zero or less), waits 3 s
		// and returns with status unchanged, so 888000 is set only after both succeed.
		if(mBatchDBLogic.getBatchSession() <= 0) {
			Util.sleep(3000);
			return;
		}

		if ( mDBLogic != null ) {
			mDBLogic.close();
		}

		if(mDBLogic.getSession() <= 0) {
			Util.sleep(3000);
			return;
		}

		mLogModule.info(getName() + " is ready to execute.");

		setStatus(888000);
	}
}
