/*
 * Reads a ColumnRule entirely from attributes and registers no child elements: width goes through
 * UnitValueConverter, style through ColumnRuleStyleConverter and color through ColorConverter.
 * Each parsed value is stored under a capitalized key, and createDeserializedObject casts them
 * back to build the ColumnRule.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnRule;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnRuleStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnRuleStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer class for {@link ColumnRule} instances.
 * 
 *
 */
public class ColumnRuleDeserializer extends AbstractPropDeserializer<ColumnRule>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ColumnRule>
    {
        @Override
        public ColumnRuleDeserializer createDeserializer()
        {
            return new ColumnRuleDeserializer();
        }
    }

    
    public ColumnRuleDeserializer()
    {
        super("ColumnRule");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        
        // Width here goes through UnitValueConverter, whereas ColumnDefinition uses
        // DualUnitValueConverter; both results are cast to UnitValue. The lower-case attribute
        // names match those ColumnRuleSerializer writes.
        setProp("Width", new UnitValueConverter().deconvert(input.getAttributeValue("width")));
        setProp("Style", new ColumnRuleStyleConverter().deconvert(input.getAttributeValue("style")));
        setProp("Color", new ColorConverter().deconvert(input.getAttributeValue("color")));
    }

    @Override
    protected ColumnRule createDeserializedObject()
    {
        // Arguments go in width, style, color order, and each cast must match the type the
        // converter stored under that key.
        return new ColumnRule((UnitValue)getProp("Width"), (ColumnRuleStyle)getProp("Style"), (Color)
            getProp("Color"));
    }
}
