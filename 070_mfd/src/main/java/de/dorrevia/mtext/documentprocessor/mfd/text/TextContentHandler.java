/*
 * Rebuilds a TextObj from the text-operation XML that TextOperationSerializer writes, and ignores
 * elements outside the textoperation namespace. The text-operation element creates the
 * TextOperation from its attributes. The text element collects character data until it closes. Any
 * other element in the namespace goes to an inner location handler. When text-operation ends, the
 * listener, if one is set, receives the finished object.
 */
package de.dorrevia.mtext.documentprocessor.mfd.text;

import de.dorrevia.moms.documentprocessor.operation.text.TextOperation;
import de.dorrevia.mtext.documentprocessor.mfd.serialize.PageOperationLocationContentHandler;
import de.dorrevia.mtext.util.StringUtilities;

import java.awt.Color;

import org.apache.fop.util.ContentHandlerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TextContentHandler extends DefaultHandler implements ContentHandlerFactory.ObjectSource {
    /**
     * Created when text-operation starts; later elements write into its operation, so
     * text-operation must open before them.
     */
    private TextObj mObj;
    private ContentHandlerFactory.ObjectBuiltListener mListener;
    /**
     * Non-null only between the start and end of a text element, which confines character
     * collection to that element's content.
     */
    private StringBuilder mText;
    private final PageOperationLocationContentHandler mPageOperationLocationContentHandler = new PageOperationLocationContentHandler();

    @Override
    public void startElement(final String uri, final String localName, final String name, final Attributes attributes) throws SAXException {
        if ("textoperation".equals(uri)) {
            if (localName.equals("text-operation")) {
                TextOperation operation = new TextOperation();
                mObj = new TextObj(operation);
                operation.setFontName(attributes.getValue("font-name"));
                operation.setFontSize(Integer.parseInt(attributes.getValue("font-size")));
                operation.setFontStyle(Integer.parseInt(attributes.getValue("font-style")));
                String fontColor = attributes.getValue("font-color");
                // font-color, vert-align and horiz-align are optional and keep the operation's
                // defaults when missing or empty, while font-size and font-style must parse as
                // integers. Color.decode reads the serializer's "#RRGGBB" form, so "#FF0000" gives
                // red.
                if (!StringUtilities.isEmpty(fontColor)) {
                    operation.setTextColor(Color.decode(fontColor));
                }
                String alignment = attributes.getValue("vert-align");
                if (!StringUtilities.isEmpty(alignment)) {
                    operation.setVerticalAlignment(Integer.parseInt(alignment));
                }
                alignment = attributes.getValue("horiz-align");
                if (!StringUtilities.isEmpty(alignment)) {
                    operation.setHorizontalAlignment(Integer.parseInt(alignment));
                }
            } else if (localName.equals("text")) {
                mText = new StringBuilder();
            } else {
                // The location is read right after forwarding, so an element the inner handler
                // ignores leaves whatever location it last built, or null.
                mPageOperationLocationContentHandler.startElement(uri, localName, name, attributes);
                mObj.getOperation().setLocation(mPageOperationLocationContentHandler.getPageOperationLocation());
            }
        }
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        // SAX may split one text across several calls, so the chunks are appended.
        if (mText != null) {
            mText.append(ch, start, length);
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) throws SAXException {
        if ("textoperation".equals(uri)) {
            if (localName.equals("text-operation")) {
                if (mListener != null) {
                    mListener.notifyObjectBuilt(mObj);
                }
            } else if (localName.equals("text")) {
                // Resetting to null stops character data after the text element from being
                // collected.
                mObj.getOperation().setText(mText.toString());
                mText = null;
            }
        }
    }

    @Override
    public Object getObject() {
        return mObj;
    }

    @Override
    public void setObjectBuiltListener(final ContentHandlerFactory.ObjectBuiltListener listener) {
        mListener = listener;
    }
}
