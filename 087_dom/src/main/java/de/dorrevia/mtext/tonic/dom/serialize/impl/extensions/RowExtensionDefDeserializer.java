/*
 * Reads a RowExtensionDef element. The nested Factory supplies instances, and createBuilder binds
 * a RowExtensionDef builder to its parent. Both parent hooks report RowElement as the parent type.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class RowExtensionDefDeserializer extends ExtensionDefDeserializer<RowExtensionDef, RowExtensionDef.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<RowExtensionDef>
    {
        @Override
        public RowExtensionDefDeserializer createDeserializer()
        {
            return new RowExtensionDefDeserializer();
        }
    }


    public RowExtensionDefDeserializer()
    {
        super("RowExtensionDef");
    }


    @Override
    protected RowExtensionDef.Builder createBuilder(Object parent)
    {
        // The cast throws ClassCastException for any parent that is not a RowElement.
        return RowExtensionDef.builder((RowElement) parent);
    }


    protected Class<?> getParentObjectClass()
    {
        return RowElement.class;
    }


    protected boolean checkParentObject(Object parent)
    {
        // Returns false for null, as instanceof does.
        return parent instanceof RowElement;
    }

}
