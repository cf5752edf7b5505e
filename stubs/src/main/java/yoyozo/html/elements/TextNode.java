/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: a text token; getParsedText() decodes the entities.
 */
package yoyozo.html.elements;

public class TextNode extends Node {

	public TextNode(String text) {
		super(text);
	}

	/** &lt; &gt; &amp; &quot; &apos; &nbsp; &#n; &#xh; 를 글자로 */
	public String getParsedText() {
		String s = mText;
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			if (semi > i + 1 && semi - i <= 10) {
				String ent = s.substring(i + 1, semi);
				String rep = entity(ent);
				if (rep != null) {
					sb.append(rep);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static String entity(String e) {
		switch (e) {
		case "lt":
			return "<";
		case "gt":
			return ">";
		case "amp":
			return "&";
		case "quot":
			return "\"";
		case "apos":
			return "'";
		case "nbsp":
			return " ";
		default:
			break;
		}
		if (e.startsWith("#")) {
			try {
				int cp = (e.startsWith("#x") || e.startsWith("#X")) ? Integer.parseInt(e.substring(2), 16)
						: Integer.parseInt(e.substring(1));
				return new String(Character.toChars(cp));
			} catch (IllegalArgumentException ex) {
				return null;
			}
		}
		return null;
	}
}
