package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.swt.controls.IconTextCombo;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Base CellEditor for implementation of {@link CellEditor} that has a combobox for editing functionality with icons
 *
 * @param <T>
 *        type of combobox widget that provides optional icons for combobox entries
 */
public abstract class IconComboboxCellEditor<T extends IconTextCombo> extends CellEditor
{

    /** combobox widget */
    protected T mCombo;

    private List<? extends IconComboboxCellEditorItem> mItems;

    public IconComboboxCellEditor(Composite parent, List<? extends IconComboboxCellEditorItem> items)
    {
        // The CellEditor constructor creates the control, so mCombo already exists here. mItems
        // must be assigned before populating, and a null list leaves the combo empty.
        super(parent);
        mItems = items;
        populateComboBoxItems();
    }

    @Override
    protected Control createControl(Composite parent)
    {
        mCombo = createCombobox(parent);
        mCombo.setFont(parent.getFont());
        mCombo.setEditable(isEditable());
        mCombo.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // Key presses are routed to keyReleaseOccured: Escape cancels and Tab applies.
                keyReleaseOccured(e);
            }
        });

        mCombo.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetDefaultSelected(SelectionEvent event)
            {
                applyEditorValueAndDeactivate();
            }
        });

        mCombo.addTraverseListener(e ->
        {
            // Stops Escape and Return from traversing. The combo then handles them as cancel or
            // default selection instead of moving focus.
            if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN)
            {
                e.doit = false;
            }
        });

        mCombo.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                IconComboboxCellEditor.this.focusLost();
            }
        });
        return mCombo;

    }

    /**
     * Returns if the combobox is editable or not
     *
     * @return true if editable, else it will return false
     */
    protected boolean isEditable()
    {
        return false;
    }

    /**
     * creates the combobox
     *
     * @param parent
     *        control where the combobox should be placed in
     * @return a new IconTextCombo
     */
    @SuppressWarnings("unchecked")
    protected T createCombobox(Composite parent)
    {
        // The unchecked cast holds only for T = IconTextCombo. Subclasses using a narrower type
        // must override this.
        return (T) new IconTextCombo(parent, getStyle(), true, true);
    }

    /**
     * Populates the combobox
     */
    private void populateComboBoxItems()
    {
        if (mCombo != null && mItems != null)
        {
            mCombo.removeAll();
            for (IconComboboxCellEditorItem iconComboboxCellEditorItem : mItems)
            {
                mCombo.add(iconComboboxCellEditorItem.getValueString(), iconComboboxCellEditorItem.getImage(),
                        iconComboboxCellEditorItem.getData());
            }

            // After the combo is filled, the editor starts out valid.
            setValueValid(true);
        }
    }

    /**
     * Applies the currently selected value and deactivates the cell editor
     */
    void applyEditorValueAndDeactivate()
    {
        Object newValue = doGetValue();
        // Marked dirty before validation, so the value is applied even when it is invalid. The
        // error message then carries the value as {0}.
        markDirty();
        boolean isValid = isCorrect(newValue);
        setValueValid(isValid);

        if (!isValid)
        {
            // try to insert the current value into the error message.
            setErrorMessage(MessageFormat.format(getErrorMessage(), new Object[] { newValue }));
        }

        // Listeners are notified before deactivation, while the editor is still active.
        fireApplyEditorValue();
        deactivate();
    }

    @Override
    protected void doSetFocus()
    {
        mCombo.setFocus();
    }

    @Override
    public LayoutData getLayoutData()
    {
        LayoutData layoutData = super.getLayoutData();
        if ((mCombo == null) || mCombo.isDisposed())
        {
            layoutData.minimumWidth = 60;
        }
        else
        { // about ten average characters wide
            GC gc = new GC(mCombo);
            // Example: an average character width of 7 px gives a minimum width of 7 * 10 + 10 =
            // 80 px.
            layoutData.minimumWidth = (gc.getFontMetrics().getAverageCharWidth() * 10) + 10;
            gc.dispose();
        }
        return layoutData;
    }

    @Override
    protected void focusLost()
    {
        // The guard keeps a focus loss after deactivation from applying the value a second time.
        if (isActivated())
        {
            applyEditorValueAndDeactivate();
        }
    }

    /**
     * Processes a key event
     *
     * @param keyEvent
     *        key event
     */
    protected void keyReleaseOccured(KeyEvent keyEvent)
    {
        if (keyEvent.character == '\u001b')
        { // Escape character
            fireCancelEditor();
        }
        else if (keyEvent.character == '\t')
        { // tab key
            applyEditorValueAndDeactivate();
        }
    }

}
