/*
 * Runs one session's message sending loop for the SMS, MMS or PI module. doNormal pops row maps
 * from a per-session send queue, re-encodes their text, skips recently sent keys, passes each row
 * to the subclass's doNormalService and throttles to the session's per-second count. Result and
 * submit updates go straight to the database through DBLogicMyBatis or, in batch mode, are encoded
 * into a Record and pushed onto a file queue. In async mode a thread from startDeliverAckThread
 * calls checkDeliverAck while connected and shares mHtDeliver, mSendQue and mIsSending with
 * doNormal. doAbnormal closes the link, deregisters the session, retries the database and packet
 * connection, inserts alarm rows, and then re-registers the session or, after 30 days of failure,
 * removes its sender.
 */
package priralio.common.module;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.db.field.MMSDBField;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.AgentLog;
import priralio.common.resource.ResourceManager;
import priralio.common.util.CharConverter;
import priralio.common.util.ModuleDef;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;

import yoyozo.ds.LinkedList;
import yoyozo.logx.LogPool;
import yoyozo.queue.FileQue;
import yoyozo.queue.Que;
import yoyozo.queue.Record;
import yoyozo.queue.RecordSchemaMaker;
import yoyozo.route.Counter;
import yoyozo.template.Statex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * Subclasses supply the connection work through the abstract methods. run hands control to Statex
 * through startStatex, and the methods here report their outcome with setStatus codes.
 */
public abstract class Sender extends Statex implements Runnable {

    /**
     * Chooses the query id in updateResult: NORMAL uses "<module>.update_result", and
     * NOT_TO_FINISH uses "<module>.update_result_not_to_finish".
     */
    protected enum UPDATE_RESULT_TYPE {
        NORMAL, NOT_TO_FINISH
    }

    /**
     * Chooses the query in updateResultOnSubmitReq. SUCCESS always runs
     * "<module>.update_on_submitres". FAIL, RETRY and BEFORE use their own query and are skipped,
     * returning 0, when no SQL is defined for it.
     */
    protected enum UPDATE_SUBMIT_TYPE {
        SUCCESS, FAIL, RETRY, BEFORE
    }

    /**
     * Milliseconds, derived from an hour setting in the constructor, so 24 hours gives 86,400,000;
     * 0 makes isSubmitTimeout always false, and a negative value stops doPreparation with status
     * 888002.
     */
    protected long mSubmitTimeout = 0L;
    /**
     * When true, every result update is encoded into mRecord and pushed onto mDlvQue instead of
     * being run against the database.
     */
    protected boolean mIsBatch = false;
    protected boolean mIsAsync = false;
    /**
     * In milliseconds. It bounds how long async deliveries may wait, and doNormal pings the link
     * once it has been idle longer than this minus 2000 ms; doPreparation replaces a negative
     * value with 60000.
     */
    protected int mSocketTimeout = 5000;
    /**
     * Caps the number of pending entries in mHtDeliver that doNormal allows. The constructor sizes
     * mHtDeliver with this default of 1 before loading the module value, and Hashtable grows as
     * needed, so only doNormal's check bounds it.
     */
    protected int mMaxASyncSize = 1;

    protected AgentLog mLogModule = new AgentLog();
    protected AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());

    protected int mModuleType = 4;
    protected String mModuleName = "";

    /**
     * Loaded only for module types 0 and 1, and left null for any other type.
     */
    protected HashMap<String, String> gSpamList = null;
    protected HashMap<String, String> gPcbList = null;

    // DB큐 처리를 위한 변수
    Record mRecord = null;
    /**
     * Batch mode reuses the single mRecord for every push: each call encodes a map into it and
     * then pushes its bytes onto this file queue.
     */
    FileQue mDlvQue = null;

    /**
     * Set when doNormal tries to pop a row. It is cleared on an empty pop in sync mode, on an
     * empty pop with no pending deliveries in async mode, by the ack thread once the queue and
     * mHtDeliver are both empty, and in doAbnormal.
     */
    protected boolean mIsSending = false;
    /**
     * doNormal measures the async delivery timeout from this time, so pending entries older than
     * mSocketTimeout are dropped together.
     */
    protected long mLastDeliverPutTime = System.currentTimeMillis();

    protected SessionBean mSession = null;

    /**
     * Obtained from ResourceManager under the key class id plus session id, so the producer side
     * and this sender share the same queue.
     */
    protected Que<HashMap<String, String>> mSendQue = null;
    ArrayList<Integer> mSendList = new ArrayList<Integer>();

    /**
     * Shared list of recently sent primary keys for this module and table sequence. doNormal
     * treats a key found here as already sent and trims the list to mDupMaxCount.
     */
    public LinkedList<String> mLinkedList = null;
    /**
     * Upper bound on mLinkedList entries; 0 or less turns off trimming in doNormal.
     */
    public int mDupMaxCount = 0;

    public int addSendQueue(HashMap<String, String> data) {
        // Returns the result of the queue's push unchanged.
        return mSendQue.push(data);
    }

    public void clearSendQueue() {
        mSendQue.clear();
    }

    public int countSendQueue() {
        return mSendQue.count();
    }

    public String mClassId = "";
    public DBLogicMyBatis mDBLogic = null;

    SendSpeedCounter artCounter = SendSpeedCounter.getInstance();

    /**
     * Makes doAbnormal record the disconnect time only on the first failed recovery after a good
     * connection; a successful recovery sets it back to true.
     */
    boolean mIsCheckDisconnectTime = true;
    boolean mStartThread = false;

    protected Thread mDeliverAckThread = null;
    /**
     * Pending async delivery entries keyed by string. Both doNormal and the ack thread read its
     * size, and doNormal clears it all at once on timeout.
     */
    protected Hashtable<String, Map<String, String>> mHtDeliver = null;

    /**
     * mCpsStartTime is a System.nanoTime value that marks the start of the current one-second
     * window, and mCpsCount counts the sends made inside that window.
     */
    protected long mCpsStartTime = 0L;
    protected int mCpsCount = 0;

    /**
     * The stat queues are fetched only when the matching module flag is on and are null otherwise.
     * updateResult pushes failure records to the FailCnt queue of its module.
     */
    protected Que<HashMap<String, String>> mTotalQueSMS = null;
    protected Que<HashMap<String, String>> mFailCntQueSMS = null;

    protected Que<HashMap<String, String>> mTotalQueMMS = null;
    protected Que<HashMap<String, String>> mFailCntQueMMS = null;

    public Sender(final SessionBean session, int module_type) {
        mSession = session;
        mModuleType = module_type;
        mModuleName = ModuleDef.convertTypeToName(module_type);
        // The table sequence from the session picks the table set that DBLogicMyBatis, the file
        // queue, the dup-key list and the distributor work on.
        mDBLogic = new DBLogicMyBatis(mModuleType, mSession.getTableSeq());

        mClassId = mSession.getClassId();
        mSendQue = ResourceManager.getMTQue("send", mModuleName, mClassId
                + mSession.getId());
        // Batch updates go to the file queue owned by DlvUpdater for this module and table
        // sequence. The Record schema comes from conf/<module>/ad-dbque.schema under HOME_DIR, so
        // both sides encode the same fields.
        mDlvQue = ResourceManager.getFileQueDB(
                DlvUpdater.class.getSimpleName(), mModuleName,
                mSession.getTableSeq());
        mRecord = new Record(RecordSchemaMaker.getSchema(ConfigInfo.HOME_DIR
                + "/conf/" + mModuleName + "/ad-dbque.schema"));

        mHtDeliver = new Hashtable<String, Map<String, String>>(mMaxASyncSize);

        mLinkedList = ResourceManager.getDupKeyList(mModuleName, mSession.getTableSeq());

        if (ConfigInfo.IS_AGENT_USE_SMS) {
            mTotalQueSMS = ResourceManager.getStatQue("stat", "sms", "SuccessRateTotal");
            mFailCntQueSMS = ResourceManager.getStatQue("stat", "sms", "FailCnt");
        }
        if (ConfigInfo.IS_AGENT_USE_MMS) {
            mTotalQueMMS = ResourceManager.getStatQue("stat", "mms", "SuccessRateTotal");
            mFailCntQueMMS = ResourceManager.getStatQue("stat", "mms", "FailCnt");
        }

        // Hours are turned into milliseconds; for example, 2 hours gives 2 * 3600 * 1000 =
        // 7,200,000.
        mSubmitTimeout = ConfigInfo.SUBMIT_TIMEOUT_HOUR * 60 * 60 * 1000;
        // Type 0 and type 1 load their timeout, batch, async, window size, dup-key limit, loggers,
        // spam list and pcb list. Type 2 sets only timeout, batch and logger, and forces sync
        // mode.
        if (mModuleType == 0) {
            // SMS
            mSocketTimeout = ConfigInfo.SMS_SOCKET_TIMEOUT;
            mIsBatch = ConfigInfo.IS_SMS_DBUPDATE_BATCH;
            mIsAsync = ConfigInfo.IS_SMS_NET_ASYNC;
            mMaxASyncSize = ConfigInfo.SMS_ASYNC_SIZE;

            mDupMaxCount = ConfigInfo.SMS_DUP_KEY_COUNT;

            mLogModule.setLogger("sms");
            mLogSys.setSysLogger("sms");

            gSpamList = ResourceManager.getSpamList("spam", mModuleName + mSession.getTableSeq());
            gPcbList = ResourceManager.getPcbList("pcb", mModuleName + mSession.getTableSeq());

        } else if (mModuleType == 1) {
            // MMS
            mSocketTimeout = ConfigInfo.MMS_SOCKET_TIMEOUT;
            mIsBatch = ConfigInfo.IS_MMS_DBUPDATE_BATCH;
            mIsAsync = ConfigInfo.IS_MMS_NET_ASYNC;
            mMaxASyncSize = ConfigInfo.MMS_ASYNC_SIZE;

            mDupMaxCount = ConfigInfo.MMS_DUP_KEY_COUNT;

            mLogModule.setLogger("mms");
            mLogSys.setSysLogger("mms");

            gSpamList = ResourceManager.getSpamList("spam", mModuleName + mSession.getTableSeq());
            gPcbList = ResourceManager.getPcbList("pcb", mModuleName + mSession.getTableSeq());

        } else if (mModuleType == 2) {
            // PI
            mSocketTimeout = ConfigInfo.PI_SOCKET_TIMEOUT;
            mIsBatch = ConfigInfo.IS_PI_DBUPDATE_BATCH;
            mIsAsync = false;

            mLogModule.setLogger("pi");
        }

        // The thread name comes from the module name, for example "SMSSender" for module "sms".
        setName(mModuleName.toUpperCase() + Sender.class.getSimpleName());
        mLogSys.info("%s=[%s] starts.", getName(), mSession);
    }

    @Override
    public void run() {
        startStatex();
    }

    public long getLastDeliverPutTime() {
        return mLastDeliverPutTime;
    }

    public boolean isSending() {
        return mIsSending;
    }

    public void setSession(SessionBean session) {
        mSession = session;
    }

    public abstract void doNormalService(final Map<String, String> db_data);

    public abstract int checkDeliverAck();

    public abstract int doPingPong();

    public abstract int doAbnormalForPacket();

    public abstract int preparation();

    public abstract long getLastUsedTime();

    public abstract boolean isConnected();

    public abstract void close();

    public void handleFailCase(Map<String, String> db_data) {
    }

    /**
     * Handles one step of the send loop: it keeps the async window in bounds, pops one row, keeps
     * the link and the database alive while idle, encodes and de-duplicates the row, sends it and
     * then applies the per-second limit. Any early return leaves the row handling for the next
     * call.
     */
    public void doNormal() {
        // If the oldest pending deliveries have waited longer than mSocketTimeout, the whole table
        // is dropped so that the window cannot stay full forever.
        if (mHtDeliver.size() > 0
                && System.currentTimeMillis() - mLastDeliverPutTime > mSocketTimeout) {
            mLogModule.error("[CM-2002]DAK Timeout. Remove DLV Data C=[%s]",
                    String.valueOf(mHtDeliver.size()));
            mHtDeliver.clear();
        }

        // When the async window is full, it waits one second and pops nothing, so rows stay queued
        // until acks free room.
        if (mHtDeliver.size() >= mMaxASyncSize) {
            mLogSys.warn("Deliver size is Max!!");
            Util.sleep(1000);
            return;
        }

        mIsSending = true;

        Map<String, String> db_data = mSendQue.pop();
        if (db_data == null) {
            // In async mode the sender counts as sending while acks are pending, even though the
            // queue is empty.
            if (mIsAsync == false) {
                mIsSending = false;
            } else if (mHtDeliver.size() == 0) {
                mIsSending = false;
            }

            // With a 5000 ms timeout, a ping is sent after more than 3000 ms without use, which
            // keeps the link active before the timeout. A failed ping or a failed database check
            // sets status 888001, the same code that doPreparation sets after a successful
            // preparation().
            if (System.currentTimeMillis() - getLastUsedTime() > mSocketTimeout - 2000) {
                if (doPingPong() < 0) {
                    setStatus(888001);
                    return;
                }
            }

            // The database connection is checked at most once per 10 seconds of database
            // inactivity.
            if (System.currentTimeMillis() - mDBLogic.lastActiveTime() > 10000) {
                if (mDBLogic.checkConnection() == false) {
                    setStatus(888001);
                    return;
                }
            }

            Util.sleep(1000);
            return;
        }

        String msg_type = "";
        if (mModuleType == 0) {
            msg_type = String.valueOf(db_data.get(SMSDBField.TR_MSGTYPE));
        } else if (1 == mModuleType) {
            msg_type = String.valueOf(db_data.get(MMSDBField.TYPE));
        }
        // The message type selects the character set. SMS type 2, or MMS type 2 or 3, uses the
        // global set; all other types use the agent default.
        int type = Util.atoi(msg_type);

        int character_set = ConfigInfo.AGENT_CHARACTER_SET;
        // 타입이 디폴트인 경우 CHARACTER_SET 을 사용
        if (mModuleType == 0) {
            // 국제 SMS 설정값에 따라서 CONVERSION 을 달리함.
            if (type == 2) {
                character_set = ConfigInfo.AGENT_CHARACTER_SET_GLOBAL;
            }
        } else if (1 == mModuleType) {
            if (type == 2 || type == 3) {
                character_set = ConfigInfo.AGENT_CHARACTER_SET_GLOBAL;
            }
        }

        // 8bit casting
        if (character_set != 1) {
            // Encoding is skipped only for character set 1. For MMS the subject is encoded too,
            // and only when present.
            String msg_field = "";
            if (mModuleType == 0) {
                msg_field = SMSDBField.TR_MSG;
            } else if (1 == mModuleType) {
                msg_field = MMSDBField.MSG;

                String subject = db_data.get(MMSDBField.SUBJECT);
                if (subject != null) {
                    String encode_subject = CharConverter.encodeMsg(subject,
                            character_set);
                    db_data.put(MMSDBField.SUBJECT, encode_subject);
                    if (mLogModule != null
                            && (mLogModule.getOptions() & 0x18) > 0) {
                        mLogModule.debug("SUBJECT=[%s] ENCODE_SUBJECT=[%s]",
                                subject, encode_subject);
                    }
                }
            }

            // String.valueOf turns a missing message into the text "null", which is then encoded
            // like any other message.
            String msg = String.valueOf(db_data.get(msg_field));
            String encode_msg = CharConverter.encodeMsg(msg, character_set);
            db_data.put(msg_field, encode_msg);
            if (mLogModule != null
                    && (mLogModule.getOptions() & 0x18) > 0) {
                mLogModule.debug("MSG=[%s] ENCODE_MSG=[%s]", msg, encode_msg);
            }
        }

        // The primary key column named by mDBLogic.pkName identifies the row, both for duplicate
        // checks and for result updates.
        String tr_num = String.valueOf(db_data.get(mDBLogic.pkName));

        // 최근에 전송한 키는 다시 보내지 않고 전송 완료로 갱신함
        if (mLinkedList.containsKey(tr_num)) {
            mLogModule.warn("a recently sending key K=[%s]", tr_num);
            // A key that was sent recently is not resent. The row is marked as submitted with
            // SUCCESS, using {num, session id, class id} for SMS and, for MMS, the same values led
            // by FILE_CNT. A result of 0 only logs a warning, and a negative result sets status
            // 888001.
            int n_res = -1;
            if (mModuleType == 0) {
                n_res = updateResultOnSubmitReq(new String[]{tr_num,
                        mSession.getId(), mSession.getClassId()},
                        UPDATE_SUBMIT_TYPE.SUCCESS);
            } else if (1 == mModuleType) {
                n_res = updateResultOnSubmitReq(new String[]{
                        String.valueOf(db_data.get(MMSDBField.FILE_CNT)),
                        tr_num, mSession.getId(), mSession.getClassId()},
                        UPDATE_SUBMIT_TYPE.SUCCESS);
            }

            if (n_res == 0) {
                mLogModule.warn(
                        "can't update status after sending. U=[%s] K=[%s]",
                        mSession.getId(), tr_num);
            }

            if (n_res < 0) {
                setStatus(888001);
            }

            return;
        }

        // Trimming evicts the oldest keys until there is room for one more. For example, with a
        // limit of 1000 and 1000 keys, one key is polled, which leaves 999. Each poll waits 10 ms.
        if (mDupMaxCount > 0) {
            while (mLinkedList.count() >= mDupMaxCount) {
                String key = mLinkedList.poll();
                if (mLogModule != null
                        && (mLogModule.getOptions() & 0x18) > 0) {
                    mLogModule.debug("key poll = [%s]", key);
                }
                Util.sleep(10);
            }
        }

        // Only rows that passed the duplicate check reach the subclass. After the send, the CPS
        // limit below applies to every class id except "LGU2".
        doNormalService(db_data);

        // LG U+ G/W(LGU2)에 대해서는 CPS가 적용되지 않음
        if (mSession.getClassId().equals("LGU2") == false) {
            // A new one-second window starts whenever the count is 0 or less, which happens after
            // a pause or after a reset.
            if (mCpsCount <= 0) {
                mCpsStartTime = System.nanoTime();
            }
            ++mCpsCount;

            // This is the time left in the current window, in ms. For example, with cps 10 and a
            // window that started 400 ms ago, remain_time is 600, and the 10th send sleeps 600 ms
            // and resets the count. If more than 970 ms have passed, the count resets without
            // sleeping.
            int remain_time = 1000 - (int) ((System.nanoTime() - mCpsStartTime) / 1000000);
            // remain_time ms가 넘지 않은 경우에 한해서만 의미가 있음.
            if (remain_time > 30) {
                if (mCpsCount >= mSession.getCps()) {

                    // A value above 1000 only happens if the elapsed time is negative; it is
                    // clamped so the sleep never exceeds one second.
                    if (remain_time > 1000) {
                        mLogModule.info(
                                "cpsCount=[%s] cps=[%s] cpsStartTime=[%s] curTime=[%s]",
                                mCpsCount, remain_time, mSession.getCps(),
                                mCpsStartTime, System.currentTimeMillis());
                        mLogModule.info("remain_time change [%s]-1000",
                                remain_time);
                        remain_time = 1000;
                    }

                    // 초당 지정된 개수 이상을 전송한 경우에 한해서
                    // 전송 가능한 시간이 될 때까지 대기함
                    mLogModule.info("[%s] wait for [%s]ms.", mSession.toString(),
                            remain_time);
                    Util.sleep(remain_time);
                    mCpsCount = 0;
                }
            } else {
                // count 값을 초기화 한다.
                mCpsCount = 0;
            }
        }
    }

    /**
     * Checks settings before the subclass prepares. A negative submit timeout stops with status
     * 888002, and a negative socket timeout is replaced by 60000. If preparation() returns a
     * negative value, the status stays as it was; otherwise the status becomes 888001.
     */
    public void doPreparation() {
        if (mSubmitTimeout < 0) {
            mLogSys.error(mModuleName.toLowerCase() + ".submit_timeout.minute is invalid.");
            setStatus(888002);
            return;
        }

        if (mSocketTimeout < 0) {
            mSocketTimeout = 60000;
            mLogSys.warn(mModuleName.toLowerCase() + ".socket.timeout is under 0. new timeout value = [%s]", mSocketTimeout);
        }

        if (preparation() < 0) {
            return;
        }

        setStatus(888001);
    }

    /**
     * The field is pointed at a new ack thread; the earlier Thread object is not joined or
     * interrupted here.
     */
    public void startDeliverAckThread() {
        if (mDeliverAckThread != null) {
            mDeliverAckThread = null;
        }

        mDeliverAckThread = new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                mLogSys.info("Async mode start");
                // The loop lasts while the subclass reports a connection. A negative
                // checkDeliverAck sets status 888001 and ends the thread, and each pass clears
                // mIsSending once nothing is queued or pending.
                while (isConnected()) {
                    if (checkDeliverAck() < 0) {
                        mLogSys.error("[CM-4003]DeliverAckThread is stopped");
                        setStatus(888001);
                        break;
                    }

                    if (mSendQue.size() == 0 && mHtDeliver.size() == 0) {
                        mIsSending = false;
                    }
                }

                mLogSys.info("Async mode end");
            }
        });
        mDeliverAckThread.start();
    }

    /**
     * param must hold four values in this order: result status, result date, network, key. They
     * map to SMS or MMS columns by module name, and PI adds only TNAME. Batch mode returns the
     * file queue push result; otherwise it returns the database update count, where 0 means no row
     * matched and a negative value means an error.
     */
    protected int updateResult(String[] param, UPDATE_RESULT_TYPE update_result_type) {
        String query_id = mModuleName + ".update_result";
        if (update_result_type == UPDATE_RESULT_TYPE.NOT_TO_FINISH) {
            query_id = mModuleName + ".update_result_not_to_finish";
        }

        HashMap<String, String> hm = new HashMap<String, String>();

        // ex> param : {tr_rsltstat, tr_rsltdate, tr_net, tr_num}
        if ("sms".equals(mModuleName)) {
            hm.put(SMSDBField.TR_RSLTSTAT, param[0]);
            hm.put(SMSDBField.TR_RSLTDATE, param[1]);
            hm.put(SMSDBField.TR_NET, param[2]);
            hm.put(SMSDBField.TR_NUM, param[3]);
        } else if ("mms".equals(mModuleName)) {
            hm.put(MMSDBField.RSLT, param[0]);
            hm.put(MMSDBField.REPORTDATE, param[1]);
            hm.put(MMSDBField.TELCOINFO, param[2]);
            hm.put(MMSDBField.MSGKEY, param[3]);
        }
        hm.put("TNAME", mDBLogic.sendTableName);

        int n_res = 0;
        // In batch mode the query id travels inside the record as SQL_ID, so the consumer of the
        // file queue knows which update to run.
        if (mIsBatch) {
            hm.put("SQL_ID", query_id);
            mRecord.encode(hm);
            n_res = mDlvQue.push(mRecord.bytes());
            if (n_res < 0) {
                LogPool.getLogger("dlvUpdater").info(
                        "DlvQue push fail Data=[%s], Err=[%s].",
                        String.valueOf(mRecord.getInt(mDBLogic.pkName)), mDlvQue.getErrMsg());
            }
        } else {
            n_res = mDBLogic.update(query_id, hm);

            //agentInfo처리
            // 실패 건수만 Que에 쌓음
            if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {

                //sms
                if ("sms".equals(mModuleName)) {
                    if (!hm.get(SMSDBField.TR_RSLTSTAT).equals("06")) {
                        HashMap<String, String> fcData = new HashMap<String, String>();
                        fcData.put("FAILCODE", hm.get(SMSDBField.TR_RSLTSTAT));
                        fcData.put("CURRTIME", System.currentTimeMillis() + "");
                        mFailCntQueSMS.push(fcData);
                    }
                }

                //mms
                else if ("mms".equals(mModuleName)) {
                    if (!hm.get(MMSDBField.RSLT).equals("1000")) {
                        HashMap<String, String> fcData = new HashMap<String, String>();
                        fcData.put("FAILCODE", hm.get(MMSDBField.RSLT));
                        fcData.put("CURRTIME", System.currentTimeMillis() + "");
                        mFailCntQueMMS.push(fcData);
                    }
                }
            }
            //agentInfo처리

            if (n_res == 0) {
                mLogSys.warn("update count is 0. Q=[%s] P=[%s]", query_id, hm);
            } else if (n_res < 0) {
                mLogSys.error("[CM-1003]update fail. ecode=[%s] err=[%s]",
                        mDBLogic.getErrCode(), mDBLogic.getErrMsg());
            }
        }

        return n_res;
    }

    /**
     * Works like the array form, but the caller supplies the query id and parameters and no
     * failure statistics are kept. In batch mode, SQL_ID is added to the caller's own table.
     */
    protected int updateResult(String query_id, Hashtable<String, String> dbParams) {
        int n_res = 0;
        if (mIsBatch) {
            dbParams.put("SQL_ID", query_id);
            mRecord.encode(dbParams);
            n_res = mDlvQue.push(mRecord.bytes());
            if (n_res < 0) {
                LogPool.getLogger("dlvUpdater").info(
                        "DlvQue push fail Data=[%s], Err=[%s].",
                        String.valueOf(mRecord.getInt(mDBLogic.pkName)), mDlvQue.getErrMsg());
            }
        } else {
            n_res = mDBLogic.update(query_id, dbParams);
            if (n_res == 0) {
                mLogSys.warn("update count is 0. D=[%s] Data=[%s]", query_id,
                        dbParams);
            } else if (n_res < 0) {
                mLogSys.error("[CM-1003]update fail. ecode=[%s] err=[%s]",
                        String.valueOf(mDBLogic.getErrCode()), mDBLogic.getErrMsg());
            }
        }
        return n_res;
    }

    /**
     * Inserts one alarm row per emergency phone into the send table. It returns 0 when the
     * database is unreachable or when the id, message or phone list is null or empty, including
     * when the first phone is blank. It returns -1 at the first failed insert and skips the
     * remaining phones, and it returns 1 otherwise.
     */
    private int sendAlarmMsg(boolean is_connected) {
        if (mDBLogic.checkConnection() == false) {
            mLogSys.debug(getName()
                    + " => check connection before send alarm."
                    + " but connection fail is not error.");
            return 0;
        }

        String id = mSession.getId();
        ArrayList<String> phone_list = mSession.getEmergencyTel();
        // Hyphens are removed, so "010-0000-0000" becomes "01000000000". The message format takes
        // the session id and then "connected" or "disconnected".
        String callback = mSession.getEmergencyCallback().trim().replaceAll("-", "");
        String msg = "[" + mSession.getClassId() + "] "
                + String.format(mSession.getEmergencyMsg(), id, is_connected ? "connected" : "disconnected");

        if (phone_list == null || id == null || msg == null) {
            return 0;
        }
        if (phone_list.size() == 0 || phone_list.get(0).trim().replaceAll("-", "").equals("")
                || id.trim().equals("") || msg.trim().equals("")) {
            return 0;
        }

        String query_id = mModuleName + ".insert_into_send_table";
        // One map is reused for every phone; each pass overwrites the phone, callback, message and
        // table name before the insert.
        HashMap<String, String> db_data = new HashMap<String, String>();
        for (int i = 0; i < phone_list.size(); ++i) {
            String phone = phone_list.get(i);

            if ("sms".equals(mModuleName)) {
                db_data.put(SMSDBField.TR_PHONE, phone);
                db_data.put(SMSDBField.TR_CALLBACK, callback);
                db_data.put(SMSDBField.TR_MSG, msg);
            } else if ("mms".equals(mModuleName)) {
                db_data.put(MMSDBField.PHONE, phone);
                db_data.put(MMSDBField.CALLBACK, callback);
                db_data.put(MMSDBField.MSG, msg);
            }
            db_data.put("TNAME", mDBLogic.sendTableName);

            mLogSys.info(getName() + "SendAlarm DB Ins. phone=[%s] msg=[%s]", phone, msg);
            int n_res = mDBLogic.insert(query_id, db_data);
            if (n_res <= 0) {
                mLogSys.error(getName()
                        + "can't DB insert. Qry=[%s] Params=[%s] Err=[%s]",
                        query_id, db_data, mDBLogic.getErrMsg());
                return -1;
            }
        }
        return 1;
    }

    /**
     * Recovers a failed session. It stops sending, drops queued rows, waits for the reconnection
     * time and sends a disconnected alarm on every call. The database and packet recovery results
     * are added: the packet is tried only if the database part is positive, and a sum of at least
     * 2, such as 1 + 1, counts as recovered.
     */
    public void doAbnormal() {
        int n_res = 0;
        int reconnectionTime = 0;

        mIsSending = false;
        close();

        // The session is removed from the distributor before its queue is cleared, as in
        // doRequestStop. After a recovery it is added back with a new Counter for its id and send
        // ratio.
        ResourceManager.getDistributor(mModuleName, mSession.getTableSeq()).delete(mSession.getId());
        mSendQue.clear();

        reconnectionTime = ResourceManager.getReconnectionManager(mModuleName).getConnectionTime();
        Util.sleep(reconnectionTime);


        n_res += doAbnormalForDB();
        if (sendAlarmMsg(false) < 0) {
            mLogSys.error(getName() + " fail to send emergency msg.");
        }
        if (n_res > 0) {
            n_res += doAbnormalForPacket();
        }
        if (n_res >= 2) {
            // consumer 제거후 다시 추가함 (단위 : addId, ratio)
            ResourceManager.getDistributor(mModuleName, mSession.getTableSeq())
                    .add(new Counter(mSession.getId(), mSession.getSendRatio()));

            mLogSys.info(getName() + "=[%s] is ready to execute.",
                    mSession);
            mIsCheckDisconnectTime = true;
            setStatus(888000);
            if (sendAlarmMsg(true) < 0) {
                mLogSys.error(getName() + " fail to send emergency msg.");
            }
        } else {
            // On failure the disconnect time is kept from the first failed try. The elapsed time
            // is compared in whole seconds with 30 days, 2,592,000 s. Once that is exceeded, the
            // first sender whose key contains the session id is removed, and the status becomes
            // 888002.
            close();
            if (mIsCheckDisconnectTime == true) {
                mSession.setSendDisconnectTime(System.currentTimeMillis());
                mIsCheckDisconnectTime = false;
            }

            long time = System.currentTimeMillis() / 1000 - mSession.getSendDisconnectTime() / 1000;
            long expire_time = 60 * 60 * 24 * 30;

            if (time > expire_time) {
                mLogSys.warn("[%s] last connection time is [%s] hours ago.",
                        mSession, time / 60 / 60);

                StatexManager statex_manager = ResourceManager.getStatexManager(mModuleName, mSession.getTableSeq());
                Hashtable<String, Sender> ht_senders = (Hashtable) statex_manager.getStatexs(StatexManager.SENDER);
                if (ht_senders != null) {
                    Enumeration<String> keys = ht_senders.keys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();

                        if (key.contains(mSession.getId())) {
                            statex_manager.remove(key);
                            break;
                        }
                    }
                }

                setStatus(888002);
            }
        }
    }

    /**
     * Returns true when more than mSubmitTimeout ms have passed since the request time, which is
     * parsed by Timex.toMillis14. For example, with a 24-hour timeout, a request made 25 hours ago
     * times out.
     */
    protected boolean isSubmitTimeout(final String reqtime) {
        if (mSubmitTimeout == 0) {
            return false;
        }

        long time = Timex.toMillis14(reqtime);
        if (System.currentTimeMillis() - time > mSubmitTimeout) {
            return true;
        }
        return false;
    }

    /**
     * Its return value is the database share of the recovery sum in doAbnormal.
     */
    protected int doAbnormalForDB() {
        return mDBLogic.getSession();
    }

    /**
     * The SMS params are {num, route id, class id}; the MMS params are {real file count, key,
     * route id, class id}. When an "_after" query is defined, it runs directly against the
     * database even in batch mode, and its count replaces the first result. Without it, the first
     * result is returned.
     */
    protected int updateResultOnSubmitReq(String[] param, UPDATE_SUBMIT_TYPE update_type) {
        // ex> param : {num, routeid, classid}
        String query_id = mModuleName + ".update_on_submitres";
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("TNAME", mDBLogic.sendTableName);

        if (update_type == UPDATE_SUBMIT_TYPE.FAIL) {
            query_id = mModuleName + ".update_on_submitres_fail";
            // getSql is called here only to check that the optional query exists, and the map it
            // receives holds only TNAME at this point.
            if (mDBLogic.getSql(query_id, hm) == null) {
                return 0;
            }
        } else if (update_type == UPDATE_SUBMIT_TYPE.RETRY) {
            query_id = mModuleName + ".update_on_submitres_to_retry";
            if (mDBLogic.getSql(query_id, hm) == null) {
                return 0;
            }
        } else if (update_type == UPDATE_SUBMIT_TYPE.BEFORE) {
            query_id = mModuleName + ".update_on_submitres_to_before";
            if (mDBLogic.getSql(query_id, hm) == null) {
                return 0;
            }
        }

        if ("sms".equals(mModuleName)) {
            hm.put(SMSDBField.TR_NUM, param[0]);
            hm.put(SMSDBField.TR_ROUTEID, param[1]);
            hm.put(SMSDBField.TR_CLASSID, param[2]);
        } else if ("mms".equals(mModuleName)) {
            hm.put(MMSDBField.FILE_CNT_REAL, param[0]);
            hm.put(MMSDBField.MSGKEY, param[1]);
            hm.put(MMSDBField.ROUTE_ID, param[2]);
            hm.put(MMSDBField.CLASS_ID, param[3]);
        }

        int n_res = 0;
        if (mIsBatch) {
            hm.put("SQL_ID", query_id);
            mRecord.encode(hm);
            n_res = mDlvQue.push(mRecord.bytes());
            if (n_res < 0) {
                LogPool.getLogger("dlvUpdater").info("DlvQue push fail Data=[%s], Err=[%s]."
                        , String.valueOf(mRecord.getInt(mDBLogic.pkName)), mDlvQue.getErrMsg());
            }
        } else {
            n_res = mDBLogic.update(query_id, hm);
            if (n_res == 0) {
                mLogSys.warn("update count is 0. D=[%s]", hm.get(mDBLogic.pkName));
            } else if (n_res < 0) {
                mLogSys.error("[CM-1003]update fail. ecode=[%s] err=[%s]",
                        String.valueOf(mDBLogic.getErrCode()), mDBLogic.getErrMsg());
            }
        }

        query_id = mModuleName + ".update_on_submitres_after";
        if (mDBLogic.getSql(query_id, hm) == null) {
            return n_res;
        }
        n_res = mDBLogic.update(query_id, hm);
        if (n_res == 0) {
            mLogSys.warn("update count is 0. D=[%s]", hm.get(mDBLogic.pkName));
        } else if (n_res < 0) {
            mLogSys.error("[CM-1003]update fail. ecode=[%s] err=[%s]", String.valueOf(mDBLogic.getErrCode()),
                    mDBLogic.getErrMsg());
        }

        return n_res;
    }

    /**
     * Stops the sender for good. It deregisters the session, discards queued rows, and closes both
     * the database logic and the subclass connection.
     */
    public void doRequestStop() {
        ResourceManager.getDistributor(mModuleName, mSession.getTableSeq()).delete(mSession.getId());
        mSendQue.clear();
        mDBLogic.close();
        close();
        mLogSys.info("[%s]=[%s] stopped", getName(), mSession);
    }
}
