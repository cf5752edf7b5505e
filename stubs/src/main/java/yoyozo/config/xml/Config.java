/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: static registry of XML config files (jdom 1.1.3).
 * The agent adds $HOME/conf/config.xml (root <config>) and asks for its children:
 * <common>, <database>, <watchdog>, <service name="sms|mms|agentinfo|webtemplate">.
 */
package yoyozo.config.xml;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import yoyozo.util.Filex;

public class Config {

	/** 정규 경로 → 읽은 문서 (추가한 순서) */
	private static final LinkedHashMap<String, Document> sDocs = new LinkedHashMap<String, Document>();

	/** 파일을 읽어 등록한다. 이미 등록된 파일이면 다시 읽는다. 없거나 XML 이 아니면 -1 */
	public static synchronized int addConfig(String file) {
		if (!Filex.isFile(file)) {
			return -1;
		}
		String key = Filex.getCanonicalPath(file);
		try {
			sDocs.put(key, parse(key));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** 등록된 파일을 모두 다시 읽는다. 하나라도 실패하면 -1 (실패한 파일은 이전 내용을 쓴다) */
	public static synchronized int reload() {
		int res = 0;
		for (Map.Entry<String, Document> e : sDocs.entrySet()) {
			try {
				e.setValue(parse(e.getKey()));
			} catch (Exception ex) {
				res = -1;
			}
		}
		return res;
	}

	/** root 의 첫 자식 &lt;name&gt;, 없으면 null */
	public static synchronized Element getElement(String name) {
		for (Document doc : sDocs.values()) {
			Element e = doc.getRootElement().getChild(name);
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	/** root 의 자식 중 &lt;name attr="value"&gt;, 없으면 null */
	public static synchronized Element getElement(String name, String attr, String value) {
		for (Document doc : sDocs.values()) {
			Element e = findChild(doc.getRootElement(), name, attr, value);
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	/**
	 * &lt;root&gt; 아래 &lt;name attr="value"&gt; 의 속성들과, 자식이 없는 자식 element 의 text (trim).
	 * 없으면 빈 map (null 이 아니다).
	 */
	public static synchronized HashMap<String, String> getMap(String root, String name, String attr, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (Document doc : sDocs.values()) {
			Element r = doc.getRootElement();
			Element e = r.getName().equals(root) ? findChild(r, name, attr, value) : null;
			if (e == null) {
				continue;
			}
			for (Object o : e.getAttributes()) {
				Attribute a = (Attribute) o;
				map.put(a.getName(), a.getValue());
			}
			for (Object o : e.getChildren()) {
				Element c = (Element) o;
				if (c.getChildren().isEmpty() && !map.containsKey(c.getName())) {
					map.put(c.getName(), c.getTextTrim());
				}
			}
			break;
		}
		return map;
	}

	private static Document parse(String file) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		// XXE 막기 (XmlFileReader 와 같게)
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder.build(new File(file));
	}

	private static Element findChild(Element parent, String name, String attr, String value) {
		for (Object o : parent.getChildren(name)) {
			Element c = (Element) o;
			String v = c.getAttributeValue(attr);
			if (v != null && v.equals(value)) {
				return c;
			}
		}
		return null;
	}
}
