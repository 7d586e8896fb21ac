/*
 * Moves the selected structure-tree nodes one step up or down, in the direction fixed at
 * construction. Running the action turns off tree redrawing and announces the selection to
 * tree-action listeners. It then asks the controller to move three kinds of selected objects in
 * turn: document elements, UI contributions and span items. Success or failure is reported back to
 * the same listeners, and a failed operation also shows an error dialog.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Tree;

/**
 * Action which moves the selected element before or after his next siblings.
 */
public class TreeMoveAction extends AbstractTreeAction {
    private static final String MOVE_DOWN_ACTION_DEFINITION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.tree.down";

    private static final String MOVE_UP_ACTION_DEFINITION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.tree.up";

    /**
     * True selects the up variant and false the down variant; it picks the command id, icon and
     * label here and is passed to each controller move call in run.
     */
    private boolean mMoveUp;

    public TreeMoveAction(boolean moveUp, TreeViewer treeViewer, ContentDesigner contentDesigner) {
        super(treeViewer, contentDesigner);
        mMoveUp = moveUp;
        if (moveUp) {
            setActionDefinitionId(MOVE_UP_ACTION_DEFINITION_ID);
            setImageDescriptor(ContentDesignerPlugin.getImageDescriptor("icons/up.gif"));
            setText(Messages.getString("ContentDesignerPage.MoveUpAction"));
        } else {
            setActionDefinitionId(MOVE_DOWN_ACTION_DEFINITION_ID);
            setImageDescriptor(ContentDesignerPlugin.getImageDescriptor("icons/down.gif"));
            setText(Messages.getString("ContentDesignerPage.MoveDownAction"));
        }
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
                // Redraw stays off across all three moves so the tree repaints once, and the
                // finally block turns it back on even when an operation fails.
                tree.setRedraw(false);

                try {
                    notifyTreeActionAboutToExecute(getSelectedObjects());
                    List<Element> selectedElements = getSelectedElements();
                    // Each kind of selection is moved by its own controller call, and an empty
                    // list skips that call, so a mixed selection leads to up to three moves in
                    // this order.
                    if (!selectedElements.isEmpty()) {
                        getController().moveElements(mMoveUp, selectedElements);
                    }

                    List<BasicModel> selectedUIContributions = getSelectedUIContributions();
                    if (!selectedUIContributions.isEmpty()) {
                        getController().moveUpDownUIContributions(selectedUIContributions, mMoveUp);
                    }

                    List<SpanItem> selectedSpanItems = getSelectedSpanItems();
                    if (!selectedSpanItems.isEmpty()) {
                        // The span-item parent comes from the first selected object only, so every
                        // selected span item is moved within that one parent; if its element is
                        // not a SpanItemParent, the span items stay where they are and no message
                        // is shown.
                        Object parent = ((AbstractObject) getSelectedObjects().get(0)).getParent().getElement();
                        if (parent instanceof SpanItemParent) {
                            SpanItemParent spanItemParent = (SpanItemParent) parent;
                            getController().moveSpanItems(mMoveUp, selectedSpanItems, spanItemParent);
                        }
                    }

                    notifyTreeActionExecuted(getSelectedObjects());
                }
                catch (OperationFailedException e) {
                    // Only OperationFailedException is handled here, and this method does not roll
                    // back moves that already ran earlier in the same run.
                    notifyTreeActionFailed(getSelectedObjects());
                    CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"), Messages
                            .getString("TreeMoveAction.error"));
                }
                finally {
                    tree.setRedraw(true);
                }
            }
        });
    }
}
