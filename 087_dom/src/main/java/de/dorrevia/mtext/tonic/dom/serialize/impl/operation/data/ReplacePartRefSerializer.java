/*
 * Writes a ReplacePartRef operation in the form ReplacePartRefDeserializer reads. The child index
 * becomes a childIndex attribute through IntegerConverter, and the replacement part becomes a
 * nested element. Each is written after the base serializer's output for the same step.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.ReplacePartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ReplacePartRefSerializer extends AbstractOperationDataSerializer<ReplacePartRef>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<ReplacePartRef>
    {
        public ReplacePartRefSerializer createSerializer()
        {
            return new ReplacePartRefSerializer();
        }
    }

    public ReplacePartRefSerializer()
    {
        super( "ReplacePartRef" );
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    protected void serializeAttributes( ReplacePartRef value, Output output, SerializerContext context ) throws SerializationException
    {
        super.serializeAttributes( value, output, context );

        // Uses the same converter type as the reader, so the written text decodes back to the same
        // Integer.
        serializeAttribute( "childIndex", new IntegerConverter(), value.getChildIndex(), output );
    }

    protected void serializeElements( ReplacePartRef value, Output output, SerializerContext context ) throws SerializationException
    {
        super.serializeElements( value, output, context );

        // Passed a null name, like the target in ReplaceParamDefSerializer. On reading, the
        // replacement is matched against part element names such as ParPart or TablePart.
        serializeElement( null, value.getReplacement(), output, context );
    }

}
