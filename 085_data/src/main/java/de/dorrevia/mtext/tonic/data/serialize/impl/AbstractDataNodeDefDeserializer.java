/*
 * Shared deserializer base for data node definitions: it copies the common attributes of a node
 * element into the builder and registers one handler per common child element. Each handler passes
 * its decoded child straight to a single builder setter. Subclasses supply the concrete type and
 * builder, and can add attributes and children by overriding and calling super first. The data
 * type read from the attributes is also kept in a field and exposed through getDataType.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningDef;
import de.dorrevia.mtext.tonic.data.serialize.impl.format.FormatElementProcessor;
import de.dorrevia.mtext.tonic.data.serialize.impl.validation.ValidationElementProcessor;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class AbstractDataNodeDefDeserializer<T extends AbstractDataNodeDef,B extends AbstractDataNodeDef.Builder<T,B>>
        extends AbstractBuilderDeserializer<T,B> {

    /**
     * Defaults to TEXT and changes only when a data-type attribute is present, which matches the
     * serializer: it omits that attribute when the type is TEXT.
     */
    private DataType mDataType = DataType.TEXT;

    protected AbstractDataNodeDefDeserializer(String serializedClassName) {
        super(serializedClassName);
    }

    /**
     * Calls super first, then copies each attribute into the builder. Boolean and hierarchical
     * values go through their converters as read, with no presence check. Data-type is applied
     * only when present, so an absent attribute leaves both the builder and mDataType at their
     * prior values.
     */
    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        mBuilder.setName(input.getAttributeValue("name"));
        mBuilder.setMultiple(new BooleanConverter().deconvert(input.getAttributeValue("multiple")));
        mBuilder.setSearchable(new BooleanConverter().deconvert(input.getAttributeValue("searchable")));
        String dataType = input.getAttributeValue("data-type");
        if (dataType != null) {
            mDataType = new DataTypeConverter().deconvert(dataType);
            mBuilder.setDataType(mDataType);
        }
        mBuilder.setHidden(new BooleanConverter().deconvert(input.getAttributeValue("hidden")));
        mBuilder.setRef(input.getAttributeValue("ref"));
        mBuilder.setRequiresJVM(new BooleanConverter().deconvert(input.getAttributeValue("requires-jvm")));
        mBuilder.setHierarchical(new HierarchicalConverter().deconvert(input.getAttributeValue("hierarchical")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // Description and Script decode to a String and a Script object. The three format handlers
        // below all decode an AbstractValueFormat and differ only in which builder slot they fill:
        // Input, Output or Edit.
        registerChildElementProcessor(new ChildElementProcessor<String>("Description", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                mBuilder.setDescription(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<Script>("Script", Script.class){
            @Override
            public void processDeserializedChild(Script child) throws SerializationException {
                mBuilder.setScriptObject(child);
            }
        });
        registerChildElementProcessor(new FormatElementProcessor("Input", this) {
            @Override
            public void processDeserializedChild(AbstractValueFormat child) {
                mBuilder.setInputFormat(child);
            }
        });
        registerChildElementProcessor(new FormatElementProcessor("Output", this) {
            @Override
            public void processDeserializedChild(AbstractValueFormat child) {
                mBuilder.setOutputFormat(child);
            }
        });
        registerChildElementProcessor(new FormatElementProcessor("Edit", this) {
            @Override
            public void processDeserializedChild(AbstractValueFormat child) {
                mBuilder.setEditFormat(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<String>("Subtype", String.class) {
            @Override
            public void processDeserializedChild(String child) {
                mBuilder.setSubtypeName(child);
            }
        });
        registerChildElementProcessor(new ValidationElementProcessor("Validation", this) {
            @Override
            public void processDeserializedChild(DataNodeValidation child) {
                mBuilder.setValidation(child);
            }
        });
        registerChildElementProcessor(
                new ChildElementProcessor<DataProvisioningDef>("Provisioning", DataProvisioningDef.class) {
                    @Override
                    public void processDeserializedChild(DataProvisioningDef child) {
                        mBuilder.setProvisioning(child);
                    }
                });
    }

    public DataType getDataType() {
        return mDataType;
    }

    /**
     * No parent type is required here: a null class plus a check that always returns true let a
     * node definition be read beneath any parent.
     */
    @Override
    protected Class<?> getParentObjectClass() {
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return true;
    }
}
