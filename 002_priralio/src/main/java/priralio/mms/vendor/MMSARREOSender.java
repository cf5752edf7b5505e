/*
 * Sends MMS records taken from a send queue to a remote MMS server over the packet connection in
 * mNet, and writes submit and delivery results back through the inherited update methods. doNormal
 * pops one record per call and passes it to doNormalService, which validates it, builds the text
 * and attachments, checks duplicates, spam, callback and retry limits, then submits it and records
 * the send time. doNormalWaitMessage then reads one incoming packet and dispatches it to report
 * handling, the submit acknowledgement, the ping reply or the timeout check. mLastDeliverPutTime
 * and mData are shared state: while the send time is nonzero no new record is popped, and
 * checkDeliverAck or doAbnormalForPacket set it back to zero. preparation must run before
 * doNormalService because it creates mContentTypeMaker, and doAbnormalForPacket opens and binds
 * the connection.
 */
package priralio.mms.vendor;

import com.shcard.security.SHEncAriaEmail;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.api.lgu.ContentTypeMaker;
import priralio.common.api.lgu.ImageDownloader;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.MMSDBField;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.resource.retry.RetryMgr;
import priralio.common.util.MsgTypeConv;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.mms.api.arreo.ARREOMMSField;
import priralio.mms.api.arreo.ARREOMMSPacket;
import priralio.mms.api.element.Attach;

import yoyozo.util.Filex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class MMSARREOSender extends Sender {
	/**
	 * Content root directory set by preparation; when nonempty it ends with a separator, so
	 * relative FILE_PATH values can be appended directly in makeAttachList.
	 */
	String mContentRootDir = null;
    /**
     * Link template whose ${URL} placeholder is replaced by checkUrlTypeAndMakeMessageAndTextType.
     */
    String mUrlMessage = null;
    /**
     * Per-key send attempts: a key is added when the submit fails or its response times out, and
     * deleted when an acknowledgement arrives or the retry limit is reported.
     */
    RetryMgr mRetryMgr = null;
    ImageDownloader mImageDownloader = null;
    ContentTypeMaker mContentTypeMaker = null;
    /**
     * Compared against the retry manager's send count; preparation clamps it to at least 1.
     */
    int mRetryMaxCount = 1;
    /**
     * Single connection used for bind, submit, report, ping and acknowledgement traffic; the
     * overridden state methods above delegate to it.
     */
    ARREOMMSPacket mNet = null;
    /**
     * Shared counter that receives socket send timing when agent info is enabled.
     */
    SendSpeedCounter artCounter = SendSpeedCounter.getInstance();	
    /**
     * Record currently in flight, set by doNormal and read again by checkDeliverAck and
     * checkSubmitResponse, so it has to stay in place until the acknowledgement or the timeout is
     * handled.
     */
    Map<String, String> mData = null;

    @Override
    public long getLastUsedTime() {
        return mNet.getLastUsedTime();
    }

    @Override
    public boolean isConnected() {
        return mNet.isConnected();
    }

    @Override
    public void close() {
        mNet.close();
    }

    /**
     * Creates the connection object from the session ip and port without opening it;
     * doAbnormalForPacket opens and binds it. The retry manager is shared per module name and
     * table sequence.
     */
    public MMSARREOSender(SessionBean session, int module_type) {
        super(session, module_type);
        mClassId = "ARREO";
        mNet = new ARREOMMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
        mImageDownloader = new ImageDownloader();
        mRetryMgr = ResourceManager.getRetryMgr(mModuleName, mSession.getTableSeq());
        mLogSys.info("MMS" + this.getClass().getSimpleName() + "=[%s] starts.", mSession);
        setStatus(888006);
    }

    /**
     * Returns -1 and sets error status when the content root is set but is not a directory,
     * otherwise 0; an unreadable content map only logs a warning.
     */
    @Override
    public int preparation() {
        mUrlMessage = "<A HREF=\"${URL}\" ACCESSKEY=\"1\">[확인:연결하기]</A>";
        if (mUrlMessage == null || mUrlMessage.length() < 1) {
            mLogSys.error("[MV-3002]mms.url.tag is invalid.");
            setStatus(888002);
            return -1;
        }

        mContentRootDir = ConfigInfo.MMS_FILE_PATH;
        // An empty path is allowed; only a nonempty path has to name an existing directory.
        if (mContentRootDir.length() > 0 && !Filex.isDirectory(mContentRootDir)) {
            mLogSys.error("[MV-3002]mms.file.path=[%s] is invalid directory.", mContentRootDir);
            setStatus(888002);
            return -1;
        }
        // Either slash style counts as an existing separator; for example "/data/mms" becomes
        // "/data/mms" followed by File.separator.
        if (mContentRootDir.endsWith("/") == false && mContentRootDir.endsWith("\\") == false && mContentRootDir.length() > 0) {
            mContentRootDir = mContentRootDir + File.separator;
        }

        mContentTypeMaker = new ContentTypeMaker();
        if (mContentTypeMaker.reload(ConfigInfo.HOME_DIR + "/conf/content.map") == false) {
            mLogSys.warn("can't read content.map. err=[%s]", mContentTypeMaker.getErrMsg());
        }

        mRetryMaxCount = ConfigInfo.MMS_RETRY_COUNT;
        // A zero or negative configured count becomes 1.
        if (mRetryMaxCount < 1) {
            mRetryMaxCount = 1;
        }
        return 0;
    }

    /*===========================================================================================
     # mms url service
    ===========================================================================================*/
    String checkUrlTypeAndMakeMessageAndTextType(String text_type_in_db, String msg) {
        // Only type "1" is treated as a URL followed by text; any other type, including null,
        // returns msg unchanged.
        if (!"1".equals(text_type_in_db)) {
            return msg;
        }

        // The URL is everything before the first space; with no space the message is returned as
        // is.
        int pos = msg.indexOf(" ");
        if (pos < 0) {
            return msg;
        }

        String url = msg.substring(0, pos);
        String message = msg.substring(pos + 1);
        // Text that already contains a <br> tag in any case is treated as markup and left alone;
        // otherwise HTML special characters are escaped, with & first so the entities added
        // afterwards are not escaped twice.
        if (message.toLowerCase().indexOf("<br>") < 0) {
            message = message.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
            message = message.replaceAll("\"", "&quot;");
            // Pairs are replaced without overlap, so three spaces become two &nbsp; entities and
            // one plain space.
            message = message.replaceAll("  ", "&nbsp;&nbsp;");
            // CRLF is normalized to LF first so a Windows line ending yields one <BR>, not two.
            message = message.replaceAll("\r\n", "\n").replaceAll("\n", "<BR>");
        }

        msg = message + "<BR>" + mUrlMessage.replaceAll("\\$\\{URL\\}", url);
        return msg;
    }

    /**
     * One polling step: a record is popped only when no submit is awaiting its acknowledgement,
     * and except for the recent-duplicate path the call ends by waiting for one incoming packet.
     */
    @Override
    public void doNormal() {
        int n_res = -1;
        mIsSending = false;

        if (mLastDeliverPutTime == 0L) {
            mIsSending = true;

            // A null pop means the queue is empty, and the idle turn is used for keepalive checks.
            mData = (Map<String, String>) mSendQue.pop();
            if (mData == null) {
                mIsSending = false;

                // A ping goes out once the connection has been unused for over 20 seconds, and the
                // database connection is checked after 20 seconds of database inactivity.
                if (System.currentTimeMillis() - mNet.getLastUsedTime() > 20000L) {
                    doPingPong();
                }

                if (System.currentTimeMillis() - mDBLogic.lastActiveTime() > 20000L) {
                    if (!mDBLogic.checkConnection()) {
                        setStatus(888001);
                    }
                }
            } else {
                // String.valueOf turns a missing key into the text "null".
                String tr_num = String.valueOf(mData.get(mDBLogic.pkName));

                // When duplicate tracking is on, a key still in the recent list is marked as a
                // submit success without resending, and the method returns before
                // doNormalWaitMessage.
                if (mDupMaxCount != 0) {
                    if (mLinkedList.containsKey(tr_num)) {
                        mLogModule.warn("a recently sending key K=[%s]", tr_num);
                        n_res = updateResultOnSubmitReq(new String[]{"0", tr_num, mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.SUCCESS);
                        // 0 means no row was updated and is only logged; a negative value is a
                        // database error and sets error status.
                        if (n_res == 0) {
                            mLogModule.warn("can't update status after sending. U=[%s] K=[%s]", mSession.getId(), tr_num);
                        }

                        if (n_res < 0) {
                            setStatus(888001);
                        }
                        return;
                    }

                    // Trims the recent-key list so that after doNormalService adds a key it holds
                    // at most mDupMaxCount; with a limit of 3 and 3 stored keys, one is polled.
                    while (mLinkedList.count() >= mDupMaxCount) {
                        String key = (String) mLinkedList.poll();
                        // The debug line is written only when option bit 0x08 or 0x10 is set.
                        if (mLogModule != null && (mLogModule.getOptions() & 0x18) > 0) {
                            mLogModule.debug("key poll = [%s]", key);
                        }
                    }
                }

                doNormalService(mData);
            }
        }
        doNormalWaitMessage();
    }

    /**
     * Every rejection writes a submit FAIL and then a result row with a mapped code, then returns;
     * in most branches a negative result-row update sets error status.
     */
    @Override
    public void doNormalService(Map<String, String> db_data) {
        int n_res = 0;
        // Telco value for result rows written before the server reports one.
        String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
        String[] data = null;

        // Fixed positions used below: 0 key, 1 phone, 2 request date, 3 message, 4 type, 5 id, 6
        // callback. The key goes through String.valueOf, so a missing key becomes "null", which
        // step 6 detects.
        data = new String[]{String.valueOf(db_data.get(MMSDBField.MSGKEY)), db_data.get(MMSDBField.PHONE), db_data.get(MMSDBField.REQDATE), db_data.get(MMSDBField.MSG), db_data.get(MMSDBField.TYPE), db_data.get(MMSDBField.ID), db_data.get(MMSDBField.CALLBACK)};

        if (ConfigInfo.IS_MMS_USE_TEXTFILE) {
            // text file
            String file = db_data.get(MMSDBField.MSG_FILE);
            // A MSG_FILE value that is an existing path is read directly, otherwise it is resolved
            // under the text file directory; if neither file exists, the MSG column text is kept.
            if (file != null && Filex.isFile(file)) {
                data[3] = Filex.getText(file);
            } else {
                file = (ConfigInfo.MMS_TEXTFILE_PATH + File.separatorChar + db_data.get(MMSDBField.MSG_FILE));
                if (file != null && Filex.isFile(file)) {
                    data[3] = Filex.getText(file);
                }
            }
        }

        // 0. check CMMS request time
        if (isSubmitTimeout(data[2])) {
            // Requests that isSubmitTimeout judges too old are failed without contacting the
            // server.
            mLogModule.warn("old req time. K=[%s] RT=[%s]", data[0], data[2]);
            n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

            n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9011"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
            if (n_res < 0) {
                setStatus(888001);
            }
            return;
        }

        // 1. get message type
        if (data[3] == null) {
            // A null message becomes empty so its length can feed MsgTypeConv and later steps.
            data[3] = "";
        }
        // The text type comes from the converted DB type and the message length; null means the
        // combination is not supported.
        String text_type = MsgTypeConv.conv(ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]), data[3].length());
        if (text_type == null) {
            mLogModule.warn("invalid msg type. K=[%s] DA=[%s] T=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), data[4]);
            n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

            n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9008"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
            if (n_res < 0) {
                setStatus(888001);
            }
            return;
        }

        // 2. check url
        data[3] = checkUrlTypeAndMakeMessageAndTextType(data[4], data[3]);

        // 3. decrypt phone number check phone number format
        if (data[1] != null && data[1].length() > 15) {
            // Only values longer than 15 characters are treated as encrypted; shorter ones are
            // used as plain numbers. A decrypt exception fails the record.
            try {
                data[1] = SHEncAriaEmail.decrypt(data[1]);
            } catch (Exception e) {
                mLogSys.info("SHEncAriaEmail.decrypt occured error. P=[%s]", data[1]);
                n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

                n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9002"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
                if (n_res < 0) {
                    setStatus(888001);
                }
                return;
            }
        }
        // The receiver derived here is the value sent and the one used for the spam lookup; a null
        // or empty result fails the record.
        String receiver = Util.getNumbers(data[1]);
        if (receiver == null || receiver.length() == 0) {
            mLogModule.warn("invalid  phone number K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
            n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

            n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9002"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
            if (n_res < 0) {
                setStatus(888001);
            }
            return;
        }

        // 4. attach list 
        ArrayList<Attach> attach_list = makeAttachList(db_data, data[3], text_type);
        // null means building attachments failed, from a bad FILE_CNT, a missing field, a failed
        // download or a missing file.
        if (attach_list == null) {
            n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);
            n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9007"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
            if (n_res < 0) {
                setStatus(888001);
            }
            return;
        }
        // A record with neither attachments nor non-blank text is rejected.
        if (attach_list.size() == 0 && (data[3] == null || data[3].trim().length() == 0)) {
            mLogModule.warn("message is null K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
            n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

            n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "2000"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
            if (n_res < 0) {
                setStatus(888001);
            }
            return;
        }

        // 5. check content type
        String content_type = mContentTypeMaker.contentType(data[3].length(), attach_list);
        // The content type is derived from the text length and the attachments; null when an
        // attachment extension is not accepted by the content map.
        if (content_type == null) {
            mLogModule.warn("invalid content extension K=[%s] DA=[%s] err=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), mContentTypeMaker.getErrMsg());
            n_res = updateResultOnSubmitReq(new String[]{String.valueOf(attach_list.size()), data[0], mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

            n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9007"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
            if (n_res < 0) {
                setStatus(888001);
            }
            return;
        }

        // 6. check case report null service
        if ("null".equals(data[0])) {
            // The key was turned into "null" at the start; only a result row is written, with a
            // null key, and neither a submit update nor error status follows.
            mLogModule.warn("key is null K=[%s] DA=[%s] err=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), mContentTypeMaker.getErrMsg());
            n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "2000"),
                Timex.toFormat14(), telco, null, ""}, UPDATE_RESULT_TYPE.NORMAL);
            return;
        }

        // 7. dup check
        String key_for_dup = db_data.get(MMSDBField.PHONE) + db_data.get(MMSDBField.MSG);
        for (int i = 0; i < attach_list.size(); i++) {
            key_for_dup += attach_list.get(i).getAttachName();
        }

        if (ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).containsKey(key_for_dup)) {
            mLogModule.debug("can't send. bsc same message(phone + msg) K=[%s] DUP=[%s]", data[0], key_for_dup);
            // With agent info enabled, rejections at steps 7 to 9 and successful submits push the
            // key and current time to mTotalQueMMS.
            if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
                HashMap<String, String> srData = new HashMap<>();
                srData.put("TRNUM", data[0]);
                srData.put("CURRTIME", System.currentTimeMillis() + "");
                mTotalQueMMS.push(srData);
            }
            n_res = updateResultOnSubmitReq(new String[]{String.valueOf(attach_list.size()), data[0], mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

            n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9009"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
            return;
        }

        // 8. phone number spam
        if (ConfigInfo.IS_MMS_SPAM_FILTER) {
            // The lookup uses the extracted receiver.
            if (gSpamList.containsKey(receiver)) {
                mLogModule.warn("can't send. spam phone number. K=[%s] D=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
                if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
                    HashMap<String, String> srData = new HashMap<>();
                    srData.put("TRNUM", data[0]);
                    srData.put("CURRTIME", System.currentTimeMillis() + "");
                    mTotalQueMMS.push(srData);
                }
                n_res = updateResultOnSubmitReq(new String[]{String.valueOf(attach_list.size()), data[0], mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

                n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9003"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
                return;
            }
        }

        // 9.callback number check registered
        String sender = Util.getNumbers(data[6]);
        // With the filter on, the extracted callback number has to be registered.
        if (ConfigInfo.IS_MMS_PCB_FILTER && !gPcbList.containsKey(sender)) {
            mLogModule.warn("can't send. not registered callback number. K=[%s] C=[%s]", data[0], sender);
            if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
                HashMap<String, String> srData = new HashMap<>();
                srData.put("TRNUM", data[0]);
                srData.put("CURRTIME", System.currentTimeMillis() + "");
                mTotalQueMMS.push(srData);
            }
            n_res = updateResultOnSubmitReq(new String[]{String.valueOf(attach_list.size()), data[0], mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

            n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9012"), Timex.toFormat14(), telco, data[0]}, UPDATE_RESULT_TYPE.NORMAL);
            return;
        }

        // 10. check retry count
        if (mRetryMgr.getSendCount(data[0]) > mRetryMaxCount) {
            // A record whose send count exceeds the limit is failed, so with a limit of 1 a count
            // of 2 fails; the retry entry is deleted only after the result row is written, so a
            // database error keeps it.
            mLogModule.warn("exceed retry count. K=[%s] DA=[%s]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
            n_res = updateResultOnSubmitReq(new String[]{String.valueOf(attach_list.size()), data[0], mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

            n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9010"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
            if (n_res < 0) {
                setStatus(888001);
            } else {
                // 리포트 보냈으니 데이타 삭제
                mRetryMgr.delete(data[0]);
            }
            return;
        }

        // 11. get rsubject
        String rsubject = "";
        // The subject is right-trimmed; an absent subject is sent as empty.
        if (db_data.get(MMSDBField.SUBJECT) != null) {
            rsubject = Util.rtrim(db_data.get(MMSDBField.SUBJECT));
        }

        // 12. get rmsg
        String rmsg = Util.rtrim(text_type.equals("e") ? "" : data[3]);
        int message_length = rmsg.length();

        // 13. submit req
        mLastDeliverPutTime = System.currentTimeMillis();
        // mLastDeliverPutTime was set just before, so doNormal pops nothing else until
        // checkDeliverAck or doAbnormalForPacket clears it or a timeout is handled.
        long current_time = System.currentTimeMillis();
        n_res = mNet.SubmitReq(data[0], receiver, data[6], rsubject, text_type, rmsg, attach_list);
        
        if( ConfigInfo.IS_AGENT_USE_AGENTINFO ) {
            // Elapsed time is clamped to zero if the clock moves backwards.
            long nt = System.currentTimeMillis() - current_time;
            if( nt < 0 ) nt = 0;
            artCounter.countNT_MMS( "socketSendNT" ,  String.format("%d", nt)  );
        }         
        
        
        
        // A failed submit writes nothing to the database; the key goes to the retry manager and
        // error status is set.
        if (n_res < 0) {
            mLogSys.error("[MV-2002]can't SubmitReq. err=[%s] T=[%s]", mNet.getErrMsg(), System.currentTimeMillis() - current_time);
            mRetryMgr.add(data[0]);
            setStatus(888001);
            return;
        }

        // BEFORE marks the record as submitted and awaiting the server acknowledgement; a failure
        // here is only logged.
        n_res = updateResultOnSubmitReq(new String[]{String.valueOf(attach_list.size()), data[0], mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.BEFORE);
        if (n_res < 0) {
            mLogSys.error("can't update qid=[%s] K=[%s] err=[%s]", "update_on_submitres_to_before", data[0], mDBLogic.getErrMsg());
        }

        // Remembering the key lets doNormal detect the same key being popped again.
        if (mDupMaxCount != 0) {
            mLinkedList.add(String.valueOf(db_data.get(mDBLogic.pkName)));
        }

        // A present sub-id is shown in parentheses after the user id.
        String subid = data[5];
        if (subid != null && !subid.equals("")) {
            subid = "(" + data[5] + ")";
        } else {
            subid = "";
        }
        mLogModule.info("DLV U=[%s%s] K=[%s] DA=[%s] T=[%s]", mSession.getId(), subid, data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), mNet.getLastUsedTime() - current_time);

        if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
            HashMap<String, String> srData = new HashMap<>();
            srData.put("TRNUM", data[0]);
            srData.put("CURRTIME", System.currentTimeMillis() + "");
            mTotalQueMMS.push(srData);
        }
        
        // Restores the normal read timeout; checkDeliverAck later lowers it to 1000 ms.
        mNet.setSoTimeOut(mSocketTimeout);
        // Reset after the database updates so the response timeout counts from here.
        mLastDeliverPutTime = System.currentTimeMillis();

        // 14. check cps
        if (mCpsCount <= 0) {
            // A new one-second window starts at the first send after a reset.
            mCpsStartTime = System.currentTimeMillis();
        }
        mCpsCount++;
        // When the session's per-second count is reached, the rest of the second is slept; with
        // cps 10 and 10 sends in 400 ms the sleep is 600 ms, and 30 ms or less is not slept.
        if (mCpsCount >= mSession.getCps()) {
            int remain_time = 1000 - (int) (System.currentTimeMillis() - mCpsStartTime);
            if (remain_time > 30) {
                Util.sleep(remain_time);
            }
            mCpsCount = 0;
        }
    }

    /**
     * Maps the server code through the code mapper, writes the result row, and answers with
     * ReportRes "1000" after a successful update or "1001" after a database error, which also sets
     * error status.
     */
    void doNormalReport() {
        int n_res = -1;

        String msgkey = mNet.getString(ARREOMMSField.MsgSeq);
        String phone = mNet.getString(ARREOMMSField.Phone);
        String code = mNet.getString(ARREOMMSField.Code);
        String donedate = mNet.getString(ARREOMMSField.DoneDate);
        String telco = mNet.getString(ARREOMMSField.Telecom);

        // A done date that converts to under 1000 ms is stored as null.
        if (Timex.toMillis14(donedate) < 1000L) {
            donedate = null;
        }

        code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code);
        mLogModule.info("RPT U=[%s] K=[%s] D=[%s] R=[%s] RD=[%s] TC=[%s]", mSession.getId(), msgkey, phone, code, donedate, telco);

        n_res = updateResult(new String[]{code, donedate, telco, msgkey, ""}, UPDATE_RESULT_TYPE.NORMAL);
        if (n_res < 0) {
            mNet.ReportRes(msgkey, "1001");
            mLogModule.info("RAK U=[%s] K=[%s] D=[%s] R=[%s] T=[%s]", mSession.getId(), msgkey, phone, 1001, mDBLogic.getElapseTime());
            setStatus(888001);
        } else {
            mNet.ReportRes(msgkey, "1000");
            mLogModule.info("RAK U=[%s] K=[%s] D=[%s] R=[%s] T=[%s]", mSession.getId(), msgkey, phone, 1000, mDBLogic.getElapseTime());
        }
    }

    /**
     * Handles the acknowledgement for mData and clears mLastDeliverPutTime so doNormal can pop the
     * next record. Text type, message and attachments are rebuilt from mData to get the attachment
     * count and duplicate key, so makeAttachList runs again here, including any URL downloads.
     */
    @Override
    public int checkDeliverAck() {
        long current_time = System.currentTimeMillis();
        int n_res = 0;
        mLastDeliverPutTime = 0L;
        mIsSending = false;

        String msgkey = mData.get(MMSDBField.MSGKEY);
        String receiver = mData.get(MMSDBField.PHONE);
        String subid = mData.get(MMSDBField.ID);
        if (subid != null && !subid.equals("")) {
            subid = "(" + mData.get(MMSDBField.ID) + ")";
        } else {
            subid = "";
        }

        String msg = mData.get(MMSDBField.MSG);
        if (msg == null) {
            msg = "";
        }
        String text_type = MsgTypeConv.conv(ResourceManager.getSchemaConverter(mModuleName).convertMsgType(mData.get(MMSDBField.TYPE)), msg.length());
        msg = checkUrlTypeAndMakeMessageAndTextType(mData.get(MMSDBField.TYPE), msg);
        ArrayList<Attach> attach_list = makeAttachList(mData, msg, text_type);
        // A failed rebuild counts as zero attachments so the acknowledgement is still recorded.
        if (attach_list == null) {
            attach_list = new ArrayList<>();
        }
        String key_for_dup = mData.get(MMSDBField.PHONE) + mData.get(MMSDBField.MSG);
        for (int i = 0; i < attach_list.size(); i++) {
            key_for_dup += attach_list.get(i).getAttachName();
        }

        // The retry entry is dropped whatever the code is.
        mRetryMgr.delete(msgkey);
        
        String code = mNet.getString(ARREOMMSField.Code);
        int ncode = Util.atoi(code);
        // 1000 and 5201 register the duplicate key and mark success, 4104 marks the record for
        // retry and pauses, and any other code fails the record with the mapped code.
        switch (ncode) {
            case 1000:
            case 5201:
                ResourceManager.getDupChecker(mModuleName, mSession.getTableSeq()).reg(key_for_dup);

                n_res = updateResultOnSubmitReq(new String[]{String.valueOf(attach_list.size()), msgkey, mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.SUCCESS);
                // 0 means no row was updated and is only logged; a negative value sets error
                // status.
                if (n_res == 0) {
                    mLogModule.warn("can't update status before sending. U[%s] K=[%s] DA=[%s]", mSession.getId(), msgkey, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, mData.get(MMSDBField.PHONE)));
                }
                if (n_res < 0) {
                    setStatus(888001);
                }
                break;

            case 4104:
                mLogModule.warn("insufficeint count U=[%s] K=[%s] D=[%s] R=[%s]", mSession.getId(), msgkey, receiver, code);
                n_res = updateResultOnSubmitReq(new String[]{String.valueOf(attach_list.size()), msgkey, mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.RETRY);

                if (n_res < 0) {
                    setStatus(888001);
                }

                // Blocks this sender for 5 seconds before the next poll.
                Util.sleep(5000);

                break;

            default:
                n_res = updateResultOnSubmitReq(new String[]{String.valueOf(attach_list.size()), msgkey, mSession.getNPwd(), mSession.getClassId()}, UPDATE_SUBMIT_TYPE.FAIL);

                n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code), Timex.toFormat14(), ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL"), msgkey, ""}, UPDATE_RESULT_TYPE.NORMAL);
                if (n_res < 0) {
                    setStatus(888001);
                }
                break;
        }

        // A short 1000 ms read timeout is used while idle between submits.
        mNet.setSoTimeOut(1000);
        mLogModule.info("DAK U=[%s%s] K=[%s] D=[%s] R=[%s] NT=[%s] DBT=[%s]", mSession.getId(), subid, msgkey, receiver, code, String.valueOf(mNet.getLastUsedTime() - current_time), String.valueOf(mDBLogic.getElapseTime()));

        return 0;
    }

    /**
     * Acts only while a submit is pending; past the timeout it marks the key for retry in the
     * database and the retry manager and sets error status. doNormalWaitMessage passes twice the
     * socket timeout after a read timeout and 0 after a read error, so on a read error a pending
     * submit is almost always treated as timed out.
     */
    void checkSubmitResponse(int timeout) {
        if (mLastDeliverPutTime <= 0L || mData == null) {
            return;
        }

        String msgkey = mData.get(MMSDBField.MSGKEY);
        if (System.currentTimeMillis() - mLastDeliverPutTime > timeout) {
            mLogSys.error("[MV-2002]can't receive SubmitRes. timeout=[%s] K=[%s] ", mSocketTimeout, msgkey);
            int n_res = 0;
            n_res = updateResultOnSubmitReq(new String[]{msgkey}, UPDATE_SUBMIT_TYPE.RETRY);
            if (n_res < 0) {
                setStatus(888001);
            }
            mRetryMgr.add(msgkey);
            setStatus(888001);
        }
    }

    /**
     * The ping result is not checked; the reply arrives later as header "41" in
     * doNormalWaitMessage.
     */
    @Override
    public int doPingPong() {
        mNet.Ping(mSession.getNPwd(), mSession.getId());
        mLogModule.info("PING U=[%s]", mSession.getId());
        return 0;
    }

    /**
     * Dispatches on the header string and returns 1 only for the submit acknowledgement, 0 for a
     * report, pong or read timeout, and -1 for anything else after setting error status.
     */
    int doNormalWaitMessage() {
        String header_type = mNet.waitMessage();
        if ("20".equals(header_type)) {
            doNormalReport();
            return 0;
        }
        if ("11".equals(header_type)) {
            checkDeliverAck();
            return 1;
        }
        if ("41".equals(header_type)) {
            mLogModule.info("PONG U=[%s]", mSession.getId());
            return 0;
        }
        if ("ERROR_TIMEOUT".equals(header_type)) {
            checkSubmitResponse(mSocketTimeout * 2);
            return 0;
        }

        mLogSys.error("[MV-2002]read error. type=[" + header_type + "] err=[" + mNet.getErrMsg() + "]");
        setStatus(888001);
        checkSubmitResponse(0);
        return -1;
    }

    /**
     * Reads FILE_PATH1 to FILE_PATHn, where n is FILE_CNT and must be 0 to 5; returns null on any
     * invalid entry and an empty list when FILE_CNT is 0.
     */
    ArrayList<Attach> makeAttachList(Map<String, String> params, String msg, String text_type) {
        int file_cnt = Util.atoi(String.valueOf(params.get(MMSDBField.FILE_CNT)));

        if (file_cnt < 0 || file_cnt > 5) {
            mLogSys.warn("FILE_CNT=[%s] is invalid", file_cnt);
            return null;
        }

        String filename = null;
        String fieldname = null;
        Attach attch = null;
        ArrayList<Attach> list = new ArrayList<>();
        String FIELD_FILE_PREFIX = "FILE_PATH";

        for (int i = 0; i < file_cnt; i++) {
            // Field names start at 1, so i = 0 reads FILE_PATH1.
            fieldname = FIELD_FILE_PREFIX + (i + 1);
            filename = params.get(fieldname);

            if (filename == null) {
                mLogModule.warn("The number of FILE_CNT and FILE_PATH count don't match");
                return null;
            }

            if (filename.toUpperCase().indexOf("HTTP://") > -1) {
                URL url;
                try {
                    url = new URL(filename);
                    filename = mImageDownloader.downloadFromUrl(url, String.valueOf(params.get(MMSDBField.MSGKEY)), i + "");
                    // A null name or a negative size fails the whole list.
                    if (filename == null || Filex.getSize(filename) < 0L) {
                        mLogModule.error("[MV-3003]can't save URL Image[%s] err=[%s]", filename, mImageDownloader.getErrMsg());
                        return null;
                    }
                    mLogModule.info("URL Image Downloaded. IMG[%s] FN[%s]", url, filename);
                } catch (Exception e) {
                    mLogModule.error("[MV-3003]can't init URL[%s] err=[%s]", filename, e.getMessage() + mImageDownloader.getErrMsg());
                    return null;
                }
            } else {
                // Other values are relative to the content root, and a value that is not a file
                // fails the whole list.
                filename = mContentRootDir + filename;
                if (!Filex.isFile(filename)) {
                    mLogSys.error("[MV-3002]invalid file. field=[%s] filename=[%s]", fieldname, filename);
                    return null;
                }
            }

            attch = new Attach();
            attch.setAttachFileName(filename);
            // Names longer than 20 characters are replaced; the third file
            // "holiday_photo_large_2.jpg" (25 characters) becomes "media_2." followed by its
            // extension.
            if (attch.getAttachName().length() > 20) {
                String chagne_filename = "media_" + i + "." + Filex.getExtension(attch.getAttachName());
                mLogModule.info("K=[%s] FN=[%s] CFN=[%s]", String.valueOf(params.get(MMSDBField.MSGKEY)), attch.getAttachName(), chagne_filename);
                attch.setAttachName(chagne_filename);
            }

            list.add(attch);
        }
        return list;
    }

    /**
     * Returns -1 when the socket or bind request fails, -2 when the reply header is not "31", -30
     * when its code is not "1000", and 1 once bound, after setting the normal read timeout.
     */
    @Override
    public int doAbnormalForPacket() {
        // Clearing the pending send time drops any wait for an earlier acknowledgement, so
        // doNormal can pop again after reconnecting.
        mLastDeliverPutTime = 0L;
        mNet.close();
        if (!mNet.makeSocket(0)) {
            mLogSys.error("[MV-2001]can't make socket. err=[%s]", mNet.getErrMsg());
            return -1;
        }
        if (!mNet.BindReq(mSession.getNPwd(), mSession.getId(), mSession.getId())) {
            mLogSys.error("[MV-2001]can't connect to ARREO MMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
            return -1;
        }
        String s_res = mNet.waitMessage();
        if (!"31".equals(s_res)) {
            mLogSys.error("[MV-2001]can't connect to ARREO MMS Server with=[%s]. err=[%s]", mSession, "no bind response. res=[" + s_res + "] err=[" + mNet.getErrMsg() + "]");
            return -2;
        }
        if (!"1000".equals(mNet.getString(ARREOMMSField.Code))) {
            mLogSys.error("[MV-2001]can't auth to ARREO MMS Server with=[%s]. code=[%s] desc=[%s]", mSession, mNet.getString(ARREOMMSField.Code), ResourceManager.getResultDescriptor(mModuleName).getDescription(s_res, mNet.getString(ARREOMMSField.Code)));
            return -30;
        }
        mNet.setSoTimeOut(mSocketTimeout);
        mLogSys.info("MMS" + this.getClass().getSimpleName() + "=[%s] is connected to ARREO MMS Server", mSession);
        return 1;
    }
}
