/*
 * Writes the attributes of a NumberValueFormat on top of those from
 * AbstractTextValueFormatSerializer. Most attributes are left out when they hold a default:
 * separators and digit counts at zero, formatting type NUMBER, and currency format
 * BEFORE_WITH_SPACE. The use-current-locale and currency-symbol attributes are written on every
 * call. A reader must therefore treat each missing attribute as its default.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.CharacterConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for a number value format.
 */
public class NumberValueFormatSerializer extends AbstractTextValueFormatSerializer<NumberValueFormat>
{
    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    @Override
    protected void serializeAttributes (final NumberValueFormat valueFormat, final Output output,
        final SerializerContext context) throws SerializationException
    {
        // The superclass attributes are written first, so the number attributes follow them.
        super.serializeAttributes (valueFormat, output, context);

        // A char value of 0 produces no attribute, while any other char, such as ',', is written
        // through a CharacterConverter. The thousand separator below follows the same rule.
        if (valueFormat.getDecimalSeparator () != 0)
        {
            serializeAttribute ("decimal-separator", new CharacterConverter (),
                valueFormat.getDecimalSeparator (), output);
        }

        if (valueFormat.getThousandSeparator () != 0)
        {
            serializeAttribute ("thousand-separator", new CharacterConverter (),
                valueFormat.getThousandSeparator (), output);
        }

        // The locale flag is written whether it is true or false.
        serializeAttribute ("use-current-locale", new BooleanConverter (),
            valueFormat.isUseLocaleSettings (), output);

        // Only types other than NUMBER are written, so a plain number format carries no
        // formatting-type attribute.
        if (valueFormat.getType () != NumberValueFormat.NumberValueFormatType.NUMBER)
        {
            serializeAttribute ("formatting-type", new NumberValueFormatTypeConverter (),
                valueFormat.getType (), output);
        }

        // The currency symbol is written on every call with no default check, using the plain
        // string overload.
        serializeAttribute ("currency-symbol", valueFormat.getCurrencySymbol (), output);

        // For example, 2 fractional digits writes fractional-digits="2" as text from the
        // IntegerConverter, while 0 writes nothing. Leading zeros below follow the same rule.
        if (valueFormat.getFractionalDigits () != 0)
        {
            serializeAttribute ("fractional-digits", new IntegerConverter (),
                valueFormat.getFractionalDigits (), output);
        }

        if (valueFormat.getLeadingZeros() != 0)
        {
            serializeAttribute ("leading-zeros", new IntegerConverter (),
                valueFormat.getLeadingZeros (), output);
        }

        // The BEFORE_WITH_SPACE currency placement is omitted, and any other placement is written
        // through a CurrencyFormatTypeConverter.
        if (valueFormat.getCurrencyFormatType() !=
            NumberValueFormat.CurrencyFormatType.BEFORE_WITH_SPACE)
        {
            serializeAttribute ("currency-format", new CurrencyFormatTypeConverter(),
                valueFormat.getCurrencyFormatType(), output);
        }
    }

    /**
     * Constructor
     */
    public NumberValueFormatSerializer()
    {
        super ("NumberValueFormat");
    }

    /**
     * Build the serializer
     */
    public static class Factory implements AbstractSerializer.SerializerFactory<NumberValueFormat>
    {
        @Override
        public NumberValueFormatSerializer createSerializer()
        {
            return new NumberValueFormatSerializer ();
        }
    }
}
