/*
 * Common base for the definition deserializers. It binds T and B to the ExtensionDef types and
 * passes the serialized class name on.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementDeserializer;

public abstract class ExtensionDefDeserializer<T extends ExtensionDef<?, ?, ?>, B extends ExtensionDef.Builder<T, B, ?>>
    extends AbstractElementDeserializer<T, B>
{
    protected ExtensionDefDeserializer(String serializedClassName)
    {
        super(serializedClassName);
    }
}
