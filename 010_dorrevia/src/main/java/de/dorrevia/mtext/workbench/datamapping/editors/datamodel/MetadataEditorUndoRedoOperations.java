/*
 * Provides undoable editing actions for a metadata tree editor, extending the data-model
 * operations of the superclass. The actions add, duplicate, remove and change metadata node
 * instances, reset an instance to its inherited state, toggle resource-type flags, and keep
 * instance trees in step when definition nodes are created, copied, moved or deleted. Most
 * instance actions are inner AbstractOperation classes. Their execute prepares state, such as
 * inherited snapshots from pushInherited or saved indices, and then calls redo, so redo and undo
 * act on the same objects. makeTopNode stamps an instance and its ancestors as top-level with the
 * current metadata name and marks definition nodes for storing. setInput supplies the root model
 * and that name, so it has to run before operations that read mDataModel or mMetadataName.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.MetaDataModel;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.refactoring.ChangeMultipleChildValueProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.participants.ProcessorBasedRefactoring;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.ltk.ui.refactoring.UserInputWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * The root instance holder and metadata resource name are kept here so that the inner operation
 * classes, which reach them through the enclosing instance, all work against the same input.
 */
public class MetadataEditorUndoRedoOperations 
	extends DataModelEditorUndoRedoOperations {
	
	/**
	 * Root instance holder set by setInput; findNodeInstances casts it to MetadataNodeInstance and
	 * setTreeSelection falls back to it, so it must be a MetadataNodeInstance whenever those run.
	 */
	private IDataModelNodeHolder mDataModel;
	/**
	 * Derived in setInput from the MetaDataModel's real resource name and written by makeTopNode
	 * as the origin of every instance it touches; null while there is no input.
	 */
	private DocumentName mMetadataName;

    /**
     * Inserts mNewNode under mParent after the last sibling of the same name. For a system node
     * whose only same-named sibling holds the "everyone" value, that sibling is taken out first,
     * and if it was inherited (not top-level) an "everyone removed" marker instance is added in
     * its place. Undo reverses all three steps.
     */
    public class AddNodeInstanceOperation extends AbstractOperation {

        private final MetadataNodeInstance mParent;
		private final MetadataNodeInstance mNewNode;
        /**
         * Sibling taken out during redo and its former position in mParent; undo reinserts it
         * there only when mRemovedNode is non-null.
         */
        private MetadataNodeInstance mRemovedNode;
        private int mRemovedIndex;
		/**
		 * Marker instance created when the removed "everyone" sibling was inherited; undo removes
		 * it when set.
		 */
		private MetadataNodeInstance mAddedNodeEveryone;
		private TreeViewer mViewer;

        public AddNodeInstanceOperation(MetadataNodeInstance newNode, MetadataNodeInstance parent, TreeViewer treeViewer ) {
            super(Messages.getString("AddMetadataInstance"));
            mParent = parent;
            mNewNode = newNode;
            mViewer = treeViewer;
        }

        /**
         * The top-level test has to come before makeTopNode, which sets the flag to true; after
         * that call the inherited snapshot would not be taken. pushInherited records the old
         * values of the chain so later resets can return to them.
         */
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			if( !mNewNode.isTopLevel()){
				pushInherited( mNewNode );
			}
			MetadataEditorUndoRedoOperations.this.makeTopNode(mNewNode);
        	return redo(monitor, info);
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                // Only system nodes take part in the "everyone" replacement, and only when the
                // parent holds exactly one same-named instance whose value equals the "everyone"
                // constant; any other count leaves the siblings as they are.
                if(((MetadataNode) mNewNode.getNode()).isSystemNode()){
                    List<DataProvider> subProvider = mParent.getSubProviderList(mNewNode.getName());
                    if( subProvider != null && subProvider.size() == 1 ){
                        MetadataNodeInstance dataProvider = (MetadataNodeInstance) subProvider.get(0);
                        if(dataProvider.SYSTEM_METADATA_VALUE_EVERYONE.equals(dataProvider.getValue())){
                            // indexOf returns -1 when the instance is not a direct child of
                            // mParent; then nothing is removed and mRemovedNode keeps its previous
                            // value.
                            mRemovedIndex = mParent.indexOf(dataProvider);
                            if( mRemovedIndex != -1 ){
                                mParent.remove( dataProvider);
                                mRemovedNode = dataProvider;
                            }
                            // An inherited "everyone" value is overridden by an explicit marker
                            // rather than just dropped; the marker goes right after the last
                            // remaining same-named sibling, e.g. if that index is 3 the marker
                            // lands at 4, and it is made top-level.
                            if( !dataProvider.isTopLevel() ){
                                MetadataNodeInstance child = new MetadataNodeInstance(mNewNode.getNode(), mParent);
                                child.setValue( MetadataNodeInstance.SYSTEM_METADATA_VALUE_EVERYONE_REMOVED );
                                child.setTopLevel(true);
                                mParent.add( mParent.lastIndexOfSubprovider(mNewNode.getName())+1, child);
                                mAddedNodeEveryone = child;
                            }
                        }
                    }
                }

                // The insertion index is taken after the marker was added, so the new node follows
                // it; e.g. same-named siblings at 2 and 3 give lastIndexOfNode 3 and the new node
                // is placed at 4.
                int lastIndexOfNode = mParent.lastIndexOfSubprovider(mNewNode.getName());
                mParent.add(lastIndexOfNode + 1, mNewNode);
                mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);

                mViewer.refresh();
                getInstanceEditor().nodeInstanceChanged(true);

            } catch (Exception e) {
                // Any exception is returned as an ERROR status with the cause attached instead of
                // being thrown out of the operation history.
                return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("Metadata.OperationFailed"), e);
            }
            return Status.OK_STATUS;
        }

        /**
         * Undo works in reverse order of redo: the added entries are removed first so that
         * mRemovedIndex again refers to the list as it was when the sibling was taken out.
         */
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

            try {
                mParent.remove( mNewNode );
				if( mAddedNodeEveryone != null ){
					mParent.remove( mAddedNodeEveryone );
				}
				if( mRemovedNode != null ) {
					mParent.add(mRemovedIndex, mRemovedNode);
				}
				// mRemovedNode is passed as the changed node and may be null when no sibling was
				// replaced.
				mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL, mRemovedNode);
				mViewer.refresh();
				getInstanceEditor().nodeInstanceChanged(true);
            } catch (Exception e) {
                return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("Metadata.OperationFailed"), e);
            }
            return Status.OK_STATUS;
        }
    }

	/**
	 * Walks from the given instance up through its parents and gives each instance that has no
	 * inheritedFrom yet a detached snapshot: a new instance over a copy of its definition node,
	 * with the stored value loaded from the live instance. Instances that already have a snapshot
	 * keep it, so repeated calls preserve the first recorded state. The walk stops when getParent
	 * returns null, and every parent on the way is cast to MetadataNodeInstance.
	 */
	protected void pushInherited(MetadataNodeInstance instance) {
		while (instance != null) {
			if (instance.getInheritedFrom() == null) {
				MetadataNodeInstance metadata = new MetadataNodeInstance(instance.getNode().copy(true), (MetadataNodeInstance) instance.getParent());
				metadata.loadStoredValueFromProvider(instance);
				instance.setInheritedFrom(metadata);
			}
			instance = (MetadataNodeInstance) instance.getParent();
		}
	}

	/**
	 * Creates a sibling of node that shares its definition node, copies its stored values, clears
	 * identity and deleted state throughout the copy, and inserts it after the last same-named
	 * sibling in the parent supplied by the content provider.
	 */
	public class DuplicateInstanceOperation extends AbstractOperation {

        /**
         * Built once in execute; redo re-adds this same object, so undo and redo move one instance
         * in and out.
         */
        private MetadataNodeInstance createdNode;
        private MetadataNodeInstance node;
        private TreeViewer viewer;
        private ITreeContentProvider mTreeContentProvider;

        public DuplicateInstanceOperation(MetadataNodeInstance node, TreeViewer treeViewer, ITreeContentProvider treeContentProvider) {
            super(Messages.getString("AddMetadataInstance"));
			this.node = node;
            viewer = treeViewer;
            mTreeContentProvider = treeContentProvider;
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// The parent comes from the tree content provider, not from the instance itself, and
			// is snapshotted with pushInherited before anything is added to it.
			MetadataNodeInstance parent = (MetadataNodeInstance) mTreeContentProvider.getParent(node);
			if( !parent.isTopLevel()){
				MetadataEditorUndoRedoOperations.this.pushInherited( parent );
			}
            createdNode = new MetadataNodeInstance(node.getNode(), parent);
            createdNode.loadStoredValueFromProvider(node);
			setInitialState( createdNode );
            return redo(monitor, info);
        }

		/**
		 * Recursively resets the copy and its instance descendants. An instance with a non-empty
		 * stored value, a non-leaf definition or a multiple definition is passed to makeTopNode;
		 * because makeTopNode also walks upward, one qualifying descendant makes every ancestor of
		 * it top-level too, while empty single leaves are left as they are.
		 */
		private void setInitialState(MetadataNodeInstance node) {
			// Clearing the UUID keeps the duplicate from matching the original's UUID, which
			// removal and reset use to find counterpart instances in inherited snapshots.
			node.setUUID(null);
			node.setDeleted(false);
			if( !StringUtilities.isEmpty(node.getStoredValue()) || !node.getNode().isLeaf() || node.getNode().isMultiple() ){
				MetadataEditorUndoRedoOperations.this.makeTopNode(node);
			}
			for (DataProvider elem : node) {
				if( elem instanceof MetadataNodeInstance ){
					setInitialState((MetadataNodeInstance) elem);
				}
			}
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                MetadataNodeInstance parent = (MetadataNodeInstance) mTreeContentProvider.getParent( node );
                // The insertion point is recomputed on each redo from the current same-named
                // siblings of node, so the copy lands after them.
                parent.add(parent.lastIndexOfSubprovider(node.getName()) + 1, createdNode );
                // A null viewer skips editor notification, refresh and selection; the model change
                // itself still happens.
                if (viewer != null) {
                    MetadataEditorUndoRedoOperations.this.getInstanceEditor().nodeInstanceChanged(true);
                    viewer.refresh();
                    // Integer.MAX_VALUE is passed as expand level so the new subtree is fully
                    // expanded when selected.
                    MetadataEditorUndoRedoOperations.this.setTreeSelection(createdNode, viewer, Integer.MAX_VALUE);
                }
            } catch (Exception e) {
                return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("Metadata.OperationFailed"), e);
            }
            return Status.OK_STATUS;
        }

        /**
         * Removes the first child of the parent that equals createdNode; if none matches, the list
         * is left unchanged. Here the parent is looked up through the viewer's content provider.
         */
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                MetadataNodeInstance parent = (MetadataNodeInstance) ((ITreeContentProvider)viewer.getContentProvider()).getParent(node);
                for( int i = 0; i < parent.count(); i++){
                    if( parent.get(i).equals( createdNode ))
                    {
                        parent.remove(i);
                        break;
                    }
                }

                viewer.refresh();
                MetadataEditorUndoRedoOperations.this.getInstanceEditor().nodeInstanceChanged(true);
                MetadataEditorUndoRedoOperations.this.setTreeSelection(createdNode, viewer);
            } catch (Exception e) {
                return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("Metadata.OperationFailed"), e);
            }
            return Status.OK_STATUS;
        }

		public MetadataNodeInstance getCreatedNode() {
			return createdNode;
		}
    }

    /**
     * Removes an instance in one of two ways: an inherited instance, or one whose UUID also
     * appears in the parent's inherited snapshot, is only flagged as deleted; any other instance
     * is taken out of its parent's list. Removing the last non-deleted instance of a non-system
     * node is refused while adding definitions is enabled.
     */
    public class RemoveNodeInstanceOperation extends AbstractOperation {

        private MetadataNodeInstance parentNode;
        private MetadataNodeInstance removedNode;
        private TreeViewer viewer;
        /**
         * Position of removedNode in parentNode, found in execute and reused by redo and undo; it
         * stays 0 when no child equals removedNode.
         */
        int removedNodeIndex;
		/**
		 * Decided once in execute; redo and undo pick the flag-or-remove path from it.
		 */
		private boolean mMarkAsDeletedOnly;
		private ITreeContentProvider mProvider;

        public RemoveNodeInstanceOperation(MetadataNodeInstance node, TreeViewer treeViewer, ITreeContentProvider provider) {
            super(Messages.getString("RemoveMetadataInstance"));
            removedNode = node;
            viewer = treeViewer;
            mProvider = provider;
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            parentNode = (MetadataNodeInstance) mProvider.getParent(removedNode);
			MetadataNodeInstance inheritedFrom = parentNode.getInheritedFrom();

            // Example: a top-level instance with UUID u under a parent whose inheritedFrom has a
            // child of the same name with UUID u is only flagged; a top-level instance with no
            // such match is physically removed.
            mMarkAsDeletedOnly = !removedNode.isTopLevel() ||
					(inheritedFrom != null
					&&  inheritedFrom.getChildByUID(removedNode.getName(), removedNode.getUUID()) != null );

			// The last-instance guard applies only when the editor allows adding definitions and
			// the instance's metadata is not a system node.
			if(mEditor instanceof IDataModelInstanceEditor && ((IDataModelInstanceEditor) mEditor).isAddingDefinitionEnabled() &&
					!removedNode.getMetadata().isSystemNode()) {
				List<DataProvider> subProviderList = parentNode.getSubProviderList( removedNode.getNodeName() );
				// Counts the non-deleted instances of the same name; e.g. two instances of which
				// one is already flagged deleted give cnt 1, so the removal is refused.
				int cnt = 0;
				if( subProviderList != null ) {
					for (DataProvider iDataModelNodeChild : subProviderList) {
						if (iDataModelNodeChild instanceof MetadataNodeInstance && !((MetadataNodeInstance) iDataModelNodeChild).isDeleted() ) {
							cnt++;
						}
					}
				}

				// The dialog is shown only with a viewer, but the ERROR status is returned either
				// way and redo never runs, so nothing is changed or snapshotted.
				if( cnt == 1 ) {
                    if (viewer!=null) {
                        CommonPlugin.errorMessage(getClass(), Messages.getString("MetadataEditorUndoRedoOperations.Remove_instance"), Messages.getString("MetadataEditorUndoRedoOperations.Last_instance_warning"));
                    }
					return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("MetadataEditorUndoRedoOperations.Last_instance_warning"));
				}
			}

            // The index is searched before pushInherited and before any removal, so redo and undo
            // share the original position.
            for (int i = 0; i < parentNode.count(); i++) {
                if (parentNode.get(i).equals(removedNode)) {
                    removedNodeIndex = i;
                    break;
                }
            }
			if( !parentNode.isTopLevel() ){
				MetadataEditorUndoRedoOperations.this.pushInherited( parentNode );
			}

			return redo(monitor, info);
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
				// The deleted flag lives on the instance, so the instance and its ancestors are
				// made top-level with this resource as origin; otherwise the definition node is
				// passed to makeTopNode instead.
				if( mMarkAsDeletedOnly ) {
					removedNode.setDeleted(true);
					MetadataEditorUndoRedoOperations.this.makeTopNode(removedNode);
				} else {
                    DataModelNode node = removedNode.getNode();
					parentNode.remove( removedNodeIndex );
					MetadataEditorUndoRedoOperations.this.makeTopNode(node);
				}
				if( viewer != null ) {
					viewer.refresh();
					mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
				}
            } catch (Exception e) {
                return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("Metadata.OperationFailed"), e);
            }
            return Status.OK_STATUS;
        }

        /**
         * Undo clears the flag or reinserts the instance at the saved index, depending on the path
         * chosen in execute.
         */
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

            try {
				if( mMarkAsDeletedOnly ) {
					removedNode.setDeleted(false);
				} else {
					parentNode.add(removedNodeIndex, removedNode);
				}
                viewer.refresh();
                mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);

            } catch (Exception e) {
                return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("Metadata.OperationFailed"), e);
            }
            return Status.OK_STATUS;
        }
    }
    
	/**
	 * Does two independent things. For a MetadataNodeInstance it sets top-level and the current
	 * metadata name on the instance and every MetadataNodeInstance ancestor. For a MetadataNode
	 * definition not yet marked for store it marks it and each MetadataNode ancestor. Returns true
	 * only when that second marking happened, so an already-marked definition gives false even
	 * though instance flags were updated.
	 */
	public boolean makeTopNode(IDataModelNodeHolder dataModelNode) {
		if (dataModelNode instanceof MetadataNodeInstance) {
			MetadataNodeInstance metadataNodeInstance = (MetadataNodeInstance) dataModelNode;
			while (metadataNodeInstance != null) {
				metadataNodeInstance.setTopLevel(true);
				metadataNodeInstance.setOriginResourceName(mMetadataName);
				Object parent = ((MetadataNodeInstance) metadataNodeInstance).getParent();
				metadataNodeInstance = (parent instanceof MetadataNodeInstance) ? (MetadataNodeInstance) parent : null;
			}
		}
        if (dataModelNode.getNode() instanceof MetadataNode && !((MetadataNode)dataModelNode.getNode()).isMarkedForStore()){
			MetadataNode node = (MetadataNode) dataModelNode.getNode();
			node.setMarkForStore( true );
            // System definition nodes are also set top-level on the definition itself when first
            // marked.
            if( node.isSystemNode()){
                node.setTopLevel( true );
            }
			// dataModelNode is replaced by each parent node in turn; the loop stops at the first
			// parent that is not a MetadataNode.
			while (((dataModelNode.getNode()).getParentNode() instanceof MetadataNode)) {
				dataModelNode = (dataModelNode.getNode()).getParentNode();
				((MetadataNode)dataModelNode).setMarkForStore(true);
			}
			return true;
		}
		return false;
	}

    public MetadataEditorUndoRedoOperations(IDataModelInstanceEditor ownerEditor) {
        super(ownerEditor);
    }

	/**
	 * The do*Action methods wrap the matching inner operation and run it through doAction, which
	 * returns its status.
	 */
	public IStatus doDuplicateNodeInstanceAction(MetadataNodeInstance selectedNode, TreeViewer treeViewer) {
		return doAction(new DuplicateInstanceOperation(selectedNode, treeViewer, ((ITreeContentProvider) treeViewer.getContentProvider())));
	}

	public IStatus doAddNodeInstanceAction(MetadataNodeInstance node, MetadataNodeInstance parentNode, TreeViewer viewer) {
		return doAction(new AddNodeInstanceOperation(node, parentNode, viewer));
	}

    public IStatus doRemoveNodeInstanceAction(MetadataNodeInstance selectedNode, TreeViewer treeViewer) {
        return doAction(new RemoveNodeInstanceOperation(selectedNode, treeViewer, (ITreeContentProvider) treeViewer.getContentProvider()));
    }

    /**
     * Asks for confirmation because the reset is not undoable. The path from the tree selection to
     * the root is saved, the reset runs, the provider rebuilds its system nodes and the tree is
     * refreshed. The old selection is then found again by name along the saved path, since the
     * reset can replace instances with new objects. Finally the undo history of this context is
     * discarded.
     */
    public IStatus doResetToParentAction(MetadataNodeInstance selectedNode, MetaDataTreeContentProvider prov,
            TreeViewer treeViewer) {
        try {
            boolean confirmMessage = CommonPlugin.questionMessage(Messages.getString("MetadataEditorUndoRedoOperations.Confirm"), Messages.getString("MetadataEditorUndoRedoOperations.CannotUndoneWarning"));
			if(confirmMessage) {
				// The path is built from the viewer's current selection, which is not necessarily
				// selectedNode.
				MetadataNodeInstance treeSelectionNode = (MetadataNodeInstance) SWTUtils.getSelectionNode(treeViewer);
				List<IDataModelNodeHolder> treePath = new ArrayList<IDataModelNodeHolder>();
				treePath.add( treeSelectionNode );
				IDataModelNodeHolder parent = (IDataModelNodeHolder) prov.getParent(treeSelectionNode);
				// treePath holds the selection first and the root last, as returned by successive
				// getParent calls until null.
				while( parent != null ) {
					treePath.add(parent);
					parent = (IDataModelNodeHolder) prov.getParent(parent);
				}

				resetToParent(selectedNode, prov);
		        prov.resetSystemNode();
		        getInstanceEditor().nodeInstanceChanged(true);
				treeViewer.refresh();
				// restore the former selection by walking the saved path down the refreshed tree
				IDataModelNodeHolder hasSelectedNode = treePath.get(treePath.size() - 1);
		        // Example: path [leaf, mid, root] starts at root, then looks for a child named
		        // like mid, then one named like leaf; the first name with no match sets
		        // hasSelectedNode to null and the selection is left unchanged.
		        for (int i = treePath.size() - 2; i >= 0; i--) {
					MetadataNodeInstance metadataNodeInstance = (MetadataNodeInstance) treePath.get(i);
					String nodeName = metadataNodeInstance.getNodeName();
					Object[] children = prov.getChildren(hasSelectedNode);
					MetadataNodeInstance foundChild = null;
					for( Object child : children ){
						if(child instanceof MetadataNodeInstance) {
							MetadataNodeInstance childInstance = (MetadataNodeInstance) child;
							String childName = childInstance.getNodeName();
							// Names match case-insensitively and the first matching child wins, so
							// among same-named siblings the first is chosen.
							if( childName.equalsIgnoreCase(nodeName ) ) {
								foundChild = childInstance;
								break;
							}
						}
					}
					if( foundChild != null ){
						hasSelectedNode = foundChild;
					} else {
						hasSelectedNode = null;
		        		break;
					}

		        }
				if( hasSelectedNode != null ){
					SWTUtils.setSelectionNode(hasSelectedNode, treeViewer);
				}

		        // After the reset the earlier operations would refer to replaced objects, so all
		        // undo and redo entries of this editor's context are dropped.
		        getHistory().dispose(getUndoContext(), true, true, false);
		        return Status.OK_STATUS;
			} else {
				// A declined confirmation changes nothing and returns CANCEL_STATUS.
				return Status.CANCEL_STATUS;
			}
        } catch (Exception e) {
            return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("Metadata.OperationFailed"), e);
        }
    }

	/**
	 * Restores an instance to its inherited state and returns the instance to show afterwards. The
	 * effective parent is the first virtual child for a virtual system node, the data model
	 * instance for a root wrapper, or the provider parent otherwise. With no parent the root is
	 * reset from its inherited snapshot; an instance with a UUID reloads from the inherited
	 * instance with that UUID; any other instance is replaced by copies of the inherited ones, or
	 * its definition is dropped when nothing is inherited.
	 */
	public MetadataNodeInstance resetToParent(MetadataNodeInstance selectedNode, MetaDataTreeContentProvider prov) {
        MetadataNodeInstance result = (MetadataNodeInstance) selectedNode;
		// Inherited instances are looked up by the snapshot's name when a snapshot exists,
		// otherwise by the current node name.
		String originalName = selectedNode.getInheritedFrom() == null ? selectedNode.getNodeName() : selectedNode.getInheritedFrom().getName();
		Object parentObj = prov.getParent( selectedNode );
		MetadataNodeInstance root = (MetadataNodeInstance) selectedNode.getRootInstance();
		MetadataNodeInstance parent = null;
        if( parentObj instanceof MetaDataTreeContentProvider.VirtualSystemNodeInstance ){
            parent = (MetadataNodeInstance) ((MetaDataTreeContentProvider.VirtualSystemNodeInstance) parentObj).getVirtualChildrenList().get(0);
        } else {
            parent = (MetadataNodeInstance) (parentObj instanceof MetaDataTreeContentProvider.RootMetadataNodeInstance ? ((MetaDataTreeContentProvider.RootMetadataNodeInstance) parentObj).getDataModelInstance() : parentObj);
        }
        // Root case: selectedNode.getInheritedFrom() is dereferenced, so a root reset needs a
        // snapshot. A fresh instance over a copy of the snapshot's definition supplies the values
        // to restore.
        if( parent == null ){
            MetadataNodeInstance inheritedFrom = new MetadataNodeInstance(selectedNode.getInheritedFrom().getNode().copy(true), null);
            inheritedFrom.loadStoredValueFromProvider(selectedNode.getInheritedFrom());

			List<DataModelNode> nodeList = new ArrayList<DataModelNode>();
            // Non-system children are removed in place without advancing i, since the next child
            // shifts into i. Example: [A, S, B] with only S a system node removes A, keeps S at 0,
            // then removes B; nodeList holds S's definition.
            for( int i = 0; i < selectedNode.count(); ){
				if( selectedNode.get(i) instanceof MetadataNodeInstance){
	                MetadataNodeInstance dataProvider = (MetadataNodeInstance) selectedNode.get(i);
	                if( !dataProvider.getMetadata().isSystemNode()) {
	                    selectedNode.remove( i );
	                    continue;
	                }
                    nodeList.add(dataProvider.getNode());
				}
                i++;
            }
			// The inherited definition is assigned to the live root. Each saved system definition
			// then replaces the same-named child, so system definitions survive the reset and end
			// up appended last.
			selectedNode.getNode().assignNode(inheritedFrom.getNode());
			for (DataModelNode dataModelNode : nodeList) {
				selectedNode.getNode().removeChild(selectedNode.getNode().getChildByName(dataModelNode.getName()));
				selectedNode.getNode().appendChild(dataModelNode);
			}
			// Only the snapshot's non-system children that have a parent definition are attached
			// to the reset root.
			for (DataProvider dataProvider : inheritedFrom) {
				MetadataNode metadata = ( (MetadataNodeInstance) dataProvider ).getMetadata();
	            if(dataProvider instanceof MetadataNodeInstance && !metadata.isSystemNode() && metadata.getParentNode() != null){
	                selectedNode.add(dataProvider);
	            }
	        }
            return result;
        }
        DataModelNode parentNode = parent.getNode();
        MetadataNodeInstance inheritedFrom = parent.getInheritedFrom();
		String name = selectedNode.getName();

		// UUID case: every inherited instance with the same UUID is loaded into selectedNode after
		// clearing it, and the result is not top-level. This branch returns before mandatory
		// system metadata is re-added; it dereferences inheritedFrom and its sub-provider list.
		if (selectedNode.hasUUID()) {
			List<DataProvider> subProviderList = inheritedFrom.getSubProviderList(originalName);
			for (DataProvider dataProvider : subProviderList) {
			    if( dataProvider instanceof MetadataNodeInstance && selectedNode.getUUID().equals( ((MetadataNodeInstance) dataProvider).getUUID()) ){
			    	selectedNode.clear();
			        selectedNode.loadFromProvider(dataProvider);
			        selectedNode.setTopLevel(false);
			    }
			}
			return result;
		} else {
			// idx is read before the same-named instances are removed, so new copies go back where
			// the old ones sat.
			int idx = parent.indexOfSubprovider(name);
			parent.remove(name);
			String selectedNodeName = selectedNode.getName();

			// With no snapshot, or no inherited child of that name, the definition child is
			// dropped instead of replaced.
			DataModelNode childByName = inheritedFrom == null ? null : inheritedFrom.getNode().getChildByName(name);
			if( childByName != null && inheritedFrom != null ){
				// Every new instance shares the one copied definition, which replaces the live
				// child. Example: idx 2 and two inherited instances place copies at 2 and 3, and
				// result is the copy at 3.
				DataModelNode deepCopy = childByName.copy(true);
				parentNode.replaceChild(parentNode.getChildByName(selectedNodeName), deepCopy);
				List<DataProvider> subProviderList = inheritedFrom.getSubProviderList(originalName);
				if (subProviderList != null) {
				    for (DataProvider dataProvider : subProviderList) {
				    	MetadataNodeInstance metadata = new MetadataNodeInstance(deepCopy, parent);
					    parent.add(idx++, metadata );
				    	metadata.loadStoredValueFromProvider(dataProvider);
				    	metadata.setTopLevel(false);
				    	result = metadata;
				    }
				}
			} else {
				DataModelNode child = parentNode.getChildByName(selectedNodeName);
				parentNode.removeChild( child );
			}
		}
		// Mandatory system metadata definitions and instances are added back to the root once the
		// reset is done.
		MetadataBuilder.addMandatorySystemMetadata(root.getNode(), prov.getAllowedResourceType(), prov.getAllowedResourceType());
        MetadataBuilder.addMandatorySystemMetadataInstances(root);

		return result;
	}

    /**
     * Applied directly, not through the operation history, so there is no undo. makeTopNode runs
     * first so the flipped flag belongs to a node marked for store.
     */
    public void doSetMetadataCanBeOverWritten(TreeViewer treeViewer, MetadataNode dataModelNode) {
		makeTopNode(dataModelNode);
        dataModelNode.setCanBeOverWritten(!dataModelNode.canBeOverWritten());
        treeViewer.refresh();
        mEditor.nodeChanged(this.getDefaultNodeChangeType());
    }

    /**
     * Sets the string value of one instance. The old value is captured in execute; the top-level
     * flag is captured at construction, before pushInherited or makeTopNode can change it, so undo
     * can restore both.
     */
    public class SetNodeInstanceValueOperation extends AbstractOperation {

		private MetadataNodeInstance mInstance;

		private Object mOldValue;
        private Object mValue;

        private TreeViewer viewer;
		private boolean mTopLevel;

        public SetNodeInstanceValueOperation(MetadataNodeInstance instance, Object value, TreeViewer treeViewer) {
            super(Messages.getString("MetadataEditorUndoRedoOperations.SetNodeInstanceValue"));
            mInstance = instance;
            mValue = value;
            viewer = treeViewer;
			mTopLevel = mInstance.isTopLevel();
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			mOldValue = mInstance.getValue();
			MetadataNodeInstance instance = mInstance;
			if (!instance.isTopLevel()){
				MetadataEditorUndoRedoOperations.this.pushInherited(instance);
			}
			return redo(monitor, info);
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

            try {
                // An unchanged value returns CANCEL_STATUS with nothing modified; an exception
                // inside the try, such as a non-String value at the cast below, is returned as
                // ERROR.
                if( mValue.equals( mOldValue ))
                {
                    return Status.CANCEL_STATUS;
                }

                mInstance.setValue((String)mValue);
                // makeTopNode runs after the value is set, so the instance and its ancestors
                // become top-level with this resource as origin.
                MetadataEditorUndoRedoOperations.this.makeTopNode(mInstance);

                if (viewer != null ){
                    viewer.refresh();
                    MetadataEditorUndoRedoOperations.this.getInstanceEditor().nodeInstanceChanged(true);
                }

            } catch (Exception e) {
                return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("Metadata.OperationFailed"), e);
            }

            return Status.OK_STATUS;
        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

            try {
                // Undo restores the value and this instance's own top-level flag; editor and
                // viewer updates run only when a viewer is present.
                mInstance.setValue((String) mOldValue);
                mInstance.setTopLevel( mTopLevel );
                if( viewer != null) {
                    viewer.refresh();
                    MetadataEditorUndoRedoOperations.this.getInstanceEditor().nodeInstanceChanged(true);
                    mEditor.nodeChanged( IDataModelEditor.NodeChangeType.GENERAL, mInstance);
                }
            } catch (Exception e) {
                return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("Metadata.OperationFailed"), e);
            }

            return Status.OK_STATUS;
        }
    }

	/**
	 * Routes a value change. A virtual system node with no virtual children gets a new instance
	 * under the root data model instance added through AddNodeInstanceOperation; one with children
	 * forwards to its first child. In a file whose name ends with "project.metadata" a refactoring
	 * wizard may apply the change; otherwise a plain SetNodeInstanceValueOperation is executed.
	 */
	public IStatus doSetNodeInstanceValueAction(MetadataNodeInstance selectedNode, Object value, TreeViewer treeViewer) {
		if( selectedNode instanceof MetaDataTreeContentProvider.VirtualSystemNodeInstance ){
			ArrayList<MetadataNodeInstance> virtualChildrenList = ((MetaDataTreeContentProvider.VirtualSystemNodeInstance) selectedNode).getVirtualChildrenList();
			MetadataNodeInstance createFrom = null;
			if( virtualChildrenList.isEmpty() ){
				MetaDataTreeContentProvider.RootMetadataNodeInstance parentInst = (MetaDataTreeContentProvider.RootMetadataNodeInstance) ((ITreeContentProvider) treeViewer.getContentProvider()).getParent(selectedNode);
				createFrom = new MetadataNodeInstance(selectedNode.getNode(), parentInst.getDataModelInstance());
				createFrom.setValue( value.toString() );
				MetadataNodeInstance dataModelInstance = (parentInst.getDataModelInstance());
				return doAddNodeInstanceAction(createFrom, dataModelInstance, treeViewer);
			} else {
				return doSetNodeInstanceValueAction( virtualChildrenList.get(0), value, treeViewer);
			}
		} else {
			boolean doValueRefactoring = mEditor.getEditedFile().getName().endsWith( "project.metadata" );
			if( doValueRefactoring ) {
				// forceSave holds when the editor is dirty and the instance was newly appended
				// (see assignNode). The created flag is cleared before the processor is built, and
				// the processor receives the inverse of forceSave.
				boolean forceSave = mEditor.getEditorPart().isDirty() && selectedNode.isCreated();
				selectedNode.setCreated( false );
				ChangeMultipleChildValueProcessor processor = new ChangeMultipleChildValueProcessor( PathUtil .toDocumentName( mEditor.getEditedFile()
						.getFullPath()), selectedNode, value.toString(), !forceSave);
				// The wizard is used only when the processor reports several parents and its
				// change has at least one child; otherwise doValueRefactoring becomes false and
				// the plain operation runs below.
				doValueRefactoring = processor.hasMultipleParent();
				if (doValueRefactoring) {
					try {
						Change createChange = processor.createChange(new NullProgressMonitor());
						doValueRefactoring = ((CompositeChange) createChange).getChildren().length > 0;
						if (doValueRefactoring) {
							ProcessorBasedRefactoring refactoring = new ProcessorBasedRefactoring(processor);
							RefactoringWizard changeMultipleValueWizard = new RefactoringWizard(refactoring, 4) {
								// Finishing the wizard applies the value through the undoable
								// operation, saves the editor without prompting when forceSave is
								// set, then lets the refactoring perform its own change.
								public boolean performFinish() {
									MetadataEditorUndoRedoOperations.this.doAction(new SetNodeInstanceValueOperation( selectedNode, value, treeViewer));
									if( forceSave ) {
										IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
										activePage.saveEditor(mEditor.getEditorPart(), false);
									}
									return super.performFinish();
								}

								public String getWindowTitle() {
									return Messages.getString("ChangeMultipleChildValueProcessor.title");
								}

								// A single input page shows a warning icon and a message; the save
								// variant is chosen when the editor is dirty and the instance has
								// no origin resource name.
								protected void addUserInputPages() {
									addPage(new UserInputWizardPage(Messages.getString("ChangeMultipleChildValueProcessor.title")) {
										public void createControl(Composite parent) {
											Composite superComposite = new Composite(parent, SWT.NONE);
											setControl(superComposite);
											initializeDialogUnits(superComposite);
											superComposite.setLayout(new GridLayout());
											Composite composite = new Composite(superComposite, SWT.NONE);
											composite.setLayoutData( new GridData(GridData.FILL_HORIZONTAL));
											GridLayout layout = new GridLayout();
											layout.numColumns = 2;
											layout.marginHeight=0;
											layout.marginWidth=0;
											composite.setLayout(layout);
											Label image = new Label(composite, SWT.NONE);
											image.setImage(PlatformUI.getWorkbench().getDisplay().getSystemImage(SWT.ICON_WARNING));
											Label label = new Label(composite, SWT.NONE);
											label.setText(
													mEditor.getEditorPart().isDirty() && selectedNode.getOriginResourceName() == null ?
													Messages.getString("ChangeMultipleChildValueProcessor.save_wizard_page_message")
													:Messages.getString("ChangeMultipleChildValueProcessor.wizard_page_message")
											);
											Dialog.applyDialogFont( superComposite );
										}
									});
								}
							};
							RefactoringWizardOpenOperation op = new RefactoringWizardOpenOperation(
									changeMultipleValueWizard);
							try {
								// A run result of 0 is the dialog's OK result; any other result or
								// an interrupt returns CANCEL_STATUS and the value is not set.
								if (op.run(PlatformUI.getWorkbench().getDisplay().getActiveShell(), Messages
										.getString("ChangeMultipleChildValueProcessor.title")) != 0) {
									return Status.CANCEL_STATUS;
								}
							} catch (InterruptedException e1) {
								return Status.CANCEL_STATUS;
							}

						}
					} catch (OperationCanceledException e1) {
						// Cancellation or a CoreException while building the change becomes an
						// error status with an empty message.
						return Status.error("", e1);
					} catch (CoreException e1) {
						return Status.error("", e1);
					}
				}
			}
			// After a finished wizard the value was already applied inside performFinish, so only
			// OK is returned here.
			if( !doValueRefactoring ) {
				return doAction(new SetNodeInstanceValueOperation( selectedNode, value, treeViewer));
			} else {
				return Status.OK_STATUS;
			}
		}
	}

	/**
	 * Toggles one resource-type bit. Example: mask 0b0101 with type 0b0010 gives 0, so the bit is
	 * added to the node and its MetadataNode ancestors; type 0b0100 gives non-zero, so it is
	 * cleared on the node and every descendant. Enabling spreads upward and disabling spreads
	 * downward. Not undoable.
	 */
	public void doToggleMetadataResourceType(TreeViewer treeViewer, MetadataNode dataModelNode, int resourceType) {
		makeTopNode(dataModelNode);
		int metadataResourceType = dataModelNode.getMetadataResourceType();
		if ((metadataResourceType & resourceType) == 0) {
		    includeParentResourceType(dataModelNode, resourceType);
		} else {
		    removeChildrenResourceType(dataModelNode, resourceType);
		}
		treeViewer.refresh();
		mEditor.nodeChanged(this.getDefaultNodeChangeType());
	}

	/**
	 * Same bit toggle and propagation as above, applied to the insert-to-document resource-type
	 * mask.
	 */
	public void doToggleMetadataResourceTypeInstanciate(TreeViewer treeViewer, MetadataNode dataModelNode, int resourceType) {
		makeTopNode(dataModelNode);
		int metadataResourceType = dataModelNode.getMetadataInsertToDocResourceType();
		if ((metadataResourceType & resourceType) == 0) {
		    includeParentInsertToDocResourceType(dataModelNode, resourceType);
		} else {
		    removeChildrenInsertToDocResourceType(dataModelNode, resourceType);
		}
		treeViewer.refresh();
		mEditor.nodeChanged(this.getDefaultNodeChangeType());
	}

    /**
     * Looks up every instance of the definition node beneath the root set by setInput.
     */
    public ArrayList<MetadataNodeInstance> findNodeInstances(DataModelNode node) {
        return MetaDataTreeContentProvider.getNodeInstances((MetadataNodeInstance)mDataModel, node);
    }

	/**
	 * A null model clears the metadata name as well; otherwise the name comes from the model's
	 * MetaDataModel definition.
	 */
	public void setInput(IDataModelNodeHolder dataModel) {
		mDataModel = dataModel;
		if(dataModel != null ){
			mMetadataName = new DocumentName( ( (MetaDataModel) dataModel.getNode()).getRealResourceName() );
		} else {
			mMetadataName = null;
		}
	}

    /**
     * Adds the type to the node, then to each ancestor while the parent is still a MetadataNode.
     */
    private void includeParentInsertToDocResourceType(MetadataNode dataModelNode, int resType) {
        dataModelNode.includeInsertToDocResourceType(resType);
        while (dataModelNode.getParentNode() instanceof MetadataNode) {
            dataModelNode = (MetadataNode)dataModelNode.getParentNode();
            dataModelNode.includeInsertToDocResourceType(resType);
        }
    }

    private void includeParentResourceType(MetadataNode dataModelNode, int resType) {
        dataModelNode.includeResourceType(resType);
        while (dataModelNode.getParentNode() instanceof MetadataNode) {
            dataModelNode = (MetadataNode)dataModelNode.getParentNode();
            dataModelNode.includeResourceType(resType);
        }
    }

    /**
     * Clears the type on the node and recursively on all children, each of which is cast to
     * MetadataNode.
     */
    private void removeChildrenInsertToDocResourceType(MetadataNode dataModelNode, int resourceType) {
        dataModelNode.removeInsertToDocResourceType(resourceType);
        for (DataModelNode node : dataModelNode.getChildren()) {
            removeChildrenInsertToDocResourceType((MetadataNode) node, resourceType);
        }
    }

    private void removeChildrenResourceType(MetadataNode dataModelNode, int resourceType) {
        dataModelNode.removeResourceType(resourceType);
        for (DataModelNode node : dataModelNode.getChildren()) {
            removeChildrenResourceType((MetadataNode) node, resourceType);
        }
    }

    /**
     * New metadata definitions take their resource-type masks from context. When the parent is a
     * leaf, it passes its own masks on; when the parent is not the MetaDataModel root and has
     * children, the last child's masks are used. Otherwise the resource type defaults to data
     * binding and no insert-to-document mask is set. Example: a new child of a parent whose last
     * child has mask 3 also gets mask 3.
     */
    protected DataModelNode createDataModelNode(String nodeName, boolean multiply, DataModelNode parent, DataModelNode next, NodeInstanceUndoInformationSet nodeInstanceUndoInformation) {

        Integer nodeResourceType = null;
        Integer nodeInsertToResourceType = null;

        if( parent.isLeaf() ) {
            nodeResourceType = ((MetadataNode) parent).getMetadataResourceType();
            nodeInsertToResourceType = ((MetadataNode) parent).getMetadataInsertToDocResourceType();
        } else if( !(parent instanceof MetaDataModel) && parent.getChildLength() > 0 ){
            MetadataNode child = (MetadataNode) parent.getChild( parent.getChildLength() - 1 );
            nodeResourceType = child.getMetadataResourceType();
            nodeInsertToResourceType = child.getMetadataInsertToDocResourceType();
        }

        MetadataNode createdNode = (MetadataNode) super.createDataModelNode(nodeName, multiply, parent, next, nodeInstanceUndoInformation);
        createdNode.setSearchable( false );
        createdNode.setCanBeOverWritten(true);

        if( nodeResourceType != null ){
            createdNode.setMetadataResourceType( nodeResourceType );
        } else {
            createdNode.setMetadataResourceType( MetadataNode.METADATA_RESOURCETYPE_DATABINDING );
        }
        if( nodeInsertToResourceType != null ){
            createdNode.setMetadataInsertToDocResourceType( nodeInsertToResourceType );
        }

        // makeTopNode marks the new definition and its MetadataNode ancestors for store; only then
        // is the definition itself set top-level.
        makeTopNode(createdNode);
        createdNode.setTopLevel( true );

        // assignNode creates the matching instances and records the parent changes in the undo
        // set.
        assignNode(createdNode, parent, next, nodeInstanceUndoInformation);
        return createdNode;
    }

    /**
     * Turns the parent into a container for node and adds instances. A computed non-hierarchy
     * parent loses its script, a non-hierarchy parent becomes TEXT, a MetadataNode parent becomes
     * overwritable, and non-hierarchy parent instances lose their value. Each parent instance then
     * gets a top-level instance of node, before its instance of next or appended at the end. Every
     * change is recorded when an undo set is given.
     */
    private void assignNode(MetadataNode node, DataModelNode parent, DataModelNode next, NodeInstanceUndoInformationSet nodeInstanceUndoInformation) {
        // The parent instances are collected before any parent property changes.
        ArrayList<MetadataNodeInstance> parentList = findNodeInstances(parent);
        if (parent.isComputed() && !parent.isHierarchyPart() ) {
            String script = parent.getScript();
            if (!StringUtilities.isEmpty(script)) {
                parent.setScript("");
                if( nodeInstanceUndoInformation != null) {
                    nodeInstanceUndoInformation.add(new NodeScriptChange(parent, script));
                }
            }
        }
        if( !parent.isHierarchyPart() ) {
            DataModelNode.DataModelNodeDataType dataType = parent.getDataType();
            if (!DataModelNode.DataModelNodeDataType.TEXT.equals(dataType)) {
                parent.setDataType(DataModelNode.DataModelNodeDataType.TEXT);
                if( nodeInstanceUndoInformation != null) {
                    nodeInstanceUndoInformation.add(new NodeDataTypeChange(parent, dataType));
                }
            }
        }
        if( parent instanceof MetadataNode){
            MetadataNode metaDataParent = (MetadataNode) parent;
            boolean canBeOverWritten = metaDataParent.canBeOverWritten();
            if (!canBeOverWritten ) {
                ((MetadataNode)parent).setCanBeOverWritten( true );
                if( nodeInstanceUndoInformation != null) {
                    nodeInstanceUndoInformation.add(new MetadataNodeCanBeOverWrittenChange(metaDataParent, canBeOverWritten));
                }
            }
        }
        Iterator<MetadataNodeInstance> it = parentList.iterator();
        while (it.hasNext()) {
            MetadataNodeInstance parentInstance = it.next();
            if( !parent.isHierarchyPart() ) {
                String value = parentInstance.getValue();
                if (!StringUtilities.isEmpty(value)) {
                    parentInstance.setValue("");
                    if( nodeInstanceUndoInformation != null) {
                        nodeInstanceUndoInformation.add(new NodeInstanceValueChange(parentInstance, value));
                    }
                }
            }
			// With next set, an instance is created only in parent instances that already contain
			// an instance of next; the first such child decides the position.
			if (next != null) {
				for (int i = 0; i < parentInstance.count(); i++) {
					MetadataNodeInstance child = (MetadataNodeInstance) parentInstance.get(i);
					if (child.getNode().equals(next)) {
                        MetadataNodeInstance createFrom = new MetadataNodeInstance(node, (MetadataNodeInstance) parentInstance);
						parentInstance.add(i, createFrom);
                        createFrom.setTopLevel( true );
                        if( nodeInstanceUndoInformation != null) {
                            nodeInstanceUndoInformation.add(new MetadataNodeInstanceCreateNew(createFrom, next));
                        }
                        break;
					}
				}
			} else {
                MetadataNodeInstance createFrom = new MetadataNodeInstance(node, (MetadataNodeInstance) parentInstance);
				parentInstance.add(createFrom);
                createFrom.setTopLevel( true );
				// Only appended instances are flagged as created, which
				// doSetNodeInstanceValueAction later reads to decide on forced saving.
				createFrom.setCreated( true );
                if( nodeInstanceUndoInformation != null) {
                    nodeInstanceUndoInformation.add(new MetadataNodeInstanceCreateNew(createFrom, next));
                }
			}
		}
    }

	/**
	 * Runs after the superclass appends node, then applies the same parent changes and instance
	 * creation as assignNode, but without the hierarchy-part checks and without setting the
	 * created flag.
	 */
	@Override
    protected void appendDataModelNodeChild(DataModelNode node, DataModelNode parent, DataModelNode next, NodeInstanceUndoInformationSet nodeInstanceUndoInformation) {
        MetadataNode createdNode = (MetadataNode) node;
        super.appendDataModelNodeChild(node, parent, next, nodeInstanceUndoInformation);

        ArrayList<MetadataNodeInstance> parentList = findNodeInstances(parent);
        if (parent.isComputed()) {
            String script = parent.getScript();
            if (!StringUtilities.isEmpty(script)) {
                parent.setScript("");
                if( nodeInstanceUndoInformation != null) {
                    nodeInstanceUndoInformation.add(new NodeScriptChange(parent, script));
                }
            }
        }
        DataModelNode.DataModelNodeDataType dataType = parent.getDataType();
        if (!DataModelNode.DataModelNodeDataType.TEXT.equals(dataType)) {
            parent.setDataType(DataModelNode.DataModelNodeDataType.TEXT);
            if( nodeInstanceUndoInformation != null) {
                nodeInstanceUndoInformation.add(new NodeDataTypeChange(parent, dataType));
            }
        }
        if( parent instanceof MetadataNode){
            MetadataNode metaDataParent = (MetadataNode) parent;
            boolean canBeOverWritten = metaDataParent.canBeOverWritten();
            if (!canBeOverWritten ) {
                ((MetadataNode)parent).setCanBeOverWritten( true );
                if( nodeInstanceUndoInformation != null) {
                    nodeInstanceUndoInformation.add(new MetadataNodeCanBeOverWrittenChange(metaDataParent, canBeOverWritten));
                }
            }
        }
        Iterator<MetadataNodeInstance> it = parentList.iterator();
        while (it.hasNext()) {
            MetadataNodeInstance parentInstance = it.next();
            String value = parentInstance.getValue();
            if (!StringUtilities.isEmpty(value)) {
                parentInstance.setValue("");
                if( nodeInstanceUndoInformation != null) {
                    nodeInstanceUndoInformation.add(new NodeInstanceValueChange(parentInstance, value));
                }
            }
            if (next != null) {
                for (int i = 0; i < parentInstance.count(); i++) {
                    MetadataNodeInstance child = (MetadataNodeInstance) parentInstance.get(i);
                    if (child.getNode().equals(next)) {
                        MetadataNodeInstance createFrom = new MetadataNodeInstance(createdNode, (MetadataNodeInstance) parentInstance);
                        parentInstance.add(i, createFrom);
                        createFrom.setTopLevel( true );
                        if( nodeInstanceUndoInformation != null) {
                            nodeInstanceUndoInformation.add(new MetadataNodeInstanceCreateNew(createFrom, next));
                        }
                        break;
                    }
                }
            } else {
                MetadataNodeInstance createFrom = new MetadataNodeInstance(createdNode, (MetadataNodeInstance) parentInstance);
                parentInstance.add(createFrom);
                createFrom.setTopLevel(true);
                if( nodeInstanceUndoInformation != null) {
                    nodeInstanceUndoInformation.add(new MetadataNodeInstanceCreateNew(createFrom, next));
                }
            }
        }
    }

	/**
	 * Makes superclass node creation produce MetadataNode definitions, which the casts in this
	 * class rely on.
	 */
	@Override
	protected DataModelNode getNewNodeInstance(String nodeName) {
		return new MetadataNode(nodeName);
	}

	/**
	 * Moves instances to match a definition move before the superclass moves the definition.
	 * Within the same parent, each parent instance takes out the same-named instances and
	 * reinserts them before the instance of next, or at the end. For a new non-multiple parent,
	 * old and new parent instances are paired by position, and only when both lists have the same
	 * size; otherwise instances stay where they are.
	 */
	protected boolean insertNode(DataModelNode node, DataModelNode parent, DataModelNode next) {
		ArrayList<MetadataNodeInstance> parentList = findNodeInstances(node.getParentNode());
        // Two null parents count as the same level, so root-level moves take the first branch.
        boolean sameLevel = node.getParentNode() == null ? parent == null : node.getParentNode().equals(parent);
        if (sameLevel) {
			for (Iterator<MetadataNodeInstance> it = parentList.iterator(); it.hasNext();) {
				DataModelNodeInstance p = (DataModelNodeInstance) it.next();
				List<DataProvider> subProviderList = p.getSubProviderList(node.getName());
				p.remove( node.getName() );
				if (next != null) {
					for (int i = 0; i < p.count(); i++) {
						MetadataNodeInstance child = (MetadataNodeInstance) p.get(i);
						if (child.getNode().equals(next)) {
							for (DataProvider dataProvider : subProviderList) {
								// i is advanced after each insert so the moved instances keep
								// their original order before next.
								p.add( i++, dataProvider );
							}
							break;
						}
					}
				} else {
					for (DataProvider dataProvider : subProviderList) {
						p.add( dataProvider );
					}
				}
			}
        } else {
            if((parent != null && !parent.isMultiple())) {
                ArrayList<MetadataNodeInstance> newParentList = findNodeInstances(parent);
                if (newParentList.size() == parentList.size()) {
                    for (int index = 0; index < parentList.size(); index++) {
                        DataModelNodeInstance oldParent = parentList.get(index),
                                newParent = newParentList.get(index);
                        List<DataProvider> subProviderList = oldParent.getSubProviderList(node.getName());
                        oldParent.remove(node.getName());
                        if (next != null) {
                            for (int i = 0; i < newParent.count(); i++) {
                                MetadataNodeInstance child = (MetadataNodeInstance) newParent.get(i);
                                if (child.getNode().equals(next)) {
                                    for (DataProvider dataProvider : subProviderList) {
                                        newParent.add(i++, dataProvider);
                                    }
                                    break;
                                }
                            }
                        } else {
                            for (DataProvider dataProvider : subProviderList) {
                                newParent.add(dataProvider);
                            }
                        }
                    }
                }
            }
        }
		// The definition move in the superclass runs last, after instances were moved using the
		// old parent.
		return super.insertNode(node, parent, next);
	}

	/**
	 * Computes where a node moving up (direction 0) or down (1) would be inserted, as the node to
	 * insert before and the new parent; null means no move is possible. An own, non-leaf,
	 * non-multiple neighbour is entered instead of passed. Running out of siblings moves the node
	 * into the grandparent, unless the parent is already at the top. Other direction values give
	 * next null under the current parent.
	 */
	@Override
	protected InsertData getUpDownInsertData(DataModelNode node, int direction) {
	    DataModelNode nextNode = null, parentNode = node.getParentNode();
	    switch (direction) {
	        case 0:
                // System nodes are skipped by the overridden getPreviousNode, so the neighbour
                // found is the nearest non-system one.
                nextNode = this.getPreviousNode(node);
                if(nextNode == null ){
                    if( parentNode != null && parentNode.getParentNode() != null){
                        nextNode = parentNode;
                        parentNode = parentNode.getParentNode();
                    } else {
                        return null;
                    }
                } else if(nextNode.isOwnedRootTree() && !nextNode.isLeaf() && !nextNode.isMultiple() ){
                    // Moving up into a container appends at its end, since next null means append.
                    parentNode = nextNode;
                    nextNode = null;
                }
                break;
	        case 1:
				nextNode = this.getNextNode(node);
				if(nextNode == null ){
                    if( parentNode != null && parentNode.getParentNode() != null) {
                        nextNode = parentNode;
                        // Moving down past the end of the parent places the node before the
                        // parent's next sibling in the grandparent.
                        nextNode = this.getNextNode(nextNode);
                        parentNode = parentNode.getParentNode();
                    } else {
                        return null;
                    }
				} else if(nextNode.isOwnedRootTree() && !nextNode.isLeaf() && !nextNode.isMultiple() ) {
                    parentNode = nextNode;
                    // Moving down into a container places the node before its first child, or
                    // appends when it is empty.
                    nextNode = parentNode.getChildLength() > 0 ? parentNode.getChild(0) : null;
                } else {
					// Example: siblings A, B, C; moving A down finds B, which is no container, so
					// next becomes C and A is inserted before C, after B; if B is last, next is
					// null and A is appended.
					nextNode = this.getNextNode(nextNode);
                }
				break;
		}
		return new InsertData(nextNode, parentNode);
	}

	public IStatus doRemoveNodeAction(DataModelNode selectedNode, TreeViewer viewer) {
		return doAction(new DeleteMetadataNodeOperation(selectedNode, viewer));
	}

	/**
	 * Before the superclass deletes the definition, the instances of that name in every parent
	 * instance are saved with their index, so undo can put them back.
	 */
	public class DeleteMetadataNodeOperation extends DeleteNodeOperation {

		private List<DataModelNodeInstance> mParentList;

		/**
		 * Keyed by definition path plus position in mParentList; parent instances sharing one
		 * definition share a path, so the counter keeps keys apart, e.g. the same path with suffix
		 * 0 and 1.
		 */
		HashMap<String, List<DataProvider>> mInstList = new HashMap<String, List<DataProvider>>();
		private HashMap<String, Integer> mIdxList = new HashMap<String, Integer>();

		public DeleteMetadataNodeOperation(DataModelNode selNode, TreeViewer treeViewer) {
			super(selNode, treeViewer);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			mParentList = (List<DataModelNodeInstance>) (List) findNodeInstances(node.getParentNode());
			String name = node.getName();
			Integer cnt = 0;
			for (DataModelNodeInstance root : mParentList) {
				// indexOfSubprovider is read while the instances are still present, before
				// super.execute removes them.
				mIdxList.put(root.getNode().getPath()+cnt, root.indexOfSubprovider( name ));
				mInstList.put(root.getNode().getPath()+cnt, root.getSubProviderList(name));
				cnt++;
			}
			return super.execute(monitor, info);
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			return super.redo(monitor, info);
		}

		/**
		 * Undo walks mParentList in the same order as execute, so the same counter rebuilds each
		 * key. Instances of that name now present are removed, and the saved ones are reinserted
		 * from the saved index in order; the name comes from the first saved instance. The
		 * superclass undo runs afterwards.
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			Integer cnt = 0;
			for (DataModelNodeInstance inst : mParentList) {
				int idx = mIdxList.get(inst.getNode().getPath()+cnt);
				List<DataProvider> list = mInstList.get(inst.getNode().getPath()+cnt);
				inst.remove(list.get(0).getName());
				for (DataProvider dataProvider : list) {
					inst.add(idx++, dataProvider);
				}
				cnt++;
			}
			return super.undo(monitor, info);
		}

		public List<DataModelNodeInstance> getParentList() {
			return mParentList;
		}

		public void setParentList(List<DataModelNodeInstance> parentList) {
			mParentList = parentList;
		}
	}

	/**
	 * Removes all instances of the definition's name from every parent instance before the
	 * superclass removes the definition itself.
	 */
	protected void removeNode(DataModelNode node) {
        DataModelNode parentNode = node.getParentNode();
        ArrayList<MetadataNodeInstance> parentList = findNodeInstances(parentNode);
        for (Iterator<MetadataNodeInstance> it = parentList.iterator(); it.hasNext();) {
            DataModelNodeInstance parent = (DataModelNodeInstance) it.next();
            String name = node.getName();
            parent.remove( name );
        }
		super.removeNode(node);
	}

	/**
	 * Maps definitions to instances before selecting. A DataModel selects the element at index 1
	 * of the content provider's elements for the root input; a DataModelNode selects its first
	 * instance or, with none, the root. Other holders are passed through unchanged.
	 */
	@Override
    protected void setTreeSelection(IDataModelNodeHolder node, TreeViewer viewer, int expandLevel) {
	    IDataModelNodeHolder nodeInstance = node;
	    
	    if (node instanceof DataModel) {
	        IStructuredContentProvider structuredContentProvider = (IStructuredContentProvider)viewer.getContentProvider();
	        DataModelInput dataModelInput = new DataModelInput(mDataModel);
	        nodeInstance = (IDataModelNodeHolder) structuredContentProvider.getElements(dataModelInput)[1];
        } else if (node instanceof DataModelNode) {
            ArrayList<MetadataNodeInstance> findNodeInstances = findNodeInstances((DataModelNode) node);
            nodeInstance = findNodeInstances.size() > 0 ? findNodeInstances.get(0) : (MetadataNodeInstance)mDataModel;
        }
        
	    super.setTreeSelection(nodeInstance, viewer, expandLevel);
	}
	
	/**
	 * Repeats the superclass step until a node that is not a system MetadataNode or null is found,
	 * so moves and checks skip system nodes.
	 */
	@Override
	public DataModelNode getPreviousNode(DataModelNode node) {
		do {
			node = super.getPreviousNode(node);
		}while (node != null && node instanceof MetadataNode && ((MetadataNode) node).isSystemNode());
		
		return node;
	}

	@Override
	public DataModelNode getNextNode(DataModelNode node) {
		do {
			node = super.getNextNode(node);
		}while (node != null && node instanceof MetadataNode && ((MetadataNode) node).isSystemNode());
		
		return node;
	}
	
	/**
	 * Assumes the owning editor is an IDataModelInstanceEditor; the cast fails otherwise.
	 */
	IDataModelInstanceEditor getInstanceEditor() {
		return (IDataModelInstanceEditor) mEditor;
	}
	
	public DocumentName getMetadataName() {
		return mMetadataName;
	}

	/**
	 * Applied directly without an undo entry; makeTopNode runs first so the description belongs to
	 * a top-level instance.
	 */
	public void doSetValueDescription(DataModelNodeInstance inst, String desc) {
		makeTopNode(inst);
		inst.setValueDescription(desc);
		mEditor.nodeChanged(IDataModelEditor.NodeChangeType.DESCRIPTION);
	}

	/**
	 * Refuses the move when there is no insert target, when the next node is not top-level or is a
	 * system node, or when the move changes parent and either the old or the new parent is
	 * multiple.
	 */
	@Override
	public boolean canMoveDown(DataModelNode node) {
	    InsertData data = getUpDownInsertData(node, 1);
	    DataModelNode parentNode = node.getParentNode();
	    if (data != null) {
	        if (data.nextNode != null && (!((MetadataNode) data.nextNode).isTopLevel() || ((MetadataNode) data.nextNode).isSystemNode())
                    || !data.parentNode.equals(parentNode)
	                    && (data.parentNode.isMultiple() || parentNode.isMultiple())) {
	            return false;
	        }
	        return true;
	    }
	    return false;
	}

	@Override
	public boolean canMoveUp(DataModelNode node) {
	    // Same rules as canMoveDown, using the upward insert data.
	    InsertData data = getUpDownInsertData(node, 0);
	    DataModelNode parentNode = node.getParentNode();
	    if (data != null) {
	        if (data.nextNode != null && (!((MetadataNode) data.nextNode).isTopLevel() || ((MetadataNode) data.nextNode).isSystemNode() )
                    || !data.parentNode.equals(parentNode)
	                    && (data.parentNode.isMultiple() || parentNode.isMultiple())) {
	            return false;
	        }
	        return true;
	    }
	    return false;
	}

	/**
	 * Returns the new definition node only when the copy operation finished with an OK status; a
	 * null insert target copies nothing.
	 */
	@Override
	protected DataModelNode doCopyNodeAction(DataModelNode node, InsertData data, TreeViewer viewer) {
	    if (data == null) {
	        return null;
	    }

	    CopyMetadataNodeOperation operation = new CopyMetadataNodeOperation(node, data, viewer);
	    IStatus status = doAction(operation);
	    return status.isOK() ? operation.createdNode : null;
	}
	
	/**
	 * execute creates a new definition through createDataModelNode, which also adds instances and
	 * records parent changes, then copies the source's values into it. Undo first removes the node
	 * and its instances, then reverts the recorded parent changes. Redo replays the recorded
	 * changes.
	 */
	private class CopyMetadataNodeOperation extends AbstractOperation {
	    private DataModelNode mNode;
	    private DataModelNode parentNode;
	    private DataModelNode nextNode;
	    private DataModelNode createdNode;
	    private TreeViewer viewer;
	    private NodeInstanceUndoInformationSet mNodeInstanceUndoInformation;

	    public CopyMetadataNodeOperation(DataModelNode node, InsertData insertData, TreeViewer treeViewer) {
	        super(Messages.getString("DataModelEditorUndoRedoOperations.COPY_NODE"));
	        mNode = node;
	        parentNode = insertData.parentNode;
	        nextNode = insertData.nextNode;
	        viewer = treeViewer;
	    }

	    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
	        String nodeName = mNode.getName();
	        boolean multiple = mNode.isMultiple();
	        mNodeInstanceUndoInformation = new NodeInstanceUndoInformationSet();
	        createdNode = createDataModelNode(nodeName, multiple, parentNode, nextNode, mNodeInstanceUndoInformation);
	        createdNode.copyValues(mNode);

	        viewer.refresh();
	        mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
	        setTreeSelection(createdNode, viewer, 1);

	        return Status.OK_STATUS;
	    }

	    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

	        mNodeInstanceUndoInformation.redo();

	        viewer.refresh();
	        mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
	        setTreeSelection(createdNode, viewer, 1);

	        return Status.OK_STATUS;
	    }

	    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
	        // The node and its instances are removed before the recorded changes are undone, so
	        // the parent's old script, type and values are restored onto a parent without the
	        // copy.
	        removeNode(createdNode);

	        if (mNodeInstanceUndoInformation != null) {
	            mNodeInstanceUndoInformation.undo();
	        }
	        viewer.refresh();
	        mEditor.nodeChanged(IDataModelEditor.NodeChangeType.GENERAL);
	        setTreeSelection(parentNode, viewer);

	        return Status.OK_STATUS;
	    }
	}

    /**
     * Copies an instance together with its own copy of the definition node, which is appended to
     * the parent's definition when a parent is given. Stored values are loaded from the source,
     * the UUID is cleared so it does not match the source, and the copy and its ancestors are made
     * top-level.
     */
    @Override
    protected DataModelNodeInstance copyNodeInstance(DataModelNodeInstance node, DataModelNodeInstance parent) {
        MetadataNodeInstance metadataParent = (MetadataNodeInstance) parent;
        DataModelNode newDataModelNode = node.getNode().copy(true);
        if( metadataParent != null ){
            DataModelNode parentDataModelNode = metadataParent.getNode();
            parentDataModelNode.appendChild(newDataModelNode);
        }
        MetadataNodeInstance newNodeInstance = new MetadataNodeInstance(newDataModelNode, metadataParent);
        newNodeInstance.loadStoredValueFromProvider(node);
        newNodeInstance.setUUID(null);

        makeTopNode(newNodeInstance);

        return newNodeInstance;
    }
}
