/*
 * Writes a NumberValueFormat as attributes of a NumberValueFormat element in the tonic dom
 * namespace. The parent serializer's attributes go first, then the number settings. Most settings
 * are written only when they differ from a default. A format with all defaults therefore carries
 * just use-current-locale and currency-symbol beyond the inherited attributes. Names and
 * converters mirror NumberValueFormatDeserializer.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.CharacterConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class NumberValueFormatSerializer extends AbstractTextValueFormatSerializer<NumberValueFormat> {

    public static class Factory implements SerializerFactory<NumberValueFormat> {

        public NumberValueFormatSerializer createSerializer() {
            return new NumberValueFormatSerializer();
        }
    }

    public NumberValueFormatSerializer() {
        super("NumberValueFormat");
    }

    @Override
    protected void serializeAttributes(final NumberValueFormat value, final Output output,
                                       final SerializerContext context)
            throws SerializationException {
        super.serializeAttributes(value, output, context);

        // A separator of char 0 counts as not set and is left out; for example ',' is written,
        // while the null character is not.
        if (value.getDecimalSeparator() != 0) {
            serializeAttribute("decimal-separator", new CharacterConverter(), value.getDecimalSeparator(), output);
        }

        if (value.getThousandSeparator() != 0) {
            serializeAttribute("thousand-separator", new CharacterConverter(), value.getThousandSeparator(), output);
        }

        // The locale flag has no skipped default and is always written.
        serializeAttribute("use-current-locale", new BooleanConverter(), value.isUseLocaleSettings(), output);

        // NUMBER is the omitted default type; any other type is written in the lower-case form
        // produced by NumberValueFormatTypeConverter.
        if (value.getType() != NumberValueFormat.NumberValueFormatType.NUMBER) {
            serializeAttribute("formatting-type", new NumberValueFormatTypeConverter(), value.getType(), output);
        }

        // The currency symbol is written as a plain string without a converter, matching the raw
        // read in the deserializer.
        serializeAttribute("currency-symbol", value.getCurrencySymbol(), output);

        // Zero fractional digits and zero leading zeros are skipped; a value of 2 is written, a
        // value of 0 is not.
        if (value.getFractionalDigits() != 0) {
            serializeAttribute("fractional-digits", new IntegerConverter(), value.getFractionalDigits(), output);
        }

        if (value.getLeadingZeros() != 0) {
            serializeAttribute("leading-zeros", new IntegerConverter(), value.getLeadingZeros(), output);
        }

        // BEFORE_WITH_SPACE is the omitted default for the currency position.
        if (value.getCurrencyFormatType() != NumberValueFormat.CurrencyFormatType.BEFORE_WITH_SPACE) {
            serializeAttribute("currency-format", new CurrencyFormatTypeConverter(), value.getCurrencyFormatType(),
                    output);
        }
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
