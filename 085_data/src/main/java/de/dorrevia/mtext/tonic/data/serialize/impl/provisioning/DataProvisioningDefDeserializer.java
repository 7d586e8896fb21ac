/*
 * Reads a DataProvisioningDef element. The name and dataMapping attributes go straight into string
 * properties. Two wrapper elements, Parameters and DataMappingParameters, each hold Parameter
 * children; these are read as DataProvisioningParamDef objects and appended to a list property
 * named after their wrapper. createDeserializedObject then passes the two strings and the two
 * collected lists to the DataProvisioningDef constructor, in the layout
 * DataProvisioningDefSerializer writes.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParamDef;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataProvisioningDefDeserializer extends AbstractPropDeserializer<DataProvisioningDef> {

    public static class Factory implements DeserializerFactory<DataProvisioningDef> {

        @Override
        public DataProvisioningDefDeserializer createDeserializer() {
            return new DataProvisioningDefDeserializer();
        }
    }

    public DataProvisioningDefDeserializer() {
        super("DataProvisioningDef");
    }

    @Override
    protected void deserializeAttributes(final Input input, final DeserializerContext context) throws
            SerializationException {
        super.deserializeAttributes(input, context);

        setProp("Name", input.getAttributeValue("name"));
        setProp("DataMapping", input.getAttributeValue("dataMapping"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // The wrapper processor only opens the Parameters element, and its own registered
        // processor handles each Parameter inside. addProp appends rather than replaces, so three
        // Parameter children give a Parameters property with three entries in reading order.
        registerChildElementProcessor(new WrapperChildElementProcessor("Parameters") {

            @Override
            protected void initChildElementProcessors() {
                // The class argument fixes the type each Parameter is read as.
                // DataProvisioningParam uses the same element name, so DataProvisioningParamDef
                // has to be named here.
                registerChildElementProcessor(
                        new ChildElementProcessor<DataProvisioningParamDef>("Parameter",
                                DataProvisioningParamDef.class) {

                            @Override
                            public void processDeserializedChild(
                                    final DataProvisioningParamDef child)
                                    throws SerializationException {
                                addProp("Parameters", child);
                            }
                        });
            }
        });

        // Same structure as Parameters, but the children land in a separate DataMappingParameters
        // list. The two parameter sets use different keys and so stay apart, even though both use
        // Parameter elements.
        registerChildElementProcessor(new WrapperChildElementProcessor(
                "DataMappingParameters") {

            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(
                        new ChildElementProcessor<DataProvisioningParamDef>("Parameter",
                                DataProvisioningParamDef.class) {

                            @Override
                            public void processDeserializedChild(final DataProvisioningParamDef child)
                                    throws SerializationException {
                                addProp("DataMappingParameters", child);
                            }
                        });
            }
        });
    }

    @Override
    protected DataProvisioningDef createDeserializedObject() {
        // Both list properties are cast to Iterable; their contents are whatever addProp collected
        // inside the matching wrapper.
        return new DataProvisioningDef((String) getProp("Name"),
                (Iterable<DataProvisioningParamDef>) getProp("Parameters"),
                (String) getProp("DataMapping"),
                (Iterable<DataProvisioningParamDef>) getProp("DataMappingParameters"));
    }
}
