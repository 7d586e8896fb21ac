/*
 * Sends the edited document to the OMS server instead of writing a local file. It overrides
 * export, so the base file naming, ExportFileInformation and opening step never run; this is why
 * getFileExtension and createExportFileInformation return null. On the AWT side, the server-side
 * provider formats the document content, one export task is created per resulting MFD, and the
 * tasks report into a shared message accumulator whose final text, or the failure text, is shown
 * in the editor. The text and tooltip carry the active server name from
 * TestDestinationActionHelper.
 */
package de.dorrevia.mtext.workbench.doceditor.action;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.ui.DocumentExportException;
import de.dorrevia.mtext.editor.ui.Editor;
import de.dorrevia.mtext.editor.ui.ExportFileInformation;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.WorkspaceServerSideProvider;
import de.dorrevia.mtext.workbench.controlcenter.TestDestinationActionHelper;
import de.dorrevia.mtext.workbench.doceditor.DocEditor;
import de.dorrevia.mtext.workbench.doceditor.Messages;
import de.dorrevia.mtext.workbench.doceditor.core.AbstractDocumentEditor;

import java.util.Map;

import org.eclipse.albireo.core.AwtEnvironment;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;

/**
 * "Send document to OMS server" action.
 */
public class SendToOMSAction extends AbstractTestDestinationAction
        implements TestDestinationActionHelper.ActiveServerAction, AbstractTestDestinationAction.TestDestinationInfo {

    /**
     * Creates the action for the specified document editor.
     *
     * @param documentEditor the document editor to provide the document to export
     * @param testDestinationActionHelper the helper that initializes the active server state of the action
     */
    public SendToOMSAction(AbstractDocumentEditor documentEditor,
            TestDestinationActionHelper testDestinationActionHelper) {
        super(documentEditor);
        // Per the constructor contract, the helper sets up this action's active-server state as
        // soon as the action exists.
        testDestinationActionHelper.initializeActiveServerAction(this);
    }

    @Override
    protected String getFileExtension() {
        return null;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return DocEditor.getImageDescriptor("icons/momsExport.gif");
    }

    @Override
    protected ImageDescriptor getDefaultIcon() {
        return DocEditor.getImageDescriptor("icons/momsExport.gif");
    }

    @Override
    public String getText() {
        return Messages.formatString("SendToOMSAction.Title", getServerName());
    }

    @Override
    public String getToolTipText() {
        return getText();
    }
	
    private String getServerName() {
        return TestDestinationActionHelper.getServerName();
    }

    @Override
    protected ExportFileInformation createExportFileInformation(String exportFileName) {
        return null;
    }


    @Override
    protected void export() {
        final AwtEnvironment awtEnviroment = AwtEnvironment.getInstance(Display.getCurrent());
        // As in the base export, the work runs on the AWT side while the calling SWT thread blocks
        // until it finishes.
        awtEnviroment.invokeAndBlockSwt(new Runnable() {

            @Override
            public void run() {
                // The accumulator keeps only the latest message text and document name, but joins
                // input ids with commas. For example, tasks reporting ids "17" and "18" for
                // "Letter" with the text "Sent {0}: {1}" yield "Sent Letter: 17,18".
                TestDestinationActionHelper.ExportToOmsMessage exportToOmsMessage = new TestDestinationActionHelper.ExportToOmsMessage() {
                    // The fields start empty, so with zero MFDs getMessage returns an empty
                    // string.
                    private String mMessage = new String();
                    private String mDocName = new String();
                    private StringBuilder mInputIDStr = new StringBuilder();

                    public void setMessage(String message, String docName, String inputIDStr) {
                        mMessage = message;
                        mDocName = docName;
                        if (mInputIDStr.length() > 0) mInputIDStr.append(",");
                        mInputIDStr.append(inputIDStr);
                    }

                    public void setMessage(String message) {
                        mMessage = message;
                        mDocName = "";
                        // The single-argument form starts a new builder, dropping the ids gathered
                        // so far.
                        mInputIDStr = new StringBuilder();
                    }

                    @Override
                    public String getMessage() {
                        // Placeholders are replaced literally with String.replace, not through
                        // MessageFormat.
                        return mMessage.replace("{0}", mDocName).replace("{1}", mInputIDStr);
                    }
                };

                    Editor editor = mDocumentEditor.getEditor();
                    Document document = editor.getDocument();
                    DocumentName documentName = document.getName();
                    try {
                        WorkspaceServerSideProvider.FormatDocumentContentResult formatDocumentContentResult;
                        formatDocumentContentResult = CommonPlugin.getInstance().getServerSideProvider()
                                .formatDocumentContentForOMS(
                                        documentName,
                                        document.getDocumentMetadata(),
                                        editor.getDocumentSourceContent());

                        // The same index i selects each MFD and its matching extension user data.
                        for (int i = 0; i < formatDocumentContentResult.getMFDCount(); i++) {
                            byte[] mfd = formatDocumentContentResult.getMFD(i);
                            Map<Object, Object> extensionContextUserData = formatDocumentContentResult
                                    .getExtensionContextUserData(i);
                            TestDestinationActionHelper.createTaskExportToOMS(
                                    documentName, mfd, extensionContextUserData, exportToOmsMessage);
                        }
                        // The message is shown once, after all tasks have been created.
                        editor.showMessage(exportToOmsMessage.getMessage(), "");
                        
                    } catch (OperationFailedException oEx) {
                        String message = oEx.getLocalizedMessage();
                        // For a DocumentExportException, each reason goes on its own line below
                        // the main message. A reason uses getMessage when its localized message is
                        // empty.
                        if (oEx instanceof DocumentExportException) {
                            DocumentExportException dee = (DocumentExportException) oEx;
                            StringBuilder reasons = new StringBuilder(message);
                            for (Exception reason : dee.getReasons()) {
                                reasons.append("\n" + (StringUtilities.isEmpty(reason.getLocalizedMessage())
                                        ? reason.getMessage() : reason.getLocalizedMessage()));
                            }
                            message = reasons.toString();
                        }
                        // The error is logged under the helper's class name, not this class.
                        CommonPlugin.logError("de.dorrevia.mtext.workbench.controlcenter.TestDestinationActionHelper", "Sending document " + documentName.getName() + " to M/OMS failed.", oEx);
                        editor.showMessage(message, "");
                    }
            }
        });
    }

    @Override
    protected String getMimeType() {
        // getText is overridden here, so getActionName never turns this mime type into a label.
        return "application/X-mtext-intermediate-format";
    }

    @Override
    public String getFormatName() {
        // After export, the base run passes "OMS" to the execute listener.
        return "OMS";
    }

    @Override
    public Destination getDestination() {
        return new Destination();
    }
}
