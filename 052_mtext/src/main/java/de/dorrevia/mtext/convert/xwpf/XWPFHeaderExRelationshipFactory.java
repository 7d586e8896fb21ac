/*
 * Implements XWPFWriter.IRelationshipFactory for an XWPFHeaderEx by passing every
 * createRelationship call on to that header.
 */
package de.dorrevia.mtext.convert.xwpf;

import org.apache.poi.POIXMLDocumentPart;
import org.apache.poi.POIXMLFactory;
import org.apache.poi.POIXMLRelation;

class XWPFHeaderExRelationshipFactory implements XWPFWriter.IRelationshipFactory
{
    final XWPFWriter.XWPFHeaderEx outer;

    XWPFHeaderExRelationshipFactory(XWPFWriter.XWPFHeaderEx outer)
    {
        this.outer = outer;
    }

    @Override
    public POIXMLDocumentPart createRelationship(final POIXMLRelation descriptor,
        final POIXMLFactory factory, final int idx, boolean noRelation)
    {
        // All four arguments are passed on unchanged, and the header's result or exception is
        // returned as it is.
        return (outer.createRelationship(descriptor, factory, idx, noRelation));
    }
}
