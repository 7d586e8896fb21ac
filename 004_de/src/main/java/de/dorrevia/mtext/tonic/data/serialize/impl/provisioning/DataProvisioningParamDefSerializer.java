/*
 * Writes a DataProvisioningParamDef as a Parameter element. The element carries a name attribute
 * and merges in the parts of its expression script. The base class calls the attribute, text and
 * element hooks, and each hook adds the matching part of the script through its serializeAdopted
 * counterpart. As a result the script's content sits directly inside Parameter rather than in a
 * nested element of its own.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParamDef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataProvisioningParamDefSerializer extends AbstractSerializer<DataProvisioningParamDef> {

    public static class Factory implements SerializerFactory<DataProvisioningParamDef> {

        @Override
        public DataProvisioningParamDefSerializer createSerializer() {
            return new DataProvisioningParamDefSerializer();
        }
    }

    public DataProvisioningParamDefSerializer() {
        // Parameter is the child name that DataProvisioningDefDeserializer registers inside both
        // wrapper elements.
        super("Parameter");
    }

    @Override
    protected void serializeAttributes(DataProvisioningParamDef value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);

        serializeAttribute("name", value.getName(), output);
        // The expression script's attributes are written onto this same element, next to name.
        serializeAdoptedAttributes(value.getExpressionScript(), output, context);
    }

    @Override
    protected void serializeElementText(DataProvisioningParamDef value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElementText(value, output, context);

        serializeAdoptedElementText(value.getExpressionScript(), output, context);
    }

    @Override
    protected void serializeElements(DataProvisioningParamDef value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);

        // The expression script's child elements follow any elements the base class writes, just
        // as its text follows the base text in serializeElementText.
        serializeAdoptedElements(value.getExpressionScript(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
