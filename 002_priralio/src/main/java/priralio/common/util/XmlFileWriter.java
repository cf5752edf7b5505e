/*
 * Builds, edits and writes JDOM XML documents for configuration and session files. setAttribute
 * parses a file, replaces element text two levels below the root and writes the result back in
 * place. The createElement overloads turn Hashtables into one element, with attributes and child
 * elements in sorted key order. createSessionsElement and makeSessionElement do the same for
 * SessionBean entries and add an alarm block. createXML makes a given element the root of a new
 * document and serializes it; main loads configuration and logging and then writes two sample
 * files this way.
 */
package priralio.common.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import priralio.common.conf.ConfigInfo;
import priralio.common.resource.ResourceManager;
import priralio.main.XMain;

import org.apache.commons.collections.EnumerationUtils;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import yoyozo.config.xml.Config;
import yoyozo.logx.LogPool;
import yoyozo.util.Util;

public class XmlFileWriter {
	
	/**
	 * Sets element text, not an attribute: for each direct child of the root, the first grandchild
	 * named nodeName gets value_to_change, and matches deeper down are untouched. Example:
	 * <r><a><x>1</x></a></r> with nodeName x becomes <r><a><x>v</x></a></r>. Parse and I/O
	 * failures propagate to the caller.
	 */
	@SuppressWarnings("rawtypes")
	public static void setAttribute(String file_path, String nodeName, String value_to_change) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        
        Document doc = builder.build(new FileInputStream(file_path));
        Element root = doc.getRootElement();
        List<Element> lists = root.getChildren();
        for (int i = 0; i < lists.size(); i++) {
            Element element = (Element) lists.get(i);
            Element node = element.getChild(nodeName);
            if(node!=null){
            node.setText(value_to_change);
		   } 
        }
        
        XMLOutputter outputter = new XMLOutputter();
        Format format = Format.getPrettyFormat();
        format.setEncoding("euc-kr"); //인코딩방식이다. euc-kr 도 있고 utf8 도 있다. 
        outputter.setFormat(format); 
        // The file is opened for writing, and so truncated, only after it has been fully parsed
        // into doc.
        try (FileOutputStream output = new FileOutputStream(file_path)) {
            outputter.output(doc, output); // XMLOutputter로 Document 를 전달하면 파일기록이 실제 이루어진다. 
        }
	}
	
	/**
	 * Returns 1 on success and -1 when writing or closing throws IOException. The element becomes
	 * the document root, so JDOM rejects it if it already has a parent, and that runtime exception
	 * is not caught here.
	 */
	public static int createXML(String file_path, Element element)
	{
		FileOutputStream out = null;
		try 
			{
			Document main_document = new Document();
			main_document.setRootElement(element);
			
	        out = new FileOutputStream(file_path);
	        // format the XML output
	         XMLOutputter serializer = new XMLOutputter();
			 // The changed format only takes effect through setFormat below: tab indent, CRLF line
			 // ends, an euc-kr declaration and text trimmed of surrounding whitespace.
			 Format f = serializer.getFormat();
			 f.setEncoding("euc-kr");
			 f.setIndent("\t");
			 f.setLineSeparator( "\r\n");
			 f.setTextMode(Format.TextMode.TRIM);
			 serializer.setFormat(f);
		
	         serializer.output(main_document, out);

	         out.flush();

	         // The return value is ignored, so the result of createXML depends only on the write
	         // and close.
	         printXML(main_document);
	       
		} 
		catch (IOException e) 
		{
	       System.err.println(e);
	       return -1;
	 
		} 
		finally {
			// A failed close also returns -1, even when the write itself succeeded.
			try {
				if(out!=null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}

		return 1;
		
	}
	
	/**
	 * Returns 0 when the document has no root element and 1 otherwise.
	 */
	public static int printXML(Document document)
	{
		if(!document.hasRootElement())
		{
			return 0;
		}
		
        // format the XML output
        new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
		return 1;
	}
	
	/**
	 * Parses the file and delegates; a missing file, a parse error or an I/O error prints a stack
	 * trace and returns -1.
	 */
	public static int printXML(String file_path)
	{
		 try {
	 
				SAXBuilder sb = new SAXBuilder();
				Document doc = sb.build(new FileInputStream(file_path));
			
				return printXML(doc);
		 
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return -1;
				
			} catch (JDOMException e) {
				e.printStackTrace();
				return -1;
				
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
				
			}
	}
	
	/**
	 * Gives the category element a name attribute, then adds htProperty entries as attributes. For
	 * each htNode key it adds the htComment comment for that key and then a child holding the
	 * value, all in sorted key order. An empty value drops the child but keeps its comment;
	 * example: htNode {B:"2", A:""}, htComment {A:"c"} gives <!--c--> then <B>2</B>. A "name" key
	 * in htProperty replaces the name attribute set first.
	 */
	@SuppressWarnings("unused")
	public static Element createElement(String category, String name, Hashtable<String, String> htNode, Hashtable<String, String> htProperty, Hashtable<String, String> htComment)
	{
        Element element_category = new Element(category);  
		element_category.setAttribute("name", name);
		
		// Hashtable iteration order is unspecified, so keys are sorted to make the output order
		// repeatable.
		if(htProperty!=null && htProperty.size()>0)
		{
			List<String> keyList = Sort(htProperty.keys());
			
			for(int i=0; i<keyList.size(); i++)
			{
				String key = keyList.get(i);
				String value = htProperty.get(key);
				element_category.setAttribute(key, value);
			}
		}
		if(htNode!=null && htNode.size()>0)
		{
			List<String> keyList = Sort(htNode.keys());
			
			for(int i=0; i<keyList.size(); i++)
			{
				String key = keyList.get(i);
				String value = htNode.get(key);
				
				if(htComment!=null)
				{
					String comment = htComment.get(key);	
					
					if(comment!=null && comment.length()>0)
					{
						element_category.addContent(new Comment(comment));						
					}
				}
				
				if(value!=null && !value.equals(""))
				{
					Element new_element = new Element(key);
					new_element.setText(value);
					
					element_category.addContent(new_element);
				}
			}
			
			return element_category;
		}
		else
		{
			return element_category;
		}
	}	

	/**
	 * Same as the overload above without the name attribute. Because a Hashtable cannot hold null
	 * values, every htNode key yields a child, and an empty string gives an empty element.
	 */
	@SuppressWarnings("unused")
	public static Element createElement(String category, Hashtable<String, String> htNode, Hashtable<String, String> htProperty, Hashtable<String, String> htComment)
	{
        Element element_category = new Element(category);  
		
		if(htProperty!=null && htProperty.size()>0)
		{
			List<String> keyList = Sort(htProperty.keys());
			
			for(int i=0; i<keyList.size(); i++)
			{
				String key = keyList.get(i);
				String value = htProperty.get(key);
				element_category.setAttribute(key, value);
			}
		}
		if(htNode!=null && htNode.size()>0)
		{
			List<String> keyList = Sort(htNode.keys());
			
			for(int i=0; i<keyList.size(); i++)
			{
				String key = keyList.get(i);
				String value = htNode.get(key);
				
				if(htComment!=null)
				{
					String comment = htComment.get(key);	
					
					if(comment!=null && comment.length()>0)
					{
						element_category.addContent(new Comment(comment));						
					}
				}
				
				if(value!=null)
				{
					Element new_element = new Element(key);
					new_element.setText(value);
					
					element_category.addContent(new_element);
				}
			}
			
			return element_category;
		}
		else
		{
			return element_category;
		}
	}	
	
	/**
	 * Text is set only when non-empty, so null or "" leaves an element with no content.
	 */
	private static Element createElement(String name, String text, Hashtable<String, String> ht_attribute)
	{
        Element element = new Element(name);  
        
        if(text!=null && text.length()>0)
        {
        	element.setText(text);
        }
        
        if(ht_attribute!=null && ht_attribute.size()>0)
        {
    		List<String> keyList = Sort(ht_attribute.keys());
    		
    		for(int i=0; i<keyList.size(); i++)
    		{
    			String key = keyList.get(i);
    			String value = ht_attribute.get(key);
    			element.setAttribute(key, value);
    		}
    		
    		return element;
        }
        else
        {
        	return element;
        }
	}	

	/**
	 * Adds one session element per entry in sorted key order. The alarm block is then built from
	 * the emergency settings of the last session in that order only. A null or empty table gives a
	 * bare <sessions/>, and an empty tel list on that last session gives no alarm element.
	 */
	@SuppressWarnings("unused")
	public static Element createSessionsElement(Hashtable<String, SessionBean> htSession)
	{
        Element element_sessions = new Element("sessions");  
        
		if(htSession!=null && htSession.size()>0)
		{
			List<String> keyList = Sort(htSession.keys());
			
			// With a non-empty table the loop always replaces this object, so the alarm block
			// never reads it.
			SessionBean session = new SessionBean();
			
			for(int i=0; i<keyList.size(); i++)
			{
				String key = keyList.get(i);
				session = (SessionBean)htSession.get(key);
				
				Element element_session = makeSessionElement(session);
				
				element_sessions.addContent(element_session);
			}
		
			Element alarm = new Element("alarm");
			
			if(session.getEmergencyTel().size()>0)
			{
				ArrayList<String> tel_list = session.getEmergencyTel();
				
				for(int i=0; i<tel_list.size(); i++)
				{
					Element tel = createElement("tel", tel_list.get(i), null);
					alarm.addContent(tel);
				}
				
			    if(session.getEmergencyCallback()!=null && session.getEmergencyCallback().length()>0)
			    {
					Element callback = createElement("callback", session.getEmergencyCallback(), null);
					alarm.addContent(callback);
			    }
			    
			    if(session.getEmergencyMsg()!=null && session.getEmergencyMsg().length()>0)
			    {
					Element msg = createElement("msg", session.getEmergencyMsg(), null);
					alarm.addContent(msg);
			    }
				
				element_sessions.addContent(alarm);
				
				return element_sessions;
			}
			else
			{
				return element_sessions;
			}
		}
		else
		{
			return element_sessions;
		}
	}	
	
	/**
	 * Numbers become attribute text by concatenation with "". The password attribute takes
	 * getEPwd() when ConfigInfo.IS_AGENT_USE_ENCRYPTION is set and getNPwd() otherwise.
	 */
	private static Element makeSessionElement(SessionBean session)
	{
		Element element_session = new Element("session");  
		element_session.setAttribute("classId", session.getClassId());  
		element_session.setAttribute("table", session.getTableSeq()+"");  
		element_session.setAttribute("ip", session.getIp());  
		element_session.setAttribute("port",  session.getPort());  
		element_session.setAttribute("id",  session.getId());  
		if(ConfigInfo.IS_AGENT_USE_ENCRYPTION)
			element_session.setAttribute("password", session.getEPwd());
		else
			element_session.setAttribute("password", session.getNPwd());
		element_session.setAttribute("cps", session.getCps()+"");
		element_session.setAttribute("ratio", session.getSendRatio()+"");
		
		
		return element_session;
	}
	
    /**
     * Consumes the enumeration and sorts by String.compareTo, which is case-sensitive, so "Z"
     * sorts before "a". Example: USE, MO, AutoEncryption gives AutoEncryption, MO, USE.
     */
    private static List<String> Sort(Enumeration<String> keys) {
    	
    	Comparator<String> comparator = new Comparator<String>(){
    	       public int compare(String s1, String s2){
    	            return s1.compareTo(s2);
    	       }
    	};
    	
    	List<String> keyList = EnumerationUtils.toList(keys);
		Collections.sort(keyList, comparator);
    	
    	return keyList;
    }
	
    
	/**
	 * Needs -Dconfig and -Dprocess_id. Any setup step that fails ends the run without writing a
	 * file.
	 */
	public static void main(String[] args) 
	{
		
		final String config_file;
		final String process_id;
		
		config_file = System.getProperty("config");
		process_id = System.getProperty("process_id");
		
		if (config_file == null || process_id == null) 
		{
			Util.llog("Usage : java  -Dprocess_id=name -Dconfig=config_file "
							+ XMain.class.getName());
			return;
		}

		// The LogPool calls below read ConfigInfo.LOG_SET_* values, so they run only after
		// initialize, addConfig and reload all succeed.
		if (ConfigInfo.initialize(config_file, process_id) < 0) {
			return;
		}

		if (Config.addConfig(config_file) < 0) {
			return;
		}

		if (!ConfigInfo.reload()) {
			return;
		}

		LogPool.pathRoot(ConfigInfo.LOG_SET_PATH);
		LogPool.level(ConfigInfo.LOG_SET_LEVEL);
		LogPool.setMode(LogPool.MODE_SIMPLE);
		LogPool.sysPrefix("sys");
		LogPool.getSysLogger().levelRedirection(
				ConfigInfo.LOG_SET_REDIRECTION);

		// 공통로그를 생성한다.
		ConfigInfo.setLog(LogPool.getSysLogger());
		ConfigInfo.writeLog();
		
		Hashtable<String, String> ht_common_node = new Hashtable<String, String>();
		ht_common_node.put("USE_WATCHDOG" , "N");
		ht_common_node.put("USE_AUTO_SHUTDOWN" , "N");
		
		Hashtable<String, String> ht_node = new Hashtable<String, String>();
		ht_node.put("USE" , "Y");
		ht_node.put("MO" , "N");
		ht_node.put("AutoEncryption" , "N");
		ht_node.put("LOG_PERIOD" , "MONTH");
		ht_node.put("SEND_TABLE" , "SC_TRAN");
		ht_node.put("LOG_TABLE" , "SC_LOG");
		ht_node.put("MO_TABLE" , "MO_TRAN");
		ht_node.put("MO_MAP" , "MO_MAP");
		
		Hashtable<String, SessionBean> ht_sms_session = ResourceManager.getSession("sms");
		Hashtable<String, SessionBean> ht_mms_session = ResourceManager.getSession("mms");
		
		Element config_xfw = new Element("priralio"); //root
		// Both elements are built from the same ht_node, so their children come out in the same
		// sorted order: AutoEncryption, LOG_PERIOD, LOG_TABLE, MO, MO_MAP, MO_TABLE, SEND_TABLE,
		// USE.
		Element sms = createElement("sms", ht_node, null, null);  //sms
		Element mms = createElement("mms", ht_node, null, null);  //mms
		config_xfw.addContent(sms);
		config_xfw.addContent(mms);
		
		// The -1/1 result is ignored; a failed write is only printed to stderr.
		createXML("C:/test.xml", config_xfw);
		
		Element session_xfw = new Element("session"); //root
		Element sms_session = createSessionsElement(ht_sms_session);  //sms
		Element mms_session = createSessionsElement(ht_mms_session);  //mms
		session_xfw.addContent(sms_session);
		session_xfw.addContent(mms_session);
		
		createXML("C:/session.xml", session_xfw);
	}
}
