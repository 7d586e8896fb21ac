/*
 * Rebuilds a SearchTreeFolderInfo from four attributes. Name and description are stored as
 * strings. parentFolder and containsResources first go through BooleanConverter.deconvert, and the
 * result is stored. createDeserializedObject then reads the four props back in constructor order.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.SearchTreeFolderInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SearchTreeFolderInfoDeserializer extends AbstractPropDeserializer<SearchTreeFolderInfo>
{   
    public static class Factory implements DeserializerFactory<SearchTreeFolderInfo>
    {
        @Override
        public SearchTreeFolderInfoDeserializer createDeserializer()
        {
            return new SearchTreeFolderInfoDeserializer();
        }
    }
    
    public SearchTreeFolderInfoDeserializer()
    {
        super("SearchTreeFolderInfo");
    }
    
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);

        // The prop keys are capitalised and the attribute names are not; createDeserializedObject
        // looks values up by these keys.
        setProp("Name", input.getAttributeValue("name"));
        setProp("Description", input.getAttributeValue("description"));
        // Each flag gets a new BooleanConverter, and the prop holds its deconvert result, not the
        // raw attribute string.
        setProp("ParentFolder", new BooleanConverter().deconvert(input.getAttributeValue("parentFolder")));
        setProp("ContainsResources", new BooleanConverter().deconvert(input.getAttributeValue("containsResources")));
    }
    
    @Override
    protected SearchTreeFolderInfo createDeserializedObject()
    {
        // The argument order Name, Description, ParentFolder, ContainsResources follows the
        // SearchTreeFolderInfo constructor.
        return new SearchTreeFolderInfo(getProp("Name"), getProp("Description"), getProp("ParentFolder"), getProp("ContainsResources"));
    }
}
