/*
 * Rebuilds an OutputControlExtensionAttachment from the XML that the attachment's toSAX writes.
 * startElement checks names in the output-control namespace and creates a new OutputControl at the
 * root; characters buffers text, and endElement converts the buffered text into the matching
 * setting. When the root ends the attachment is built, and endDocument passes it to the listener.
 * Children may appear in any order, and missing ones leave their setting unchanged.
 */
package de.dorrevia.mtext.format.extensions.output;

import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.PageSide;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OutputControlExtensionHandler extends DefaultHandler implements ContentHandlerFactory.ObjectSource {

    /**
     * Stays null until an output-control end tag is seen, so getObject and the listener get null
     * for input without one.
     */
    private OutputControlExtensionAttachment mReturnedObject;

    private OutputControl mOutputControl;

    private ContentHandlerFactory.ObjectBuiltListener mListener;

    /**
     * Text of the current leaf element; emptied on every start and end tag so it holds only the
     * text directly before an end tag.
     */
    private StringBuffer content = new StringBuffer();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        boolean handled = false;
        if (OutputControlExtensionAttachment.CATEGORY.equals(uri)) {
            handled = false;
            if (localName.equals(OutputControlExtensionAttachment.ELEMENT)) {
                handled = true;
            } else if (localName.equals(OutputControlExtensionAttachment.EL_COLLATE)) {
                handled = true;
            } else if (localName.equals(OutputControlExtensionAttachment.EL_DUPLEX_MODE)) {
                handled = true;
            } else if (localName.equals(OutputControlExtensionAttachment.EL_DOC_NUM_COPIES)) {
                handled = true;
            } else if (localName.equals(OutputControlExtensionAttachment.EL_NUM_COPIES)) {
                handled = true;
            } else if (localName.equals(OutputControlExtensionAttachment.EL_OUTPUT_TRAY)) {
                handled = true;
            } else if (localName.equals(OutputControlExtensionAttachment.EL_PAGE_SIDE)) {
                handled = true;
            } else if (localName.equals(OutputControlExtensionAttachment.EL_PAPER_SOURCE)) {
                handled = true;
            } else if (localName.equals(OutputControlExtensionAttachment.EL_DESCRIPTION)) {
                handled = true;
            }
            // Each root start replaces the OutputControl, so settings from an earlier root are not
            // carried into a later one.
            if (localName.equals(OutputControlExtensionAttachment.ELEMENT)) {
                mOutputControl = new OutputControl();
            }

        }
        // Any name in this namespace outside the known list aborts the parse; elements of other
        // namespaces pass through without effect.
        if (!handled && OutputControlExtensionAttachment.CATEGORY.equals(uri)) {
            throw new SAXException("Unhandled element " + localName + " in namespace: " + uri);
        }
        content.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (OutputControlExtensionAttachment.CATEGORY.equals(uri)) {
            if (OutputControlExtensionAttachment.ELEMENT.equals(localName)) {
                mReturnedObject = new OutputControlExtensionAttachment(mOutputControl);
            } else if (OutputControlExtensionAttachment.EL_COLLATE.equals(localName)) {
                // Boolean.valueOf yields true only for true in any case; anything else, including
                // empty text, gives false.
                mOutputControl.setCollate(Boolean.valueOf(content.toString()));
            } else if (OutputControlExtensionAttachment.EL_DUPLEX_MODE.equals(localName)) {
                // Only exact constant names match; text such as duplex_long_edge or surrounding
                // whitespace leaves the duplex mode unchanged.
                if (DuplexMode.DUPLEX_LONG_EDGE.name().equals(content.toString())) {
                    mOutputControl.setDuplexMode(DuplexMode.DUPLEX_LONG_EDGE);
                } else if (DuplexMode.DUPLEX_SHORT_EDGE.name().equals(content.toString())) {
                    mOutputControl.setDuplexMode(DuplexMode.DUPLEX_SHORT_EDGE);
                } else if (DuplexMode.SIMPLEX.name().equals(content.toString())) {
                    mOutputControl.setDuplexMode(DuplexMode.SIMPLEX);
                }
            } else if (OutputControlExtensionAttachment.EL_DOC_NUM_COPIES.equals(localName)) {
                String numDocumentCopiesString = content.toString();
                // Integer.parseInt throws NumberFormatException for empty or non-numeric text such
                // as 2x or values beyond int range; this is not wrapped in a SAXException.
                mOutputControl.setDocumentNumCopies(Integer.parseInt(numDocumentCopiesString));
            } else if (OutputControlExtensionAttachment.EL_NUM_COPIES.equals(localName)) {
                String numCopiesString = content.toString();
                mOutputControl.setNumCopies(Integer.parseInt(numCopiesString));
            } else if (OutputControlExtensionAttachment.EL_OUTPUT_TRAY.equals(localName)) {
                mOutputControl.setOutputTray(content.toString());
            } else if (OutputControlExtensionAttachment.EL_PAGE_SIDE.equals(localName)) {
                // Compared against name(), so values that differ only by case or spacing are
                // ignored.
                if (PageSide.BACK.name().equals(content.toString())) {
                    mOutputControl.setPageSide(PageSide.BACK);
                } else if (PageSide.FRONT.name().equals(content.toString())) {
                    mOutputControl.setPageSide(PageSide.FRONT);
                } else if (PageSide.NEXT.name().equals(content.toString())) {
                    mOutputControl.setPageSide(PageSide.NEXT);
                }
            } else if (OutputControlExtensionAttachment.EL_PAPER_SOURCE.equals(localName)) {
                mOutputControl.setPaperSource(content.toString());
            } else if (OutputControlExtensionAttachment.EL_DESCRIPTION.equals(localName)) {
                mOutputControl.setDescription(content.toString());
            }
        }

        content.setLength(0);
    }

    @Override
    public void endDocument() throws SAXException {
        if (mListener != null) {
            // Fires once per document, after all end tags, with whatever getObject returns at that
            // point.
            mListener.notifyObjectBuilt(getObject());
        }
    }

    public Object getObject() {
        return mReturnedObject;
    }

    public void setObjectBuiltListener(ContentHandlerFactory.ObjectBuiltListener listener) {
        mListener = listener;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // A parser may split text into several calls, hence appending instead of replacing.
        content.append(ch, start, length);
    }

}
