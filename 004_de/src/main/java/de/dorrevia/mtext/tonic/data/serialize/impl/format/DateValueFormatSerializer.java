/*
 * Adds the attributes of a DateValueFormat to what AbstractValueFormatSerializer writes. These are
 * the format pattern, the style as an integer, the use-current-locale flag, and the date type
 * through a DateValueTypeConverter. Each of these four attributes is written on every call, with
 * no check for default values. The Script element still comes from the base class.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * The serializer for a date value format.
 */
public class DateValueFormatSerializer extends AbstractValueFormatSerializer<DateValueFormat>
{
    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    @Override
    protected void serializeAttributes (final DateValueFormat valueFormat, final Output output,
        final SerializerContext context) throws SerializationException
    {
        // The superclass attributes are written first, so the date attributes follow them.
        super.serializeAttributes (valueFormat, output, context);
        serializeAttribute ("date-format", valueFormat.getDateFormat (), output);

        // The style is written through an IntegerConverter whatever its value, and zero is written
        // too.
        serializeAttribute ("date-style", new IntegerConverter (), valueFormat.getDateStyle (),
            output);
        serializeAttribute ("use-current-locale", new BooleanConverter (),
            valueFormat.isUseLocaleSettings (), output);
        // A new DateValueTypeConverter is built on each call to turn the type into attribute text.
        serializeAttribute ("date-type", new DateValueTypeConverter (), valueFormat.getType (),
            output);
    }

    /**
     * Constructor
     */
    public DateValueFormatSerializer()
    {
        super ("DateValueFormat");
    }

    /**
     * Build the serializer
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<DateValueFormat>
    {
        @Override
        public DateValueFormatSerializer createSerializer()
        {
            return new DateValueFormatSerializer ();
        }
    }
}
