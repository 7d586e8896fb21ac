/*
 * Reads a Parameter element into a DataProvisioningParamDef. The name comes from an attribute,
 * while the expression script has no element of its own. An adopted processor reads a Script from
 * the Parameter element's own content and stores it. This matches
 * DataProvisioningParamDefSerializer, which writes the script's attributes, text and child
 * elements onto the Parameter element.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParamDef;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataProvisioningParamDefDeserializer extends AbstractPropDeserializer<DataProvisioningParamDef> {

    public static class Factory implements DeserializerFactory<DataProvisioningParamDef> {

        @Override
        public DataProvisioningParamDefDeserializer createDeserializer() {
            return new DataProvisioningParamDefDeserializer();
        }
    }

    public DataProvisioningParamDefDeserializer() {
        super("Parameter");
    }

    @Override
    protected void deserializeAttributes(final Input input, final DeserializerContext context) throws
            SerializationException {
        super.deserializeAttributes(input, context);
        setProp("Name", input.getAttributeValue("name"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // An adopted processor is used rather than a child element processor because the
        // serializer writes the Script's parts onto the Parameter element itself, not into a
        // nested element.
        registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
            @Override
            public void processDeserializedAdopted(final Script adopted) throws SerializationException {
                setProp("ExpressionScript", adopted);
            }
        });
    }

    @Override
    protected DataProvisioningParamDef createDeserializedObject() {
        // The name comes from the attribute step and the script from the adopted processor; the
        // two are the only properties this class sets.
        return new DataProvisioningParamDef((String) getProp("Name"), (Script) getProp("ExpressionScript"));
    }
}
