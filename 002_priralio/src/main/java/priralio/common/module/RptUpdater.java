/*
 * Registers the update_result and update_on_submitres queries on the file queue that Receiver
 * fills in batch mode, and runs only when batch records exist.
 */
package priralio.common.module;

public class RptUpdater extends BatchUpdater {
	public RptUpdater(int module_type, int table_seq) {
		super(module_type, table_seq, RptUpdater.class.getSimpleName()) ;

		setName(this.getClass().getSimpleName()) ;
		mLogModule.setLogger(getName()) ;
		mLogModule.info("%s starts.", getName()) ;
		
		// If a query cannot be registered, status 888001 is never set here.
		if(makeQueryList() < 0){
			mLogModule.info("makeQueryList fail") ;
			return ;
		}

		setStatus(888001) ;
	}
		
	@Override
	int makeQueryList() {
		int n_res = addQueryList("update_result") ;
		if(n_res < 0) return n_res ;

		n_res = addQueryList("update_on_submitres") ;
		if(n_res < 0) return n_res ;

		return 0 ;
	}
	
	@Override
	boolean checkExcuteCondition() {
		if(mTotalBatchCnt > 0) return true ;
		else return false ;
	}
}
