/*
 * Reads a DocumentExtensionDef element. The nested Factory supplies instances, and createBuilder
 * binds a DocumentExtensionDef builder to its parent. Both parent hooks report DocumentElement as
 * the parent type.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class DocumentExtensionDefDeserializer extends ExtensionDefDeserializer<DocumentExtensionDef, DocumentExtensionDef.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<DocumentExtensionDef>
    {
        @Override
        public DocumentExtensionDefDeserializer createDeserializer()
        {
            return new DocumentExtensionDefDeserializer();
        }
    }


    public DocumentExtensionDefDeserializer()
    {
        super("DocumentExtensionDef");
    }


    @Override
    protected DocumentExtensionDef.Builder createBuilder(Object parent)
    {
        // The cast fails with ClassCastException unless the parent is a DocumentElement, which
        // checkParentObject tests for.
        return DocumentExtensionDef.builder((DocumentElement) parent);
    }


    protected Class<?> getParentObjectClass()
    {
        return DocumentElement.class;
    }


    protected boolean checkParentObject(Object parent)
    {
        // Returns false for null, as instanceof does.
        return parent instanceof DocumentElement;
    }


}
