/*
 * Base for refactoring processors that start from one selected node in a metadata resource. It
 * stores the resource and selection for subclasses, treats every refactoring as applicable,
 * reports no final-condition problems and loads no participants. Subclasses build their changes
 * with the help of getDependentMetadataResources, which gathers metadata containers from projects
 * that reference a folder.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant;
import org.eclipse.ltk.core.refactoring.participants.RefactoringProcessor;
import org.eclipse.ltk.core.refactoring.participants.SharableParticipants;

/**
 * {@code BaseMetadataProcessor}
 * 
 * 
 */
public abstract class BaseMetadataProcessor extends RefactoringProcessor
{
	/**
	 * Node the refactoring starts from; ChangeMultipleChildValueProcessor requires it to be a
	 * MetadataNodeInstance.
	 */
	protected final IDataModelNodeHolder mSelected;
	/**
	 * Resource being refactored; subclasses compare candidate resources against it to skip it.
	 */
	protected final DocumentName mResource;

	public BaseMetadataProcessor(DocumentName documentName, IDataModelNodeHolder selected)
	{
		super();
		mSelected = selected;
		mResource = documentName;
	}

	@Override
	public Object[] getElements()
	{
		return null;
	}

	@Override
	public boolean isApplicable() throws CoreException
	{
		return true;
	}

	@Override
	public RefactoringStatus checkInitialConditions(IProgressMonitor pm) throws CoreException, OperationCanceledException
	{
		// nothing to check
		return null;
	}

	@Override
	public RefactoringStatus checkFinalConditions(IProgressMonitor pm, CheckConditionsContext context)
			throws CoreException, OperationCanceledException
	{
		// An empty status means no problems, so the refactoring may proceed to createChange.
		return new RefactoringStatus();
	}

	@Override
	public RefactoringParticipant[] loadParticipants(RefactoringStatus status, SharableParticipants sharedParticipants)
			throws CoreException
	{
		return null;
	}

	/**
	 * Appends to result without clearing it: for each project referencing root, lists its metadata
	 * containers into a fresh list and copies over only those whose base passes isSubfolderPath
	 * against that project. A resource reachable from two projects can be added twice.
	 */
	protected void getDependentMetadataResources(List<ResourceInfo> result, FolderName root)
			throws ProviderException
	{
		IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
		Set<FolderName> referencingProjects = resourceProvider.getReferencingProjects(root);
		for (FolderName project : referencingProjects)
		{
			List<ResourceInfo> resources = new ArrayList<ResourceInfo>();
			resourceProvider.listResources(resources, project, ResourceType.METADATA_CONTAINER);
			for (ResourceInfo resourceInfo : resources)
			{
				if(resourceInfo.getBase().isSubfolderPath(project))
					result.add(resourceInfo);
			}
		}
	}

}
