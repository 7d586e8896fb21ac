/*
 * Asks the user to confirm, requests a diagnostic dump of the content hub caches from the server
 * behind each visited descriptor, and saves the returned text through a save dialog. execute
 * builds a visitor and hands it to the inherited run. The visitor makes the server call and passes
 * the server GUID and the dump text to saveDump, which suggests a file name, asks before
 * overwriting and writes the file. Any failure inside the visitor is logged and rethrown as an
 * ExecutionException.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.client.impl.activation.MTextActivationServerImpl;
import de.dorrevia.mtext.clientserver.TaskResultContentHubOperation;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Requests a diagnostic data dump of internal content hub caches and writes them to a file.
 * 
 */
public class ContentHubDumpCachesHandler extends ServerConfigHandler implements IHandler {

    /*
     * ---------------------------------------------------------------------
     * CONSTANTS
     * ---------------------------------------------------------------------
     */

    private static final String DUMP_FILE_TIMESTAMP_FORMAT = "yyyy-MM-dd_HH-mm-ss";

    /**
     * Used both as the filter label and as the file suffix, so the suggested name and the dialog
     * filter always agree.
     */
    private static final String DUMP_FILE_EXTENSION = "txt";

    /*
     * ---------------------------------------------------------------------
     * PUBLIC METHODS
     * ---------------------------------------------------------------------
     */

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        final ServerDescriptorVisitor visitor = new ServerDescriptorVisitor() {

            @Override
            public void visit(final boolean editorSelection, final IServerDescriptor descriptor) throws ExecutionException {
                try {
                    final Shell shell = HandlerUtil.getActiveShell(event);

                    // openConfirm returns true only for OK; any other way of closing the dialog
                    // ends this descriptor's visit without contacting the server.
                    boolean doDump = MessageDialog.openConfirm(
                            shell,
                            Messages.getString("ContentHubDumpCachesHandler.ExportTitle"),
                            Messages.getString("ContentHubDumpCachesHandler.ExportMessage"));

                    if (!doDump) {
                        // export was cancelled
                        return;
                    }

                    final MText mtext = descriptor.getMText();
                    // Only the activation server implementation offers the dump call; for any
                    // other MText the visit ends silently and no file is written.
                    if (mtext instanceof MTextActivationServerImpl) {
                        final MTextActivationServerImpl mtextActivationServerImpl = (MTextActivationServerImpl) mtext;
                        final TaskResultContentHubOperation result = mtextActivationServerImpl.dumpContentHubDiagData();

                        // A null result also produces neither a file nor a message.
                        if (result != null) {
                            saveDump(shell, result.getMTextServerGuid(), result.getContentHubDump());
                        }
                    }
                } catch (Exception e) {
                    // Covers exceptions from the server call and the dialogs; an IOException while
                    // writing is handled inside saveDump and never reaches this point.
                    ControlCenterPlugin.logError(ContentHubDumpCachesHandler.class, "Content Hub diagnostic data dump failed", e);
                    throw new ExecutionException("Content Hub diagnostic data dump failed", e);
                }
            }
        };
        run(event, visitor);
        return null;
    }

    /*
     * ---------------------------------------------------------------------
     * PRIVATE METHODS
     * ---------------------------------------------------------------------
     */

    private static void saveDump(final Shell shell, final String mTextServerGuid, final String contentHubDump) {
        // SWT.SAVE makes this a save dialog, so the chosen path may name a file that does not
        // exist yet.
        FileDialog fileSave = new FileDialog(shell, SWT.SAVE);
        fileSave.setFilterNames(new String[] { DUMP_FILE_EXTENSION });
        fileSave.setFilterExtensions(new String[] { "*." + DUMP_FILE_EXTENSION });

        final String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern(DUMP_FILE_TIMESTAMP_FORMAT));
        // The suggested name has the form contenthub_dump_<server GUID>_<timestamp>.txt. The
        // timestamp pattern uses hyphens and an underscore instead of colons and spaces, so it is
        // usable in a file name, and repeated dumps of the same server get different names.
        final String filename = String.format("contenthub_dump_%s_%s.%s", mTextServerGuid, now, DUMP_FILE_EXTENSION);
        fileSave.setFileName(filename);

        String destinationPath = fileSave.open();

        // open returns null when the user cancels the dialog.
        if (destinationPath == null) {
            // export was cancelled
            return;
        }

        try {
            Path outputPath = Paths.get(destinationPath);

            // Boolean.TRUE.equals treats a null answer like No, so an existing file is replaced
            // only after an explicit Yes; a path that does not exist yet is written without
            // asking.
            boolean doSave = !Files.exists(outputPath)
                    || Boolean.TRUE.equals(
                            CommonPlugin.questionYesNoMessage(Messages.getString("ContentHubDumpCachesHandler.OverwriteTitle"),
                                    Messages.format("ContentHubDumpCachesHandler.OverwriteMessage", outputPath.toString())));

            if (doSave) {
                // writeString encodes in UTF-8 and truncates any existing content before writing.
                Files.writeString(outputPath, contentHubDump);
            }
        } catch (IOException e) {
            String title = Messages.getString("ContentHubDumpCachesHandler.ErrorTitle");
            // Write errors are only shown in a dialog; they are neither logged nor rethrown, so
            // the command still ends normally.
            ErrorDialog.openError(shell, title, e.getMessage(), Status.error(""));
        }
    }

    /**
     * Returns CONNECTED as the server state handed to the base handler, the same value the refresh
     * handler uses.
     */
    @Override
    IServerDescriptor.ServerState getEnabledState() {
        return IServerDescriptor.ServerState.CONNECTED;
    }
}
