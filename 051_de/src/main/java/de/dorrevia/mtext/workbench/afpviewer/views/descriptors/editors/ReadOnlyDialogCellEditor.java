package de.dorrevia.mtext.workbench.afpviewer.views.descriptors.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;

/**
 * A cell editor whose text is not editable and which has a button that launches a dialog box.
 * 
 * <p>
 * This is an alternative for the editable {@link DialogCellEditor}.
 * </p>
 *
 */
public abstract class ReadOnlyDialogCellEditor extends CellEditor {

    /** Internal class for laying out the dialog */
    private class DialogCellLayout extends Layout {

        /**
         * The button keeps its preferred width at the right edge; the contents get all the width
         * to its left.
         */
        public void layout(Composite editor, boolean force) {
            Rectangle bounds = editor.getClientArea();
            Point size = mButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
            if (mContents != null) {
                mContents.setBounds(0, 0, bounds.width - size.x, bounds.height);
            }
            mButton.setBounds(bounds.width - size.x, 0, size.x, bounds.height);
        }

        public Point computeSize(Composite editor, int wHint, int hHint, boolean force) {
            // When both hints are given, they are taken as they are.
            if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT) {
                return new Point(wHint, hHint);
            }
            Point contentsSize = mContents.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
            Point buttonSize = mButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
            // Just return the button width to ensure the button is not clipped
            // if the label is long.
            // The label will just use whatever extra width there is
            Point result = new Point(buttonSize.x, Math.max(contentsSize.y, buttonSize.y));
            return result;
        }
    }

    /**
     * The contents control; initially a label, but could be
     * anything.
     */
    private Control mContents;

    /**
     * The open dialog button
     */
    private Button mButton;

    /**
     * Default label for the label control.
     */
    private Label mDefaultLabel;

    /** The listener to focus for the button */
    private FocusListener mButtonFocusListener;

    /**
     * Editor composite holding the contents and the button.
     */
    private Composite mEditor;

    /**
     * The value of this cell editor; initially, <code>null</code>.
     */
    private Object mValue = null;

    /**
     * Creates a new dialog cell editor with no control
     * <p>
     * The cell editor must be activated before it can be used.
     * </p>
     */
    public ReadOnlyDialogCellEditor() {
        setStyle(SWT.NONE);
    }

    /**
     * Creates a new dialog cell editor parented under the given control.
     * 
     * @param parent
     *            the parent control
     */
    protected ReadOnlyDialogCellEditor(Composite parent) {
        this(parent, SWT.NONE);
    }

    /**
     * Creates a new dialog cell editor parented under the given control.
     * The cell editor value is <code>null</code> initially, and has no
     * validator.
     * 
     * @param parent
     *            the parent control
     * @param style
     *            the style bits
     */
    protected ReadOnlyDialogCellEditor(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * The label takes the cell's font and background so it blends into the row.
     */
    protected Control createContents(Composite cell) {
        mDefaultLabel = new Label(cell, SWT.LEFT);
        mDefaultLabel.setFont(cell.getFont());
        mDefaultLabel.setBackground(cell.getBackground());
        return mDefaultLabel;
    }

    protected Control createControl(Composite parent) {

        Font font = parent.getFont();
        Color bg = parent.getBackground();

        mEditor = new Composite(parent, getStyle());
        mEditor.setFont(font);
        mEditor.setBackground(bg);
        mEditor.setLayout(new DialogCellLayout());

        mContents = createContents(mEditor);
        // A value set before the control existed is shown now, because updateContents did nothing
        // until the label was created.
        updateContents(mValue);

        mButton = createButton(mEditor);
        mButton.setFont(font);
        // Escape on the button cancels the edit.
        mButton.addKeyListener(new KeyAdapter() {

            public void keyReleased(KeyEvent e) {
                if (e.character == '\u001b') { // Escape character
                    fireCancelEditor();
                }
            }
        });

        mButton.addFocusListener(getButtonFocusListener());
        mButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent event) {
                // Remove the button's focus listener since it's guaranteed
                // to lose focus when the dialog opens
                mButton.removeFocusListener(getButtonFocusListener());

                openDialogBox(mEditor);

                // Re-add the listener once the dialog closes
                if (!mButton.isDisposed()) {
                    mButton.addFocusListener(getButtonFocusListener());
                }
            }
        });
        // No validator is used and the text cannot be edited, so the value is always marked valid.
        setValueValid(true);

        return mEditor;
    }

    /**
     * Subclasses should implement this method to open a dialog box showing
     * the value of this cell editor.
     * <p>
     * It is the responsibility of subclasses to create the modal dialog.
     * The returned value is not used by this cell editor.
     * </p>
     *
     * @param cellEditorWindow
     *            the <code>Control</code> for this cell editor
     *            (which may be <code>null</code> if no control has been created yet)
     * @return a value of the dialog
     * @see #updateContents
     */
    protected abstract Object openDialogBox(Control cellEditorWindow);

    /**
     * Creates the button for this cell editor under the given parent control.
     * <p>
     * The default implementation creates and returns a button with
     * the text "...". The button is a child of the given parent control.
     * </p>
     * <p>
     * Subclasses may extend or reimplement.
     * </p>
     * 
     * @param parent
     *            the parent control
     * @return the new button control
     */
    protected Button createButton(Composite parent) {
        Button result = new Button(parent, SWT.DOWN);
        result.setText("..."); //$NON-NLS-1$
        return result;
    }

    /**
     * Returns the value of this cell editor.
     * 
     * @return the value
     */
    protected Object doGetValue() {
        return mValue;
    }

    protected void doSetValue(Object value) {
        // The value is stored even before the control exists; createControl shows it later.
        mValue = value;
        updateContents(mValue);
    }

    /**
     * The <code>ReadOnlyDialogCellEditor</code> implementation of this
     * <code>CellEditor</code> framework method sets focus to
     * the dialog button.
     */
    protected void doSetFocus() {
        // The button is the only focus target, and losing its focus ends the edit through
        // focusLost.
        mButton.setFocus();
        mButton.addFocusListener(getButtonFocusListener());
    }

    /**
     * Updates the contents of this cell editor's controls
     * to display the given value.
     * <p>
     * The default implementation of this framework method
     * just converts the passed object to a string
     * using <code>toString</code> and then sets this text in the label.
     * Subclasses may override.
     * </p>
     * 
     * @param value
     *            the value of this cell editor
     */
    protected void updateContents(Object value) {
        // Before createControl there is no label; the value is kept and shown once the control
        // exists.
        if (mDefaultLabel == null) {
            return;
        }

        String text = ""; //$NON-NLS-1$
        if (value != null) {
            text = value.toString();
        }
        mDefaultLabel.setText(text);
    }

    /**
     * Returns a focus listener to be added to the dialog button.
     * 
     * @return a focus listener
     */
    private FocusListener getButtonFocusListener() {
        // Created once and reused so that removeFocusListener gets the same instance that was
        // added.
        if (mButtonFocusListener == null) {
            mButtonFocusListener = new FocusListener() {
                /*
                * (non-Javadoc)
                * 
                * @see org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt.events.FocusEvent)
                */
                public void focusGained(FocusEvent e) {
                    // Do nothing
                }

                /*
                * (non-Javadoc)
                * 
                * @see org.eclipse.swt.events.FocusListener#focusLost(org.eclipse.swt.events.FocusEvent)
                */
                public void focusLost(FocusEvent e) {
                    // Losing focus on the button is handed over to CellEditor.focusLost.
                    ReadOnlyDialogCellEditor.this.focusLost();
                }

            };
        }
        return mButtonFocusListener;
    }

    /*
     * (non-Javadoc) Method declared on CellEditor.
     */
    @Override
    public void deactivate() {
        // The button is null before createControl and may already be disposed. Removing the
        // listener keeps focus changes during deactivation from calling focusLost.
        if (mButton != null && !mButton.isDisposed()) {
            mButton.removeFocusListener(getButtonFocusListener());
        }
        super.deactivate();
    }
}
