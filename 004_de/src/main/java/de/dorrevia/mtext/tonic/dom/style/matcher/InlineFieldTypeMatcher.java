/*
 * Matches inline fields whose field type is one of a given set of types. It has a fixed priority
 * of 0 and no CSS selector form.
 */
package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;

import java.util.function.Function;

public class InlineFieldTypeMatcher implements ElementMatcher {

	private final InlineFieldType[] mTypes;

	public InlineFieldTypeMatcher(InlineFieldType[] types) {
		mTypes = types;
	}

	public InlineFieldType[] getTypes() {
		return mTypes;
	}

	@Override
	public boolean matches(ContentElement element) {
		// Elements that are not inline fields never match, and an empty type array matches
		// nothing. Types are compared by identity.
		if (!(element instanceof AbstractInlineField)) {
			return false;
		}
		for (InlineFieldType t: mTypes) {
			if (t == ((AbstractInlineField) element).getFieldType()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public String asCssSelector(Function<String, String> elementName) {
		return null;
	}

}
