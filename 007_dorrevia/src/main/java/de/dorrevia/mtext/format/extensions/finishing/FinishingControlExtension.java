/*
 * Marks where a group of document parts that are finished together starts or ends, using a
 * finishing preset, and writes this as one empty finishing-control element. The boundary is stored
 * as an enum and written as lower-case text; FinishingControlHandler parses it back. Both values
 * are required, so a built object always has a boundary and a preset.
 */
package de.dorrevia.mtext.format.extensions.finishing;

import java.util.Locale;
import java.util.Objects;

import org.apache.fop.util.XMLUtil;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class identifies a part of the document which belongs together and which
 * is finished together.
 *
 */
public class FinishingControlExtension implements XMLizable {
    static final String NAMESPACE = "de:dorrevia:extensions:finishing-control";

    static final String ELEMENT = "finishing-control";

    static final String ATTRIBUTE_BOUNDARY = "boundary";

    static final String ATTRIBUTE_FINISHING_PRESET = "finishing-preset";

    public enum FinishingBoundary {
        START,
        END;

        /**
         * Locale.ROOT keeps the case mapping the same under any default locale, so START is always
         * written as "start".
         */
        public String toXML() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Null or empty input throws here. A name that matches no constant makes valueOf throw
         * IllegalArgumentException. Case does not matter on input, so "End" gives END.
         */
        public static FinishingBoundary fromXML(String xmlName) {
            if (xmlName == null || xmlName.isEmpty()) {
                throw new IllegalArgumentException("Missing FinishingControlBoundary.");
            }
            return FinishingBoundary.valueOf(xmlName.toUpperCase(Locale.ROOT));
        }
    }

    private final FinishingBoundary mBoundary;

    private final String mFinishingPreset;

    public FinishingControlExtension(FinishingBoundary boundary, String finishingPreset) {
        super();

        // A null argument throws NullPointerException, so an incomplete marker cannot be built.
        Objects.requireNonNull(finishingPreset);
        Objects.requireNonNull(boundary);

        mBoundary = boundary;
        mFinishingPreset = finishingPreset;
    }

    public FinishingBoundary getBoundary() {
        return mBoundary;
    }

    public String getFinishingPreset() {
        return mFinishingPreset;
    }

    @Override
    public void toSAX(ContentHandler handler) throws SAXException {
        // Both attributes are always written, and the element has no children.
        handler.startPrefixMapping("", FinishingControlExtension.NAMESPACE);
        AttributesImpl attributes = new AttributesImpl();
        XMLUtil.addAttribute(attributes, ATTRIBUTE_BOUNDARY, mBoundary.toXML());
        XMLUtil.addAttribute(attributes, ATTRIBUTE_FINISHING_PRESET, mFinishingPreset);
        handler.startElement(NAMESPACE, ELEMENT, ELEMENT, attributes);
        handler.endElement(NAMESPACE, ELEMENT, ELEMENT);
        handler.endPrefixMapping("");
    }
}
