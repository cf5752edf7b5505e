/*
 * A receiver for a session's IP and port: doAbnormalForPacket opens the socket, and doNormal only
 * logs and waits one second per call without reading any data.
 */
package priralio.sms.vendor;

import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.SessionBean;

import yoyozo.net.Net;
import yoyozo.util.Util;

public class SMSHubExtendReceiver extends Receiver {
	Net mNet				= null;
	
	public SMSHubExtendReceiver(SessionBean session, int module_type){
		super(session, module_type);

		mClassId = mSession.getClassId();

		mNet					= new Net(mSession.getIp(), Util.atoi(mSession.getPort()));
		
		setStatus(888006);
	}
	
	@Override
	public int preparation(){
		return 0;
	}
	
	@Override
	public void doNormal() {
		int n_res					= -1;
		
		mLogModule.info("SMSHubExtendReceiver doNormal");
		
		// Pauses one second on each call.
		Util.sleep(1000);
		
	}

	@Override
	public int doAbnormalForPacket() {
		// If the socket cannot be made, the reconnection status becomes E_SOCKET_MAKE_FAIL and -1
		// is returned; otherwise 0.
		if(!mNet.makeSocket()){
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			mLogSys.error("[SV-2001]can't make socket. err=[%s]",mNet.getErrMsg());
			return -1;
		}
		
		mLogModule.info("SMSHubExtendReceiver doAbnormalForPacket");
		
		return 0;
	}
	
	@Override
	public long getLastUsedTime() {
		return mNet.getLastUsedTime();
	}

	@Override
	public void close() {
		mNet.close();
	}
}
