/*
 * Writes a SpanDataResolve operation under its element name in the dom namespace. No attributes or
 * elements are added, so the output holds only what the base serializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanDataResolve;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class SpanDataResolveSerializer extends AbstractOperationDataSerializer<SpanDataResolve>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<SpanDataResolve>
    {
        public SpanDataResolveSerializer createSerializer()
        {
            return new SpanDataResolveSerializer();
        }
    }

    public SpanDataResolveSerializer()
    {
        super( "SpanDataResolve" );
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
