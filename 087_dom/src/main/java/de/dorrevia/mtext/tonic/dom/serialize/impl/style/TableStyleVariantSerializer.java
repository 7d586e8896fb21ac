/*
 * Writes TableStyleVariant objects, relying on the inherited style-variant serializer for the
 * content and supplying only the element name and namespace. The name matches the one the
 * deserializer passes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.TableStyleVariant;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

/**
 * Serializer class for {@link TableStyleVariant} instances.
 * 
 *
 */
public class TableStyleVariantSerializer extends AbstractStyleVariantSerializer<TableStyleVariant>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<TableStyleVariant>
    {
        @Override
        public TableStyleVariantSerializer createSerializer()
        {
            return new TableStyleVariantSerializer();
        }
    }
    
    
    public TableStyleVariantSerializer()
    {
        super("TableStyleVariant");
    }


    @Override
    protected String getNamespace()
    {
        // Same namespace string as the Borders, ColumnDefinition and ColumnRule serializers.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
