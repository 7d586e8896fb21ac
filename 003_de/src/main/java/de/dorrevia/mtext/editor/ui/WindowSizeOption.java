/*
 * Point option for window sizes that keeps the point it was built with as its default. On each
 * setValue the incoming value and that default go to evaluate, and whatever evaluate returns is
 * what PointOption stores.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Point;

public class WindowSizeOption extends PointOption {

  private final Point mDefault;

  WindowSizeOption(final String pName, final String pDescription, final Point pValue,
      final boolean pPersistent) {
    super(pName, pDescription, pValue, pPersistent);

    mDefault = pValue;
  }

  WindowSizeOption(final String pName, final String pDescription, final Point pValue) {
    super(pName, pDescription, pValue);

    mDefault = pValue;
  }

  WindowSizeOption(final String pName, final String pDescription, final String[] pContextSection,
      final String pContextKey, final Point pValue, final boolean pPersistent) {
    super(pName, pDescription, pContextSection, pContextKey, pValue, pPersistent);

    mDefault = pValue;
  }

  WindowSizeOption(final String pName, final String pDescription, final String[] pContextSection,
      final String pContextKey, final Point pValue) {
    super(pName, pDescription, pContextSection, pContextKey, pValue);

    mDefault = pValue;
  }

  /**
   * Every constructor sets mDefault from pValue, so this passes the construction-time point, never
   * the current value.
   */
  public void setValue(final Object pValue) {
    super.setValue(evaluate(pValue, mDefault));
  }

}
