/*
 * Loads settings from XML files parsed with JDOM into Hashtables. Two readers build SessionBean
 * maps for one service: one works from per-code entries, the other from attributes of session
 * elements, and both decrypt passwords when ConfigInfo.IS_AGENT_USE_ENCRYPTION is set. The
 * string-map entry points parse a file or stream with external entities off. They then dispatch on
 * TYPE to a private builder for SQL statements, result descriptions, reconnection times, schema
 * conversion or extension classes. The parsing readers and getExtendClass catch exceptions and
 * return null instead, so callers must check for null rather than catch.
 */
package priralio.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;

import priralio.common.conf.ConfigInfo;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import yoyozo.util.Util;

public class XmlFileReader {
	
	/**
	 * Position of the type element, among root children named type, that holds the message-type
	 * conversions; TELCO_TYPE is the position of the carrier-code one.
	 */
	private static final int MSG_TYPE = 0;
	private static final int TELCO_TYPE = 1;

	/**
	 * Returns the text of the first child named name, or an empty string when the parent or that
	 * child is absent, so callers never get null from here.
	 */
	public static String getElementText(Element parent_element, String name) {
		if (parent_element != null) {
			Element element = parent_element.getChild(name);
			if (element != null) {
				String str = element.getText();
				return str;
			}
		}
		return "";
	}

	/**
	 * Same empty-string fallback as getElementText, but for an attribute of parent_element itself.
	 */
	public static String getAttributeValue(Element parent_element, String attribute_name) {
		if (parent_element != null) {
			Attribute attribute = parent_element.getAttribute(attribute_name);
			if (attribute != null) {
				String value = attribute.getValue();
				return value;
			}
		}
		return "";
	}
	
	/** session을 위해서 session xml로 부터 읽는다 */
	public static Hashtable<String, SessionBean> getSessionForSessionXml(String file, String module_name) {

		// Builds one SessionBean per type element under the service whose upper-cased name equals
		// module_name, so module_name must already be upper case. Each code child sets one field
		// chosen by its id attribute, and an id seen twice leaves the later value. Any exception,
		// including toUpperCase on a service without a name attribute, makes the whole result
		// null.
		try {
			SAXBuilder builder = new SAXBuilder();
			// 외부 엔티티를 처리하지 않는다
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new FileInputStream(file));
			Hashtable<String, SessionBean> ht_session = new Hashtable<String, SessionBean>();
			Element root = doc.getRootElement();
			List<Element> list = root.getChildren("service");
			if (list == null)
				return null;

			
			for (int i = 0; i < list.size(); i++) {
				String service = list.get(i).getAttributeValue("name").toUpperCase();

				if (module_name.equals(service)) {
					List<Element> list_type = list.get(i).getChildren("type");

					for (int j = 0; j < list_type.size(); j++) {
						String name = list_type.get(j).getAttributeValue("name");

						SessionBean session = new SessionBean();
						
						session.setClassId(name);

						List<Element> list_code = list_type.get(j).getChildren("code");

						for (int x = 0; x < list_code.size(); x++) {
							Element code = list_code.get(x);

							String id = code.getAttributeValue("id");
							String desc = code.getAttributeValue("desc");

							// Ids are compared against fixed upper-case literals, so a code with
							// any other id, or a lower-case one, is ignored.
							if ("IP".equals(id))
								session.setIp(desc);
							if ("PORT".equals(id))
								session.setPort(desc);
							if ("ID".equals(id))
								session.setId(desc);
							
							if ("PWD".equals(id)) {
								AgentEncrypt agent_encrypt = new AgentEncrypt();
								
								if (ConfigInfo.IS_AGENT_USE_ENCRYPTION == true) {
									// 로그를 남기기 위한 base64인코딩된 문자열을 설정한다
									session.setEPwd(desc);
									// 실제 암호화 된 문자열을 복호화한다
									desc = agent_encrypt.getDecryptedString(desc);
								}
								
								// 이곳은 무조건 발송을 위해서 복호화된 패스워드를 넣는다
								session.setNPwd(desc);
								
								// 발송을 위한 목적이 아니므로 복호화된 패스워드를 암호화 한다. 이값은 로그, 잔여건수등을 위한 값이다.
								session.setEPwd(agent_encrypt.encrypt(desc));
							}

							if ("SEND_CPS".equals(id)) {
								// Util.atoi converts desc, so SEND_CPS and SEND_RATIO are stored
								// as ints rather than text.
								session.setCps(Util.atoi(desc));
							}
							if ("SEND_RATIO".equals(id)) {
								session.setSendRatio(Util.atoi(desc));
							}

							// Emergency numbers come from the tel attributes of nested user
							// elements, not from desc.
							if ("EMERGENCY_TEL".equals(id)) {
								List<Element> list_user = code.getChildren("user");
								for (int y = 0; y < list_user.size(); y++) {
									Element user = list_user.get(y);
									String tel = user.getAttributeValue("tel");

									// Numbers shorter than 11 characters are skipped: a
									// 10-character tel is dropped while an 11-character one is
									// added.
									if (tel != null && tel.length() >= 11) {
										session.addEmergencyTel(tel);
									}
								}
							}

							if ("EMERGENCY_CALLBACK".equals(id))
								session.setEmergencyCallback(desc);
							if ("EMERGENCY_MSG".equals(id))
								session.setEmergencyMsg(desc);

							if ("ARREO_RCV".equals(id))
								session.setArreoRcv(desc);
							if ("ARREO_RPT".equals(id))
								session.setArreoRpt(desc);
						}

						// Key is SERVICE-id, e.g. service sms with ID abc gives SMS-abc. A later
						// type with the same ID replaces the earlier bean, and a type without an
						// ID code gets a key ending in null through string concatenation.
						ht_session.put(service.toUpperCase() + "-" + session.getId(), session);
					}
				}
			}

			return ht_session;

		} catch (Exception e) {
			// Swallows the exception without logging, so a missing file and a malformed one look
			// the same to the caller.
			return null;
		}

	}
	
	/** session을 위해서 config xml로 부터 읽는다 */
	public static Hashtable<String, SessionBean> getSessionForConfigXml(String file, String module_name) {

		// Reads sessions from attributes of session elements inside the matching service's
		// sessions block instead of from code entries. As in the session-file reader, module_name
		// must be upper case.
		try {
			SAXBuilder builder = new SAXBuilder();
			// 외부 엔티티를 처리하지 않는다
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new File(file));
			Hashtable<String, SessionBean> ht_session = new Hashtable<String, SessionBean>();
			Element root = doc.getRootElement();
			List<Element> list = root.getChildren("service");
			
			if (list == null) {
				return null;
			}

			for (int i = 0; i < list.size(); i++) {
				String service = list.get(i).getAttributeValue("name").toUpperCase();

				if (module_name.equals(service)) {
					// 세션 읽기 시작
					Element sessions = list.get(i).getChild("sessions");
					if (sessions != null) {
						List<Element> element_sessions = sessions.getChildren("session");
						
						// 세션 loop 시작
						for (int j = 0; j < element_sessions.size(); j++) {
							Element element_session = element_sessions.get(j);
							String name = element_session.getAttributeValue("classId");
							String table_num = element_session.getAttributeValue("table");

							SessionBean session = new SessionBean();
							session.setClassId(name);
							// The table attribute goes through Util.atoi into the table sequence,
							// which is kept apart from the id.
							session.setTableSeq(Util.atoi(table_num));
							
							// Table 번호는 setTableSeq로 따로 설정하므로 아이디에 붙이지 않는다
							session.setId(element_session.getAttributeValue("id"));
							
							String pass = element_session.getAttributeValue("password");
							AgentEncrypt agent_encrypt = new AgentEncrypt();
							
							if (ConfigInfo.IS_AGENT_USE_ENCRYPTION == true) {
								// 로그를 남기기 위한 base64인코딩된 문자열을 설정한다
								session.setEPwd(pass);
								// 실제 암호화 된 문자열을 복호화한다
								pass = agent_encrypt.getDecryptedString(pass);
							}
							// 발송을 위한 비밀번호를 세팅한다
							session.setNPwd(pass);
							
							// base64 비밀번호 문자열을 세팅한다
							session.setEPwd(agent_encrypt.encrypt(pass));

							session.setIp(element_session.getAttributeValue("ip"));
							session.setPort(element_session.getAttributeValue("port"));
							
							session.setCps(Util.atoi(element_session.getAttributeValue("cps")));
							session.setSendRatio(Util.atoi(element_session.getAttributeValue("ratio")));
							int multiCnt = 0;
							String strMultiCnt = element_session.getAttributeValue("multicnt");
							// A missing multicnt attribute defaults to 10, while a present value
							// is passed to Util.atoi.
							if (strMultiCnt == null) {
								multiCnt = 10;
							} else {
								multiCnt = Util.atoi(strMultiCnt);
							}
							session.setMultiCnt(multiCnt);
							
							Element element_arreo_rcv = element_session.getChild("arreoRcv");
							if (element_arreo_rcv != null) {
								session.setArreoRcv(element_arreo_rcv.getText());
							}
							
							Element element_arreo_rpt = element_session.getChild("arreoRpt");
							if (element_arreo_rpt != null) {
								session.setArreoRpt(element_arreo_rpt.getText());
							}
				
							// The alarm block is read from the shared sessions parent, so every
							// session of the service receives the same emergency numbers, callback
							// and message; it is read again for each session.
							Element alarm = sessions.getChild("alarm");
							
							if (alarm != null) {
								List<Element> list_user = alarm.getChildren("tel");
								
								for (int y = 0; y < list_user.size(); y++) {
									Element element_tel = list_user.get(y);
									String tel = element_tel.getText();
	
									// Same 11-character minimum as the session-file reader,
									// applied here to the element text instead of an attribute.
									if (tel != null && tel.length() >= 11) {
										session.addEmergencyTel(tel);
									}
								}
								
								Element element_callback = alarm.getChild("callback");
								if (element_callback != null) {
									session.setEmergencyCallback(element_callback.getText());
								}
								
								Element element_msg = alarm.getChild("msg");
								if (element_msg != null) {
									session.setEmergencyMsg(element_msg.getText());
								}
							}
							
							// Key gets a trailing @, e.g. SMS-abc@, so it never equals a key
							// produced by getSessionForSessionXml for the same service and id.
							ht_session.put(service.toUpperCase() + "-" + session.getId() + "@", session);
							
						}
						// 세션 loop 끝
					}					
				}
			}
					
			return ht_session;
		} catch (Exception e) {
			// As in the session-file reader, any failure yields null with nothing logged.
			return null;
		}

	}
	

	/** SQL 파일에서 쿼리를 읽는다 */
	private static Hashtable<String, String> getSqlMap(Document doc) {
		
		// Maps each sql id to its trimmed statement text, and a repeated id keeps the last
		// statement. Hashtable rejects null, so a missing id or statement throws
		// NullPointerException, which the calling dispatcher turns into a null result.
		Hashtable<String, String> ht_querys = new Hashtable<String, String>();

		Element root = doc.getRootElement();
		List<Element> list = root.getChildren("sql");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			ht_querys.put(e.getAttributeValue("id"), e.getChildTextTrim("statement"));
		}

		return ht_querys;
	}
	/** result code의 description을 읽는다 */
	private static Hashtable<String, String> getResultDescript(Document doc) {
		// Keys are msgtype-result, one entry per comma-separated msgtype. For msgtype SMS,MMS and
		// result 0000, if Util.explode splits on the comma, both SMS-0000 and MMS-0000 point to
		// the same description.
		Hashtable<String, String> ht_querys = new Hashtable<String, String>();

		Element root = doc.getRootElement();
		
		String[] arrs = null;		
		
		List<Element> list = root.getChildren("code");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			arrs =  Util.explode(e.getAttributeValue("msgtype"), ",");
			
			for (int j = 0; j < arrs.length; j++) {
				ht_querys.put(arrs[j] + "-" + e.getChildTextTrim("result"), e.getChildTextTrim("description"));
			}
			
		}

		return ht_querys;
	}
	/** Session reconnection time을 읽는다 */
	private static Hashtable<String, String> getReconnectionTime(Document doc) {
		
		// Maps each status code to its milliseconds text, left as a string for the caller to
		// convert.
		Hashtable<String, String> ht_querys = new Hashtable<String, String>();
		Element root = doc.getRootElement();
		List<Element> list = root.getChildren("status");
		
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			ht_querys.put(e.getChildTextTrim("code"), e.getChildTextTrim("milliseconds"));
		}
		return ht_querys;
	}
	
	/** 메시지 타입에 따라서 스키마를 변환하는 테이블 */
	private static Hashtable<String, String> getSchemaConvert(Document doc, TYPE type) {
		
		// Chooses the type element by position, first for messages and second for carriers, so the
		// file order matters. Too few type elements throws IndexOutOfBoundsException, which
		// surfaces as null from the dispatcher.
		Hashtable<String, String> ht_querys = new Hashtable<String, String>();
		Element root = doc.getRootElement();
		
		List<Element> list = root.getChildren("type");
		if (list != null) {
			if (type == TYPE.SCHEMA_CONVERT_MSG) {
				List<Element> list_child = list.get(MSG_TYPE).getChildren();
				for (int i = 0; i < list_child.size(); i++) {
					Element e = (Element) list_child.get(i);
					// The message map is keyed by converted_code and yields lgu_code.
					ht_querys.put(e.getAttributeValue("converted_code"), e.getAttributeValue("lgu_code"));
				}
				return ht_querys;

			} else if (type == TYPE.SCHEMA_CONVERT_TELCO) {
				List<Element> list_child = list.get(TELCO_TYPE).getChildren();
				for (int i = 0; i < list_child.size(); i++) {
					Element e = (Element) list_child.get(i);
					// The carrier map runs the other way: it is keyed by lgu_code and yields
					// converted_code.
					ht_querys.put(e.getAttributeValue("lgu_code"), e.getAttributeValue("converted_code"));
				}
				return ht_querys;
			}
		}

		// Reached for any type other than the two conversion types, giving an empty table.
		return ht_querys;

	}	

	/** extend클래스를 읽는다 */
	public static Hashtable<String, String> getExtendClass(Document doc) {
		// Flattens every child of every service into a key of upper-cased service name and child
		// name joined with no separator, mapped to the className attribute. For example, sms and
		// report give SMSREPORT.
		Hashtable<String, String> ht_classes = new Hashtable<String, String>();
		
		try {

			Element root = doc.getRootElement();
			List<Element> list = root.getChildren("service");
			
			if (list == null) {
				return null;
			}
			
			for (int i = 0; i < list.size(); i++) {
				String service = list.get(i).getAttributeValue("name");
				List<Element> list_child = list.get(i).getChildren();
				for (int j = 0; j < list_child.size(); j++) {
					Element e = (Element) list_child.get(j);
					String key = service.toUpperCase() + e.getAttributeValue("name").toUpperCase();
					String value = e.getAttributeValue("className");
					ht_classes.put(key, value);
				}
			}
			

		} catch (Exception e) {
			// Unlike the session readers, this prints the stack trace before returning null.
			e.printStackTrace();
			return null;
		}
		return ht_classes;

	}

	/** enum type을 지정하자 */
	public enum TYPE {
		/**
		 * ROUTE, CONFIG and SESSION have no builder in the dispatchers below and produce null
		 * there.
		 */
		SQL_MAP, RESULT_DESCRIPT, RECONNECTION_TIME, SCHEMA_CONVERT_MSG, SCHEMA_CONVERT_TELCO, ROUTE, EXTEND_CLASS, CONFIG, SESSION
	}

	// XML 파일을 읽어 type에 따라 Hashtable로 변환한다.
	public static Hashtable<String, String> getHashTableFromFile(String file, TYPE type) {

		// Parses the file and builds the table selected by type. Returns null for a type without a
		// builder, for a parse or I/O failure, or when a builder throws; getExtendClass can also
		// return null itself.
		Hashtable<String, String> ht_querys = new Hashtable<String, String>();

		try {

			SAXBuilder builder = new SAXBuilder();
			// 외부 엔티티를 처리하지 않는다
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new FileInputStream(file));

			switch (type) {
			case SQL_MAP:
				// 그특별하지 않은 SQL로딩
				ht_querys = getSqlMap(doc);
				break;
			case RESULT_DESCRIPT:
				// 결과 메시지
				ht_querys = getResultDescript(doc);
				break;
			case RECONNECTION_TIME:
				// 재접속 타임. milliseconds단위로 귀납함
				ht_querys = getReconnectionTime(doc);
				break;
			case SCHEMA_CONVERT_MSG:
			// Both conversion types share one builder, which picks the type element from type.
			case SCHEMA_CONVERT_TELCO:
				// 메시지 타입, 통신사 코드 스키마를 변환한다
				ht_querys = getSchemaConvert(doc, type);
				break;
			case EXTEND_CLASS:
				// 확장클래스들을 읽는다
				ht_querys = getExtendClass(doc);
				break;

			default:
				ht_querys = null;
				break;
			}

			return ht_querys;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// XML 스트림을 읽어 type에 따라 Hashtable로 변환한다.
	public static Hashtable<String, String> getHashTableFromInputStream(InputStream is, TYPE type) {

		// Same dispatch and null results as getHashTableFromFile, but parses a stream supplied by
		// the caller instead of opening a file.
		Hashtable<String, String> ht_querys = new Hashtable<String, String>();

		try {

			SAXBuilder builder = new SAXBuilder();
			// 외부 엔티티를 처리하지 않는다
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(is);

			switch (type) {
			case SQL_MAP:
				// 그특별하지 않은 SQL로딩
				ht_querys = getSqlMap(doc);
				break;
			case RESULT_DESCRIPT:
				// 결과 메시지
				ht_querys = getResultDescript(doc);
				break;
			case RECONNECTION_TIME:
				// 재접속 타임. milliseconds단위로 귀납함
				ht_querys = getReconnectionTime(doc);
				break;
			case SCHEMA_CONVERT_MSG:
			case SCHEMA_CONVERT_TELCO:
				// 메시지 타입, 통신사 코드 스키마를 변환한다
				ht_querys = getSchemaConvert(doc, type);
				break;
			case EXTEND_CLASS:
				// 확장클래스들을 읽는다
				ht_querys = getExtendClass(doc);
				break;

			default:
				ht_querys = null;
				break;
			}

			return ht_querys;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void main(String[] args) {
		try {
			// Manual check that reads the SMS sessions from a config file and passes the table to
			// Util.llog; the name is upper-cased to match the reader's comparison.
			Util.llog(getSessionForConfigXml("C:/Users/user/workspace/priralio-uagent2-trunk/conf/config.xml", "sms".toUpperCase()));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
