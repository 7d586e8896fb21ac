/*
 * Rebuilds a DataNodeSubtype from XML through a builder. The data-type and name attributes are
 * read first and the data type is kept in mDataType. When the Settings child is created, that type
 * is passed to its deserializer so the settings can be read for the right type. Any
 * LegacyTranslationResolver registered in the ContextRegistry is told the subtype name as a side
 * effect. No parent object is needed.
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

public class DataNodeSubtypeDeserializer extends AbstractBuilderDeserializer<DataNodeSubtype, DataNodeSubtype.Builder>{

    public static class Factory implements AbstractDeserializer.DeserializerFactory<DataNodeSubtype> {

        @SuppressWarnings("WeakerAccess")
        @Override
        public DataNodeSubtypeDeserializer createDeserializer() {
            return new DataNodeSubtypeDeserializer();
        }
    }

    /**
     * mDataType carries the type from the attribute stage to the Settings child, so it is only
     * meaningful after deserializeAttributes has run.
     */
    private DataType mDataType;

    public DataNodeSubtypeDeserializer() {
        super("DataNodeSubtype");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext ctx) throws SerializationException {
        super.deserializeAttributes(input, ctx);
        DataType type = new DataTypeConverter().deconvert(input.getAttributeValue("data-type"));
        String name = input.getAttributeValue("name");
        mBuilder.setType(type);
        mBuilder.setName(name);
        // If the Settings deserializer were created before this line ran, it would receive null as
        // its data type.
        mDataType = type;

        // The resolver is looked up in the ContextRegistry singleton and may be absent, hence the
        // null check.
        LegacyTranslationResolver translationResolver =
                ContextRegistry.getInstance().get(LegacyTranslationResolver.class);
        if (translationResolver != null) {
            // The resolver's state is overwritten by each subtype read, so it reflects the most
            // recently read subtype name.
            translationResolver.setSubtype(name);
        }
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<DataNodeSubtypeSettings>("Settings", DataNodeSubtypeSettings.class) {
            @Override
            public void processDeserializedChild(DataNodeSubtypeSettings settings) throws SerializationException {
                mBuilder.setSettings(settings);
            }

            @Override
            public Deserializer<DataNodeSubtypeSettings> createDeserializer(DeserializerContext ctx) throws SerializationException {
                // The deserializer comes from the default lookup, and the data type is handed on
                // only when that deserializer is a DataNodeSubtypeSettingsDeserializer; any other
                // type is returned unchanged.
                Deserializer<DataNodeSubtypeSettings> deserializer = super.createDeserializer(ctx);
                if (deserializer instanceof DataNodeSubtypeSettingsDeserializer) {
                    ((DataNodeSubtypeSettingsDeserializer)deserializer).setDataType(mDataType);
                }
                return deserializer;
            }
        });
    }

    @Override
    protected DataNodeSubtype.Builder createBuilder(Object parentObject) {
        // The parent object is ignored, because a subtype is built without a back-reference.
        return new DataNodeSubtype.Builder();
    }

    @Override
    protected Class<?> getParentObjectClass() {
        // A null parent class together with an unconditional true check means any parent,
        // including none, is accepted.
        return null;
    }

    @Override
    protected boolean checkParentObject(Object parentObject) {
        return true;
    }
}
