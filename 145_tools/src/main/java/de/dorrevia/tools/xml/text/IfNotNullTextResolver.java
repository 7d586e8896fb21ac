/*
 * Returns the first part of the sub-resolver's text if it is not empty, and otherwise returns a
 * fallback second part. splitExpressionText splits the text at unquoted commas and strips
 * enclosing quotes.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.util.StringUtilities;

import org.w3c.dom.Node;

public class IfNotNullTextResolver extends AbstractTextResolver {

	public IfNotNullTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
		super(textResolverManager, subTextResolver);
	}

	@Override
	protected String doResolveText(String uri, Node node, String expressionText) {
		{
			// Example: "abc,'n/a'" returns "abc", and "\"\",'n/a'" has an empty first part after
			// quote stripping, so it returns "n/a".
			String[] split = splitExpressionText(expressionText);
			int size = split.length;
			if (size == 0) {
				return expressionText;
			} else {
				String value = split[0];
				// With no fallback part, an empty value resolves to the empty string, and parts
				// after the second are ignored.
				String nullvalue = (size > 1) ? split[1] : "";
				if (!StringUtilities.isEmpty(value)) {
					return value;
				} else {
					return nullvalue;
				}
			}
		}
	}

	private static class IfNotNullTextResolverFactory extends AbstractTextResolverFactory implements
			ITextResolverFactory {

		@Override
		public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
			return new IfNotNullTextResolver(textResolverManager, subTextResolver);
		}

	}

	public static ITextResolverFactory getFactory() {
		return new IfNotNullTextResolverFactory();
	}

	public String toString() {
		return "If Not Null Value Text Resolver (" + getSubTextResolver() + ")";
	}

}
