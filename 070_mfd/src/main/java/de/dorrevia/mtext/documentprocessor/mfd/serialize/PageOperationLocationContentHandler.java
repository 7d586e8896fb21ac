/*
 * Rebuilds a PageOperationLocation from the attributes of a page-operation-location element during
 * SAX parsing, mirroring what PageOperationLocationSerializer writes. Each such element replaces
 * the held location with a new one, and every other element is ignored. The getter therefore
 * returns the most recent location, or null before one has been seen. TextContentHandler calls
 * startElement on it directly and reads the result right after.
 */
package de.dorrevia.mtext.documentprocessor.mfd.serialize;

import static de.dorrevia.mtext.documentprocessor.mfd.serialize.PageOperationLocationXMLConst.ORIENTATION;
import static de.dorrevia.mtext.documentprocessor.mfd.serialize.PageOperationLocationXMLConst.PAGE_OPERATION_LOCATION;
import static de.dorrevia.mtext.documentprocessor.mfd.serialize.PageOperationLocationXMLConst.POSITION_X;
import static de.dorrevia.mtext.documentprocessor.mfd.serialize.PageOperationLocationXMLConst.POSITION_Y;

import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PageOperationLocationContentHandler extends DefaultHandler {
    private PageOperationLocation mPageOperationLocation;

    @Override
    public void startElement(final String uri, final String localName, final String name, final Attributes atts) throws SAXException {
        // Only the local name is tested, so the element matches in any namespace.
        if (localName.equals(PAGE_OPERATION_LOCATION)) {
            mPageOperationLocation = new PageOperationLocation();
            // Integer.parseInt throws NumberFormatException on an absent or non-integer value, so
            // position-x, position-y and orientation are all required.
            mPageOperationLocation.setPositionX(Integer.parseInt(atts.getValue(POSITION_X)));
            mPageOperationLocation.setPositionY(Integer.parseInt(atts.getValue(POSITION_Y)));
            mPageOperationLocation.setOrientation(Integer.parseInt(atts.getValue(ORIENTATION)));
        }
    }

    public PageOperationLocation getPageOperationLocation() {
        return mPageOperationLocation;
    }
}
