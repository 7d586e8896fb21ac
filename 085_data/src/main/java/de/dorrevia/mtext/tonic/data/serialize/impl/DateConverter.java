/*
 * Converts Date values to and from their string form by delegating both directions to
 * DataNodeValueSerializer, writing with serialize and reading with deserializeDateTime.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.format.DataNodeValueSerializer;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Date;

/**
 * Date converter used for converter of Date instances.
 */
public class DateConverter implements Converter<Date> {

    @Override
    public String convert(Date value) throws SerializationException {
        return DataNodeValueSerializer.serialize(value);
    }

    @Override
    public Date deconvert(String convertedValue) throws SerializationException {
        // A string that Utils.isEmpty reports as empty yields null without reaching the parser, so
        // such input never raises a SerializationException here.
        return Utils.isEmpty(convertedValue)
                ? null
                : DataNodeValueSerializer.deserializeDateTime(convertedValue);
    }

}
