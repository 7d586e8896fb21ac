package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Walk state lives in fields, so one instance must not run two walks at once.
 */
public class ProjectWalker
{
	public interface ProjectReferencesProvider
	{
		Iterable<String> getReferencedProjects(final DocumentName projectName, 
				                               final Date validAt)
		throws ProviderException;
	}
	
	private final ProjectReferencesProvider mProjectReferencesProvider;
	/**
	 * Project roots whose references have been read. This stops cycles between referencing
	 * projects.
	 */
	private final Set<FolderName> mProcessedFolders = new LinkedHashSet<FolderName>();
	/**
	 * Keyed by getProjectFolder(), so a later folder of an already visited project is skipped.
	 */
	private final Set<FolderName> mVisitedFolders = new LinkedHashSet<FolderName>();

	private List<String[]> mFragmentOrder;

	public ProjectWalker(final ProjectReferencesProvider projectReferencesProvider)
	{
		mProjectReferencesProvider = projectReferencesProvider;
	}
	
	/**
	 * Walks all project fragments of the folder called folderName in its fragment
	 * search order and all referenced projects. The search algorithm never visits
	 * the same project folder twice.
	 * 
	 * @param folderName a folder in the starting project to search
	 * @param validAt a date for which the state of version of the referenced projects
	 *                should be used or null to use the most current versions. 
	 * @param visitor receives every fragment in the project in the search order.
	 */
	public void walk(FolderName folderName, Date validAt, FolderVisitor visitor)
	throws ProviderException
	{
		// Reset so the same walker can be reused for another walk.
		mProcessedFolders.clear();
		mVisitedFolders.clear();
		
		// Folders that are not project subfolders produce no visits at all.
		if (folderName.isProjectSubfolder())
		{
			mFragmentOrder = folderName.getFragmentSearchOrder();
			
			// The fragments of the start folder are visited before the folder itself.
			if (visitProjectFragment(visitor, folderName)
					&& visit(visitor, folderName))
			{
				walkReferences(folderName.getProjectFolder(), validAt, visitor);
			}
		}
	}
	
	/**
	 * Recursively visits all fragments of all referenced projects of the project projectRoot. 
	 * All direct references are visited before their own references are walked. A project
	 * folder is never processed twice, as the processed project folders are tracked.
	 * 
	 * @param projectRoot the folder of a project to search
	 * @param validAt a date for which the state of version of the referenced projects
	 *                should be used or null to use the most current versions. 
	 * @param visitor the visitor which is invoked for each found entry. The visitor aborts
	 *                the search if it returns false.
	 */
	private boolean walkReferences(FolderName projectRoot, Date validAt, FolderVisitor visitor)
	throws ProviderException
	{
		boolean continueVisiting = true;

		if (mProcessedFolders.add(projectRoot))
		{
			final DocumentName projectName = new DocumentName(projectRoot, ".project");
			
			Iterable<String> projectReferences = mProjectReferencesProvider
				.getReferencedProjects(projectName, validAt);

			if (projectReferences != null)
			{
				for(String referencedProject : projectReferences)
				{
					FolderName referencedProjectFolder;
					try
					{
						referencedProjectFolder = FolderName.fromProjectName(referencedProject);
					}
					catch (InvalidFolderNameException ex)
					{
						// Reference names that cannot be turned into a folder are skipped.
						continue;
					}
					
					// Fragments are visited only when a search order exists. The assignments keep
					// the visitor's abort result for the check below.
					if ((mFragmentOrder.size() > 0 &&
							!(continueVisiting = visitProjectFragment(visitor, referencedProjectFolder)))
					   || !(continueVisiting = visit(visitor, referencedProjectFolder)))
					{
						break;
					}
				}
				
				// All direct references are visited before any of them is recursed into. The
				// references Iterable is traversed twice here, so it must be iterable more than
				// once.
				if (continueVisiting)
				{
					for(String referencedProject : projectReferences)
					{
						FolderName referencedProjectFolder;
						try
						{
							referencedProjectFolder = FolderName.fromProjectName(referencedProject);
						}
						catch (InvalidFolderNameException ex)
						{
							continue;
						}

						if (!(continueVisiting = walkReferences(referencedProjectFolder, validAt, visitor)))
							break;
					}
				}
			}
		}
		
		return continueVisiting;
	}
	
	/**
	 * Visits the fragments of the given folder in the fragment search order.
	 * Returns false if the visitor aborted the search.
	 */
	private boolean visitProjectFragment(FolderVisitor visitor, FolderName folderName) 
	throws ProviderException 
	{
		for(String[] f : mFragmentOrder)
		{
			FolderName projectFragmentName = folderName.getProjectFragmentName(f);
			// A null fragment name means this fragment does not apply and is skipped.
			if (projectFragmentName != null && !visit(visitor, projectFragmentName))
				return false;
		}
		
		return true;
	}

	private boolean visit(FolderVisitor visitor, FolderName projectFolder) 
	throws ProviderException
	{
		if (mVisitedFolders.add(projectFolder.getProjectFolder()))
			return visitor.visit(projectFolder);
		
		// An already visited project counts as continue, so duplicates never abort the walk.
		return true;
	}
}
