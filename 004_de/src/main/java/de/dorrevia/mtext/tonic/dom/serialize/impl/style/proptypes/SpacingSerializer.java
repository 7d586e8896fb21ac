package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolutionConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer to serialize {@link de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing}
 *
 */
public class SpacingSerializer extends AbstractSerializer<Spacing>
{
    /*-- Factory classes -----------------------------------------------------*/
    /**
     * The factory to create SpacingSerializer objects
     */
    public static class Factory implements SerializerFactory<Spacing>
    {
        @Override
        public SpacingSerializer createSerializer()
        {
            // Each call returns a new serializer instance.
            return new SpacingSerializer();
        }
    }

    /*-- initialization ------------------------------------------------------*/
    /**
     * The constructor for the serializer
     */
    public SpacingSerializer()
    {
        // Element name written for every Spacing.
        super("Spacing");
    }

    /*-- serialization/deserialization ---------------------------------------*/
    /**
     * Serialize the XML attributes of a XML element
     * @param value the object to serialize
     * @param output the output where to write the serialized
     * @param context the context
     * @throws SerializationException on serialization errors
     */
    @Override
    protected void serializeAttributes(final Spacing value, final Output output, final SerializerContext context)
            throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        // Only the resolution is an attribute. The distance goes into the element text.
        serializeAttribute("resolution", new SpacingResolutionConverter(), value.getResolution(), output);
    }

    /**
     * Serialize the XML text content of a XML element
     * @param value the object to serialize
     * @param output the output where to write the serialized
     * @param context the context
     * @throws SerializationException on serialization errors
     */
    @Override
    protected void serializeElementText(final Spacing value, final Output output, final SerializerContext context)
            throws SerializationException
    {
        // The base text is written first, and the distance text follows it.
        super.serializeElementText(value, output, context);

        // The text is produced through the context rather than directly by the converter, and the
        // Spacing itself is passed along with its distance.
        final String text = context.getSerializedText(value, new UnitValueConverter(), value.getDistance());
        serializeText(text, output);
    }

    @Override
    protected String getNamespace()
    {
        // Same namespace as the other serializers in this package.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
