/*
 * Holds an id and password together with two lists of server strings, one for receive and one for
 * report connections.
 */
package priralio.common.api.arreo.v3;

import java.util.ArrayList;

public class ServerInfo {

	private String id;
	private String pwd;
	private ArrayList<String> rcvServerStr;
	private ArrayList<String> rptServerStr;

	public ServerInfo() {

	}

	/**
	 * The lists are kept by reference, so later changes the caller makes to them show through the
	 * getters.
	 */
	public ServerInfo(String id, String pwd, ArrayList<String> rcvStr, ArrayList<String> rptStr) {
		this.id = id;
		this.pwd = pwd;
		this.rcvServerStr = rcvStr;
		this.rptServerStr = rptStr;

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public ArrayList<String> getRcvServerStr() {
		return rcvServerStr;
	}

	public void setRcvServerStr(ArrayList<String> rvcServerInfo) {
		this.rcvServerStr = rvcServerInfo;
	}

	public ArrayList<String> getRptServerStr() {
		return rptServerStr;
	}

	public void setRptServerStr(ArrayList<String> rptServerInfo) {
		this.rptServerStr = rptServerInfo;
	}

	/**
	 * Prints the password as well as the id, and the lists via ArrayList.toString, e.g.
	 * {ID[a],PWD[b],RCV[[x, y]],RPT[[z]]}.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ID[").append(id).append("],PWD[").append(pwd).append("],RCV[").append(rcvServerStr).append("],RPT[").append(rptServerStr).append("]}");
		return sb.toString();
	}

}
