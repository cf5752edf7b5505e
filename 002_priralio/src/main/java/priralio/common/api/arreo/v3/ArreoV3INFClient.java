/*
 * Keeps one process-wide registry with three maps, each keyed by a caller-chosen string:
 * connection settings, sender objects and report receivers. getInstance creates the instance on
 * first call, so the log module passed on any later call is ignored. Only getInstance,
 * hasConnectInfo and removeConnectInfo are synchronized; the other accessors read and write the
 * HashMaps without a lock.
 */
package priralio.common.api.arreo.v3;

import java.util.HashMap;

import priralio.common.log.AgentLog;
import priralio.common.module.Receiver;
import priralio.common.module.Sender;
import priralio.sms.vendor.SMSARREOV3Receiver;

public class ArreoV3INFClient extends ArreoV3Packet {
	
	private HashMap<String, ServerInfo> serverInfoMap = new HashMap<String, ServerInfo>();
	private HashMap<String, Object> RCVClassMap = new HashMap<String, Object>();
	private HashMap<String, Object> RPTClassMap = new HashMap<String, Object>();
	private static ArreoV3INFClient serverList;

	private ArreoV3INFClient(AgentLog mLogModule) {
		super(mLogModule);

	}

	public synchronized static ArreoV3INFClient getInstance(AgentLog mLogModule) {
		if (serverList == null) {
			serverList = new ArreoV3INFClient(mLogModule);
		}
		return serverList;
	}

	public void setServerInfo(String key, ServerInfo serverInfo) {
		serverInfoMap.put(key, serverInfo);
	}

	public ServerInfo getServerInfo(String key) {
		return serverInfoMap.get(key);
	}
	
	public synchronized boolean hasConnectInfo(String key){
	    if(serverInfoMap.containsKey(key)) return true;
	    else return false;
	}
	
	public synchronized void removeConnectInfo(String key){
	    serverInfoMap.remove(key);
	}
	
	public String toString() {
		return serverInfoMap.toString();
	}
	
	
	/**
	 * Builds the entry with the info(...) call from the superclass chain and stores it under pwd,
	 * not id, so getServerInfo must be called with that value. A null result stores nothing.
	 */
	public void initServerInfo(String id, String pwd , String ip,  int port , String rcv , String rpt){
	    ServerInfo info = info(id, pwd, ip, port, rcv, rpt);
	    if(info != null){
	        serverInfoMap.put(pwd, info);
	    }
	}
	
	/**
	 * Reads RCVClassMap, which setSender fills, and returns null for a missing key.
	 */
	public Sender getSender(String key){
	    return (Sender)RCVClassMap.get(key);
	}
	
	public void setSender(String key , Sender sender){
	    RCVClassMap.put(key, sender);
	}
	
	/**
	 * Returns null for a missing key and throws ClassCastException if the stored Receiver is not
	 * an SMSARREOV3Receiver.
	 */
	public SMSARREOV3Receiver getRecevier(String key){
	 	 return (SMSARREOV3Receiver)RPTClassMap.get(key);
	}
	
	public void setReceiver(String key , Receiver receiver){
	    RPTClassMap.put(key, receiver);
	}

	public static void main(String[] args) {

	}
}
