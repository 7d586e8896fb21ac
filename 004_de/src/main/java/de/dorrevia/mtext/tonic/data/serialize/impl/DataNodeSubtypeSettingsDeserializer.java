/*
 * Collects the Description, Validation and Format child elements of a settings element into named
 * props, then builds a DataNodeSubtypeSettings from those props. The data type supplied through
 * setDataType is forwarded to the Validation and Format child deserializers as each is created. It
 * therefore has to be set before any child is processed, which DataNodeSubtypeDeserializer does
 * when it creates this deserializer for its Settings child.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeSubtypeFormats;
import de.dorrevia.mtext.tonic.data.DataNodeSubtypeSettings;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.serialize.impl.validation.DataNodeValidationDeserializer;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializes an instance of <code>DataNodeSubtypeSettings</code>
 */
public class DataNodeSubtypeSettingsDeserializer extends AbstractPropDeserializer<DataNodeSubtypeSettings> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<DataNodeSubtypeSettings> {
        /**
         * Creates a new deserializer.
         *
         * @return The new deserializer.
         */
        @Override
        public DataNodeSubtypeSettingsDeserializer createDeserializer() {
            return new DataNodeSubtypeSettingsDeserializer();
        }
    }

    /**
     * Type of the enclosing subtype; it is null unless setDataType was called before the children
     * are read.
     */
    private DataType mDataType;

    /**
     * Creates a new deserializer.
     */
    public DataNodeSubtypeSettingsDeserializer() {
        super("DataNodeSubtypeSettings");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("Description", String.class) {
            @Override
            public void processDeserializedChild(String child) throws SerializationException {
                // Description text is stored under the prop key "Description", which
                // createDeserializedObject reads back.
                setProp("Description", child);
            }
        });

        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DataNodeValidation>("Validation", DataNodeValidation.class) {
            @Override
            public void processDeserializedChild(DataNodeValidation child) throws SerializationException {
                setProp("Validation", child);
            }

            @Override
            public Deserializer<DataNodeValidation> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                // Only a DataNodeValidationDeserializer receives the subtype type, through
                // setSubtypeDataType; any other deserializer is returned as created.
                Deserializer<DataNodeValidation> deserializer = super.createDeserializer(context);
                if (deserializer instanceof DataNodeValidationDeserializer) {
                    ((DataNodeValidationDeserializer)deserializer).setSubtypeDataType(mDataType);
                }

                return deserializer;
            }
        });

        // The element is named "Format", but its value is stored under the prop key "Formats". The
        // two names differ and must stay paired with the serializer's "Format" element and the key
        // read in createDeserializedObject.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DataNodeSubtypeFormats>("Format", DataNodeSubtypeFormats.class) {
            @Override
            public void processDeserializedChild(DataNodeSubtypeFormats child) throws SerializationException {
                setProp("Formats", child);
            }

            @Override
            public Deserializer<DataNodeSubtypeFormats> createDeserializer(DeserializerContext context)
                    throws SerializationException {
                // Mirrors the Validation processor: only a DataNodeSubtypeFormatsDeserializer is
                // given the type, through setDataType.
                Deserializer<DataNodeSubtypeFormats> deserializer = super.createDeserializer(context);
                if (deserializer instanceof DataNodeSubtypeFormatsDeserializer) {
                    ((DataNodeSubtypeFormatsDeserializer)deserializer).setDataType(mDataType);
                }

                return deserializer;
            }
        });
    }

    @Override
    protected DataNodeSubtypeSettings createDeserializedObject() {
        // Constructor arguments are in the order validation, formats, description, which is not
        // the order the children appear in. Each prop is cast to its expected type, so storing a
        // value of another type under one of these keys would throw ClassCastException here.
        return new DataNodeSubtypeSettings((DataNodeValidation)getProp("Validation"),
                                           (DataNodeSubtypeFormats)getProp("Formats"),
                                           (String)getProp("Description"));
    }

    /**
     * Must be called before deserialization reaches the Validation or Format children, because
     * their deserializers copy mDataType when they are created.
     */
    public void setDataType(DataType dataType) {
        mDataType = dataType;
    }
}
