/*
 * Reads a Page element back into a Page by filling a Page.Builder from the element's attributes.
 * Duplex mode, page side and orientation go through the same converter classes that PageSerializer
 * writes with, and pageWidth, pageHeight and staple go through IntegerConverter. paperSource and
 * outputTray are copied as raw attribute strings. The attribute names match the ones
 * PageSerializer writes, so a rename has to be made on both sides.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.Page;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class PageDeserializer extends AbstractBuilderDeserializer<Page, Page.Builder> {

    // Methods -------------------------------------------------------------------------------------------------------

    @Override
    protected Class<?> getParentObjectClass() {
        // Returning null here, together with checkParentObject accepting everything, puts no
        // restriction on the parent object a Page may be read under.
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parentObject) {
        return true;
    }

    @Override
    protected Page.Builder createBuilder(Object parentObject) {
        // The parent object is ignored, and each call starts a new, empty builder.
        return Page.builder();
    }

    @Override
    protected void deserializeAttributes(Input in, DeserializerContext context) throws SerializationException {
        // Inherited attributes are read first, into the same mBuilder that the Page-specific
        // values below are set on.
        super.deserializeAttributes(in, context);

        mBuilder.setDuplexMode(new DuplexModeConverter().deconvert(in.getAttributeValue("duplexMode")));
        mBuilder.setPageSide(new PageSideConverter().deconvert(in.getAttributeValue("pageSide")));
        mBuilder.setOrientation(new PageOrientationConverter().deconvert(in.getAttributeValue(
                "orientation")));
        mBuilder.setPaperSource(in.getAttributeValue("paperSource"));
        mBuilder.setOutputTray(in.getAttributeValue("outputTray"));
        // pageWidth, pageHeight and staple each get their own new IntegerConverter, so no
        // converter instance is shared between attributes.
        mBuilder.setPageWidth(new IntegerConverter().deconvert(in.getAttributeValue("pageWidth")));
        mBuilder.setPageHeight(new IntegerConverter().deconvert(in.getAttributeValue("pageHeight")));
        mBuilder.setStaple(new IntegerConverter().deconvert(in.getAttributeValue("staple")));
    }

    // Inner classes -------------------------------------------------------------------------------------------------

    static public class Factory implements AbstractDeserializer.DeserializerFactory<Page> {

        @Override
        public PageDeserializer createDeserializer() {
            return new PageDeserializer();
        }
    }

    // Constructors --------------------------------------------------------------------------------------------------

    public PageDeserializer() {
        // "Page" is the same element name that PageSerializer passes to its super constructor.
        super("Page");
    }
}
