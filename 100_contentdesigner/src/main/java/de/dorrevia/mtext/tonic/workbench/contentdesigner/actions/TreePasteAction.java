/*
 * Pastes the structure-tree clipboard contents into the single selected node. isEnabled checks the
 * selection and the clipboard and caches the clipboard array in mPasteObjects, which run then
 * uses, so run depends on an earlier isEnabled call. run finds the model object behind the
 * selection and takes one of two paths. UI contributions are pasted through the controller at
 * indexes computed by the inner finder. Elements are appended after the last child or last comment
 * of the target element.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractGuideAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInlineFieldObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInputAreaContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractUIContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.CommentObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.UIContributionObject;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchMessages;

/**
 * Action which pastes objects into the document.
 */
public class TreePasteAction extends AbstractTreeAction {
    /**
     * Set only by isEnabled, before the per-object acceptance check, so it may hold an array for
     * which isEnabled returned false; run pastes only when Utils.isNotEmpty accepts it.
     */
    private AbstractObject[] mPasteObjects;

    public TreePasteAction(TreeViewer treeViewer, ContentDesigner contentDesigner) {
        super(treeViewer, contentDesigner);
        ISharedImages sharedImages = Workbench.getInstance().getSharedImages();
        setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
        setActionDefinitionId(ActionFactory.PASTE.getCommandId());
        setToolTipText(WorkbenchMessages.Workbench_pasteToolTip);
        setText(WorkbenchMessages.Workbench_paste);
    }

    @Override
    public void run() {
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            @Override
            public void run() {

                Object parent = null;

                // The four instanceof checks map each supported node type to its underlying model
                // object; any other selection leaves parent null and the paste is skipped without
                // a message.
                Object selection = getSelectedObject();

                if (selection instanceof AbstractElementObject) {
                    parent = ((AbstractElementObject) selection).getElement();
                }
                else if (selection instanceof AbstractInlineFieldObject) {
                    parent = ((AbstractInlineFieldObject) selection).getElement();
                } else if (selection instanceof UIContributionObject) {
                    parent = ((UIContributionObject) selection).getElement();
                }
                else if (selection instanceof AbstractUIContributionObject) {
                    parent = ((AbstractUIContributionObject) selection).getElement();
                }

                if (parent != null && Utils.isNotEmpty(mPasteObjects)) {
                    try {
                        // Are we pasting ui contributions?
                        if (parent instanceof BasicModel) {
                            UIContributionIndexesFinder indexesFinder = new UIContributionIndexesFinder((AbstractObject)selection);
                            indexesFinder.findIndexes();
                            
                            getController().pasteUIContributionOperation(mPasteObjects, 
                                    (BasicModel)parent, 
                                    indexesFinder.getInputAreaTargetIndex(),
                                    indexesFinder.getGuideTargetIndex());
                        } else
                        // we are pasting elements
                            if (parent instanceof AbstractElement) {
                                // Pasting appends: for a target with 3 children, targetIndex
                                // becomes 3, one past the last existing child.
                                int targetIndex = -1;

                                // Is the first object to be pasted a comment?
                                boolean dropComments = (mPasteObjects[0] instanceof CommentObject);

                                // set target index to be added as last comment or as last child?
                                if (dropComments) {
                                    // Only the first clipboard object decides this: if it is a
                                    // comment, the whole batch is indexed against the comment
                                    // list, so 2 existing comments give index 2.
                                    targetIndex = ((AbstractElement) parent).getComments().size();
                                }
                                else {
                                    targetIndex = ((AbstractElement) parent).getChildren().size();
                                }

                                getController().pasteOperation(mPasteObjects, parent, targetIndex, false);
                            }

                    }
                    catch (OperationFailedException e) {
                        // Only controller failures are caught; after one, listeners receive the
                        // current selection and an error dialog is shown.
                        notifyTreeActionFailed(getSelectedObjects());
                        CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"), Messages
                                .getString("TreePasteAction.error"));
                    }
                }
            }
        });
    }

    // action is only enabled, if there is a single selected object
    @Override
    public boolean isEnabled() {
        List<AbstractObject> selection = getSelectedObjects();
        // A null, empty or multiple selection disables paste, since run resolves a single target
        // from getSelectedObject.
        if (selection == null || selection.size() != 1) {
            return false;
        }
        AbstractObject selected = selection.get(0);
        if (!selected.canBeEdited()) {
            return false;
        }
        // The clipboard must hold an AbstractObject array; null or any other content disables the
        // action.
        Object clipboard = getController().getStructureTreeClipboardContent();
        if (clipboard == null || !(clipboard instanceof AbstractObject[])) {
            return false;
        }
        mPasteObjects = (AbstractObject[]) clipboard;
        // Every clipboard object must be accepted by the selected node, and a single rejection
        // disables the whole paste.
        for (AbstractObject object : mPasteObjects) {
            if (!selected.canAcceptChild(object)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Computes separate insertion indexes for input-area and guide-area contributions relative to
     * the drop target, using the first pasted object of each kind as the reference; an index stays
     * -1 when no object of that kind is present.
     */
    private class UIContributionIndexesFinder {
        private AbstractObject mDropTarget;
        private int mInputAreaTargetIndex;
        private int mGuideTargetIndex; 
        
        private UIContributionIndexesFinder(AbstractObject dropTarget) {
            mDropTarget = dropTarget;
            mInputAreaTargetIndex = -1;
            mGuideTargetIndex  = -1;
        }
        
        private int getInputAreaTargetIndex() {
            return mInputAreaTargetIndex;
        }
        
        private int getGuideTargetIndex() {
            return mGuideTargetIndex;
        }
        
        /**
         * Must be called before the getters, or both return -1; each index comes from
         * StructureTreeUtils.solveUIContributionIndex with the drop target and the first object of
         * that kind.
         */
        private void findIndexes() {
            AbstractUIContributionObject firstInputAreaObject = findFirstUIControbutionObjectByType(true);
            AbstractUIContributionObject firstGuideObject = findFirstUIControbutionObjectByType(false);
            
            if(firstInputAreaObject != null) {
                mInputAreaTargetIndex = StructureTreeUtils.solveUIContributionIndex(mDropTarget, firstInputAreaObject, true, true);
            }
            if(firstGuideObject != null) {
                mGuideTargetIndex = StructureTreeUtils.solveUIContributionIndex(mDropTarget, firstGuideObject, true, true);
            }
        }
        
        /**
         * Scans mPasteObjects in array order and returns the first object of the requested kind,
         * so later objects of that kind do not affect the index; returns null when none match.
         */
        private AbstractUIContributionObject findFirstUIControbutionObjectByType(boolean wantInputArea){
            for(AbstractObject o : mPasteObjects) {
                if(wantInputArea) {
                    if(o instanceof AbstractInputAreaContributionObject) {
                        return (AbstractInputAreaContributionObject)o;
                    }
                }
                else {
                    if(o instanceof AbstractGuideAreaContributionObject) {
                        return (AbstractGuideAreaContributionObject)o;
                    }
                }
            }    
            return null;
        }
    }
    
    
}
