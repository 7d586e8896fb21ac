/*
 * Writes a ColumnDefinition as width and gap attributes formatted with DualUnitValueConverter,
 * plus a Rule child element holding its LineStyle. Attribute names, element name and converter
 * type match those ColumnDefinitionDeserializer uses to read it.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DualUnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer class for {@link ColumnDefinition} instances.
 * 
 *
 */
public class ColumnDefinitionSerializer extends AbstractSerializer<ColumnDefinition>
{
    public static class Factory implements SerializerFactory<ColumnDefinition>
    {
        @Override
        public ColumnDefinitionSerializer createSerializer()
        {
            return new ColumnDefinitionSerializer();
        }
    }

    
    public ColumnDefinitionSerializer()
    {
        super("ColumnDefinition");
    }

    @Override
    protected void serializeAttributes(ColumnDefinition prop, Output output, SerializerContext context) throws SerializationException
    {
        // Inherited attributes are written before width and gap, and the same converter type the
        // deserializer uses formats both values.
        super.serializeAttributes(prop, output, context);

        serializeAttribute("width", new DualUnitValueConverter(), prop.getWidth(), output);
        serializeAttribute("gap", new DualUnitValueConverter(), prop.getGap(), output);
    }

    @Override
    protected void serializeElements(ColumnDefinition prop, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(prop, output, context);
        
        // The rule is a LineStyle and goes out as a nested Rule element after any inherited
        // elements, not as an attribute.
        serializeElement("Rule", prop.getRule(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
