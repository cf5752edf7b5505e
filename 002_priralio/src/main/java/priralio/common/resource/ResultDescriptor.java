/*
 * Holds result-code descriptions keyed as "type-code", loaded from a module's result.xml or, when
 * that file can't be read, from a copy bundled on the classpath for sms or mms. load fills the
 * table and returns 0, or returns -1 with an error message set; getDescription looks entries up
 * and falls back to "unregistered".
 */
package priralio.common.resource;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import priralio.common.util.XmlFileReader;

import yoyozo.template.InnerMsg;

public class ResultDescriptor extends InnerMsg
{
	Hashtable<String, String> mHt = new Hashtable<String, String>();
	
	String mBaseDir = "";


	public int load(String xml_file) 
	{
		try 
		{ 
			
			File thisXmlFile = new File(xml_file);
			String thisSmsXmlRepository = "/priralio/repository/sms/result.xml";
			String thisMmsXmlRepository = "/priralio/repository/mms/result.xml";
			// Both bundled streams are opened up front, whichever branch then runs.
			InputStream smsIs = this.getClass().getResourceAsStream(thisSmsXmlRepository);
			InputStream mmsIs = this.getClass().getResourceAsStream(thisMmsXmlRepository);
			
			if( thisXmlFile.canRead() ) 
			{
	            mHt = XmlFileReader.getHashTableFromFile(xml_file, XmlFileReader.TYPE.RESULT_DESCRIPT);
			} 
			else 
			{
				// Any path containing "sms" anywhere picks the sms copy; every other path falls
				// back to the mms copy.
				if( xml_file.indexOf("sms") >= 0 )
				{
					if( smsIs != null )
					{
			            mHt = XmlFileReader.getHashTableFromInputStream(smsIs, XmlFileReader.TYPE.RESULT_DESCRIPT);
					}
		    		else
		    		{
		                setErrMsg("can't read " + "sms" + " " + "result.xml");
		                return -1;
		    		}
				}
				else 
				{
					if( mmsIs != null )
					{
			            mHt = XmlFileReader.getHashTableFromInputStream(mmsIs, XmlFileReader.TYPE.RESULT_DESCRIPT);
					}
		    		else
		    		{
		                setErrMsg("can't read " + "mms" + " " + "result.xml");
		                return -1;
		    		}
				}
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace();
			setErrMsg(e.getMessage());
			return -1;
		} 
		return 0; 
	}
	
	public String getDescription(String type, String code) 
	{
		// Type "1" and code "500" look up "1-500"; the int overloads build the same strings, so
		// (1, 500) finds the same entry.
		String description=mHt.get(type + "-" + code);
		if( description == null )
			description = "unregistered";
		
		return description;
	}

	public String getDescription(int type, int code) 
	{
		return getDescription("" + type, "" + code);
	}

	public String getDescription(int type, String code) 
	{
		return getDescription("" + type, "" + code);
	}

	public String getDescription(String type, int code)
	{
		return getDescription("" + type, "" + code); 
	}
	public static void main(String[] args) 
	{
		ResultDescriptor cm = new ResultDescriptor();
		// Bare names like "mms" can't be read as files unless they exist in the working directory,
		// so they exercise the bundled fallback.
		cm.load("mms");
		cm.load("sms");
		cm.load("C:/Documents and Settings/devuser/workspace2/priralio-uagent2-2.1.5/conf/mms/result-utf8.xml");
		
	}
}
