/*
 * Writes a PageOperationLocation as one empty page-operation-location element in the namespace
 * given at construction, with x, y and orientation as decimal attributes.
 * PageOperationLocationContentHandler reads the same three attributes back with Integer.parseInt,
 * so the names and the number format must stay in step between the two.
 */
package de.dorrevia.mtext.documentprocessor.mfd.serialize;

import static de.dorrevia.mtext.documentprocessor.mfd.serialize.PageOperationLocationXMLConst.ORIENTATION;
import static de.dorrevia.mtext.documentprocessor.mfd.serialize.PageOperationLocationXMLConst.PAGE_OPERATION_LOCATION;
import static de.dorrevia.mtext.documentprocessor.mfd.serialize.PageOperationLocationXMLConst.POSITION_X;
import static de.dorrevia.mtext.documentprocessor.mfd.serialize.PageOperationLocationXMLConst.POSITION_Y;

import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class PageOperationLocationSerializer extends GenericSerializer {
    public PageOperationLocationSerializer(String mainNamespace) {
        super(mainNamespace);
    }

    public void serialize(ContentHandler handler, PageOperationLocation location) throws SAXException {
        AttributesImpl atts = new AttributesImpl();
        // Example: a location at x 120, y 80 with orientation 90 becomes position-x="120"
        // position-y="80" orientation="90".
        addAttribute(atts, POSITION_X, Integer.toString(location.getPositionX()));
        addAttribute(atts, POSITION_Y, Integer.toString(location.getPositionY()));
        addAttribute(atts, ORIENTATION, Integer.toString(location.getOrientation()));

        // The end follows the start at once, so the element has no children or text.
        startElement(handler, PAGE_OPERATION_LOCATION, atts);
        endElement(handler, PAGE_OPERATION_LOCATION);
    }
}
