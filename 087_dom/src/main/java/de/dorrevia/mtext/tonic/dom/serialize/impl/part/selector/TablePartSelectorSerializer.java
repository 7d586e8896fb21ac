/*
 * Writes a TablePartSelector as a "TablePartSelector" element in the dom namespace. The base
 * part-selector serializer writes its elements first, and then each child returned by getChildren
 * is written after them. The nested Factory hands out a new serializer on every call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * XML Serializer for TablePartSelector objects. Part of Tonic - mtext content editor.
 *
 * @see TablePartSelector
 */
public class TablePartSelectorSerializer extends PartSelectorSerializer<TablePartSelector>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<TablePartSelector>
    {
        @Override
        public TablePartSelectorSerializer createSerializer ()
        {
            return new TablePartSelectorSerializer();
        }
    }

    public TablePartSelectorSerializer ()
    {
        super("TablePartSelector");
    }

    @Override
    protected void serializeElements (TablePartSelector value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // Children are written only after the inherited elements, so they always follow the base
        // selector's content, in the order the iterable yields them.
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace ()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
