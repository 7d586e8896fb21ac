/*
 * A refactoring change that renames one metadata node, found by its node path, inside a single
 * resource. isValid loads the instances at that path through the editor's instance provider and
 * checks the new name against the node's parent, reporting a fatal error that names the file.
 * performOperation renames each top-level instance and records the old name and the node's new
 * path. getUndoAction uses those recorded values, so it must only be called after
 * performOperation.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

public class RenameMetadataNodeChange extends BasicMetadataNodeChange
{
	private String mNewName;
	/**
	 * Null until performOperation renames a top-level instance; it becomes the new name of the
	 * undo change.
	 */
	private String mOldName;
	
	@Override
	public RefactoringStatus isValid(final IProgressMonitor pm) throws CoreException, OperationCanceledException
	{
		final RefactoringStatus result = new RefactoringStatus();
		try
		{
			final DataModelNodeInstanceProvider instanceProvider = getInstanceProvider(getEditor());
			final List<DataModelNodeInstance> datamodelInstances = instanceProvider.getDatamodelInstances(DataModelNodeValidation.getNodeValidationFromPath(mNodePath));
			// Only the first instance's parent is checked. With no instances at the path, the name
			// is not checked and the status stays OK.
			if(!datamodelInstances.isEmpty())
			{
				final String ret = DataModelEditorUndoRedoOperations.DataModelNodeNameValidator.isValid(datamodelInstances.get(0).getNode().getParentNode(), mNewName);
				if(ret != null)
				{
					result.addFatalError(String.format(Messages.getString("RenameMetadataNodeChange.msg_resource"), ret, getFileName()));
				}
			}
		}
		catch (ProviderException e)
		{
			// Provider and I/O failures are both wrapped into a CoreException with the
			// rename_failed message, so the framework reports them as errors.
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("RenameMetadataNodeChange.rename_failed"), e));
		}
		catch (IOException e)
		{
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("RenameMetadataNodeChange.rename_failed"), e));
		}
		catch (IDataModelNodeInstanceProvider.DataModelNodeInstanceProviderException e)
		{
			// ignored
		}
		// When the instance provider throws its own exception, no error is added and an empty
		// status is returned.
		return result;
	}

	public RenameMetadataNodeChange(final DocumentName name, final String nodePath, final String newName)
	{
		super(name, nodePath);
		mNewName = newName;
	}
	
	@Override
	protected boolean performOperation(final List<DataModelNodeInstance> result)
	{
		boolean doSave = false;
		for(final DataModelNodeInstance dataModelNodeInstance : result)
		{
			// Instances that are not top level are skipped. The method returns true only if at
			// least one top-level instance was renamed.
			if(((MetadataNodeInstance)dataModelNodeInstance).isTopLevel())
			{
				// Rename the sub providers of the parent instance
				mOldName = dataModelNodeInstance.getNode().getName();
				// The old name is read before the node is renamed, so sub-providers are renamed
				// from the old name. Example: renaming author to creator first renames the
				// parent's author sub-providers, then sets the node name to creator.
				dataModelNodeInstance.getParent().renameSubProviders(mOldName, mNewName);
				
				// Rename metadata node
				dataModelNodeInstance.getNode().setName(mNewName);
				// The stored path now points at the renamed node, so the undo change finds the
				// node under its new name and renames it back to mOldName.
				mNodePath = dataModelNodeInstance.getNode().getPath();
				doSave = true;
			}
		}
		return doSave;
	}

	protected Change getUndoAction()
	{
		return new RenameMetadataNodeChange(mResource, mNodePath, mOldName);
	}

}
