/*
 * Opens a preview of a document as a debug process. It takes the template location and scenario
 * from the launch configuration. A non-empty location loads that workspace file; an empty one
 * falls back to temporary content under a temporary name. If loading fails or gives no content, it
 * writes to stderr, fires TERMINATE and stops without a runnable. Otherwise it creates a
 * PreviewRunnable, sets the title, fires CREATE, and queues on the SWT display the start of a
 * separate thread that runs the runnable. getLabel adds a suffix for the current progress, and
 * createThread supplies a PreviewThread.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;
import de.dorrevia.mtext.workbench.debug.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.swt.widgets.Display;

public class PreviewProcess extends DebugProcess
{
    private PreviewLaunchConfigurationParameters mParameters;

    public PreviewProcess(ILaunch launch, boolean suspended)
    {
        super(launch, suspended, true);
        // The parameters are read first because the document path and the scenario used below both
        // come from them.
        mParameters = new PreviewLaunchConfigurationParameters(launch.getLaunchConfiguration());

        // create source content prior to creating the content
        String documentPath = mParameters.getTemplateLocation();

        SourceContent content;
        DocumentName documentName;
        String title;
        try
        {
            // An empty location selects the temporary-document branch; any other value is treated
            // as a workspace path.
            if (documentPath.length() > 0)
            {
                // use the template/model from the filesystem
                IPath path = new Path(documentPath);
                // IWorkspaceRoot.getFile only builds a handle for the path; whether the file
                // exists is left to getFileContent.
                IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
                content = getFileContent(file, mParameters.getScenario());
                // The document name comes from the same workspace path, passed through
                // fixDocumentNameExtension, so name and content refer to one file.
                documentName = WorkbenchResourceType.fixDocumentNameExtension(PathUtil.toDocumentName(path));
                title = Messages.format("PreviewProcess.PREVIEW_DOCUMENT_TITLE", documentPath);
            }
            else
            {
                // use a temporary/untitled document referencing a temporary template (included)
                content = getTemporaryContent();
                // The temporary name is placed under the project base and read from the message
                // bundle; the title then shows that name instead of a path.
                documentName = new DocumentName(getProjectBase(),
                                                Messages.getString("ExplainProcess.TEMPORARY_DOCUMENT_NAME"));
                title = Messages.format("PreviewProcess.PREVIEW_DOCUMENT_TITLE", documentName.getName());
            }
        }
        catch (CoreException ex)
        {
            // A CoreException from either branch is logged, echoed on stderr and ends the process
            // with TERMINATE; returning here means no runnable is set and no thread is started.
            MTextDebugPlugin.logError(getClass(), "Failed to launch preview.", ex);
            stderr(ex.getLocalizedMessage());

            fireEvent(DebugEvent.TERMINATE);
            return;
        }

        // Null content is reported like a failure: stderr message, TERMINATE, early return, so
        // CREATE is never fired for this process.
        if (content == null)
        {
            stderr(Messages.getString("PreviewProcess.ContentCreationFailed"));
            fireEvent(DebugEvent.TERMINATE);
            return;
        }

        // previewDocument must run before the getRunnable check below, which is what decides
        // whether a thread is started.
        previewDocument(documentName, content);

        setTitle(title);

        // CREATE is fired only on this success path, after the runnable and title are in place.
        fireEvent(DebugEvent.CREATE);

        if (getRunnable() != null)
        {
            // The thread is not started directly: asyncExec queues the start on the display
            // thread, so the constructor returns before the preview work begins.
            Display.getDefault().asyncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    // getRunnable is read again when the queued code runs; the thread is named
                    // from the document, e.g. a document named "Letter" gives the thread name
                    // "Preview Letter".
                    Thread t = new Thread(getRunnable(), "Preview " + getRunnable().getDocumentName());
                    t.start();
                }
            });
        }
    }

    /**
     * Replaces the process runnable with a new PreviewRunnable bound to this process, the debugger
     * and the given content.
     */
    void previewDocument(DocumentName documentName, SourceContent content)
    {
        setRunnable(new PreviewRunnable(this, documentName, getDebugger(), content));
    }

    /**
     * A preview process always reports exit value 0.
     */
    public int getExitValue() throws DebugException
    {
        return 0;
    }

    /**
     * The label is the title plus a localized suffix for INIT, EXECUTE or CLOSING; any other
     * progress, such as TERMINATED, leaves the bare title.
     */
    public String getLabel()
    {
        StringBuffer result = new StringBuffer(getTitle());
        switch (getProgress())
        {
        case INIT:
            result.append(Messages.getString("PreviewProcess.INITIALIZING"));
            break;
        case EXECUTE:
            result.append(Messages.getString("PreviewProcess.FORMATTING"));
            break;
        case CLOSING:
            result.append(Messages.getString("PreviewProcess.CLOSING"));
            break;
        default:
            break;
        }
        return result.toString();
    }

    /**
     * Each debug target created for this process gets a PreviewThread bound to it and to this
     * process.
     */
    @Override
    DebugThread createThread(MTextDebugTarget target)
    {
        return new PreviewThread(target, this);
    }
}
