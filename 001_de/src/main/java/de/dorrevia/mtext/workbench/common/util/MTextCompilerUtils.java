/*
 * Brings a file's problem markers of a given type in line with a list of ErrorMarkerInfo entries.
 * Both public methods skip files that aren't accessible and call createErrorMarkers. It leaves the
 * markers alone when they already match the list one for one. Otherwise, in one operation, it
 * optionally deletes the existing markers of that type and creates one marker per entry. The
 * update variant replaces the markers, and the append variant adds to them.
 */
package de.dorrevia.mtext.workbench.common.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Util class for MText compiler maintenance.
 */
public class MTextCompilerUtils
{
    public static final Integer SEVERITY_ERROR = Integer.valueOf(IMarker.SEVERITY_ERROR);

    public static void updateErrorMarkers(final IFile file,
                                          final ArrayList<ErrorMarkerInfo> errors,
                                          final String errorMarkerType) throws CoreException
    {
        if (file.isAccessible())
        {
            createErrorMarkers(file, errors, true, errorMarkerType);
        }
    }

    public static void appendErrorMarkers(final IFile file,
                                          final ArrayList<ErrorMarkerInfo> errors,
                                          final String errorMarkerType) throws CoreException
    {
        if (file.isAccessible())
        {
            createErrorMarkers(file, errors, false, errorMarkerType);
        }
    }

    private static void createErrorMarkers(final IFile file,
                                           final ArrayList<ErrorMarkerInfo> errors,
                                           final boolean deleteMarkers,
                                           final String errorMarkerType) throws CoreException
    {
        // Markers are looked up on the file and below it at infinite depth, including subtypes of
        // the marker type.
        IMarker[] markers = file.findMarkers(errorMarkerType, true, IResource.DEPTH_INFINITE);
        // If the list already matches, nothing is written. This also holds when appending: two
        // existing markers equal to two entries means no new markers are added.
        if (!compareMarkers(markers, errors))
        {
            IWorkspaceRunnable action = new IWorkspaceRunnable()
            {
                public void run(IProgressMonitor monitor) throws CoreException
                {
                    // First delete existing markers
                    if (deleteMarkers)
                    {
                        // Only set for the update variant; appending keeps the old markers and
                        // adds a new one for each entry.
                        file.deleteMarkers(errorMarkerType, true, IResource.DEPTH_INFINITE);
                    }

                    // Now create markers

                    for (int i = 0; i < errors.size(); i++)
                    {
                        ErrorMarkerInfo error = errors.get(i);
                        error.createErrorMarker(file, errorMarkerType);
                    }
                }
            };

            IJobManager jobManager = Job.getJobManager();

            // Outside a job, the work runs through workspace.run so that all marker changes form
            // one workspace operation; inside a job, it runs directly on the calling thread.
            if (jobManager.currentJob() == null)
            {
                // not running within a job: run as workspace operation
                ResourcesPlugin.getWorkspace().run(action, new NullProgressMonitor());
            }
            else
            {
                // running within a job: run directly
                action.run(new NullProgressMonitor());
            }
        }
    }

    /**
     * Equal only when the counts match and each entry compares equal to the marker at the same
     * index, so order matters; an empty array and an empty list count as equal.
     */
    private static boolean compareMarkers(final IMarker[] markers, final List<ErrorMarkerInfo> errors)
    {
        if (markers.length != errors.size())
        {
            return false;
        }

        for (int i = 0; i < markers.length; i++)
        {
            if (!errors.get(i).compare(markers[i], false))
            {
                return false;
            }
        }

        return true;
    }

}
