/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: a tiny HTML tokenizer giving tags/comments as Node
 * and the text between them as TextNode. The bytes are read with the default charset.
 */
package yoyozo.html.lexer;

import java.io.IOException;

import yoyozo.html.elements.Node;
import yoyozo.html.elements.TextNode;

public class Lexer {

	private final String mHtml;
	private int mPos = 0;
	private String mRawEnd = null; // script/style 안이면 닫는 태그 ("</script")

	public Lexer(byte[] html) {
		mHtml = html == null ? "" : new String(html);
	}

	/** 다음 토큰. 끝이면 null */
	public Node getNextToken() throws IOException {
		String h = mHtml;
		int n = h.length();
		if (mPos >= n) {
			return null;
		}
		if (mRawEnd != null) {
			// script/style 의 내용은 본문 글이 아니다
			int end = mPos;
			while (end < n && !h.regionMatches(true, end, mRawEnd, 0, mRawEnd.length())) {
				end++;
			}
			mRawEnd = null;
			if (end > mPos) {
				String raw = h.substring(mPos, end);
				mPos = end;
				return new Node(raw);
			}
		}
		int start = mPos;
		if (h.charAt(start) == '<' && start + 1 < n && isTagStart(h.charAt(start + 1))) {
			int end;
			if (h.startsWith("<!--", start)) {
				end = h.indexOf("-->", start + 4);
				end = end < 0 ? n : end + 3;
			} else {
				end = h.indexOf('>', start + 1);
				end = end < 0 ? n : end + 1;
			}
			String tag = h.substring(start, end);
			mPos = end;
			String name = tagName(tag);
			if ((name.equals("script") || name.equals("style")) && !tag.endsWith("/>")) {
				mRawEnd = "</" + name;
			}
			return new Node(tag);
		}
		int end = start + 1;
		while (end < n && !(h.charAt(end) == '<' && end + 1 < n && isTagStart(h.charAt(end + 1)))) {
			end++;
		}
		mPos = end;
		return new TextNode(h.substring(start, end));
	}

	private static boolean isTagStart(char c) {
		return Character.isLetter(c) || c == '/' || c == '!' || c == '?';
	}

	private static String tagName(String tag) {
		int i = 1;
		while (i < tag.length() && Character.isLetterOrDigit(tag.charAt(i))) {
			i++;
		}
		return tag.substring(1, i).toLowerCase();
	}
}
