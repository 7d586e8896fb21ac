/*
 * Sets up an explain run as a debug process while it is constructed, choosing source content,
 * project base and title and storing an ExplainRunnable that is then started on a new thread.
 * Content comes either from a workspace template document with an optional scenario or from the
 * current project's temporary content. A setup failure is logged, written to stderr and ends the
 * process with a TERMINATE event before CREATE is fired. The label joins the title with the
 * current progress stage, and its debug threads are ExplainThread instances.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.editor.TestDocumentContentManager;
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
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.swt.widgets.Display;

public class ExplainProcess extends DebugProcess implements IProcess, IDebugElement
{

    /**
     * Launch settings read once at construction and handed to package code through getParameters.
     */
    private final ExplainLaunchConfigurationParameters mParameters;

    public ExplainProcess(ILaunch launch, boolean suspended)
    {
        super(launch, suspended, true);

        mParameters = new ExplainLaunchConfigurationParameters(launch.getLaunchConfiguration());

        FolderName projectBase = null;
        String title = null;
        try
        {
            // Template mode: the location is read as a workspace-relative file path, and that
            // file's project gives the project base.
            if (mParameters.isUseTemplateDocument())
            {
                String documentPath = mParameters.getTemplateLocation();
                title = Messages.format("ExplainProcess.EXPLAIN_DOCUMENT_TITLE", documentPath);
                IPath path = new Path(documentPath);
                IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
                SourceContent content = TestDocumentContentManager.getInstance().createSourceContent(file,
                    mParameters.getScenario());
                // The run's document name is the location with its extension adjusted by the
                // workbench resource type rules.
                DocumentName documentName = WorkbenchResourceType.fixDocumentNameExtension(DocumentName
                        .fromPath(documentPath));
                projectBase = FolderName.fromProjectName(file.getProject().getName(), true);
                explainDocument(documentName, content, file);
            }
            else
            {
                SourceContent content = getTemporaryContent();
                // Without temporary content no runnable is set, so only the failure title is shown
                // and no thread starts.
                if (content != null)
                {
                    title = Messages.format("ExplainProcess.EXPLAIN_MODEL_TITLE", getDebugModelPath());
                    projectBase = FolderName.fromProjectName(getCurrentProject(), true);
                    DocumentName documentName = new DocumentName(projectBase,
                        Messages.getString("ExplainProcess.TEMPORARY_DOCUMENT_NAME"));
                    explainDocument(documentName, content, null);
                }
                else
                    title = Messages.getString("ExplainProcess.EXPLAIN_FAILED_TITLE");
            }
        }
        catch (InvalidFolderNameException e)
        {
            // Failures leave project base and title unset; the early return skips CREATE and the
            // thread start.
            MTextDebugPlugin.logError(getClass(), "Failed to launch explain.", e);
            stderr(e.getMessage());
            fireEvent(DebugEvent.TERMINATE);
            return;
        }
        catch (CoreException e)
        {
            MTextDebugPlugin.logError(getClass(), "Failed to launch explain.", e);
            stderr(e.getLocalizedMessage());
            fireEvent(DebugEvent.TERMINATE);
            return;
        }
        setProjectBase(projectBase);
        setTitle(title);
        fireEvent(DebugEvent.CREATE);
        // The runnable stays null when no content was found.
        if (getRunnable() != null)
        {
            // asyncExec queues this on the UI thread, so the constructor returns before the
            // explain thread, named after the document, is started.
            Display.getDefault().asyncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    Thread t = new Thread(getRunnable(), "Explain " + getRunnable().getDocumentName());
                    t.start();
                }

            });
        }
    }

    private void explainDocument(DocumentName documentName, SourceContent content, IFile contentFile)
    {
        // Only records the runnable; nothing runs until the constructor starts it.
        setRunnable(new ExplainRunnable(this, documentName, getDebugger(), content, contentFile));
    }

    @Override
    public int getExitValue() throws DebugException
    {
        return 0;
    }

    @Override
    public String getLabel()
    {
        // Title plus a stage suffix; stages other than INIT, EXECUTE and CLOSING show the title
        // alone.
        StringBuffer result = new StringBuffer(mTitle);
        switch (getProgress())
        {
        case INIT:
            result.append(Messages.getString("ExplainProcess.INITIALIZING"));
            break;
        case EXECUTE:
            result.append(Messages.getString("ExplainProcess.EXPLAIN"));
            break;
        case CLOSING:
            result.append(Messages.getString("ExplainProcess.CLOSING"));
            break;
        default:
            break;

        }
        return result.toString();
    }

    ExplainLaunchConfigurationParameters getParameters()
    {
        return mParameters;
    }

    @Override
    DebugThread createThread(MTextDebugTarget target)
    {
        return new ExplainThread(target, this);
    }

}
