/*
 * Reads a NumberValueFormat element back into an object. The parent deserializer's attribute step
 * runs first. Each number attribute is then turned from text into a typed value by a converter and
 * stored in the property map under a fixed key. Once the element is read, createDeserializedObject
 * takes those keys out again, casts them and passes them to the NumberValueFormat constructor. The
 * attribute names match the ones NumberValueFormatSerializer writes.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.CharacterConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class NumberValueFormatDeserializer extends AbstractTextValueFormatDeserializer<NumberValueFormat> {

    /**
     * Each call returns a new deserializer, so property values stored while reading one element
     * stay on that instance.
     */
    public static class Factory implements DeserializerFactory<NumberValueFormat> {

        public NumberValueFormatDeserializer createDeserializer() {
            return new NumberValueFormatDeserializer();
        }
    }

    public NumberValueFormatDeserializer() {
        super("NumberValueFormat");
    }

    @Override
    protected void deserializeAttributes(final Input input, final DeserializerContext context) throws
            SerializationException {
        super.deserializeAttributes(input, context);

        // Separators are read as single characters through CharacterConverter, and the locale flag
        // through BooleanConverter.
        setProp("DecimalSeparator", new CharacterConverter().deconvert(input.getAttributeValue("decimal-separator")));
        setProp("ThousandSeparator", new CharacterConverter().deconvert(input.getAttributeValue("thousand-separator")));
        setProp("UseLocaleSettings", new BooleanConverter().deconvert(input.getAttributeValue("use-current-locale")));
        setProp("Type", new NumberValueFormatTypeConverter().deconvert(input.getAttributeValue("formatting-type")));
        // The currency symbol needs no converter and is kept as the raw attribute string.
        setProp("CurrencySymbol", input.getAttributeValue("currency-symbol"));

        // Fractional digits and leading zeros are both read as integers; the serializer leaves
        // these attributes out when the value is 0.
        setProp("FractionalDigits",
                new IntegerConverter().deconvert(input.getAttributeValue("fractional-digits")));
        setProp("LeadingZeros", new IntegerConverter().deconvert(input.getAttributeValue("leading-zeros")));
        setProp("CurrencyFormatType",
                new CurrencyFormatTypeConverter().deconvert(input.getAttributeValue("currency-format")));
    }

    @Override
    protected NumberValueFormat createDeserializedObject() {
        // ScriptObject, TextPrefix and TextSuffix are not set in this class, so their values are
        // whatever the parent deserializer stored under those keys. Each cast must match the type
        // its converter produced above, or a ClassCastException is thrown here.
        return new NumberValueFormat((Script) getProp("ScriptObject"),
                (String) getProp("TextPrefix"),
                (String) getProp("TextSuffix"),
                (NumberValueFormat.NumberValueFormatType) getProp("Type"),
                (Boolean) getProp("UseLocaleSettings"),
                (Character) getProp("DecimalSeparator"),
                (Character) getProp("ThousandSeparator"),
                (String) getProp("CurrencySymbol"),
                (NumberValueFormat.CurrencyFormatType) getProp("CurrencyFormatType"),
                (Integer) getProp("FractionalDigits"),
                (Integer) getProp("LeadingZeros"));
    }
}
