/*
 * Maps message-type and carrier-type codes to other values using two tables read from one
 * convert.xml, each with an optional "default" entry. Until load succeeds both tables are empty
 * and every non-null input comes back unchanged.
 */
package priralio.common.resource;

import java.io.File;
import java.util.Hashtable;

import priralio.common.log.AgentLog;
import priralio.common.util.XmlFileReader;

import yoyozo.logx.LogPool;
import yoyozo.template.InnerMsg;

public class SchemaConverter extends InnerMsg
{
	Hashtable<String, String> mMsgType = new Hashtable<String, String>();
	Hashtable<String, String> mTelcoType = new Hashtable<String, String>();

	public AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());
	public String   mCurrentType = "S_INIT";

	public int load(String xml_file, String moduleType)
	{
		try
		{
			File thisXmlFile = new File(xml_file);
			// An unreadable file returns -1 without setting an error message, unlike the exception
			// path below.
			if( !thisXmlFile.canRead() )
				return -1;

			this.mMsgType = XmlFileReader.getHashTableFromFile(xml_file, XmlFileReader.TYPE.SCHEMA_CONVERT_MSG);
			this.mTelcoType = XmlFileReader.getHashTableFromFile(xml_file, XmlFileReader.TYPE.SCHEMA_CONVERT_TELCO);

		} catch (Exception e)
		{
			this.setErrMsg(e.getMessage());
			return -1;
		}

		return 0;
	}
	/**
	 * Null becomes "NUL"; a mapped type returns its value; an unmapped one returns the "default"
	 * entry if the file defines it, otherwise the input itself. convertTelcoType follows the same
	 * steps on its own table.
	 */
	public String convertMsgType(String type)
	{
		if( type == null )
		{
			return "NUL";
		}
		String r = this.mMsgType.get(type);
		if( r == null )
		{
			r = this.mMsgType.get("default");
			if( r == null )
			{
				return type;
			}
			return r;
		} else
		{
			return r;
		}
	}
	public String convertTelcoType(String type)
	{
		if( type == null )
		{
			return "NUL";
		}
		String r = this.mTelcoType.get(type);
		if( r == null )
		{
			r = this.mTelcoType.get("default");
			if( r == null )
			{
				return type;
			}
			return r;
		} else
		{
			return r;
		}
	}
	public static void main(String[] args)
	{
		SchemaConverter sc = new SchemaConverter();
		sc.load("C:/eclipse/Workspace/priralio-uagent2/conf/sms/convert.xml", "sms");

	}
}
