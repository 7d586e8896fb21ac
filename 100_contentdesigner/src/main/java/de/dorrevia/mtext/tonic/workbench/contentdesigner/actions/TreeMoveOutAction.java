/*
 * Moves the selected elements out of their container through the controller, with the children
 * going to the parent. It also remembers the part reference that the first selected element
 * reports for the move. Redraw is suspended, and listeners are notified before and after the move;
 * an OperationFailedException notifies them of failure and shows an error dialog.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Tree;

/**
 * Action which moves the element up. The children will be moved to the parent.
 */
public class TreeMoveOutAction extends AbstractTreeAction {
    private static final String MOVE_OUT_ACTION_DEFINITION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.tree.out";

    // the reference to the part of which the first selected node has been moved out.
    private PartRef mPartRef;

    public TreeMoveOutAction(TreeViewer treeViewer, ContentDesigner contentDesigner) {
        super(treeViewer, contentDesigner);
        setActionDefinitionId(MOVE_OUT_ACTION_DEFINITION_ID);
        setImageDescriptor(ContentDesignerPlugin.getImageDescriptor("icons/out.gif"));
        setText(Messages.getString("ContentDesignerPage.MoveOutAction"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        final Tree tree = mTreeViewer.getTree();
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            @Override
            public void run() {
                tree.setRedraw(false);

                try {
                    notifyTreeActionAboutToExecute(getSelectedObjects());
                    List<Element> selectedElements = getSelectedElements();
                    if (!selectedElements.isEmpty()) {
                        AbstractElement element = (AbstractElement) selectedElements.get(0);
                        // Read before moveElementsOut, so it reflects the element's place before
                        // the move; with no selected elements the field is not reset and keeps the
                        // value from an earlier run.
                        mPartRef = element.getMoveOutPartRef();
                    }
                    // Called even when the selection holds no elements, in which case the empty
                    // list is passed to the controller unchanged.
                    getController().moveElementsOut(selectedElements);
                    notifyTreeActionExecuted(getSelectedObjects());
                }
                catch (OperationFailedException e) {
                    notifyTreeActionFailed(getSelectedObjects());
                    CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"), Messages
                            .getString("TreeMoveAction.error"));
                } finally {
                    tree.setRedraw(true);
                }
            }
        });
    }

    /**
     * Returns the part reference captured by the latest run that had a selected element, or null
     * if no run has seen one yet.
     */
    public PartRef getPartRef() {
        return mPartRef;
    }
}
