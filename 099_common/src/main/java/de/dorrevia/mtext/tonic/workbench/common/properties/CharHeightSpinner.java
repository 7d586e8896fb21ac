/*
 * Spinner for the character height property that adds three non-numeric states, unknown, none and
 * automatic, ahead of the numeric relative and absolute heights. The current state lives in the
 * inherited mSelectionType, and the number in mValue and mUnit. The arrows walk the states in
 * order unknown, none, automatic, then 100 percent relative, after which they step the number.
 * Typed text is matched against the localized labels before the numeric parsing of the superclass,
 * and every path ends in setSelection, which redraws the text.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight.CharHeightType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;
import de.dorrevia.mtext.tonic.swt.controls.UnitValueSpinner;
import de.dorrevia.mtext.tonic.workbench.common.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * A spinner control for the <code>CharHeight</code> property.
 */
public class CharHeightSpinner extends UnitValueSpinner {
	
	public CharHeightSpinner(Composite parent, int style) {
		super(parent, style, true, true, false);
	}
	
    public UnitValue getSelection() {
        switch ((CharHeightType) mSelectionType) {
        case UNKNOWN:
            return null;
        case NONE:
            return CharHeight.NONE;
        case AUTOMATIC:
            return CharHeight.AUTO;
        default:
            // A numeric height of zero is reported as no selection, so a field spun down to 0
            // reads back as null rather than a zero height.
            if (mValue == 0) {
                return null;
            }
            return new CharHeight(mValue, mUnit, (CharHeightType) mSelectionType);
        }
    }

    protected Enum resolveSelectionType(UnitValue value) {
        if (value == null) {
            return CharHeightType.UNKNOWN;
        }
        if (value instanceof CharHeight) {
            return ((CharHeight) value).getType();
        }
        // Plain unit values carry no type, so their relativity decides between the relative and
        // absolute states.
        return value.isRelative() ? CharHeightType.RELATIVE : CharHeightType.ABSOLUTE;
    }

    protected void handleDownSelection() {
        switch ((CharHeightType) mSelectionType) {
        case UNKNOWN:
            return;
        case NONE:
            // Going down from none empties the field, because null resolves to the unknown state.
            setSelection(null);
            break;
        case AUTOMATIC:
            setSelection(CharHeight.NONE);
            break;
        default:
            // The step is read in the current unit, so the decrement matches what the field shows.
            changeSelectionByStep(-mStep.getValue(mUnit));
            break;
        }
    }

    protected void handleUpSelection() {
        switch ((CharHeightType) mSelectionType) {
        case UNKNOWN:
            setSelection(CharHeight.NONE);
            break;
        case NONE:
            setSelection(CharHeight.AUTO);
            break;
        case AUTOMATIC:
            // Leaving automatic upward starts the numeric range at 100 percent relative height.
            setSelection(new CharHeight(100.0, Unit.RELATIVE, CharHeightType.RELATIVE));
            break;
        default:
            changeSelectionByStep(mStep.getValue(mUnit));
            break;
        }
    }
    
    public void setSelection(UnitValue selection) {
        mSelectionType = resolveSelectionType(selection);

        // For the non-numeric states the stored number is reset to zero in the current unit, so
        // the number left over from an earlier numeric selection is not kept.
        if (mSelectionType != CharHeightType.ABSOLUTE && mSelectionType != CharHeightType.RELATIVE) {
            selection = UnitValue.valueOf(0, mUnit);
        }
        
        if (selection != null) {
            updateUnitValue(selection);
        }
        
        // The flag keeps this from redrawing the text while a text change is already running, for
        // example when typed input calls back into setSelection.
        if (!mTextChangeInProgress) {
            try {
                mTextChangeInProgress = true;
                displayCurrentValue();
            }
            finally {
                mTextChangeInProgress = false;
            }
        }
    }
    
    protected void displayCurrentValue() {
        switch ((CharHeightType) mSelectionType) {
        case UNKNOWN:
            clearText();
            break;
        case NONE:
            setTextFieldValue(labelNone());
            break;
        case ABSOLUTE:
        case RELATIVE:
            updateText();
            break;
        case AUTOMATIC:
            setTextFieldValue(labelAutomatic());
            break;
        }
    }
    
    private String labelNone() {
        return Messages.getString("CharHeightProperty.None");
    }
    
    private String labelAutomatic() {
        return Messages.getString("CharHeightProperty.Automatic");
    }
    
    protected void handleInputChange(UnitValue newValue, boolean fireSelectionEvent) {
        // CharHeight.convert turns the incoming value into a character height before it is stored.
        setSelection(CharHeight.convert(newValue));
        if (fireSelectionEvent) {
            super.notifyListeners(SWT.Selection, new Event());
        }
    }

    protected void handleInputChange(boolean fireSelectionEvent, boolean updateTextField) {
        String inputText = getUserInput();
        // Empty input clears the selection to the unknown state.
        if (inputText.length() == 0) {
            handleInputChange(null, fireSelectionEvent);
        }
        else if (labelAutomatic().startsWith(inputText)) {
            // When the state changes, the text is forced to redraw so the partial input is
            // replaced by the full label.
            updateTextField |= mSelectionType != CharHeightType.AUTOMATIC;
            handleInputChange(CharHeight.AUTO, fireSelectionEvent);
            if (updateTextField) {
                displayCurrentValue();
            }
        }
        else if (labelNone().startsWith(inputText)) {
            updateTextField |= mSelectionType != CharHeightType.NONE;
            handleInputChange(CharHeight.NONE, fireSelectionEvent);
            if (updateTextField) {
                displayCurrentValue();
            }
        }
        else {
            // Any other input is parsed as a number with a unit by the superclass.
            super.handleInputChange(fireSelectionEvent, updateTextField);
        }
    }

}
