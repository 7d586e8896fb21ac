/*
 * Adapts a PreviewWindow to the procedure-target interface so procedures can drive the preview.
 * Most calls are passed straight to the wrapped window. Some return fixed answers: no Document and
 * a PREVIEW window type. setFolderName and refresh do nothing at all. The folder is not stored
 * separately; it is always read from the window's document name.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

class PreviewProcedureTarget extends AbstractProcedureTarget
        implements IProcedureTargetWindow
{
    /**
     * The same window is also handed to the superclass. This typed copy is kept for calls that
     * only PreviewWindow offers.
     */
    private final PreviewWindow mPreviewWindow;

    PreviewProcedureTarget(UI ui, PreviewWindow previewWindow,
            MTextClient client)
    {
        super(ui, previewWindow, client);
        this.mPreviewWindow = previewWindow;
    }

    public Document getDocument()
    {
        // Always null, so procedure code running against a preview must not expect a Document
        // model.
        return null;
    }

    public WindowType getWindowType()
    {
        return WindowType.PREVIEW;
    }

    public de.dorrevia.mtext.api.scripting.WindowType getWindowContextType()
    {
        return de.dorrevia.mtext.api.scripting.WindowType.PREVIEW;
    }

    public Object performAction(ProcedureAction action, Object target,
            boolean useDefault) throws OperationFailedException
    {
        // Procedure actions with no preview counterpart convert to null. They are then ignored and
        // return null without touching the window.
        final PreviewAction previewAction = PreviewAction.fromProcedureAction(action);
        if (previewAction != null)
            return this.mPreviewWindow.performAction(previewAction, target);
        return null;
    }

    public void scrollTo(int position)
    {
        // Only -2 and -1 are handled; any other position is silently ignored. For example, with 5
        // pages, -2 calls setCurrentPage(4) and -1 calls setCurrentPage(0).
        switch (position)
        {
        // -2 scrolls to the last page
        case -2:
            this.mPreviewWindow.setCurrentPage(mPreviewWindow.getPageCount() - 1);
            break;
        // -1 scrolls to the first page
        case -1:
            this.mPreviewWindow.setCurrentPage(0);
            break;
        }
    }

    public DocumentName getDocumentName()
    {
        return this.mPreviewWindow.getDocumentName();
    }

    @Override
    public FolderName getFolderName()
    {
        // Derived on every call from the window's document name, which is why setFolderName below
        // has nothing to store.
        return getDocumentName().getFolderName();
    }

    @Override
    public void setFolderName(FolderName name)
    {
    }

    public void refresh() throws OperationFailedException
    {
        // Not implemented
    }

    public boolean isExternalFrame()
    {
        return this.mPreviewWindow.isExternalFrame();
    }

    public IResourceInfoList showModelSearchDialog(FolderName searchFolder,
            Locale locale, String filter, String[] searchTreeRoot)
            throws OperationFailedException
    {
        return this.mPreviewWindow.showModelSearchDialog(searchFolder, locale,
            filter, searchTreeRoot);
    }

    @Override
    public ProcedureExecutionEnvironment getExecutionEnvironment()
    {
        return this.mPreviewWindow.getExecutionEnvironment();
    }

    public void setStatusBarMessage(String message, boolean temporary)
    {
        // The message is always shown. A non-temporary message is additionally set as the
        // permanent status message.
        this.mPreviewWindow.setStatusMessage(message);
        if (!temporary)
        {
            this.mPreviewWindow.setPermanentStatusMessage(message);
        }
    }

    public void updateActions()
    {
        this.mPreviewWindow.updateActions();
    }

    public Content importFile(File file, ExportFileFormat format)
            throws IOException, OperationFailedException
    {
        return this.mPreviewWindow.importFile(file, format);
    }

    public void exportDocument(ExportFileFormat format, OutputStream out)
            throws IOException, OperationFailedException
    {
        // Exports go through the window's general export path, with the caller's stream and format
        // wrapped in an ExportFileInformation.
        this.mPreviewWindow.performExport(new ExportFileInformation(out, format,
            null), false);
    }

    public Configuration getConfiguration()
    {
        return this.mPreviewWindow.getApiConfiguration();
    }
}
