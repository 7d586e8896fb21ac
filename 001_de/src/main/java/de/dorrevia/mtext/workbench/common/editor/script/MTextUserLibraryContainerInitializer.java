/*
 * Supplies a per-project user library container whose include path lists the project's referenced
 * projects that carry the JavaScript nature. Containers are cached by project in mContainers, and
 * both initialize and getContainer hand out the cached one, so each project keeps a single
 * container object.
 */
package de.dorrevia.mtext.workbench.common.editor.script;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.IJsGlobalScopeContainer;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.eclipse.wst.jsdt.core.JsGlobalScopeContainerInitializer;
import org.eclipse.wst.jsdt.core.compiler.libraries.LibraryLocation;
import org.eclipse.wst.jsdt.ui.project.JsNature;

public class MTextUserLibraryContainerInitializer extends JsGlobalScopeContainerInitializer 
{
public static final String CONTAINER_ID = "de.dorrevia.mtext.workbench.common.MTextUserScriptLibrary";

private static final String LIBRARY_DESCRIPTION = 
		Messages.getString("MTextUserLibraryDescription");

/**
 * One container per project, created on first request and never removed.
 */
private Map<IProject, IJsGlobalScopeContainer> mContainers = new HashMap<IProject, IJsGlobalScopeContainer>();

public MTextUserLibraryContainerInitializer()
{
	super();
}

@Override
public LibraryLocation getLibraryLocation() 
{
	// No library files back this container; its content comes only from project entries.
	return null;
}

@Override
public void initialize(IPath containerPath, IJavaScriptProject project) throws CoreException
{
	IJsGlobalScopeContainer container = getCachedContainer(project);
	// Binds the container for this one project only, with no progress monitor.
	JavaScriptCore.setJsGlobalScopeContainer(containerPath, new IJavaScriptProject[] { project }, 
			new IJsGlobalScopeContainer[] {	container }, null);
	
}

public IJsGlobalScopeContainer getCachedContainer(IJavaScriptProject javaProject)
{
	IProject project = javaProject.getProject();
	IJsGlobalScopeContainer container = mContainers.get(project);
	if (container == null) {
		container = new UserLibraryContainer(project);
		mContainers.put(project, container);
	}
	
	return container;
}

@Override
protected IJsGlobalScopeContainer getContainer(IPath containerPath,	IJavaScriptProject project)
{
	return getCachedContainer(project);
}

/**
 * Entries are computed on each call, so changes to project references show up without rebuilding
 * the container.
 */
private class UserLibraryContainer implements IJsGlobalScopeContainer 
{
	private IProject mProject;
	
	public UserLibraryContainer(IProject project)
	{
		super();
		mProject = project;
	}
	
	public IIncludePathEntry[] getIncludepathEntries()
	{
		try {
			// A CoreException from reading the description is logged and yields an empty include
			// path instead of failing.
			IProject[] referencedProjects = mProject.getDescription().getReferencedProjects();
			List<IIncludePathEntry> entries = new ArrayList<IIncludePathEntry>();
			
			for (int i = 0; i < referencedProjects.length; i++) {
				IProject project = referencedProjects[i];
				// Referenced projects without the JavaScript nature are left out; with three
				// references of which two have it, two project entries result.
				if (JsNature.hasNature(project)) {
					entries.add(JavaScriptCore.newProjectEntry(project.getFullPath()));
				}
			}
		
			return entries.toArray(new IIncludePathEntry[entries.size()]);
		} catch (CoreException e) {
			CommonPlugin.logError(getClass(), "Unable to resolve M/Text User Library include path.", e);
			return new IIncludePathEntry[0];
		}
	}
	
	public int getKind()
	{
		return 2;
	}
	
	public IPath getPath()
	{
		return new Path(CONTAINER_ID);
	}

	@Override
	public String getDescription() 
	{
		return LIBRARY_DESCRIPTION;
	}

	@Override
	public String[] resolvedLibraryImport(String libraryImport) 
	{
		// Imports pass through unchanged as a one-element array.
		return new String[] { libraryImport };
	}
	
}
}
