/*
 * Writes a TextObj's operation as a text-operation element in the textoperation namespace. Font
 * and alignment settings become attributes, followed by a nested page-operation-location element
 * and a text element that holds the text itself. The empty prefix is bound around the whole
 * element, so the unprefixed names resolve to that namespace. TextContentHandler reads this layout
 * back, so attribute names, the color format and the child order must change together.
 */
package de.dorrevia.mtext.documentprocessor.mfd.text;

import de.dorrevia.moms.documentprocessor.operation.text.TextOperation;
import de.dorrevia.mtext.documentprocessor.mfd.serialize.GenericSerializer;
import de.dorrevia.mtext.documentprocessor.mfd.serialize.PageOperationLocationSerializer;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class TextOperationSerializer extends GenericSerializer {
    public TextOperationSerializer() {
        super("textoperation");
    }

    public void serialize(final ContentHandler handler, final TextObj textObj) throws SAXException {
        AttributesImpl atts = new AttributesImpl();
        // Create new prefix mapping for default namespace
        handler.startPrefixMapping("", "textoperation");

        TextOperation operation = textObj.getOperation();
        // font-name is left out when null; the other attributes are written unconditionally.
        if (operation.getFontName() != null) {
            addAttribute(atts, "font-name", operation.getFontName());
        }
        addAttribute(atts, "font-size", Integer.toString(operation.getFontSize()));
        addAttribute(atts, "font-style", Integer.toString(operation.getFontStyle()));
        // getRGB carries alpha in its top byte, which the mask drops. For example, opaque red
        // 0xFFFF0000 is written as "#FF0000".
        addAttribute(atts, "font-color", "#" + String.format("%06X", operation.getTextColor().getRGB() & 0xFFFFFF));
        addAttribute(atts, "vert-align", Integer.toString(operation.getVerticalAlignment()));
        addAttribute(atts, "horiz-align", Integer.toString(operation.getHorizontalAlignment()));
        startElement(handler, "text-operation", atts);

        // The location serializer uses this same namespace, so TextContentHandler receives its
        // element and passes it to the inner location handler.
        new PageOperationLocationSerializer(mMainNamespace).serialize(handler, operation.getLocation());

        startElement(handler, "text");
        characters(handler, operation.getText());
        endElement(handler, "text");

        endElement(handler, "text-operation");
        handler.endPrefixMapping("");
    }
}
