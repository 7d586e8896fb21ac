/*
 * Rebuilds a ResponseString from its element. While attributes are read, the text attribute is
 * stored as the Text property, and that property is later handed to the ResponseString
 * constructor.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.ResponseString;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ResponseStringDeserializer extends AbstractPropDeserializer<ResponseString>
{   
    public static class Factory implements DeserializerFactory<ResponseString>
    {
        @Override
        public ResponseStringDeserializer createDeserializer()
        {
            return new ResponseStringDeserializer();
        }
    }
    
    public ResponseStringDeserializer()
    {
        super("ResponseString");
    }
    
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        // The base method runs first, so any base attributes are read before Text is set.
        super.deserializeAttributes(input, context);

        setProp("Text", input.getAttributeValue("text"));
    }
    
    @Override
    protected ResponseString createDeserializedObject()
    {
        // Text holds exactly what getAttributeValue returned for the text attribute, passed on
        // with no converter.
        return new ResponseString(getProp("Text"));
    }
}
