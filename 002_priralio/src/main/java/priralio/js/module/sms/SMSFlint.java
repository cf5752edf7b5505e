/*
 * Registers SMS sender and receiver objects in the shared state manager, one per stored session
 * whose table sequence matches this instance's. The per-key launch methods return -1 when the
 * session has no id or password, 0 when it belongs to another table, and 1 once the object is
 * registered. The no-argument variants walk every key of mHtSession and stop at the first -1.
 * Registry keys are built from a type prefix, the table sequence, the session id and a trailing
 * "@".
 */
package priralio.js.module.sms;

import java.util.Enumeration;

import priralio.common.module.Flint;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;

public class SMSFlint extends Flint {
    
    /**
     * The first superclass argument is fixed at 0, and table_seq is what each session's table
     * sequence is compared against when launching.
     */
    public SMSFlint(int table_seq) {
        super(0, table_seq);
    }

    public int launchSender(String key) { // 발송 쓰레드 실행
        int n_res = -1;

        SessionBean session = mHtSession.get(key);
        if (session.getId() == null || session.getNPwd() == null) {
            n_res = -1;
        } else {
            int table_seq = session.getTableSeq();
            if (table_seq != mTableSeq) {
                n_res = 0;
            } else {
                SMSSender snd = new SMSSender(session, mModuleType);
                // With mTableSeq 3 and id "abc" the key is SENDER followed by "3-abc@", so each
                // session gets its own entry per table.
                mStatexManager.put(StatexManager.SENDER + "" + mTableSeq + "-"
                        + session.getId() + "@", snd);
                n_res = 1;
            }
        }
        return n_res;
    }

    /**
     * Returns the code of the last key processed, or 0 if there are no sessions; a 0 from a table
     * mismatch does not stop the loop, only -1 does.
     */
    public int launchSender() {
        int n_res = 0;

        Enumeration<String> keys = mHtSession.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            n_res = launchSender(key);
            if (n_res < 0)
                break;
        }

        return n_res;
    }

    public int launchReceiver(String key) { // 결과 받기 쓰레드 실행
        int n_res = -1;

        SessionBean session = mHtSession.get(key);
        if (session.getId() == null || session.getNPwd() == null) {
            n_res = -1;
        } else {
            int table_seq = session.getTableSeq();
            if (table_seq != mTableSeq) {
                n_res = 0;
            } else {
                SMSReceiver rcv = new SMSReceiver(session, mModuleType);
                mStatexManager.put(StatexManager.RECEIVER + "" + mTableSeq + "-"
                        + session.getId() + "@", rcv);
                n_res = 1;
            }
        }
        return n_res;
    }

    /**
     * Same loop as launchSender() but registers receivers, with the same stop-on-minus-one rule.
     */
    public int launchReceiver() {
        int n_res = 0;

        Enumeration<String> keys = mHtSession.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            n_res = launchReceiver(key);
            if (n_res < 0)
                break;
        }

        return n_res;
    }
}
