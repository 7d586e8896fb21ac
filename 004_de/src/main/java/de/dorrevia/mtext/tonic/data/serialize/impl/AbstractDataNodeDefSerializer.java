/*
 * Writes a data node definition as attributes followed by child elements, using the same names
 * that AbstractDataNodeDefDeserializer reads. Boolean flags are written only when true, and
 * data-type only when it is not TEXT, so unset values produce no attribute at all. name, ref and
 * hierarchical are always handed to the base class, which decides how absent values are written.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractDataNodeDefSerializer<T extends AbstractDataNodeDef> extends AbstractSerializer<T> {
	
	protected AbstractDataNodeDefSerializer(String serializedClassName) {
		super(serializedClassName);
	}

	@Override
	protected void serializeAttributes(T value, Output output, SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);
		serializeAttribute("name", value.getName(), output);
		// The flag is written only when true; for example, a non-multiple node produces no
		// multiple attribute.
		if(value.isMultiple()) {
			serializeAttribute("multiple", new BooleanConverter(), value.isMultiple(), output);
		}
		if(value.isSearchable()) {
			serializeAttribute("searchable", new BooleanConverter(), value.isSearchable(), output);
		}
		// TEXT is left out because the deserializer falls back to TEXT when the attribute is
		// missing.
		if(value.getDataType() != DataType.TEXT) {
			serializeAttribute("data-type", new DataTypeConverter(), value.getDataType(), output);
		}
		if(value.isHidden()) {
			serializeAttribute("hidden", new BooleanConverter(), value.isHidden(), output);
		}
		serializeAttribute("ref", value.getRef(), output);
		if(value.isRequiresJVM()) {
			serializeAttribute("requires-jvm", new BooleanConverter(), value.isRequiresJVM(), output);
		}
		serializeAttribute("hierarchical", new HierarchicalConverter(), value.getHierarchical(), output);
	}

	@Override
	protected void serializeElements(T value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		// These element names must match the names the deserializer registers its child processors
		// under, or the values are not read back.
		serializeElement("Description", value.getDescription(), output, context);
		serializeElement("Input", value.getInputFormatValue(), output, context);
		serializeElement("Output", value.getOutputFormatValue(), output, context);
		serializeElement("Edit", value.getEditFormatValue(), output, context);
		serializeElement("Subtype", value.getSubtypeName(), output, context);
		serializeElement("Script", value.getScriptObject(), output, context);
		serializeElement("Validation", value.getValidationValue(), output, context);
		serializeElement("Provisioning", value.getProvisioning(), output, context);
	}

	@Override
	protected String getNamespace() {
		// This is the same namespace that AttachmentInfoResultSerializer uses.
		return "urn:dorrevia:mtext:tonic:dom";
	}
	
}
