/*
 * Writes a Borders value as four child elements, one per side, using the same element names
 * BordersDeserializer registers so the two stay symmetric. The namespace matches the other
 * serializers shown.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer class for {@link Borders} instances.
 * 
 *
 */
public class BordersSerializer extends AbstractSerializer<Borders>
{
    public static class Factory implements SerializerFactory<Borders>
    {
        @Override
        public BordersSerializer createSerializer()
        {
            return new BordersSerializer();
        }
    }

    
    public BordersSerializer()
    {
        super("Borders");
    }

    @Override
    protected void serializeElements(Borders prop, Output output, SerializerContext context) throws SerializationException
    {
        // Inherited elements are written first, then the sides in left, top, right, bottom order,
        // the same order the deserializer passes them to the Borders constructor.
        super.serializeElements(prop, output, context);
        
        serializeElement("Left", prop.getLeft(), output, context);
        serializeElement("Top", prop.getTop(), output, context);
        serializeElement("Right", prop.getRight(), output, context);
        serializeElement("Bottom", prop.getBottom(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
