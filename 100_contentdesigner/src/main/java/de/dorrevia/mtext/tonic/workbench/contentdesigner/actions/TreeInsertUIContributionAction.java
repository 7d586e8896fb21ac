package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * An action that is responsible for creating a UI-Contribution.
 *
 */
public class TreeInsertUIContributionAction extends AbstractTreeAction {

    private String mLabel;
    private AbstractObject mParent;

    /**
     * Create an action to insert a new UI Contribution.
     *
     * @param parent the element which will be the parent of the UIContribution
     * @param treeViewer the tree viewer related to the action
     * @param label the label to show in ui for this action
     * @param designer a reference to the ContentDesigner
     */
    public TreeInsertUIContributionAction(AbstractObject parent, TreeViewer treeViewer, String label,
            ContentDesigner designer) {
        super(treeViewer, designer);
        mLabel = label;
        mParent = parent;
    }

    /**
     * The label is fixed when the action is created and is not read from messages.
     */
    @Override
    public String getText() {
        return mLabel;
    }

    @Override
    public void run() {
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {

            public void run() {
                Object element = mParent.getElement();
                // Only a part or the document can hold a UI contribution. For any other parent the
                // action does nothing and sends no notifications.
                if (element instanceof Part || element instanceof Document) {
                    try {
                        // Listeners are told before and after the insert, or about the failure
                        // instead. Each call reads the selection afresh.
                        notifyTreeActionAboutToExecute(getSelectedObjects());
                        // The new contribution starts with both constructor arguments null.
                        getController().insertUIContribution((Element)element, new UIContribution((java.util.List<de.dorrevia.mtext.tonic.dom.ui.GuideContribution>) null, null));
                        notifyTreeActionExecuted(getSelectedObjects());
                    }
                    catch (OperationFailedException e) {
                        notifyTreeActionFailed(getSelectedObjects());
                        CommonPlugin.errorMessage(this.getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"), Messages //$NON-NLS-1$
                                .getString("InsertElementAction.error")); //$NON-NLS-1$
                    }
                }
            }
        });
    }
}
