/*
 * A dialog for building a Condition from a tree, a button panel and an edit component.
 * createDialogArea puts the tree and buttons side by side, with the edit component spanning both
 * columns below. It loads the initial value, forwards each tree selection to the edit component,
 * and connects the buttons to the tree. setInitialContent works before or after the area exists.
 * On confirmation the result is the one condition read back from the tree.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.Condition;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.Collections;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ConditionEditorDialog extends SelectionStatusDialog {
    private ConditionTreeComponent mTreeComponent;
    private ConditionEditComponent mEditComponent;
    private Condition mInitialValue;

    public ConditionEditorDialog(Shell parent) {
        super(parent);
        setTitle(Messages.getString("ConditionEditorDialog.TITLE")); //$NON-NLS-1$
    }

    @Override
    protected void computeResult() {
        // The result list holds exactly one element, the tree's current condition.
        setResult(Collections.singletonList(mTreeComponent.getCondition()));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite dialog = (Composite) super.createDialogArea(parent);
        // Asks for roughly 350 by 380 pixels and lets the area grow with the dialog.
        dialog.setLayoutData(GridDataFactory.fillDefaults().hint(350, 380).grab(true, true).create());
        dialog.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).margins(0, 0).spacing(0, 0).create());
        mTreeComponent = new ConditionTreeComponent(dialog);
        mTreeComponent.getControl().setLayoutData(GridDataFactory.fillDefaults().indent(1, 1).grab(true, true).create());
        ConditionEditorButtonPanel buttonPanel = new ConditionEditorButtonPanel(dialog, SWT.BORDER);
        buttonPanel.setLayoutData(GridDataFactory.fillDefaults().indent(1, 1).create());
        mEditComponent = new ConditionEditComponent(dialog);
        // Spans both columns below the tree and buttons, 150 pixels high, and grows only
        // horizontally.
        mEditComponent.setLayoutData(GridDataFactory.fillDefaults().indent(1, 1).hint(-1, 150).grab(true, false).span(2, -1).create());

        // Stays null unless setInitialContent was called before the dialog area was created.
        mTreeComponent.setCondition(mInitialValue);
        mTreeComponent.addSelectionListener(new ConditionTreeComponent.ConditionSelectionListener() {
            public void selectionChanged(ConditionTreeNode selected) {
                mEditComponent.setConditionNode(mTreeComponent.getEditorInput(), selected);
            }
        });
        buttonPanel.setConditionTree(mTreeComponent);

        return dialog;
    }

    public void setInitialContent(Condition value) {
        mInitialValue = value;
        // Before the area exists the value is only stored, and createDialogArea applies it later.
        if (mTreeComponent != null) {
            mTreeComponent.setCondition(value);
        }
    }
}
