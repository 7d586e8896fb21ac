/*
 * Rebuilds a SearchTreeNode from path and totalLength attributes plus two wrapper elements,
 * Subfolders and Resources. Attribute reading stores Path and a TotalLength converted by
 * IntegerConverter. Child processing appends each SearchTreeFolderInfo inside Subfolders and each
 * SearchTreeResourceInfo inside Resources under keys of the same names. createDeserializedObject
 * then combines the four props, so each must be stored under exactly these keys.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.SearchTreeFolderInfo;
import de.dorrevia.mtext.tonic.resource.SearchTreeNode;
import de.dorrevia.mtext.tonic.resource.SearchTreeResourceInfo;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SearchTreeNodeDeserializer extends AbstractPropDeserializer<SearchTreeNode>
{
    public static class Factory implements DeserializerFactory<SearchTreeNode>
    {
        @Override
        public SearchTreeNodeDeserializer createDeserializer()
        {
            return new SearchTreeNodeDeserializer();
        }
    }
    
    public SearchTreeNodeDeserializer()
    {
        super("SearchTreeNode");
    }
    
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        
        setProp("Path", input.getAttributeValue("path"));
        // totalLength goes through IntegerConverter.deconvert, so the stored prop is the
        // converter's result and not the attribute string.
        setProp("TotalLength", new IntegerConverter().deconvert(input.getAttributeValue("totalLength")));
    }
    
    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();
        
        // Each wrapper registers its own inner processor, so each child type is handled inside the
        // wrapper that registers it.
        registerChildElementProcessor(new WrapperChildElementProcessor("Subfolders")
        {
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<SearchTreeFolderInfo>("SearchTreeFolderInfo", SearchTreeFolderInfo.class)
                {
                    @Override
                    public void processDeserializedChild(SearchTreeFolderInfo child)
                            throws SerializationException
                    {
                        // Each folder child inside Subfolders adds one entry under the Subfolders
                        // key; for example, two folders give two addProp calls.
                        addProp("Subfolders", child);
                    }
                });
            }
        });
        
        registerChildElementProcessor(new WrapperChildElementProcessor("Resources")
        {
            protected void initChildElementProcessors()
            {
                registerChildElementProcessor(new ChildElementProcessor<SearchTreeResourceInfo>("SearchTreeResourceInfo", SearchTreeResourceInfo.class)
                {
                    @Override
                    public void processDeserializedChild(SearchTreeResourceInfo child)
                            throws SerializationException
                    {
                        // Resources children build up the same way under their own key, kept apart
                        // from Subfolders.
                        addProp("Resources", child);
                    }
                });
            }
        });
    }
    
    @Override
    protected SearchTreeNode createDeserializedObject()
    {
        // The argument order Path, Subfolders, Resources, TotalLength differs from the order in
        // which attributes and children are read; it follows the constructor.
        return new SearchTreeNode(getProp("Path"), getProp("Subfolders"), getProp("Resources"), getProp("TotalLength"));
    }
}
