/*
 * Debug process that opens a document named by a launch configuration. The constructor reads the
 * template location and derives the document name, which the source content's template_name
 * property overrides when present. It then sets the project base and title and creates an
 * OpenDocRunnable. execute runs that runnable in an Eclipse Job and blocks until the job finishes.
 * The label joins the title with a suffix that depends on progress.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.debug.MTextDebugPlugin;
import de.dorrevia.mtext.workbench.debug.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;

public class OpenDocumentProcess
    extends DebugProcess
{
    private PreviewLaunchConfigurationParameters    mParameters;

    public OpenDocumentProcess(ILaunch launch, boolean suspended, SourceContent sourceContent, IResourceProvider resourceProvider)
    {
        super (launch, suspended, false);
        
        // Without content, an error is written, TERMINATE is fired and no runnable is created, so
        // execute later does nothing.
        if (sourceContent == null)
        {
            stderr(Messages.getString("PreviewProcess.ContentCreationFailed"));
            fireEvent(DebugEvent.TERMINATE);
            return;
        }
        
        mParameters = new PreviewLaunchConfigurationParameters(launch.getLaunchConfiguration());
        // Empty when the attribute is unset, in which case no runnable is created and no CREATE
        // event is fired.
        String documentPath = mParameters.getTemplateLocation();
        String tempatePath = null;
        
        if (sourceContent.getProperties().containsKey("template_name"))
            tempatePath = (String) sourceContent.getProperties().get("template_name");
        
        if (documentPath.length() > 0)
        {
            // Converted to an M/TEXT path first, then the document name's extension is adjusted.
            documentPath = PathUtil.toMTextPath(new Path(documentPath), true);
            DocumentName        documentName;

            documentName = WorkbenchResourceType.fixDocumentNameExtension(DocumentName.fromPath(documentPath));

            // The file handle uses the raw configured location, not the converted path; its
            // project sets the project base.
            IPath           path = new Path(mParameters.getTemplateLocation());
            IFile           file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);

            // template_name overrides the document name, but the title still shows the configured
            // location.
            if (tempatePath != null)
                documentName = WorkbenchResourceType.fixDocumentNameExtension(DocumentName.fromPath(tempatePath));
            
            String title = Messages.format("CreateDocument.OPEN_DOCUMENT_TITLE", documentPath);
            setProjectBase(FolderName.fromProjectName(file.getProject().getName(), true));
            setTitle(title);
            
            openDocument(documentName, sourceContent, file, resourceProvider);
            
            fireEvent(DebugEvent.CREATE);
        }
    }

    public void execute()
    {
        if (getRunnable() != null)
        {
            // The job name is the localized prefix followed directly by the document name.
            Job openJob = new Job(Messages.getString("OpenDocumentProcess.DOCUMENT_OPENING") + getRunnable().getDocumentName()) {
                @Override
                protected IStatus run(IProgressMonitor monitor)
                {
                    getRunnable().run();
                    return Status.OK_STATUS;
                }
            };
                
            openJob.schedule();
                
            try
            {
                // join blocks the caller until the job ends; an interruption is logged and written
                // to stderr, and the job is not cancelled.
                openJob.join();
            }
            catch (InterruptedException e)
            {
                MTextDebugPlugin.logError(getClass(), "Open document job interrupted.", e);
                stderr(e.getMessage());
            }
        }
    }

    void openDocument(DocumentName documentName, SourceContent sourceContent, IFile debugFile, IResourceProvider resourceProvider)
    {
        setRunnable(new OpenDocRunnable(this, documentName, getDebugger(), sourceContent, debugFile, resourceProvider));
    }
    
    @Override
    public int getExitValue() throws DebugException
    {
        return 0;
    }

    @Override
    public String getLabel()
    {
        StringBuffer    result;

        result = new StringBuffer(getTitle());
        
        switch (getProgress())
        {
        // Suffixes are appended directly after the title; any other progress state, such as
        // TERMINATED, shows the title alone.
        case INIT:      result.append(Messages.getString("PreviewProcess.INITIALIZING"));
                        break;
        case EXECUTE:   result.append(Messages.getString("PreviewProcess.FORMATTING"));
                        break;
        case CLOSING:   result.append(Messages.getString("PreviewProcess.CLOSING"));
                        break;
        default:        break;
        }
        
        return result.toString();
    }
        
    @Override
    DebugThread createThread(MTextDebugTarget target)
    {
        // Threads for this process are PreviewThread instances.
        return new PreviewThread(target, this);
    }
}
