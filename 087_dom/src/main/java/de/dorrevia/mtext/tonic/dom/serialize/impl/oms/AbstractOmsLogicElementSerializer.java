/*
 * Base serializer for OMS logic elements in the dom namespace. After the inherited elements it
 * writes the element's ForEach as a "ForEach" child, the same name
 * AbstractOmsLogicElementDeserializer registers. Subclasses such as KeySerializer call super
 * first, so ForEach comes before their own elements.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.AbstractOmsLogicElement;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractOmsLogicElementSerializer<T extends AbstractOmsLogicElement> extends AbstractSerializer<T>
{
    protected AbstractOmsLogicElementSerializer(String serializedClassName)
    {
        super(serializedClassName);
    }

    @Override
    protected void serializeElements(T object, Output serializer, SerializerContext context) throws SerializationException
    {
        super.serializeElements(object, serializer, context);
        serializeElement("ForEach", object.getForEach(), serializer, context);
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
