/*
 * Writes a Page as a Page element in the OMS input-descriptor namespace, with its layout and print
 * settings emitted as attributes. Duplex mode, page side and orientation pass through dedicated
 * converters, and width, height and staple pass through IntegerConverter. Paper source and output
 * tray are written without a converter. The attribute names are the ones PageDeserializer reads,
 * so they must change together.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.Page;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class PageSerializer extends AbstractSerializer<Page> {

    // Methods -------------------------------------------------------------------------------------------------------

    @Override
    protected void serializeAttributes(Page object, Output out, SerializerContext context)
            throws SerializationException {
        // Inherited attributes are written before the Page attributes because super is called
        // first.
        super.serializeAttributes(object, out, context);

        serializeAttribute("duplexMode", new DuplexModeConverter(), object.getDuplexMode(),
                out);
        serializeAttribute("pageSide", new PageSideConverter(), object.getPageSide(), out);
        serializeAttribute("orientation", new PageOrientationConverter(), object.getOrientation(),
                out);
        // These two attributes take the overload without a converter, matching PageDeserializer,
        // which sets them straight from the attribute strings.
        serializeAttribute("paperSource", object.getPaperSource(), out);
        serializeAttribute("outputTray", object.getOutputTray(), out);
        serializeAttribute("pageWidth", new IntegerConverter(), object.getPageWidth(), out);
        serializeAttribute("pageHeight", new IntegerConverter(), object.getPageHeight(), out);
        serializeAttribute("staple", new IntegerConverter(), object.getStaple(), out);
    }

    @Override
    protected String getNamespace() {
        // The Parameter, Replace, Target and UserData serializers return this same string, so
        // changing it here alone would separate Page from its sibling elements.
        return "urn:dorrevia:oms:input-descriptor";
    }

    // Inner classes -------------------------------------------------------------------------------------------------

    static public class Factory implements SerializerFactory<Page> {

        @Override
        public PageSerializer createSerializer() {
            return new PageSerializer();
        }
    }

    // Constructors --------------------------------------------------------------------------------------------------

    public PageSerializer() {
        super("Page");
    }
}
