package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Reference;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * The serializer to serialize the {@link Reference} class
 *
 */
public class ReferenceSerializer extends AbstractSerializer<Reference>
{
    /*-- Factory class -------------------------------------------------------*/
    /**
     * The factory to create ReferenceSerializer objects
     */
    public static class Factory implements SerializerFactory<Reference>
    {
        @Override
        public ReferenceSerializer createSerializer()
        {
            // Each call returns a new serializer instance.
            return new ReferenceSerializer();
        }
    }

    /*-- initialization ------------------------------------------------------*/
    /**
     * The constructor
     */
    public ReferenceSerializer()
    {
        // Element name written for every Reference.
        super("Reference");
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
    protected void serializeAttributes(final Reference value, final Output output, final SerializerContext context)
            throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        // XML attribute names are case-sensitive, so a reader must ask for "uRI" with exactly this
        // capitalization. ResponsiveLayoutRefSerializer, by contrast, uses "uri".
        serializeAttribute("uRI", value.getURI(), output);
    }

    @Override
    protected String getNamespace()
    {
        // Same namespace as the other serializers in this package.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
