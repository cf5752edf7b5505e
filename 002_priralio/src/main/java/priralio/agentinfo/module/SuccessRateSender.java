/*
 * Turns per-message records from four shared stat queues (sent and succeeded, for SMS and MMS)
 * into per-minute counts for the current day, and from them computes whole-day, last-hour and
 * last-10-minute success rates. Each doNormal pass first resets mHtUnionSuccRate and rolls the
 * counts over when the day changes, then drains the queues. Once every FREQ_SR it does more: it
 * compares the rates with the configured thresholds in ClientStatChecker, optionally upserts the
 * map into the web template table, posts it as JSON over HTTP and logs it. After that it clears
 * the map and restarts the interval. Failures set jsonFailAbnormal, which doAbnormal turns into a
 * one-minute pause.
 */
package priralio.agentinfo.module;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;
import priralio.common.resource.ResourceManager;
import priralio.common.util.HttpUtil;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import yoyozo.logx.LogPool;
import yoyozo.queue.Que;
import yoyozo.template.Statex;
import yoyozo.util.Time;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * @FileName : SuccessRateSender.java
 * @desc Client->Server Success Rate(성공률) 전송
 * 		1) Sender가 넣는 발송건 큐(SuccessRateTotal)와 Receiver가 넣는 성공건 큐(SuccessRateSucc)를 분 단위로 집계
 * 		2) 일(오늘)/최근 1시간/최근 10분 성공률을 임계치와 비교하여 ClientStatChecker 갱신
 * 		3) AI Server로 전송, Web template 테이블에 저장
 * 		4) Log view 노출
 */
public class SuccessRateSender extends Statex implements Runnable {

	/**
	 * The send interval in milliseconds, from a setting given in minutes; for example, 5 gives
	 * 300000.
	 */
	final long FREQ_SR = ConfigInfo.AI_SEND_FREQ_SR * 60 * 1000L;
	/**
	 * One slot per minute of the day, indexed hour*60+minute, so 00:00 is slot 0 and 23:59 is slot
	 * 1439.
	 */
	final int MINUTES_OF_DAY = 24 * 60;
	/**
	 * SMS and MMS are the row indices into mTotalCnt and mSuccCnt.
	 */
	final int SMS = 0;
	final int MMS = 1;

	ClientStatChecker mCsChecker = ClientStatChecker.getInstance();
	/**
	 * Starts at 0, so the first doNormal pass already exceeds FREQ_SR and sends at once.
	 */
	protected long mSendTime = 0;
	/**
	 * The yyyyMMdd of the day being counted; countQue drops records from any other day, and a
	 * change of day resets the counts.
	 */
	private String mUpdatedDay = "";

	public DBLogicMyBatis mDBLogic_AI = null;

	String mModuleName = "ai";

	protected AgentLog mLogModule = new AgentLog();
	protected AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());

	HashMap<String, String> mHtUnionSuccRate = new HashMap<String, String>();
	ObjectMapper mJson = null;
	/**
	 * Set by any JSON, HTTP or DB failure and consumed, then reset, by doAbnormal.
	 */
	boolean jsonFailAbnormal = false;
	/**
	 * Formats as yyyyMMddHHmmss, so substring(8,10) is the hour and substring(10,12) the minute,
	 * which countQue and makeSuccessRate rely on.
	 */
	Time t = new Time("yyyyMMddHHmmss");

	String paramToSuccRate = "";
	String mReturnValSuccRate = "";
	/**
	 * Holds the parsed HTTP response; it is null when parsing failed, and doNormal then stops
	 * before logging and clearing.
	 */
	Map<String, String> mReturnJsonMap_SuccRate = null;

	public Que<HashMap<String, String>> mTotalQueSMS = null;
	public Que<HashMap<String, String>> mSuccQueSMS = null;
	public Que<HashMap<String, String>> mTotalQueMMS = null;
	public Que<HashMap<String, String>> mSuccQueMMS = null;

	// 오늘의 분(0~1439)별 발송건수, 성공건수 ([SMS|MMS][분])
	int[][] mTotalCnt = new int[2][MINUTES_OF_DAY];
	int[][] mSuccCnt = new int[2][MINUTES_OF_DAY];

	/**
	 * Binds the four queues by name, so producers that put into the same "stat" queues feed this
	 * sender; the day is fixed here so records are counted even before doPreparation runs.
	 */
	public SuccessRateSender() {
		mLogModule.setLogger(mModuleName);
		setName(getClass().getSimpleName());
		mLogSys.info("[%s] starts.", getName());
		mDBLogic_AI = new DBLogicMyBatis(3);
		mJson = new ObjectMapper();
		mTotalQueSMS = ResourceManager.getStatQue("stat", "sms", "SuccessRateTotal");
		mSuccQueSMS = ResourceManager.getStatQue("stat", "sms", "SuccessRateSucc");
		mTotalQueMMS = ResourceManager.getStatQue("stat", "mms", "SuccessRateTotal");
		mSuccQueMMS = ResourceManager.getStatQue("stat", "mms", "SuccessRateSucc");
		mUpdatedDay = Timex.toFormat("yyyyMMdd");
		setStatus(888006);
	}

	/**
	 * Puts every rate and threshold key as "0", so the JSON always carries all twelve keys,
	 * including those of a disabled service; UPDATE_DATE is the time this pass started.
	 */
	public void initializeHt() {
		mHtUnionSuccRate.put("SMS_SUCCESSRATE", "0");
		mHtUnionSuccRate.put("SMS_SUCCESSRATE_HOUR", "0");
		mHtUnionSuccRate.put("SMS_SUCCESSRATE_10MIN", "0");
		mHtUnionSuccRate.put("MMS_SUCCESSRATE", "0");
		mHtUnionSuccRate.put("MMS_SUCCESSRATE_HOUR", "0");
		mHtUnionSuccRate.put("MMS_SUCCESSRATE_10MIN", "0");

		mHtUnionSuccRate.put("TH_SMS_SUCCESSRATE", "0");
		mHtUnionSuccRate.put("TH_SMS_SUCCESSRATE_HOUR", "0");
		mHtUnionSuccRate.put("TH_SMS_SUCCESSRATE_10MIN", "0");
		mHtUnionSuccRate.put("TH_MMS_SUCCESSRATE", "0");
		mHtUnionSuccRate.put("TH_MMS_SUCCESSRATE_HOUR", "0");
		mHtUnionSuccRate.put("TH_MMS_SUCCESSRATE_10MIN", "0");

		mHtUnionSuccRate.put("CLIENTID", ConfigInfo.AI_CLIENT_ID);
		mHtUnionSuccRate.put("UPDATE_DATE", t.toFormat());
	}

	public void initializeCounts() {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < MINUTES_OF_DAY; j++) {
				mTotalCnt[i][j] = 0;
				mSuccCnt[i][j] = 0;
			}
		}
	}

	public void doPreparation() {
		initializeCounts();
		mUpdatedDay = Timex.toFormat("yyyyMMdd");
		setStatus(888001);
	}

	/**
	 * With a web template DB, the session is reopened first; if that fails, it waits 3 s and
	 * returns without changing status, so the reconnect is tried again.
	 */
	public void doAbnormal() {
		int n_res = 0;

		if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
			mDBLogic_AI.close();
			n_res = mDBLogic_AI.getSession("webtemplate");
			if (n_res < 0) {
				Util.sleep(3000);
				return;
			}
		}

		// JSON 또는 전송 실패 후에는 1분 쉰다
		if (jsonFailAbnormal) {
			jsonFailAbnormal = false;
			Util.sleep(60000);
		}
		setStatus(888000);
	}

	public void doRequestStop() {
		mDBLogic_AI.close();
		shutdown();
		setStatus(888003);
	}

	/**
	 * Sleeps 10 s between the start and stop log lines.
	 */
	public void shutdown() {
		setStatus(888002);
		mLogSys.info("[%s] starting shutdown.......", getName());

		Util.sleep(10000);

		mLogSys.info("[%s] is stop.", getName());
		mLogModule.info("[%s] is stop.", getName());
	}

	public void run() {
		startStatex();
	}

	/**
	 * 큐에 쌓인 발송건/성공건을 오늘의 분 단위 카운트로 옮긴다.
	 * 오늘이 아닌 건(CURRTIME)은 버린다.
	 */
	public void calcData() {
		if (ConfigInfo.IS_AGENT_USE_SMS) {
			countQue(mTotalQueSMS, mTotalCnt[SMS]);
			countQue(mSuccQueSMS, mSuccCnt[SMS]);
		}
		if (ConfigInfo.IS_AGENT_USE_MMS) {
			countQue(mTotalQueMMS, mTotalCnt[MMS]);
			countQue(mSuccQueMMS, mSuccCnt[MMS]);
		}
	}

	/**
	 * Pops until the queue returns null, so each call empties the queue. Each record adds one to
	 * the slot of its CURRTIME minute; for example, a record whose formatted time has hour 13 and
	 * minute 05 lands in slot 785.
	 */
	void countQue(Que<HashMap<String, String>> que, int[] counts) {
		HashMap<String, String> data = null;

		while ((data = que.pop()) != null) {
			long time = Util.atol(data.get("CURRTIME"));
			if (time <= 0) continue;

			String date14 = t.toFormat(time);
			// Records from before a day change that are still queued are discarded here, not
			// counted into the new day.
			if (!date14.startsWith(mUpdatedDay)) continue;

			int minute = Integer.parseInt(date14.substring(8, 10)) * 60 + Integer.parseInt(date14.substring(10, 12));
			counts[minute]++;
		}
	}

	/**
	 * 성공률(%) = 성공건 * 100 / 발송건, 최대 100.
	 * 발송건이 없으면 실패도 없으므로 100.
	 */
	public int getRate(long succ, long total) {
		// Truncating integer percentage; for example, succ 45 and total 60 give 4500/60 = 75. The
		// cap holds when successes counted exceed sends counted in the same window.
		if (total <= 0) return 100;
		long rate = succ * 100 / total;
		return (int) (rate > 100 ? 100 : rate);
	}

	/**
	 * Inclusive on both ends; a negative from is clamped to 0, so windows near midnight shrink.
	 * For example, now=30 makes the hour window 0..30, only 31 minutes.
	 */
	long sum(int[] counts, int from, int to) {
		long n = 0;
		for (int i = (from < 0 ? 0 : from); i <= to; i++) n += counts[i];
		return n;
	}

	/**
	 * 오늘/최근 1시간/최근 10분의 성공률을 구해 전송 데이터에 넣고, 임계치 미만이면 상태를 비정상으로 바꾼다.
	 */
	public void makeSuccessRate(int type, String prefix, int th, int th_hour, int th_10min, int slot, int slot_hour, int slot_10min) {
		String date14 = t.toFormat(System.currentTimeMillis());
		// The current minute slot, the upper end of all three windows.
		int now = Integer.parseInt(date14.substring(8, 10)) * 60 + Integer.parseInt(date14.substring(10, 12));

		int rate = getRate(sum(mSuccCnt[type], 0, now), sum(mTotalCnt[type], 0, now));
		// Slots now-59..now form the last 60 minutes, and the next line uses now-9..now for the
		// last 10.
		int rate_hour = getRate(sum(mSuccCnt[type], now - 59, now), sum(mTotalCnt[type], now - 59, now));
		int rate_10min = getRate(sum(mSuccCnt[type], now - 9, now), sum(mTotalCnt[type], now - 9, now));

		// Keys are built from the prefix; for example, "SMS" gives SMS_SUCCESSRATE and
		// TH_SMS_SUCCESSRATE.
		mHtUnionSuccRate.put(prefix + "_SUCCESSRATE", rate + "");
		mHtUnionSuccRate.put(prefix + "_SUCCESSRATE_HOUR", rate_hour + "");
		mHtUnionSuccRate.put(prefix + "_SUCCESSRATE_10MIN", rate_10min + "");
		mHtUnionSuccRate.put("TH_" + prefix + "_SUCCESSRATE", th + "");
		mHtUnionSuccRate.put("TH_" + prefix + "_SUCCESSRATE_HOUR", th_hour + "");
		mHtUnionSuccRate.put("TH_" + prefix + "_SUCCESSRATE_10MIN", th_10min + "");

		// true when the rate meets or exceeds the threshold, so a rate equal to the threshold
		// counts as passing.
		mCsChecker.updateState(slot, rate >= th);
		mCsChecker.updateState(slot_hour, rate_hour >= th_hour);
		mCsChecker.updateState(slot_10min, rate_10min >= th_10min);
	}

	public void checkStat() {
		if (ConfigInfo.IS_AGENT_USE_SMS) {
			makeSuccessRate(SMS, "SMS", ConfigInfo.AI_TH_SMS_SUCCESSRATE, ConfigInfo.AI_TH_SMS_SUCCESSRATE_HOUR,
					ConfigInfo.AI_TH_SMS_SUCCESSRATE_10MIN, mCsChecker.STAT_SMS_SUCCESSRATE,
					mCsChecker.STAT_SMS_SUCCESSRATE_HOUR, mCsChecker.STAT_SMS_SUCESSRATE_10MIN);
		}
		if (ConfigInfo.IS_AGENT_USE_MMS) {
			makeSuccessRate(MMS, "MMS", ConfigInfo.AI_TH_MMS_SUCCESSRATE, ConfigInfo.AI_TH_MMS_SUCCESSRATE_HOUR,
					ConfigInfo.AI_TH_MMS_SUCCESSRATE_10MIN, mCsChecker.STAT_MMS_SUCCESSRATE,
					mCsChecker.STAT_MMS_SUCCESSRATE_HOUR, mCsChecker.STAT_MMS_SUCESSRATE_10MIN);
		}
	}

	public void doNormal() {
		long currentTime = 0;

		initializeHt();

		// 날짜가 바뀌면 초기화
		if (!mUpdatedDay.equals(Timex.toFormat("yyyyMMdd"))) {
			initializeCounts();
			mUpdatedDay = Timex.toFormat("yyyyMMdd");
		}

		// 큐 비우기 (메모리 계산)
		calcData();

		if (System.currentTimeMillis() - mSendTime > FREQ_SR) {

			checkStat();

			if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
				// 템플릿 처리를 위한 Success Rate 정보 저장
				if (saveSuccrateData() < 0) {
					jsonFailAbnormal = true;
					setStatus(888001);
					return;
				}
			}

			String returnVal_Result_SR = "";
			String returnVal_DESC_SR = "";

			currentTime = System.currentTimeMillis();

			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				// When the web template save ran, the map also carries TNAME and WID, which
				// saveSuccrateData added, so they are sent in JSON_PART too.
				paramToSuccRate = String.format("CLIENTID=%s&JSON_PART=%s", ConfigInfo.AI_CLIENT_ID, getSuccessRateInfo());
				mReturnValSuccRate = HttpUtil.httpCall(ConfigInfo.AI_URL_SUCCESSRATE, paramToSuccRate);
				mLogModule.debug("[SuccessRateSender] SuccessRate Send, Parameter=[%s]", paramToSuccRate);

				mReturnJsonMap_SuccRate = null;
				try {
					// A non-JSON or unreachable response raises here; the map stays null and the
					// return below skips logging, clearing and the mSendTime update.
					mReturnJsonMap_SuccRate = mJson.readValue(mReturnValSuccRate, new TypeReference<Map<String, String>>() {
					});
				} catch (Exception e) {
					mLogSys.error("[%s] Collecting Server Error!! Confirm server connection or check Config File, Return Val_SR=[%s]", "SuccessRateSender", mReturnValSuccRate);
					jsonFailAbnormal = true;
					setStatus(888001);
				}

				if (mReturnJsonMap_SuccRate == null) {
					return;
				}

				// Either value may be null if the server omits that key.
				returnVal_Result_SR = mReturnJsonMap_SuccRate.get("RESULT");
				returnVal_DESC_SR = mReturnJsonMap_SuccRate.get("DESC");
			}

			mLogModule.info("------------------------------Success Rate-------------------------------");
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				mLogModule.info("[RSLT] : %s", returnVal_Result_SR);
				mLogModule.info("[DESC] : %s", returnVal_DESC_SR);
			}
			mLogModule.info("[Client ID] : %s", ConfigInfo.AI_CLIENT_ID);

			if (ConfigInfo.IS_AGENT_USE_SMS) {
				// SUCC and TOTAL add up all 1440 slots of the day.
				mLogModule.info("[SSR    ] : %s (TH %s, SUCC %s / TOTAL %s)", mHtUnionSuccRate.get("SMS_SUCCESSRATE"),
						ConfigInfo.AI_TH_SMS_SUCCESSRATE, sum(mSuccCnt[SMS], 0, MINUTES_OF_DAY - 1), sum(mTotalCnt[SMS], 0, MINUTES_OF_DAY - 1));
				mLogModule.info("[SSRH   ] : %s (TH %s)", mHtUnionSuccRate.get("SMS_SUCCESSRATE_HOUR"), ConfigInfo.AI_TH_SMS_SUCCESSRATE_HOUR);
				mLogModule.info("[SSR10M ] : %s (TH %s)", mHtUnionSuccRate.get("SMS_SUCCESSRATE_10MIN"), ConfigInfo.AI_TH_SMS_SUCCESSRATE_10MIN);
			}

			if (ConfigInfo.IS_AGENT_USE_MMS) {
				mLogModule.info("[MSR    ] : %s (TH %s, SUCC %s / TOTAL %s)", mHtUnionSuccRate.get("MMS_SUCCESSRATE"),
						ConfigInfo.AI_TH_MMS_SUCCESSRATE, sum(mSuccCnt[MMS], 0, MINUTES_OF_DAY - 1), sum(mTotalCnt[MMS], 0, MINUTES_OF_DAY - 1));
				mLogModule.info("[MSRH   ] : %s (TH %s)", mHtUnionSuccRate.get("MMS_SUCCESSRATE_HOUR"), ConfigInfo.AI_TH_MMS_SUCCESSRATE_HOUR);
				mLogModule.info("[MSR10M ] : %s (TH %s)", mHtUnionSuccRate.get("MMS_SUCCESSRATE_10MIN"), ConfigInfo.AI_TH_MMS_SUCCESSRATE_10MIN);
			}

			// The time in ms since currentTime, taken after the DB save, so it covers the HTTP
			// call and the logging.
			mLogModule.info("[NT     ] : %s", System.currentTimeMillis() - currentTime);
			mLogModule.info("-------------------------------------------------------------------------\n");

			// Only "1000" is taken as success; any other result is logged, but status and
			// mSendTime are still handled as on success.
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO && !"1000".equals(returnVal_Result_SR)) {
				mLogSys.error("[%s]_SuccessRate Error Occurred, Result Code=[%s], Desc=[%s]", "SuccessRateSender", returnVal_Result_SR, returnVal_DESC_SR);
			}

			// HashTable 초기화(저장되어있던값 삭제)
			mHtUnionSuccRate.clear();

			// 시간 갱신
			mSendTime = System.currentTimeMillis();
		}

		// A 3 s pause on every pass, whether or not anything was sent.
		Util.sleep(3000);
	}

	// Map to Json String
	public String getSuccessRateInfo() {
		String jsonString = "";

		try {
			// On failure, returns "" and flags jsonFailAbnormal; doNormal still goes on to post
			// with that empty value.
			jsonString = mJson.writeValueAsString(mHtUnionSuccRate);
		} catch (Exception e) {
			mLogSys.error("[%s]_SR Making Jason String Error", "SuccessRateSender");
			jsonFailAbnormal = true;
			setStatus(888001);
		}
		return jsonString;
	}

	/** Web template 성공률 테이블(WT_TABLE_SUCCRATE)에 WID 기준으로 저장 (없으면 insert, 있으면 update) */
	public long saveSuccrateData() {
		long DBT = 0;
		int n_res = -1;

		String query_id = mModuleName + ".check_wid";

		// TNAME and WID are put into the same map that is later sent as JSON.
		mHtUnionSuccRate.put("TNAME", mDBLogic_AI.succrateTableName);
		mHtUnionSuccRate.put("WID", ConfigInfo.WT_WID);

		List<HashMap<String, String>> list = mDBLogic_AI.select(query_id, mHtUnionSuccRate);

		if (list != null && list.size() == 0) {
			// insert
			query_id = mModuleName + ".insert_succrate_data";
			n_res = mDBLogic_AI.insert(query_id, mHtUnionSuccRate);

			if (n_res < 0) {
				mLogModule.error("[WT] Success Rate - insert error");
				return n_res;
			}
			mLogModule.info("[WT] Success Rate - There are no matching cilentid, insert data");
		} else {
			// update
			query_id = mModuleName + ".update_succrate_data";
			n_res = mDBLogic_AI.update(query_id, mHtUnionSuccRate);

			if (n_res < 0) {
				mLogModule.error("[WT] Success Rate - update error");
				return n_res;
			}
			mLogModule.info("[WT] Success Rate - Data update complete");
		}

		DBT = mDBLogic_AI.getElapseTime();

		return DBT;
	}
}
