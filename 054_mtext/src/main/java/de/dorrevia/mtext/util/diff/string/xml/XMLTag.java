package de.dorrevia.mtext.util.diff.string.xml;

import de.dorrevia.mtext.util.diff.string.AbstractNamedTag;

import java.util.Map;
import java.util.Objects;

/**
 * A custom default general XML tag. Contains the attribute keys and values in a map.
 *
 */
public class XMLTag extends AbstractNamedTag {
	/** Tag attributes. */
	private final Map<String, String> mAttributes;

	/**
	 * Constructor.
	 *
	 * @param type The tag type.
	 * @param name The tag name.
	 * @param attributes The tag attributes.
	 */
	public XMLTag(TagType type, String name, Map<String, String> attributes) {
		super(type, name);
		mAttributes = attributes;
	}

	/**
	 * Get all attributes as map.
	 *
	 * @return The attributes.
	 */
	public Map<String, String> getAttributes() {
		return mAttributes;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Only the attributes feed the hash. Tags that equals treats as equal always have equal
		// attributes, so the hash stays consistent. Tags differing only in type or name collide.
		return Objects.hashCode(mAttributes);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof XMLTag) {
			XMLTag objAsXMLTag = (XMLTag)obj;

			// Two null attribute maps count as equal.
			boolean attributesEquals = (mAttributes == objAsXMLTag.getAttributes() ||
										(mAttributes != null && mAttributes.equals(objAsXMLTag.getAttributes())));

			// The name is dereferenced here, so a tag being compared must have a non-null name.
			return (objAsXMLTag.getType() == getType() &&
					objAsXMLTag.getName().equals(getName()) &&
					attributesEquals);
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append('<');
		if (getType() == TagType.END) {
			sb.append('/');
		}
		sb.append(getName());

		// Attributes are written in the map's iteration order and the values are appended as they
		// are.
		if (mAttributes != null) {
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
