/*
 * Writes a SpanDeleteEnd operation as two attributes, length and backspace, after the base
 * serializer's attributes. IntegerConverter and BooleanConverter turn the values into text that
 * SpanDeleteEndDeserializer converts back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanDeleteEnd;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SpanDeleteEndSerializer extends AbstractOperationDataSerializer<SpanDeleteEnd>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<SpanDeleteEnd>
    {
        public SpanDeleteEndSerializer createSerializer()
        {
            return new SpanDeleteEndSerializer();
        }
    }

    public SpanDeleteEndSerializer()
    {
        super( "SpanDeleteEnd" );
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    protected void serializeAttributes( SpanDeleteEnd value, Output output, SerializerContext context ) throws SerializationException
    {
        super.serializeAttributes( value, output, context );

        // A new converter is created for each attribute. The deserializer decodes each value with
        // the matching converter type.
        serializeAttribute( "length", new IntegerConverter(), value.getLength(), output );
        serializeAttribute( "backspace", new BooleanConverter(), value.isBackspace(), output );
    }

}
