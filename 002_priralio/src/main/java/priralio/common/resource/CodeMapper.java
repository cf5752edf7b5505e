/*
 * Builds one code-to-text table per code map file found in a base directory and uses them to
 * translate codes. The constructor calls load once, and any exception from it is only printed, so
 * the object may hold no maps. load adds each file's table to mHtList and records in mHt the name
 * segment between the first "_" and the first "." against the loop index i. convert finds that
 * segment's table, then looks up the code.
 */
package priralio.common.resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;

import priralio.common.log.AgentLog;

import yoyozo.logx.LogPool;
import yoyozo.template.InnerMsg;
import yoyozo.util.Filex;
import yoyozo.util.Util;

/**
 * CodeMapper
 *
 */
public class CodeMapper extends InnerMsg{

	/**
	 * Keys are the file name segments; values are the i recorded by load, which convert uses as
	 * positions in mHtList.
	 */
	Hashtable<String, Integer> mHt = new Hashtable<String, Integer>();
	ArrayList<Hashtable<String, String>> mHtList = new ArrayList<Hashtable<String, String>>();
	String mBaseDir = "";
	AgentLog mLogSys = new AgentLog(LogPool.getSysLogger()); // no-warning
	
	public CodeMapper(String basedir) {
		this.mBaseDir = basedir;
		
		try {
			this.load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * load된 codemap 이 있는지 반환
	 * */
	public boolean isAvailable() {
		// True once at least one map file has been loaded.
		if(mHt.size() < 1) return false;
		else return true;
	}
		
	boolean load() throws Exception{
	    	
		ArrayList<String> list = Filex.getFileList(mBaseDir,"codemap");
		
		if(list == null || list.size() == 0) {
			mLogSys.warn("can't search code map file. directory=[%s]", mBaseDir);
			return false;
		}
		
		for(int i = 0;i < list.size(); i++)
		{
			String file      = list.get(i);
			String full_path = new StringBuilder(String.valueOf(mBaseDir)).append("/").append(file).toString();
			
			if(! Filex.isFile(full_path)) {
				mLogSys.warn("can't open code map file. file=[%s]", full_path);
				// Loading stops at the first listed name that is not a regular file; maps loaded
				// before it stay in place.
				return false;
			}
			
			// get telco information from file name
			String telco_info = file.substring(file.indexOf("_") + 1, file.indexOf("."));
			// For a file named "codemap_LGU.txt" the segment is "LGU".
			if(telco_info != null && telco_info.length() != 0) {
				
				String line = "";
				String[] items = null;
				
				BufferedReader br = new BufferedReader(new FileReader(new File(full_path)));
				Hashtable<String, String> ht_codemap = new Hashtable<String, String>() ;	
				try {
					while(true) {
						line = br.readLine();
						
						if(line == null)
							break;
						
						// # 기호 제거를 위해 
						if(line.indexOf("#") >= 0) {
							// Everything up to and including the first "#" is dropped.
							line = line.substring(line.indexOf("#") + 1);
						}
								
						// 아래 로직 때문에 각 코드 item 앞에 space 가 있어도 됨
						// 예 : | # 예비 또는 올바르지 않는 소스주소 |
						
						line = line.trim();
						
						items = Util.explode(line, "|");
						
						for(int j = 0; j < items.length; j++) {
							items[j] = items[j].trim();
						}
						
						// Lines with fewer than two fields are ignored, and a repeated first field
						// overwrites the earlier value.
						if(items.length >= 2) {
							ht_codemap.put(items[0], items[1]);
						}				
					}
				} finally {
					br.close();
				}
				mHtList.add(ht_codemap);
				mHt.put(telco_info, i);
				
				mLogSys.info("load codemap is completed. cnt=[%s]", mHt.size());			
			}
		}
		
		return true;
	}
	
	public String convert(String class_id, String code)
	{
		// A null code returns "NUL" without any lookup.
		if(code == null) 
			return "NUL";
				
		Integer index = mHt.get(class_id);
		if(index == null)
			return code;
		
		String r = mHtList.get(index).get(code);
		
		if(r == null) {
			// An unknown code falls back to the table's "default" entry, then to the code itself;
			// "9999" with neither returns "9999".
			r = mHtList.get(index).get("default");
			
			if(r == null) 
				return code;
			else
				return r;
		} else {
			return r;
		}
	}
	
	
	public static void main(String[] args)
	{
		CodeMapper cm = new CodeMapper("C:/Documents and Settings/user01/workspace2/priralio-uagent2-trunk/conf/sms");

		Util.llog(cm.convert("LGU", "9999"));
	}
	
}
