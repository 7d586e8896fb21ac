/*
 * Writes a Parameter as a Parameter element with name and value attributes, after whatever
 * attributes the base serializer writes. TargetSerializer emits a Target's parameters under a
 * Parameters element, and TargetDeserializer reads Parameter children back from that wrapper.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.Parameter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ParameterSerializer extends AbstractSerializer<Parameter> {

    // Methods -------------------------------------------------------------------------------------------------------

    @Override
    protected void serializeAttributes(Parameter object, Output out, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(object, out, context);

        // Neither name nor value is given a converter, unlike the typed attributes in
        // PageSerializer.
        serializeAttribute("name", object.getName(), out);
        serializeAttribute("value", object.getValue(), out);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:oms:input-descriptor";
    }

    // Inner classes -------------------------------------------------------------------------------------------------

    static public class Factory implements SerializerFactory<Parameter> {

        @Override
        public ParameterSerializer createSerializer() {
            return new ParameterSerializer();
        }
    }

    // Constructors --------------------------------------------------------------------------------------------------

    public ParameterSerializer() {
        // TargetDeserializer's inner processor for the Parameters wrapper expects this same
        // element name.
        super("Parameter");
    }
}
