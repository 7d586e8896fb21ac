/*
 * Carries an OutputControl print-settings object as a FOP extension attachment and serialises it
 * to XML. toSAX maps the namespace to the default prefix, opens the root element named by
 * getElement, then writes one text-only child for each setting that is not null, in a fixed order,
 * and closes the root. OutputControlExtensionHandler parses that form back, and the category
 * string doubles as the namespace URI for both.
 */
package de.dorrevia.mtext.format.extensions.output;

import de.dorrevia.mtext.editor.model.OutputControl;

import org.apache.fop.fo.extensions.ExtensionAttachment;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class OutputControlExtensionAttachment implements ExtensionAttachment, XMLizable {

    /**
     * Serves as both the attachment category and the XML namespace of every element written or
     * accepted.
     */
    public static final String CATEGORY = "de:dorrevia:extensions:outputcontrol";

    /**
     * Protected so the handler in this package can match the root name; toSAX reads it through
     * getElement, so a subclass overriding getElement changes the emitted root.
     */
    protected static final String ELEMENT = "output-control";

    /** belongs to NS: {@link #CATEGORY} */
    public static final String EL_OUTPUT_TRAY = "output-tray";

    /** belongs to NS: {@link #CATEGORY} */
    public static final String EL_PAPER_SOURCE = "paper-source";

    /** belongs to NS: {@link #CATEGORY} */
    public static final String EL_DUPLEX_MODE = "duplex-mode";

    /** belongs to NS: {@link #CATEGORY} */
    public static final String EL_PAGE_SIDE = "page-side";

    /** belongs to NS: {@link #CATEGORY} */
    public static final String EL_DOC_NUM_COPIES = "doc-num-copies";

    /** belongs to NS: {@link #CATEGORY} */
    public static final String EL_NUM_COPIES = "num-copies";

    /** belongs to NS: {@link #CATEGORY} */
    public static final String EL_COLLATE = "collate";

    /** belongs to NS: {@link #CATEGORY} */
    public static final String EL_DESCRIPTION = "description";

    /**
     * Source of all written values; toSAX dereferences it without a check, so it must be set
     * before serialising.
     */
    private OutputControl mOutputControl;

    public OutputControlExtensionAttachment(OutputControl outputControl) {
        super();
        mOutputControl = outputControl;
    }

    public String getCategory() {
        return CATEGORY;
    }

    public OutputControl getOutputControl() {
        return mOutputControl;
    }

    public void setOutputControl(OutputControl outputControl) {
        mOutputControl = outputControl;
    }

    protected String getElement() {
        return ELEMENT;
    }

    /**
     * Writes one child with no attributes whose whole text is passed in a single characters call.
     */
    private static void elementToSAX(ContentHandler handler, String element, char[] characters) throws SAXException {
        handler.startElement(CATEGORY, element, element, new AttributesImpl());
        handler.characters(characters, 0, characters.length);
        handler.endElement(CATEGORY, element, element);
    }

    @Override
    public void toSAX(ContentHandler handler) throws SAXException {
        AttributesImpl atts = new AttributesImpl();
        String element = getElement();
        handler.startPrefixMapping("", CATEGORY);
        handler.startElement(CATEGORY, element, element, atts);
        // Null settings produce no child element, so the reader leaves those fields at whatever a
        // new OutputControl holds.
        if (mOutputControl.getOutputTray() != null) {
            elementToSAX(handler, EL_OUTPUT_TRAY, mOutputControl.getOutputTray().toCharArray());
        }
        if (mOutputControl.getPaperSource() != null) {
            elementToSAX(handler, EL_PAPER_SOURCE, mOutputControl.getPaperSource().toCharArray());
        }
        if (mOutputControl.getDuplexMode() != null) {
            // Duplex mode is written by enum name and collate and copy counts through toString,
            // matching the parsing in OutputControlExtensionHandler; page side is written via
            // getName.
            elementToSAX(handler, EL_DUPLEX_MODE, mOutputControl.getDuplexMode().name().toCharArray());
        }
        if (mOutputControl.getPageSide() != null) {
            elementToSAX(handler, EL_PAGE_SIDE, mOutputControl.getPageSide().getName().toCharArray());
        }
        if (mOutputControl.getDocumentNumCopies() != null) {
            elementToSAX(handler, EL_DOC_NUM_COPIES, mOutputControl.getDocumentNumCopies().toString().toCharArray());
        }
        if (mOutputControl.getNumCopies() != null) {
            elementToSAX(handler, EL_NUM_COPIES, mOutputControl.getNumCopies().toString().toCharArray());
        }
        if (mOutputControl.getCollate() != null) {
            elementToSAX(handler, EL_COLLATE, mOutputControl.getCollate().toString().toCharArray());
        }
        if (mOutputControl.getDescription() != null) {
            elementToSAX(handler, EL_DESCRIPTION, mOutputControl.getDescription().toCharArray());
        }
        handler.endElement(CATEGORY, element, element);
        handler.endPrefixMapping("");
    }

}
