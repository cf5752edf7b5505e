/*
 * Builds a single version string that combines the app name, its version number, a shortened OS
 * name, the database type and encryption flags, joined by semicolons. main prints the result for
 * "mysql" with both secure-auth values at zero.
 */
package priralio.common.util;

import priralio.common.conf.ConfigInfo;

import yoyozo.util.Util;

public class AppVersion {
	public static String name(){
		return "ua";
	}
	
	public static String version(){
		return "2.2.7";
	}
	
	private static String replace(String str,String oldChar,String newChar ){
		if ( str.indexOf(oldChar) != -1 ) {
			str = str.replace(oldChar, newChar);
		}
		return str;
	}
	
	public static String os(){
		String os;
		try {
			os = System.getProperty("os.name");
		} catch ( Exception e){
			os = "unknown";
		}
		
		// The OS name is shortened before it goes to Util.cutString with 12, so "Windows Server
		// 2019" becomes "WinSvr2019".
		os = replace(os,"Windows","Win");
		os = replace(os,"Server","Svr");
		os = replace(os," ","");
		return Util.cutString(os,12);
	}
	
	public static String pwdEncryption(){
		String encryption = "";
		try {
			// Gives "E" when agent encryption is configured, and "P" otherwise or if reading the
			// setting throws.
			encryption = ConfigInfo.IS_AGENT_USE_ENCRYPTION ? "E" : "P" ;
		}catch(Exception  e){			
			encryption = "P";
		}
		return encryption;
	}
	
	public static String bindEncryption(int sms_secure_auth, int mms_secure_auth){
		String encryption = "";
		try {
			// Each argument adds one letter, with zero giving "P" and anything else "E", so (0,1)
			// gives "PE".
			encryption = (sms_secure_auth==0) ? "P" : "E" ;
			encryption += (mms_secure_auth==0) ? "P" : "E" ;			
		}catch(Exception  e){			
			encryption += "P";
		}
		return encryption;
	}
	
	public static String version(String db_type,int sms_secure_auth, int mms_secure_auth){
		// version("mysql",0,0) gives "ua-2.2.7;<os>;mysql;<P or E>;PP".
		return   name()+"-"+version()+";"+os()
		+";"+Util.cutString(db_type,9)+";"+pwdEncryption()+";"+bindEncryption(sms_secure_auth,mms_secure_auth);
	}
	
	public static void main(String[] args) {
    	Util.llog(version("mysql",0,0));
	}

}
