/*
 * Writes a DataNode as a DataNode element in the tonic dom namespace. Name, value description and
 * flags become attributes. The element then holds the raw value as a CDATA Value element, the
 * provisioning and the raw children, in that order. Flags at their default are left out, and
 * DataNodeDeserializer passes such absent attributes to its converters as null.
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

public class DataNodeSerializer extends AbstractSerializer<DataNode>
{
    public DataNodeSerializer()
    {
        super("DataNode");
        // Each serializer instance gets its own DataNodeSerializerDelegate in mDelegate.
        mDelegate = new DataNodeSerializerDelegate();
    }

    public static class Factory implements SerializerFactory<DataNode>
    {
        @Override
        public DataNodeSerializer createSerializer()
        {
            return new DataNodeSerializer();
        }
    }

    @Override
    protected void serializeAttributes(DataNode value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        serializeAttribute("name", value.getName(), output);
        serializeMultiAttribute("valueDescription", new LocalizableConverter(), value.getValueDescription(), output);
        // valueChanged is written only for states other than NOT_CHANGED. The three boolean flags
        // below are likewise written only when true.
        if (value.getValueChangedState() != DataNodeValueChanged.NOT_CHANGED)
            serializeAttribute("valueChanged", new DataNodeValueChangedConverter(), value.getValueChangedState(), output);
        if (value.isAlreadyComputed())
            serializeAttribute("alreadyComputed", new BooleanConverter(), value.isAlreadyComputed(), output);
        if (value.isAccessingPublishedData())
            serializeAttribute("accessingPublishedData", new BooleanConverter(), value.isAccessingPublishedData(), output);
        if (value.isAddedBySelf())
            serializeAttribute("addedBySelf", new BooleanConverter(), value.isAddedBySelf(), output);
    }

    @Override
    protected void serializeElements(DataNode value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // The raw value is converted by DataNodeValueConverter and written as CDATA.
        // DataNodeDeserializer reads Value back with the same converter. Raw children, rather than
        // any other child view, come last.
        serializeElement("Value", new DataNodeValueConverter(), value.getRawValue(), output, context, ContentType.CDATA);
        serializeElement("Provisioning", value.getProvisioning(), output, context);
        serializeChildrenIterable(value.getRawChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
