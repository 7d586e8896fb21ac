/*
 * Reads a DataNodeSubtypeSettings element into an object by collecting its Description, Validation
 * and Format children as named props and building the settings from them once the element is read.
 * Before the Validation and Format children are parsed, the data type given through setDataType is
 * handed to their deserializers, so those nested readers know which type they check or format. The
 * Factory creates a fresh instance for each use, which keeps the data type and the collected props
 * separate between elements.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeSubtypeFormats;
import de.dorrevia.mtext.tonic.data.DataNodeSubtypeSettings;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.serialize.impl.validation.DataNodeValidationDeserializer;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DataNodeSubtypeSettingsDeserializer extends AbstractPropDeserializer<DataNodeSubtypeSettings> {
    public static class Factory implements DeserializerFactory<DataNodeSubtypeSettings> {
        @Override
        public DataNodeSubtypeSettingsDeserializer createDeserializer() {
            return new DataNodeSubtypeSettingsDeserializer();
        }
    }

    /**
     * Data type passed down to the Validation and Format child deserializers. It is read when each
     * child deserializer is created, so setDataType must be called before parsing reaches those
     * elements, or they receive null.
     */
    private DataType mDataType;

    public DataNodeSubtypeSettingsDeserializer() {
        super("DataNodeSubtypeSettings");
    }

    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new ChildElementProcessor<String>("Description", String.class) {
            public void processDeserializedChild(String child) throws SerializationException {
                setProp("Description", child);
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<DataNodeValidation>("Validation", DataNodeValidation.class) {
            public void processDeserializedChild(DataNodeValidation child) throws SerializationException {
                setProp("Validation", child);
            }

            // Takes the deserializer the base processor would create. Only when it is a
            // DataNodeValidationDeserializer does it receive the subtype data type; any other
            // deserializer is returned unchanged.
            public Deserializer<DataNodeValidation> createDeserializer(DeserializerContext context) throws SerializationException {
                Deserializer<DataNodeValidation> deserializer = super.createDeserializer(context);

                if (deserializer instanceof DataNodeValidationDeserializer) {
                    ((DataNodeValidationDeserializer) deserializer).setSubtypeDataType(mDataType);
                }

                return deserializer;
            }
        });

        registerChildElementProcessor(new ChildElementProcessor<DataNodeSubtypeFormats>("Format", DataNodeSubtypeFormats.class) {
            public void processDeserializedChild(DataNodeSubtypeFormats child) throws SerializationException {
                // The element is named Format, but its result is stored under the prop Formats,
                // which is the name createDeserializedObject reads.
                setProp("Formats", child);
            }

            public Deserializer<DataNodeSubtypeFormats> createDeserializer(DeserializerContext context) throws SerializationException {
                Deserializer<DataNodeSubtypeFormats> deserializer = super.createDeserializer(context);

                if (deserializer instanceof DataNodeSubtypeFormatsDeserializer) {
                    ((DataNodeSubtypeFormatsDeserializer) deserializer).setDataType(mDataType);
                }

                return deserializer;
            }
        });
    }

    /**
     * Builds the settings from the three props once the children are read, passing Validation,
     * Formats and Description in the constructor's order.
     */
    protected DataNodeSubtypeSettings createDeserializedObject() {
        return new DataNodeSubtypeSettings(
                (DataNodeValidation) getProp("Validation"), (DataNodeSubtypeFormats) getProp("Formats"),
                (String) getProp("Description"));
    }

    public void setDataType(DataType dataType) {
        mDataType = dataType;
    }
}
