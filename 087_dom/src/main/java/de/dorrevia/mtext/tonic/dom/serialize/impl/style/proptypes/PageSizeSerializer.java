/*
 * Writes a PageSize as a "PageSize" element. The name attribute is plain text, and the width and
 * height attributes are formatted by UnitValueConverter. The sizes come from getSerializedWidth
 * and getSerializedHeight, and PageSizeDeserializer passes that pair back to PageSize.newPageSize.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * A serializer for PageSize objects.
 */
public class PageSizeSerializer extends AbstractSerializer<PageSize> {

    public static class Factory implements AbstractSerializer.SerializerFactory<PageSize> {

        /**
         * @see SerializerFactory#createSerializer()
         */
        public PageSizeSerializer createSerializer() {
            return new PageSizeSerializer();
        }

    }

    public PageSizeSerializer() {
        super("PageSize");
    }

    /**
     * @see AbstractSerializer#serializeAttributes(Object, Output, SerializerContext)
     */
    @Override
    protected void serializeAttributes(PageSize value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        // The name is written without a converter. Each of the two sizes gets a new
        // UnitValueConverter, matching how PageSizeDeserializer converts them back.
        serializeAttribute("name", value.getName(), output);
        serializeAttribute("width", new UnitValueConverter(), value.getSerializedWidth(), output);
        serializeAttribute("height", new UnitValueConverter(), value.getSerializedHeight(), output);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
