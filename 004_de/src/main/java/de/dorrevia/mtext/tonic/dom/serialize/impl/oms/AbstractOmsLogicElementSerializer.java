/*
 * Adds a ForEach child element to the serialized form of each OMS logic element, after whatever
 * elements the base serializer writes. It also fixes the namespace its subclasses use.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.AbstractOmsLogicElement;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractOmsLogicElementSerializer<T extends AbstractOmsLogicElement> extends AbstractSerializer<T> {
    protected AbstractOmsLogicElementSerializer(String serializedClassName) {
        super(serializedClassName);
    }

    protected void serializeElements(T value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // This is written after the base elements, so a subclass that calls super first, as
        // KeySerializer does, emits ForEach ahead of its own elements.
        serializeElement("ForEach", value.getForEach(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
