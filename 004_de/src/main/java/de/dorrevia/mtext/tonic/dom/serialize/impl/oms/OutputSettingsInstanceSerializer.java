/*
 * Writes an OutputSettingsInstance as two wrapper elements, Parameters and then Targets, each
 * holding one child per item of the matching collection, after whatever elements the base
 * serializer writes. Unlike OutputSettingsSerializer, this class wraps the targets and writes no
 * staple attribute or other sections.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class OutputSettingsInstanceSerializer extends AbstractSerializer<OutputSettingsInstance> {
    public static class Factory implements AbstractSerializer.SerializerFactory<OutputSettingsInstance> {
        public OutputSettingsInstanceSerializer createSerializer() {
            return new OutputSettingsInstanceSerializer();
        }
    }

    public OutputSettingsInstanceSerializer() {
        super("OutputSettingsInstance");
    }

    protected void serializeElements(OutputSettingsInstance value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        serializeIterable("Parameters", value.getParameters(), output, context);
        serializeIterable("Targets", value.getTargets(), output, context);
    }

    protected String getNamespace() {
        // This is the same namespace string the other serializers in this package return.
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
