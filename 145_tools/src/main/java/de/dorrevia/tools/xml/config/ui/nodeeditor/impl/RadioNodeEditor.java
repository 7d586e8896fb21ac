/*
 * Shows a choice value as a group of radio buttons, one per entry from the choice base class. Each
 * button carries its entry's value as widget data, and selecting it stores that value in mValue
 * and reports it through modifyValueByUser. setControlValue works the other way, checking the
 * button whose data matches the given value. The group and its buttons are built once and reused;
 * disposing the group clears both references so the next layout rebuilds them.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class RadioNodeEditor extends ChoiceValueNodeEditor
{
    /**
     * Column span the group receives in the parent grid, set during doFillIntoGrid.
     */
    private int mNumColumns;
    private int indent = 8;
    /**
     * Last value selected by the user or set by setControlValue, returned by getValue; null until
     * either happens.
     */
    private String mValue;
    private Group mRadioGroup;
    private Button[] mRadioButtons;
    /**
     * Set to true here and not changed in this class, so the separate label branch is the one that
     * runs.
     */
    private boolean mUseLabel = true;

    @Override
    protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns)
    {
        Group group;
        if (mUseLabel)
        {
            // The base class lays out the label first and returns the columns still free, which
            // the group then spans.
            numColumns = super.doFillIntoGrid(parent, toolkit, numColumns);
            group = getRadioBoxControl(parent, toolkit);
            mNumColumns = numColumns;
        }
        else
        {
            group = getRadioBoxControl(parent, toolkit);
            mNumColumns = numColumns;

            // Without a separate label, the label text becomes the group's title instead.
            String text = getLabelText();

            if (text != null)
            {
                group.setText(text);
            }
        }

        GridData gd = createGridData(mNumColumns);
        group.setLayoutData(gd);

        // Returns 0 because the group spans every remaining column.
        return 0;
    }

    public Group getRadioBoxControl(Composite parent, FormToolkit formToolkit)
    {
        if (mRadioGroup == null)
        {
            Font font = parent.getFont();
            Group group = new Group(parent, SWT.NONE);
            group.setFont(font);
            mRadioGroup = group;

            int valuesLength = getEntryCount();

            GridLayout layout = new GridLayout(1, false);
            // With a single column, this horizontal spacing has no neighbouring column to
            // separate.
            layout.horizontalSpacing = indent;
            mRadioGroup.setLayout(layout);

            mRadioButtons = new Button[valuesLength];

            for (int i = 0; i < valuesLength; i++)
            {
                Button radio = new Button(mRadioGroup, SWT.LEFT | SWT.RADIO);
                if (formToolkit != null)
                {
                    formToolkit.adapt(radio, false, false);
                }

                mRadioButtons[i] = radio;
                NameValuePair item = getEntry(i);
                radio.setText(item.getName());
                // The entry's value, not its display name, is what gets stored and compared.
                radio.setData(item.getValue());
                radio.setFont(font);
                radio.addSelectionListener(new SelectionAdapter()
                {
                    public void widgetSelected(SelectionEvent event)
                    {
                        Button button = ((Button)event.widget);
                        // SWT sends selection events to the button being cleared as well as the
                        // one being checked, so only the checked one updates the value.
                        if (button.getSelection())
                        {
                            mValue = (String)button.getData();
                            modifyValueByUser(mValue);
                        }
                    }
                });
            }

            if (formToolkit != null)
            {
                formToolkit.adapt(group);
            }

            mRadioGroup.addDisposeListener(new DisposeListener()
            {
                @Override
                public void widgetDisposed(DisposeEvent event)
                {
                    // Clearing both references lets a later call rebuild the controls instead of
                    // reusing disposed widgets.
                    mRadioGroup = null;
                    mRadioButtons = null;
                }
            });
        }
        else
        {
            // On reuse, the existing group is checked against the requested parent.
            checkParent(mRadioGroup, parent);
        }

        return mRadioGroup;
    }

    @Override
    public int getNumberOfControls()
    {
        // The whole radio group counts as a single control in the grid.
        return 1;
    }

    @Override
    protected void setControlValue(String newValue, boolean disableFireListener)
    {
        // Before the buttons exist, the call has no effect and mValue is left as it was.
        if (mRadioButtons != null)
        {
            mValue = newValue;
            boolean wasFoundSelected = false;
            for (int i = 0; i < mRadioButtons.length; i++)
            {
                Button item = mRadioButtons[i];
                Object data = item.getData();
                // Only the first button whose data equals the value is checked; for example, with
                // values a, b, a and input a, only the first button is selected. A null or unknown
                // value clears every button. Setting the selection this way does not send a
                // selection event, so modifyValueByUser is not called.
                if (!wasFoundSelected && data.equals(newValue))
                {
                    item.setSelection(true);
                    wasFoundSelected = true;
                }
                else
                {
                    item.setSelection(false);
                }
            }
        }
    }

    @Override
    protected Control getBaseControl()
    {
        return mRadioGroup;
    }

    @Override
    protected String getValue()
    {
        return mValue;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (mRadioButtons != null)
        {
            for (Button button : mRadioButtons)
            {
                // Each radio is enabled or disabled individually as well as through the base
                // class.
                button.setEnabled(enabled);
            }
        }
    }
}
