/*
 * Writes data node definitions as attributes plus child elements in the tonic DOM namespace, and
 * subclasses extend both steps after calling super. The attribute and element names mirror those
 * the matching deserializer reads.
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

    /**
     * The flags multiple, searchable, hidden and requires-jvm are written only when true, and
     * data-type only when it differs from TEXT. A node with all defaults therefore carries just
     * name, ref and hierarchical. On reading, data-type then falls back to TEXT.
     */
    @Override
    protected void serializeAttributes(T value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);
        serializeAttribute("name", value.getName(), output);
        if (value.isMultiple()) {
            serializeAttribute("multiple", new BooleanConverter(), value.isMultiple(), output);
        }
        if (value.isSearchable()) {
            serializeAttribute("searchable", new BooleanConverter(), value.isSearchable(), output);
        }
        if (value.getDataType() != DataType.TEXT) {
            serializeAttribute("data-type", new DataTypeConverter(), value.getDataType(), output);
        }
        if (value.isHidden()) {
            serializeAttribute("hidden", new BooleanConverter(), value.isHidden(), output);
        }
        serializeAttribute("ref", value.getRef(), output);
        if (value.isRequiresJVM()) {
            serializeAttribute("requires-jvm", new BooleanConverter(), value.isRequiresJVM(), output);
        }
        serializeAttribute("hierarchical", new HierarchicalConverter(), value.getHierarchical(), output);
    }

    /**
     * Child elements are written in a fixed order: Description, Input, Output, Edit, Subtype,
     * Script, Validation, Provisioning. The reader registers a handler under each of these names.
     */
    @Override
    protected void serializeElements(T value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);
        serializeElement("Description", value.getDescription(), output, context);
        serializeElement("Input", value.getInputFormatValue(), output, context);
        serializeElement("Output", value.getOutputFormatValue(), output, context);
        serializeElement("Edit", value.getEditFormatValue(), output, context);
        serializeElement("Subtype", value.getSubtypeName(), output, context);
        serializeElement("Script", value.getScriptObject(), output, context);
        serializeElement("Validation", value.getValidationValue(), output, context);
        serializeElement("Provisioning", value.getProvisioning(), output, context);
    }


    /**
     * Namespace URN shared by the serializers in this package.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
