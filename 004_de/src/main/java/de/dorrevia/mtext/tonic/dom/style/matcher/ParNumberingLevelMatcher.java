/*
 * Matches paragraphs whose numbering reference is at a given level. Its priority of 8 is the
 * highest fixed value among these matchers, and it has no CSS selector.
 */
package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;

import java.util.function.Function;

public class ParNumberingLevelMatcher implements ElementMatcher {

	private final int mNumberingLevel;

	public ParNumberingLevelMatcher(int numberingLevel) {
		mNumberingLevel = numberingLevel;
	}

	@Override
	public boolean matches(ContentElement element) {
		// Only a Par with a numbering reference is tested. A Par at level 1 therefore fails a
		// level-2 matcher, while any non-Par element or unnumbered Par passes.
		if (element instanceof Par) {
			final NumberingRef numberingRef = ((Par) element).getNumberingRef();
			if (numberingRef != null) {
				return (mNumberingLevel == numberingRef.getLevel());
			}
		}
		// No numbering reference available - the filter is excluded.
		return true;
	}

	@Override
	public int getPriority() {
		return 8;
	}

	public int getNumberingLevel() {
		return mNumberingLevel;
	}

	@Override
	public String asCssSelector(Function<String, String> elementName) {
		return null;
	}

}
