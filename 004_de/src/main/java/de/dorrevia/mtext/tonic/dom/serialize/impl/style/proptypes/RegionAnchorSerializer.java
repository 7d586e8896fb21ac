package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSideConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer to serialize {@link de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor}
 *
 */
public class RegionAnchorSerializer extends AbstractSerializer<RegionAnchor>
{
    /*-- Factory classes -----------------------------------------------------*/
    /**
     * The factory to create RegionAnchorSerializer objects
     */
    public static class Factory implements SerializerFactory<RegionAnchor>
    {
        @Override
        public RegionAnchorSerializer createSerializer()
        {
            // Each call returns a new serializer instance.
            return new RegionAnchorSerializer();
        }
    }

    /*-- initialization ------------------------------------------------------*/
    /**
     * The constructor for the serializer
     */
    public RegionAnchorSerializer()
    {
        // Element name written for every RegionAnchor.
        super("RegionAnchor");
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
    protected void serializeAttributes(final RegionAnchor value, final Output output,
            final SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        // Both values are turned into attribute text by their own converter. A reader must use the
        // matching converter's deconvert, as TabDeserializer does for its attributes.
        serializeAttribute("distance", new UnitValueConverter(), value.getDistance(), output);
        serializeAttribute("anchorSide", new AnchorSideConverter(), value.getAnchorSide(), output);
    }

    @Override
    protected String getNamespace()
    {
        // Same namespace as the other serializers in this package.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
