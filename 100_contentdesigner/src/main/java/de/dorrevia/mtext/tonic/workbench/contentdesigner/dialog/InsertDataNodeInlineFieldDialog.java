/*
 * Data node selection dialog with an InsertInlineLabelComposite added to its dialog area. Each
 * tree selection change passes the chosen node to the composite, so its label texts follow the
 * selection; entries that are not data node objects pass null. When the dialog computes its
 * result, the composite captures its checked label texts as well. Callers then read the
 * text-before string and call appendInlineFieldLabelResult to attach above and under labels to the
 * field they build.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialog;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialogPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.model.DataNodeObjectDialogObject;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class InsertDataNodeInlineFieldDialog extends DataNodeSelectionDialog
{

    private InsertInlineLabelComposite mLabelComposite;

    private Language mLanguage;

    public InsertDataNodeInlineFieldDialog(Shell parent,
            DataNodeDialogObjectContainer nodeContainer,
            DataNodeDialogObjectFilter filter, boolean multiSelect,
            Language language) {
        super(parent, null, nodeContainer, filter, multiSelect, null);
        mLanguage = language;
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Control result = super.createDialogArea(parent);

        // The composite is placed in the area returned by the superclass, which must be a
        // Composite for this cast to hold.
        mLabelComposite = new InsertInlineLabelComposite((Composite) result, mLanguage);

        ((DataNodeSelectionDialogPage) this.getPage()).getTreeViewer().addSelectionChangedListener(
                new ISelectionChangedListener() {

                    @Override
                    public void selectionChanged(SelectionChangedEvent event) {

                        TreeSelection treeSelection = (TreeSelection) event
                                .getSelection();
                        // Only the first element is used, even when multiSelect is true.
                        AbstractDataNodeDialogObject dataNodeObject = (AbstractDataNodeDialogObject) treeSelection
                                .getFirstElement();
                        if (dataNodeObject instanceof DataNodeObjectDialogObject) {

                            mLabelComposite.dataNodeChanged(((DataNodeObjectDialogObject) dataNodeObject).getDataNodeObject().getDataNode());

                        } else {
                            // A null node empties all three label texts in the composite.
                            mLabelComposite.dataNodeChanged(null);
                        }
                    }
                });

        return result;

    }

    /**
     * Adds the above and under labels captured by computeResult as children of the given field, so
     * it should be called only after the dialog has computed its result.
     */
    public void appendInlineFieldLabelResult(AbstractInlineField build) {
        mLabelComposite.appendResult(build);

    }

    @Override
    protected void computeResult() {
        // The superclass result is computed first; the composite then copies its checked texts,
        // which getInsertDescTextBeforeField and appendInlineFieldLabelResult read afterwards.
        super.computeResult();

        mLabelComposite.computeResult();
    }

    public String getInsertDescTextBeforeField() {
        return mLabelComposite.getInsertDescTextBeforeField();
    }
}
