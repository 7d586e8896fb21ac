/*
 * Writes a TargetParam as a "Parameter" element in the tonic dom namespace. Its name and value
 * become attributes, added after whatever attributes the superclass writes. The object has no
 * child elements or text of its own. The factory creates a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.oms;

import de.dorrevia.mtext.tonic.dom.oms.TargetParam;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class TargetParamSerializer extends AbstractSerializer<TargetParam> {

    public static class Factory implements SerializerFactory<TargetParam> {

        public TargetParamSerializer createSerializer() {
            return new TargetParamSerializer();
        }
    }

    public TargetParamSerializer() {
        super("Parameter");
    }

    protected void serializeAttributes(TargetParam value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        // The name attribute is written before the value attribute, and both are written through
        // the plain string overload.
        serializeAttribute("name", value.getName(), output);
        serializeAttribute("value", value.getValue(), output);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
