package de.dorrevia.mtext.format.extensions.finishing;

import java.util.Locale;
import java.util.Objects;

import org.apache.fop.util.XMLUtil;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The class is responsible for writing the finishing-control extension to the
 * intermediate format.
 * <p>
 * The Finishing-control extension element looks like:
 * <p>
 * <pre>
 * <code>
 * &lt;finishing-control
 *      boundary="start | end"
 *      finishing-preset="the finishing preset"
 * /&gt;
 * </code>
 * </pre>
 * 
 */

public class FinishingControlExtension implements XMLizable {

	static final String NAMESPACE = "de:dorrevia:extensions:finishing-control"; //$NON-NLS-1$
	static final String ELEMENT = "finishing-control"; //$NON-NLS-1$
	static final String ATTRIBUTE_BOUNDARY = "boundary"; //$NON-NLS-1$
	static final String ATTRIBUTE_FINISHING_PRESET = "finishing-preset"; //$NON-NLS-1$

	private final FinishingBoundary mBoundary;
	private final String mFinishingPreset;

	public enum FinishingBoundary {
		START, END;

		/**
		 * Returns the text that can be inserted as the
		 * {@link FinishingBoundary}-value for serialization in XML.
		 * 
		 * @return the text representation of this enum value.
		 */
		public String toXML() {
			// Locale.ROOT keeps the case mapping independent of the default locale, so START is
			// always written as "start".
			return this.name().toLowerCase(Locale.ROOT);
		}

		/**
		 * Creates a {@link FinishingBoundary} value for the provided string, e.g
		 * when deserializing from XML.
		 * 
		 * @param xmlName
		 *            the textual representation.
		 * @return the {@link FinishingBoundary} value.
		 * @throws IllegalArgumentException
		 *             if {@code xmlName} is {@code null}, empty or does not
		 *             match any {@link FinishingBoundary}.
		 */
		public static FinishingBoundary fromXML(String xmlName) {
			if (xmlName == null || xmlName.isEmpty()) {
				throw new IllegalArgumentException("Missing FinishingControlBoundary."); //$NON-NLS-1$
			}
			// Matching ignores case through upper-casing: "start" and "Start" both give START. A
			// name matching no constant makes valueOf throw IllegalArgumentException.
			return FinishingBoundary.valueOf(xmlName.toUpperCase(Locale.ROOT));
		}
	}

	public FinishingControlExtension(FinishingBoundary boundary, String finishingPreset) {
		// Both values are required, so a null fails here with a NullPointerException rather than
		// later while writing the element.
		Objects.requireNonNull(finishingPreset);
		Objects.requireNonNull(boundary);
		mBoundary = boundary;
		mFinishingPreset = finishingPreset;
	}

	/**
	 * Returns the finishing boundary the preset applies to.
	 * 
	 * @return the boundary.
	 */
	public FinishingBoundary getBoundary() {
		return mBoundary;
	}

	/**
	 * Returns the finishing preset name
	 * 
	 * @return the preset name.
	 */
	public String getFinishingPreset() {
		return mFinishingPreset;
	}

	@Override
	public void toSAX(ContentHandler handler) throws SAXException {
		// Binding the empty prefix to the extension namespace lets the element be written
		// unprefixed. That is why the local and qualified names below are the same.
		handler.startPrefixMapping("", NAMESPACE); //$NON-NLS-1$
		AttributesImpl atts = new AttributesImpl();
		XMLUtil.addAttribute(atts, ATTRIBUTE_BOUNDARY, mBoundary.toXML());
		XMLUtil.addAttribute(atts, ATTRIBUTE_FINISHING_PRESET, mFinishingPreset);
		// The element is always empty: the attributes carry all the data and no children or text
		// are written.
		handler.startElement(NAMESPACE, ELEMENT, ELEMENT, atts);
		handler.endElement(NAMESPACE, ELEMENT, ELEMENT);
		handler.endPrefixMapping(""); //$NON-NLS-1$
	}
}
