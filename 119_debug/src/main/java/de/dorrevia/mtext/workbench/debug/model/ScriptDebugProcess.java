/*
 * Runs a document test launch as a process whose work is done by a background Job. The constructor
 * reads the launch parameters, uses the template location as label, creates the job, fires CREATE
 * and schedules the job unless started suspended. The job builds source content for the workspace
 * file at the template location and a decorated resource provider, then hands both to an
 * OpenDocumentProcess. In debug mode that process is wrapped in an MTextDebugTarget added to the
 * launch; otherwise it is added as a process. Termination state combines the terminated flag with
 * the job state, and every flag is read and written under this object's lock.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.SourceContentProvider;
import de.dorrevia.mtext.workbench.common.editor.TestDocumentContentManager;
import de.dorrevia.mtext.workbench.common.provider.DefaultResourceProvider;
import de.dorrevia.mtext.workbench.common.provider.DocumentResourceProvider;
import de.dorrevia.mtext.workbench.debug.Messages;

import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;

public class ScriptDebugProcess extends PlatformObject implements IProcess
{
    /**
     * Every path through this job fires TERMINATE for this process.
     */
    private final class CreateDocumentJob extends Job
    {
        public CreateDocumentJob(String name)
        {
            super(name);
        }

        /**
         * Each return from run fires TERMINATE first: on cancel, on a CoreException, on any other
         * exception and on normal completion.
         */
        protected IStatus run(IProgressMonitor monitor)
        {
            try
            {

                // create source content prior to creating the content
                String documentPath = mParameters.getTemplateLocation();

                // An empty template location creates nothing; the job ends with TERMINATE and
                // OK_STATUS.
                if (documentPath.length() > 0)
                {
                    // use the template/model from the filesystem
                    IPath path = new Path(documentPath);
                    IFile dataBindingFile = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
                    SourceContentProvider contentProvider = TestDocumentContentManager
                            .getInstance().createSourceContentProvider(dataBindingFile);

                    try
                    {
                        // The document provider and a default provider backed by the workbench
                        // resource caches are combined in FIRST_NONRESOLVING mode; the same
                        // decorated provider is later given to the OpenDocumentProcess.
                        IResourceProvider resourceProvider = ResourceProviderDecorator.decorate(
                                                                                                new DocumentResourceProvider(null),
                                                                                                new DefaultResourceProvider(
                                                                                                                            CommonPlugin
                                                                                                                                    .getInstance()
                                                                                                                                    .getResourceCaches()),
                                                                                                ResourceProviderDecorator.DecorateMode.FIRST_NONRESOLVING);

                        SourceContent sourceContent = contentProvider
                                .createSourceContent(resourceProvider, mParameters
                                        .getScenario());
                        // A terminate request made during content creation stops the job here,
                        // before anything is added to the launch. TERMINATE is still fired on
                        // this path.
                        if (isTerminated() || isTerminating())
                        {
                            fireEvent(DebugEvent.TERMINATE);
                            return Status.CANCEL_STATUS;
                        }
                        // Debug mode creates the process with true and attaches a debug target;
                        // any other mode passes false and adds it as a plain process.
                        if (ILaunchManager.DEBUG_MODE.equals(mLaunch.getLaunchMode()))
                        {
                            OpenDocumentProcess process = new OpenDocumentProcess(mLaunch, true,
                                                                                  sourceContent,
                                                                                  resourceProvider);
                            // The target is added to the launch before execute is called.
                            MTextDebugTarget debugTarget = new MTextDebugTarget(mLaunch, process);
                            mLaunch.addDebugTarget(debugTarget);
                            process.execute();
                        }
                        else
                        {
                            OpenDocumentProcess process = new OpenDocumentProcess(mLaunch, false,
                                                                                  sourceContent,
                                                                                  resourceProvider);
                            mLaunch.addProcess(process);
                            process.execute();

                        }
                    }
                    catch (CoreException ex)
                    {
                        // A CoreException shows an error dialog titled from the message bundle,
                        // then fires TERMINATE and returns an ERROR status carrying the exception.
                        CommonPlugin
                                .errorMessage(getClass(),
                                              Messages
                                                      .getString("AbstractTestDataBindingComposite_DataBindingExecutionErrorTitle"),
                                              ex.getLocalizedMessage(), ex.getStatus());
                        fireEvent(DebugEvent.TERMINATE);
                        return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.debug",
                                ex.getLocalizedMessage(), ex);
                    }
                }
            }
            catch (Exception ex)
            {
                // Any other exception, including runtime ones, skips the dialog but still fires
                // TERMINATE and returns an ERROR status with the exception.
                fireEvent(DebugEvent.TERMINATE);
                return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.debug", ex.getLocalizedMessage(), ex);
            }
            // Normal completion, and also the empty-location case, end here.
            fireEvent(DebugEvent.TERMINATE);
            return Status.OK_STATUS;
        }
    }

    /**
     * Holds string attributes set through setAttribute; a null key is never stored.
     */
    private HashMap attributes = new HashMap();
    /**
     * The associated launch
     */
    private ILaunch mLaunch;

    /**
     * Whether this process has been terminated
     */
    private boolean terminated;

    /**
     * The name of this process
     */
    private String name;

    /**
     * Created once in the constructor; its state feeds canTerminate and isTerminated, and
     * terminate cancels it.
     */
    private Job mJob;

    /**
     * Read by the job for the template location and scenario, and by the constructor for the
     * label.
     */
    private PreviewLaunchConfigurationParameters mParameters;
    /**
     * Whether this process is currently terminating.
     */
    private boolean mTerminating;

    /**
     * Constructs a new process for the given launch. The document is created by a job that is
     * scheduled immediately unless the process is started suspended.
     * 
     * @param launch
     *            the launch this process is contained in
     * @param suspended
     *            whether the job should not be scheduled yet
     */
    public ScriptDebugProcess(ILaunch launch, boolean suspended)
    {
        mLaunch = launch;

        mParameters = new PreviewLaunchConfigurationParameters(mLaunch.getLaunchConfiguration());
        // With %s a null location gives the label "null"; any other value is used unchanged.
        name = String.format("%s", mParameters.getTemplateLocation());
        this.mJob = new CreateDocumentJob(Messages.getString("ScriptDebugProcess.FORMATTING_DOCUMENT"));
        // CREATE is fired before resume, so listeners see CREATE ahead of RESUME.
        fireEvent(DebugEvent.CREATE);
        if (!suspended)
        {
            resume();
        }
    }

    protected void fireEvent(int kind)
    {
        fireEvent(new DebugEvent(this, kind));
    }

    @Override
    public Object getAdapter(Class adapter)
    {
        // IProcess gives this object, ILaunch the launch, and IDebugTarget the launch's debug
        // target; other types go to PlatformObject.
        if (adapter == IProcess.class)
        {
            return this;
        }
        if (adapter == ILaunch.class)
        {
            return mLaunch;
        }
        if (adapter.equals(IDebugTarget.class))
        {
            return mLaunch.getDebugTarget();
        }
        return super.getAdapter(adapter);
    }

    public void resume()
    {
        // The job is scheduled first and RESUME fired afterwards.
        mJob.schedule();
        fireEvent(new DebugEvent(this, DebugEvent.RESUME));
    }

    public boolean canTerminate()
    {
        synchronized (this)
        {
            // A job that was never scheduled or has finished is in state NONE, so a suspended
            // process that was never resumed also gives false.
            return !terminated && mJob.getState() != Job.NONE;
        }
    }

    public boolean isTerminated()
    {
        synchronized (this)
        {
            // Mirrors canTerminate: true once terminate was called or whenever the job is in state
            // NONE, including before the first resume.
            return terminated || mJob.getState() == Job.NONE;
        }
    }

    void fireEvent(DebugEvent event)
    {
        // notify
        DebugPlugin dp = DebugPlugin.getDefault();
        // With no active DebugPlugin the event is dropped without notice.
        if (dp != null)
        {
            dp.fireDebugEventSet(new DebugEvent[] { event });
        }
    }

    /**
     * Returns whether this process has been marked as terminating.
     * 
     * @return whether this process has been marked as terminating
     */
    public boolean isTerminating()
    {
        synchronized (this)
        {
            return mTerminating;
        }
    }

    public void markTerminating() throws DebugException
    {
        synchronized (this)
        {
            // Only sets the flag; the job checks it after content creation and then stops before
            // adding anything to the launch.
            mTerminating = true;

        }
    }

    /**
     * Marks this process as terminated and cancels the document creation job if it is still
     * active.
     * 
     * @see org.eclipse.debug.core.model.IProcess#terminate()
     */
    @Override
    public void terminate() throws DebugException
    {
        synchronized (this)
        {
            terminated = true;

            // The job is cancelled only while scheduled or running; the terminated flag set here
            // is what the job checks after creating the content.
            if (mJob.getState() != Job.NONE)
            {
                mJob.cancel();
            }
        }
    }

    public String getLabel()
    {
        return name;
    }

    public ILaunch getLaunch()
    {
        return mLaunch;
    }

    public IStreamsProxy getStreamsProxy()
    {
        // No streams proxy is offered, so this process has no console streams.
        return null;
    }

    public void setAttribute(String key, String value)
    {
        if (key != null)
        {
            attributes.put(key, value);
            fireEvent(new DebugEvent(this, DebugEvent.CHANGE));
        }
    }

    public String getAttribute(String key)
    {
        // Returns null for a key never set; the cast holds because setAttribute stores only
        // strings.
        return (String) attributes.get(key);
    }

    public int getExitValue() throws DebugException
    {
        // Always reports exit value 0.
        return 0;
    }

}
