/*
 * Writes a ResponseString as a ResponseString element that carries its getText value in a text
 * attribute, the same name that ResponseStringDeserializer reads.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.ResponseString;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ResponseStringSerializer extends AbstractSerializer<ResponseString>
{
    public static class Factory implements SerializerFactory<ResponseString>
    {
        @Override
        public ResponseStringSerializer createSerializer()
        {
            return new ResponseStringSerializer();
        }
    }
    
    public ResponseStringSerializer()
    {
        super("ResponseString");
    }
    
    @Override
    protected void serializeAttributes(ResponseString value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        
        // If this attribute is renamed without the same change in ResponseStringDeserializer, the
        // text is no longer read back.
        serializeAttribute("text", value.getText(), output);
    }
}
