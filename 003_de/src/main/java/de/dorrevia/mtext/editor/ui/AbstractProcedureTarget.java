/*
 * Adapts an editor window for procedure scripts. Window, cursor, dialog, message and CUA calls go
 * straight to the wrapped AbstractWindow, while server-side and resource access goes through the
 * UI, using the client given at construction. The object acts as both procedure target and
 * procedure context, so both getters return itself. Export and print requests from the scripting
 * API become internal file formats or ProcedureAction values, which are passed to the abstract
 * exportDocument or to performAction. The folder name from getFolderName sets where
 * getEditorWindow opens and with which access rights.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.editor.ExportFormat;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.scripting.IProcedureContext;
import de.dorrevia.mtext.api.scripting.LocalPrintParameters;
import de.dorrevia.mtext.api.scripting.RemotePrintParameters;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.ui.dialog.DialogFactory;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base implementation of {@link IProcedureTargetWindow}.
 */
abstract class AbstractProcedureTarget implements IProcedureTargetWindow {

    /**
     * Not final, because setTargetWindow can swap the window; all later delegated calls then reach
     * the new window.
     */
    private AbstractWindow mTargetWindow;
    private final UI mUI;
    private MTextClient mText;
    private DocumentUserInformationProvider mDocumentUser;

    AbstractProcedureTarget(UI ui, AbstractWindow window, MTextClient client) {
        mUI = ui;
        mTargetWindow = window;
        mText = client;
        // User information is read once from the first window, so a later setTargetWindow does not
        // change what getUserInformation returns.
        mDocumentUser = window.getUserInformation();
    }

    @Override
    public IServerSideProvider getServerSideProvider() {
        // The provider is fetched from the UI for this client on every call; this class caches
        // nothing.
        return mUI.getServerSideProvider(mText);
    }

    @Override
    public IResourceProvider getResourceProvider() {
        return mUI.getResourceProvider();
    }

    @Override
    public void setCuaProperty(String label, String property, Object value) {
        mTargetWindow.setCuaProperty(label, property, value);
    }

    @Override
    public void showCuaItem(String label, boolean show) {
        mTargetWindow.showCuaItem(label, show);
    }

    @Override
    public void close(boolean showDialog) throws OperationFailedException {
        mTargetWindow.close(showDialog);
    }

    @Override
    public CursorShape getCursor() {
        return mTargetWindow.getCursor();
    }

    @Override
    public UI getUI() {
        return mUI;
    }

    @Override
    public DocumentUserInformationProvider getUserInformation() {
        return mDocumentUser;
    }

    @Override
    public IWindow getWindow() {
        return mTargetWindow.getWindow();
    }

    @Override
    public String getWindowName() {
        return mTargetWindow.getWindowName();
    }

    @Override
    public void setCursor(CursorShape value) {
        mTargetWindow.setCursor(value);
    }

    @Override
    public void setFocus() {
        mTargetWindow.setFocus();
    }

    @Override
    public DialogFactory getDialogFactory() {
        return mTargetWindow.getDialogFactory();
    }

    @Override
    public Editor getEditorWindow(boolean checkSaveChanges) throws OperationFailedException {

        // The new editor gets the same document user information as this target.
        ShowWindowConfiguration config = new ShowWindowConfiguration();
        config.setDocumentUserInformation(getUserInformation());

        IServerSideProvider ssp = getServerSideProvider();
        // The current folder is searched for under the single root folder of the server-side
        // provider.
        IDocumentFolder folder = ssp.getRootDocumentFolder().getFolderByName(getFolderName());
        FolderAccessRights rights;
        // If the folder is not found under the root, full access rights are assumed instead of
        // failing.
        if (folder == null) {
            rights = AccessRights.FULL_RIGHTS;
        } else {
            rights = folder.getAccessRights();
        }
        return getUI().showEditorWindow(getUserInformation(), config, getFolderName(), rights, false, false, mText);
    }

    @Override
    public Point getLocation() {
        return mTargetWindow.getLocation();
    }

    @Override
    public Point getSize() {
        return mTargetWindow.getSize();
    }

    @Override
    public IProcedureTargetWindow getProcedureTarget() {
        // This object is its own procedure target and its own procedure context, so callers need
        // no separate wrapper.
        return this;
    }

    @Override
    public IProcedureContext getProcedureContext() {
        return this;
    }

    @Override
    public void errorMessage(String message, String helpId) {
        mTargetWindow.errorMessage(message, helpId);
    }

    @Override
    public boolean yesNoConfirm(String message, String helpId, int defaultButton) {
        return mTargetWindow.yesNoConfirm(message, helpId, defaultButton);
    }

    @Override
    public void resetCua() {
        mTargetWindow.resetCua();
    }

    @Override
    public IEditorWindow getTargetWindow() {
        return mTargetWindow;
    }

    /**
     * @param targetWindow The targetWindow to set.
     */
    public void setTargetWindow(AbstractWindow targetWindow) {
        this.mTargetWindow = targetWindow;
    }

    @Override
    public MTextClient getMTextClient() {
        return mText;
    }

    @Override
    public String getCurrentDocumentName() {
        DocumentName result = getDocumentName();
        // A missing document name gives null rather than an exception.
        return result == null ? null : result.getName();
    }

    @Override
    public String getCurrentFolderName() {
        FolderName result = getFolderName();
        // The folder name is returned in the form made by toMTextString(true), or null when there
        // is no current folder.
        return result == null ? null : result.toMTextString(true);
    }

    @Override
    public void exportDocument(OutputStream result) throws IOException, OperationFailedException {
        // With no format given, the export is written as an MText compound document.
        exportDocument(ExportFileFormat.MTEXT_COMPOUND_DOCUMENT, result);
    }

    @Override
    public void exportDocument(ExportFormat format, OutputStream result) throws IOException, OperationFailedException {
        // Maps the public ExportFormat onto the internal ExportFileFormat. Any constant other than
        // the two listed reaches the default branch, which writes nothing to the stream and throws
        // nothing.
        switch (format) {
        case MTEXT_COMPOUND_DOCUMENT:
            exportDocument(ExportFileFormat.MTEXT_COMPOUND_DOCUMENT, result);
            break;
        case PDF:
            exportDocument(ExportFileFormat.PDF, result);
            break;
        default:
            break;
        }
    }

    /**
     * Subclasses do the actual writing for the chosen internal format.
     */
    abstract void exportDocument(ExportFileFormat fileFormat, OutputStream result) throws IOException, OperationFailedException;

    @Override
    public void printDocument(RemotePrintParameters parameters) throws OperationFailedException {
        RemotePrintConfiguration config;

        // With no parameters, the job goes to the fixed destination "OMS" and every other setting
        // keeps the configuration defaults.
        if (parameters == null) {
            config = new RemotePrintConfiguration("OMS"); //$NON-NLS-1$
        } else {
            config = new RemotePrintConfiguration(parameters.getDestination());
            config.setAdditionalDestinationsNames(parameters.getAdditionalDestinations());
            config.setLocalPrinterName(parameters.getLocalPrinterName());
            config.setShowDialog(parameters.isShowDialog());
        }
        performAction(ProcedureAction.PRINT_REMOTE, config, true);
    }

    @Override
    public void printDocumentOnLocalPrinter(LocalPrintParameters parameters) throws OperationFailedException {

        // transform to PrintCommandParameters
        PrintCommandParameters config = new PrintCommandParameters();

        // With no parameters, the empty configuration is printed with PRINT, so no dialog appears.
        if (parameters == null) {
            // "print to default printer" without any dialog
            performAction(ProcedureAction.PRINT, config, true);
        } else {
            config.setMfdDestinationName(parameters.getMfdDestinationName());
            config.setAdditionalDestinationsNames(parameters.getAdditionalDestinations());
            config.setPrinter(parameters.getPrinter());

            // The same filled configuration is used either way; only the action differs,
            // PRINT_DIALOG when a dialog is wanted and PRINT otherwise.
            if (parameters.isShowDialog()) {
                performAction(ProcedureAction.PRINT_DIALOG, config, true);
            } else {
                performAction(ProcedureAction.PRINT, config, true);
            }
        }
    }

}
