/*
 * Writes a PageLayoutImage as a PageLayoutImage element in the pli namespace. Width and height
 * become integer attributes, the configuration becomes a nested element, and the regions and
 * guidelines are written as two collections. The element and attribute names match what
 * PageLayoutImageDeserializer reads, so the two classes have to change together.
 */
package de.dorrevia.mtext.tonic.pli.serialize.impl;

import de.dorrevia.mtext.tonic.pli.PageLayoutImage;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class PageLayoutImageSerializer extends AbstractSerializer<PageLayoutImage> {

    public static class Factory implements SerializerFactory<PageLayoutImage> {

        public PageLayoutImageSerializer createSerializer() {
            return new PageLayoutImageSerializer();
        }
    }

    public PageLayoutImageSerializer() {
        super("PageLayoutImage");
    }

    @Override
    protected void serializeAttributes(PageLayoutImage value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // The lowercase attribute names width and height are the ones the deserializer reads into
        // its Width and Height props.
        serializeAttribute("width", new IntegerConverter(), value.getWidth(), output);
        serializeAttribute("height", new IntegerConverter(), value.getHeight(), output);
    }

    @Override
    protected void serializeElements(PageLayoutImage value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // Configuration, Regions and Guidelines are the element names that the deserializer
        // registers child processors for, so renaming any of them here breaks reading.
        serializeElement("Configuration", value.getConfiguration(), output, context);
        // The regions are written inside a Regions element, and the deserializer expects Region
        // children inside that wrapper.
        serializeIterable("Regions", value.getRegions(), output, context);
        serializeIterable("Guidelines", value.getGuidelines(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:pli";
    }
}
