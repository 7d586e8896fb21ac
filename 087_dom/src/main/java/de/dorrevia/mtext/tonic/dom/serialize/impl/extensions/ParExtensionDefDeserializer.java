/*
 * Reads a ParExtensionDef element. The nested Factory supplies instances, and createBuilder binds
 * a ParExtensionDef builder to its parent. Both parent hooks name ParElement as the parent type.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ParExtensionDefDeserializer extends ExtensionDefDeserializer<ParExtensionDef, ParExtensionDef.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ParExtensionDef>
    {
        @Override
        public ParExtensionDefDeserializer createDeserializer()
        {
            return new ParExtensionDefDeserializer();
        }
    }


    public ParExtensionDefDeserializer()
    {
        super("ParExtensionDef");
    }


    @Override
    protected ParExtensionDef.Builder createBuilder(Object parent)
    {
        // The cast throws ClassCastException for any parent that is not a ParElement.
        return ParExtensionDef.builder((ParElement) parent);
    }


    protected Class<?> getParentObjectClass()
    {
        return ParElement.class;
    }


    protected boolean checkParentObject(Object parent)
    {
        // False for null, since instanceof never matches null.
        return parent instanceof ParElement;
    }


}
