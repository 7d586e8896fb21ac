/*
 * Collects the settings for inserting a table: column, row, header-row and footer-row counts in
 * spinners, plus two check boxes for leaving out borders and cell padding. The target position
 * arrives earlier through applyParameter and is kept in a field. Pressing the insert button packs
 * that position and all six widget values into an InsertTableDialogResult. It hands the result to
 * the insert action as its PARAMETER, performs the action and hides the dialog. Cancel performs
 * its own action and hides the dialog the same way. The check boxes need no handler, since their
 * state is read only when the insert button is pressed.
 */
package de.dorrevia.mtext.tonic.swt.dialog;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.editor.controller.InsertTableDialogParameter;
import de.dorrevia.mtext.tonic.editor.controller.InsertTableDialogResult;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.swt.controls.ButtonActionAdapter;
import de.dorrevia.mtext.tonic.swt.controls.IconManager;
import de.dorrevia.mtext.tonic.swt.controls.SpinnerActionAdapter;
import de.dorrevia.mtext.tonic.swt.controls.WidgetFactory;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

class InsertTableDialog extends AbstractDialogWidgetAdapter {

    private Spinner mRows;

    private Spinner mCols;

    private Spinner mHeadersRows;

    private Spinner mFootersRows;

    private Button mWithoutBorders;

    private Button mWithoutPadding;

    /**
     * Last result built by the insert button; it is also handed to the insert action as its
     * PARAMETER.
     */
    private Object mResult;

    /**
     * Where the table is to be inserted; null when the dialog parameter was not an
     * InsertTableDialogParameter.
     */
    private TreePosition mTargetPosition;

    protected InsertTableDialog(DialogUI dialogUI, Shell parent, int style, Class resourceAccessor) {
        super(dialogUI, parent, style, resourceAccessor);
    }

    @Override
    protected void build() {
        super.build();
        Shell dialog = getDialog();
        Image iconImage = IconManager.getInstance().getImage(getClass(), "/icons/mtexticon16.gif"); //$NON-NLS-1$

        dialog.setImage(iconImage);

        GridLayout mainLayout = new GridLayout(1, false);
        dialog.setLayout(mainLayout);

        Composite container = new Composite(dialog, SWT.NONE);
        container.setLayout(new GridLayout(4, false));
        GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
        container.setLayoutData(data);

        // Columns and rows start at 3 and cannot go below 1, while header and footer rows start at
        // 0 and allow 0. The third argument is the minimum width of each spinner's cell: 75 pixels
        // for the footer spinner and 100 for the others.
        mCols = createSpinner(ActionCode.INSERT_TABLE_COLS_NUMBER, 3, 100, 1, container);
        mRows = createSpinner(ActionCode.INSERT_TABLE_ROWS_NUMBER, 3, 100, 1, container);
        mHeadersRows = createSpinner(ActionCode.INSERT_TABLE_HEADERS_NUMBER, 0, 100, 0, container);
        mFootersRows = createSpinner(ActionCode.INSERT_TABLE_FOOTERS_NUMBER, 0, 75, 0, container);

        Composite withoutBordersComposite = new Composite(dialog, SWT.NONE);
        withoutBordersComposite.setLayout(new GridLayout(1, false));
        data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        CheckBoxAA withoutBordersCheck = new CheckBoxAA(new ButtonActionAdapter.ButtonWidgetFactory(
            withoutBordersComposite, SWT.CHECK), getDialogUI().getAction(ActionCode.INSERT_TABLE_WITHOUT_BORDERS), dialog
                .getClass());
        mWithoutBorders = (Button) withoutBordersCheck.getWidget();
        CheckBoxAA withoutPaddingCheck = new CheckBoxAA(new ButtonActionAdapter.ButtonWidgetFactory(
            withoutBordersComposite, SWT.CHECK), getDialogUI().getAction(ActionCode.INSERT_TABLE_WITHOUT_PADDING), dialog
                .getClass());
        mWithoutPadding = (Button) withoutPaddingCheck.getWidget();

        Composite buttons = new Composite(dialog, SWT.NONE);
        buttons.setLayout(new GridLayout(2, false));
        data = new GridData(SWT.END, SWT.FILL, true, true);
        buttons.setLayoutData(data);

        Button insertTableBtn = (Button) new ButtonAA(new ButtonActionAdapter.ButtonWidgetFactory(buttons, SWT.NO_FOCUS),
            getDialogUI().getAction(ActionCode.INSERT_TABLE_DIALOG_BUTTON), dialog.getClass()).getWidget();
        GridData layoutData = new GridData(SWT.END, SWT.CENTER, true, false);
        layoutData.minimumWidth = 100;
        insertTableBtn.setLayoutData(layoutData);

        Button cancelBtn = (Button) new ButtonAA(new ButtonActionAdapter.ButtonWidgetFactory(buttons, SWT.NO_FOCUS),
            getDialogUI().getAction(ActionCode.DIALOG_CANCEL), dialog.getClass()).getWidget();
        layoutData = new GridData(SWT.END, SWT.CENTER, true, false);
        layoutData.minimumWidth = 100;
        cancelBtn.setLayoutData(layoutData);

        dialog.pack();
        // Pins the packed size as the minimum, so the window cannot be shrunk below its content.
        dialog.setMinimumSize(dialog.getSize());
    }

    /**
     * Adds a cell with a label over a spinner to the parent's four-column grid, so the four calls
     * in build fill exactly one row. The spinner's upper bound is fixed at 9999, with step and
     * page step 1 and no decimal digits.
     */
    public Spinner createSpinner(final ActionCode actionCode, int defaultValue, int containerMinWidth,
            int minValue, Composite parent) {
        Action action = getDialogUI().getAction(actionCode);

        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.minimumWidth = containerMinWidth;
        container.setLayoutData(data);

        // The title is moved onto a separate label and cleared on the action while the spinner
        // adapter is created, then put back, so the action ends up unchanged.
        String title = action.getProperty(Action.TITLE);
        action.setProperty(Action.TITLE, null);

        Label label = new Label(container, SWT.NONE);
        label.setText(title);
        SpinnerActionAdapter spinnerAA = new SpinnerActionAdapter(
                new SpinnerActionAdapter.SpinnerWidgetFactory(container), action,
                parent.getClass());
        Spinner spinner = spinnerAA.getSpinner();
        spinner.setValues(defaultValue, minValue, 9999, 0, 1, 1);
        action.setProperty(Action.TITLE, title);
        return spinner;
    }

    public class ButtonAA extends ButtonActionAdapter {

        public ButtonAA(WidgetFactory widgetFactory, Action action, Class resourceAccessor) {
            super(widgetFactory, action, resourceAccessor);
        }

        @Override
        protected void widgetSelected() {
            Action action = getAction();
            // Only the insert button builds a result; the Cancel action gets no PARAMETER set
            // here.
            if (action.getCode() == ActionCode.INSERT_TABLE_DIALOG_BUTTON) {
                mResult = new InsertTableDialogResult(mTargetPosition, mRows.getSelection(),
                    mCols.getSelection(), mHeadersRows.getSelection(), mFootersRows.getSelection(),
                    mWithoutBorders.getSelection(), mWithoutPadding.getSelection());

                action.setProperty(Action.PARAMETER, mResult);
            }
            action.perform();
            // Clearing the parameter afterwards keeps the result from staying attached to the
            // action once it has run.
            action.setProperty(Action.PARAMETER, null);
            // Closes this dialog's own shell; after perform() the active shell may be another.
            InsertTableDialog.this.hide();
        }
    }

    public static class CheckBoxAA extends ButtonActionAdapter {

        public CheckBoxAA(WidgetFactory widgetFactory, Action action, Class resourceAccessor) {
            super(widgetFactory, action, resourceAccessor);
        }

        @Override
        protected void widgetSelected() {
            // the check state is read when the table is inserted
        }
    }

    @Override
    protected void applyParameter(Object parameter) {
        // Any other value, null included, clears the target position, so a reused dialog does not
        // keep the previous one.
        if (parameter instanceof InsertTableDialogParameter) {
            mTargetPosition = ((InsertTableDialogParameter) parameter).getTreePosition();
        } else {
            mTargetPosition = null;
        }
    }
}
