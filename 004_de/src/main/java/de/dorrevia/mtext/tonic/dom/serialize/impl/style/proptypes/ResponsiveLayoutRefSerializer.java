package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * The serializer to serialize the {@link ResponsiveLayoutRef} class
 *
 */
public class ResponsiveLayoutRefSerializer extends AbstractSerializer<ResponsiveLayoutRef>
{
    /*-- Factory class -------------------------------------------------------*/
    /**
     * The factory to create ResponsiveLayoutRefSerializer objects
     */
    public static class Factory implements SerializerFactory<ResponsiveLayoutRef>
    {
        @Override
        public ResponsiveLayoutRefSerializer createSerializer()
        {
            // Each call returns a new serializer instance.
            return new ResponsiveLayoutRefSerializer();
        }
    }

    /*-- initialization ------------------------------------------------------*/
    /**
     * The constructor
     */
    public ResponsiveLayoutRefSerializer()
    {
        // This element name must equal the one ResponsiveLayoutRefDeserializer uses.
        super("ResponsiveLayoutRef");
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
    protected void serializeAttributes(final ResponsiveLayoutRef value, final Output output,
            final SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        // ResponsiveLayoutRefDeserializer reads this exact lowercase name.
        serializeAttribute("uri", value.getUri(), output);
    }

    @Override
    protected String getNamespace()
    {
        // Same namespace as the other serializers in this package.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
