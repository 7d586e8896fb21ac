package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Walk over projects via possible sub-folders and project fragments.
 * 
 */
public class ProjectWalker {
	
	/** Object that returns references from the .project files. */
	private final ProjectReferencesProvider mProjectReferencesProvider;

	/** Projects that were already processed. */
	private final Set<FolderName> mProcessedFolders = new LinkedHashSet<FolderName>();

	/** Projects that were already visited. */
	private final Set<FolderName> mVisitedFolders = new LinkedHashSet<FolderName>();
	
	/** All folder names that must be checked. */
	private List<String[]> mFragmentOrder;

	/**
	 * Initialize object.
	 * @param projectReferencesProvider Provider for references from .project files
	 */
	public ProjectWalker(ProjectReferencesProvider projectReferencesProvider) {
		mProjectReferencesProvider = projectReferencesProvider;
	}

	/**
	 * Walk over all referenced projects. 
	 * @param folderName Project folder to start
	 * @param validAt Date at which the document must be valid, or null if no constraint
	 * @param visitor Visitor that gets all relevant folder names
	 * @throws ProviderException 
	 */
	public void walk(FolderName folderName, Date validAt, FolderVisitor visitor) throws ProviderException {
		// State is reset on each walk, so one instance must not walk concurrently.
		mProcessedFolders.clear();
		mVisitedFolders.clear();
    	// Anything other than a project subfolder is not walked at all.
    	if (folderName.isProjectSubfolder()) {
    		mFragmentOrder = folderName.getFragmentSearchOrder();
    		if (visitProjectFragment(visitor, folderName) && visit(visitor, folderName))
    			walkReferences(folderName.getProjectFolder(), validAt, visitor);
    	}
	}

	/**
	 * Walk over all references published by a project.
	 * @param projectRoot Root of the project
	 * @param validAt Date at which the document must be valid, or null if no constraint
	 * @param visitor Visitor that gets all relevant folder names
	 * @return True if more folders must be visited
	 * @throws ProviderException 
	 */
	private boolean walkReferences(FolderName projectRoot, Date validAt, FolderVisitor visitor) throws ProviderException {
		boolean continueVisiting = true;
		// Each project root is expanded only once, which stops reference cycles and repeated reads
		// of .project.
		if (mProcessedFolders.add(projectRoot)) {
	    	DocumentName projectName = new DocumentName(projectRoot, ".project");
	    	Iterable<String> projectReferences = mProjectReferencesProvider.getReferencedProjects(projectName, validAt);
	    	if (projectReferences != null) {
	    		// The first pass visits every direct reference, fragments first, before any
	    		// recursion. This makes the walk breadth-first per level.
	    		for(String referencedProject : projectReferences) {
	    			FolderName referencedProjectFolder;
	    			try {
	    				referencedProjectFolder = FolderName.fromProjectName(referencedProject);
	    			}
	    			catch(InvalidFolderNameException ex) {
	    				// Invalid project names are skipped without error.
	    				continue; 
	    			}
	    			if (mFragmentOrder.size() > 0 && !(continueVisiting = visitProjectFragment(visitor, referencedProjectFolder)))
	    				break;
	    			if (!(continueVisiting = visit(visitor, referencedProjectFolder)))
	    				break;
	    		}
	    		if (continueVisiting) {
		    		// The references are iterated a second time, so the provider must return an
		    		// Iterable that can be iterated again.
		    		for(String referencedProject : projectReferences) {
		    			FolderName referencedProjectFolder;
		    			try {
		    				referencedProjectFolder = FolderName.fromProjectName(referencedProject);
		    			}
		    			catch(InvalidFolderNameException ex) {
		    				continue; 
		    			}
		    			// A false result from any nested visit stops the whole walk.
		    			if (!(continueVisiting = walkReferences(referencedProjectFolder, validAt, visitor)))
		    				break;
		    		}
	    		}
	    	}
		}
		return continueVisiting;
	}

	/**
	 * Visit all possible project fragments for a project folder.
	 * @param visitor Visitor that uses folder names
	 * @param projectFolder Root folder of the project
	 */
	private boolean visitProjectFragment(FolderVisitor visitor, FolderName projectFolder) throws ProviderException {
		for(String[] f : mFragmentOrder) {
			final FolderName projectFragmentName = projectFolder.getProjectFragmentName(f);
			// Fragments that resolve to null are skipped.
			if (projectFragmentName != null && !visit(visitor, projectFragmentName))
				return false;
		}
		return true;
	}
	
	/**
	 * Visit a project folder.
	 * @param visitor Object that uses the folder name
	 * @param projectFolder Name of the project folder to visit
	 * @throws ProviderException 
	 */
	private boolean visit(FolderVisitor visitor, FolderName projectFolder) throws ProviderException {
    	// Deduplication is by getProjectFolder(), so a second name with the same project folder is
    	// not passed on. Already visited folders count as "continue".
    	if (mVisitedFolders.add(projectFolder.getProjectFolder())) 
    		return visitor.visit(projectFolder);
    	return true;
	}
	
	/**
	 * Callback to get the references from a .project file.
	 * 
	 */
	public interface ProjectReferencesProvider {
		/**
		 * Get projects referenced from a .project file.
		 * @param projectName Name of the .project file
		 * @param validAt Date at which the document must be valid, or null if no constraint
		 * @return Referenced projects, or null if none
		 * @throws ProviderException 
		 */
		Iterable<String> getReferencedProjects(DocumentName projectName, Date validAt) throws ProviderException; 
	}
}
