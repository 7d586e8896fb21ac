/*
 * Writes a ParPartInstance in the shared dom namespace: first the output of
 * AbstractPartInstanceSerializer, then every child of the instance. Each call to the Factory's
 * createSerializer returns a new instance.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for the class {@link ParPartInstance}.
 */
public class ParPartInstanceSerializer extends AbstractPartInstanceSerializer<ParPartInstance>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<ParPartInstance>
    {
        @Override
        public ParPartInstanceSerializer createSerializer()
        {
            return new ParPartInstanceSerializer();
        }
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    public ParPartInstanceSerializer()
    {
        super("ParPartInstance");
    }

    @Override
    protected void serializeElements(ParPartInstance parPartInstance, Output output, SerializerContext context) throws SerializationException
    {
        // Inherited elements are written before the children, so the children come last inside the
        // element.
        super.serializeElements(parPartInstance, output, context);

        // ParPartInstanceDeserializer registers processors for seven part instance kinds, and a
        // child of any other kind written here has no dedicated processor there.
        serializeChildrenIterable(parPartInstance.getChildren(), output, context);
    }
}
