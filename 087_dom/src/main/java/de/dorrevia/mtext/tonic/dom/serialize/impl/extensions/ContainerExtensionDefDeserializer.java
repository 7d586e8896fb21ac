/*
 * Reads a ContainerExtensionDef element back into the DOM. The nested Factory supplies new
 * instances, and createBuilder starts a ContainerExtensionDef builder bound to the parent object.
 * Both parent hooks name ContainerElement as the parent type.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class ContainerExtensionDefDeserializer extends ExtensionDefDeserializer<ContainerExtensionDef, ContainerExtensionDef.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ContainerExtensionDef>
    {
        @Override
        public ContainerExtensionDefDeserializer createDeserializer()
        {
            return new ContainerExtensionDefDeserializer();
        }
    }


    public ContainerExtensionDefDeserializer()
    {
        super("ContainerExtensionDef");
    }


    @Override
    protected ContainerExtensionDef.Builder createBuilder(Object parent)
    {
        // The cast throws ClassCastException for any parent that is not a ContainerElement.
        // checkParentObject performs the matching instanceof test.
        return ContainerExtensionDef.builder((ContainerElement) parent);
    }


    protected Class<?> getParentObjectClass()
    {
        return ContainerElement.class;
    }


    protected boolean checkParentObject(Object parent)
    {
        // Returns false for null, since instanceof is never true for null.
        return parent instanceof ContainerElement;
    }


}
