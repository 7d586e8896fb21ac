/*
 * Extends the non-leaf content-element output of sections with the two output-settings children.
 * AbstractSectionDeserializer maps these back to the inline and referenced settings.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Base class for serializers of AbstractSection objects.
 *
 * @param <T> Type of AbstractSection object to serialize
 */
public abstract class AbstractSectionSerializer<T extends AbstractSection>
    extends NonLeafContentElementSerializer<T>
{
    protected AbstractSectionSerializer(String serializedClassName)
    {
        super(serializedClassName);
    }


    @Override
    protected void serializeElements(T value,
            Output output, SerializerContext context) throws SerializationException
    {
        // Superclass elements are written first, so the settings elements follow them.
        super.serializeElements(value, output, context);
        // Inline settings and a settings reference are written as separate elements; both are
        // emitted whenever the serializer receives them.
        serializeElement("OutputSettings", value.getOutputSettingsInline(), output, context);
        serializeElement("OutputSettingsRef", value.getOutputSettingsRef(), output, context);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
