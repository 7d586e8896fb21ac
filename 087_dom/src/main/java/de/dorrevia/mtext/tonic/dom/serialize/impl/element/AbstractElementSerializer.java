/*
 * Shared writing logic for DOM elements. It adds an id attribute, writes the comments inside a
 * "Comments" wrapper, and filters children so that temporary elements are not saved. Subclasses
 * supply the element name through the constructor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.element;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Basic elements serializer.
 */
public abstract class AbstractElementSerializer<T extends AbstractElement> extends AbstractSerializer<T>
{
    protected AbstractElementSerializer(final String serializedClassName)
    {
        super(serializedClassName);
    }

    @Override
    protected void serializeAttributes(T obj, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(obj, output, context);
        this.serializeAttribute("id", obj.getId(), output);
    }

    /**
     * A child is written only if it passes two checks: an AbstractElement marked temporary is
     * skipped, and every other child is then left to context.shouldSerializeChild. Because &&
     * short-circuits, the context is never consulted for a temporary element.
     */
    protected <X> boolean shouldSerializeChild(final X child, final SerializerContext context)
    {
        boolean result = true;
        if (child instanceof AbstractElement)
        {
            // do not save temporary elements
            result = ! ((AbstractElement) child).isTemporary();
        }

        return result && context.shouldSerializeChild(child);
    }

    @Override
    protected void serializeElements(T obj, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(obj, output, context);

        // All comments go under one "Comments" element, which is the wrapper that
        // AbstractElementDeserializer expects.
        this.serializeIterable("Comments", obj.getComments(), output, context);
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
