/*
 * Writes a DataProvisioningParamDef as a Parameter element in the tonic dom namespace. The name is
 * an attribute, and the expression script is adopted. Its attributes, text and child elements are
 * written in three separate phases into the Parameter element itself instead of a nested element.
 * DataProvisioningParamDefDeserializer reads it back with an adopted Script processor.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParamDef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataProvisioningParamDefSerializer extends AbstractSerializer<DataProvisioningParamDef> {

    public static class Factory implements SerializerFactory<DataProvisioningParamDef> {

        public DataProvisioningParamDefSerializer createSerializer() {
            return new DataProvisioningParamDefSerializer();
        }
    }


    public DataProvisioningParamDefSerializer() {
        super("Parameter");
    }

    @Override
    protected void serializeAttributes(final DataProvisioningParamDef value, final Output output,
                                       final SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("name", value.getName(), output);
        // The adopted script attributes share the Parameter element with name, so they are written
        // in the same attribute phase, right after it.
        serializeAdoptedAttributes(value.getExpressionScript(), output, context);
    }

    @Override
    protected void serializeElementText(final DataProvisioningParamDef value, final Output output,
                                        final SerializerContext context) throws SerializationException {
        super.serializeElementText(value, output, context);
        // The script's element text goes in the text phase, so the element's text belongs to the
        // script and not to the parameter.
        serializeAdoptedElementText(value.getExpressionScript(), output, context);
    }

    @Override
    protected void serializeElements(final DataProvisioningParamDef value, final Output output,
                                     final SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);
        // The script's child elements are added last, completing the three-part split of the
        // adopted script across one element.
        serializeAdoptedElements(value.getExpressionScript(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
