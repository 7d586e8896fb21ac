/*
 * Implements XWPFWriter.IRelationshipFactory for an XWPFFooterEx by passing every
 * createRelationship call on to that footer.
 */
package de.dorrevia.mtext.convert.xwpf;

import org.apache.poi.POIXMLDocumentPart;
import org.apache.poi.POIXMLFactory;
import org.apache.poi.POIXMLRelation;

class XWPFFooterExRelationshipFactory implements XWPFWriter.IRelationshipFactory
{
    final XWPFWriter.XWPFFooterEx outer;

    XWPFFooterExRelationshipFactory(XWPFWriter.XWPFFooterEx outer)
    {
        this.outer = outer;
    }

    @Override
    public POIXMLDocumentPart createRelationship(final POIXMLRelation descriptor,
        final POIXMLFactory factory, final int idx, boolean noRelation)
    {
        // All four arguments are passed on unchanged, and the footer's result or exception is
        // returned as it is.
        return (outer.createRelationship(descriptor, factory, idx, noRelation));
    }
}
