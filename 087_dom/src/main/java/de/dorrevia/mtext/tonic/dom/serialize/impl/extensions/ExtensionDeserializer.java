/*
 * Common base for the extension deserializers. It binds T and B to the Extension types and passes
 * the serialized class name on.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementDeserializer;

public abstract class ExtensionDeserializer<T extends Extension<?, ?, ?>, B extends Extension.Builder<T, B, ?>>
    extends AbstractElementDeserializer<T, B>
{
    protected ExtensionDeserializer(String serializedClassName)
    {
        super(serializedClassName);
    }
}
