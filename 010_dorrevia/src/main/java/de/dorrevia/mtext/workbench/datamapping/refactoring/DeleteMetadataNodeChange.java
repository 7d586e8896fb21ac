package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.IDataModelInstanceEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetadataEditorUndoRedoOperations;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.NullChange;

/**
 * Implements an change which deletes a metadata node from a metadata resource.
 *
 * @see DeleteMetadataProcessor
 */
public class DeleteMetadataNodeChange extends BasicMetadataNodeChange
{
	/** Flag if this change executes an undo operation */
	private boolean mUndoChange;
	/** Undo operation of a delete metadata node */
	private MetadataEditorUndoRedoOperations.DeleteMetadataNodeOperation mDeleteMetadataNodeOperation;

	/** Instance of {@link MetadataEditorUndoRedoOperations} holding undo/redo operations */
	private MetadataEditorUndoRedoOperations mMetadataEditorUndoRedoOperations;
	/** Instance of {@link TreeViewer} holding the root node of the metadata resource */
	private final TreeViewer mTreeViewer;

	/**
	 * Creates a new instance of DeleteMetadataNodeChange
	 * 
	 * @param resource metadata file to change
	 * @param nodePath path of the node inside the metadata file
	 * @param undoChange flag if this change executes an undo or redo operation
	 * @param undoRedoOperation instance of {@link MetadataEditorUndoRedoOperations.DeleteMetadataNodeOperation}
	 * @param treeViewer instance of {@link TreeViewer} holding the root node
	 */
	public DeleteMetadataNodeChange(DocumentName resource, String nodePath, boolean undoChange,

	MetadataEditorUndoRedoOperations.DeleteMetadataNodeOperation undoRedoOperation, TreeViewer treeViewer)
	{
		super(resource, nodePath);
		mUndoChange = undoChange;
		mDeleteMetadataNodeOperation = undoRedoOperation;
		// Gets no input here. perform sets the provider root as input before any operation runs.
		mMetadataEditorUndoRedoOperations = new MetadataEditorUndoRedoOperations(null);
		mTreeViewer = treeViewer;
	}

	/**
	 * Performs the delete change of the metadata node. If an editor is open for the resource, the
	 * operation is executed on its model and the editor is notified. Otherwise the metadata has to
	 * be loaded, the {@link MetadataEditorUndoRedoOperations} only do the search in the tree and get
	 * the referenced list of parents, and the result is saved via a {@link MetadataNodeInstance}.
	 */
	@Override
	public Change perform(IProgressMonitor monitor) throws CoreException
	{
		try
		{
			IDataModelInstanceEditor editorPart = getEditor();
			DataModelNodeInstanceProvider dataModelNodeInstanceProvider =
					getInstanceProvider(editorPart);
			List<DataModelNodeInstance> datamodelInstances;
			// A null instance list tells performOperation to undo the stored delete operation
			// instead of building a new one.
			if( mUndoChange )
			{
				datamodelInstances = null;
			}
			else
			{
				String validation =
						DataModelNodeValidation.getNodeValidationFromPath(mNodePath);
				datamodelInstances =
						dataModelNodeInstanceProvider.getDatamodelInstances(validation);
			}
			// Must come before performOperation, because the operation searches the tree under
			// this root.
			mMetadataEditorUndoRedoOperations.setInput(dataModelNodeInstanceProvider.getRoot());

			// Without an open editor, the parents held by the stored operation are replaced by
			// instances from this provider's tree, looked up by the path of the first parent. The
			// parent list must not be empty here.
			if( mDeleteMetadataNodeOperation != null && editorPart == null )
			{
				// retrieve undo instance manually:
				DataModelNode node =
						((DataModelNodeInstance) mDeleteMetadataNodeOperation.getParentList().get(0))
								.getNode();
				String path = node.getPath();
				String validation =
						DataModelNodeValidation.getNodeValidationFromPath(path);
				List<DataModelNodeInstance> parents =
						dataModelNodeInstanceProvider.getDatamodelInstances(validation);
				mDeleteMetadataNodeOperation.setParentList(parents);
			}

			// False means nothing was deleted or undone. Nothing is saved then, and the NullChange
			// offers no undo.
			if( !performOperation(datamodelInstances) )
			{
				return new NullChange();
			}

			if( editorPart == null )
			{
				// The last flag is true for every file except the one named METADATAFILENAME.
				String path = getFileName();
				MetadataLoader.saveMetadata(
						(MetadataNodeInstance) dataModelNodeInstanceProvider.getRoot(),
						WorkspaceResourceUtils.getFile(path),
						!mResource.getName().equals(MetadataBuilder.METADATAFILENAME), monitor);
			}
			else
			{
				// The open editor already holds the changed model, so it is only notified, via
				// asyncExec, and nothing is saved here.
				CommonPlugin.asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						editorPart.nodeChanged(IDataModelEditor.NodeChangeType.EXTERNAL);
					}
				});
			}
		}
		catch( IOException e )
		{
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", //$NON-NLS-1$
					Messages.getString("DeleteMetadataProcessor.deletion_failed"), e)); //$NON-NLS-1$
		}
		catch( ProviderException e )
		{
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", //$NON-NLS-1$
					Messages.getString("DeleteMetadataProcessor.deletion_failed"), e)); //$NON-NLS-1$
		}
		catch( IDataModelNodeInstanceProvider.DataModelNodeInstanceProviderException e )
		{
			// no datamodel instances found
		}
		catch( ExecutionException e )
		{
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", //$NON-NLS-1$
					Messages.getString("DeleteMetadataProcessor.deletion_failed"), e)); //$NON-NLS-1$
		}
		// Also reached when the provider found no instances, so an undo change is still returned
		// then.
		return getUndoAction();
	}

	/**
	 * Performs the operation on the {@link MetadataEditorUndoRedoOperations} and creates the needed
	 * {@link MetadataEditorUndoRedoOperations.DeleteMetadataNodeOperation} by using the list of
	 * metadata node instances.
	 *
	 * @param datamodelInstances
	 *            list of node instances, if this one is null, the delete operation is undone.
	 * @return returns true, if the operation has been executed or undone by this method
	 * @throws ExecutionException
	 */
	@Override
	protected boolean performOperation(List<DataModelNodeInstance> datamodelInstances)
			throws ExecutionException
	{
		// A stored operation (undo or redo) always runs. A fresh delete runs only if at least one
		// instance is top level. Instances must be MetadataNodeInstance.
		boolean doSave = mDeleteMetadataNodeOperation != null;

		if( datamodelInstances != null )
		{
			for( DataModelNodeInstance dataModelNodeInstance : datamodelInstances )
			{
				if( ((MetadataNodeInstance) dataModelNodeInstance).isTopLevel() )
				{
					doSave = true;
					break;
				}
			}
		}
		if( doSave )
		{
			if( datamodelInstances != null )
			{
				// The new operation is built from the first instance's node and replaces any
				// stored one.
				DataModelNode node = datamodelInstances.get(0).getNode();
				mDeleteMetadataNodeOperation =
						mMetadataEditorUndoRedoOperations.new DeleteMetadataNodeOperation(node,
								mTreeViewer);
				mDeleteMetadataNodeOperation.execute(null, null);
			}
			else
			{
				// Reached only with a stored operation, because doSave started false when there
				// was none.
				mDeleteMetadataNodeOperation.undo(null, null);
			}
		}
		return doSave;
	}

	/**
	 * Creates the opposite {@link DeleteMetadataNodeChange} of this change. The undo change of a
	 * redo change also contains a direct link to the delete operation.
	 */
	@Override
	protected Change getUndoAction()
	{
		// Flips undo and redo. The undo of a delete keeps the operation so it can be undone
		// directly. The redo of an undo gets null and rebuilds its operation from mNodePath.
		return new DeleteMetadataNodeChange(mResource, mNodePath, !mUndoChange,
				!mUndoChange ? mDeleteMetadataNodeOperation : null, mTreeViewer);
	}
}
