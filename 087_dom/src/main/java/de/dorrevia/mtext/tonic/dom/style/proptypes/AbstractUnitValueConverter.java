package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.i18n.I18NUtil;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

/**
 * Abstract super-class for convertes which convert between strings and {@link UnitValue}-subclasses.
 */
abstract class AbstractUnitValueConverter<T extends UnitValue> implements Converter<T> {

    public AbstractUnitValueConverter() {
    }

    /** {@inheritDoc} */
    @Override
    public String convert( T value) throws SerializationException {
        // Constant references print through their own toString; all other values print in the unit
        // they were created with.
        if ( value instanceof Constants.ConverterBasedSupportsConstants)
            return value.toString();
        else
            return value.toString( value.getUnit());
    }

    /** {@inheritDoc} */
    @Override
    public T deconvert( String convertedValue) throws SerializationException {
        // A null input gives null rather than an error.
        if ( convertedValue == null)
            return null;

        double value;
        // MPT is the fallback only when no digit, '.' or ',' occurs anywhere, and then the whole
        // string must parse as a number.
        Unit unit = Unit.MPT;
        String number = convertedValue;

        // split off the unit that follows the last numeric character
        for ( int i = convertedValue.length() - 1; i >= 0; i--) {
            final char c = convertedValue.charAt( i);
            if ( (c >= '0' && c <= '9') || c == '.' || c == ',') {
                try {
                    // An empty unit text also goes through getUnit, so whether a bare number is
                    // accepted depends on the subclass.
                    unit = getUnit( convertedValue.substring( i + 1));
                } catch ( IllegalArgumentException e) {
                    throw new SerializationException( invalidValueMessage( convertedValue));
                }

                number = convertedValue.substring( 0, i + 1);
                break;
            }
        }

        try {
            // A comma is read as a decimal point, so "12,5pt" parses as 12.5.
            value = Double.parseDouble( number.replace( ',', '.'));
        } catch ( NumberFormatException e) {
            throw new SerializationException( invalidValueMessage( convertedValue));
        }

        return create( value, unit);
    }

    /**
     * Provides a failure message, used for failed conversions.
     */
    protected String invalidValueMessage( final String convertedValue) {
        return DOMMessagesService.Instance.get().invalidUnitValue( convertedValue, I18NUtil.enumNames( Unit.concreteUnits()));
    }

    /**
     * Creates a {@link UnitValue}-instance based on the specified values.
     */
    protected abstract T create( double value, Unit unit);

    /**
     * Gets the {@link Unit} constant based on the specified input string (the unit part extracted from
     * the complete input string).
     */
    protected Unit getUnit( final String inputUnitName)
        throws IllegalArgumentException {
        // Unit names match case-insensitively, and unknown names throw IllegalArgumentException,
        // which deconvert wraps.
        return Unit.valueOf( inputUnitName.toUpperCase(Locale.ROOT));
    }

}
