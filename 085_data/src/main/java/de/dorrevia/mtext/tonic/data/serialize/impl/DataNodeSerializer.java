/*
 * Writes a DataNode as a DataNode element. The name and value description are always written as
 * attributes, while the value-changed state and three boolean flags appear only when they differ
 * from their defaults. The raw value is written as a CDATA Value child, followed by Provisioning
 * and then the raw children in order. DataNodeDeserializer reads the same names back.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeSerializerDelegate;
import de.dorrevia.mtext.tonic.data.DataNodeValueChanged;
import de.dorrevia.mtext.tonic.data.DataNodeValueChangedConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;

@SuppressWarnings("WeakerAccess")
public class DataNodeSerializer extends AbstractSerializer<DataNode> {

    @SuppressWarnings("WeakerAccess")
    public static class Factory implements SerializerFactory<DataNode> {
        @Override
        public DataNodeSerializer createSerializer() {
            return new DataNodeSerializer();
        }
    }

    public DataNodeSerializer() {
        super("DataNode");
        // This assigns the inherited mDelegate field to a DataNodeSerializerDelegate; how the
        // superclass uses it is not defined in this class.
        mDelegate = new DataNodeSerializerDelegate();
    }

    @Override
    protected void serializeAttributes(DataNode value, Output output, SerializerContext ctx) throws SerializationException {
        super.serializeAttributes(value, output, ctx);
        serializeAttribute("name", value.getName(), output);
        serializeMultiAttribute("valueDescription", new LocalizableConverter(), value.getValueDescription(), output);
        // NOT_CHANGED is the state that is never written, so a node whose state was never changed
        // carries no valueChanged attribute.
        if (value.getValueChangedState() != DataNodeValueChanged.NOT_CHANGED) {
            serializeAttribute("valueChanged", new DataNodeValueChangedConverter(), value.getValueChangedState(), output);
        }
        // The next three flags follow the same rule: each is written only when true, so an
        // all-false node produces none of them.
        if (value.isAlreadyComputed()) {
            serializeAttribute("alreadyComputed", new BooleanConverter(), value.isAlreadyComputed(), output);
        }
        if (value.isAccessingPublishedData()) {
            serializeAttribute("accessingPublishedData", new BooleanConverter(), value.isAccessingPublishedData(), output);
        }
        if (value.isAddedBySelf()) {
            serializeAttribute("addedBySelf", new BooleanConverter(), value.isAddedBySelf(), output);
        }
    }

    @Override
    protected void serializeElements(DataNode value, Output output, SerializerContext ctx) throws SerializationException {
        super.serializeElements(value, output, ctx);
        // The raw value is always routed through the Value element as CDATA rather than the value
        // attribute the deserializer also accepts. CDATA keeps markup characters in the value from
        // being read as XML.
        serializeElement("Value", new DataNodeValueConverter(), value.getRawValue(), output, ctx, ContentType.CDATA);
        serializeElement("Provisioning", value.getProvisioning(), output, ctx);
        // Raw children are written last, after Value and Provisioning.
        serializeChildrenIterable(value.getRawChildren(), output, ctx);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
