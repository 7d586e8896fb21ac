/*
 * Combines several element matchers with a logical AND and stops at the first one that fails. A
 * null or empty matcher array matches every element.
 */
package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.dom.ContentElement;

import java.util.function.Function;

public class AndElementMatcher implements ElementMatcher {

	private final ElementMatcher[] mMatchers;

	public AndElementMatcher(ElementMatcher... matchers) {
		mMatchers = matchers;
	}

	@Override
	public boolean matches(ContentElement element) {
		if (mMatchers != null) {
			for (ElementMatcher matcher: mMatchers) {
				if (!matcher.matches(element)) {
					return false;
				}
			}
			// All matchers have returned true
			return true;
		}
		return true;
	}

	public ElementMatcher[] getMatchers() {
		return mMatchers;
	}

	@Override
	public int getPriority() {
		// Starting at 0, the result is the highest child priority and never goes below 0. For
		// children with priorities 4 and 8, it is 8.
		int max = 0;
		if (mMatchers == null) {
			return max;
		}
		for (ElementMatcher matcher: mMatchers) {
			int priority = matcher.getPriority();
			if (max < priority) {
				max = priority;
			}
		}
		return max;
	}

	@Override
	public String asCssSelector(Function<String, String> elementName) {
		// Chained and-matchers have no CSS selector
		return null;
	}

}
