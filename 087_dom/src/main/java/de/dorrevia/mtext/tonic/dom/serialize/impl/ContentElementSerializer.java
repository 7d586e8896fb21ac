/*
 * Base serializer for content elements. After the superclass's elements, it writes the element's
 * dynamic style references as a DynamicStyles iterable, the wrapper that
 * ContentElementDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.AbstractElementSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class ContentElementSerializer<T extends ContentElement> extends AbstractElementSerializer<T> {

    protected ContentElementSerializer(String serializedClassName) {
        super(serializedClassName);
    }

    @Override
    protected void serializeElements(T value,
                                     Output output,
                                     SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // Subclasses call super before writing their own elements, so DynamicStyles comes ahead of
        // elements such as VisibleIf or Style.
        serializeIterable("DynamicStyles", value.getDynamicStyleReferences(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
