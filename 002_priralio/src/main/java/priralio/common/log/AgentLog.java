/*
 * Wraps a logx Log so each call goes to a per-module or system logger, and on error also hands a
 * fully formatted copy of the message to the shared ErrorHistoryCollector when agent info is
 * enabled. The Log is either passed in or looked up by module name through setLogger. The
 * no-argument constructor leaves it null, so setLogger must run before any logging call. For the
 * collector copy, merge substitutes arguments itself when every '%' is followed by 's', and falls
 * back to String.format otherwise. The level masks are only stored for callers to get and set.
 */
package priralio.common.log;

import priralio.agentinfo.module.ErrorHistoryCollector;
import priralio.common.conf.ConfigInfo;

import yoyozo.logx.Log;
import yoyozo.logx.LogPool;

public class AgentLog {
	ErrorHistoryCollector aeCollector = ErrorHistoryCollector.getInstance();
	public String mModuleName = null;

	/**
	 * Each level is a distinct bit so levels can be OR-ed into a mask.
	 */
	public static final int L_INFO = 1;
	public static final int L_WARNING = 2;
	public static final int L_ERROR = 4;
	public static final int L_DEBUG = 8;
	public static final int L_CONSOLE = 16;

	/**
	 * Default mask is 4|1|2 = 7: error, info and warning, without debug or console.
	 */
	int logLevel = L_ERROR | L_INFO | L_WARNING;
	int logLevelOfRedirect = L_ERROR | L_INFO | L_WARNING;

	protected Log mLogType = null;
	public AgentLog() {};
	
	public AgentLog(Log log) {
		mLogType = log;
		mLogType.setHintDepth(5);
	}
	
	public AgentLog(Log log,String module_name) {
		mLogType = log;
		mLogType.setHintDepth(5);
		mModuleName = module_name;
	}
	
	/**
	 * Only changes the name used for error collection; the Log itself is left as it is.
	 */
	public void setSysLogger(String module_name) {
		mModuleName = module_name;
	}
	
	public void setLogger(String module_name) {
		mLogType = LogPool.getLogger(module_name);
		mLogType.setHintDepth(5);
		mModuleName = module_name;
	}
	
	/**
	 * The merged text goes only to the collector. The Log receives the raw format and arguments
	 * and does its own formatting.
	 */
	public void error(String fmt,Object ...args) {
		String errMsg  = merge(new StringBuilder(fmt), args).toString();
		if(ConfigInfo.IS_AGENT_USE_AGENTINFO ){
			// Errors from sms, mms and ai are filed under that name; any other module, including a
			// null name, is filed under an empty string.
			if("sms".equals(mModuleName) || "mms".equals(mModuleName) || "ai".equals(mModuleName)){
				aeCollector.collectError(mModuleName, errMsg);
			}else {
				aeCollector.collectError("", errMsg);
			}
		}
		
		mLogType.error(fmt,args);
	}

	public void info(String fmt,Object ...args) {
		mLogType.info(fmt,args);
	}
	
	public void warn(String fmt,Object ...args) {
		mLogType.warn(fmt, args);
	}
	
	public void debug(String fmt,Object ...args) {
		mLogType.debug(fmt, args);
	}

	/**
	 * Returns true when every '%' is followed by 's'. A '%' as the last character makes charAt
	 * throw, which is caught and yields false, so the text goes to String.format.
	 */
	boolean isSimpleFormat(StringBuilder fmt) {
		int len = fmt.length();

		boolean result = true;
		try {
			for(int i=0;i<len;i++){
				char c = fmt.charAt(i);
				if(c == '%') {
					if(fmt.charAt(i + 1) != 's') {
						result = false;
					}
				}
			}
		}
		catch (Exception e) {
			result = false;
		}

		return result;
	}

	StringBuilder mergeSlow(StringBuilder fmt,Object ...args) {
		return new StringBuilder(String.format(fmt.toString(), args));
	}

	/**
	 * Replaces each '%s' left to right with the next argument's toString, or "null". Surplus
	 * arguments are dropped and surplus '%s' stay literal. For example, "a=[%s] b=[%s]" with ("x")
	 * finds '%s' at 3, appends "a=[x" and moves to 5, then stops for lack of arguments and appends
	 * "] b=[%s]".
	 */
	StringBuilder mergeFast(StringBuilder fmt,Object ...args) {
		StringBuilder sb = new StringBuilder();

		// A null array means no arguments, so the format is returned unchanged.
		if(args == null) {
			return sb.append(fmt);
		}

		int length = fmt.length();
		int pos = 0;
		int from_pos = 0;


		int arg_idx = 0;
		String v;

		while(true) {

			pos = fmt.indexOf("%s",from_pos);
			if(pos < 0) {
				break;
			}

			if(arg_idx >= args.length) {
				break;
			}

			if(args[arg_idx] != null) {
				v = args[arg_idx].toString();
			}
			else {
				v = "null";
			}

			arg_idx++;

			sb.append(fmt.substring(from_pos,pos));
			sb.append(v);
		
			from_pos = pos+2;
		}
			
		sb.append(fmt.substring(from_pos,length));

		return sb;
	}

	StringBuilder merge(StringBuilder fmt,Object ...args) {
		if(isSimpleFormat(fmt)) {
			return mergeFast(fmt,args);
		}

		return mergeSlow(fmt,args);
	}
	
	public int getOptions() {
		return logLevel;
	}
	
	public void setOption(int level) {
		logLevel = level;
	}
	
	public int getOptionsRedirect(){
		return logLevelOfRedirect;
	}
	
	public void setOptionRedirect(int level){
		logLevelOfRedirect = level;
	}
	
	/**
	 * Sample run that logs an error through the system logger.
	 */
	public static void main(String[] args) {

		AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());
		
		mLogSys.error("[CM-1003]can't [%s]. err=[%s]", "select_data_to_send",  "장애요");
	}
}
