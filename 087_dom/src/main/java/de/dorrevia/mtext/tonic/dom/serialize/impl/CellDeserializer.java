/*
 * Rebuilds a Cell inside a RowElement from XML on top of non-leaf content-element handling. Column
 * span and row span can arrive as plain attributes or as script child elements, and both paths
 * write the same builder property. Header cell ids are split into an array by
 * StringArrayConverter. Style and Container children are registered, and the nested Factory
 * supplies a fresh instance per read.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.StringArrayConverter;

/**
 * Deserializes an .xml file into a Cell object.
 */
public class CellDeserializer
    extends NonLeafContentElementDeserializer<Cell, Cell.Builder>
{
    /**
     * Factory for this deserializer. Used to register this deserializer with the AbstractDeserializer class.
     */
    public static class Factory implements DeserializerFactory<Cell>
    {
        @Override
        public CellDeserializer createDeserializer()
        {
            // A new instance per call keeps each read's mBuilder separate.
            return new CellDeserializer();
        }
    }
    
    
    public CellDeserializer()
    {
        super("Cell");
    }
    
    
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
    {
        super.deserializeAttributes(input, context);
        
        // Attribute strings are stored directly as span scripts; if a ColSpan or RowSpan element
        // is also present, whichever setter runs later wins.
        mBuilder.setColSpanScript(input.getAttributeValue("colSpan"));
        mBuilder.setRowSpanScript(input.getAttributeValue("rowSpan"));
        
        // The converter turns the attribute string into the array of header cell ids.
        mBuilder.setHeaderCellIds(new StringArrayConverter().deconvert(input.getAttributeValue("headerCellIds")));
    }
    
    
    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();
        
        // This child-element form of the column span uses the same setter as the colSpan
        // attribute.
        registerChildElementProcessor(new ChildElementProcessor<Script>("ColSpan", Script.class)
            {
                @Override
                public void processDeserializedChild(Script child) throws SerializationException
                {
                    mBuilder.setColSpanScript(child);
                }
            });
        
        registerChildElementProcessor(new ChildElementProcessor<Script>("RowSpan", Script.class)
            {
                @Override
                public void processDeserializedChild(Script child) throws SerializationException
                {
                    mBuilder.setRowSpanScript(child);
                }
            });
        
        registerChildElementProcessor(new ChildElementProcessor<CellStyle>("Style", CellStyle.class)
            {
                @Override
                public void processDeserializedChild(CellStyle child) throws SerializationException
                {
                    mBuilder.setStyle(child);
                }
            });
        
        // No callback override: Container children are left to the base ChildElementProcessor
        // behaviour.
        registerChildElementProcessor(new ChildElementProcessor<Container>("Container", Container.class));
    }
    
    
    @Override
    protected Cell.Builder createBuilder(Object parent)
    {
        // The cast requires a RowElement parent; any other non-null parent fails with
        // ClassCastException.
        return Cell.builder((RowElement)parent);
    }
    
    
    protected Class<?> getParentObjectClass()
    {
        return RowElement.class;
    }


    protected boolean checkParentObject(Object parent)
    {
        // Uses the same type that createBuilder casts to, so a parent that passes this check also
        // passes that cast.
        return parent instanceof RowElement;
    }
    
}
