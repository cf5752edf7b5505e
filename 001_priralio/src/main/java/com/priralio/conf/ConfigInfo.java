/*
 * Loads the encryption library's settings from a config file read through the YConf base class and
 * keeps them in static fields. Call setFile or setHomeDir first, then reload. setFile registers
 * the path with YConf and works out HOME_DIR from where the file sits. reload re-reads the file,
 * fills the cipher type, session key and algorithm fields, and logs them with the key masked. main
 * runs the same steps from command-line arguments.
 */
package com.priralio.conf;

import java.io.File;

import yoyozo.config.YConf;
import yoyozo.util.Filex;
import yoyozo.util.Util;

/******************************************************************************
 * <pre>
 * @프로그램 개요 : 암호화 라이브러리 환경설정 파일을 읽어들인다.
 * </pre>
 ******************************************************************************/
public class ConfigInfo extends YConf 
{
	/**
	 * Path given to setFile, kept for log messages.
	 */
	static String mConfigFile = "";
	
	public final static int CIPHER_AES128 = 1;
	public final static int CIPHER_AES256 = 2;
	
	public static String APP_INFO            = "";
	public static String HOME_DIR            = "";
	public static int CIPHER_TYPE            = CIPHER_AES128;
	public static String SESSION_KEY;
	public static String SESSION_KEY_ENCRYPT_ALG = "AES/CBC/PKCS5Padding";
	
	
	public static void setHomeDir(String home_dir) 
	{
		HOME_DIR = home_dir;
	}
	
	public static void setFile(String config_file)
	{
		mConfigFile = config_file;
		YConf.setFile(mConfigFile);
		// A missing file is still registered with YConf, but HOME_DIR is left unchanged and the
		// parser options are not set.
		if(!Filex.isFile(config_file)) {
			Util.llog("[{}] isn't file.", config_file);
			return;
		}
		YConf.exceptionLevel(6);
		YConf.parseDoubleSharp(false);
		
		// 설정 파일이 conf 디렉토리에 있으면 그 상위 디렉토리를 HOME 으로 사용한다.
		HOME_DIR = new File(getFile()).getParent();
		// Backslashes become slashes so one lastIndexOf works for both separators, e.g.
		// "C:\app\conf" becomes "C:/app/conf" and then "C:/app".
		HOME_DIR = HOME_DIR.replaceAll("\\\\", "/");
		if (HOME_DIR.endsWith("conf")) {
			int idx = HOME_DIR.lastIndexOf("/");
			HOME_DIR = idx >= 0 ? HOME_DIR.substring(0, idx) : ".";
		}
	}
	
	public static boolean reload()
	{
		// The file is re-read only when YConf reports one, but the fields are loaded and logged
		// either way.
		if(getFile() != null) {
			if(!YConf.reload()) {
				Util.llog("can't load configuration. file=[{}]", mConfigFile);
				return false;
			}
		}
		loadInformation();
		Util.llog("config file load complete");
		
		return true;
	}
	
	private static boolean getStringToBoolean(String key, String compare, boolean default_value) {
		String value = YConf.get(key);
		boolean bRet = false;
		
		// A missing or empty value returns the default; otherwise the result is a case-insensitive
		// match against compare.
		if(value == null || value.length() <= 0) {
			return default_value;
		}
		
		if(compare.equalsIgnoreCase(value)) {
			bRet = true;
		}
		
		return bRet;
	}
	
	private static boolean getStringToBoolean(String group_id, String key, String compare, boolean default_value) {
		return compare.equalsIgnoreCase(get(group_id, key));
	}
	
	public static String get(String key, String default_value) {
		String value = YConf.get(key);
		if(value == null || value.length() <= 0) return default_value;
		return YConf.get(key);
	}
	
	private static String get(String group_id, String key, String default_value) {
		String value = YConf.get(group_id, key);
		if(value == null || value.length() <= 0) return default_value;
		return YConf.get(group_id, key);
	}
	
	private static int getInt(String key, int default_value) {
		// Zero or negative values count as unset, so CipherType=0 keeps the default.
		if(YConf.getInt(key) <= 0) return default_value;
		return YConf.getInt(key);
	}
	
	private static int getInt(String group_id, String key, int default_value) {
		if(YConf.getInt(group_id, key) <= 0) return default_value;
		return YConf.getInt(group_id, key);
	}
	
	private static void loadInformation() 
	{
		if(getFile() != null) {
			setConfig();
		}
		else {
			Util.llog("[CC-3002]don't read file {}", mConfigFile);
		}
		
		writeLog();
	}
	
	private static void setConfig() 
	{
		// Each default is the field's current value, so a key left out of the file keeps the value
		// from the last load.
		CIPHER_TYPE            =  getInt    ("CipherType",         CIPHER_TYPE);
		// The key is cut to CIPHER_TYPE*16 characters: 16 for type 1, 32 for type 2.
		SESSION_KEY            =  get("SessionKey",         SESSION_KEY).substring(0, CIPHER_TYPE*16);
		SESSION_KEY_ENCRYPT_ALG=  get("SessionKeyEncryptAlg", SESSION_KEY_ENCRYPT_ALG);
	}
	
	private static void writeLog() {
		Util.llog("===================== LGU+ Security Configration Information ===========================\r\n");
		Util.llog("===================== [Program Setting Information] =====================");
		Util.llog("APP_INFO=[{}], HOME_DIR=[{}]", APP_INFO, HOME_DIR);
		// The session key itself is never logged.
		Util.llog("SESSION_KEY=[{}], SESSION_KEY_ENCRYPT_ALG=[{}]", "********", SESSION_KEY_ENCRYPT_ALG);
		
	}
	
	
	public static void main(String args[]) {
		try {
			String config_file  = (String)Util.parseArguments(args).get("config");
			String home_dir     = (String)Util.parseArguments(args).get("home");
			String process_id   = (String)Util.parseArguments(args).get("process_id");
			
			// process_id is required, together with at least one of config or home; when both are
			// given, home is used and the file is not set.
			if( (config_file == null && home_dir == null) || process_id == null) {
				Util.llog("Usage : java "+ConfigInfo.class.getName()+" -config:config_file or -home:home_dir -process_id:pname");
				return;
			}
			
			if (home_dir != null) {
				ConfigInfo.setHomeDir(home_dir);
			}
			else {
				ConfigInfo.setFile(config_file);
			}	
			// A failed load ends the process with exit status 0.
			if(ConfigInfo.reload() == false) {
				Util.llog("classpath must have client's configuration directory");
				System.exit(0);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
