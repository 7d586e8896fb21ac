/*
 * Builds and runs a modal dialog in which the user picks a row count and a column count for a new
 * table. Each count comes from a spinner limited to 1..128, and both spinners are reset to 2 by 2
 * whenever execute is called. createDialog, the GenericDialog hook overridden here, creates the
 * labels, spinners and buttons, sizes the window and wires the listeners. A single
 * ValueChangedListener enables OK only while both spinners hold a positive integer. OK and Cancel
 * close the dialog with RESULT_OK or RESULT_CANCEL, after which getRowCount and getColumnCount
 * parse the spinner values and return -1 when a value is missing or not an integer.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.IButton;
import de.dorrevia.mtext.editor.device.IClickListener;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.ILabel;
import de.dorrevia.mtext.editor.device.INumericSpinner;
import de.dorrevia.mtext.editor.device.IValueChangedListener;
import de.dorrevia.mtext.editor.device.IWidget;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.IWindowListener;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

/**
 * Default implementation for {@link ITableDialog}
 * 
 *
 */
public class GenericTableDialog extends GenericDialog
        implements ITableDialog, DialogResources.TableDialogStrings {

    /**
     * Null until createDialog assigns it; setInitialValues skips itself until both spinners exist,
     * and ValueChangedListener treats a null spinner as invalid.
     */
    private INumericSpinner mRowCount;
    private INumericSpinner mColumnCount;
    /**
     * Starts disabled and is toggled afterwards only by ValueChangedListener; it is also the
     * dialog's default clickable.
     */
    private IButton mOkButton;
    private IButton mCancelButton;

    /**
     * Default column count.
     */
    private static final Integer DEFAULT_COLUMN_COUNT = Integer.valueOf(2);

    /**
     * Defaul row count.
     */
    private static final Integer DEFAULT_ROW_COUNT = Integer.valueOf(2);


    /**
     * Constructor.
     * @param factory Device layer widget factory.
     * @param parent Parent composite.
     * @param localizator Localization instance.
     */
    public GenericTableDialog(WidgetFactory factory, IComposite parent,
            Localizator localizator) {
        // Hands the base class the insert-table help page file name from HelpConstants.
        super(factory, parent, localizator, HelpConstants.INSERT_TABLE_MAIN);
    }

    /**
     * @param factory Device layer widget factory.
     * @param parent Parent composite.
     * @return Dialog widget.
     */
    @Override
    IDialog createDialog(WidgetFactory factory, IComposite parent) {
        IDialog result = factory.newDialog(parent);
        result.setCaption(getResourceString("TableDialogCAPTION"));

        ILabel lblRowCount = factory.newLabel(result);
        lblRowCount.setText(getResourceString("TableDialogROW_CNT_LABEL"));
        lblRowCount.layout(1, 1, null, 5);
        lblRowCount.layout(0, 1, null, 8);

        ILabel lblColumnCount = factory.newLabel(result);
        lblColumnCount.setText(getResourceString("TableDialogCOLUMN_CNT_LABEL"));
        lblColumnCount.layout(1, 1, null, 5);

        /* attach the spinners to the wider of both labels */
        ILabel attachLabel;
        // Both labels already carry their text, so their widths reflect it; on equal widths the
        // column label wins, and both spinners attach to the chosen label so they line up in one
        // column.
        if (lblRowCount.getWidth() > lblColumnCount.getWidth()) {
            attachLabel = lblRowCount;
        } else {
            attachLabel = lblColumnCount;
        }
        // One instance serves both spinners because its check always re-reads both values, not
        // only the one that changed.
        IValueChangedListener valueChangeListener = new ValueChangedListener();

        mRowCount = factory.newNumericSpinner(result);
        mRowCount.setMinimum(Integer.valueOf(1));
        // Rows are bounded to 1..128; the column spinner below gets the same bounds.
        mRowCount.setMaximum(Integer.valueOf(128));
        mRowCount.layout(
            1,
            2,
            attachLabel,
            8);
        mRowCount.layout(3, 1, null, 5);
        mRowCount.layout(0, 1, null, 8);
        mRowCount.setSize(160, 20);

        mColumnCount = factory.newNumericSpinner(result);
        mColumnCount.setMinimum(Integer.valueOf(1));
        mColumnCount.setMaximum(
            Integer.valueOf(128));
        mColumnCount.layout(
            1,
            2,
            attachLabel,
            8);
        mColumnCount.layout(3, 1, null, 5);
        mColumnCount.layout(0, 2, mRowCount, 5);
        mColumnCount.setSize(160, 20);

        lblColumnCount.layout(0, 2, mRowCount, 8);

        result.setResizable(false);

        mCancelButton = factory.newButton(result);
        mCancelButton.setText(getResourceString("TableDialogCANCEL_BUTTON"));
        mCancelButton.layout(3, 1, null, 5);
        mCancelButton.layout(2, 1, null, 5);
        mCancelButton.addClickListener(new IClickListener() {

            @Override
            public void clickPerformed(IWidget sender) {
                closeDialog(IModalDialog.RESULT_CANCEL);
            }
        });

        mOkButton = factory.newButton(result);
        mOkButton.setText(getResourceString("TableDialogOK_BUTTON"));
        mOkButton.layout(3, 2, mCancelButton, 5);
        mOkButton.layout(2, 1, null, 5);
        mOkButton.addClickListener(new IClickListener() {

            @Override
            public void clickPerformed(IWidget sender) {
                closeDialog(IModalDialog.RESULT_OK);
            }
        });
        // Disabled until ValueChangedListener sees two positive counts.
        mOkButton.setEnabled(false);

        result.applyDialogConfiguration();
        
        // This first pack computes the natural sizes that normalizeButtonSize and the height
        // calculation below read.
        result.pack();
        normalizeButtonSize(
                new IButton[] {
                    mCancelButton, mOkButton
                });
        // Height is three rows of the taller of spinner and button plus 20; e.g. spinner 20 and
        // button 24 give rh 24 and a height of 92.
        int rh = Math.max(mColumnCount.getHeight(), mOkButton.getHeight());
        result.setHeight(3 * rh + 20);

        // Packs again so the layout follows the normalized button sizes and the new height.
        result.pack();
        result.setDefaultClickable(mOkButton);
        result.setCancelClickable(mCancelButton);
        setDefaultResult(IModalDialog.RESULT_CANCEL);

        // Listeners are added before the defaults are applied, so any change notification raised
        // by setValue already reaches the OK-enable check.
        mRowCount.addValueChangeListener(valueChangeListener);
        mColumnCount.addValueChangeListener(valueChangeListener);
        setInitialValues(DEFAULT_ROW_COUNT, DEFAULT_COLUMN_COUNT);

        result.addWindowListener(new IWindowListener() {

            @Override
            public void windowActivated(IWindow window) {
                // Each activation moves focus back to the row spinner.
                mRowCount.requestFocus();
            }

            @Override
            public void windowClosed(IWindow window) {
            }

            @Override
            public void windowClosing(IWindow window) {
            }

            @Override
            public void windowDeactivated(IWindow window) {
            }

            @Override
            public void windowMinimized(IWindow window) {
            }

            @Override
            public void windowOpened(IWindow window) {
            }

            @Override
            public void windowRestored(IWindow window) {
            }
        });
        return result;
    }

    /**
     * 
     * @see de.dorrevia.mtext.editor.ui.dialog.ITableDialog#execute()
     */
    @Override
    public int execute() {
        // Every run starts from 2 rows by 2 columns, discarding whatever the previous run left in
        // the spinners.
        setInitialValues(DEFAULT_ROW_COUNT, DEFAULT_COLUMN_COUNT);
        return super.execute();
    }


    /**
     * 
     * @see de.dorrevia.mtext.editor.ui.dialog.ITableDialog#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        // Returns -1 when the spinner value is null or its string form is not an integer.
        return getCountFromObj(mColumnCount.getValue());
    }

    /**
     * 
     * @see de.dorrevia.mtext.editor.ui.dialog.ITableDialog#getRowCount()
     */
    @Override
    public int getRowCount() {
        return getCountFromObj(mRowCount.getValue());
    }

    /**
     * @param value Input number as {@link Object}.
     * @return Parsed integer result or -1 if parsing failed.
     */
    private int getCountFromObj(Object value) {
        // Parses the value's string form: Integer 5 gives 5, while null or text such as "5.0" or
        // "abc" gives -1.
        int result = -1;
        if (value != null) {
            try {
                result = Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
                result = -1;
            }
        }
        return result;
    }

    /**
     * Apply initial values to spinners.
     * @param rowCount Number of rows.
     * @param columnCount Number of columns.
     */
    private void setInitialValues(Integer rowCount, Integer columnCount) {
        // Does nothing until createDialog has created both spinners, so execute before that leaves
        // no defaults set.
        if ((mRowCount != null) && (mColumnCount != null)) {
            mRowCount.setValue(rowCount);            
            mColumnCount.setValue(columnCount);
        }        
    }

    /**
     * Listener implementation to check if both row and column count
     * are valid values.
     *
     */
    private class ValueChangedListener implements IValueChangedListener {

        /**
         * 
         * @see de.dorrevia.mtext.editor.device.IValueChangedListener#
         *   valueChanged(de.dorrevia.mtext.editor.device.IWidget,
         *                java.lang.String)
         */
        @Override
        public void valueChanged(IWidget sender, String newValue) {
            // newValue is ignored and both spinners are re-read, so a valid edit in one spinner
            // cannot enable OK while the other holds a non-positive or non-numeric value.
            if ((mRowCount != null)
                && (getCountFromObj(mRowCount.getValue()) > 0)
                && (mColumnCount != null)
                && (getCountFromObj(mColumnCount.getValue()) > 0)) {
                mOkButton.setEnabled(true);
            } else {
                mOkButton.setEnabled(false);
            }
        }

        /**
         * 
         * @see de.dorrevia.mtext.editor.device.IValueChangedListener#
         *   beforeChange(de.dorrevia.mtext.editor.device.IWidget,
         *                java.lang.String, int, int, java.lang.String)
         */
        @Override
        public boolean beforeChange(IWidget sender, String current,
                int replaceFrom, int replaceCount, String newValue) {
            // Vetoes no edit; the only range limits applied are the spinners' own minimum and
            // maximum.
            return true;
        }
    }

}
