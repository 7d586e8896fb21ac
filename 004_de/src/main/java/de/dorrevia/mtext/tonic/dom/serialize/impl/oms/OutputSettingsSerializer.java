/*
 * Writes OutputSettings as a staple attribute, then four wrapped lists, then the targets,
 * mirroring the structure OutputSettingsDeserializer expects. Parameters, DataDefinition,
 * RendererMetadata and UserData each become one wrapper element, and each Target is written
 * directly under OutputSettings.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class OutputSettingsSerializer extends AbstractSerializer<OutputSettings> {
    public static class Factory implements AbstractSerializer.SerializerFactory<OutputSettings> {
        public OutputSettingsSerializer createSerializer() {
            return new OutputSettingsSerializer();
        }
    }

    public OutputSettingsSerializer() {
        super("OutputSettings");
    }

    protected void serializeAttributes(OutputSettings value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        serializeAttribute("staple", new BooleanConverter(), value.getStaple(), output);
    }

    protected void serializeElements(OutputSettings value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // These wrapper names must equal the wrapper names that OutputSettingsDeserializer
        // registers. Renaming one on either side breaks the pairing.
        serializeIterable("Parameters", value.getParameters(), output, context);
        serializeIterable("DataDefinition", value.getDataDefinition(), output, context);
        serializeIterable("RendererMetadata", value.getRendererMetadataKeys(), output, context);
        serializeIterable("UserData", value.getUserData(), output, context);

        // Targets go out without a wrapper and after the four lists. This matches the
        // deserializer, which registers Target as a direct child element.
        serializeChildrenIterable(value.getTargets(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
