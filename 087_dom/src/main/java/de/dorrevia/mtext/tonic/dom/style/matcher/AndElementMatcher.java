/*
 * Combines matchers with a logical AND: an element matches only when every combined matcher
 * accepts it, checking stops at the first rejection, and a null or empty array matches everything.
 * The priority is the highest priority among the parts, or 0 when there are none.
 */
package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.dom.ContentElement;

import java.util.function.Function;

/**
 * Element matcher matching an element only if all of its combined matchers match it.
 */
public class AndElementMatcher implements ElementMatcher {
	
	private final ElementMatcher[] mMatchers;
	
	public AndElementMatcher(ElementMatcher ... matchers) {
		mMatchers = matchers;
	}
	
	@Override
	public boolean matches(ContentElement element) {
		
		if (mMatchers != null) {
		
			for (final ElementMatcher matcher : mMatchers) {
				if (!matcher.matches(element)) {
					return false;
				}
			}
		}
		
		return true;
	}

	public ElementMatcher[] getMatchers() {
		return mMatchers;
	}

	@Override
	public int getPriority() {
		
		int max = 0;
		if (mMatchers == null) {
			return max;
		}
		for (final ElementMatcher matcher : mMatchers) {
			final int priority = matcher.getPriority();
			if (max < priority) {
				max = priority;
			}
		}
		
		return max;
	}

	public String asCssSelector(final Function<String, String> elementName) {
		
		// TODO Implement asCssSelector
		return null;
	}
}
