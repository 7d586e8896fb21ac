/*
 * Builds a new line-spacing value for a paragraph from a requested amount while keeping the
 * paragraph's current spacing type. evaluateStyle reads the current spacing from the paragraph's
 * style and hands it to createLineSpacingFrom together with the requested value. That method
 * either returns the new value, returns NO_CHANGE, or falls back to a default for the type when
 * both the new and the current value are invalid.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

public class LineSpacingStyleChange extends AbstractStyleChange<LineSpacing, AlignIndentPropertyGroup> {

  private final Par mPar;
  private final UnitValue mData;
  /**
   * Used only to work out the fallback for FIXED spacing.
   */
  private final int mSelectionFontSize;

  public LineSpacingStyleChange(Par par, UnitValue data, int selectionFontSize) {
    super(AlignIndentProperties.LINE_SPACING);
    mPar = par;
    mData = data;
    mSelectionFontSize = selectionFontSize;
  }

  @Override
  public PropertyValues evaluateStyle() {
    LineSpacing pattern = mPar.getStyle().getLineSpacing();
    return createLineSpacingFrom(pattern, mData);
  }

  private PropertyValues createLineSpacingFrom(LineSpacing pattern, UnitValue data) {
    LineSpacing newValue = null;

    // With no current spacing, newValue stays null and is passed on as null.
    if (pattern != null) {
      switch (pattern.getType()) {
        case PROPORTIONAL:
        case AT_LEAST:
        case LEADING:
        case FIXED:
          // The requested amount is applied under the paragraph's existing type, so this change
          // never switches the type.
          newValue = new LineSpacing(pattern.getType(), data);
          // check if new value is valid
          if (!newValue.isValid()) {
            // no change if pattern is valid
            if (pattern.isValid()) {
              // A valid existing value wins over an invalid request.
              return PropertyValues.NO_CHANGE;
            } else {
              // reset value to default if data AND pattern are invalid
              switch (pattern.getType()) {
                case PROPORTIONAL:  // default is 100%
                  newValue = new LineSpacing(LineSpacingType.PROPORTIONAL, UnitValue.valueOf(100.0, UnitValue.Unit.RELATIVE));
                  break;
                case AT_LEAST:
                case LEADING:  // default is 0pt
                  newValue = new LineSpacing(pattern.getType(), UnitValue.valueOf(0.0, UnitValue.Unit.PT));
                  break;
                case FIXED:  // default derived from selectionFontSize
                  // The font size is divided by 1000 to get points, so 12000 gives 12.0 pt.
                  newValue = new LineSpacing(pattern.getType(), UnitValue.valueOf((double)mSelectionFontSize / 1000.0, UnitValue.Unit.PT));
                  break;
                default:
                  break;
              }
            }
          }
          break;
        // Any other spacing type is left untouched, whatever was requested.
        default:
          return PropertyValues.NO_CHANGE;
      }
    }

    return createPropertyValue(newValue);
  }
}
