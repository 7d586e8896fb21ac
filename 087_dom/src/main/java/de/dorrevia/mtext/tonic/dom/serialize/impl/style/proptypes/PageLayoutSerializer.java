/*
 * Writes a PageLayout as a "PageLayout" element with parentRef as an attribute, followed by its
 * child elements. Each child element name matches a processor registered in
 * PageLayoutDeserializer. The order of the calls in serializeElements sets the order in which the
 * children are written.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * A serializer for PageLayout objects.
 */
public class PageLayoutSerializer extends AbstractSerializer<PageLayout> {

    public static class Factory implements AbstractSerializer.SerializerFactory<PageLayout> {

        @Override
        public PageLayoutSerializer createSerializer() {
            return new PageLayoutSerializer();
        }

    }

    public PageLayoutSerializer() {
        super("PageLayout");
    }

    /**
     * @see AbstractSerializer#serializeAttributes(Object, Output, SerializerContext)
     */
    @Override
    protected void serializeAttributes(PageLayout value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        serializeAttribute("parentRef", value.getParentRef(), output);
    }

    /**
     * @see AbstractSerializer#serializeElements(Object, Output, SerializerContext)
     */
    @Override
    protected void serializeElements(PageLayout value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        serializeElement("PageSize", value.getLocalPageSize(), output, context);
        // The Boolean flag goes through BooleanConverter, the converter PageLayoutDeserializer
        // uses to read it back. The raw cast fits the untyped converter to the call.
        serializeElement("Landscape", (Converter) new BooleanConverter(), value.getLocalLandscape(), output, context);
        serializeElement("PaperSource", value.getLocalPaperSource(), output, context);
        serializeElement("OutputTray", value.getLocalOutputTray(), output, context);
        // The renderer metadata keys are written inside a RendererMetadata wrapper, which the
        // deserializer unwraps into Key children.
        serializeIterable("RendererMetadata", value.getLocalRendererMetadataKeys(), output, context);
        // RegionOrder is written only when the layout reports one, with each entry as a RegionRef
        // element inside the wrapper.
        if (value.hasRegionOrder()) {
            serializeList("RegionOrder", "RegionRef", null, value.getRegionOrder(), output, context);
        }

        // Regions go out as direct children with no wrapper name, matching the top-level Region
        // processor on the reading side.
        serializeChildrenIterable(value.getLocalRegions(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
