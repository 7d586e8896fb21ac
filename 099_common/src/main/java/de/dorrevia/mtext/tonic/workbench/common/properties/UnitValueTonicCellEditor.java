/*
 * Edits a UnitValue in a JFace cell through a UnitValueSpinner. createControl builds the spinner
 * and wires two things to it: each selection change re-runs validation, and pressing Return runs
 * the same commit path as losing focus. focusLost pushes any pending spinner input before the base
 * class finishes. doSetValue shows absolute values in centimetres, shows relative values unchanged
 * and clears the spinner for anything else.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.swt.controls.UnitValueSpinner;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

@SuppressWarnings("restriction")
public class UnitValueTonicCellEditor extends CellEditor
{
    /**
     * Assigned only in createControl, so create must run before any method that reads the spinner.
     */
    private UnitValueSpinner mSpinner;
    private final boolean mAllowRelative;
    private boolean mAllowEmptyValue;

    public UnitValueTonicCellEditor(boolean allowRelative)
    {
        this(allowRelative, false);
    }

    public UnitValueTonicCellEditor(boolean allowRelative, boolean allowEmptyValue)
    {
        super();
        mAllowRelative = allowRelative;
        mAllowEmptyValue = allowEmptyValue;
    }

    @Override
    protected Control createControl(final Composite parent)
    {
        mSpinner = new UnitValueSpinner(parent, SWT.NONE, mAllowRelative, mAllowEmptyValue, false, true);
        mSpinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        mSpinner.addListener(SWT.Selection, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                // Validating on every selection change keeps the editor's valid flag in step with
                // what is typed, not just with the final value.
                boolean valid = isCorrect(mSpinner.getSelection());
                setValueValid(valid);
            }
        });
        // Pressing Return applies the entered value.
        mSpinner.addTraverseListener(event -> {
            if (event.detail == SWT.TRAVERSE_RETURN)
            {
                // Routing Return through focusLost makes Return commit exactly as leaving the
                // field does.
                focusLost();
            }
        });
        return mSpinner;
    }

    @Override
    protected Object doGetValue()
    {
        return mSpinner.getSelection();
    }

    @Override
    protected void doSetFocus()
    {
        mSpinner.setFocus();
    }

    @Override
    protected void focusLost()
    {
        // The spinner may already be disposed when focus is lost, so pending input is only flushed
        // on a live widget.
        if (!mSpinner.isDisposed())
        {
            mSpinner.handleInputChange(false);
        }
        super.focusLost();
    }

    @Override
    protected void doSetValue(Object value)
    {
        if (value instanceof UnitValue)
        {
            if (!((UnitValue)value).isRelative())
            {
                UnitValue originalUnitValue = (UnitValue)value;
                // Absolute values are converted to centimetres for display, so an absolute value
                // of 10 mm would appear as 1 cm.
                UnitValue unitValueInCM = UnitValue.valueOf(originalUnitValue.getValue(UnitValue.Unit.CM),
                        UnitValue.Unit.CM);
                mSpinner.setSelection(unitValueInCM);
            }
            else
            {
                mSpinner.setSelection((UnitValue)value);
            }
        }
        else
        {
            // Null and any non-UnitValue object both clear the spinner.
            mSpinner.setSelection(null);
        }
    }
}
