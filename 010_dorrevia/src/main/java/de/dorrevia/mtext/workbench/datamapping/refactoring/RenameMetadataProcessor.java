/*
 * Refactoring processor that renames a selected metadata node in every resource whose metadata
 * depends on it. setNewElementName and checkNewElementName normalize the typed name with the same
 * matcher call, so the string that is validated is the one later applied. createChange gathers the
 * dependent metadata resources of the processor's document folder. It adds one
 * RenameMetadataNodeChange per resource to a single CompositeChange, each with the selected node's
 * current path and the stored new name.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.util.dom.DataModelNodeNameMatcher;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorUndoRedoOperations;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant;
import org.eclipse.ltk.core.refactoring.participants.SharableParticipants;
import org.eclipse.wst.jsdt.internal.corext.refactoring.tagging.INameUpdating;

public class RenameMetadataProcessor extends BaseMetadataProcessor implements INameUpdating
{
	/**
	 * Returned by getIdentifier; it equals the fully qualified class name.
	 */
	public static final String IDENTIFIER = "de.dorrevia.mtext.workbench.datamapping.refactoring.RenameMetadataProcessor";
	/**
	 * Normalized new name, null until setNewElementName is called.
	 */
	protected String mNewElementName;
	
	public RenameMetadataProcessor(DocumentName documentName, IDataModelNodeHolder selected)
	{
		super(documentName, selected);
	}

	public String getIdentifier()
	{
		return IDENTIFIER;
	}

	public String getProcessorName()
	{
		return "Metadata node rename processor";
	}

	public Change createChange(final IProgressMonitor pm) throws CoreException, OperationCanceledException
	{
		/*
		 * Get the metadata entries which should be renamed
		 */
		final List<ResourceInfo> metadataList = new ArrayList<ResourceInfo>();
		try
		{
			// Any exception during the lookup, checked or unchecked, is wrapped as a CoreException
			// with the rename_failed message.
			getDependentMetadataResources(metadataList, mResource.getFolderName());
		}
		catch (Exception e)
		{
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("RenameMetadataProcessor.rename_failed"), e));
		}

		/*
		 * Create the composite change containing the metadata entries to rename
		 */
		final CompositeChange result = new CompositeChange(Messages.getString("RenameMetadataProcessor.metadata_rename"));
		// The path is read before any change runs, so every change looks up the node by its
		// current, pre-rename path in its own resource.
		final String path = mSelected.getNode().getPath();
		for(final ResourceInfo metadata : metadataList)
			result.add(new RenameMetadataNodeChange(metadata.getFullName(), path, mNewElementName));
		return result;
	}

	public RefactoringParticipant[] loadParticipants(final RefactoringStatus status, final SharableParticipants sharedParticipants) throws CoreException
	{
		return null;
	}

	/*
	 * @see org.eclipse.wst.jsdt.internal.corext.refactoring.tagging.INameUpdating#setNewElementName(java.lang.String)
	 */
	public void setNewElementName(String newName)
	{
		// Stored already normalized, with the same flag value that checkNewElementName uses.
		mNewElementName = DataModelNodeNameMatcher.toDataModelNodeName(newName, false);
	}

	@Override
	public String getNewElementName()
	{
		return mNewElementName;
	}

	@Override
	public String getCurrentElementName()
	{
		return mSelected.getNode().getName();
	}

	@Override
	public RefactoringStatus checkNewElementName(String newName) throws CoreException
	{
		newName = DataModelNodeNameMatcher.toDataModelNodeName(newName, false);
		// The validator returns null for an acceptable name and error text otherwise. Uniqueness
		// is judged against the selected node's parent.
		final String ret = DataModelEditorUndoRedoOperations.DataModelNodeNameValidator.isValid(mSelected.getNode().getParentNode(), newName);
		final RefactoringStatus result = new RefactoringStatus();
		if(ret != null)
		{
			result.addFatalError(ret);
		}
		return result;
	}

	@Override
	public Object getNewElement() throws CoreException
	{
		return null;
	}
}
