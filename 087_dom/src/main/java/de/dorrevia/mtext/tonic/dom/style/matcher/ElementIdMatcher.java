/*
 * Matches elements whose id equals the given id, so an element with a null id never matches; its
 * priority of 10 equals ElementMatcher.MAX_PRIORITY, and it renders as the CSS id selector #id.
 */
package de.dorrevia.mtext.tonic.dom.style.matcher;

import de.dorrevia.mtext.tonic.dom.ContentElement;

import java.util.function.Function;

/**
 * Element matcher class supporting matching of element ids. 
 */
public class ElementIdMatcher implements ElementMatcher {
	
	private final String mId;
	
	public ElementIdMatcher(final String id) {
		mId = id;
	}
	
	@Override
	public boolean matches(ContentElement element) {
		return mId.equals(element.getId());
	}

	public String getId() {
		return mId;
	}

	public String asCssSelector(final Function<String, String> elementName) {
		
		return "#" + mId;
	}

	public int getPriority() {
		return 10;
	}

	
	
}
