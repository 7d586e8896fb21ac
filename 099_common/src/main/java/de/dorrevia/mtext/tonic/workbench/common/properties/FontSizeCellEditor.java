/*
 * Edits a font size in a property cell through a unit-value spinner, limited to 0 to 1000 points
 * with points as the default unit. Values pass through FontSize.getNormalizedSize both when shown
 * and when read back. The spinner's selection and invalid-value callbacks keep the valid and error
 * flags of AbstractUnitValueCellEditor current while the user types.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.swt.controls.InvalidValueListener;
import de.dorrevia.mtext.tonic.swt.controls.UnitValueSpinner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class FontSizeCellEditor extends AbstractUnitValueCellEditor
{
    private UnitValueSpinner mSpinner;

    public FontSizeCellEditor(Composite parent)
    {
        super(parent);
    }

    @Override
    protected Control createControl(Composite parent)
    {
        mSpinner = new UnitValueSpinner(parent, SWT.NONE, true, true, false, true);
        mSpinner.setDefaultUnit(UnitValue.Unit.PT);
        mSpinner.setContertZeroToNull(true);
        mSpinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        mSpinner.setMinimum(UnitValue.valueOf(0.0, UnitValue.Unit.PT));
        mSpinner.setMaximum(UnitValue.valueOf(1000.0, UnitValue.Unit.PT));

        mSpinner.addListener(SWT.Selection, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                // Each selection change is rechecked against the editor's validator, so the valid
                // flag follows every step and not only the final commit.
                boolean valid = isCorrect(mSpinner.getSelection());
                setValueValid(valid);
            }
        });

        mSpinner.addTraverseListener(e ->
        {
            // Return commits the typed text through focusLost instead of waiting for the control
            // to lose focus.
            if (e.detail == SWT.TRAVERSE_RETURN)
            {
                focusLost();
            }
        });

        mSpinner.setInvalidValueListener(new InvalidValueListener()
        {
            @Override
            public void invalid()
            {
                setErrorOccurred(true);
            }

            @Override
            public void reset()
            {
                setErrorOccurred(false);
            }
        });

        return mSpinner;
    }

    @Override
    protected Object doGetValue()
    {
        UnitValue value = mSpinner.getSelection();
        return FontSize.getNormalizedSize(value);
    }

    @Override
    protected void doSetFocus()
    {
        mSpinner.setFocus();
    }

    @Override
    protected void focusLost()
    {
        // SWT calls on a disposed widget throw, so the pending input is pushed into the selection
        // only while the spinner is still alive; the superclass handling runs either way.
        if (!mSpinner.isDisposed())
        {
            mSpinner.handleInputChange(false);
        }
        super.focusLost();
    }

    @Override
    protected void doSetValue(Object value)
    {
        // Any value other than a UnitValue fails this cast with a ClassCastException.
        UnitValue val = (UnitValue) value;
        mSpinner.setSelection(FontSize.getNormalizedSize(val));
    }
}
