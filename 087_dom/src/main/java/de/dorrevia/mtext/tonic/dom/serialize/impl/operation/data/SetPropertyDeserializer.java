/*
 * Reads a SetProperty operation from serialized input. The property name comes from the
 * propertyName attribute and the new value from a Script child element. Both are stored as props
 * and combined with the base class's props in createDeserializedObject.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.SetProperty;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SetPropertyDeserializer extends AbstractOperationDataDeserializer<SetProperty>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<SetProperty>
    {
        public SetPropertyDeserializer createDeserializer()
        {
            return new SetPropertyDeserializer();
        }
    }

    public SetPropertyDeserializer()
    {
        super( "SetProperty" );
    }

    protected void deserializeAttributes( Input input, DeserializerContext context ) throws SerializationException
    {
        super.deserializeAttributes( input, context );

        // Stored as plain text with no converter, because the property name is passed on as a
        // String.
        setProp( "PropertyName", input.getAttributeValue( "propertyName" ) );
    }

    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // Only a Script child is registered here, so a value that arrives as any other element
        // type is never stored in Value.
        registerChildElementProcessor( new ChildElementProcessor<Script>( "Script", Script.class )
        {
            public void processDeserializedChild( Script value ) throws SerializationException
            {
                setProp( "Value", value );
            }
        } );
    }

    protected SetProperty createDeserializedObject()
    {
        // Value is the only prop passed without a cast.
        return new SetProperty( (Boolean) getProp( "Inverted" ),
                                (TreePosition) getProp( "Position" ),
                                (TreePosition) getProp( "Instance" ),
                                (String) getProp( "PropertyName" ),
                                getProp( "Value" ) );
    }
}
