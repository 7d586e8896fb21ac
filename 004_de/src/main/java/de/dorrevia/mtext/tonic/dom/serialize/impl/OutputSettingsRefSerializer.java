/*
 * Writes an OutputSettingsRef as an "OutputSettingsRef" element in the tonic DOM namespace, the
 * counterpart of OutputSettingsRefDeserializer. The uri is written as an attribute after the
 * inherited attributes. The parameters are written as child elements after the inherited elements,
 * and the deserializer reads them back as Param children.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class OutputSettingsRefSerializer extends AbstractSerializer<OutputSettingsRef>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<OutputSettingsRef>
    {
        @Override
        public OutputSettingsRefSerializer createSerializer()
        {
            return new OutputSettingsRefSerializer();
        }
    }

    public OutputSettingsRefSerializer()
    {
        super("OutputSettingsRef");
    }

    protected void serializeAttributes(
            OutputSettingsRef value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeAttributes(value, output, context);

        serializeAttribute("uri", value.getUri(), output);
    }

    protected void serializeElements(OutputSettingsRef value, Output output, SerializerContext context) throws SerializationException
    {
        super.serializeElements(value, output, context);

        // Parameters are written with no wrapper element, which matches the deserializer: it looks
        // for Param directly under OutputSettingsRef.
        serializeChildrenIterable(value.getParameters(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
