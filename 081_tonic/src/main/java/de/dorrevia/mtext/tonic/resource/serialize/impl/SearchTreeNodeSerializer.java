/*
 * Writes a SearchTreeNode as path and totalLength attributes, followed by Subfolders and Resources
 * wrapper elements that each hold one child per item. The names match those
 * SearchTreeNodeDeserializer reads. Attributes and elements are written by separate overrides, and
 * each one calls its base method first.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.SearchTreeNode;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SearchTreeNodeSerializer extends AbstractSerializer<SearchTreeNode>
{
    public static class Factory implements SerializerFactory<SearchTreeNode>
    {
        @Override
        public SearchTreeNodeSerializer createSerializer()
        {
            return new SearchTreeNodeSerializer();
        }
    }
    
    public SearchTreeNodeSerializer()
    {
        super("SearchTreeNode");
    }
    
    @Override
    protected void serializeAttributes(SearchTreeNode value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        
        serializeAttribute("path", value.getPath(), output);
        // IntegerConverter turns getTotalLength into attribute text, which the deserializer reads
        // back with deconvert.
        serializeAttribute("totalLength", new IntegerConverter(), value.getTotalLength(), output);
    }
    
    @Override
    protected void serializeElements(SearchTreeNode value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);
        
        // Subfolders comes before Resources in the output. Both wrapper names must match the ones
        // the deserializer registers.
        serializeIterable("Subfolders", value.getSubfolders(), output, context);
        serializeIterable("Resources", value.getResources(), output, context);
    }
}
