/*
 * Reads and writes CharHeight on top of AbstractUnitValueConverter. Parsing checks, in order, for
 * a constant reference, then the keywords none and auto, and only then a number with an optional
 * unit, where a bare number means millipoints and "%" means relative. Writing sends constants and
 * measured values through the base converter, and prints the NONE and AUTOMATIC types as keywords.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight.CharHeightType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.CharHeightConstantValue;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class CharHeightConverter extends AbstractUnitValueConverter<CharHeight> implements Converter<CharHeight> {

    @Override
    protected CharHeight create( double value, Unit unit) {
        // The type follows the parsed unit: "50%" gives value 50 with the RELATIVE unit and type,
        // while "12pt" gives ABSOLUTE.
        return new CharHeight( value, unit,
            unit == Unit.RELATIVE ? CharHeightType.RELATIVE : CharHeightType.ABSOLUTE);
    }

    @Override
    protected Unit getUnit( String inputUnitName) throws IllegalArgumentException {
        // An empty suffix, as in "11000", maps to MPT instead of reaching Unit.valueOf. "%" is
        // mapped here because the base lookup would upper-case it and look it up as an enum name.
        if ( inputUnitName.length() == 0)
            return Unit.MPT;
        else if ( "%".equals( inputUnitName))
            return Unit.RELATIVE;
        else
            return super.getUnit( inputUnitName);
    }

    /** {@inheritDoc} */
    @Override
    public CharHeight deconvert( String convertedValue) throws SerializationException {
        if ( convertedValue == null)
            return null;

        String constantName = Constants.parseConstantName( convertedValue);
        // Constants are tested first. The keywords are then compared case-insensitively with the
        // whole string, so "None" returns the shared NONE instance rather than a new object.
        if ( constantName != null)
            return new CharHeightConstantValue( constantName);
        else if ( "none".equalsIgnoreCase( convertedValue))
            return CharHeight.NONE;
        else if ( "auto".equalsIgnoreCase( convertedValue))
            return CharHeight.AUTO;
        else
            return super.deconvert( convertedValue);
    }

    /** {@inheritDoc} */
    @Override
    public String convert( final CharHeight value) throws SerializationException {
        if ( value == null)
            return null;
        else if ( value instanceof Constants.ConverterBasedSupportsConstants)
            return super.convert( value);
        else
            switch ( value.getType()) {
            case NONE:
                return "none";

            case AUTOMATIC:
                return "auto";

            default:
                return super.convert( value);
            }
    }

}
