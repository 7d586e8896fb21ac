package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Base class of deserializers for AbstractSection objects.
 *
 * @param <T> Type of AbstractSection object to deserialize
 * @param <B> Builder of AbstractSection object
 */
public abstract class AbstractSectionDeserializer<T extends AbstractSection<?, ?, ?>,
    B extends AbstractSection.Builder<T, B>>
    extends NonLeafContentElementDeserializer<T, B>
{
    /**
     * Constructor.
     *
     * @param serializedClassName The name to use for class T in XML serialization
     */
    protected AbstractSectionDeserializer(String serializedClassName)
    {
        super(serializedClassName);
    }


    /**
     * A section gets its output settings either inline as an OutputSettings element or as an
     * OutputSettingsRef, and each has its own builder setter. The element names must match
     * AbstractSectionSerializer.serializeElements.
     */
    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<OutputSettings>(
            "OutputSettings", OutputSettings.class)
        {
            @Override
            public void processDeserializedChild(OutputSettings child) throws SerializationException
            {
                mBuilder.setOutputSettingsInline(child);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<OutputSettingsRef>(
            "OutputSettingsRef", OutputSettingsRef.class)
        {
            @Override
            public void processDeserializedChild(OutputSettingsRef child) throws SerializationException
            {
                mBuilder.setOutputSettingsRef(child);
            }
        });
    }
}
