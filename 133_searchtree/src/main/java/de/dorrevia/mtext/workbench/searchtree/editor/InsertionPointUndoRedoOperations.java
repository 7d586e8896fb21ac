/*
 * Builds undoable operations for editing a search tree that has an insertion point, and runs each
 * one through the inherited doAction. Text, checkbox and combo edits build SetNodePropertyAction
 * subclasses named after the edited property, and the text and combo actions also update their
 * widget on undo and redo. Model list edits add or remove model nodes under a ModelListNode, then
 * refresh the viewer and mark the editor dirty. The file and root node given to the constructor
 * are shared by the two model list actions through the enclosing instance.
 */
package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.modeltree.NodeType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;

/**
 * {@link IUndoableOperation}s for editing a search tree with an insertion point.
 * 
 */
public class InsertionPointUndoRedoOperations extends CommonTreeEditorUndoRedoOperations {

    /**
     * Passed with mDocument to the AbstractModelTreeAction constructor of every add or remove
     * models action this instance creates.
     */
    private IFile mFile;

    private TreeNode mDocument;

    /**
     * Constructor.
     *
     * @param editor editor to set dirty state at
     * @param file file to save content at
     */
    public InsertionPointUndoRedoOperations(ICommonTreeEditorOperationsExtension editor, TreeNode root, IFile file) {
        super(editor);
        this.mFile = file;
        this.mDocument = root;
    }

    @Override
    protected String getPropertyActionName(NodeProperty property) {
        // Only these three properties get names from this class; any other property takes its
        // action name from the superclass.
        switch (property) {
        case description:
            return Messages.getString("InsertionPointUndoRedoOperations.CHANGE_DESCRIPTION");
        case allowmodels:
            return Messages.getString("InsertionPointUndoRedoOperations.CHANGE_ALLOW_MODELS");
        case allowtext:
            return Messages.getString("InsertionPointUndoRedoOperations.CHANGE_ALLOW_TEXT");
        default:
            return super.getPropertyActionName(property);
        }
    }

    public IStatus doAddModelsAction(Set<String> modelNames, ModelListNode parent, TreeViewer viewer) {
        return doAction(new AddModelsAction(modelNames, parent, viewer));
    }

    public IStatus doRemoveModelsAction(TreeNode[] selectedModels, ModelListNode parent, TreeViewer viewer) {
        return doAction(new RemoveModelsAction(selectedModels, parent, viewer));
    }

    public IStatus doCheckboxAction(Button checkbox, TreeNode document, TreeNode selectedNode, NodeProperty property,
        Boolean value, TreeViewer viewer) {
        // The action name is looked up from the property before the action is built, so the undo
        // label matches the edited property.
        String actionName = getPropertyActionName(property);
        return doAction(new CheckboxAction(checkbox, actionName, document, selectedNode, property, value, viewer));
    }

    public IStatus doComboAction(Combo checkbox, TreeNode document, TreeNode selectedNode, NodeProperty property,
        int value, TreeViewer viewer) {
        String actionName = getPropertyActionName(property);
        return doAction(new ComboAction(checkbox, actionName, document, selectedNode, property, value, viewer));
    }

    public IStatus doModifyTextAction(CellEditor textField, TreeNode document, TreeNode selectedNode,
        NodeProperty property, String newText) {
        String actionName = getPropertyActionName(property);
        return doAction(new ModifyTextAction(textField, actionName, document, selectedNode, property, newText));
    }

    /**
     * Changes a text property of a node and keeps the cell editor in sync on undo and redo.
     */
    private class ModifyTextAction extends SetNodePropertyAction {

        private CellEditor mTextField;

        /**
         * Constructor.
         * 
         * @param textField cell editor showing the property value
         */
        public ModifyTextAction(CellEditor textField, String actionName, TreeNode document, TreeNode selected,
            NodeProperty property, String newText) {
            // No viewer is passed here, unlike the combo action, and the widget update happens in
            // undo and redo below instead.
            super(actionName, null, document, selected, property, newText, null);
            mTextField = textField;
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // execution is done externally, only add content to undo stack
            return super.execute(monitor, info, false);
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            IStatus status = super.undo(monitor, info);
            // The cell editor is reset only when the superclass undo returns a status equal to
            // OK_STATUS, so a failed undo leaves the field showing its current text.
            if (Status.OK_STATUS.equals(status)) {
                mTextField.setValue(getOldValue());
            }
            return status;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            IStatus status = super.redo(monitor, info);
            if (status.equals(Status.OK_STATUS)) {
                mTextField.setValue(getNewValue());
            }
            return status;
        }
    }

    private class ComboAction extends SetNodePropertyAction {

        private final Combo mCombo;

        public ComboAction(Combo combo, String actionName, TreeNode document, TreeNode selected, NodeProperty property,
            Object value, TreeViewer viewer) {
            super(actionName, null, document, selected, property, value, viewer);
            mCombo = combo;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // The combo is moved before super.redo runs, whatever status that call returns; the
            // cast needs the stored value to be an Integer, which holds for values from
            // doComboAction because its int argument is autoboxed.
            mCombo.select((Integer) getNewValue());
            return super.redo(monitor, info);
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // Same order as redo: the combo shows the old index even if the superclass undo then
            // fails.
            mCombo.select((Integer) getOldValue());
            return super.undo(monitor, info);
        }
    }

    /**
     * Adds new model nodes to model list at model list table view. These undo actions are compatible with Redo
     */
    private class AddModelsAction extends AbstractModelTreeAction {

        /**
         * Set of new model nodes, 
         * these are only instantiated at the first execute method during execution of operation!
         */
        private Set<TreeNode> mNewModels;

        /**
         * Set of models to be added
         */
        private Set<String> mModelNames;

        private ModelListNode mParent;

        public AddModelsAction(Set<String> names, ModelListNode parent, TreeViewer viewer) {
            super(Messages.getString("InsertionPointUndoRedoOperations.ADD_MODELS"),
                InsertionPointUndoRedoOperations.this.mFile, InsertionPointUndoRedoOperations.this.mDocument, viewer);
            this.mModelNames = names;
            this.mParent = parent;
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // A new set of nodes is built on each execute, while redo and undo reuse the same
            // instances, so undo can find them by identity in the parent's child list.
            mNewModels = new HashSet<>();
            for (String name : mModelNames) {
                // Each name becomes a model node with a null id; for the names {"A", "B"} two
                // nodes are made, appended in HashSet order rather than name order.
                mNewModels.add(new TreeNode(NodeType.model, name, null));
            }
            return redo(monitor, info);
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            for (TreeNode newNode : mNewModels) {
                // ModelListNode.appendChild also counts the name, so containsModel reports the new
                // models after this loop.
                mParent.appendChild(newNode);
            }
            // The viewer refresh and the dirty mark run only after all nodes are appended.
            refresh();
            markDirty();
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // remove new models
            for (TreeNode newNode : mNewModels) {
                // Stops at the first node the parent no longer holds; nodes removed earlier in
                // this loop stay removed, and no refresh or dirty mark takes place.
                boolean removed = mParent.removeChild(newNode);
                if (!removed) {
                    return ERROR_STATUS;
                }
            }
            refresh();
            markDirty();
            return Status.OK_STATUS;
        }
    }

    private class RemoveModelsAction extends AbstractModelTreeAction {

        private TreeNode[] mRemoveModels;

        private ModelListNode mParent;

        /**
         * Snapshot of the parent's full child list, taken in execute, that undo puts back in its
         * original order.
         */
        private List<TreeNode> mChildren = new ArrayList<>();

        public RemoveModelsAction(TreeNode[] models, ModelListNode parent, TreeViewer viewer) {
            super(Messages.getString("InsertionPointUndoRedoOperations.REMOVE_MODELS"),
                InsertionPointUndoRedoOperations.this.mFile, InsertionPointUndoRedoOperations.this.mDocument, viewer);
            this.mRemoveModels = models;
            this.mParent = parent;
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // memorize list of children
            mChildren.addAll(mParent.getChildren());
            // The snapshot must be taken before redo removes anything, or undo could not restore
            // the removed models.
            return redo(monitor, info);
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // remove selected models
            for (TreeNode node : mRemoveModels) {
                // Each successful removal also lowers the parent's count for that name; the first
                // selected model not found returns ERROR_STATUS without a refresh.
                boolean removed = mParent.removeChild(node);
                if (!removed) {
                    return ERROR_STATUS;
                }
            }
            refresh();
            markDirty();
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // replace by old children
            mParent.setChildren(mChildren);
            refresh();
            markDirty();
            return Status.OK_STATUS;
        }
    }
}
