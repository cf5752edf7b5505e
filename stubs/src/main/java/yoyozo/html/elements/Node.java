/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: one token of yoyozo.html.lexer.Lexer
 * (a tag, a comment or the contents of script/style). Text is TextNode.
 */
package yoyozo.html.elements;

public class Node {

	protected final String mText;

	public Node(String text) {
		mText = text;
	}
}
