package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * The serializer to serialize the {@link PageSize} class
 *
 */
public class PageSizeSerializer extends AbstractSerializer<PageSize>
{
    /*-- Factory class -------------------------------------------------------*/
    /**
     * The factory to create PageSizeSerializer objects
     */
    public static class Factory implements SerializerFactory<PageSize>
    {
        @Override
        public PageSizeSerializer createSerializer()
        {
            // Each call returns a new serializer instance.
            return new PageSizeSerializer();
        }
    }

    /*-- initialization ------------------------------------------------------*/
    /**
     * The constructor
     */
    public PageSizeSerializer()
    {
        // Element name written for every PageSize.
        super("PageSize");
    }

    /*-- serialization/deserialization ---------------------------------------*/
    /**
     * Serialize the attributes of the XML element
     * @param value the value to serialize
     * @param output the output
     * @param context the context
     * @throws SerializationException on serialization errors
     */
    @Override
    protected void serializeAttributes(final PageSize value, final Output output, final SerializerContext context)
            throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        // The name is written as a plain string, without a converter.
        serializeAttribute("name", value.getName(), output);
        // Width and height come from the getSerialized getters rather than plain getters.
        // UnitValueConverter turns them into attribute text, so a reader needs the same converter
        // to parse them.
        serializeAttribute("width", new UnitValueConverter(), value.getSerializedWidth(), output);
        serializeAttribute("height", new UnitValueConverter(), value.getSerializedHeight(), output);
    }

    @Override
    protected String getNamespace()
    {
        // Same namespace as the other serializers in this package.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
