/*
 * Rebuilds a SearchTreeResourceInfo from its name, path, title and description attributes. Each
 * string is stored as a prop, and the props are then passed to the constructor.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.SearchTreeResourceInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SearchTreeResourceInfoDeserializer extends AbstractPropDeserializer<SearchTreeResourceInfo>
{   
    public static class Factory implements DeserializerFactory<SearchTreeResourceInfo>
    {
        @Override
        public SearchTreeResourceInfoDeserializer createDeserializer()
        {
            return new SearchTreeResourceInfoDeserializer();
        }
    }
    
    public SearchTreeResourceInfoDeserializer()
    {
        super("SearchTreeResourceInfo");
    }
    
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        // All four values are stored exactly as read, with no converter.
        setProp("Name", input.getAttributeValue("name"));
        setProp("Path", input.getAttributeValue("path"));
        setProp("Title", input.getAttributeValue("title"));
        setProp("Description", input.getAttributeValue("description"));
    }
    
    @Override
    protected SearchTreeResourceInfo createDeserializedObject()
    {
        // The constructor takes Path before Name, the reverse of the reading order above. Swapping
        // these two keys would mix up the two fields.
        return new SearchTreeResourceInfo(getProp("Path"), getProp("Name"), getProp("Title"), getProp("Description"));
    }
}
