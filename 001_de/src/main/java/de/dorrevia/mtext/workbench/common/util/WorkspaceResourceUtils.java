package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ProjectFragmentUtils;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.internal.resources.ResourceException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Utility methods in conjunction with IResources.
 *
 */
public class WorkspaceResourceUtils {

    /**
     * Special filename prefixes to indicate file non-existence. If resource reference cannot be resolved
     * to an existing file then the prefix is added to the resulting resource path (i.e. $NE$).
     */
    public static final String NON_EXISTENT_FILENAME_PREFIX = "$NE$";  //$NON-LS-1$

    /**
     *
     * Creates a unique name within the project, i.e. like #model\subpath\filename
     *
     * @param file The model name based on the given file is computed.
     * @return The project relative model name for the given file.
     */
    public static String getModelName(IFile file) {
        return getModelReference(file, false);
    }

    /**
     * The preference "forceModelAbsolutePath" decides absolute or project-relative form;
     * getModelName always uses the relative form.
     */
    public static String getModelReference(IResource path) {
    	IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
    	boolean forceAbsolute = preferenceStore.getBoolean("forceModelAbsolutePath"); //$NON-NLS-1$
    	return getModelReference(path, forceAbsolute);
    }

    /**
     *
     * Creates a unique name within the project, i.e. like #model\subpath\filename
     *
     * @param file The model name based on the given file is computed.
     * @param forceAbsolute Specifies if the name is absolute or project relative (an absolute name starts with double \\).
     * @return The model name for the given file.
     */
    public static String getModelReference(IResource file, boolean forceAbsolute) {
        IPath path;
        if (forceAbsolute) {
        	// For a fragment project the absolute reference points at the same project-relative
        	// path inside the host. The host file handle need not exist. If the host is not
        	// accessible, getFragmentHost returns the fragment itself.
        	if (isFragmentProject(file.getProject())) {
        		// if project is an fragment project then the model reference is to use the host model path
        		IPath relPath = file.getProjectRelativePath();
        		IProject fragmentHost = getFragmentHost(file.getProject());
        		IFile f = fragmentHost.getFile(relPath);
        		path = f.getFullPath();
        	} else {
        		path = file.getFullPath();
        	}
        } else {
            path = file.getProjectRelativePath();
        }
        // Keeps only the folder part; the file name is appended separately below without its
        // extension.
        path = path.removeLastSegments(1);

        String stringPath = PathUtil.toMTextPath(path, true);
        // The separator is only added when there is a folder part, so a file at the project root
        // yields "#name" with no leading backslash.
        if (!stringPath.equals("")) { //$NON-NLS-1$
            stringPath += "\\"; //$NON-NLS-1$
        }

        String fileName = file.getName();
        String fileExtension = file.getFileExtension();
        if (fileExtension != null) {
        	// Removes only the last extension: "letter.mtx" (10 chars, extension 3) keeps 10-3-1=6
        	// chars, "letter", and "a.b.mtx" gives "a.b".
        	fileName = fileName.substring(0, fileName.length() - fileExtension.length() - 1);
        }

        // A file name already starting with "#" would otherwise produce "##name".
        if (fileName.startsWith("#")) { //$NON-NLS-1$
        	fileName = fileName.substring(1);
        }
        // now add the model char (#)!
        String modelName = "#" + stringPath + fileName;
        return modelName;
    }

    /**
     * Determines all the projects which are referenced by the given project. A project can reference itself.
     * @param project The project whose referenced projects are searched for.
     * @return The list of all the projects related to given project. The sequence of this projects correspond with
     * the order in which projects must be built.
     */
    public static List<IProject> getRelatedProjects(IProject project) {
    	return getRelatedProjects(project, null);
    }

    public static List<IProject> getRelatedProjects(IProject project, List<String> fragments) {
    	IWorkspaceRoot root = project.getWorkspace().getRoot();
    	// A fragment project is replaced by its host, and the fragment names are parsed from its
    	// name. Fragments given by the caller take precedence over the parsed ones.
    	if (isFragmentProject(project)) {
    		ArrayList<String> fragmentNames = new ArrayList<>();
    		String hostName = FolderName.removeProjectFragment(project.getName(), fragmentNames);
    		return getRelatedProjects(root.getProject(hostName), (fragments == null ? fragmentNames : fragments));
    	}
    	List<IProject> relatedProjects = new ArrayList<>();
    	if (fragments != null) {
    		addFragmentProjects(root, project, fragments, relatedProjects);
    	}
        relatedProjects.add(project);
        // The list doubles as a work queue. Entries appended during the loop are visited later,
        // which makes the result transitive in breadth-first order. The contains checks keep
        // reference cycles from looping.
        for (int i = 0; i < relatedProjects.size(); ++i) {
        	IProject nextProject = relatedProjects.get(i);
        	try {
        		for (IProject proj : nextProject.getReferencedProjects()) {
        		    if (fragments != null) {
        		    	// Fragment projects of each referenced project are added before the
        		    	// project itself, so lookups that take the first match prefer fragment
        		    	// files over host files.
        		    	addFragmentProjects(root, proj, fragments, relatedProjects);
        		    }
        			// Only accessible projects are added. The starting project is added even when
        			// it is closed.
        			if (proj.isAccessible() && !relatedProjects.contains(proj)) {
        				relatedProjects.add(proj);
        			}
        		}
        	} catch (CoreException e) {
        	    // should not happen here because exception is dependent on status and we check for open status!
        	}
        }
        return relatedProjects;
    }

    /**
     * Adds the combined fragment project first, then each single-fragment project, in the same
     * order checkFileExistence uses. Inaccessible or already listed projects are skipped.
     */
    private static void addFragmentProjects(IWorkspaceRoot root, IProject project, List<String> fragments, List<IProject> relatedProjects) {
	    String hostName = project.getName();
	    IProject fragProject = root.getProject(ProjectFragmentUtils.getProjectFragmentName(hostName, fragments));
	    if (fragProject.isAccessible()) {
	        if (!relatedProjects.contains(fragProject)) {
	            relatedProjects.add(fragProject);
	        }
	    }
	    for (String frag: fragments) {
	        fragProject = root.getProject(ProjectFragmentUtils.getProjectFragmentName(hostName, new String[] { frag }));
	        if (fragProject.isAccessible()) {
	            if (!relatedProjects.contains(fragProject)) {
	                relatedProjects.add(fragProject);
	            }
	        }
	    }
    }

    /**
     * Determines all the projects which are referencing the given project. A project can reference itself.
     * @param project The project whose referencing projects are searched for.
     * @return The list of all the projects related to given project. The sequence of this projects correspond with
     * the order in which projects must be built.
     */
    public static List<IProject> getReferencingProjects(IProject project) {
        // Same breadth-first walk over referencing projects: transitive, the given project first,
        // and only open projects added after it.
        List<IProject> referencingProjects = new ArrayList<>();
        referencingProjects.add(project);
        for (int i = 0; i < referencingProjects.size(); ++i) {
            IProject nextProject = referencingProjects.get(i);
                for (IProject proj : nextProject.getReferencingProjects()) {
                    if (proj.isOpen() && !referencingProjects.contains(proj)) {
                        referencingProjects.add(proj);
                    }
                }
        }
        return referencingProjects;
    }

    /**
     * Transitive breadth-first closure starting with the project itself. The starting project must
     * be open, or getReferencedProjects throws a CoreException; later entries are open by the
     * check below.
     */
    public static List<IProject> getReferencedProjects(IProject project) throws CoreException {
        List<IProject> result = new ArrayList<>();
        result.add(project);
        for (int i = 0; i < result.size(); i++) {
            IProject nextProject = result.get(i);
            for (IProject proj : nextProject.getReferencedProjects()) {
                if (proj.isOpen() && !result.contains(proj)) {
                    result.add(proj);
                }
            }
        }
        return result;
    }

    public static boolean containsReferencedProject(IProject project, IProject referencedProject) throws CoreException {
        List<IProject> referencedProjects = getReferencedProjects(project);
        // Also true when both arguments are the same project, since the list starts with it.
        return referencedProjects.contains(referencedProject);
    }

    public static void addReferencedFileProject(IProject rootProject, IFile referencedFile) throws CoreException {
        addReferencedFilesProjects(rootProject, Arrays.asList(new IFile[] { referencedFile }));
    }

    public static void addReferencedFilesProjects(IProject rootProject, List<IFile> referencedFiles) throws CoreException {
    	addReferencedFilesProjects(rootProject, referencedFiles, true); // convert if project is part of a fragment of a project.
    }

    private static void addReferencedFilesProjects(IProject rootProject, List<IFile> referencedFiles, boolean convertLinkToFragmentProject) throws CoreException {
    	if (rootProject == null) {
    		// A null root project makes this a no-op.
    		return; // nothing to do
    	}
        List<IProject> references = Arrays.asList(rootProject.getReferencedProjects());
        List<IProject> newReferences = null;
        for (IFile selectedFile : referencedFiles) {
            IProject selectedFileProject = selectedFile.getProject();
            if (convertLinkToFragmentProject) {
	            // Fragment projects are replaced by their host before being added as a reference.
	            if (isFragmentProject(selectedFileProject)) {
	            	// we work with fragments and we cannot reference one fragment from another!
	            	IProject fragmentHost = WorkspaceResourceUtils.getFragmentHost(selectedFileProject);
	            	selectedFileProject = fragmentHost;
	            }
            }
            // newReferences is created only when something is added, so the project description is
            // written only on an actual change. references is a fixed-size view of an array and is
            // copied before adding.
            if ((selectedFileProject != rootProject) && !references.contains(selectedFileProject)) {
                if (newReferences == null) {
                    newReferences = new ArrayList<>(references);
                }
                newReferences.add(selectedFileProject);
            }
        }
        if (newReferences != null) {
            IProjectDescription desc = rootProject.getDescription();
            desc.setReferencedProjects(newReferences.toArray(new IProject[newReferences.size()]));
            rootProject.setDescription(desc, null);
        }
    }

    /**
     * Returns a set of all referenced metadata files. The method returns the projects which contain
     * metadata files.
     * @param project The root project is used to find the referenced projects.
     * @return The set of resources (with metadata file) which are referenced by the project
     * @throws CoreException
     */
    public static Set<IProject> getMetadataProjects(IProject project) throws CoreException {
        List<IProject> referencedProjects = getReferencedProjects(project);
        Set<IProject> result = new HashSet<>(referencedProjects.size());
        for (IProject iProject : referencedProjects) {
            // Builds "/<project>/" plus the metadata file name and checks whether it exists in
            // each project of the closure.
            Path path = new Path(iProject.getFullPath().addTrailingSeparator().toString() + MetadataBuilder.METADATAFILENAME);
            if (path.isAbsolute()) { // avoid Exception in case filename is not correct!
                IFile file = getFile(path);
                if (file.exists()) {
                    result.add(iProject);
                }
            }
        }
        return result;
    }

    public static IEditorPart openFileInDefaultEditor(IFile file) {
        // Returns null for a missing file and when the editor cannot be opened; the failure is
        // only logged.
        if (!file.exists())
            return null;

        IWorkbench wb = PlatformUI.getWorkbench();
        IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
        IWorkbenchPage page = win.getActivePage();
        String fileName = file.getName();
        IContentType contentType = IDE.getContentType(file);
        IEditorDescriptor desc = wb.getEditorRegistry().getDefaultEditor(fileName, contentType);
        try {
            // Without a default editor for the name and content type, IDE.openEditor chooses one.
            if (desc == null) {
                return IDE.openEditor(page, file);
            } else {
                return page.openEditor(new FileEditorInput(file), desc.getId());
            }
        } catch (PartInitException e) {
            CommonPlugin.logError(WorkspaceResourceUtils.class, "Error opening editor for file : " + file.getFullPath(), e);
            return null;
        }
    }

    public static IFile getResourceFile(IProject base, String resourceName) {
    	return getResourceFile(base, resourceName, null);
    }

    public static IFile getResourceFile(IProject base, String resourceName, List<String> fragments) {
        List<IProject> projects = getRelatedProjects(base, fragments);

        IPath modelPath = new Path(resourceName);
        IProject filePrj= null;

        IWorkspaceRoot workspaceRoot = getWorkspaceRoot();
        // "//proj/src/a.mtx" restricts the match to project "proj" and looks up "src/a.mtx".
        if (modelPath.toString().startsWith("//")) { //$NON-NLS-1$
            // either a full model path starting with the project: //project/src/...
            filePrj = workspaceRoot.getProject(modelPath.segment(0));
            modelPath = modelPath.removeFirstSegments(1);
        }

        // "/library/com.acme/rule/macro.mtx" gives segment(1) "com.acme" as project and
        // "rule/macro.mtx" as path.
        if (modelPath.toString().startsWith("/library/")) { //$NON-NLS-1$
            // or obtained when resolving references from another model in library, for example "/library/com.acme/rule/macro.mtx"
            filePrj = workspaceRoot.getProject(modelPath.segment(1));
            modelPath = modelPath.removeFirstSegments(2);
        }

        // A named project only matches if it is itself among the related projects of base;
        // otherwise null is returned. Among several hits the first in list order wins.
        for (IProject prj : projects) {
        	IFile modelFile = prj.getFile(modelPath);
            if ((filePrj == null || filePrj.equals(prj)) && modelFile.exists()) {
            	return modelFile;
            }
        }

        return null;
    }

    public static IFile getResourceFile(IProject base, IPath path, ResourceType resourceType) throws IOException {
    	return getResourceFile(base, path, resourceType, null);
    }

    public static IFile getResourceFile(IProject base, IPath path, ResourceType resourceType, List<String> fragments) throws IOException {
        // Relative paths are resolved through the related projects and must exist, otherwise an
        // IOException names path and base. Absolute paths are used unchecked, so the returned
        // handle may not exist. base may be null only for absolute paths, since the relative
        // branch calls base.getWorkspace().
        if (!path.isAbsolute()) {
            String pathString = path.toString();
            IFile referencedFile = getResourceFile(base, pathString, fragments);
            String resourceFile = null;
            if (referencedFile != null) {
            	resourceFile = referencedFile.getFullPath().toString();
            }
            if (resourceFile == null) {
                throw new IOException(MessageFormat.format("File \"{0}\" could not be found in \"{1}\"", path, base)); //$NON-NLS-1$
            }
            // as resource files can be referenced by absolute path only, we have to convert the path to reflect the current workspace!
            path = PathUtil.fromDocumentName(resourceFile, resourceType);
        }

        IWorkspace workspace;
        if (base != null) {
        	workspace = base.getWorkspace();
        } else {
        	workspace = getWorkspaceRoot().getWorkspace();
        }
        IFile file = workspace.getRoot().getFile(path);
        return file;
    }

    /**
     * This method resolves the given reference within the context of base (in order to determine
     * relative references).
     *
     * @param base The base project for relative or library-based references
     * @param modelName The reference to resolve. Could be #.mtx (for models) or abc.mdb (for resources)
     * @param resourceType The type of the resource
     * @param checkExistence Specifies if only existing file must be checked for (resolving may take
     * some time)
     * @param canReturnNull Specifies if null can be returned when the modelName cannot be resolved to an
     * existing file (refers only to existing files).
     * @return A fully qualified absolute path or $NE$ plus path (if file with defined type
     * couldn't be found or is non-existing)
     * @see #NON_EXISTENT_FILENAME_PREFIX
     */
    public static String resolveResourceReference(IProject base, String modelName, ResourceType resourceType, boolean checkExistence, boolean canReturnNull) {
    	return resolveResourceReference(base, null, modelName, resourceType, checkExistence, canReturnNull);
    }

    public static String resolveResourceReference(IProject base, String[] fragments, String modelName, ResourceType resourceType, boolean checkExistence, boolean canReturnNull) {
        if (modelName.startsWith("mtx:")) { //$NON-NLS-1$
            // strip the mtx: prefix!
            modelName = modelName.substring(4);
        }
        boolean modelRef = modelName.startsWith("#"); //$NON-NLS-1$
        String name = modelRef ? modelName.substring(1) : modelName;
        IPath modelPath = new Path(name);
        String[] defaultExtensions = resourceType.getDefaultExtensions();

        if (modelRef) {
            if (modelPath.segmentCount() > 1) {
                String lastSegment = modelPath.lastSegment();
                modelPath = modelPath.removeLastSegments(1);
                // Moves the model char onto the last segment, so "#src/letter" becomes
                // "src/#letter". A single segment keeps it in front, as in "#letter". Later
                // lookups and the $NE$ result use this rewritten form.
                modelPath = modelPath.append("#" + lastSegment.toString()); // full qualified name with path and #name!!! if non-existing is returned! //$NON-NLS-1$
            } else {
            	modelPath = new Path("#" + modelPath.toString()); //$NON-NLS-1$
            }
        }

        // fix extension if not contained in defaultExtensions by adding the first valid extension
		String ext = "." + ((modelPath.getFileExtension() == null) ? "" : modelPath.getFileExtension()); //$NON-NLS-1$ //$NON-NLS-2$
		boolean found = false;
		for (int i = 0; i < defaultExtensions.length; i++) {
			if (defaultExtensions[i].equalsIgnoreCase(ext)) {
				found = true;
				break;
			}
		}
		if (!found && (defaultExtensions.length > 0)) {
			// The leading dot is dropped because addFileExtension adds its own. If the first
			// default extension were ".mtx", "src/#letter" becomes "src/#letter.mtx" and "a.txt"
			// becomes "a.txt.mtx". With no default extensions the path stays as it is.
			modelPath = modelPath.addFileExtension(defaultExtensions[0].substring(1));
		}

        IProject filePrj= null;
        IWorkspaceRoot workspaceRoot = getWorkspaceRoot();
        // A path beginning with "//" names its project in the first segment. removeFirstSegments
        // returns a relative path, so "//proj/src/a.mtx" leaves "src/a.mtx". The "/library/" test
        // below then cannot match as well.
        if (modelPath.toString().startsWith("//")) { //$NON-NLS-1$
            // either a full model path starting with the project: //project/src/...
            filePrj = workspaceRoot.getProject(modelPath.segment(0));
            modelPath = modelPath.removeFirstSegments(1);
            // An explicitly named project is searched without fragment variants, because fragments
            // is cleared here and in the library branch.
            fragments = null;
        }

        if (modelPath.toString().startsWith("/library/")) { //$NON-NLS-1$
            // or obtained when resolving references from another model in library, for example "/library/com.acme/rule/macro.mtx"
            filePrj = workspaceRoot.getProject(modelPath.segment(1));
            modelPath = modelPath.removeFirstSegments(2);
            fragments = null;
        }

        // Without checkExistence the result always carries the $NE$ prefix, even when the file
        // exists.
        if (checkExistence) {
        	if (filePrj == null) {
        		// Fragment projects are already part of this list, placed before their hosts, so
        		// each entry is checked on its own. The first existing match wins.
        		List<IProject> projects = getRelatedProjects(base, (fragments == null ? null : Arrays.asList(fragments)));
        		for (IProject prj : projects) {
        			IFile modelFile = checkFileExistence(prj, null, modelPath);
        			if (modelFile != null) {
        				return modelFile.getFullPath().toString();
        			}
        		}
        	} else {
        		IFile result = checkFileExistence(filePrj, fragments, modelPath);
        		if (result != null) {
        			return result.getFullPath().toString();
        		}
        	}
            // Reached only after every candidate failed. Otherwise the $NE$ name below is built
            // from the rewritten path, for example "$NE$src/#letter.mtx", with any project prefix
            // already removed.
            if (canReturnNull) {
            	return null;
            }
        }

        // File does not exist! Nevertheless compute the name...
        // get the relative path and add $NE$ to indicate non-existence in order to show this in the UI properly
        return NON_EXISTENT_FILENAME_PREFIX + modelPath.toString();
    }

	/**
	 * Lookup order is the combined fragment project, then each single-fragment project in list
	 * order, then the project itself. With fragments ["a","b"] that is the project for both, then
	 * "a", then "b", then the plain project.
	 */
	private static IFile checkFileExistence(IProject project, String[] fragments, IPath path) {
    	// if we have fragments then check them first because maybe the same file exists in base project too but the one
    	// from the fragment project is the inherited one so must be used!
		if ((fragments != null) && (fragments.length > 0)) {
			// check for each granularity if file exists
			IFile file = getProjectFragmentFile(project, fragments, path);
			if (file != null) {
				return file;
			}
			for (String frag: fragments) {
				file = getProjectFragmentFile(project, new String[] { frag }, path);
				if (file != null) {
					return file;
				}
			}
		}
		IFile file= project.getFile(path);
		if (file.exists()) {
			return file;
		}
		return null;
	}

	/**
	 * @param project
	 * @param fragments
	 * @param path
	 * @return The file if in the combined fragment project it exists otherwise <code>null</code>;
	 */
	private static IFile getProjectFragmentFile(IProject project, String[] fragments, IPath path) {
        String fragmentProjectName = ProjectFragmentUtils.getProjectFragmentName(project.getName(), fragments);
        IProject fragmentProject = project.getWorkspace().getRoot().getProject(fragmentProjectName);
        IFile file = fragmentProject.getFile(path);
        return file.exists() ? file : null;
	}

	public static List<IProject> getOpenWorkspaceProjects() {
        IProject[] projects = getWorkspaceRoot().getProjects();
        List<IProject> result = new ArrayList<>(projects.length);
        for (int i = 0; i < projects.length; i++) {
            if (projects[i].isOpen()) {
                result.add(projects[i]);
            }
        }
        return result;
    }

    /**
     * Returns <code>true</code> if the content or path of the resource has changed. Returns <code>false</code> if only
     * auxiliary views think the underlying file has changed (e.g. when markers change, the file is touched, etc).
     *
     * @param kind The kind of change as in IResourceDelta
     * @param flags The flags as in IResourceDelta
     * @return <code>true</code> if the content or path of the resource has changed. Returns <code>false</code> if only
     * auxiliary views think the underlying file has changed (e.g. when markers change, the file is touched, etc).
     */
    public static boolean isResourceContentChange(int kind, int flags) {
        if ((kind & IResourceDelta.REMOVED) != 0 || (kind & IResourceDelta.ADDED) != 0) {
            return true;
        }
        // mask of the IResourceDelta flags concerning content, type, location or encoding
        flags &= 0x34b900;
        if (flags != 0) {
            return true;
        }
        return false;
    }

    public static final String getFileName(String fullfilename) {
        String result;
        File file = new File(fullfilename);
        String name = file.getName();
        int dotIndex = name.lastIndexOf('.');
        // dotIndex > 0 keeps names starting with a dot, so ".project" stays ".project".
        // "dir/a.b.txt" gives "a.b".
        if (dotIndex > 0) {
            result = name.substring(0,dotIndex);
        } else {
            result = name;
        }
        return result;
    }

    /**
     * Fixes the extension of the given fileName. If missing the first extension is added, otherwise nothing is done.
     * @param fileName The filename to fix... The filename can contain path informations too
     * @param resourceType The type of the resource for extension check
     * @return The fixed fileName.
     */
    public static String fixFileExtension(String fileName, ResourceType resourceType) {
        String ext = "";
        // lastIndexOf may find a dot in a folder name: "my.dir/letter" yields ".dir/letter". That
        // matches no extension, so an extension is appended.
        int pos = fileName.lastIndexOf('.');
        if (pos > -1) {
            ext = fileName.substring(pos);
        }

        // first try to detect standard MTEXT files by extension.
        String[] extensions = resourceType.getDefaultExtensions();

        if (ext.length() > 0) {
            for (int i = 0 ; i < extensions.length; i++) {
                if (ext.equalsIgnoreCase(extensions[i])) {
                    // correct extension so nothing to do!
                    return fileName;
                }
            }
        }

        // as the extension is missing add the first default extension
        if (extensions.length > 0) {
            // Appended with its leading dot: "letter" becomes "letter.mtx" if ".mtx" is first. A
            // different extension is kept, so "a.txt" becomes "a.txt.mtx".
            fileName += extensions[0];
        }
        return fileName;
    }

    /**
     * Find a file in the workspace specified by a workspace-absolute path.
     *
     * @param filename The name of the file to find. Must be an absolute workspace style filename or a workspace style
     * relative filename. If it is relative to the target project it should include the project name. If the filename
     * is absolute and denotes an existing file it behaves like {@link #getFile(IPath)}.
     *
     * @return The file. Can be <code>null</code> if invalid characters were used in the filename.
     */
    public static IFile getFile(String filename) {
        IWorkspaceRoot wsRoot = getWorkspaceRoot();
        return getFile(wsRoot, filename);
    }

	/**
	 * Returns the workbench file for the given path.
	 *
	 * @param path The filename which must be a workspace style (workspace-absolute) filename.
	 * @return The file or <code>null</code> if the path is invalid.
	 */
    public static IFile getFile(IPath path) {
        IWorkspaceRoot wsRoot = getWorkspaceRoot();
        return getFile(wsRoot, path);
    }

	/**
	 * Returns the default workspace.
	 * @return The workspace.
	 */
    public static IWorkspace getWorkspace() {
    	IWorkspace workspace = ResourcesPlugin.getWorkspace();
    	return workspace;
	}

    /**
     * Returns the default workspace root.
     * @return The root.
     */
	public static IWorkspaceRoot getWorkspaceRoot() {
	    IWorkspaceRoot wsRoot = getWorkspace().getRoot();
		return wsRoot;
	}

    /**
     * Find a file in the workspace specified by a workspace-absolute path in the given root.
     *
     * @param root The root for the path specification.
     * @param path The path must be a workspace style filename starting with the project (first name segment).
     * @return The specified file or <code>null</code> if the path is invalid.
     */
	public static IFile getFile(IContainer root, IPath path) {
	    // An IllegalArgumentException from getFile, thrown for a path that is not valid for this
	    // container, turns into null instead of propagating.
	    IFile file;
        try {
            file = root.getFile(path);
        } catch (IllegalArgumentException e) {
            // ignore invalid path
            file = null;
        }
        return file;
	}

    /**
     * Find a file in the workspace specified by a {@link PathUtil#toWorkspacePath(String) workspace style} path.
     *
     * @param filename The name of the file to find. Must be an absolute workspace style filename or a workspace style
     * relative filename. If it is relative to the target project it should include the project name. If the filename
     * is absolute and denotes an existing file it behaves like {@link #getFile(IPath)}.
     *
     * @return The file. Can be <code>null</code> if invalid characters were used in the filename.
     */
	public static IFile getFile(IContainer root, String filename) {
	    // ensure we use the same path view for file determination as for namespace concat.
		// this can differ when subproject contains path elements!
	    String workspacePath = PathUtil.toWorkspacePath(filename);
	    // fromOSString also accepts the platform separator, so on Windows backslashes split
	    // segments too.
	    IPath path = Path.fromOSString(workspacePath);
		return getFile(root, path);
	}

	/**
	 * Adds a project to a project's list of referenced projects. No changes are made if the referenced project is the same as the project to be updated.
	 *
	 * @param project The referencing project.
	 * @param referencedProject The project to be added to list of referenced projects.
	 * @return <code>true</code> if the project description has been updated successful.
	 */
	public static boolean addProjectToReferences(IProject project, IProject referencedProject) {
	    boolean ok = false;
	    if (project != null && referencedProject != null && !project.equals(referencedProject)) {
	        try {
	            IProjectDescription description = project.getDescription();
	            // The list is copied because Arrays.asList is fixed-size. False is returned for
	            // null arguments, the same project, an existing reference, or a failed description
	            // update.
	            List<IProject> references = new ArrayList<>(Arrays.asList(description.getReferencedProjects()));
	            if (references.contains(referencedProject)) {
	                // nothing to do!
                } else {
    	            references.add(referencedProject);
    	            description.setReferencedProjects(references.toArray(new IProject[references.size()]));
    	            project.setDescription(description, null);
    	            ok = true;
                }
            } catch (CoreException e) {
                // description could not be updated
            }
	    }
	    return ok;
	}

	/**
	 * Removes a project from a project's list of referenced projects. No changes are made if the referenced project is not inside the list.
	 *
	 * @param project The referencing project.
	 * @param referencedProject The project to be removed from list of referenced projects.
	 * @return <code>true</code> if the project description has been updated successful.
	 */
	public static boolean removeProjectFromReferences(IProject project, IProject referencedProject) {
	    boolean ok = false;
	    if (project != null && referencedProject != null) {
	        try {
	            IProjectDescription description = project.getDescription();
	            List<IProject> references = new ArrayList<>(Arrays.asList(description.getReferencedProjects()));
	            // Removes only the first occurrence. False if it was not referenced or the update
	            // failed.
	            if (!references.remove(referencedProject)) {
	                // nothing to do!
	            } else {
	                description.setReferencedProjects(references.toArray(new IProject[references.size()]));
	                project.setDescription(description, null);
	                ok = true;
	            }
            } catch (CoreException e) {
                // description could not be updated
            }
	    }
	    return ok;
    }

	/**
	 * Replaces a given project name with another one from a project's list of referenced projects. No changes are made if the project is null, both names are empty or the current project is not referenced.
	 *
	 * @param project The referencing project.
	 * @param currentProjectName Current name of the project to be replaced.
	 * @param replaceProjectName New name of the project to be set.
	 * @return <code>true</code> if the project description has been updated successful.
	 */
	public static boolean replaceProjectFromReferences(IProject project, String currentProjectName, String replaceProjectName) {
		boolean ok = false;
		if (project != null && (!StringUtilities.isEmpty(currentProjectName) || !StringUtilities.isEmpty(replaceProjectName))) {
			IProject replaceProject = null;
			if (replaceProjectName != null) {
				replaceProject = getWorkspaceRoot().getProject(replaceProjectName);
			}
			try {
				IProjectDescription description = project.getDescription();
				List<IProject> references = new ArrayList<>(Arrays.asList(description.getReferencedProjects()));
				boolean changed = false;
				// Only the first reference with a matching name is replaced. A null
				// currentProjectName matches nothing.
				for (int i = 0, sizei = references.size(); i < sizei; i++) {
					IProject iProject = references.get(i);
					String name = iProject.getName();
					if (replaceProject != null && name.equals(currentProjectName))  {
						references.set(i, replaceProject);
						changed = true;
						break;
					}
				}
				if (changed) {
					description.setReferencedProjects(references.toArray(new IProject[references.size()]));
					project.setDescription(description, null);
					ok = true;
				} else {
					// nothing to do!
				}
			} catch (CoreException e) {
				// description could not be updated
			}
		}
		return ok;
	}


	/**
     * Determines if the project contains a member matching the given name.
     *
     * @param fileName The file name to check for existence.
     * @param project The project that is checked for the existence of the given filename.
     * @return <code>true</code> if the project contains a file with the given name.
     */
    public static boolean isValidResourcePath(String fileName, IProject project) {
        // A null or empty name counts as invalid rather than throwing.
        if (fileName == null || fileName.equals("")) { //$NON-NLS-1$
            // invalid filename!
            return false;
        }

        // convert the physical name to workspace path
        fileName = PathUtil.toWorkspacePath(fileName);

        IWorkspaceRoot root = getWorkspaceRoot();

        // first check by workspace absolute path
        IResource member = root.findMember(fileName);
        // otherwise check with project specific relative path
        if (member == null && project != null) {
            member = project.findMember(fileName);
        }

        if (member instanceof IFile) {
            IFile file = (IFile) member;
            return file.exists();
        } else {
            return false;
        }
    }

    /**
	 * Finds the project with the specified project name in the workspace.
	 *
     * @param projectName Identifies the project.
	 * @return The project with the given name, or <code>null</code> if no such project exists.
     */
	public static final IProject findProject(String projectName) {
		IWorkspaceRoot workspaceRoot = getWorkspaceRoot();
		IResource member = workspaceRoot.findMember(projectName);
		if (member instanceof IProject) {
			return (IProject) member;
		}
		return null;
	}

	/**
     * Returns all files which are direct members of the given container.
     *
     * @param container The container to search the members.
     * @return The set of all members of the container. The set can be empty but not null.
     * @see #getFilesDeep(IContainer, Set)
     * @throws NullPointerException In case one of the given parameters is <code>null</code>
     */
    public static final Set<IFile> getFiles(IContainer container) throws CoreException {
        // members() without flags excludes hidden and team-private resources. A missing container
        // or closed project throws a CoreException.
        IResource[] members = container.members();
        Set<IFile> result = new HashSet<>(members.length);
        for (int i = 0, sizei = members.length; i < sizei; i++) {
            IResource res = members[i];
            if (res instanceof IFile) {
                result.add((IFile)res);
            }
        }
        return result;
    }

    /**
     * Returns all files which are members of the given container.
     *
     * @param container The container to search the members.
     * @param includeHidden Specifies if hidden files are included.
     * @param includeTeamPrivate Specifies if team private files are included.
     * @return The set of all members of the container. The set can be empty but not null.
     * @see #getFilesDeep(IContainer, Set)
     * @throws NullPointerException In case one of the given parameters is <code>null</code>
     */
    public static final Set<IFile> getFiles(IContainer container, boolean includeHidden, boolean includeTeamPrivate) throws CoreException {
        int flags = 0;
        if (includeHidden) {
            flags |= IContainer.INCLUDE_HIDDEN;
        }
        if (includeTeamPrivate) {
            flags |= IContainer.INCLUDE_TEAM_PRIVATE_MEMBERS;
        }
        IResource[] members = container.members(flags);
        Set<IFile> result = new HashSet<>(members.length);
        for (int i = 0, sizei = members.length; i < sizei; i++) {
            IResource res = members[i];
            if (res instanceof IFile) {
                result.add((IFile)res);
            }
        }
        return result;
    }

    /**
     * Files are added into the caller's set, which must not be null. Subfolders are walked
     * recursively with the same default member filter as getFiles.
     */
    public static final void getFilesDeep(IContainer container, Set<IFile> result) throws CoreException {
        IResource[] members = container.members();
        for (int i = 0, sizei = members.length; i < sizei; i++) {
            IResource res = members[i];
            if (res instanceof IFile) {
                result.add((IFile)res);
            } else if (res instanceof IContainer) {
                getFilesDeep((IContainer)res, result);
            }
        }
    }

    public static InputStream getContent(IFile file) throws IOException {
        try {
            // getContents fails on a resource that is out of sync with the file system, so the
            // file is refreshed first. The caller owns the returned stream and must close it.
            boolean synced = file.isSynchronized(IResource.DEPTH_ONE);
            if (!synced) {
                file.refreshLocal(IResource.DEPTH_ZERO, null);
            }

            InputStream contents = file.getContents();
            return contents;
        } catch (CoreException e) {
            // Failures, including a missing file, surface as IOException with the CoreException as
            // cause.
            throw new IOException(e);
        }
    }

    /**
     * Decided only by the project name; null is not a fragment.
     */
    public static boolean isFragmentProject(IProject project) {
        if (project == null) {
            return false;
        }
        String name = project.getName();
        return FolderName.isProjectFragment(name);
    }

    public static IProject getFragmentHost(IProject project) {
    	if (!isFragmentProject(project)) {
    		return project;
    	}
    	String hostName = FolderName.removeProjectFragment(project.getName(), null);
    	IProject result = project.getWorkspace().getRoot().getProject(hostName);
    	// If the host is not accessible the fragment itself is returned, so the result can equal
    	// the argument.
    	return result.isAccessible() ? result : project;
    }

    /**
     * A null result creates a new list. Projects are appended to the caller's list without
     * duplicate checks.
     */
    public static List<IProject> getSubfragments(IProject project, List<IProject> result) {
    	if (result == null) {
    		result = new ArrayList<IProject>();
    	}
    	if (!isFragmentProject(project)) {
    		return result;
    	}
    	List<String> fragments = new ArrayList<>();
    	String hostName = FolderName.removeProjectFragment(project.getName(), fragments);
    	// Only the accessible single-fragment projects are reported.
    	if (fragments.size() > 1) {
    		// only if we have more than one fragment we have sub-fragments to report!
        	for (String frag : fragments) {
        		IProject next = project.getWorkspace().getRoot().getProject(ProjectFragmentUtils.getProjectFragmentName(hostName, new String[] { frag }));
        		if (next.isAccessible()) {
        			result.add(next);
        		}
        	}
    	}
    	return result;
    }

    public static List<IProject> getFragmentProjects(IProject parentProject) {
    	List<IProject> frags = new ArrayList<>();
    	// A fragment project has no fragments of its own, so the result is empty.
    	if (isFragmentProject(parentProject)) {
    		return frags;
    	}
    	for (IProject project: getWorkspaceRoot().getProjects()) {
    		if (isFragmentProject(project)) {
    			String name = project.getName();
    			String parentName = parentProject.getName();
    			// The parent name must be followed directly by LEFT_FRAGMENT_BRACKET, so a project
    			// whose name merely extends the parent name is not counted.
    			if (name.startsWith(parentName) && (name.length() > parentName.length()) && (name.charAt(parentName.length()) == FolderName.LEFT_FRAGMENT_BRACKET)) {
    				frags.add(project);
    			}
    		}
    	}
    	return frags;
    }
    /**
     * Returns a persistent property of the given workspace, or <code>null</code> if the value couldn't be found.
     *
     * @param pluginId The plug-in id to identify the property.
     * @param propertyName The name of the property to read.
     * @return The value for the property or <code>null</code>.
     */
    public static String getPersistentValue(String pluginId, String propertyName) {
        QualifiedName qualifiedName = new QualifiedName(pluginId, propertyName);
        try {
            // Stored on the workspace root, not on a project. A CoreException is reported as null,
            // like a missing value.
            String value = getWorkspaceRoot().getPersistentProperty(qualifiedName);
            return value;
        } catch (CoreException e) {
            return null;
        }
    }

    /**
     * Returns a persistent property of type boolean of the given workspace, or <code>null</code> if the value couldn't be found.
     *
     * @param pluginId The plug-in id to identify the property.
     * @param propertyName The name of the property to read.
     * @return The value for the property or <code>null</code>.
     */
    public static Boolean getPersistentValueBoolean(String pluginId, String propertyName) {
        String value = getPersistentValue(pluginId, propertyName);
        if (value == null) {
            return null;
        }
        // Any value other than "true", ignoring case, yields false.
        return Boolean.valueOf(value);
    }

    /**
     * Sets a persistent property of the given workspace.
     *
     * @param pluginId The plug-in id to identify the property.
     * @param propertyName The name of the property to store.
     * @param propertyValue The value to store.
     */
    public static void setPersistentValue(String pluginId, String propertyName, String propertyValue) throws CoreException {
        QualifiedName qualifiedName = new QualifiedName(pluginId, propertyName);
        try {
            // A null value removes the property. Failures are logged and then rethrown.
            getWorkspaceRoot().setPersistentProperty(qualifiedName, propertyValue);
        } catch (CoreException e) {
            CommonPlugin.logError(WorkspaceResourceUtils.class, "Unable to store prersistent property " + qualifiedName.toString(), e);
            throw e;
        }
    }

    /**
     * Sets a persistent property of type boolean of the given workspace.
     *
     * @param pluginId The plug-in id to identify the property.
     * @param propertyName The name of the property to store.
     * @param booleanValue The value to store. If <code>null</code> the property is removed.
     */
    public static void setPersistentValueBoolean(String pluginId, String propertyName, Boolean booleanValue) throws CoreException {
        String propertyValue = booleanValue != null ? booleanValue.toString() : null;
        setPersistentValue(pluginId, propertyName, propertyValue);
    }

    /**
     * Creates a new file resource as described by this file handle. If the workspace doesn't know about a folder, the folder will created recursively.
     * @see IFile#create(InputStream, boolean, IProgressMonitor)
     */
    public static void createFile(IFile file, InputStream source, int updateFlags, IProgressMonitor monitor) throws CoreException {
    	// repair missing subfolders on creation (if deleted outside of eclipse...)
        IContainer parent = file.getParent();
        // File creation fails when a parent folder is missing, so the folders are created first. A
        // project parent is not created.
        if ((parent instanceof IFolder)) {
        	createFolderRecursively((IFolder) parent, monitor);
        }
        try {
        	// On a case-variant conflict the variant is force-deleted and creation is retried
        	// once. A second failure propagates. Other exceptions propagate unchanged.
        	file.create(source, updateFlags, monitor);
        } catch (ResourceException e) {
            IStatus status = e.getStatus();
            if (status.getCode() == IResourceStatus.CASE_VARIANT_EXISTS && (status instanceof IResourceStatus)) {
                // inconsistent pseudo file created by eclipse which was not deleted correctly.
                IPath variantPath = ((IResourceStatus)e.getStatus()).getPath();
                // delete the file that is left!
                ResourcesPlugin.getWorkspace().getRoot().getFile(variantPath).delete(true, null);
                // now retry!
                file.create(source, updateFlags, monitor);
            } else {
            	throw e;
            }
        }
    }

    /**
     * Creates resource tree.
     * This might include creation of parent folder, creation is retried once after removing a case variant!
     * @see IFolder#create(int, boolean, IProgressMonitor)
     */
    public static void createFolderRecursively(IFolder folder, IProgressMonitor monitor) throws CoreException {
    	// Stops recursion at existing folders; the walk upwards ends at the project, which must
    	// already exist.
    	if (folder.exists()) {
    		return;
    	}
        IContainer container = folder.getParent();
        if ((container instanceof IFolder)) {
        	// make sure parent folders exist recursive first...
        	createFolderRecursively((IFolder) container, monitor);
        }
        try {
	        // Same single retry after deleting a case variant as in createFile.
	        folder.create(IResource.FORCE, /*local*/ true, monitor);
        } catch (ResourceException e) {
            IStatus status = e.getStatus();
            if (status.getCode() == IResourceStatus.CASE_VARIANT_EXISTS && (status instanceof IResourceStatus)) {
                // inconsistent pseudo folder created by eclipse which was not deleted correctly.
                IPath variantPath = ((IResourceStatus)e.getStatus()).getPath();
                // delete the folder that is left!
                ResourcesPlugin.getWorkspace().getRoot().getFolder(variantPath).delete(true, null);
                // now retry!
                folder.create(IResource.FORCE, true, monitor);
            } else {
            	throw e;
            }
        }
    }

	public static String svnUrlToString(String svnUrl) {
		// Decodes only these four escapes: "my%20dir%23a" becomes "my dir#a". Other escapes stay
		// encoded.
		return svnUrl.replace("%20", " ").replace("%5B", "[").replace("%5D", "]").replace("%23", "#");
	}

	/**
	 * Finds the workspace files associated with the given file system path.
	 *
	 * @param filename a valid file name
	 * @return an array of workspace files that are mapped to the path
	 * or empty array if none
	 */
	public static IFile[] findFiles(String filename) {
		java.io.File file = new java.io.File(filename);
		URI location = file.toURI();
		// Linked resources can map one location to several files. An unmapped location gives an
		// empty array.
		IFile[] files = getWorkspaceRoot().findFilesForLocationURI(location);
		return files;
	}

	/**
	 * Test if the given root project is among the projects referencing the project of the given file.
	 *
	 * @param rootProject The project to look for the referenced files.
	 * @param file Determines which file is searched for.
	 * @return True if the root project references the project of the file otherwise false.
	 */
	public static boolean isReferencedProject(IResource rootProject, IFile file) {
		if (file != null) {
		    // The list includes the file's own project, so a file inside rootProject counts as
		    // referenced. Projects are compared by full path; a null file gives false.
		    List<IProject> refProjects = WorkspaceResourceUtils.getReferencingProjects(file.getProject());
		    for (IProject iProject : refProjects) {
		        if (iProject.getFullPath().equals(rootProject.getFullPath())) {
		            return true;
		        }
		    }
		}
		return false;
	}

	/**
	 * Returns the present location of the file. The path is an absolute file system path.
	 * This method allows obtaining the absolute path of a (particular) file/folder without knowing
	 * the current workspace.
	 *
	 * @param resource The referenced file or folder.
	 * @return The absolute path pointing to the file/folder.
	 */
	public static File getOSFile(IResource resource) {
		// The resource must have a local file-system location; getLocation returns null otherwise.
		return resource.getLocation().toFile();
	}

}
