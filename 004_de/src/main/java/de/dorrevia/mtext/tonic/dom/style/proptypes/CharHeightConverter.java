package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.CharHeightConstantValue;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Serializes the {@link CharHeight} property type.<br>
 * <br>
 * Format specification:
 * <ol>
 * <li><b>absolute value</b>: A numeric value with a supported {@link UnitValue.Unit} as suffix; without a suffix the
 * value is taken as <code>MPT</code>.</li>
 * <li><b>automatic</b>: The <code>auto</code> keyword.</li>
 * <li><b>none</b>: The <code>none</code> keyword.</li>
 * <li><b>relative</b>: A numeric value plus the % suffix.</li>
 * </ol>
 * 
 */
public class CharHeightConverter extends AbstractUnitValueConverter<CharHeight> implements Converter<CharHeight> {

  /**
   * The type follows the unit: the RELATIVE unit yields a relative height, and every other unit an
   * absolute one.
   */
  @Override
  protected CharHeight create(double pValue, UnitValue.Unit pUnit) {
    return new CharHeight(pValue, pUnit,
        pUnit == UnitValue.Unit.RELATIVE ? CharHeight.CharHeightType.RELATIVE : CharHeight.CharHeightType.ABSOLUTE);
  }

  @Override
  protected UnitValue.Unit getUnit(String pDualUnit) throws IllegalArgumentException {
    // A bare number without a suffix is read as MPT, and "%" as RELATIVE, before the base unit
    // lookup runs.
    if (pDualUnit.length() == 0) {
      return UnitValue.Unit.MPT;
    }

    if ("%".equals(pDualUnit)) {
      return UnitValue.Unit.RELATIVE;
    }

    return super.getUnit(pDualUnit);
  }

  @Override
  public CharHeight deconvert(String pInput) throws SerializationException {
    if (pInput == null) {
      return null;
    }

    // Constant references are checked first, so they win over the keywords. The keywords below
    // match case-insensitively.
    String theConstantName = Constants.parseConstantName(pInput);
    if (theConstantName != null) {
      return new CharHeightConstantValue(theConstantName);
    }

    if ("none".equalsIgnoreCase(pInput)) {
      return CharHeight.NONE;
    }

    if ("auto".equalsIgnoreCase(pInput)) {
      return CharHeight.AUTO;
    }

    return super.deconvert(pInput);
  }

  @Override
  public String convert(CharHeight pUnitValue) throws SerializationException {
    if (pUnitValue == null) {
      return null;
    }

    // Constant values bypass the type switch and are written by the base converter.
    if (pUnitValue instanceof Constants.ConverterBasedSupportsConstants) {
      return super.convert(pUnitValue);
    }

    // NONE and AUTOMATIC are written as the keywords deconvert accepts. Every other type falls
    // through to the numeric form.
    switch (pUnitValue.getType()) {
    case NONE:
      return "none";
    case AUTOMATIC:
      return "auto";
    default:
      return super.convert(pUnitValue);
    }
  }

}
