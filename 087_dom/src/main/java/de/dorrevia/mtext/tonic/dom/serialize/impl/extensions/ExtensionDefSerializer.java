/*
 * Common base for the definition serializers. It passes the serialized class name on and fixes the
 * namespace URI.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.extensions;

import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementSerializer;

public abstract class ExtensionDefSerializer<T extends ExtensionDef> extends AbstractElementSerializer<T>
{
    protected ExtensionDefSerializer(String serializedClassName)
    {
        super(serializedClassName);
    }


    @Override
    protected String getNamespace()
    {
        // Subclasses that override this return the same string.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
