/*
 * Writes a SetProperty operation in the form SetPropertyDeserializer reads: the property name as a
 * propertyName attribute, then the value as a nested element, each after the base serializer's
 * output.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SetProperty;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SetPropertySerializer extends AbstractOperationDataSerializer<SetProperty>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<SetProperty>
    {
        public SetPropertySerializer createSerializer()
        {
            return new SetPropertySerializer();
        }
    }

    public SetPropertySerializer()
    {
        super( "SetProperty" );
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    protected void serializeAttributes( SetProperty value, Output output, SerializerContext context ) throws SerializationException
    {
        super.serializeAttributes( value, output, context );

        // Written as text with no converter, matching the deserializer's direct string read of
        // propertyName.
        serializeAttribute( "propertyName", value.getPropertyName(), output );
    }

    protected void serializeElements( SetProperty value, Output output, SerializerContext context ) throws SerializationException
    {
        super.serializeElements( value, output, context );

        // The value is written under a null element name. On reading, only an element matching
        // Script is taken as the value.
        serializeElement( null, value.getValue(), output, context );
    }

}
