/*
 * Pairs a line spacing type with a UnitValue amount. isValid ties the unit to the type, and
 * resolve replaces a constant amount by its resolved value while keeping the type.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.util.Map;

public class LineSpacing implements SourceTrackPrimitiveValue, Constants.SupportsConstants<LineSpacing> {
  private final LineSpacingType mType;
  private final UnitValue mValue;

  public LineSpacing(LineSpacingType type, UnitValue value) {
    mType = type;
    mValue = value;
  }

  public LineSpacingType getType() {
    return mType;
  }

  public UnitValue getValue() {
    return mValue;
  }

  /**
   * For example, PROPORTIONAL with a RELATIVE unit is valid, while FIXED, AT_LEAST or LEADING with
   * a RELATIVE unit is not. A null type or value, or any other type, is invalid.
   */
  public boolean isValid() {
    if (mValue == null || mType == null) {
      return false;
    }
    boolean relativeValue = UnitValue.Unit.RELATIVE.equals(mValue.getUnit());
    switch (getType()) {
      case PROPORTIONAL:
        return relativeValue;
      case AT_LEAST:
      case LEADING:
      case FIXED:
        return !relativeValue;
      default:
        return false;
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mType == null) ? 0 : mType.hashCode());
    result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    LineSpacing other = (LineSpacing) obj;
    // Enum values compare by identity, which also handles null types.
    if (mType != other.mType)
      return false;
    if (mValue == null) {
      if (other.mValue != null)
        return false;
    } else if (!mValue.equals(other.mValue))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "LineSpacing(" + mType + "," + mValue + ")";
  }

  @Override
  public LineSpacing resolve(Map<String, AbstractConstant> constants) throws SerializationException {
    boolean useConstants = false;
    LineSpacingType typeConstant = mType;
    UnitValue valueConstant = mValue;
    // Only the amount can be a constant; the type is never resolved.
    if (valueConstant instanceof UnitValueConstantValue) {
      useConstants = true;
      UnitValueConstantValue value = (UnitValueConstantValue) mValue;
      // The constant object itself is changed to use DualUnitValueConverter before resolving, and
      // it keeps that converter afterwards.
      value.setSpecialConverter(new DualUnitValueConverter());
      valueConstant = value.resolve(constants);
    }
    // A new object is returned only when a constant was resolved; otherwise the same instance
    // comes back.
    if (useConstants) {
      return new LineSpacing(typeConstant, valueConstant);
    }
    return this;
  }
}
