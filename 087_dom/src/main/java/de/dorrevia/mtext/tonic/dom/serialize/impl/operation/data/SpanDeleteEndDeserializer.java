/*
 * Reads a SpanDeleteEnd operation from serialized input. The length and backspace attributes are
 * converted from text into Integer and Boolean props, then combined with the base class's props to
 * build the operation.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.SpanDeleteEnd;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SpanDeleteEndDeserializer extends AbstractOperationDataDeserializer<SpanDeleteEnd>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<SpanDeleteEnd>
    {
        public SpanDeleteEndDeserializer createDeserializer()
        {
            return new SpanDeleteEndDeserializer();
        }
    }

    public SpanDeleteEndDeserializer()
    {
        super( "SpanDeleteEnd" );
    }

    protected void deserializeAttributes( Input input, DeserializerContext context ) throws SerializationException
    {
        super.deserializeAttributes( input, context );

        // These are the same converter types SpanDeleteEndSerializer uses, so each value
        // round-trips; for example length="5" reads back as 5, and the backspace text written for
        // true reads back as true.
        setProp( "Length", new IntegerConverter().deconvert( input.getAttributeValue( "length" ) ) );
        setProp( "Backspace", new BooleanConverter().deconvert( input.getAttributeValue( "backspace" ) ) );
    }

    protected SpanDeleteEnd createDeserializedObject()
    {
        // Length and Backspace are cast to the boxed types the two converters produce.
        return new SpanDeleteEnd( (Boolean) getProp( "Inverted" ),
                                  (TreePosition) getProp( "Position" ),
                                  (TreePosition) getProp( "Instance" ),
                                  (Integer) getProp( "Length" ),
                                  (Boolean) getProp( "Backspace" ) );
    }
}
