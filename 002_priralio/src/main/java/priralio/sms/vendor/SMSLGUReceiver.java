/*
 * Receives traffic on the receiving line of an SMS server connection: it binds, then handles
 * delivery reports, mobile-originated (MO) messages and keepalive replies one message at a time.
 * doAbnormalForPacket opens the socket and runs the handshake. doNormal waits for one message and
 * sends it by type to doNormalReport or doNormalMO. Each of those writes to the database through
 * mDBLogic and then sends an acknowledgement. ConfigInfo.SMS_SECURE_AUTH (0, 1 or 2) picks the
 * header types and field formats throughout. The handshake can store mSessionKey, which is later
 * used to decrypt reports and MO messages and to encrypt report acks.
 */
package priralio.sms.vendor;

import com.shcard.security.SHEncAriaEmail;

import java.util.HashMap;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.SMSDBField;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.common.util.SessionEncrypt;
import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;
import priralio.sms.module.MoMapHandler;

import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * LGU+ SMS Response Receiver Class<br>
 *
 */
public class SMSLGUReceiver extends Receiver {

	/**
	 * Only created when ConfigInfo.IS_AGENT_USE_SMSMO is set and null otherwise, so each use must
	 * check the same flag.
	 */
	MoMapHandler mMoMapHandler = null;
	/**
	 * Shared counter that receives each send duration under "socketSendNT" when
	 * ConfigInfo.IS_AGENT_USE_AGENTINFO is set.
	 */
	SendSpeedCounter artCounter = SendSpeedCounter.getInstance();
	
	/**
	 * Every read and send goes through this object, and getInt, getString and getReadStream read
	 * fields of the message returned by the most recent waitMessage.
	 */
	LGUSMSPacket mNet = null;
	SessionEncrypt mSessionEncrypt = new SessionEncrypt();
	/**
	 * Replaced during the handshake when bind encryption is on; it is then passed to
	 * decryptContent for incoming messages and to send for report acks.
	 */
	byte[] mSessionKey = new byte[32];
	
	public SMSLGUReceiver(SessionBean session, int module_type) {
		super(session, module_type);
		
		mClassId = "LGU";

		// The port is stored as a string in the session and is converted to an int here.
		mNet = new LGUSMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		
		if( ConfigInfo.IS_AGENT_USE_SMSMO ) {
			mMoMapHandler = new MoMapHandler(mDBLogic);
		}
		
		setStatus(888006);
	}

	@Override
	public void close() {
		mNet.close();
	}
	
	@Override
	public long getLastUsedTime() {
		// doNormal compares this value with mSocketTimeout to decide when to send a ping.
		return mNet.getLastUsedTime();
	}
	
	@Override
	public int preparation() {
		return 0;
	}

	@Override
	public void doNormal() {

		// Blocks for one message and returns its type; -100 is handled as an idle wait with
		// nothing received.
		int n_res = mNet.waitMessage();
		
		switch (n_res)
		{
			case -100:
				// check db connection
				if( (System.currentTimeMillis() - mDBLogic.lastActiveTime()) > 5000 ) {
					if( !mDBLogic.checkConnection() ) {
						mLogSys.error("[SV-1001]can't check db connection. err=[%s]", mDBLogic.getErrMsg());
						setStatus(888001);
					}
				}
				
				// A ping goes out when the socket nears its timeout. For example, with
				// mSocketTimeout at 30000, a ping is sent once 28000 ms pass without traffic. Mode
				// 2 uses header 110 instead of 100, which matches the two PONG types handled
				// below.
				if( (System.currentTimeMillis() - mNet.getLastUsedTime()) > (mSocketTimeout-2000) ) {
					int header_type = 100;
					if( ConfigInfo.SMS_SECURE_AUTH == 2 ) {
						header_type = 110;
					}
					if( mNet.send(header_type, new HashMap<String,String>()) ) {
						mLogModule.info("PING T=[RECV] U=[%s]", mSession.getId());
					}
				}
				
				break;
			// One report type for each header family; all of them share doNormalReport, which
			// reads the fields that match the mode.
			case 4:  // delivery report
			case 14:
			case 24:
			case 34:
				doNormalReport();
				break;
				
			case 16: // MO
			case 26:
			case 36:
				doNormalMO();
				break;
				
			case 100: // PONG
			case 110:
				mLogModule.info("PONG T=[RECV] U=[%s]", mSession.getId());
				break;
				
			// Any other return, including read errors, is logged and sets status 888001.
			default:
				mLogSys.warn("can't read. n_res=[%s] err=[%s]",
						""+n_res,
						mNet.getErrMsg());
				setStatus(888001);
				break;
		}
	}

	@Override
	public int doAbnormalForPacket() {
		
		// On any failure this method returns -1 and sets a reconnection status string that names
		// the failing step.
		if( !mNet.makeSocket() ) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			mLogSys.error("[SV-2001]can't make socket. err=[%s]", mNet.getErrMsg());
			return -1;
		}
		
		HashMap<String,String> net_data = new HashMap<String,String>();
		// The secure handshake has four steps: a service request and its ack, then a bind and its
		// ack, each with its own header pair chosen by mode.
		if( ConfigInfo.SMS_SECURE_AUTH > 0 ) {
			int header_type = 28;
			if( ConfigInfo.SMS_SECURE_AUTH == 2 ) {
				header_type = 38;
			}
			long current_time = System.currentTimeMillis();
			boolean b_res = mNet.send(header_type, net_data);
			if( ConfigInfo.IS_AGENT_USE_AGENTINFO )
			{
				long nt = (System.currentTimeMillis() - current_time);
				// Negative durations, which happen if the clock moves backward, are clamped to 0
				// before counting.
				if( nt < 0 ) {
					nt = 0;
				}
				artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
			}
			if( !b_res ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");
				mLogSys.error("[SV-2001]can't connect to LGU+ SMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
				return -1;
			}
			// Only 29 or 39 count as the service ack; anything else, including a read error, ends
			// the attempt.
			int n_res = mNet.waitMessage();
			if( 29 == n_res || 39 == n_res ) {
				// no-op
			} else {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_RESPONSE_FAIL");
				mLogSys.error("[SV-2001]can't connect to LGU+ SMS Server with=[%s]. err=[%s]",
						mSession,
						"no service ack. res=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
				return -1;
			}
			
			// The password is hashed with the RESULT field of the service ack. Any nonzero
			// BIND_ENCRYPTION_TYPE selects hash mode 1.
			String hashPwd = "";
			if( ConfigInfo.BIND_ENCRYPTION_TYPE == 0 ) {
				hashPwd = mSessionEncrypt.getPwd(0, mNet.getInt(LGUSMS.RESULT), mSession.getNPwd());
			} else {
				hashPwd = mSessionEncrypt.getPwd(1, mNet.getInt(LGUSMS.RESULT), mSession.getNPwd());
			}
			
			net_data.clear();
			net_data.put(LGUSMS.ID, mSession.getId());
			net_data.put(LGUSMS.PWD, hashPwd);
			net_data.put(LGUSMS.TID, ""+System.currentTimeMillis());
			net_data.put(LGUSMS.LINE_TYPE, "R");
			net_data.put(LGUSMS.VERSION, ConfigInfo.APP_INFO);
			if( ConfigInfo.BIND_ENCRYPTION_TYPE == 0 ) {
				net_data.put(LGUSMS.AUTH, "0");
			} else {
				net_data.put(LGUSMS.AUTH, "1");
			}
			// AUTH reduces the encryption type to 0 or 1, while CIPHER carries the configured
			// value as it is.
			net_data.put(LGUSMS.CIPHER, ""+ConfigInfo.BIND_ENCRYPTION_TYPE);
			
			header_type = 20;
			if( ConfigInfo.SMS_SECURE_AUTH == 2 ) {
				header_type = 30;
			}
			current_time = System.currentTimeMillis();
			b_res = mNet.send(header_type, net_data);
			if( ConfigInfo.IS_AGENT_USE_AGENTINFO )
			{
				long nt = (System.currentTimeMillis() - current_time);
				if( nt < 0 ) {
					nt = 0;
				}
				artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
			}
			if( !b_res ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[SV-2001]can't bind to LGU+ SMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
				return -1;
			}
			// Only 21 or 31 count as the bind ack.
			n_res = mNet.waitMessage();
			if( 21 == n_res || 31 == n_res ) {
				// no-op
			} else {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[SV-2001]can't connect to LGU+ SMS Server with=[%s]. err=[%s]",
						mSession,
						"no bind ack. res=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
				return -1;
			}
			// A nonzero RESULT in the bind ack means authentication was rejected; the logged
			// description is looked up by message type and code.
			int code = mNet.getInt(LGUSMS.RESULT);
			if( code != 0 ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
				mLogSys.error("[SV-2001]can't auth to LGU+ SMS Server with=[%s]. code=[%s] desc=[%s]",
						mSession,
						code,
						ResourceManager.getResultDescriptor(mModuleName).getDescription(n_res, code)
						);
				return -1;
			}
			
			// The private key is read from HOME_DIR/conf/<module name>/pem/<session id>.pem.
			String privateKeyFile = ConfigInfo.HOME_DIR + "/conf/" + mModuleName + "/pem/" +  mSession.getId() + ".pem";
			// The bind ack's raw bytes hold a 128-byte encrypted key, copied from offset 44 in
			// mode 2 or offset 28 in mode 1.
			byte[] stream = mNet.getReadStream();
			byte[] encryptedKey = new byte[128];
			if( ConfigInfo.SMS_SECURE_AUTH == 2 ) {
				System.arraycopy(stream, 44, encryptedKey, 0, 128);
			} else if( ConfigInfo.SMS_SECURE_AUTH == 1 ) {
				System.arraycopy(stream, 28, encryptedKey, 0, 128);
			}
			
			// The session key is only derived when encryption is on; a null result fails the
			// handshake.
			if( ConfigInfo.BIND_ENCRYPTION_TYPE > 0 ) {
				mSessionKey = mSessionEncrypt.getSessionKey(privateKeyFile, encryptedKey);
				if( mSessionKey == null ) {
					mLogSys.error("[SV-2001]fail to get session key. E[%s]", getErrMsg());
					return -1;
				}
				
				mLogSys.info(getName() + "=[%s] is Cipher Mode On.", mSession);
			}
			
		} else {
			// The plain bind sends the password unhashed with header 10 and accepts only 11 as the
			// ack.
			net_data.put(LGUSMS.ID, mSession.getId());
			net_data.put(LGUSMS.PWD, mSession.getNPwd());
			net_data.put(LGUSMS.TID, ""+System.currentTimeMillis());
			net_data.put(LGUSMS.LINE_TYPE, "R");
			net_data.put(LGUSMS.VERSION, ConfigInfo.APP_INFO);
			
			long current_time = System.currentTimeMillis();
			boolean b_res = mNet.send(10, net_data);
			if( ConfigInfo.IS_AGENT_USE_AGENTINFO )
			{
				long nt = (System.currentTimeMillis() - current_time);
				if( nt < 0 ) {
					nt = 0;
				}
				artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
			}
			if( !b_res ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[SV-2001]can't connect to LGU+ SMS Server with=[%s]. err=[%s]", mSession, mNet.getErrMsg());
				return -1;
			}
			int n_res = mNet.waitMessage();
			if( 11 == n_res ) {
				// no-op
			} else {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				mLogSys.error("[SV-2001]can't connect to LGU+ SMS Server with=[%s]. err=[%s]",
						mSession,
						"no bind ack. res=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
				return -1;
			}
			int code = mNet.getInt(LGUSMS.RESULT);
			if( code != 0 ) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
				mLogSys.error("[SV-2001]can't auth to LGU+ SMS Server with=[%s]. code=[%s] desc=[%s]",
						mSession,
						code,
						ResourceManager.getResultDescriptor(mModuleName).getDescription(n_res, code)
						);
				return -1;
			}
		}
		
		// Returns 1 when every step succeeded.
		mLogSys.info(getName() + "=[%s] is connected to LGU+ SMS Server", mSession);
		
		return 1;
	}

	/**
	 * Handles one delivery report: decrypt if needed, read the fields, map the result code, count
	 * it, optionally queue a resend, update the send result, then ack.
	 */
	void doNormalReport() {
		if( ConfigInfo.SMS_SECURE_AUTH > 0 && ConfigInfo.BIND_ENCRYPTION_TYPE > 0 ) {
			// If decryption fails, the method returns before any database update or ack.
			int n_res = mNet.decryptContent(mSessionKey);
			if( n_res < 0 ) {
				mLogSys.error("[SV-2002]can't decrypt RPT content. err=[%s]", mNet.getErrMsg());
				return ;
			}
		}

		int result = mNet.getInt(LGUSMS.RESULT);
		int result2 = 0;
		String dstaddr = mNet.getString(LGUSMS.DSTADDR);
		String sn = mNet.getString(LGUSMS.SN);
		String telco = mNet.getString(LGUSMS.MOBILECOM);
		String delivertime = "";
		
		String code = "";
		// The result is zero-padded to two digits before mapping, so 6 becomes "06" and 12 stays
		// "12"; the mapper converts it using class id "LGU".
		if( result < 10 ) {
			code = "0" + result;
		} else {
			code = ""+result;
		}
		code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code);

		telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType(telco);
		
		// Mode 2 takes DELIVERTIME as sent and also reads RESULT2. Other modes treat DELIVERTIME
		// as seconds, multiply by 1000 and format it with Timex.toFormat14.
		if( ConfigInfo.SMS_SECURE_AUTH == 2 ) {
			delivertime = mNet.getString(LGUSMS.DELIVERTIME);
			result2 = mNet.getInt(LGUSMS.RESULT2);
			
			// R shows the raw result alone when it equals the mapped code; otherwise both are
			// shown. For example, raw 6 mapped to "06" logs "[6][06]".
			mLogModule.info("RPT U=[%s] K=[%s] DA=[%s] R=%s R2=[%s] RD=[%s]",
					mSession.getId(),
					sn,
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr),
					(( (""+result).equals(code) ) ? ("[" + result + "]" ) : ("[" + result + "][" + code + "]")),
					""+result2,
					delivertime);
		} else {
			delivertime = Timex.toFormat14(Util.atol(mNet.getString(LGUSMS.DELIVERTIME)) * 1000);
			
			mLogModule.info("RPT U=[%s] K=[%s] DA=[%s] R=%s RD=[%s]",
					mSession.getId(),
					sn,
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr),
					(( (""+result).equals(code) ) ? ("[" + result + "]" ) : ("[" + result + "][" + code + "]")),
					delivertime);
		}

		// A mapped code of "06" is queued as a success with the serial number; any other code is
		// queued as a failure with the code.
		if( ConfigInfo.IS_AGENT_USE_AGENTINFO ) {
			if( code.equals("06") ) {
				HashMap<String,String> srData = new HashMap<String, String>();
				srData.put("TRNUM", sn);
				srData.put("CURRTIME", ""+System.currentTimeMillis());

				mSuccQueSMS.push(srData);
			} else {
				HashMap<String,String> fcData = new HashMap<String, String>();
				fcData.put("FAILCODE", code);
				fcData.put("CURRTIME", ""+System.currentTimeMillis());
	
				mFailCntQueSMS.push(fcData);
			}
		}
		
		// Any code other than "06" copies the row to the resend table; a failure here is only
		// logged and does not stop the update or the ack.
		if( ConfigInfo.IS_SMS_RESEND && !code.equals("06") ) {
			if( moveResendData( new String[] { 
					code
					, delivertime
					, telco
					, sn
					, (ConfigInfo.SMS_SECURE_AUTH == 2) ? ""+result2 : "00"
				} ) < 0 ) {
				mLogSys.error("[SV-1003]can't move resend data. K=[%s] err=[%s]",
						sn,
						mDBLogic.getErrMsg());
			} else {
				mLogModule.info("insert into resend table. K=[%s]", sn);
			}
		}
		
		int n_res=0;
	
		// debug log level
		if( ConfigInfo.SMS_SECURE_AUTH == 2 && mLogModule != null && mLogModule.getOptions() >= 8 ) {
			mLogModule.debug("RPT2 DESC=[%s] DLVT=[%s] RCVT=[%s] RPTT=[%s] orgaddr=[%s] customer=[%s]",
					mNet.getString(LGUSMS.REASON),
					mNet.getString(LGUSMS.DELIVERTIME),
					mNet.getString(LGUSMS.RECEIVETIME),
					mNet.getString(LGUSMS.REPORTTIME),
					mNet.getString(LGUSMS.ORGADDR),
					mNet.getString(LGUSMS.CUSTOMER));
		}
		
		String ack_result = "";
		if( ConfigInfo.SMS_SECURE_AUTH == 2 ) {
			// The fifth value is RESULT2 in mode 2 and the fixed "00" otherwise.
			n_res = updateResult(new String[] {code, delivertime, telco, sn, ""+result2});
		} else {
			n_res = updateResult(new String[] {code, delivertime, telco, sn, "00"});
		}
		
		// The ack result is "1" only when the update fails. Zero matched rows still acks "0" and
		// only logs a warning.
		if( n_res < 0 ) {
			ack_result = "1";
			mLogSys.error("[SV-1003]can't update result. U=[%s] K=[%s] DA=[%s] err=[%s]",
					mSession.getId(),
					sn,
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr),
					mDBLogic.getErrMsg());
		} else {
			if( n_res == 0 ) {
				mLogModule.warn("update count is 0 U=[%s] K=[%s] DA=[%s]",
						mSession.getId(),
						sn,
						RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr)
						);
			}
			ack_result = "0";
		}

		HashMap<String,String> net_data = new HashMap<String,String>();
		net_data.put(LGUSMS.RESULT, ack_result);
		net_data.put(LGUSMS.SN, sn);
		
		boolean b_res = false;

		long current_time = System.currentTimeMillis();
		// Mode 2 with encryption sends header 35 with the key. Mode 1 sends header 25 with the key
		// whatever the encryption type is. Mode 2 without encryption sends 35 in plain form, and
		// mode 0 sends 15.
		if( ConfigInfo.SMS_SECURE_AUTH == 2 && ConfigInfo.BIND_ENCRYPTION_TYPE > 0 ) {
			b_res = mNet.send(35, net_data, mSessionKey);
		} else if( ConfigInfo.SMS_SECURE_AUTH == 1 ) {
			b_res = mNet.send(25, net_data, mSessionKey);
		} else if( ConfigInfo.SMS_SECURE_AUTH == 2 && ConfigInfo.BIND_ENCRYPTION_TYPE == 0 ) {
			b_res = mNet.send(35, net_data);
		} else {
			b_res = mNet.send(15, net_data);
		}
		
		if( ConfigInfo.IS_AGENT_USE_AGENTINFO )
		{
			long nt = (System.currentTimeMillis() - current_time);
			if( nt < 0 ) {
				nt = 0;
			}
			artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
		}
		// A failed ack is only logged, because the result has already been written.
		if( !b_res ) {
			mLogSys.error("[SV-2003]can't RPT ACK. err=[%s]", mNet.getErrMsg());
		}
		
		// NT is the time from just before the send to the packet layer's last-used time.
		mLogModule.info("RAK U=[%s] K=[%s] DA=[%s] R=[%s] NT=[%s] DBT=[%s]",
				mSession.getId(),
				sn,
				RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr),
				ack_result,
				(mNet.getLastUsedTime() - current_time),
				mDBLogic.getElapseTime());
	}
	
	/**
	 * Params in order are result code, result date, network, serial number and RESULT2. RESULT2 is
	 * only stored in mode 2. Returns the update count, which the caller treats as a failure when
	 * negative.
	 */
	int moveResendData(String[] param) {
		int n_res = -1;
		
		HashMap<String,String> hm = new HashMap<String,String>();
		hm.put(SMSDBField.TR_RSLTSTAT, param[0]);
		hm.put(SMSDBField.TR_RSLTDATE, param[1]);
		hm.put(SMSDBField.TR_NET, param[2]);
		hm.put(SMSDBField.TR_NUM, param[3]);
		if( ConfigInfo.SMS_SECURE_AUTH == 2 ) {
			hm.put(SMSDBField.TR_RSLTSTAT2, param[4]);
		}
		// The source and target table names come from mDBLogic and go in as parameters of the
		// named statement.
		hm.put("FROM_TNAME", mDBLogic.sendTableName);
		hm.put("TO_TNAME", mDBLogic.resendTableName);

		n_res = mDBLogic.update(mModuleName + ".insert_into_resend_table", hm);
		
		return n_res;
	}
	
	/**
	 * Handles one MO message: decrypt if needed, read the fields, insert them into the MO table,
	 * pass them to the handler on success, then ack.
	 */
	void doNormalMO() {

		if( ConfigInfo.SMS_SECURE_AUTH > 0 && ConfigInfo.BIND_ENCRYPTION_TYPE > 0 ) {
			int n_res = mNet.decryptContent(mSessionKey);
			if( n_res < 0 ) {
				mLogSys.error("[SV-2002]can't decrypt RPT content. err=[%s]", mNet.getErrMsg());
				return ;
			}
		}

		String mo_accepttime = "";
		// The accept time follows the same format rule as DELIVERTIME in reports: as sent in mode
		// 2, otherwise seconds converted to the 14-character format.
		if( ConfigInfo.SMS_SECURE_AUTH == 2 ) {
			mo_accepttime = mNet.getString(LGUSMS.ACCEPTTIME);
		} else {
			mo_accepttime = Timex.toFormat14(Util.atol(mNet.getString(LGUSMS.ACCEPTTIME)) * 1000);
		}
		
		String mo_number = mNet.getString(LGUSMS.DSTADDR);
		// The callback and origin addresses are encrypted before they are logged and stored; the
		// destination number and the text are stored as received.
		String mo_sender = SHEncAriaEmail.encrypt(mNet.getString(LGUSMS.CALLBACK));
		String mo_orgaddr = SHEncAriaEmail.encrypt(mNet.getString(LGUSMS.ORGADDR));
		String mo_msg = mNet.getString(LGUSMS.TEXT);
		String mo_net = mNet.getString(LGUSMS.MOBILECOM);
		String mo_sn = mNet.getString(LGUSMS.SN);

		mLogModule.info("MOD DA=[%s] C=[%s]",
				RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, mo_sender),
				mo_net);

		HashMap<String,String> net_data = new HashMap<String,String>();
		//MO_ACCEPTTIME, MO_MODIFIED, MO_NUMBER, MO_SENDER, MO_ORGADDR, MO_MSG, MO_SN, MO_NET, MO_STATUS
		String[] param = new String[] {
				mo_accepttime,
				Timex.toFormat14(),
				mo_number,
				mo_sender,
				mo_orgaddr,
				mo_msg,
				mo_sn,
				mo_net,
				"0"
			};
		// The same map serves as the insert parameters and, on success, as the input to the MO
		// handler, so the key names must suit both.
		net_data.put("TNAME", mDBLogic.moTableName);
		net_data.put("MO_ACCEPTTIME", param[0]);
		net_data.put("MO_MODIFIED", param[1]);
		net_data.put("MO_NUMBER", param[2]);
		net_data.put("MO_SENDER", param[3]);
		net_data.put("MO_ORGADDR", param[4]);
		net_data.put("MO_MSG", param[5]);
		net_data.put("MO_SN", param[6]);
		net_data.put("MO_NET", param[7]);
		net_data.put("MO_STATUS", param[8]);
		
		String ack_result = "";
		// An ack is sent either way: "1" if the insert failed, in which case the handler is
		// skipped, and "0" after the handler on success.
		int n_res = mDBLogic.update(mModuleName + ".insert_into_mo_table", net_data);

		if( n_res < 0 ) {
			ack_result = "1";
			mLogSys.error("[SV-1003]can't update result. K=[%s] CA=[%s] err=[%s]",
					mo_sn,
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, mo_sender),
					mDBLogic.getErrMsg());
			MoAck("1", mo_sn);
			mLogModule.info("MAK U=[%s] DA=[%s] C=[%s] RA=[%s]",
					mSession.getId(),
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, mo_sender),
					mo_net,
					ack_result);
		} else {
			ack_result = "0";
			mLogModule.info("MAK U=[%s] DA=[%s] C=[%s] RA=[%s] T=[%s]",
					mSession.getId(),
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, mo_sender),
					mo_net,
					ack_result,
					mDBLogic.getElapseTime());
			
			// the handler only exists when MO is enabled
			if( ConfigInfo.IS_AGENT_USE_SMSMO ) {
				mMoMapHandler.handleMO(net_data);
			}
			MoAck("0", mo_sn);
		}
	}
	
	/**
	 * Sends the MO ack with header 37, 27 or 17 by mode, without the session key in every mode; a
	 * failed send is only logged.
	 */
	void MoAck(String result, String sn)
	{
		HashMap<String,String> net_data = new HashMap<String,String>();
		net_data.put(LGUSMS.RESULT, result);
		net_data.put(LGUSMS.SN, sn);

		long current_time = System.currentTimeMillis();
		boolean b_res = false;
		if( ConfigInfo.SMS_SECURE_AUTH == 2 ) {
			b_res = mNet.send(37, net_data);
		} else if( ConfigInfo.SMS_SECURE_AUTH == 1 ) {
			b_res = mNet.send(27, net_data);
		} else {
			b_res = mNet.send(17, net_data);
		}
		if( ConfigInfo.IS_AGENT_USE_AGENTINFO )
		{
			long nt = (System.currentTimeMillis() - current_time);
			if( nt < 0 ) {
				nt = 0;
			}
			artCounter.countNT_SMS("socketSendNT", String.format("%d", nt));
		}
		if( !b_res ) {
			mLogSys.error("[SV-2002]can't MO ACK. err=[%s]", mNet.getErrMsg());
		}
	}
}
