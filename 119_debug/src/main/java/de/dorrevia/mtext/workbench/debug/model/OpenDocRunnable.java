/*
 * Runs a debug session that loads a document and opens it in an editor. run resumes the process
 * and waits. It then loads the document through a DocumentFactory that uses the given resource
 * provider, collecting positions and format errors. From these it builds a
 * LoadingSourceContentEditorInput whose save target is a sibling .mtxz file, and it opens the
 * editor on the display thread. Termination is checked between stages, and on every exit the
 * finally block reports that debugging ended and sets progress to TERMINATED.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.PositionsMap;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.DocumentFactory;
import de.dorrevia.mtext.workbench.common.editor.LoadingSourceContentEditorInput;
import de.dorrevia.mtext.workbench.common.editor.ScenarioLoadingSourceContentEditorInputConfiguration;
import de.dorrevia.mtext.workbench.common.editor.TestDocumentContentManager;
import de.dorrevia.mtext.workbench.debug.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;

public class OpenDocRunnable extends DebugRunnable
    implements Runnable
{
    private final IFile                 mDataBindingFile;
    private final IResourceProvider     mResourceProvider;
    
    public OpenDocRunnable(OpenDocumentProcess explainProcess, DocumentName documentName, DebugProcessControl debugger, SourceContent initialContent, IFile dataBindingFile, IResourceProvider resourceProvider)
    {
        super(explainProcess, documentName, debugger, initialContent);

        mDataBindingFile = dataBindingFile;
        mResourceProvider = resourceProvider;
    }
    
    public void run()
    {
        try
        {
            stdout(Messages.getString("ExplainRunnable.STATUS_INITIALIZING"));

            resume();
            waitForResume();

            // Returns early if the process was terminated while waiting; the finally block still
            // runs.
            if (isTerminated()) return;

            try
            {
                DocumentFactory documentProviderDocumentFactory;
                
                // Anonymous factory with insert commands enabled that returns the resource
                // provider passed to the constructor.
                documentProviderDocumentFactory = new DocumentFactory() {
                    protected boolean getInsertCommands()
                    {
                        return true;
                    }

                    @Override
                    public IResourceProvider getResourceProvider()
                    {
                        return mResourceProvider;
                    }
                };

                // loadDocumentStream fills both collections, and they are handed to the editor
                // input together with the document.
                PositionsMap             positions = new PositionsMap();
                List<MTextFormatException>     errors = new ArrayList<MTextFormatException>();
                Document                 document = documentProviderDocumentFactory.loadDocumentStream(CommonPlugin.getInstance().getDocumentUserInformationProvider(), getDocumentName(), getInitialContent(), "", errors, null, null, getDebugger(), positions, "");

                IProject                 project = mDataBindingFile.getProject();
                // A project-relative path such as data/orders.xml becomes data/orders.mtxz in the
                // same project.
                IPath                    newFilePath = mDataBindingFile.getProjectRelativePath().removeFileExtension().addFileExtension("mtxz");
                IFile                    newFile = project.getFile(newFilePath);
                final LoadingSourceContentEditorInput   ei;
                String                   title;
                final Workbench          wb;
                SourceContent            content;

                // The title is the localized prefix, a space, then the data-binding file name.
                title = Messages.getString("DocumentEditorTitlePrefix") + " " + mDataBindingFile.getName();
                wb = (Workbench) Workbench.getInstance();
                content = getInitialContent();
                ei = new LoadingSourceContentEditorInput(
                    TestDocumentContentManager.getInstance().createSourceContentProvider(
                        mDataBindingFile), newFile, title,
                        new ScenarioLoadingSourceContentEditorInputConfiguration(mDataBindingFile), document, positions, content, errors, mResourceProvider);
                ei.setSaveAsFile(newFile);

                // do not open an editor once the process has been terminated
                if (isTerminated()) return;
                
                // The editor must be opened on the display thread; asyncExec returns without
                // waiting, so run can report done before the editor appears.
                wb.getDisplay().asyncExec(new Runnable(){
                    public void run()
                    {
                        BusyIndicator.showWhile(wb.getDisplay(), new Runnable() {
                            public void run()
                            {
                                IWorkbenchPage page = wb.getActiveWorkbenchWindow().getActivePage();
                                
                                try
                                {
                                    page.openEditor(ei, "de.dorrevia.mtext.workbench.doceditor.editors.DocumentEditor", false);
                                }
                                catch (PartInitException e)
                                {
                                    // A failure to open the editor is only logged and does not
                                    // reach the process output.
                                    CommonPlugin.logError(getClass(), e.getMessage(), e);
                                }
                            }
                        });
                    }
                });
            }
            catch (OperationFailedException e)
            {
                // A load failure is written to process output, and the done message still follows
                // unless the process was terminated.
                stdout(e.getLocalizedMessage());
            }

            if (isTerminated()) return;
            
            stdout(Messages.getString("ExplainRunnable.STATUS_DONE"));
        }
        finally
        {
            // Synchronizing on this runnable keeps the end notification and the TERMINATED
            // progress together for any other code that locks the same object.
            synchronized (this)
            {
                CommonPlugin.getInstance().notifyDebuggingEnded(getProcess().getDebugModelPath());

                setProgress(DebugProcess.DebugProcessProgress.TERMINATED);
            }
        }
    }
}
