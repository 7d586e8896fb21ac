/*
 * Reads a DataProvisioningDef element back into an immutable DataProvisioningDef by collecting its
 * parts as named props and building the object only at the end. The attributes name and
 * dataMapping become the Name and DataMapping props. The Parameter children inside the Parameters
 * and DataMappingParameters wrapper elements are deserialized as DataProvisioningParamDef and
 * appended to props of the same names. createDeserializedObject then reads all four props and
 * passes them to the constructor. The attribute and element names mirror those written by
 * DataProvisioningDefSerializer, so the two classes round-trip each other.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.provisioning;

import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParamDef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer implementation for {@link DataProvisioningDef}
 */
public class DataProvisioningDefDeserializer extends AbstractPropDeserializer<DataProvisioningDef> {

    /**
     * Deserializer factory for {@link DataProvisioningDef}
     */
    public static class Factory implements DeserializerFactory<DataProvisioningDef> {

        @Override
        public DataProvisioningDefDeserializer createDeserializer() {
            // Each call returns a new instance, so the props gathered for one element never carry
            // over into another.
            return new DataProvisioningDefDeserializer();
        }
    }

    public DataProvisioningDefDeserializer() {
        super("DataProvisioningDef");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        // The base attributes are read first, and only then are this type's own props set on top
        // of them.
        super.deserializeAttributes(input, context);

        // The lowercase attribute names must match those written by DataProvisioningDefSerializer.
        // Whatever getAttributeValue returns for an absent attribute is stored unchanged.
        setProp("Name", input.getAttributeValue("name"));
        setProp("DataMapping", input.getAttributeValue("dataMapping"));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // Paremeters
        registerChildElementProcessor(
                new AbstractDeserializer.WrapperChildElementProcessor("Parameters") {

                    @Override
                    protected void initChildElementProcessors() {
                        // Both wrappers register a processor for the same element name, Parameter.
                        // The enclosing wrapper alone decides whether a child lands in Parameters
                        // or DataMappingParameters.
                        registerChildElementProcessor(
                                new AbstractDeserializer.ChildElementProcessor<DataProvisioningParamDef>
                                        ("Parameter", DataProvisioningParamDef.class) {

                                    @Override
                                    public void processDeserializedChild(DataProvisioningParamDef child)
                                            throws SerializationException {
                                        // The qualified this sends the child to the outer
                                        // deserializer's props. Repeated addProp calls build up
                                        // the list that createDeserializedObject later reads as an
                                        // Iterable.
                                        DataProvisioningDefDeserializer.this.addProp("Parameters", child);
                                    }
                                }
                        );
                    }
                }
        );

        // DataMappingParameters
        registerChildElementProcessor(
                new AbstractDeserializer.WrapperChildElementProcessor("DataMappingParameters") {

                    @Override
                    protected void initChildElementProcessors() {
                        registerChildElementProcessor(
                                new AbstractDeserializer.ChildElementProcessor<DataProvisioningParamDef>
                                        ("Parameter", DataProvisioningParamDef.class) {

                                    @Override
                                    public void processDeserializedChild(DataProvisioningParamDef child)
                                            throws SerializationException {
                                        // Works like the Parameters branch but fills a separate
                                        // prop, so the two lists are kept apart.
                                        DataProvisioningDefDeserializer.this.addProp("DataMappingParameters", child);
                                    }
                                }
                        );
                    }
                }
        );
    }

    @Override
    protected DataProvisioningDef createDeserializedObject() {
        // The constructor takes its arguments in the order name, parameters, dataMapping,
        // dataMappingParameters. This differs from the order of the attributes, so the casts and
        // their positions must stay aligned with the constructor.
        return new DataProvisioningDef(
                (String) getProp("Name"),
                (Iterable<DataProvisioningParamDef>) getProp("Parameters"),
                (String) getProp("DataMapping"),
                (Iterable<DataProvisioningParamDef>) getProp("DataMappingParameters")
        );
    }
}
