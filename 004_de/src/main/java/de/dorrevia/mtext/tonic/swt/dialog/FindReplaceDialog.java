/*
 * Find-and-replace dialog whose widgets are each bound to an Action of its DialogUI through action
 * adapters. The FindReplaceController, built once in the constructor, does the searching and
 * enables or disables the find and replace actions. The buttons and the Enter key pass the current
 * text field contents to it. It also receives property changes from the direction, case,
 * whole-word and wrap actions. init runs on every show, fills the find field from the current
 * selection and refreshes the enabled state.
 */
package de.dorrevia.mtext.tonic.swt.dialog;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.swt.controls.ButtonActionAdapter;
import de.dorrevia.mtext.tonic.swt.controls.RadioButtonActionAdapter;
import de.dorrevia.mtext.tonic.swt.controls.SelectableButtonActionAdapter;
import de.dorrevia.mtext.tonic.swt.controls.TextFieldActionAdapter;
import de.dorrevia.mtext.tonic.swt.controls.WidgetFactory;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;
import de.dorrevia.mtext.tonic.ui.tool.FindReplaceCallback;
import de.dorrevia.mtext.tonic.ui.tool.FindReplaceController;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class FindReplaceDialog extends AbstractDialogWidgetAdapter {

    private final FindReplaceController mController;
    private Button mFindButton;
    private Button mReplaceButton;
    private Button mReplaceAllButton;
    private Button mForward;
    private Button mBackward;
    private Button mWholeWordCheckbox;
    private Text mFindTextField;
    private Text mReplaceTextField;

    protected FindReplaceDialog(DialogUI dialogUI, Shell parent, int style, Class resourceAccessor) {
        super(dialogUI, parent, style, resourceAccessor);
        // The cast expects the DialogUI's PARAMETER property to hold a FindReplaceCallback when
        // this dialog is constructed.
        mController = new FindReplaceController((FindReplaceCallback) dialogUI.getProperty(DialogUI.PARAMETER),
                dialogUI.getAction(ActionCode.FIND),
                dialogUI.getAction(ActionCode.REPLACE),
                dialogUI.getAction(ActionCode.REPLACE_ALL),
                dialogUI.getAction(ActionCode.FIND_WHOLE_WORD));
    }

    @Override
    protected void build() {
        // Must come first: the shell returned by getDialog exists only after the base build.
        super.build();
        // create initial controls
        Shell dialog = getDialog();

        GridLayout mainLayout = new GridLayout(1, false);
        dialog.setLayout(mainLayout);

        Composite container = new Composite(dialog, SWT.NONE);
        container.setLayout(new GridLayout(1, false));
        GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        container.setLayoutData(data);

        // Find
        mFindTextField = (Text) new FindReplaceTextFieldActionAdapter(new TextFieldActionAdapter.TextFieldWidgetFactory(container, SWT.SINGLE),
                getDialogUI().getAction(ActionCode.FIND_TEXT), null).findWidget();

        // Every edit re-evaluates which actions are enabled, based on the find text.
        mFindTextField.addModifyListener(e -> mController.setActionsEnabled(mFindTextField.getText()));

        // Replace
        mReplaceTextField = (Text) new FindReplaceTextFieldActionAdapter(new TextFieldActionAdapter.TextFieldWidgetFactory(container, SWT.SINGLE),
                getDialogUI().getAction(ActionCode.REPLACE_TEXT), getResourceAccessor()).findWidget();

        // Direction
        Action searchDirection = getDialogUI().getAction(ActionCode.SEARCH_DIRECTION);

        Group direction = new Group(container, SWT.NONE);
        direction.setText(searchDirection.getProperty(Action.TITLE));
        GridDataFactory.fillDefaults().grab(true, true).applyTo(direction);
        direction.setLayout(new GridLayout(1, false));

        // Forward is set as the default before the radio adapters are created.
        searchDirection.setProperty(Action.PARAMETER, true); // set default forward
        // VALUES must hold at least two entries: index 0 is bound to the forward button and index
        // 1 to the backward one.
        List<Object> values = searchDirection.getProperty(Action.VALUES);

        // Registers the controller so changes of the direction action reach it.
        searchDirection.addPropertyChangeListener(mController);

        mForward = (Button) new RadioButtonActionAdapter(new ButtonActionAdapter.ButtonWidgetFactory(direction, SWT.RADIO), searchDirection,
                getResourceAccessor(), (UIPropertyValue) values.get(0)).getWidget();
        mBackward = (Button) new RadioButtonActionAdapter(new ButtonActionAdapter.ButtonWidgetFactory(direction, SWT.RADIO), searchDirection,
                getResourceAccessor(), (UIPropertyValue) values.get(1)).getWidget();

        data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        mForward.setLayoutData(data);
        // The forward button is selected to match the forward default set above.
        mForward.setSelection(true);
        mBackward.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        // Options
        Group optionsGroup = new Group(container, SWT.SHADOW_ETCHED_IN);

        GridDataFactory.fillDefaults().grab(true, true).applyTo(optionsGroup);
        Action options = getDialogUI().getAction(ActionCode.OPTIONS);
        optionsGroup.setText(options.getProperty(Action.TITLE));
        // Two columns: case-sensitive and whole-word share the first row, and wrap goes on the
        // second.
        optionsGroup.setLayout(new GridLayout(2, false));

        Action caseSensitiveAction = getDialogUI().getAction(ActionCode.FIND_CASE_SENSITIVE);
        caseSensitiveAction.addPropertyChangeListener(mController);
        Button checkbox = (Button) new SelectableButtonActionAdapter(new ButtonActionAdapter.ButtonWidgetFactory(optionsGroup, SWT.CHECK),
                caseSensitiveAction, getResourceAccessor()).getWidget();
        data = new GridData();
        checkbox.setLayoutData(data);

        Action wholeWordAction = getDialogUI().getAction(ActionCode.FIND_WHOLE_WORD);
        wholeWordAction.addPropertyChangeListener(mController);
        mWholeWordCheckbox = (Button) new SelectableButtonActionAdapter(new ButtonActionAdapter.ButtonWidgetFactory(optionsGroup, SWT.CHECK),
                wholeWordAction, getResourceAccessor()).getWidget();
        data = new GridData();
        mWholeWordCheckbox.setLayoutData(data);

        Action wrapSearch = getDialogUI().getAction(ActionCode.WRAP_SEARCH);
        wrapSearch.addPropertyChangeListener(mController);
        Button wrapSearchCheckbox = (Button) new SelectableButtonActionAdapter(new ButtonActionAdapter.ButtonWidgetFactory(optionsGroup, SWT.CHECK),
                wrapSearch, getResourceAccessor()).getWidget();

        data = new GridData();
        wrapSearchCheckbox.setLayoutData(data);

        // find, replace, replace all
        Composite buttons = new Composite(dialog, SWT.NONE);
        // Three columns keep find, replace and replace-all on one row.
        buttons.setLayout(new GridLayout(3, false));
        data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        data.verticalIndent = 10;
        buttons.setLayoutData(data);

        mFindButton = (Button) new FindButtonActionAdapter(new ButtonActionAdapter.ButtonWidgetFactory(buttons, SWT.PUSH),
                getDialogUI().getAction(ActionCode.FIND), getResourceAccessor()).getWidget();
        mReplaceButton = (Button) new ReplaceButtonActionAdapter(new ButtonActionAdapter.ButtonWidgetFactory(buttons, SWT.PUSH),
                getDialogUI().getAction(ActionCode.REPLACE), getResourceAccessor()).getWidget();
        mReplaceAllButton = (Button) new ReplaceAllButtonActionAdapter(new ButtonActionAdapter.ButtonWidgetFactory(buttons, SWT.PUSH),
                getDialogUI().getAction(ActionCode.REPLACE_ALL), getResourceAccessor()).getWidget();

        data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        mReplaceButton.setLayoutData(data);
        mFindButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        mReplaceAllButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        // Packing sets the shell size before init, which show always calls after build, centres it
        // using that size.
        dialog.pack();
    }

    @Override
    protected void init() {
        // Re-centres the dialog over its parent on every show.
        super.init();

        String selected = mController.getSelectedText();
        // A non-empty selection replaces the find text and puts the caret at its end. Otherwise
        // the text from the last use stays.
        if (!Utils.isEmpty(selected)) {
            mFindTextField.setText(selected);
            mFindTextField.setSelection(selected.length());
        }
        // Runs even when the field was not changed, because the editor state may differ since the
        // last show.
        mController.setActionsEnabled(mFindTextField.getText());
    }

    /**
     * Reads the find field at click time, so the search uses whatever is typed then.
     */
    private class FindButtonActionAdapter extends ButtonActionAdapter {
        public FindButtonActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor) {
            super(widgetFactory, action, resourceAccessor);
        }

        @Override
        protected void widgetSelected() {
            mController.find(mFindTextField.getText());
        }
    }

    private class ReplaceButtonActionAdapter extends ButtonActionAdapter {
        public ReplaceButtonActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor) {
            super(widgetFactory, action, resourceAccessor);
        }

        @Override
        protected void widgetSelected() {
            // Replace needs both the search text and the replacement text.
            mController.replace(mFindTextField.getText(), mReplaceTextField.getText());
        }
    }
    private class ReplaceAllButtonActionAdapter extends ButtonActionAdapter {
        public ReplaceAllButtonActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor) {
            super(widgetFactory, action, resourceAccessor);
        }

        @Override
        protected void widgetSelected() {
            mController.replaceAll(mFindTextField.getText(), mReplaceTextField.getText());
        }
    }

    /**
     * Attached to both text fields, so Enter in either one runs a find with the find field's text.
     */
    private class FindReplaceTextFieldActionAdapter extends TextFieldActionAdapter implements KeyListener {
        public FindReplaceTextFieldActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor) {
            super(widgetFactory, action, resourceAccessor);
            ((Control)findWidget()).addKeyListener(this);
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // Enter is ignored while the find field is empty. After a find, focus moves back to
            // the find field.
            if ((e.keyCode == SWT.CR) && !mFindTextField.getText().isEmpty()) {
                mController.find(mFindTextField.getText());
                mFindTextField.forceFocus();
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {

        }
    }
}
