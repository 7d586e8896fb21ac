/*
 * Runs a preview process on its own thread. After reporting start-up it calls resume, waits for
 * the resume and returns early if the process was terminated meanwhile. With INIT progress it has
 * the server-side provider produce a print list from the initial content, turns that stream and
 * its errors into a preview, and shows a preview window with an export callback. With EXECUTE
 * progress it blocks until the window is done. Whatever happens, the initial content is closed
 * after the window setup, and the end of debugging is announced with progress TERMINATED.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.PreviewReaderException;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.PreviewWindow;
import de.dorrevia.mtext.editor.ui.RetrievePrintLstResult;
import de.dorrevia.mtext.editor.ui.ShowWindowConfiguration;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.PreviewExportCallbackImpl;
import de.dorrevia.mtext.workbench.debug.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PreviewRunnable extends DebugRunnable implements Runnable
{
    /**
     * Set only when the window setup succeeds; waitForPreview later blocks on this window.
     */
    private PreviewWindow mPreviewWindow;

    public PreviewRunnable(PreviewProcess process, DocumentName documentName, DebugProcessControl debugger,
                           SourceContent initialContent)
    {
        super(process, documentName, debugger, initialContent);
    }

    /**
     * <p>
     * The method shows the preview window and waits until it is closed.
     * </p>
     */
    @Override
    public void run()
    {
        try
        {

            stdout(Messages.getString("PreviewRunnable.STATUS_INITIALIZING"));

            // resume is called before waitForResume; if the process is terminated meanwhile, run
            // returns and the outer finally still announces the end.
            resume();

            waitForResume();

            if (isTerminated())
            {
                return;
            }

            // INIT is the progress PreviewProcess.getLabel maps to its initializing suffix.
            setProgress(DebugProcess.DebugProcessProgress.INIT);

            UI ui = UI.getInstance();
            ShowWindowConfiguration cfg = new ShowWindowConfiguration();
            // The window configuration carries the workbench document user information and this
            // run's debugger.
            DocumentUserInformationProvider documentUser = CommonPlugin.getInstance().getDocumentUserInformationProvider();
            cfg.setDocumentUserInformation(documentUser);
            cfg.setDebugger(getDebugger());

            List<MTextFormatException> openErrors = new ArrayList<MTextFormatException>();
            try
            {
                IServerSideProvider ssp = ui.getServerSideProvider(null);
                SourceContent content = getInitialContent();
                // The print list is built from the document name, an empty MultiProperties and the
                // initial content, with the debugger passed along; its stream and errors feed
                // preparePreview.
                RetrievePrintLstResult previewContent = ssp.retrievePrintLst(getDocumentName(), null, null,
                                                                             new MultiProperties(), content, null,
                                                                             getDebugger());
                IPreview preview = ui.preparePreview(null, previewContent.getLstStream(),
                                                     previewContent.getErrors());
                mPreviewWindow = ui.showPreviewWindow(cfg, getDocumentName(), preview, false, null);
                // The export callback is given the same SourceContent object the preview was
                // formatted from.
                mPreviewWindow.setExportCallback(new PreviewExportCallbackImpl(content));
            }
            catch (IOException ex)
            {
                // All three failure kinds are handled the same way: a failed-status line, the
                // exception message on stderr, then return, which runs both finally blocks.
                stderr(Messages.getString("PreviewRunnable.STATUS_FAILED"));
                stderr(ex.getMessage());

                return;
            }
            catch (PreviewReaderException ex)
            {
                stderr(Messages.getString("PreviewRunnable.STATUS_FAILED"));
                stderr(ex.getMessage());

                return;
            }
            catch (OperationFailedException ex)
            {
                stderr(Messages.getString("PreviewRunnable.STATUS_FAILED"));
                stderr(ex.getMessage());

                return;
            }
            finally
            {
                // Runs on success and on each failure return, so the initial content is closed
                // exactly once whatever the outcome.
                closeInitialContent();
            }

            // A terminate during formatting returns here, before the opened status and EXECUTE
            // progress are set.
            if (isTerminated())
            {
                return;
            }

            if (openErrors.size() > 0)
            {
                for (int i = 0; i < openErrors.size(); i++)
                {
                    MTextFormatException err = openErrors.get(i);
                    stderr(err.getLocalizedMessage());
                }
            }

            stdout(Messages.getString("PreviewRunnable.STATUS_OPENED"));
            // EXECUTE is the progress PreviewProcess.getLabel maps to its formatting suffix.
            setProgress(DebugProcess.DebugProcessProgress.EXECUTE);

            try
            {
                // Blocks this thread until the preview window is done; an OperationFailedException
                // is only printed to stdout, and run still reports done.
                ui.waitForPreview(mPreviewWindow);
            }
            catch (OperationFailedException ex)
            {
                stdout(ex.getLocalizedMessage());
            }

            stdout(Messages.getString("PreviewRunnable.STATUS_DONE"));
        }
        finally
        {
            // Both steps run under the runnable's monitor, so code synchronizing on the same
            // runnable never sees one without the other.
            synchronized (this)
            {
                CommonPlugin.getInstance().notifyDebuggingEnded(getProcess().getDebugModelPath());
                setProgress(DebugProcess.DebugProcessProgress.TERMINATED);
            }
        }
    }
}
