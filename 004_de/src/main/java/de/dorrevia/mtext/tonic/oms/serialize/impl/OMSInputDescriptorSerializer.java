/*
 * Writes an OMSInputDescriptor as four wrapped lists, Parameters, UserData, Targets and Documents,
 * after the base class's elements and in the input-descriptor namespace; it adds no attributes of
 * its own.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.OMSInputDescriptor;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class OMSInputDescriptorSerializer extends AbstractSerializer<OMSInputDescriptor> {

    public static class Factory implements AbstractSerializer.SerializerFactory<OMSInputDescriptor> {
        @Override
        public OMSInputDescriptorSerializer createSerializer() {
            return new OMSInputDescriptorSerializer();
        }
    }

    public OMSInputDescriptorSerializer() {
        super("OMSInputDescriptor");
    }

    @Override
    protected void serializeElements(OMSInputDescriptor value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);

        // The order of these calls is the order of the elements in the output, and the wrapper
        // names must match those registered in OMSInputDescriptorDeserializer for a round trip.
        serializeIterable("Parameters", value.getParameters(), output, context);
        serializeIterable("UserData", value.getUserData(), output, context);
        serializeIterable("Targets", value.getTargets(), output, context);
        serializeIterable("Documents", value.getDocuments(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:oms:input-descriptor";
    }
}
