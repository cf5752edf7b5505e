/*
 * Holds the packet field names that the KskyB classes pass to getString, such as KEY and RECEIVER.
 * Each constant is a space-padded literal trimmed once at class load, so the value has no trailing
 * spaces. The Java names and the values can differ: PWD holds "PASSWORD", VER holds "VERSION" and
 * RTYPE holds "REPORT". Lookups must use these values, not the constant names.
 */
package priralio.common.api.kskyb;

public class KskyBMMSField {
	public final static String KEY			=   "KEY                ".trim();
	public final static String ID			= 	"ID                 ".trim();
	public final static String PWD 			= 	"PASSWORD           ".trim();
	public final static String VER 			=   "VERSION            ".trim();
	public final static String RTYPE		=	"REPORT             ".trim();
	public final static String EXTEND		= 	"EXTEND             ".trim();
	public final static String SUBJECT		=   "SUBJECT            ".trim();
	public final static String RECEIVER		=	"RECEIVER           ".trim();
	public final static String SENDER		=	"SENDER             ".trim();
	public final static String CONTENTCNT	=   "CONTENTCNT         ".trim();
	public final static String PSKTYN		=   "PSKTYN             ".trim();
	public final static String PKTFYN		=   "PKTFYN             ".trim();
	public final static String PLGTYN		=   "PLGTYN             ".trim();
	public final static String TEXTCNT		=   "TEXTCNT            ".trim();
	public final static String IMGCNT		=   "IMGCNT             ".trim();
	public final static String AUTCNT		=   "AUTCNT             ".trim();
	public final static String MPCNT		=   "MPCNT              ".trim();
	
	public final static String BCASTYN		=   "BCASTYN            ".trim();
	public final static String BCASTDATA	=   "BCASTDATA          ".trim();
	
	public final static String MDATA		=   "MDATA              ".trim();
	
	public final static String CODE			=	"CODE               ".trim();
	public final static String DESC			= 	"DESC               ".trim();
	public final static String TIME			=	"TIME               ".trim();
	public final static String NET			=	"NET                ".trim();
}
