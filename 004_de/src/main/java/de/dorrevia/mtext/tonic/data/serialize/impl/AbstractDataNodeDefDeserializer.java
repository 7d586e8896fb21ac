/*
 * Shared reading logic for data node definitions, which concrete subclasses bind to a builder
 * type. Attributes are copied into the builder. Child elements are routed by element name to
 * processors, each of which sets one builder field. The data type is also kept in a field that
 * starts as TEXT, because the serializer leaves out the data-type attribute for TEXT; getDataType
 * exposes it to code that holds this deserializer.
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

public abstract class AbstractDataNodeDefDeserializer<T extends AbstractDataNodeDef, B extends AbstractDataNodeDef.Builder<T, B>>
	extends AbstractBuilderDeserializer<T,B>
{

	/**
	 * Per deserializer instance. It changes only when a data-type attribute is present, otherwise
	 * it stays TEXT.
	 */
	private DataType mDataType = DataType.TEXT;

	protected AbstractDataNodeDefDeserializer(String serializedClassName) {
		super(serializedClassName);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		// No particular parent class is required; checkParentObject accepts every parent.
		return null;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		// any parent object is accepted
		return true;
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		// Lets the base class read its attributes before the node-specific ones are set.
		super.deserializeAttributes(input, context);
		mBuilder.setName(input.getAttributeValue("name"));
		// The serializer writes multiple, searchable, hidden and requires-jvm only when they are
		// true.
		mBuilder.setMultiple(new BooleanConverter().deconvert(input.getAttributeValue("multiple")));
		mBuilder.setSearchable(new BooleanConverter().deconvert(input.getAttributeValue("searchable")));
		String dataType = input.getAttributeValue("data-type");
		if(dataType != null) {
			// The builder's data type is set only when the attribute is present, so otherwise the
			// builder keeps its own default.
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
		registerChildElementProcessor(new ChildElementProcessor<String>("Description", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setDescription(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Script>("Script", Script.class) {
			@Override
			public void processDeserializedChild(Script child) throws SerializationException {
				mBuilder.setScriptObject(child);
			}
		});
		// Input, Output and Edit use the same processor type, and only the element name decides
		// which builder format is set. Each processor receives this deserializer.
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
		// The Validation processor also receives this deserializer, like the format processors.
		registerChildElementProcessor(new ValidationElementProcessor("Validation", this) {
			@Override
			public void processDeserializedChild(DataNodeValidation child) {
				mBuilder.setValidation(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<DataProvisioningDef>("Provisioning", DataProvisioningDef.class) {
			@Override
			public void processDeserializedChild(DataProvisioningDef child) {
				mBuilder.setProvisioning(child);
			}
		});
	}

	/**
	 * Returns the parsed type, or TEXT if no data-type attribute was read.
	 */
	public DataType getDataType() {
		return mDataType;
	}

}
