/*
 * Keeps one health flag for each key 0–14, all starting true, and turns them into a four-digit
 * status code. Callers share the single instance from getInstance, flip flags with updateState,
 * then read the code with getState. Both methods are synchronized on that instance.
 */
package priralio.agentinfo.module;

import java.util.Hashtable;

/**
 * 상태 항목별 정상 여부를 보관하고, 이를 상태코드 문자열로 구성해주는 싱글톤 클래스
 *
 */
public class ClientStatChecker {
	int STAT_SMS_READY = 0;
	int STAT_SMS_WAIT_REPORT = 1;
	int STAT_SMS_RECEIVED_REPORT = 2;
	int STAT_MMS_READY = 3;
	int STAT_MMS_WAIT_REPORT = 4;
	int STAT_MMS_RECEIVED_REPORT = 5;
	
	int STAT_SMS_SUCCESSRATE = 6;
	int STAT_SMS_SUCCESSRATE_HOUR = 7;
	int STAT_SMS_SUCESSRATE_10MIN = 8;
	
	int STAT_MMS_SUCCESSRATE = 9;
	int STAT_MMS_SUCCESSRATE_HOUR = 10;
	int STAT_MMS_SUCESSRATE_10MIN = 11;
	
	int STAT_ERR_NETWORK = 12;
	int STAT_ERR_DB = 13;
	int STAT_ERR_ETC = 14;
	
	Hashtable<Integer, Boolean> mHtState = null;
	
	static ClientStatChecker uniqueInstance;
	
	private ClientStatChecker()
	{
		mHtState = new Hashtable<Integer, Boolean>();
		// Fills every key getState reads (0–14), since unboxing a missing entry there would throw
		// NullPointerException.
		for (int i=0; i<15; i++)
		{
			mHtState.put(i, true);
		}
	}
	
	public static synchronized ClientStatChecker getInstance()
	{
		if(uniqueInstance==null){
			uniqueInstance = new ClientStatChecker();
		}
		return uniqueInstance;
	}

	public synchronized void updateState(int type, boolean value)
	{
		mHtState.put(type,  value);
	}

	public synchronized String getState()
	{
		String[] arrState = new String[4];
		String state = "";
		
		int statCnt = 0;
		int srCnt= 0;
		int errCnt=0;
		
		// 자리별 상태코드(0:종합상태, 1:발송상태, 2:성공률, 3:오류원인), 기본값은 "0"
		for (int i=0; i<arrState.length; i++){
			arrState[i] = "0";
		}
		
		// 발송상태 컬럼 계산
		for( int i=0;i<6; i++ ) {
			if ( mHtState.get(i) == false){
				statCnt++;
				// With a single failure the digit is the failed index plus one (1–6).
				arrState[1] = ((Integer)(i+1)).toString();
			}
		}
		// Two, three, or four or more failures replace that digit with 7, 8 or 9.
		if(statCnt==2) {
			arrState[1] = "7";
		}
		else if(statCnt==3) {
			arrState[1] = "8";
		}
		else if(statCnt>=4) {
			arrState[1] = "9";
		}
		
		// 성공률 컬럼 계산
		for( int i=6;i<12; i++ ) {
			if ( mHtState.get(i) == false){
				srCnt++;
				arrState[2] = ((Integer)(i-5)).toString();
			}
		}
		if(srCnt==2) {
			arrState[2] = "7";
		}
		else if(srCnt==3) {
			arrState[2] = "8";
		}
		else if(srCnt>=4) {
			arrState[2] = "9";
		}
		
		// 오류원인 컬럼 계산
		for( int i=12;i<15; i++ ) {
			if ( mHtState.get(i) == false){
				errCnt++;
				// There is no count override, so with several errors the highest failed index
				// wins; key 14 gives "3".
				arrState[3] = ((Integer)(i-11)).toString();
			}
		}
		
		// 종합상태컬럼 계산
		if ( statCnt==0 && srCnt==0 && errCnt==0) {
			// "1" only when no flag is false; otherwise "2".
			arrState[0] = "1";
		}
		else {
			arrState[0] = "2";
		}
		
		// 상태코드를 문자열로 구성
		for(int i=0; i<arrState.length; i++)
		{
			state = state + arrState[i];
		}
		 
		return state;
	}
	
	public static void main(String[] args)
	{
		ClientStatChecker cChecker = getInstance();
		
		cChecker.updateState(2, false);
		cChecker.updateState(4, false);
		cChecker.updateState(14, false);
		
		String state = cChecker.getState();
		// Keys 2 and 4 give send digit 7 and key 14 gives error digit 3, so this prints "2703",
		// and "1000" after restoring.
		System.out.println(state);
		
		cChecker.updateState(2, true);
		cChecker.updateState(4, true);
		cChecker.updateState(14, true);
		
		state = cChecker.getState();
		System.out.println(state);
	}
}
