/*
 * Writes a SearchTreeResourceInfo as an element with four string attributes: name, path, title and
 * description. These are the names SearchTreeResourceInfoDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.SearchTreeResourceInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SearchTreeResourceInfoSerializer extends AbstractSerializer<SearchTreeResourceInfo>
{
    public static class Factory implements SerializerFactory<SearchTreeResourceInfo>
    {
        @Override
        public SearchTreeResourceInfoSerializer createSerializer()
        {
            return new SearchTreeResourceInfoSerializer();
        }
    }
    
    public SearchTreeResourceInfoSerializer()
    {
        super("SearchTreeResourceInfo");
    }
    
    @Override
    protected void serializeAttributes(SearchTreeResourceInfo value, Output output, SerializerContext context) throws SerializationException
    {
        // The base attributes are written before the four below.
        super.serializeAttributes(value, output, context);
        
        // The attributes are written in the order name, path, title, description. The deserializer
        // looks each one up by name, so this order need not match its constructor order.
        serializeAttribute("name", value.getName(), output);
        serializeAttribute("path", value.getPath(), output);
        serializeAttribute("title", value.getTitle(), output);
        serializeAttribute("description", value.getDescription(), output);
    }
}
