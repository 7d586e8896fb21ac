/*
 * Shows a UP3i finishing-operation triplet for display only. The expand item holds one label with
 * the model's triplet string plus the base class buttons. No controller or model listener is set
 * up, so the label keeps the text it read at construction.
 */
package de.dorrevia.mtext.workbench.mfceditor.gui;

import de.dorrevia.mtext.workbench.mfceditor.Messages;
import de.dorrevia.mtext.workbench.mfceditor.editor.MFCEditor;
import de.dorrevia.mtext.workbench.mfceditor.model.AbstractFinishingOperationModel;
import de.dorrevia.mtext.workbench.mfceditor.model.FinishingOperationModelUP3i;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;

public class FinishingOperationViewUP3i extends AbstractFinishingOperationView {

    private Composite mOperationComposite;
    /**
     * Kept with its concrete type so the triplet string can be read.
     */
    private FinishingOperationModelUP3i mModel;

    public FinishingOperationViewUP3i(MFCEditor plugin, ExpandBar bar, FinishingOperationModelUP3i model) {
        super(plugin, bar, model);
        mModel = model;
        initialize(bar);
    }

    private void initialize(ExpandBar bar) {
        mOperationComposite = new Composite(bar, SWT.NONE);

        // Layout
        GridLayout layout = new GridLayout(2, false);
        mOperationComposite.setLayout(layout);

        Label label = new Label(mOperationComposite, SWT.NONE);
        // The triplet text is read once, while the form is built.
        label.setText(mModel.getTripletString());

        // Buttons
        makeButtons(mOperationComposite);

        mExpandItem = new ExpandItem(bar, SWT.NONE);
        mExpandItem.setText(Messages.getString("UP3i Finishing operation")); //$NON-NLS-1$
        mExpandItem.setHeight(mOperationComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        mExpandItem.setControl(mOperationComposite);
    }

    @Override
    public void makeNewExpandItem(ExpandBar bar) {
        // Wraps the existing composite in a new item, with the same title and height as
        // initialize, and restores the inherited expanded state.
        mExpandItem = new ExpandItem(bar, SWT.NONE);
        mExpandItem.setText(Messages.getString("UP3i Finishing operation")); //$NON-NLS-1$
        mExpandItem.setHeight(mOperationComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        mExpandItem.setControl(mOperationComposite);
        mExpandItem.setExpanded(mExpanded);
    }

    @Override
    public AbstractFinishingOperationModel getTripletModel() {
        return mModel;
    }
}
