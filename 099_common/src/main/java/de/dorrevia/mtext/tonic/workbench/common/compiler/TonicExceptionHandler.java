/*
 * Collects the problems found in one compile as TonicErrorMarkerInfo objects and reconciles them
 * with the problems of the previous compile. The caller stores the old list with
 * setPreviousErrors. updateErrorMarkers then keeps markers that still exist, hands the rest to
 * TonicErrorMarkerManager for deletion and creation, and clears the previous list. Those manager
 * calls run on one background thread in submission order, wrapped in a workspace operation when no
 * job is running.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;

public class TonicExceptionHandler extends ContextExceptionCollector
{
    protected List<TonicErrorMarkerInfo> mErrorMarkerInfos = new ArrayList<>();
    /**
     * Problems from the earlier compile; null until setPreviousErrors is called, and cleared again
     * by updateErrorMarkers.
     */
    protected List<TonicErrorMarkerInfo> mPreviousErrors;

    /**
     * One thread at a time applies the marker updates in the order they were made; it ends when
     * idle.
     */
    private static final ThreadPoolExecutor sMarkerUpdates = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    static
    {
        sMarkerUpdates.allowCoreThreadTimeOut(true);
    }

    public TonicExceptionHandler()
    {
    }

    public void deleteErrorMarkers()
    {
        // Removes every marker this compile reported and adds none.
        updateErrorMarkers(mErrorMarkerInfos, null);
    }

    public void updateErrorMarkers()
    {
        // toRemove is the previous list itself, so the matches removed below also shrink
        // mPreviousErrors before it is cleared.
        List<TonicErrorMarkerInfo> toRemove = mPreviousErrors;
        List<TonicErrorMarkerInfo> toAdd = new ArrayList<>(mErrorMarkerInfos);

        if (toRemove != null && !toRemove.isEmpty())
        {
            for (Iterator<TonicErrorMarkerInfo> itAdd = toAdd.iterator(); itAdd.hasNext();)
            {
                TonicErrorMarkerInfo info = itAdd.next();
                TonicErrorMarkerInfo previous = findMarkerInfo(info, toRemove);
                if (previous != null)
                {
                    // A problem that was found again and whose marker still exists needs no work,
                    // so it leaves both lists. If its marker has gone, the old entry's count is
                    // cleared so that it is not treated as shared when deleted, and the new report
                    // stays in toAdd.
                    IMarker marker = previous.findMarker();
                    if (marker != null)
                    {
                        toRemove.remove(previous);
                        itAdd.remove();
                    }
                    else
                        previous.reset();
                    // Once every previous problem is matched, the remaining reports are all new.
                    if (toRemove.isEmpty())
                        break;
                }
            }
        }
        mPreviousErrors = null;
        updateErrorMarkers(toRemove, toAdd);
    }

    /**
     * Call this before updateErrorMarkers, which clears the previous list and would make every
     * current report look new. Matching uses equals; for example, two previous and two current
     * errors where one current error equals neither previous one gives true.
     */
    public boolean hasNewErrors()
    {
        int prevSize = mPreviousErrors == null ? 0 : mPreviousErrors.size();
        if (mErrorMarkerInfos.size() > prevSize)
            return true;

        for (TonicErrorMarkerInfo info : mErrorMarkerInfos)
        {
            boolean found = false;
            for (int i = 0; i < prevSize; i++)
            {
                if (info.equals(mPreviousErrors.get(i)))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
                return true;
        }

        // no new errors found
        return false;
    }

    private void updateErrorMarkers(List<TonicErrorMarkerInfo> toRemove, List<TonicErrorMarkerInfo> toAdd)
    {
        if (Utils.isEmpty(toRemove) && Utils.isEmpty(toAdd))
            return;

        IWorkspaceRunnable action = new IWorkspaceRunnable()
        {
            @Override
            public void run(IProgressMonitor monitor) throws CoreException
            {
                // Deletions run first, so the manager lowers or drops old entries before the new
                // reports are merged into its lists.
                if (toRemove != null && !toRemove.isEmpty())
                    for (TonicErrorMarkerInfo info : toRemove)
                    {
                        TonicErrorMarkerManager.INSTANCE.deleteErrorMarker(info);
                    }
                if (toAdd != null && !toAdd.isEmpty())
                {
                    for (TonicErrorMarkerInfo info : toAdd)
                    {
                        TonicErrorMarkerManager.INSTANCE.addErrorMarker(info);
                    }
                }
            }
        };

        // Runs on another thread so the caller does not wait; successive calls are applied in the
        // order they were made.
        sMarkerUpdates.execute(() -> updateErrorMarkers(action));
    }

    /**
     * Outside a job, workspace.run batches the marker changes into one workspace operation; inside
     * a job the action runs directly. A CoreException is logged, not thrown.
     */
    private void updateErrorMarkers(IWorkspaceRunnable action)
    {
        try
        {
            IJobManager jobManager = Job.getJobManager();
            if (jobManager.currentJob() == null)
                ResourcesPlugin.getWorkspace().run(action, new NullProgressMonitor());
            else
                action.run(new NullProgressMonitor());
        }
        catch (CoreException e)
        {
            CommonPlugin.logError(getClass(), e.getMessage(), e);
        }
    }

    public TonicErrorMarkerInfo findMarkerInfo(TonicErrorMarkerInfo info, Collection<TonicErrorMarkerInfo> list)
    {
        for (TonicErrorMarkerInfo i : list)
        {
            if (i.compare(info))
                return i;
        }
        return null;
    }

    public List<TonicErrorMarkerInfo> getPreviousErrors()
    {
        if (this.mPreviousErrors == null)
            return Collections.emptyList();
        // Returns a read-only view of the live list, so removals made by updateErrorMarkers show
        // through it.
        return Collections.unmodifiableList(this.mPreviousErrors);
    }

    public void setPreviousErrors(List<TonicErrorMarkerInfo> previousErrors)
    {
        // Copies the argument, so the matching in updateErrorMarkers never changes the caller's
        // list.
        mPreviousErrors = new ArrayList<>(previousErrors);
    }

}
