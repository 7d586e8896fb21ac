/*
 * Writes a ColumnRule as three attributes, width, style and color, each formatted with the same
 * converter type its deserializer uses to read it back. It adds no child elements of its own.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnRule;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnRuleStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer class for {@link ColumnRule} instances.
 * 
 *
 */
public class ColumnRuleSerializer extends AbstractSerializer<ColumnRule>
{
    public static class Factory implements SerializerFactory<ColumnRule>
    {
        @Override
        public ColumnRuleSerializer createSerializer()
        {
            return new ColumnRuleSerializer();
        }
    }

    
    public ColumnRuleSerializer()
    {
        super("ColumnRule");
    }

    @Override
    protected void serializeAttributes(ColumnRule prop, Output output, SerializerContext context) throws SerializationException
    {
        // Inherited attributes come first; the attribute names stay lower case to match the names
        // ColumnRuleDeserializer reads.
        super.serializeAttributes(prop, output, context);
        
        serializeAttribute("width", new UnitValueConverter(), prop.getWidth(), output);
        serializeAttribute("style", new ColumnRuleStyleConverter(), prop.getStyle(), output);
        serializeAttribute("color", new ColorConverter(), prop.getColor(), output);
    }

    @Override
    protected String getNamespace()
    {
        // Same namespace string as the other serializers shown.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
