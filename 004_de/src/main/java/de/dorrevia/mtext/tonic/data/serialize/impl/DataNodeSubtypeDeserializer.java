/*
 * Reads a DataNodeSubtype element into a builder: the "data-type" and "name" attributes are
 * converted and set on the builder, and the parsed type is also kept in a field. When the nested
 * "Settings" child is deserialized, its deserializer is given that stored type before it runs.
 * This means the attributes must have been processed before the Settings child deserializer is
 * created. If a LegacyTranslationResolver is registered in the context registry, it is also told
 * the subtype name.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeSubtype;
import de.dorrevia.mtext.tonic.data.DataNodeSubtypeSettings;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * Deserializes an instance of <code>DataNodeSubtype</code>
 */
public class DataNodeSubtypeDeserializer extends AbstractBuilderDeserializer<DataNodeSubtype, DataNodeSubtype.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<DataNodeSubtype> {
        /**
         * Creates a new deserializer.
         *
         * @return The new deserializer.
         */
        @Override
        public DataNodeSubtypeDeserializer createDeserializer() {
            return new DataNodeSubtypeDeserializer();
        }
    }

    /**
     * Type parsed from the "data-type" attribute, kept for the Settings child deserializer; it
     * stays null until deserializeAttributes has run.
     */
    private DataType mDataType;

    /**
     * Creates a new deserializer.
     */
    public DataNodeSubtypeDeserializer() {
        super("DataNodeSubtype");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // The same parsed value goes to the builder and to mDataType, so settings are read with
        // exactly the type the subtype is built with. DataNodeSubtypeSerializer omits this
        // attribute for TEXT, so the conversion of an absent attribute decides what such subtypes
        // read back as.
        DataType type = new DataTypeConverter().deconvert(input.getAttributeValue("data-type"));
        String name = input.getAttributeValue("name");

        mBuilder.setType(type);
        mBuilder.setName(name);

        mDataType = type;

        // set subtype name at the translation resolver if one is registered
        LegacyTranslationResolver translationResolver = ContextRegistry.getInstance().get(LegacyTranslationResolver.class);
        // The resolver is optional; without one, the name is only stored on the builder.
        if (translationResolver != null) {
            translationResolver.setSubtype(name);
        }
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DataNodeSubtypeSettings>("Settings",
                                                                                         DataNodeSubtypeSettings.class) {
            @Override
            public void processDeserializedChild(DataNodeSubtypeSettings child) throws SerializationException {
                mBuilder.setSettings(child);
            }

            @Override
            public Deserializer<DataNodeSubtypeSettings> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                // The base processor picks the deserializer; only a
                // DataNodeSubtypeSettingsDeserializer receives the stored type, and any other kind
                // is returned unchanged.
                Deserializer<DataNodeSubtypeSettings> deserializer = super.createDeserializer(context);
                if (deserializer instanceof DataNodeSubtypeSettingsDeserializer) {
                    ((DataNodeSubtypeSettingsDeserializer)deserializer).setDataType(mDataType);
                }

                return deserializer;
            }
        });
    }

    @Override
    protected DataNodeSubtype.Builder createBuilder(Object parent) {
        return new DataNodeSubtype.Builder();
    }

    /**
     * A null parent class together with checkParentObject returning true accepts the subtype under
     * any parent object.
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
