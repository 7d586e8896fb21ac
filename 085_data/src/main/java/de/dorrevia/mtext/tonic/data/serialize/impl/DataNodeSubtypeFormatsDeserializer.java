/*
 * Reads a DataNodeSubtypeFormats from XML as a property-bag deserializer. Three
 * FormatElementProcessor instances store the Input, Output and Edit child elements as properties
 * under their element names. createDeserializedObject then builds the result from those three
 * properties. Callers may set a DataType beforehand through setDataType, and each processor is
 * handed this deserializer instance.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataNodeSubtypeFormats;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.serialize.impl.format.FormatElementProcessor;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;

public class DataNodeSubtypeFormatsDeserializer extends AbstractPropDeserializer<DataNodeSubtypeFormats> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<DataNodeSubtypeFormats> {
        @SuppressWarnings("WeakerAccess")
        @Override
        public DataNodeSubtypeFormatsDeserializer createDeserializer() {
            return new DataNodeSubtypeFormatsDeserializer();
        }
    }

    /**
     * The data type is stored only for getDataType to return. Nothing in this class sets it except
     * setDataType.
     */
    private DataType mDataType;

    public DataNodeSubtypeFormatsDeserializer() {
        super("DataNodeSubtypeFormats");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        registerChildElementProcessor(new FormatElementProcessor("Input", this) {
            @Override
            public void processDeserializedChild(AbstractValueFormat value) {
                // The property key must match the one passed to getProp in
                // createDeserializedObject, or the format is silently dropped.
                setProp("Input", value);
            }
        });

        registerChildElementProcessor(new FormatElementProcessor("Output", this) {
            @Override
            public void processDeserializedChild(AbstractValueFormat value) {
                setProp("Output", value);
            }
        });

        registerChildElementProcessor(new FormatElementProcessor("Edit", this) {
            @Override
            public void processDeserializedChild(AbstractValueFormat value) {
                setProp("Edit", value);
            }
        });
    }

    @Override
    protected DataNodeSubtypeFormats createDeserializedObject() {
        // Constructor argument order is Input, Output, Edit. The casts assume that only the
        // processors above wrote these keys, since they store AbstractValueFormat values.
        return new DataNodeSubtypeFormats((AbstractValueFormat)getProp("Input"),
                (AbstractValueFormat)getProp("Output"),
                (AbstractValueFormat)getProp("Edit"));
    }

    public void setDataType(DataType dataType) {
        mDataType = dataType;
    }

    public DataType getDataType() {
        return mDataType;
    }
}
