/*
 * Collects response-time samples for SMS and MMS operations (socket send and database select,
 * update, insert and delete), keeps them both as running totals and per 10-minute slot of the day,
 * and reports them as JSON or saves them to a database. Callers feed samples through countNT_SMS
 * and countNT_MMS, which go via collectNT into setArray; that updates the six parallel lists
 * indexed by the ten type constants. getResponseTime and getResponseTime10Min rebuild the shared
 * mHtUnionRspTime map, and convertToJSON and saveSpeedData then read it. The per-slot tables are
 * saved to and restored from one text file so a restart on the same day keeps its slots.
 */
package priralio.agentinfo.module;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import yoyozo.util.Time;
import yoyozo.util.Timex;

/**
 * Singleton; all counters and the result map live in the one instance returned by getInstance.
 */
public class SendSpeedCounter {

	/**
	 * Created lazily by getInstance.
	 */
	static SendSpeedCounter uniqueInstance;

	/**
	 * The data file sits under the configured home directory in a "data" subfolder, named
	 * SPD.data.
	 */
	final String ROOT_PATH = ConfigInfo.HOME_DIR + File.separator + "data";
	final String FILE_SPD = "SPD.data";
	final String FILE_PATH_SPD = ROOT_PATH + File.separator + FILE_SPD;

	protected String mUpdatedDay = "";
	protected String mSavedDay = "";
	protected long mFileSaveTime = 0;

	/**
	 * Indices 0 to 9 into every one of the six counter lists; SMS uses 0 to 4 and MMS 5 to 9 in
	 * the same operation order.
	 */
	final int SMS_NT_SOCKET = 0;
	final int SMS_DB_SELECT = 1;
	final int SMS_DB_UPDATE = 2;
	final int SMS_DB_INSERT = 3;
	final int SMS_DB_DELETE = 4;
	final int MMS_NT_SOCKET = 5;
	final int MMS_DB_SELECT = 6;
	final int MMS_DB_UPDATE = 7;
	final int MMS_DB_INSERT = 8;
	final int MMS_DB_DELETE = 9;

	/**
	 * Running totals per type since the last clearArrays: sum of times, number of samples and
	 * largest time, used by getUnionResponseTime.
	 */
	ArrayList<Long> LastSum = new ArrayList<Long>();
	ArrayList<Integer> LastCnt = new ArrayList<Integer>();
	ArrayList<Integer> LastMax = new ArrayList<Integer>();

	/**
	 * Per type, a table from slot number ("0" to "143") to the decimal string of that slot's sum,
	 * count or max.
	 */
	ArrayList<Hashtable<String, String>> mArrHtSum = new ArrayList<Hashtable<String, String>>();
	ArrayList<Hashtable<String, String>> mArrHtCnt = new ArrayList<Hashtable<String, String>>();
	ArrayList<Hashtable<String, String>> mArrHtMax = new ArrayList<Hashtable<String, String>>();

	String mModuleName = "ai";
	protected AgentLog mLogModule = new AgentLog();

	/**
	 * Output map filled by the getUnionResponseTime methods and read by convertToJSON, getLogVal
	 * and saveSpeedData, so the fill must happen before those calls.
	 */
	HashMap<String, String> mHtUnionRspTime = new HashMap<String, String>();

	/**
	 * Pattern yyyyMMddHHmmss puts the hour at characters 8 to 9 and the minute at 10 to 11, which
	 * setArray relies on.
	 */
	Time t = new Time("yyyyMMddHHmmss");
	ObjectMapper mJson = null;

	/**
	 * clearArrays must run here so all six lists hold ten entries before any get or set by type
	 * index.
	 */
	private SendSpeedCounter() {
		mJson = new ObjectMapper();
		mLogModule.setLogger(mModuleName);
		clearArrays();
	}

	/**
	 * Synchronized on the class so two threads cannot each create an instance.
	 */
	public synchronized static SendSpeedCounter getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new SendSpeedCounter();
		}
		return uniqueInstance;
	}

	/**
	 * Serialises the slot tables as one line and returns 1 on success or -1 after an IOException.
	 */
	public synchronized int writeToFile() {
		int n_res = -1;
		try {
			FileWriter fWriter = new FileWriter(FILE_PATH_SPD);
			BufferedWriter writer = new BufferedWriter(fWriter);

			String data = "";

			// Field 0 of the line is today's date at write time, which readFromFile compares with
			// mUpdatedDay.
			data += Timex.toFormat("yyyyMMdd") + "#";

			for (int i = 0; i < 10; i++) {
				Hashtable<String, String> tmpHtSum = mArrHtSum.get(i);
				Hashtable<String, String> tmpHtCnt = mArrHtCnt.get(i);
				Hashtable<String, String> tmpHtMax = mArrHtMax.get(i);

				// Each type writes three fields (sum, count, max) of 144 values, each followed by
				// "/", with "0" for a slot that has no entry; 10 types give 30 fields after the
				// date.
				for (int j = 0; j < 144; j++) {
					if (tmpHtSum.containsKey(Integer.toString(j))) {
						data += tmpHtSum.get(Integer.toString(j)) + "/";
					} else {
						data += "0" + "/";
					}
				}
				// "#" closes every field, so split("#") in readFromFile yields the date plus 30
				// fields.
				data += "#";

				for (int j = 0; j < 144; j++) {
					if (tmpHtCnt.containsKey(Integer.toString(j))) {
						data += tmpHtCnt.get(Integer.toString(j)) + "/";
					} else {
						data += "0" + "/";
					}
				}
				data += "#";

				for (int j = 0; j < 144; j++) {
					if (tmpHtMax.containsKey(Integer.toString(j))) {
						data += tmpHtMax.get(Integer.toString(j)) + "/";
					} else {
						data += "0" + "/";
					}
				}
				data += "#";
			}

			writer.write(data);
			writer.close();
			n_res = 1;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return n_res;
	}

	/**
	 * Order matters: the day's slots are written out first, then every counter and table is reset
	 * for the new day.
	 */
	public void doDateChange() {
		writeToFile();
		clearArrays();
	}

	/**
	 * Restores the slot tables from the file if it exists, otherwise creates an empty file, then
	 * rewrites the file with the current state; returns 1 or -1.
	 */
	public int initializeDataFile() {
		int n_res = -1;
		File file = new File(FILE_PATH_SPD);

		// A read only restores data when the stored date equals mUpdatedDay, so setUpdatedDay
		// should be called first.
		if (file.exists()) {
			if (readFromFile() < 0) {
				mLogModule.error("Read file error occurred");
				return -1;
			}
		} else {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		// Runs in both branches, so the file always ends up holding today's date and whatever
		// tables are in memory.
		n_res = writeToFile();
		return n_res;
	}

	/**
	 * Reads only the first line of the file and, when its date matches mUpdatedDay, replaces all
	 * 30 slot tables with the stored values; returns -1 if the file cannot be opened or read or is
	 * empty.
	 */
	public synchronized int readFromFile() {
		String line = "";
		int n_res = -1;
		try {
			File file = new File(FILE_PATH_SPD);
			FileReader fileReader = new FileReader(file);
			BufferedReader reader = new BufferedReader(fileReader);

			line = reader.readLine();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return n_res;
		} catch (IOException e) {
			e.printStackTrace();
			return n_res;
		}

		String[] splitLine = null;
		// An empty file gives a null line, which ends the method with -1.
		if (line != null) {
			splitLine = line.split("#");
		}
		if (splitLine == null) {
			return n_res;
		}
		mSavedDay = splitLine[0];

		// A file from another day is ignored here but still counts as a successful read with
		// result 1.
		if (mSavedDay.equals(mUpdatedDay)) {

			// Steps by three through the 30 fields; for example i = 6 reads fields 7, 8 and 9 into
			// type 6 / 3 = 2, SMS_DB_UPDATE.
			for (int i = 0; i < 30; i += 3) {
				Hashtable<String, String> tmpSumHt = new Hashtable<String, String>();
				Hashtable<String, String> tmpCntHt = new Hashtable<String, String>();
				Hashtable<String, String> tmpMaxHt = new Hashtable<String, String>();
				String[] tmpSumStr = splitLine[i + 1].split("/");
				String[] tmpCntStr = splitLine[i + 2].split("/");
				String[] tmpMaxStr = splitLine[i + 3].split("/");

				for (int j = 0; j < 144; j++) {
					tmpSumHt.put(Integer.toString(j), tmpSumStr[j]);
					tmpCntHt.put(Integer.toString(j), tmpCntStr[j]);
					tmpMaxHt.put(Integer.toString(j), tmpMaxStr[j]);
				}

				// Restored tables hold an entry for all 144 slots, including stored "0" values.
				mArrHtSum.set(i / 3, (Hashtable<String, String>) tmpSumHt.clone());
				mArrHtCnt.set(i / 3, (Hashtable<String, String>) tmpCntHt.clone());
				mArrHtMax.set(i / 3, (Hashtable<String, String>) tmpMaxHt.clone());
			}
		}
		n_res = 1;
		return n_res;
	}

	/**
	 * Synchronized so concurrent samples do not interleave the read-modify-write steps in
	 * setArray.
	 */
	public synchronized void countNT_SMS(String ntType, String nt) {
		collectNT("SMS", ntType, nt);
	}

	public synchronized void countNT_MMS(String ntType, String nt) {
		collectNT("MMS", ntType, nt);
	}

	/**
	 * Adds one sample of timeValue to type's running totals and to its current 10-minute slot.
	 */
	public void setArray(int type, int timeValue) {
		// Sum is a long, while each slot's sum is held as an int string.
		LastSum.set(type, LastSum.get(type) + timeValue);
		LastMax.set(type, checkMaxValue(LastMax.get(type), timeValue));
		LastCnt.set(type, LastCnt.get(type) + 1);

		Hashtable<String, String> htTmpSum = mArrHtSum.get(type);
		Hashtable<String, String> htTmpCnt = mArrHtCnt.get(type);
		Hashtable<String, String> htTmpMax = mArrHtMax.get(type);

		// The clock is read once so the hour and minute come from the same instant.
		long time = System.currentTimeMillis();
		// Takes the hour and only the tens digit of the minute; for 14:37 that is "14" and "3",
		// giving slot 14 * 6 + 3 = 87.
		String tmpSendTime = t.toFormat(time).substring(8, 10);
		String tmpSendMin = t.toFormat(time).substring(10, 11);

		// 10-minute slot of the day (0..143)
		String key = Integer.toString(Integer.parseInt(tmpSendTime) * 6 + Integer.parseInt(tmpSendMin));

		// An existing slot adds timeValue to its stored sum; a new slot starts at timeValue, with
		// count starting at 1 and max at timeValue below.
		if (htTmpSum.containsKey(key)) {
			int tmpSum = Integer.parseInt(htTmpSum.get(key));
			tmpSum += timeValue;
			htTmpSum.put(key, Integer.toString(tmpSum));
			// The list entry is replaced by a copy of the table just updated.
			mArrHtSum.set(type, (Hashtable<String, String>) htTmpSum.clone());
		} else {
			htTmpSum.put(key, Integer.toString(timeValue));
			mArrHtSum.set(type, (Hashtable<String, String>) htTmpSum.clone());
		}

		if (htTmpCnt.containsKey(key)) {
			int tmpCnt = Integer.parseInt(htTmpCnt.get(key));
			tmpCnt++;
			htTmpCnt.put(key, Integer.toString(tmpCnt));
			mArrHtCnt.set(type, (Hashtable<String, String>) htTmpCnt.clone());
		} else {
			htTmpCnt.put(key, Integer.toString(1));
			mArrHtCnt.set(type, (Hashtable<String, String>) htTmpCnt.clone());
		}

		if (htTmpMax.containsKey(key)) {
			int tmpMax = Integer.parseInt(htTmpMax.get(key));
			htTmpMax.put(key, Integer.toString(checkMaxValue(tmpMax, timeValue)));
			mArrHtMax.set(type, (Hashtable<String, String>) htTmpMax.clone());
		} else {
			htTmpMax.put(key, Integer.toString(timeValue));
			mArrHtMax.set(type, (Hashtable<String, String>) htTmpMax.clone());
		}
	}

	/**
	 * Turns a sample string into an int and routes it to one of the ten counters by module and
	 * operation name, both compared without case.
	 */
	public void collectNT(String moduleType, String ntType, String nt) {
		// Strings with a minus sign or more than ten characters are dropped; any other non-digit
		// text makes Integer.parseInt throw NumberFormatException.
		if (nt.contains("-") || nt.length() > 10) {
			return;
		}

		int timeValue = Integer.parseInt(nt);
		// A module or operation name outside the listed ones is ignored without error.
		if (moduleType.equalsIgnoreCase("SMS")) {
			if (ntType.equalsIgnoreCase("socketSendNT")) {
				setArray(SMS_NT_SOCKET, timeValue);
			} else if (ntType.equalsIgnoreCase("dbSelectNT")) {
				setArray(SMS_DB_SELECT, timeValue);
			} else if (ntType.equalsIgnoreCase("dbUpdateNT")) {
				setArray(SMS_DB_UPDATE, timeValue);
			} else if (ntType.equalsIgnoreCase("dbInsertNT")) {
				setArray(SMS_DB_INSERT, timeValue);
			} else if (ntType.equalsIgnoreCase("dbDeleteNT")) {
				setArray(SMS_DB_DELETE, timeValue);
			}
		} else if (moduleType.equalsIgnoreCase("MMS")) {
			if (ntType.equalsIgnoreCase("socketSendNT")) {
				setArray(MMS_NT_SOCKET, timeValue);
			} else if (ntType.equalsIgnoreCase("dbSelectNT")) {
				setArray(MMS_DB_SELECT, timeValue);
			} else if (ntType.equalsIgnoreCase("dbUpdateNT")) {
				setArray(MMS_DB_UPDATE, timeValue);
			} else if (ntType.equalsIgnoreCase("dbInsertNT")) {
				setArray(MMS_DB_INSERT, timeValue);
			} else if (ntType.equalsIgnoreCase("dbDeleteNT")) {
				setArray(MMS_DB_DELETE, timeValue);
			}
		}
	}

	/**
	 * Fills the output map with each type's whole-period average and max, only for the modules
	 * enabled in ConfigInfo.
	 */
	public synchronized void getUnionResponseTime() {
		long SMS_NT_SOCKET_AVG = 0;
		long SMS_DB_SELECT_AVG = 0;
		long SMS_DB_UPDATE_AVG = 0;
		long SMS_DB_INSERT_AVG = 0;
		long SMS_DB_DELETE_AVG = 0;

		long MMS_NT_SOCKET_AVG = 0;
		long MMS_DB_SELECT_AVG = 0;
		long MMS_DB_UPDATE_AVG = 0;
		long MMS_DB_INSERT_AVG = 0;
		long MMS_DB_DELETE_AVG = 0;

		if (ConfigInfo.IS_AGENT_USE_SMS) {
			// A zero count leaves the average at 0 instead of dividing by zero; otherwise it is
			// integer division, so a sum of 250 over 3 samples gives 83.
			if (LastCnt.get(SMS_NT_SOCKET) != 0) {
				SMS_NT_SOCKET_AVG = LastSum.get(SMS_NT_SOCKET) / LastCnt.get(SMS_NT_SOCKET);
			}
			if (LastCnt.get(SMS_DB_SELECT) != 0) {
				SMS_DB_SELECT_AVG = LastSum.get(SMS_DB_SELECT) / LastCnt.get(SMS_DB_SELECT);
			}
			if (LastCnt.get(SMS_DB_UPDATE) != 0) {
				SMS_DB_UPDATE_AVG = LastSum.get(SMS_DB_UPDATE) / LastCnt.get(SMS_DB_UPDATE);
			}
			if (LastCnt.get(SMS_DB_INSERT) != 0) {
				SMS_DB_INSERT_AVG = LastSum.get(SMS_DB_INSERT) / LastCnt.get(SMS_DB_INSERT);
			}
			if (LastCnt.get(SMS_DB_DELETE) != 0) {
				SMS_DB_DELETE_AVG = LastSum.get(SMS_DB_DELETE) / LastCnt.get(SMS_DB_DELETE);
			}

			mHtUnionRspTime.put("SMS_NET_AVG", Long.toString(SMS_NT_SOCKET_AVG));
			// Max is the running largest value, "0" if no sample arrived.
			mHtUnionRspTime.put("SMS_NET_MAX", "" + LastMax.get(SMS_NT_SOCKET));
			mHtUnionRspTime.put("SMS_DB_SELECT_AVG", Long.toString(SMS_DB_SELECT_AVG));
			mHtUnionRspTime.put("SMS_DB_SELECT_MAX", "" + LastMax.get(SMS_DB_SELECT));
			mHtUnionRspTime.put("SMS_DB_UPDATE_AVG", Long.toString(SMS_DB_UPDATE_AVG));
			mHtUnionRspTime.put("SMS_DB_UPDATE_MAX", "" + LastMax.get(SMS_DB_UPDATE));
			mHtUnionRspTime.put("SMS_DB_INSERT_AVG", Long.toString(SMS_DB_INSERT_AVG));
			mHtUnionRspTime.put("SMS_DB_INSERT_MAX", "" + LastMax.get(SMS_DB_INSERT));
			mHtUnionRspTime.put("SMS_DB_DELETE_AVG", Long.toString(SMS_DB_DELETE_AVG));
			mHtUnionRspTime.put("SMS_DB_DELETE_MAX", "" + LastMax.get(SMS_DB_DELETE));
		}

		if (ConfigInfo.IS_AGENT_USE_MMS) {
			if (LastCnt.get(MMS_NT_SOCKET) != 0) {
				MMS_NT_SOCKET_AVG = LastSum.get(MMS_NT_SOCKET) / LastCnt.get(MMS_NT_SOCKET);
			}
			if (LastCnt.get(MMS_DB_SELECT) != 0) {
				MMS_DB_SELECT_AVG = LastSum.get(MMS_DB_SELECT) / LastCnt.get(MMS_DB_SELECT);
			}
			if (LastCnt.get(MMS_DB_UPDATE) != 0) {
				MMS_DB_UPDATE_AVG = LastSum.get(MMS_DB_UPDATE) / LastCnt.get(MMS_DB_UPDATE);
			}
			if (LastCnt.get(MMS_DB_INSERT) != 0) {
				MMS_DB_INSERT_AVG = LastSum.get(MMS_DB_INSERT) / LastCnt.get(MMS_DB_INSERT);
			}
			if (LastCnt.get(MMS_DB_DELETE) != 0) {
				MMS_DB_DELETE_AVG = LastSum.get(MMS_DB_DELETE) / LastCnt.get(MMS_DB_DELETE);
			}

			mHtUnionRspTime.put("MMS_NET_AVG", Long.toString(MMS_NT_SOCKET_AVG));
			mHtUnionRspTime.put("MMS_NET_MAX", "" + LastMax.get(MMS_NT_SOCKET));
			mHtUnionRspTime.put("MMS_DB_SELECT_AVG", Long.toString(MMS_DB_SELECT_AVG));
			mHtUnionRspTime.put("MMS_DB_SELECT_MAX", "" + LastMax.get(MMS_DB_SELECT));
			mHtUnionRspTime.put("MMS_DB_UPDATE_AVG", Long.toString(MMS_DB_UPDATE_AVG));
			mHtUnionRspTime.put("MMS_DB_UPDATE_MAX", "" + LastMax.get(MMS_DB_UPDATE));
			mHtUnionRspTime.put("MMS_DB_INSERT_AVG", Long.toString(MMS_DB_INSERT_AVG));
			mHtUnionRspTime.put("MMS_DB_INSERT_MAX", "" + LastMax.get(MMS_DB_INSERT));
			mHtUnionRspTime.put("MMS_DB_DELETE_AVG", Long.toString(MMS_DB_DELETE_AVG));
			mHtUnionRspTime.put("MMS_DB_DELETE_MAX", "" + LastMax.get(MMS_DB_DELETE));
		}
	}

	/**
	 * Same keys as getUnionResponseTime, but each value is the 144-slot list from get10MinData
	 * instead of one number.
	 */
	public synchronized void getUnionResponseTime10Min() {
		if (ConfigInfo.IS_AGENT_USE_SMS) {
			Hashtable<String, String> htTmp = new Hashtable<String, String>();
			// get10MinData always puts both "AVG" and "MAX", so these gets are never null.
			htTmp = get10MinData(SMS_NT_SOCKET);
			mHtUnionRspTime.put("SMS_NET_AVG", htTmp.get("AVG"));
			mHtUnionRspTime.put("SMS_NET_MAX", htTmp.get("MAX"));

			htTmp = get10MinData(SMS_DB_SELECT);
			mHtUnionRspTime.put("SMS_DB_SELECT_AVG", htTmp.get("AVG"));
			mHtUnionRspTime.put("SMS_DB_SELECT_MAX", htTmp.get("MAX"));

			htTmp = get10MinData(SMS_DB_UPDATE);
			mHtUnionRspTime.put("SMS_DB_UPDATE_AVG", htTmp.get("AVG"));
			mHtUnionRspTime.put("SMS_DB_UPDATE_MAX", htTmp.get("MAX"));

			htTmp = get10MinData(SMS_DB_INSERT);
			mHtUnionRspTime.put("SMS_DB_INSERT_AVG", htTmp.get("AVG"));
			mHtUnionRspTime.put("SMS_DB_INSERT_MAX", htTmp.get("MAX"));

			htTmp = get10MinData(SMS_DB_DELETE);
			mHtUnionRspTime.put("SMS_DB_DELETE_AVG", htTmp.get("AVG"));
			mHtUnionRspTime.put("SMS_DB_DELETE_MAX", htTmp.get("MAX"));
		}

		if (ConfigInfo.IS_AGENT_USE_MMS) {
			Hashtable<String, String> htTmp = new Hashtable<String, String>();
			htTmp = get10MinData(MMS_NT_SOCKET);
			mHtUnionRspTime.put("MMS_NET_AVG", htTmp.get("AVG"));
			mHtUnionRspTime.put("MMS_NET_MAX", htTmp.get("MAX"));

			htTmp = get10MinData(MMS_DB_SELECT);
			mHtUnionRspTime.put("MMS_DB_SELECT_AVG", htTmp.get("AVG"));
			mHtUnionRspTime.put("MMS_DB_SELECT_MAX", htTmp.get("MAX"));

			htTmp = get10MinData(MMS_DB_UPDATE);
			mHtUnionRspTime.put("MMS_DB_UPDATE_AVG", htTmp.get("AVG"));
			mHtUnionRspTime.put("MMS_DB_UPDATE_MAX", htTmp.get("MAX"));

			htTmp = get10MinData(MMS_DB_INSERT);
			mHtUnionRspTime.put("MMS_DB_INSERT_AVG", htTmp.get("AVG"));
			mHtUnionRspTime.put("MMS_DB_INSERT_MAX", htTmp.get("MAX"));

			htTmp = get10MinData(MMS_DB_DELETE);
			mHtUnionRspTime.put("MMS_DB_DELETE_AVG", htTmp.get("AVG"));
			mHtUnionRspTime.put("MMS_DB_DELETE_MAX", htTmp.get("MAX"));
		}

	}

	/**
	 * Adds the client id and the current timestamp to the output map and serialises the whole map
	 * with Jackson; returns null if serialisation throws.
	 */
	public String convertToJSON() {
		String jsonString = "";
		// These keys stay in the map after the call, so later JSON and database calls see them
		// too.
		mHtUnionRspTime.put("CLIENTID", ConfigInfo.AI_CLIENT_ID);
		mHtUnionRspTime.put("UPDATE_DATE", t.toFormat());

		try {
			jsonString = mJson.writeValueAsString(mHtUnionRspTime);
		} catch (JsonGenerationException e) {
			return null;
		} catch (JsonMappingException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		return jsonString;
	}

	/**
	 * Copies only the select and update averages and maxima of enabled modules; the keys must
	 * already be in mHtUnionRspTime, since Hashtable.put throws NullPointerException on a null
	 * value.
	 */
	public Hashtable<String, String> getLogVal() {
		Hashtable<String, String> tempHt = new Hashtable<String, String>();

		if (ConfigInfo.IS_AGENT_USE_SMS) {
			tempHt.put("SMS_DB_SELECT_AVG", mHtUnionRspTime.get("SMS_DB_SELECT_AVG"));
			tempHt.put("SMS_DB_SELECT_MAX", mHtUnionRspTime.get("SMS_DB_SELECT_MAX"));
			tempHt.put("SMS_DB_UPDATE_AVG", mHtUnionRspTime.get("SMS_DB_UPDATE_AVG"));
			tempHt.put("SMS_DB_UPDATE_MAX", mHtUnionRspTime.get("SMS_DB_UPDATE_MAX"));
		}
		if (ConfigInfo.IS_AGENT_USE_MMS) {
			tempHt.put("MMS_DB_SELECT_AVG", mHtUnionRspTime.get("MMS_DB_SELECT_AVG"));
			tempHt.put("MMS_DB_SELECT_MAX", mHtUnionRspTime.get("MMS_DB_SELECT_MAX"));
			tempHt.put("MMS_DB_UPDATE_AVG", mHtUnionRspTime.get("MMS_DB_UPDATE_AVG"));
			tempHt.put("MMS_DB_UPDATE_MAX", mHtUnionRspTime.get("MMS_DB_UPDATE_MAX"));
		}

		return tempHt;
	}

	/**
	 * Sets all 20 metric keys to "0" so modules that are disabled still report zeros; other keys
	 * already in the map are kept.
	 */
	public void initializeHt() {
		mHtUnionRspTime.put("SMS_NET_AVG", "0");
		mHtUnionRspTime.put("SMS_NET_MAX", "0");
		mHtUnionRspTime.put("SMS_DB_SELECT_AVG", "0");
		mHtUnionRspTime.put("SMS_DB_SELECT_MAX", "0");
		mHtUnionRspTime.put("SMS_DB_UPDATE_AVG", "0");
		mHtUnionRspTime.put("SMS_DB_UPDATE_MAX", "0");
		mHtUnionRspTime.put("SMS_DB_INSERT_AVG", "0");
		mHtUnionRspTime.put("SMS_DB_INSERT_MAX", "0");
		mHtUnionRspTime.put("SMS_DB_DELETE_AVG", "0");
		mHtUnionRspTime.put("SMS_DB_DELETE_MAX", "0");
		mHtUnionRspTime.put("MMS_NET_AVG", "0");
		mHtUnionRspTime.put("MMS_NET_MAX", "0");
		mHtUnionRspTime.put("MMS_DB_SELECT_AVG", "0");
		mHtUnionRspTime.put("MMS_DB_SELECT_MAX", "0");
		mHtUnionRspTime.put("MMS_DB_UPDATE_AVG", "0");
		mHtUnionRspTime.put("MMS_DB_UPDATE_MAX", "0");
		mHtUnionRspTime.put("MMS_DB_INSERT_AVG", "0");
		mHtUnionRspTime.put("MMS_DB_INSERT_MAX", "0");
		mHtUnionRspTime.put("MMS_DB_DELETE_AVG", "0");
		mHtUnionRspTime.put("MMS_DB_DELETE_MAX", "0");
	}

	/**
	 * Upserts the output map as a row: the mapped query "check_wid" under the given module name
	 * decides between update and insert, and the method returns the database elapsed time.
	 */
	public synchronized long saveSpeedData(DBLogicMyBatis db_logic, String mModuleName, String save_type) {
		long DBT = 0;
		int n_res = -1;
		DBLogicMyBatis dbLogic_AI = null;

		dbLogic_AI = db_logic;

		String query_id = "";
		query_id = mModuleName + ".check_wid";
		// save_type picks the target table, "default" or "all"; any other value leaves TNAME as
		// set by an earlier call.
		if (save_type.equalsIgnoreCase("default")) {
			mHtUnionRspTime.put("TNAME", dbLogic_AI.sendspeedTableName);
		} else if (save_type.equalsIgnoreCase("all")) {
			mHtUnionRspTime.put("TNAME", dbLogic_AI.sendspeedallTableName);
		}
		mHtUnionRspTime.put("WID", ConfigInfo.WT_WID);
		// The whole output map, including TNAME and WID, is the parameter object for every query
		// here.
		List<HashMap<String, String>> list = dbLogic_AI.select(query_id, mHtUnionRspTime);

		// Any result other than an empty list takes the update path.
		if (list == null || list.size() != 0) { // 이미 있는 경우
			query_id = mModuleName + ".update_sendspeed_data";
			n_res = dbLogic_AI.update(query_id, mHtUnionRspTime);

			if (n_res < 0) {
				mLogModule.error("[WT] Speed Counter - update error");
			} else {
				mLogModule.info("[WT] Speed Counter - Data update complete");
			}
		} else { // 해당사항이 없는 경우
			query_id = mModuleName + ".insert_sendspeed_data";
			n_res = dbLogic_AI.insert(query_id, mHtUnionRspTime);

			if (n_res < 0) {
				mLogModule.error("[WT] Speed Counter - insert error");
			} else {
				mLogModule.info("[WT] Speed Counter - There are no matching cilentid, insert data");
			}
		}

		// Elapsed time is taken from the database helper after the insert or update.
		DBT = dbLogic_AI.getElapseTime();

		return DBT;
	}

	/**
	 * Zeroes the map, fills whole-period averages and maxima, then returns the JSON, or null on
	 * serialisation failure.
	 */
	public String getResponseTime() {
		String result = "";
		initializeHt();
		getUnionResponseTime();
		result = convertToJSON();
		return result;
	}

	/**
	 * Like getResponseTime, but each metric is a ";"-separated list of 144 slot values.
	 */
	public String getResponseTime10Min() {
		String result = "";
		initializeHt();
		getUnionResponseTime10Min();
		result = convertToJSON();
		return result;
	}

	/**
	 * Returns the larger value; on a tie maxVal is kept.
	 */
	public int checkMaxValue(int maxVal, int newVal) {
		if (maxVal < newVal) {
			return newVal;
		}
		return maxVal;
	}

	/**
	 * Empties the output map entirely, including CLIENTID, TNAME and WID, and resets all counters.
	 */
	public synchronized void clearQueue() {
		mHtUnionRspTime.clear();
		clearArrays();
	}

	/**
	 * Day that readFromFile must see in the file before it restores the saved slots.
	 */
	public void setUpdatedDay(String day) {
		mUpdatedDay = day;
	}

	/**
	 * Builds "AVG" and "MAX" strings of 144 values in slot order, each followed by ";".
	 */
	public Hashtable<String, String> get10MinData(int type) {
		String strAvg = "";
		String strMax = "";
		Hashtable<String, String> htRetVal = new Hashtable<String, String>();
		Hashtable<String, String> htSum = mArrHtSum.get(type);
		Hashtable<String, String> htCnt = mArrHtCnt.get(type);
		Hashtable<String, String> htMax = mArrHtMax.get(type);

		for (int i = 0; i < 144; i++) {
			// Average
			if (htSum.containsKey(Integer.toString(i)) && htCnt.containsKey(Integer.toString(i))) {
				int avg = 0;
				// A slot with count "0", as restored from the file, gives an average of 0 instead
				// of dividing by zero.
				if (!htCnt.get(Integer.toString(i)).equals("0")) {
					avg = Integer.parseInt(htSum.get(Integer.toString(i))) / Integer.parseInt(htCnt.get(Integer.toString(i)));
				}
				// Integer division, so a slot with sum 1000 over 3 samples reports 333.
				strAvg += avg + ";";
			} else {
				strAvg += "0;";
			}
			// Max
			if (htMax.containsKey(Integer.toString(i))) {
				strMax += htMax.get(Integer.toString(i)) + ";";
			} else {
				strMax += "0;";
			}
		}

		htRetVal.put("AVG", strAvg);
		htRetVal.put("MAX", strMax);
		return htRetVal;
	}

	/**
	 * Rebuilds every list with exactly ten entries: zero totals and empty slot tables.
	 */
	public synchronized void clearArrays() {
		LastCnt.clear();
		LastSum.clear();
		LastMax.clear();

		mArrHtSum.clear();
		mArrHtCnt.clear();
		mArrHtMax.clear();

		for (int i = 0; i < 10; i++) {
			Hashtable<String, String> htTmp = new Hashtable<String, String>();
			LastSum.add((long) 0);
			LastMax.add(0);
			LastCnt.add(0);
			// Each list gets its own clone, so the three lists never share one table.
			mArrHtSum.add((Hashtable<String, String>) htTmp.clone());
			mArrHtCnt.add((Hashtable<String, String>) htTmp.clone());
			mArrHtMax.add((Hashtable<String, String>) htTmp.clone());
		}
	}
}
