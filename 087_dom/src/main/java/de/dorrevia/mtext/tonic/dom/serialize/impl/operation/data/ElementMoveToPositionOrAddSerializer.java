/*
 * Writes an ElementMoveToPositionOrAdd operation under its element name in the dom namespace. It
 * first writes whatever the operation-data base class writes, then adds a NewPosition child
 * element. The nested Factory returns a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.ElementMoveToPositionOrAdd;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ElementMoveToPositionOrAddSerializer extends AbstractOperationDataSerializer<ElementMoveToPositionOrAdd>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<ElementMoveToPositionOrAdd>
    {
        public ElementMoveToPositionOrAddSerializer createSerializer()
        {
            return new ElementMoveToPositionOrAddSerializer();
        }
    }

    public ElementMoveToPositionOrAddSerializer()
    {
        super( "ElementMoveToPositionOrAdd" );
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    protected void serializeElements( ElementMoveToPositionOrAdd value, Output output, SerializerContext context ) throws SerializationException
    {
        super.serializeElements( value, output, context );
        // Runs after the base elements, so NewPosition is always the last child element.
        serializeElement( "NewPosition", value.getNewPosition(), output, context );
    }

}
