/*
 * Writes a ReplaceParamDef operation in the form ReplaceParamDefDeserializer reads. The param goes
 * into a param attribute, the target part into a child element, and the resolved params into a
 * ResolvedParams wrapper. Each method writes its own parts after the base serializer has written
 * the shared operation data.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.ReplaceParamDef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ReplaceParamDefSerializer extends AbstractOperationDataSerializer<ReplaceParamDef>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<ReplaceParamDef>
    {
        public ReplaceParamDefSerializer createSerializer()
        {
            return new ReplaceParamDefSerializer();
        }
    }

    public ReplaceParamDefSerializer()
    {
        super( "ReplaceParamDef" );
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    protected void serializeAttributes( ReplaceParamDef value, Output output, SerializerContext context ) throws SerializationException
    {
        super.serializeAttributes( value, output, context );

        serializeAttribute( "param", value.getParam(), output );
    }

    protected void serializeElements( ReplaceParamDef value, Output output, SerializerContext context ) throws SerializationException
    {
        super.serializeElements( value, output, context );

        // Passed a null element name, unlike NewPosition in the move serializer. The reader
        // recognises the target by part element names such as ParPart or TablePart.
        serializeElement( null, value.getTarget(), output, context );

        // The ResolvedParams name here must match the wrapper name registered in the deserializer,
        // or the params are not collected on reading.
        serializeIterable( "ResolvedParams", value.getResolvedParams(), output, context );
    }

}
