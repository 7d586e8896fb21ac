package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScopeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPage;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPageConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RotationConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer to serialize {@link de.dorrevia.mtext.tonic.dom.style.proptypes.Region}
 *
 */
public class RegionSerializer extends AbstractSerializer<Region>
{
    /*-- Factory classes -----------------------------------------------------*/
    /**
     * The factory to create RegionSerializer objects
     */
    public static class Factory implements SerializerFactory<Region>
    {
        @Override
        public RegionSerializer createSerializer()
        {
            // Each call returns a new serializer instance.
            return new RegionSerializer();
        }
    }

    /*-- initialization ------------------------------------------------------*/
    /**
     * The constructor for the serializer
     */
    public RegionSerializer()
    {
        // Element name written for every Region.
        super("Region");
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
    protected void serializeAttributes(final Region value, final Output output, final SerializerContext context)
            throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        // Name, role and contentRotation are always written, with no check against a default
        // value.
        serializeAttribute("name", value.getName(), output);
        serializeAttribute("role", new RoleTypeConverter(), value.getRole(), output);
        serializeAttribute("contentRotation", new RotationConverter(), value.getContentRotation(), output);

        // produceOnLastPage is only written when it differs from RegionProduceOnLastPage.DEFAULT.
        // A reader must therefore take a missing attribute as DEFAULT for the value to survive a
        // round trip.
        if (value.getProduceOnLastPage() != RegionProduceOnLastPage.DEFAULT)
        {
            serializeAttribute("produceOnLastPage", new RegionProduceOnLastPageConverter(),
                    value.getProduceOnLastPage(), output);
        }

        // lastPageScope is likewise left out when it equals PageNumberScope.SECTION, so a missing
        // attribute stands for SECTION.
        if (value.getLastPageScope() != PageNumberScope.SECTION)
        {
            serializeAttribute("lastPageScope", new PageNumberScopeConverter(), value.getLastPageScope(), output);
        }
    }

    /**
     * Serialize the XML child elements of a XML element
     * @param value the object to serialize
     * @param output the output where to write the serialized
     * @param context the context
     * @throws SerializationException on serialization errors
     */
    @Override
    protected void serializeElements(final Region value, final Output output, final SerializerContext context)
            throws SerializationException
    {
        super.serializeElements(value, output, context);

        // The four sides are written as child elements in the order Left, Top, Right, Bottom.
        serializeElement("Left", value.getLeft(), output, context);
        serializeElement("Top", value.getTop(), output, context);
        serializeElement("Right", value.getRight(), output, context);
        serializeElement("Bottom", value.getBottom(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        // Same namespace as the other serializers in this package.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
