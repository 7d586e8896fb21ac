/*
 * Writes a SearchTreeFolderInfo as attributes only. Name and description are written as given, and
 * the two boolean flags go through BooleanConverter. The attribute names are the ones
 * SearchTreeFolderInfoDeserializer reads.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.SearchTreeFolderInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SearchTreeFolderInfoSerializer extends AbstractSerializer<SearchTreeFolderInfo>
{
    public static class Factory implements SerializerFactory<SearchTreeFolderInfo>
    {
        @Override
        public SearchTreeFolderInfoSerializer createSerializer()
        {
            return new SearchTreeFolderInfoSerializer();
        }
    }
    
    public SearchTreeFolderInfoSerializer()
    {
        super("SearchTreeFolderInfo");
    }
    
    @Override
    protected void serializeAttributes(SearchTreeFolderInfo value, Output output, SerializerContext context) throws SerializationException
    {
        // The base attributes are written before this type's own attributes.
        super.serializeAttributes(value, output, context);
        
        serializeAttribute("name", value.getName(), output);
        serializeAttribute("description", value.getDescription(), output);
        // The converter overload turns isParentFolder into attribute text. The deserializer
        // applies deconvert from the same converter type to read it back.
        serializeAttribute("parentFolder", new BooleanConverter(), value.isParentFolder(), output);
        // containsResources follows the same convert and deconvert pairing under its own attribute
        // name.
        serializeAttribute("containsResources", new BooleanConverter(), value.isContainsResources(), output);
    }
}
