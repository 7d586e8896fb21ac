/*
 * Compares the first two parts of the sub-resolver's text and returns the third part when they
 * match, or the fourth part otherwise. The parts come from splitExpressionText, which honours
 * quoted commas.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.util.StringUtilities;

import org.w3c.dom.Node;

public class IfThenElseTextResolver extends AbstractTextResolver {

	public IfThenElseTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
		super(textResolverManager, subTextResolver);
	}

	@Override
	protected String doResolveText(String uri, Node node, String expressionText) {
		{
			// Example: "a,a,yes,no" gives "yes" and "a,b,yes,no" gives "no"; ",,yes,no" also gives
			// "no" because an empty first part never counts as a match.
			String[] split = splitExpressionText(expressionText);
			int size = split.length;
			if (size == 0) {
				return expressionText;
			} else {
				String ifValue = split[0];
				String thenCondition = (size > 1) ? split[1] : "";
				String thenValue = (size > 2) ? split[2] : "";
				// The comparison is exact and case-sensitive and runs after quote stripping, so
				// 'a' and a are equal.
				if (!StringUtilities.isEmpty(ifValue) && ifValue.equals(thenCondition)) {
					return thenValue;
				} else {
					// The else-part is read only on this branch and defaults to the empty string
					// when fewer than four parts exist.
					String elseValue = (size > 3) ? split[3] : "";
					return elseValue;
				}
			}
		}
	}

	private static class IfThenElseTextResolverFactory extends AbstractTextResolverFactory implements
			ITextResolverFactory {

		@Override
		public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
			return new IfThenElseTextResolver(textResolverManager, subTextResolver);
		}

	}

	public static ITextResolverFactory getFactory() {
		return new IfThenElseTextResolverFactory();
	}

	public String toString() {
		return "IIf Not Null Text Resolver (" + getSubTextResolver() + ")";
	}

}
