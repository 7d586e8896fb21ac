/*
 * A unit-value spinner fixed to one unit. Selections in other units are converted to that unit
 * before display, and typed text is read as a bare number in that unit. The unit is left out of
 * the displayed text unless showUnit was requested.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;

import org.eclipse.swt.widgets.Composite;

public class SingleUnitUnitValueSpinner extends UnitValueSpinner
{
  private final Unit mFixedUnit;
  private final boolean mShowUnit;

  public SingleUnitUnitValueSpinner(Composite parent, int style, Unit unit)
  {
    this(parent, style, unit, false);
  }

  public SingleUnitUnitValueSpinner(Composite parent, int style, Unit unit, boolean showUnit)
  {
    // The flags passed to the superclass are taken as they stand. The first is true only for the
    // relative unit.
    super(parent, style, unit == Unit.RELATIVE, false, true);
    mFixedUnit = unit;
    mShowUnit = showUnit;
    updateStepAndUnit(unit);
  }

  @Override
  public void setSelection(UnitValue selection)
  {
    if (selection != null && selection.getUnit() != mFixedUnit)
    {
      // The value is converted, not just relabelled, so the amount stays the same while its unit
      // changes.
      selection = UnitValue.valueOf(selection.getValue(mFixedUnit), mFixedUnit);
    }
    super.setSelection(selection);
  }

  @Override
  public void handleInputChange(boolean fireSelectionEvent)
  {
    String inputText = getUserInput();
    try
    {
      // Text that is not a plain number throws, and this includes text carrying a unit suffix such
      // as 12pt. The spinner then shows its current value again.
      double newValue = Double.parseDouble(inputText);
      handleInputChange(UnitValue.valueOf(newValue, mFixedUnit), fireSelectionEvent);
    }
    catch (NumberFormatException e)
    {
      // Reset to current value
      displayCurrentValue();
    }
  }

  @Override
  protected String formatUnitValue(double value, Unit unit)
  {
    if (mShowUnit)
    {
      return super.formatUnitValue(value, unit);
    }
    // An empty string takes the place of the unit, so the same pattern yields only the number.
    return String.format(getFormatPattern(), value, "");
  }
}
