package de.dorrevia.tools.xml.text;

import java.util.regex.Pattern;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * Base for resolvers that post-process the text produced by a nested sub-resolver, so resolvers
 * can be chained.
 */
public abstract class AbstractTextResolver implements ITextResolver {
	private TextResolverManager mTextResolverManager;
	private ITextResolver mSubTextResolver;
	/**
	 * Matches a comma only if the text after it consists of unquoted characters and complete
	 * double- or single-quoted sections, which means the comma is outside any quoted section.
	 */
	private static final Pattern mValueSplitPattern = Pattern.compile(","
			+ "(?=(?:[^\"\']++|\"[^\"]*+\"|\'[^\']*+\')*+$)");

	public AbstractTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
		super();
		this.mTextResolverManager = textResolverManager;
		this.mSubTextResolver = subTextResolver;
	}

	public TextResolverManager getTextResolverManager() {
		return mTextResolverManager;
	}

	public void setTextResolverManager(TextResolverManager textResolverManager) {
		this.mTextResolverManager = textResolverManager;
	}

	public ITextResolver getSubTextResolver() {
		return mSubTextResolver;
	}

	public void setSubTextResolver(ITextResolver subTextResolver) {
		this.mSubTextResolver = subTextResolver;
	}

	/**
	 * The sub-resolver runs first and its output becomes this resolver's expression text, so
	 * nested resolvers are evaluated inside-out. A null sub-resolver fails here.
	 */
	public String resolveText(String uri, Node node) {
		String text = this.mSubTextResolver.resolveText(uri, node);
		String result = this.doResolveText(uri, node, text);
		return result;
	}

	protected abstract String doResolveText(String uri, Node node, String expressionText);

	/**
	 * Requires a manager to be set; a null manager fails here.
	 */
	protected XPath getXPath() {
		TextResolverManager textResolverManager = getTextResolverManager();
		return textResolverManager.getXPath();
	}

	/**
	 * Splits at commas outside of quotes and strips enclosing single or double quotes from each part.
	 */
	protected String[] splitExpressionText(String expressionText) {
		// Limit -1 keeps trailing empty parts: "a," gives ["a", ""], and empty input gives [""].
		// Example: a,"b,c",d gives a, "b,c" and d.
		String[] split = mValueSplitPattern.split(expressionText, -1);
		int sizei = split.length;
		for (int i = 0; i < sizei; i++) {
			String string = split[i];
			int length = string.length();
			// Strips one layer of quotes, and only when the first and last characters are the same
			// quote. Surrounding spaces block stripping, and a lone quote stays as it is.
			if (length >= 2
				&& ((string.charAt(0) == '\'' && string.charAt(length - 1) == '\'')
					|| (string.charAt(0) == '\"' && string.charAt(length - 1) == '\"'))) {
				split[i] = split[i].substring(1, length - 1);
			}
		}
		return split;
	}

}
