/*
 * Chooses between a then-value and an else-value depending on whether a first value is empty. All
 * three are taken from the sub-resolver's text, split at unquoted commas, with the quotes
 * stripped.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.util.StringUtilities;

import org.w3c.dom.Node;

public class IIfNotNullTextResolver extends AbstractTextResolver {

	public IIfNotNullTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
		super(textResolverManager, subTextResolver);
	}

	@Override
	protected String doResolveText(String uri, Node node, String expressionText) {
		{
			// Example: "'x',yes,no" splits into x, yes and no and returns "yes", while ",yes,no"
			// has an empty first part and returns "no".
			String[] split = splitExpressionText(expressionText);
			int size = split.length;
			// Pattern.split with a negative limit returns at least one part, so size is at least 1
			// for non-null text.
			if (size == 0) {
				return expressionText;
			} else {
				String ifValue = split[0];
				// Missing then- or else-parts default to the empty string, and parts after the
				// third are ignored.
				String thenValue = (size > 1) ? split[1] : "";
				String elseValue = (size > 2) ? split[2] : "";
				if (!StringUtilities.isEmpty(ifValue)) {
					return thenValue;
				} else {
					return elseValue;
				}
			}
		}
	}

	private static class IIfNotNullTextResolverFactory extends AbstractTextResolverFactory implements
			ITextResolverFactory {

		@Override
		public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
			return new IIfNotNullTextResolver(textResolverManager, subTextResolver);
		}

	}

	public static ITextResolverFactory getFactory() {
		return new IIfNotNullTextResolverFactory();
	}

	public String toString() {
		return "IIf Not Null Text Resolver (" + getSubTextResolver() + ")";
	}

}
