/*
 * Returns the third part of the sub-resolver's text when the non-empty first part equals the
 * second part, and returns the empty string otherwise. It behaves like IfThenElseTextResolver with
 * a fixed empty else-branch.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.util.StringUtilities;

import org.w3c.dom.Node;

public class IfThenTextResolver extends AbstractTextResolver {

	public IfThenTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
		super(textResolverManager, subTextResolver);
	}

	@Override
	protected String doResolveText(String uri, Node node, String expressionText) {
		{
			// Example: "x,x,ok" gives "ok" and "x,y,ok" gives ""; "x,x" also gives "" because the
			// missing then-value defaults to empty.
			String[] split = splitExpressionText(expressionText);
			int size = split.length;
			if (size == 0) {
				return expressionText;
			} else {
				String ifValue = split[0];
				String thenCondition = (size > 1) ? split[1] : "";
				String thenValue = (size > 2) ? split[2] : "";
				// An empty first part never matches, even when the condition part is empty too, so
				// ",,ok" resolves to the empty string.
				if (!StringUtilities.isEmpty(ifValue) && ifValue.equals(thenCondition)) {
					return thenValue;
				} else {
					return "";
				}
			}
		}
	}

	private static class IfThenTextResolverFactory extends AbstractTextResolverFactory implements ITextResolverFactory {

		@Override
		public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver) {
			return new IfThenTextResolver(textResolverManager, subTextResolver);
		}

	}

	public static ITextResolverFactory getFactory() {
		return new IfThenTextResolverFactory();
	}

	public String toString() {
		return "IIf Not Null Text Resolver (" + getSubTextResolver() + ")";
	}

}
