/*
 * Writes OutputSettings as an "OutputSettings" element in the dom namespace, the reverse of
 * OutputSettingsDeserializer. It writes a "staple" attribute, then four wrapped lists, and finally
 * the targets as bare children.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class OutputSettingsSerializer extends AbstractSerializer<OutputSettings>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<OutputSettings>
    {
        @Override
        public OutputSettingsSerializer createSerializer()
        {
            return new OutputSettingsSerializer();
        }
    }

    public OutputSettingsSerializer()
    {
        super("OutputSettings");
    }

    @Override
    protected void serializeAttributes(OutputSettings object, Output serializer, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(object, serializer, context);
        // The raw Converter cast turns off the generic check between BooleanConverter and the
        // value of getStaple. OutputSettingsDeserializer reads the same attribute back with
        // BooleanConverter.
        serializeAttribute("staple", (Converter) new BooleanConverter(), object.getStaple(), serializer);
    }

    @Override
    protected void serializeElements(OutputSettings object, Output serializer, SerializerContext context) throws SerializationException
    {
        super.serializeElements(object, serializer, context);
        // The wrapper names Parameters, DataDefinition, RendererMetadata and UserData must stay
        // equal to the WrapperChildElementProcessor names in OutputSettingsDeserializer for these
        // lists to be matched when reading.
        serializeIterable("Parameters", object.getParameters(), serializer, context);
        serializeIterable("DataDefinition", object.getDataDefinition(), serializer, context);
        serializeIterable("RendererMetadata", object.getRendererMetadataKeys(), serializer, context);
        serializeIterable("UserData", object.getUserData(), serializer, context);
        // Targets come last and have no wrapper, which matches the "Target" processor registered
        // directly on OutputSettingsDeserializer.
        serializeChildrenIterable(object.getTargets(), serializer, context);
    }

    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
