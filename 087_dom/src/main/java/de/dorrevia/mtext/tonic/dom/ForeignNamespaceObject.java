/*
 * Wraps a value from a foreign namespace, handling plain text and DOM content elements for
 * printing, style reset and copying.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

public class ForeignNamespaceObject {
	private Object mValue;
	
	public ForeignNamespaceObject(Object value) {
		mValue = value;
	}
	
	public Object getValue() {
		return mValue;
	}
	
	public String toString() {
		return mValue instanceof String ? (String)mValue : ToStringHelper.toXMLString(mValue);
	}

	public void resetChildElementStylePropertiesLocal() {
		if (mValue instanceof ContentElement) {
			((ContentElement) mValue).resetChildElementStyleProperties();
		}
	}

	/**
	 * Strings are returned as they are, a content element is rebuilt through its own builder under
	 * the new parent, and any other value yields null.
	 */
	public Object copyFrom(Element parent) {
		if (mValue instanceof String) {
			return (String)mValue;
		} else if (mValue instanceof ContentElement) {
			ContentElement contentElement = (ContentElement)mValue;
			AbstractElement.Builder builder = contentElement.getBuilder(parent);
			builder.copyFrom((ContentElement)mValue);
			return builder.build();
		}
		return null;
	}
}
