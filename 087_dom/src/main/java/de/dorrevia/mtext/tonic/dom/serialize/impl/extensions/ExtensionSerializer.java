/*
 * Writes an Extension element. After the base class writes its own elements, the children come
 * from one of two lists. When the extension reports an original last-changed definition, that
 * definition's children are written. Otherwise the extension's own children are written. The
 * method never writes both lists. The namespace URI returned here is shared by every subclass.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class ExtensionSerializer<T extends Extension> extends AbstractElementSerializer<T>
{
    protected ExtensionSerializer(String serializedClassName)
    {
        super(serializedClassName);
    }


    @Override
    protected void serializeElements(T value, Output output, SerializerContext context) throws SerializationException
    {
        // The base elements are written first, so the children written below always follow them in
        // the output.
        super.serializeElements(value, output, context);

        // A null result means no original definition exists, and the else branch writes the
        // extension's own children instead.
        ExtensionDef extensionDef = value.getOriginalLastChangedExtensionDef();
        if (extensionDef != null)
        {
            // special case: display original def only
            serializeChildrenIterable(extensionDef.getChildren(), output, context);
        }
        else
        {
            serializeChildrenIterable(value.getChildren(), output, context);
        }
    }


    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
