package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.BaseFontSizeConstantValue;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Parses and writes BaseFontSize values on top of AbstractUnitValueConverter. Constant references
 * are caught first and turned into BaseFontSizeConstantValue; all other text goes to the base
 * class, which splits off the number and unit.
 */
public class BaseFontSizeConverter extends AbstractUnitValueConverter<BaseFontSize> implements Converter<BaseFontSize> {

    @Override
    protected BaseFontSize create( double value, Unit unit) {
        return new BaseFontSize( value, unit);
    }

    @Override
    protected Unit getUnit( String inputUnitName) throws IllegalArgumentException {
        // A bare number such as "12000" leaves an empty unit suffix, which is read as millipoints;
        // without this check the base lookup would call Unit.valueOf on an empty name and fail.
        // "12pt" passes "pt" on to the base lookup.
        if ( inputUnitName.length() == 0)
            return Unit.MPT;
        else
            return super.getUnit( inputUnitName);
    }

    @Override
    public BaseFontSize deconvert( String convertedValue) throws SerializationException {
        // Constant references are checked before any numeric parsing, so a constant name never
        // reaches the number-and-unit splitter.
        final String constantName = Constants.parseConstantName( convertedValue);
        if ( constantName != null)
            return new BaseFontSizeConstantValue( constantName);

        return super.deconvert( convertedValue);
    }

}
