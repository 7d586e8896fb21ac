package de.dorrevia.mtext.util.diff.string.xml;

import de.dorrevia.mtext.util.diff.string.AbstractNamedTag;

import java.util.Map;
import java.util.Objects;

public class XMLTag extends AbstractNamedTag {

	/** map of key/value attribute pairs (optional) */
	private final Map<String, String> mAttributes;

	/**
	 * Constructor
	 * @param type tag type, must not be 'null'
	 * @param name the tag's element name
	 * @param attributes map of key/value attribute pairs (optional)
	 */
	public XMLTag(final TagType type, String name, Map<String, String> attributes) {
		super(type, name);
		mAttributes = attributes;
	}

	public Map<String, String> getAttributes() {
		return mAttributes;
	}

	@Override
	public int hashCode() {
		// Only attributes are hashed. Tags that are equal have equal attributes, so this stays
		// consistent with equals; a null map hashes to 0.
		return Objects.hashCode(mAttributes);
	}

	/**
	 * Compare this tag with another one.
	 * @param obj an object, which should be of type 'XMLTag' usually
	 * @return 'true' if 'obj' is an 'XMLTag', which is the
	 * same as this one
	 */
	@Override
	public boolean equals(Object obj){
		if (obj instanceof XMLTag) {
			final XMLTag symbol = (XMLTag) obj;
			// Attributes match if they are the same reference (which covers both null) or if
			// equals holds. A null map never equals a non-null one.
			final boolean attributesEquals = mAttributes == symbol.getAttributes() ||
					mAttributes != null && mAttributes.equals(symbol.getAttributes());
			if (symbol.getType() == getType() &&
					symbol.getName().equals(getName()) &&
					attributesEquals) {
				// equal!
				return true;
			}
		}
		// not equal
		return false;
	}

	/**
	 * Return string representation (to be used for debugging, tests, ...)
	 * @return string representation
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append('<');
		if (getType() == TagType.END) {
			sb.append('/');
		}
		sb.append(getName());
		if (mAttributes != null) {
			// Attributes appear in the map's iteration order, and values are written unchanged.
			for (Map.Entry<String, String> entry : mAttributes.entrySet()) {
				sb.append(" ");
				sb.append(entry.getKey());
				sb.append("=\"");
				sb.append(entry.getValue());
				sb.append("\"");
			}
		}
		sb.append('>');
	
		return sb.toString();
	}
}
