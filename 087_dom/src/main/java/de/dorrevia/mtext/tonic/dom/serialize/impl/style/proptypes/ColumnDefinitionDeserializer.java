/*
 * Reads a ColumnDefinition from two attributes and one child element: width and gap are parsed
 * from text with DualUnitValueConverter, and a Rule child is deserialized as a LineStyle. All
 * three values go into the inherited property store under capitalized keys.
 * createDeserializedObject combines them into a ColumnDefinition.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DualUnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer class for {@link ColumnDefinition} instances.
 * 
 *
 */
public class ColumnDefinitionDeserializer extends AbstractPropDeserializer<ColumnDefinition>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ColumnDefinition>
    {
        @Override
        public ColumnDefinitionDeserializer createDeserializer()
        {
            return new ColumnDefinitionDeserializer();
        }
    }

    
    public ColumnDefinitionDeserializer()
    {
        super("ColumnDefinition");
    }
    
    
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        
        // Attribute names are lower case while the property keys are capitalized; the serializer
        // writes the same lower-case names. A fresh converter is built for each attribute.
        setProp("Width", new DualUnitValueConverter().deconvert(input.getAttributeValue("width")));
        setProp("Gap", new DualUnitValueConverter().deconvert(input.getAttributeValue("gap")));
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();
        
        registerChildElementProcessor(new ChildElementProcessor<LineStyle>("Rule", LineStyle.class)
        {
            @Override
            public void processDeserializedChild(LineStyle child) throws SerializationException
            {
                setProp("Rule", child);
            }
        });
    }

    @Override
    protected ColumnDefinition createDeserializedObject()
    {
        // The casts expect DualUnitValueConverter to yield a UnitValue; arguments go in width,
        // gap, rule order.
        return new ColumnDefinition((UnitValue)getProp("Width"), (UnitValue)getProp("Gap"), (LineStyle)getProp("Rule"));
    }
}
