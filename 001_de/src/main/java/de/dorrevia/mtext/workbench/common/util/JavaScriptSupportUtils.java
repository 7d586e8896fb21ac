/*
 * Keeps Eclipse JavaScript (JSDT) projects set up for MText. It adds the JavaScript nature when it
 * is missing and rewrites the raw include path so that it holds the project's own source entry and
 * three built-in containers. It then sets a common super type and copies the referenced projects
 * into the dynamic references. updateProject schedules a background job that runs
 * updateProjectInternal, which calls updateMTextProject first and then updateJavaScriptProject.
 * Shared state is a set of projects already written once, which forces a rewrite on the first
 * pass, and a save counter plus a flag that isUpdateLocked exposes while an include path is being
 * saved.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.wst.jsdt.core.IIncludePathEntry;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.eclipse.wst.jsdt.core.JavaScriptModelException;
import org.eclipse.wst.jsdt.core.LibrarySuperType;
import org.eclipse.wst.jsdt.internal.core.JavaModelManager;
import org.eclipse.wst.jsdt.internal.core.JavaProject;
import org.eclipse.wst.jsdt.ui.project.JsNature;

public class JavaScriptSupportUtils
{
    /**
     * Lazily created single instance; see getInstance.
     */
    private static JavaScriptSupportUtils INSTANCE = null;

    /**
     * Set when a save starts and cleared only when the last overlapping save ends, or from outside
     * through setUpdateLocked.
     */
    private volatile boolean mUpdateLocked = false;

    /**
     * Number of include-path saves in progress in updateJavaScriptProject; isUpdateLocked stays
     * true while this is above zero, even if the flag was reset from outside.
     */
    private final AtomicInteger mActiveSaves = new AtomicInteger();

    /**
     * Projects whose include path has been saved at least once by this instance; a project not in
     * the set gets a forced update. The set is synchronized because updates run from background
     * jobs.
     */
    private Set<IProject> mUpdatedProjects = Collections.synchronizedSet(new HashSet<IProject>());

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static JavaScriptSupportUtils getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new JavaScriptSupportUtils();
        }

        return INSTANCE;
    }

    /**
     * Adds the JavaScript nature only to projects that lack it, by running JsNature.configure on
     * the SWT display thread; failures are logged, not thrown.
     */
    public void updateMTextProject(IProject project)
    {
        if (!JsNature.hasNature(project))
        {
            final Runnable runnable = new Runnable()
            {
                public void run()
                {
                    JsNature nature = new JsNature(project, null);
                    try
                    {
                        nature.configure();
                    }
                    catch (CoreException e)
                    {
                        CommonPlugin.logError(JavaScriptSupportUtils.class, "Adding JavaScript nature failed.",
                                              e);
                    }
                }
            };

            Display display = Display.getDefault();

            // While the workspace tree is locked, the configure step is queued with asyncExec
            // instead of being waited for; otherwise syncExec blocks the caller until the nature
            // is added.
            if (ResourcesPlugin.getWorkspace().isTreeLocked())
            {
                display.asyncExec(runnable);
            }
            else
            {
                display.syncExec(runnable);
            }

        }
    }

    /**
     * Brings the raw include path in line with getUpdatedClassPath and saves it when it changed or
     * when the project is seen for the first time. Returns without action if the raw include path
     * can't be read or is null.
     */
    public void updateJavaScriptProject(JavaProject javaProject) throws CoreException
    {
        IIncludePathEntry[] classpath;

        try
        {
            classpath = javaProject.getRawIncludepath();
        }
        catch (JavaScriptModelException e)
        {
            return;
        }

        // nur fortfahren, wenn rawClassPath != null ist
        if (classpath != null)
        {
            IProject project = javaProject.getProject();

            // Synchronize on the name of the project
            synchronized (project.getName().intern())
            {
                // Special handling of projects for the first time that they are updated
                boolean forceUpdate = !mUpdatedProjects.contains(project);

                // A null result means nothing needs saving, which can only happen when forceUpdate
                // is false.
                IIncludePathEntry[] newClassPath = getUpdatedClassPath(javaProject,
                                                                       classpath, forceUpdate);

                if (newClassPath != null)
                {
                    // The counter goes up before the flag is set, so isUpdateLocked is already
                    // true when saving begins; the finally block undoes both.
                    mActiveSaves.incrementAndGet();
                    mUpdateLocked = true;

                    try
                    {
                        if (forceUpdate)
                        {
                            // The project is recorded before the save, so a save that throws still
                            // counts it as updated, and later calls compare instead of forcing.
                            mUpdatedProjects.add(project);
                        }

                        // Remove javascript model from container
                        JavaModelManager.getJavaModelManager().containers.remove(javaProject);

                        // Clearing the cached resolved include path makes the next resolution use
                        // the new raw entries.
                        JavaModelManager.PerProjectInfo perProjectInfo = javaProject
                                .getPerProjectInfo();

                        perProjectInfo.resolvedClasspath = null;
                        perProjectInfo.resetResolvedClasspath();

                        // Writes the new raw entries and keeps the current output location.
                        javaProject.saveClasspath(newClassPath, javaProject.getOutputLocation());

                        updateCommonSuperType(javaProject);
                    }
                    finally
                    {
                        // Only the last save to finish clears the flag: with two overlapping
                        // saves, the first to end leaves the counter at 1 and the flag still set.
                        if (mActiveSaves.decrementAndGet() == 0)
                        {
                            mUpdateLocked = false;
                        }
                    }
                }
            }

            // Runs outside the project lock on every call that read an include path, whether or
            // not a save happened.
            updateDynamicReferences(project);
        }
    }

    /**
     * Sets the common super type to DataNode from the built-in MText script library container;
     * this runs after each saved include path.
     */
    private void updateCommonSuperType(JavaProject javaProject)
    {
        LibrarySuperType newSuperType = new LibrarySuperType(new Path(
                "de.dorrevia.mtext.workbench.common.MTextBuiltInScriptLibrary"), javaProject,
                "DataNode");

        javaProject.setCommonSuperType(newSuperType);
    }

    /**
     * Copies the description's static referenced projects into its dynamic references and writes
     * the description back without a progress monitor.
     */
    public void updateDynamicReferences(IProject project) throws CoreException
    {
        // update dynamic references
        IProjectDescription description = project.getDescription();
        IProject[] referencedProjects = description.getReferencedProjects();

        description.setDynamicReferences(referencedProjects);
        project.setDescription(description, null);
    }

    /**
     * Returns the updated raw class path for the specified project.
     * 
     * @param javaProject the project whose class path has to be updated
     * @param classpath the raw class path of the project
     * @param forceUpdate <code>true</code> if the class path shall be updated in any case,
     *            <code>false</code> otherwise
     * @return the updated raw class path of the project or <code>null</code> if there are no changes
     * @throws CoreException
     */
    private IIncludePathEntry[] getUpdatedClassPath(JavaProject javaProject, IIncludePathEntry[] classpath,
            boolean forceUpdate) throws CoreException
    {
        // Check whether source path of project is present in the raw class path

        IPath projectPath = javaProject.getProject().getFullPath();
        // This is the form the project's root folder should take as an entry; existing entries
        // match it when content kind, entry kind and path are all equal.
        IIncludePathEntry newSourceEntry = JavaScriptCore.newSourceEntry(projectPath);
        int newSourceEntryContentKind = newSourceEntry.getContentKind();
        int newSourceEntryEntryKind = newSourceEntry.getEntryKind();
        IPath newSourcePath = newSourceEntry.getPath();

        // Build list of built in class paths to be added to raw class path
        List<Path> containerPathSet = new ArrayList<Path>();
        // These are the containers each MText project needs. The loop removes the ones already
        // present, so only missing ones are appended.
        containerPathSet.add(new Path("org.eclipse.wst.jsdt.launching.JRE_CONTAINER"));
        containerPathSet.add(new Path("de.dorrevia.mtext.workbench.common.MTextBuiltInScriptLibrary"));
        containerPathSet.add(new Path("de.dorrevia.mtext.workbench.common.MTextUserScriptLibrary"));

        List<IIncludePathEntry> list = new ArrayList<IIncludePathEntry>();
        IIncludePathEntry sourceEntry = null;

        // iterate raw class path
        for (IIncludePathEntry classpathEntry : classpath)
        {
            int classpathEntryContentKind = classpathEntry.getContentKind();
            int classpathEntryEntryKind = classpathEntry.getEntryKind();
            IPath classpathEntryPath = classpathEntry.getPath();

            // Any existing entry equal to the root source entry counts as present. Every original
            // entry is still copied into the list unchanged and in its original order.
            if ((newSourceEntryContentKind == classpathEntryContentKind)
                    && (newSourceEntryEntryKind == classpathEntryEntryKind)
                    && newSourcePath.equals(classpathEntryPath))
            {
                sourceEntry = classpathEntry;
            }
            list.add(classpathEntry);

            // check whether built in class path is already present
            if ((classpathEntryEntryKind == IIncludePathEntry.CPE_CONTAINER)
                    && containerPathSet.contains(classpathEntryPath))
            {
                // Example: if the raw path already holds the JRE container, only the built-in and
                // user library containers remain here and are appended.
                containerPathSet.remove(classpathEntryPath);
            }
        }

        // check whether source path of project was defined as include path entry
        if (sourceEntry == null)
        {
            // A missing root source entry is inserted at the front, before all existing entries.
            sourceEntry = newSourceEntry;
            // insert at first position
            list.add(0, newSourceEntry);
        }

        // Add built in class paths to raw class path
        Iterator<Path> iter = containerPathSet.iterator();
        // Missing containers are appended at the end in the order JRE, built-in library, user
        // library.
        while (iter.hasNext())
        {
            list.add(JavaScriptCore.newContainerEntry(iter.next()));
        }

        IIncludePathEntry[] result = list.toArray(new IIncludePathEntry[list.size()]);

        // Without forcing, the save is skipped when the new raw entries resolve to the same
        // entries as the current resolved path. A forced update returns the array in every case.
        if (!forceUpdate && resolvedClassPathEquals(javaProject, classpath, result))
        {
            // No changes of the resolved class path
            return null;
        }

        return result;
    }

    /**
     * Compares the project's current resolved include path with what the new raw entries resolve
     * to; a resolution failure counts as different, so the caller saves.
     */
    private boolean resolvedClassPathEquals(JavaProject project, IIncludePathEntry[] oldEntries,
                                            IIncludePathEntry[] newEntries)
    {
        try
        {
            return Arrays.equals(project.getResolvedClasspath(),
                                 project.resolveClasspath(newEntries));
        }
        catch (JavaScriptModelException e)
        {
            return false;
        }
    }

    /**
     * True while a save is counted or while the flag is set.
     */
    public boolean isUpdateLocked()
    {
        return mUpdateLocked || mActiveSaves.get() > 0;
    }

    /**
     * Clearing the flag here does not end the lock while a save is still counted.
     */
    public void setUpdateLocked(boolean updateLocked)
    {
        mUpdateLocked = updateLocked;
    }

    /**
     * Updates the project of the specified editor input.
     */
    public void updateProject(IEditorInput input)
    {
        // Inputs that are not workspace files are ignored.
        if (input instanceof IFileEditorInput)
        {
            final IProject project = ((IFileEditorInput) input).getFile().getProject();
            updateProject(project);
        }
    }

    /**
     * Updates the specified project in a background job.
     */
    public void updateProject(final IProject project)
    {
        // The job runs on a worker thread and always reports OK; CoreExceptions inside are logged.
        Job job = new Job("Update project")
        {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                updateProjectInternal(project);
                return Status.OK_STATUS;
            }
        };

        job.schedule();
    }

    private void updateProjectInternal(final IProject project)
    {
        // A null project does nothing.
        if (project != null)
        {
            updateMTextProject(project);

            // updateJavaScriptProject needs the internal JavaProject type for its per-project info
            // and save calls, hence the cast.
            IJavaScriptProject javaProject = JavaModelManager.getJavaModelManager().getJavaModel()
                    .getJavaProject(project);

            try
            {
                updateJavaScriptProject((JavaProject) javaProject);
            }
            catch (CoreException e)
            {
                // Only CoreExceptions are caught and logged with the project name; other
                // exceptions pass to the job.
                CommonPlugin.logError(getClass(), "Error updating JavaScript project "
                        + project.getName(), e);
            }
        }
    }
}
