package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant;
import org.eclipse.ltk.core.refactoring.participants.SharableParticipants;

/**
 * DeleteMetadataProcessor is used to analyze the dependent metadata resources and creates a
 * {@link DeleteMetadataNodeChange} for each metadata resource, which deletes the selected
 * {@linkplain DataModelNode node}.
 *
 * @see DataModelNode
 */
public class DeleteMetadataProcessor extends BaseMetadataProcessor
{
	/** The field {@link #mTreeViewer} holds the current instance of the {@link TreeViewer} */
	private final TreeViewer mTreeViewer;

	/** Identifier of this processor */
	public static final String IDENTIFIER = "de.dorrevia.mtext.workbench.datamapping.refactoring.DeleteMetadataProcessor"; //$NON-NLS-1$

	/**
	 * @param documentName
	 *            Instance of {@link DocumentName} of the opened metadata resource
	 * @param selectedItem
	 *            Selected node to delete
	 */
	public DeleteMetadataProcessor(DocumentName documentName, DataModelNode selectedItem,
			TreeViewer treeViewer)
	{
		super(documentName, selectedItem);
		mTreeViewer = treeViewer;
	}

	@Override
	public String getIdentifier()
	{
		return IDENTIFIER;
	}

	/**
	 * Returns the name displayed in the refactoring preview.
	 */
	@Override
	public String getProcessorName()
	{
		return Messages.getString("DeleteMetadataProcessor.metadata_delete"); //$NON-NLS-1$
	}

	/**
	 * Creates a changeList for all dependent metadata resources.
	 */
	@Override
	public Change createChange(IProgressMonitor monitor) throws CoreException,
			OperationCanceledException
	{
		List<ResourceInfo> metadataList = new ArrayList<ResourceInfo>();
		try
		{
			// Collects the metadata resources that depend on the opened resource's folder. Any
			// failure is reported as a CoreException with the deletion-failed message.
			getDependentMetadataResources(metadataList, mResource.getFolderName());
		}
		catch( Exception e )
		{
			throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", //$NON-NLS-1$
					Messages.getString("DeleteMetadataProcessor.deletion_failed"), e)); //$NON-NLS-1$
		}
		CompositeChange result =
				new CompositeChange(Messages.getString("DeleteMetadataProcessor.metadata_delete")); //$NON-NLS-1$
		// Every dependent resource gets the same node path. Each change starts as a plain delete
		// without a stored operation, so perform looks the node up by path in that resource.
		String path = mSelected.getNode().getPath();
		for( ResourceInfo metadata : metadataList )
		{
			result.add(new DeleteMetadataNodeChange(metadata.getFullName(), path, false, null,
					mTreeViewer));
		}
		return result;
	}

	/**
	 * @see org.eclipse.ltk.core.refactoring.participants.RefactoringProcessor#loadParticipants(RefactoringStatus,
	 *      SharableParticipants)
	 */
	@Override
	public RefactoringParticipant[] loadParticipants(RefactoringStatus status,
			SharableParticipants sharedParticipants) throws CoreException
	{
		return null;
	}
}
