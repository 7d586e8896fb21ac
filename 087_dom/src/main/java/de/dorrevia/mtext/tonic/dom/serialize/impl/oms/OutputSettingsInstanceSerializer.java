/*
 * Writes an OutputSettingsInstance as an "OutputSettingsInstance" element in the dom namespace,
 * with no attributes of its own. After the inherited elements it writes a "Parameters" wrapper and
 * then a "Targets" wrapper.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class OutputSettingsInstanceSerializer extends AbstractSerializer<OutputSettingsInstance>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<OutputSettingsInstance>
    {
        @Override
        public OutputSettingsInstanceSerializer createSerializer()
        {
            return new OutputSettingsInstanceSerializer();
        }
    }

    public OutputSettingsInstanceSerializer()
    {
        super("OutputSettingsInstance");
    }

    @Override
    protected void serializeElements(OutputSettingsInstance object, Output serializer, SerializerContext context) throws SerializationException
    {
        super.serializeElements(object, serializer, context);
        serializeIterable("Parameters", object.getParameters(), serializer, context);
        // Unlike OutputSettingsSerializer, which writes targets as bare children, this class
        // groups the targets under a "Targets" wrapper element.
        serializeIterable("Targets", object.getTargets(), serializer, context);
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
