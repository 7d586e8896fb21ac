package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.workbench.common.swt.IconTextCombo;

import java.text.MessageFormat;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Cell editor, der eine Combo-Box mit Icons anzeigt.
 * Dieser Editor ist deutlich angelehnt an {@code org.eclipse.jface.viewers.ComboBoxCellEditor}.
 */
public class IconTextComboCellEditor extends CellEditor {

    /**
     * activationStyle flag for mouse activations drop down the viewer.
     */
    public final static int DROP_DOWN_ON_MOUSE_ACTIVATION = 0x1;

    /**
     * activationStyle flag for key activations drop down the viewer.
     */
    public final static int DROP_DOWN_ON_KEY_ACTIVATION = 0x2;

    /**
     * activationStyle flag for programmatic activations drop down the viewer.
     */
    public final static int DROP_DOWN_ON_PROGRAMMATIC_ACTIVATION = 0x4;

    /**
     * activationStyle flag for traversal activations drop down the viewer.
     */
    public final static int DROP_DOWN_ON_TRAVERSE_ACTIVATION = 0x8;

    /**
     * The activation style, a combination of the DROP_DOWN_* flags.
     */
    private int activationStyle = SWT.NONE;

    /**
     * The combo box items or <code>null</code>.
     */
    private String[] mItems;

    /**
     * The combo box images or <code>null</code>.
     */
    private Image[] mImages;

    /**
     * The selection starting at 0 or <code>null</code> if nothing is selected.
     * Attention: This and the displayed text in the CCombo can be different in case
     * the user modifies the text!
     */
    protected Object mSelection;

    /**
     * The custom combo control.
     */
    protected IconTextCombo comboBox;

    /**
     * True if the viewer filters out types not found in the list of
     * choices, false otherwise.
     */
    protected final boolean mReadOnly;

    /**
     * Creates a new cell editor with a combo containing the given
     * list of choices and parented under the given control. The cell
     * editor value is the zero-based index of the selected item.
     * Initially, the cell editor has no cell validator.
     *
     * @param parent the parent control
     * @param items  the list of strings for the combo box
     * @param images the list of images for the combo box
     * @param style  the style bits
     *               (<code>DROP_DOWN</code>, <code>READ_ONLY</code>, and <code>SWT.SIMPLE</code>)
     */
    public IconTextComboCellEditor(Composite parent, String[] items, Image[] images, int style) {
        // The CellEditor constructor already calls createControl, while mItems is still null.
        // populateComboBoxItems does nothing there, and setItems below fills the combo.
        super(parent, style);

        // In read-only mode the value is the Integer item index, otherwise the typed text.
        mReadOnly = ((style & SWT.READ_ONLY) != 0);
        setItems(items, images);
    }

    /**
     * Returns the list of choices for the combo box of this cell editor.
     *
     * @return the list of combo box items
     */
    public String[] getItems() {
        return mItems;
    }

    /**
     * Returns the combo box images of this cell editor.
     *
     * @return the list of combo box images
     */
    public Image[] getImages() {
        return mImages;
    }

    /**
     * Sets the list of choices for the combo box
     *
     * @param items  the list of strings for the combo box
     * @param images the list of images for the combo box
     */
    public void setItems(String[] items, Image[] images) {

        Assert.isNotNull(items);

        if (images != null) {
            // Images are matched to items by position, so both arrays must have the same length.
            Assert.isTrue(items.length == images.length);
        }

        mItems = items;
        mImages = images;

        // Replacing the items resets the selection to index 0 or empty text.
        populateComboBoxItems();
    }

    protected Control createControl(Composite parent) {

        comboBox = new IconTextCombo(parent, this.getStyle(), true);
        comboBox.setFont(parent.getFont());

        populateComboBoxItems();

        comboBox.addKeyListener(
                new KeyAdapter() {
                    public void keyPressed(KeyEvent e) {
                        // Key presses are routed here so that Escape cancels and Tab applies.
                        keyReleaseOccured(e);
                    }
                }
        );

        comboBox.addSelectionListener(
                new SelectionAdapter() {
                    public void widgetDefaultSelected(SelectionEvent event) {
                        applyEditorValueAndDeactivate();
                    }

                    public void widgetSelected(SelectionEvent event) {

                        // Keeps mSelection in step with the combo: the index in read-only mode,
                        // the text otherwise.
                        IconTextComboCellEditor.this.mSelection = mReadOnly ?
                                comboBox.getSelectionIndex() : comboBox.getText();
                    }
                }
        );

        comboBox.addTraverseListener(
                new TraverseListener() {
                    public void keyTraversed(TraverseEvent e) {
                        // Escape und Return lösen keine Traversierung aus
                        if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
                            // Escape and Return must not move focus to another cell. They are
                            // handled by the key listener and default selection instead.
                            e.doit = false;
                        }
                    }
                });

        comboBox.addFocusListener(
                new FocusAdapter() {
                    public void focusLost(FocusEvent e) {
                        // The value is applied on focus loss, so leaving the cell does not discard
                        // the choice.
                        IconTextComboCellEditor.this.focusLost();
                    }
                }
        );

        return comboBox;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.CellEditor#doGetValue()
     */
    protected Object doGetValue() {
        return mSelection;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.CellEditor#doSetFocus()
     */
    protected void doSetFocus() {
        comboBox.setFocus();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.CellEditor#getLayoutData()
     */
    public CellEditor.LayoutData getLayoutData() {
        CellEditor.LayoutData layoutData = super.getLayoutData();
        if ((comboBox == null) || comboBox.isDisposed()) {
            // Without a live combo there is no font to measure, so a fixed 60 pixel minimum is
            // used.
            layoutData.minimumWidth = 60;
        } else {
            // make the comboBox the width of the cell (except for the border)
            GC gc = new GC(comboBox);
            try {
                // Ten average characters plus 10 pixels of room. With a 7 pixel average width this
                // gives 80.
                layoutData.minimumWidth = (gc.getFontMetrics().getAverageCharWidth() * 10) + 10;
            } finally {
                // A GC holds a native resource and must be disposed even if measuring fails.
                gc.dispose();
            }
        }
        return layoutData;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.CellEditor#doSetValue(java.lang.Object)
     */
    protected void doSetValue(Object value) {

        // setValue is only valid once the control exists.
        Assert.isTrue(comboBox != null);

        mSelection = value;

        if (mReadOnly) {
            // Read-only editors accept only an Integer index. A converter must turn model objects
            // into indices first.
            Assert.isTrue(value instanceof Integer);
            comboBox.select((Integer)value);
        } else {
            // A null value shows as an empty field.
            comboBox.setText((value == null ? "" : value.toString()));
        }
    }

    /**
     * Überträgt die Einträge und Bilder in die Combo.
     */
    protected void populateComboBoxItems() {

        // Doit nur, wenn wir die comboBox schon gebaut haben
        if (comboBox != null && mItems != null) {

            // Skipped until both the control and the items exist. This happens during
            // construction, when createControl runs before setItems.
            comboBox.setItems(mItems, mImages);
            setValueValid(true);
            // Any previous selection no longer refers to the new items, so it falls back to the
            // first index or empty text.
            mSelection = (mReadOnly ? 0 : "");
        }
    }

    /**
     * The <code>ComboBoxCellEditor</code> implementation of
     * this <code>CellEditor</code> framework method accepts the
     * current selection from the combo box and applies the value to the model
     * via its <code>ICellModifier</code>.
     */
    public void applyEditorValueAndDeactivate() {

        // must set the selection before getting value
        mSelection = (mReadOnly ? comboBox.getSelectionIndex() : comboBox.getText());

        // The selection is read again from the combo just above, because typed text raises no
        // selection event.
        Object newValue = doGetValue();
        markDirty();

        boolean isValid = isCorrect(newValue);
        setValueValid(isValid);

        if (!isValid) {
            // Only format if the 'index' is valid
            if (mItems.length > 0 && mReadOnly && ((Integer)mSelection) >= 0 && ((Integer)mSelection) < mItems.length) {
                setErrorMessage(MessageFormat.format(getErrorMessage(), mItems[((Integer)mSelection)]));
            } else {
                setErrorMessage(MessageFormat.format(getErrorMessage(), comboBox.getText()));
            }
        }

        // Listeners are told even when the value is invalid. They can check isValueValid.
        fireApplyEditorValue();
        deactivate();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.CellEditor#focusLost()
     */
    protected void focusLost() {
        // After deactivation a late focus loss must not apply the value a second time.
        if (isActivated()) {
            applyEditorValueAndDeactivate();
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.CellEditor#keyReleaseOccured(org.eclipse.swt.events.KeyEvent)
     */
    protected void keyReleaseOccured(KeyEvent keyEvent) {
        // Escape discards the edit without applying anything.
        if (keyEvent.character == '\u001b') { // Escape character
            fireCancelEditor();
        } else if (keyEvent.character == '\t') { // tab key
            applyEditorValueAndDeactivate();
        }
    }

    /**
     * The <code>ComboBoxCellEditor</code> implementation of this
     * <code>CellEditor</code> method also starts editing the cell.
     */
    public void activate(ColumnViewerEditorActivationEvent activationEvent) {
        super.activate(activationEvent);

        // show the drop down depending on the activation style
        if (activationStyle != SWT.NONE) {

            // The drop-down opens only when the flag matching how the editor was activated is set
            // in activationStyle.
            boolean dropDown = false;
            if (((activationEvent.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION) ||
                    (activationEvent.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION)) &&
                    (activationStyle & DROP_DOWN_ON_MOUSE_ACTIVATION) != 0) {
                dropDown = true;
            } else if ((activationEvent.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED) &&
                    (activationStyle & DROP_DOWN_ON_KEY_ACTIVATION) != 0) {
                dropDown = true;
            } else if ((activationEvent.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC) &&
                    (activationStyle & DROP_DOWN_ON_PROGRAMMATIC_ACTIVATION) != 0) {
                dropDown = true;
            } else if ((activationEvent.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL) &&
                    (activationStyle & DROP_DOWN_ON_TRAVERSE_ACTIVATION) != 0) {
                dropDown = true;
            }

            if (dropDown) {

                // This is deferred with asyncExec so the list opens only after activation has
                // finished and the control is shown.
                getControl().getDisplay().asyncExec(
                        new Runnable() {

                            @Override
                            public void run() {
                                ((CCombo)getControl()).setListVisible(true);
                            }
                        });
            }
        }
    }

    /**
     * Set the activation style used by this cell editor
     */
    public void setActivationStyle(int activationStyle) {

        // Takes a bitwise OR of the DROP_DOWN_* flags. SWT.NONE never opens the list
        // automatically.
        this.activationStyle = activationStyle;
    }
}
