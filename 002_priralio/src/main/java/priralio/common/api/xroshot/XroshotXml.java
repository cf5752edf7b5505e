/*
 * Builds one MAS request as a string. resetXml writes the declaration and the opening tag, the add
 * and start calls append elements, endElementXml closes the most recently opened name from a
 * stack, and getXml appends the NUL frame terminator.
 */
package priralio.common.api.xroshot;

import java.util.Stack;

import yoyozo.util.Util;

public class XroshotXml {

	String mXml = "";
	Stack<String> mCurElement = new Stack<String>();
	
	/**
	 * The stack is not cleared here, so the previous message must be fully closed first, or its
	 * leftover names are closed later.
	 */
	public void resetXml(String method) {
		mXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		mXml += "<MAS method=\"" + method + "\">\n";
		
		mCurElement.add("MAS");
	}
	
	public void startElementXml(String key) {
		mXml += "<" + key + ">" + "\n";
		mCurElement.add(key);
	}
	
	public boolean endElementXml(){
		if(mCurElement.size() > 0){
			mXml += "</" + mCurElement.pop() + ">" + "\n";
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * escapeXml returns null for a null value, and concatenation then writes the text "null".
	 */
	public void addElementXml(String key, String value) {
		mXml += "<" + key + ">" + escapeXml(value) + "</" + key + ">" + "\n";
	}
	
	public void addElementXml(String key, String value, String sub_key, String sub_value) {
		mXml += "<" + key + " " + sub_key + "=\"" + escapeXml(sub_value) + "\">" + escapeXml(value) + "</" + key + ">" + "\n";
	}
	
	private static String escapeXml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Each call appends another NUL, so it must be called only once per message.
	 */
	public String getXml() {
		mXml += '\0';
		
		return mXml;
	}

	public static void main(String[] args) {
		XroshotXml x = new XroshotXml();
		
		x.resetXml("req_auth");
		x.startElementXml("Message");
		x.addElementXml("ServiceProviderID", "test_id_test_id");
		x.endElementXml();
		x.endElementXml();
		
		Util.llog(x.getXml());
	}
}
