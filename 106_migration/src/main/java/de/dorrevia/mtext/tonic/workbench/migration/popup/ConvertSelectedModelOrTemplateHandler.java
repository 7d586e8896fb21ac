/*
 * Converts the workspace files selected in a view and shows the conversion report in a text
 * editor. `execute` groups the selected files by their parent folder. It then runs one
 * `ImportPlainTextModelOperation` per folder, writing the output into that same folder. All runs
 * share one report and one overwrite query, so "Yes to All" or "No to All" carries across folders
 * within a single execution. A Cancel answer stops the loop after the current folder, and the
 * report text is then opened on the UI thread.
 */
package de.dorrevia.mtext.tonic.workbench.migration.popup;

import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.tonic.workbench.migration.Messages;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Context;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.DefaultConversionReportHandler;
import de.dorrevia.mtext.tonic.workbench.migration.wizard.ImportPlainTextModelOperation;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.StringEditorInput;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler that converts the selected MTEXT 6 model or template files and
 * shows the conversion report in an editor.
 */
public class ConvertSelectedModelOrTemplateHandler extends AbstractHandler implements IHandler {

    /**
     * Shared by every folder's operation in one `execute` call; its preference and cancel flag are
     * reset at the start of each call.
     */
    private ConvertSelectedOverwriteQuery mOverwriteHandler = new ConvertSelectedOverwriteQuery();
    /**
     * Replaced on each `execute` call and read later by the report-editor runnable, which is
     * posted with `asyncExec`.
     */
    private DefaultConversionReportHandler mReport;


    /**
     * Answers with one of the strings in `mReturnCodes`. Once the user picks All or No to All,
     * later files are answered without opening a dialog.
     */
    private class ConvertSelectedOverwriteQuery implements IOverwriteQuery {
        /**
         * Stays ASK until the user answers "Yes to All" or "No to All".
         */
        ImportPlainTextModelOperation.OverwriteState mOverwritePreference = ImportPlainTextModelOperation.OverwriteState.ASK;
        /**
         * Set by a Cancel answer; `execute` checks it after each folder and skips the remaining
         * ones.
         */
        boolean mCancelled = false;
        /**
         * Same order as `mOptions`, so the index of the pressed button is the index of its code,
         * e.g. button 3 ("No to All") gives "NOALL".
         */
        private final String[] mReturnCodes = { "YES", "ALL", "NO", "NOALL", "CANCEL" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        private final String[] mOptions = { IDialogConstants.YES_LABEL, IDialogConstants.YES_TO_ALL_LABEL,
                IDialogConstants.NO_LABEL, IDialogConstants.NO_TO_ALL_LABEL, IDialogConstants.CANCEL_LABEL };

        /**
         * Opens the dialog with `syncExec`, so a caller on a worker thread blocks until the user
         * answers. Returns an index into `mReturnCodes`.
         */
        private int openDialog(final String file) {

            // A one-element array lets the lambda hand the chosen index back to this method.
            final int result[] = { 1 };

            PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
                IPath path = new Path(file);
                String filename = path.lastSegment();
                // Strips the file name to leave its folder, e.g. "/proj/a/x.mtx" becomes
                // "/proj/a/".
                String folder = file.replace(filename, ""); //$NON-NLS-1$
                String title = Messages.getString("ConvertSelectedModelHandler.Dialog.OverwriteFile.Title"); //$NON-NLS-1$
                String msg = Messages.format("ConvertSelectedModelHandler.Dialog.OverwriteFile", filename, folder); //$NON-NLS-1$
                Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                // Button 0 ("Yes") is the default.
                MessageDialog dialog = new MessageDialog(shell, title, null, msg, MessageDialog.QUESTION, mOptions, 0);
                int code = dialog.open();
                // Closing the dialog without a button (Escape, close box) counts as Cancel.
                result[0] = code < 0 ? mReturnCodes.length - 1 : code;
            });

            return result[0];
        }

        /**
         * YES, NO and CANCEL keep the preference at ASK, so the next file is asked again. ALL and
         * NOALL switch to answering automatically.
         */
        public String askOverwrite(final String file) {
            final int returnVal = openDialog(file);
            switch(mReturnCodes[returnVal]) {
                case "ALL": //$NON-NLS-1$
                    mOverwritePreference = ImportPlainTextModelOperation.OverwriteState.ALL;
                    break;
                
                case "NOALL": //$NON-NLS-1$
                    mOverwritePreference = ImportPlainTextModelOperation.OverwriteState.NONE;
                    break;
                    
                default:
                    mOverwritePreference = ImportPlainTextModelOperation.OverwriteState.ASK;
                    break;
            }
            if ("CANCEL".equals(mReturnCodes[returnVal])) { //$NON-NLS-1$
                mCancelled = true;
            }
            return mReturnCodes[returnVal];
        }

        /**
         * With preference NONE this returns "NOALL" rather than "NO". The operation's
         * `queryOverwrite` then switches its own state to NONE as well.
         */
        @Override
        public String queryOverwrite(final String file) {
            switch (mOverwritePreference) {
                case ASK:
                    return askOverwrite(file);
                case NONE:
                    return "NOALL"; //$NON-NLS-1$
                case ALL:
                    return "ALL"; //$NON-NLS-1$
                default:
                    return "CANCEL"; //$NON-NLS-1$
            }
        }
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The handler instance is reused, so a previous run's All/No to All choice or cancel would
        // otherwise carry over.
        mOverwriteHandler.mOverwritePreference = ImportPlainTextModelOperation.OverwriteState.ASK;
        mOverwriteHandler.mCancelled = false;
        ISelection selection = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage().getSelection();
        // The selected files, grouped by their parent folder
        Map<IPath, List<File>> dirs = new HashMap<IPath, List<File>>();
        // Number of file(s) we'll process (used for report.)
        int fileToProcessCount = 0;
        if (selection != null & selection instanceof IStructuredSelection) {
            IStructuredSelection treeSelection = (IStructuredSelection) selection;
            if (treeSelection != null) {
                for (Iterator<Object> iterator = treeSelection.iterator(); iterator.hasNext();) {
                    Object element = iterator.next();
                    // Folders, projects and other non-file elements in the selection are ignored.
                    if (element instanceof IFile) {
                        IFile eclipseFile = (IFile) element;
                        // The workspace path of the parent folder; it is both the grouping key and
                        // the place where converted files are written.
                        IPath destination = eclipseFile.getParent().getFullPath();
                        // Linked files are resolved via their raw location
                        URI uri = eclipseFile.isLinked() ? eclipseFile.getPathVariableManager().resolveURI(eclipseFile.getRawLocationURI()) :  eclipseFile.getLocationURI();
                        try {
                            File file = EFS.getStore(uri).toLocalFile(EFS.NONE, new NullProgressMonitor());
                            // Counted only after the location resolves; a file whose store lookup
                            // fails is logged, left out of the count and not converted.
                            fileToProcessCount++;
                            dirs.putIfAbsent(destination, new ArrayList<File>());
                            dirs.get(destination).add(file);
                        } catch (CoreException e) {
                            CommonPlugin.logError(this.getClass(), e.getMessage(), e);
                        }
                    }
                }
            }
        }

        // Header first, then log entries, finally report footer
        String sourcePath = dirs.keySet().toString();
        String destinationPath = Messages.getString("ConvertSelectedModelHandler.ConversionDestinationSameAsSource"); //$NON-NLS-1$
        StringBuilder allReportEvents = new StringBuilder();
        // The report's event callback appends to `allReportEvents`, so the header and summary can
        // be placed around the events once all folders are done.
        mReport = new DefaultConversionReportHandler(fileToProcessCount, sourcePath, destinationPath, allReportEvents::append);
        
        // `HashMap` iteration order is unspecified, so folders are converted in no particular
        // order.
        for (Map.Entry<IPath, List<File>> dir : dirs.entrySet()) {
            IPath destination = dir.getKey();
            List<File> resources = dir.getValue();
            convertFilesInDirectory(destination, resources);
            // After a cancel the remaining folders are skipped, but the report for the work done
            // so far is still opened below.
            if (mOverwriteHandler.mCancelled) {
                break;
            }
        }
        

        // Write the accumulated report into an editor window
        Display.getDefault().asyncExec(() -> {
            // Runs later on the UI thread. If no page is active, the report is not shown.
            IWorkbenchPage page= PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            if (page != null) {
                String reportName = Messages.format("ImportPlainTextModelsWizard.ConversionReportTitle", mReport.mDateTimeStarted); //$NON-NLS-1$    
                // Header first, then every event collected during conversion, then the summary
                // with the totals.
                String inputString = mReport.getHeader() + allReportEvents.toString() + mReport.getSummary();
                StringEditorInput input = new StringEditorInput(reportName, inputString);
                try {
                    page.openEditor(input, "org.eclipse.ui.DefaultTextEditor"); //$NON-NLS-1$
                } catch (PartInitException e1) {
                    CommonPlugin.logError(this.getClass(), e1.getMessage(), e1);
                }
            }
        });
        
        return null;
    }
    
    /**
     * Passes false for `createDirectoryStructure`, so every file lands directly in `destination`.
     * Passes false for `overwriteAll`, so each existing target goes through `mOverwriteHandler`.
     * Every model type is allowed.
     */
    private void convertFilesInDirectory(IPath destination, List<File> resources) {
        File source = new File(destination.toOSString());
        ImportPlainTextModelOperation convert = new ImportPlainTextModelOperation(destination, resources,
                source, false, mOverwriteHandler, false, Context.DEFAULT_CHARSET.toString(),
                MTextModelType.class.getEnumConstants(), mReport);
        try {
            // Runs synchronously on the current thread. A failure is logged and `execute` moves on
            // to the next folder unless the cancel flag is set.
            convert.run(new NullProgressMonitor());
        } catch (InvocationTargetException | InterruptedException e) {
            CommonPlugin.logError(this.getClass(), e.getMessage(), e);
        } 
    }
}
