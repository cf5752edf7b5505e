/*
 * Batches database updates from records popped off a queue. A batch is flushed once its count
 * reaches the maximum, or once the queue is empty and none of the given senders reports sending.
 * The constructor registers the two named queries. Each doNormal call then either adds one decoded
 * record or idles.
 */
package priralio.common.module;

import java.util.Enumeration;
import java.util.Hashtable;

import yoyozo.util.Util;

public class DlvUpdater extends BatchUpdater {

	Hashtable<String, Sender> mHtSenders;
	
	public DlvUpdater(Hashtable<String, Sender> ht_senders,
			int module_type,
			int table_seq){
		super(module_type, table_seq, DlvUpdater.class.getSimpleName());
		this.mHtSenders = ht_senders;
		
		setName(this.getClass().getSimpleName());
		mLogModule.setLogger(this.getName());

		mLogModule.info("%s starts.", getName());

		if (makeQueryList() < 0) {
			mLogModule.info("makeQueryList fail");
			return;
		}
		
		setStatus(888001);
	}
	
	@Override
	public void doNormal(){
		mIsReady = false;
		
		// Flushing before the pop means the next record starts a fresh batch. If executeBatch
		// returns zero or less, the count is kept, so the flush is tried again next pass.
		if(mTotalBatchCnt >= mMaxBatchCnt){
			int n_batch_cnt = 0;
						
			n_batch_cnt = executeBatch();
			if(n_batch_cnt > 0){
				mTotalBatchCnt = 0;
			}
		}
		
		int n_res = mQueue.pop(mRecord.bytes());			
		if(n_res < 0){
			mLogModule.error("[CM-4002]can't pop from DBQue. err=[%s]", mQueue.getErrMsg());
			
			setStatus(888001);
			return;
		}
		else if(n_res == 0){
			// When the queue is empty, a partial batch is flushed only if no sender is busy, the
			// same test checkExcuteCondition applies.
			if( (mTotalBatchCnt > 0) && (isSendingSender() == false)){
				int n_batch_cnt = 0;
							
				n_batch_cnt = executeBatch();
				if(n_batch_cnt > 0){
					mTotalBatchCnt = 0;
				}
			}
		
			mIsReady = true;
			// The connection is probed only after more than 10000 ms without database activity. A
			// failed probe sets status 888001 and returns without sleeping.
			if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 10000L){
				if(mDBLogic.checkConnection() == false){
					setStatus(888001);
					return;
				}
			}

			Util.sleep(500);
			return;
		}

		addBatch(mRecord.decode());
	}
	
	public boolean isSendingSender(){

		// The loop stops at the first sender found sending. An empty table yields false.
		Enumeration<String> keys = mHtSenders.keys();
		 boolean b_res = false;
		 boolean isSending = false;
		 
		 while(keys.hasMoreElements()){
			String key = keys.nextElement();
			
			b_res = mHtSenders.get(key).isSending();
			
			if(b_res){
				mLogSys.debug("send queue size is 0, but sender=[%s] is processing",
						mHtSenders.get(key));
	
				isSending = true;
				break;
			}
		}
			
		return isSending;
	}
	
	@Override
	int makeQueryList() {
		int n_res = 0;
		
		n_res = addQueryList("update_result");
		if (n_res < 0) {
			return n_res;
		}
		
		n_res = addQueryList("update_on_submitres");
		if (n_res < 0) {
			return n_res;
		}
	
		return 0;
	}

	@Override
	boolean checkExcuteCondition(){
		if( (mTotalBatchCnt > 0) && (isSendingSender() == false)){
			return true;
		}
		
		return false;
	}
}
