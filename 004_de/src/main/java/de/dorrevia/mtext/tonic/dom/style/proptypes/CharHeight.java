/*
 * Extends UnitValue with a type that tells absolute, relative, automatic, none and unknown heights
 * apart. NONE and AUTO are shared instances, both with value zero in MPT.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import java.util.Objects;

public class CharHeight extends UnitValue {

  // === constants ===========================================================
  public enum CharHeightType {
    UNKNOWN, NONE, ABSOLUTE, RELATIVE, AUTOMATIC
  }

  // === static definitions ==================================================
  public static final CharHeight NONE = new CharHeight(0.0, UnitValue.Unit.MPT, CharHeightType.NONE);
  /**
   * AUTO differs from NONE only in its type, so equals and hashCode must include the type to tell
   * them apart.
   */
  public static final CharHeight AUTO = new CharHeight(0.0, UnitValue.Unit.MPT, CharHeightType.AUTOMATIC);

  // === members =============================================================
  private final CharHeightType mType;

  // === constructor =========================================================
  protected CharHeight() {
    // Gives the same state as NONE, but as a separate object.
    this(0.0, UnitValue.Unit.MPT, CharHeightType.NONE);
  }

  /**
   * Initializes a new {@link CharHeight} object.
   * @param pValue The size.
   * @param pUnit The unit.
   * @param pType The character height/size type.
   */
  public CharHeight(double pValue, Unit pUnit, CharHeightType pType) {
    super(pValue, pUnit);
    this.mType = pType;
  }

  // === methods =============================================================
  public CharHeightType getType() {
    return this.mType;
  }

  /**
   * Returns the argument itself when it is already a CharHeight, and maps the NO_VALUE constant
   * (matched by identity) to the shared NONE. Otherwise it copies value and unit and types the
   * result RELATIVE or ABSOLUTE by isRelative(). A null argument yields null.
   */
  public static CharHeight convert(UnitValue pUnitValue) {
    if (pUnitValue == null) {
      return null;
    }

    if (pUnitValue instanceof CharHeight) {
      return (CharHeight) pUnitValue;
    }

    if (pUnitValue == UnitValue.NO_VALUE) {
      return NONE;
    }

    final CharHeightType theType = pUnitValue.isRelative() ? CharHeightType.RELATIVE : CharHeightType.ABSOLUTE;
    // The value is read in its own unit, so no unit conversion takes place.
    return new CharHeight(pUnitValue.getValue(pUnitValue.getUnit()), pUnitValue.getUnit(), theType);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // Builds on the UnitValue hash, so heights with equal size but different types usually hash
    // apart.
    result = prime * result + Objects.hash(this.mType);
    return result;
  }

  @Override
  public boolean equals(Object pObject) {
    if (this == pObject) {
      return true;
    }
    if (!super.equals(pObject)) {
      return false;
    }

    // Checks for an exact class after super.equals, so a CharHeight never equals a plain UnitValue
    // of the same size.
    if (getClass() != pObject.getClass()) {
      return false;
    }

    CharHeight theTest = (CharHeight) pObject;
    if (this.mType == theTest.mType) {
      return true;
    }

    return false;
  }

}
