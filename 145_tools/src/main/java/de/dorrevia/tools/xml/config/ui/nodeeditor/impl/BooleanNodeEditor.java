/*
 * Edits a boolean node with a check box, where checked means "true" and unchecked means "false".
 * doFillIntoGrid creates or reuses the check box and places a fill label beside it that spans the
 * remaining columns. It then attaches a single selection listener, which reports a toggle only
 * while isEnableFireChangeValue() holds. setControlValue writes a value into the box and can
 * switch change firing off around that update. Any text other than exactly "true" shows as
 * unchecked.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Check box editor for boolean values 
 */
public class BooleanNodeEditor extends BaseNodeEditor
{
    /**
     * Created once by getChangeControl and set to null when disposed, which lets a later fill
     * build a new one.
     */
    private Button mCheckBox;
    /**
     * Kept so it can be removed before a replacement is added and when the check box is disposed.
     */
    private SelectionListener mSelectionListener;
    /**
     * Takes the columns after the check box so the check box does not stretch.
     */
    private Label mFillLabel;

    public static final String TRUE_TEXT = "true";
    public static final String FALSE_TEXT = "false";

    protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns)
    {
        // The base class lays out its controls first, and its result is used as the column count
        // for the fill label's span.
        numColumns = super.doFillIntoGrid(parent, toolkit, numColumns);

        getChangeControl(parent, toolkit);

        GridData gd = createGridData(1);
        gd.horizontalAlignment = SWT.BEGINNING;
        gd.grabExcessHorizontalSpace = false;
        mCheckBox.setLayoutData(gd);

        if (toolkit != null)
        {
            mFillLabel = toolkit.createLabel(parent, "");
        }
        else
        {
            mFillLabel = new Label(parent, SWT.NONE);
        }
        GridData gdFillLabel = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        // With three columns the check box takes one and the fill label spans the other two.
        gdFillLabel.horizontalSpan = numColumns - 1;
        mFillLabel.setLayoutData(gdFillLabel);
        mFillLabel.addMouseListener(new MouseAdapter()
        {
            // Clicking the empty area beside the box moves focus to the check box.
            public void mouseDown(MouseEvent e)
            {
                // move the focus to the check box
                mCheckBox.setFocus();
            }
        });

        // The check box may be reused across fills, so the old listener is removed first to keep
        // only one attached.
        if (mSelectionListener != null)
        {
            mCheckBox.removeSelectionListener(mSelectionListener);
        }
        mSelectionListener = new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                if (isEnableFireChangeValue())
                {
                    String value = getValue();
                    modifyValueByUser(value);
                }
            }
        };
        mCheckBox.addSelectionListener(mSelectionListener);

        return 0;
    }

    protected Button getChangeControl(Composite parent, FormToolkit formToolkit)
    {
        // The box is created only on the first call. Later calls check that the existing box
        // belongs to the given parent.
        if (mCheckBox == null)
        {
            int style = SWT.CHECK | SWT.LEFT;
            if (formToolkit != null)
            {
                mCheckBox = formToolkit.createButton(parent, "", style);
            }
            else
            {
                mCheckBox = new Button(parent, style);
            }
            // The box is disabled when isEnableSetting() is false.
            if (!isEnableSetting())
            {
                mCheckBox.setEnabled(false);
            }
            mCheckBox.setFont(parent.getFont());
            mCheckBox.addDisposeListener(new DisposeListener()
            {
                public void widgetDisposed(DisposeEvent event)
                {
                    // Clearing the field makes the next getChangeControl build a new box instead
                    // of using a disposed one.
                    mCheckBox.removeSelectionListener(mSelectionListener);
                    mCheckBox = null;
                }
            });
        }
        else
        {
            checkParent(mCheckBox, parent);
        }

        return mCheckBox;
    }

    /**
     * Returns 2 because of additional label.
     * @return 2
     */
    public int getNumberOfControls() 
    {
        // Counts the check box and the fill label.
        return 2;
    }

    protected void setControlValue(String newValue, boolean disableFireListener)
    {
        if (mCheckBox != null)
        {
            if (disableFireListener)
            {
                disableFireChangeValue();
            }
            // The finally block re-enables firing whether or not it was disabled here, even if
            // setting the selection throws.
            try
            {
                // Case matters: "TRUE" or null leaves the box unchecked.
                boolean selected = stringToBoolean(newValue);
                mCheckBox.setSelection(selected);
                checkValidityIndicator(newValue);
            }
            finally
            {
                enableFireChangeValue();
            }
        }
    }

    protected boolean stringToBoolean(String text)
    {
        boolean result;
        if (TRUE_TEXT.equals(text))
        {
            result = true;
        }
        else
        {
            result = false;
        }
        return result;
    }

    protected String booleanToString(boolean bool)
    {
        String result = bool ? TRUE_TEXT : FALSE_TEXT;
        return result;
    }

    protected Control getBaseControl()
    {
        return mCheckBox;
    }

    protected void disableFireChangeValue()
    {
        super.disableFireChangeValue();
    }

    protected void enableFireChangeValue()
    {
        super.enableFireChangeValue();
    }

    protected String getValue()
    {
        // Reads the box directly, so it needs mCheckBox to exist.
        boolean isSelected = mCheckBox.getSelection();
        String booleanValue = booleanToString(isSelected);
        return booleanValue;
    }

    protected void getControls(List<Control> controls)
    {
        super.getControls(controls);

        // Adds the fill label so it is handled together with the other controls.
        controls.add(mFillLabel);
    }

}
