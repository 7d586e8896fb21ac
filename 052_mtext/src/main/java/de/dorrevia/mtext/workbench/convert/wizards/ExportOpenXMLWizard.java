/*
 * Exports an MTEXT document to OpenXML, taking either the document open in the active editor or a
 * workspace file chosen on a selection page. init decides which source applies and which pages to
 * show. performFinish reads the destination from mExportPage and writes either into a workspace
 * file or onto the file system. An editor document is written directly with XWPFWriter, while a
 * workspace file is passed as a stream to OpenXmlExporter. Failures are logged and shown in an
 * error dialog, and performFinish then returns false.
 */
package de.dorrevia.mtext.workbench.convert.wizards;

import de.dorrevia.mtext.convert.xwpf.XWPFWriter;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.convert.ConvertPlugin;
import de.dorrevia.mtext.workbench.convert.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * A wizard for exporting MTEXT files to OpenXML format.
 */
public class ExportOpenXMLWizard extends Wizard implements IExportWizard {

    /**
     * Dialog-settings key that stores the last external export folder between runs; init reads it,
     * and only an export to the file system writes it.
     */
    private final String           LAST_XML_EXPORT_FOLDER = "lastXmlExportFolder";

    private SelectExportDestinationWizardPage    mExportPage;

    private SelectExportDocumentWizardPage  mSelectionPage;
    
    private Document mExportDocument;
    
    private IFile mExportFile;

    /**
     * Result of performFinish; it becomes true only after an export body completed without an
     * exception.
     */
    private boolean             returnCode             = false;

    /**
     * Create a new wizard for exporting MTEXT files to OpenXML format.
     */
    public ExportOpenXMLWizard() {
        super();
        // Required so that performFinish can run the export through getContainer().run with a
        // progress monitor.
        setNeedsProgressMonitor(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        setWindowTitle(Messages.getString("ExportOpenXMLWizard.WIZARD_TITLE"));
        // A single selected document file takes precedence over the active editor; the editor is
        // consulted only when no such file is selected.
        mExportFile = getSelectedDocument(selection);
        if (mExportFile == null) {
            IEditorPart editor = workbench.getActiveWorkbenchWindow().getActivePage().getActiveEditor();
            if (editor != null) {
                // The editor's adapter supplies the Document to export directly; if it returns
                // null, the document selection page is used instead.
                mExportDocument = editor.getAdapter(Document.class);
            } else {
                mExportDocument = null;                
            }
            if (mExportDocument != null) {
                // With an editor document there is nothing to choose, so only the destination page
                // is added.
                mExportPage = new SelectExportDestinationWizardPage("DestinationSelectionPage", mExportDocument);
            } else {
                // mExportFile is null here, so the selection page starts without a preselected
                // file; the destination page is linked to it.
                mSelectionPage = new SelectExportDocumentWizardPage("DocumentSelectionPage", mExportFile);
                mExportPage = new SelectExportDestinationWizardPage("DestinationSelectionPage", mSelectionPage);
                addPage(mSelectionPage);            
            }            
        } else {
            mSelectionPage = new SelectExportDocumentWizardPage("DocumentSelectionPage", mExportFile);
            mExportPage = new SelectExportDestinationWizardPage("DestinationSelectionPage", mSelectionPage);
            addPage(mSelectionPage);
        }
        addPage(mExportPage);
        // Prefills the external destination from the stored setting, which may be absent on a
        // first run.
        mExportPage.setLastExternalExportFolder(ConvertPlugin.getDefault().getDialogSettings().get(LAST_XML_EXPORT_FOLDER));
    }

    private IFile getSelectedDocument(IStructuredSelection selection) {
        // Only a selection of exactly one element is considered; for example, two selected files
        // yield null, and the user picks the document on the selection page.
        if (selection.size() == 1) {
            Object selected = selection.getFirstElement();
            if (selected instanceof IFile) {
                IFile file = (IFile) selected;
                WorkbenchResourceType fileType = WorkbenchResourceType.getResourceType(file);
                // Both DOCUMENT and DOCUMENT_CONTAINER resource types are accepted; files of any
                // other type are ignored.
                if (fileType.equals(WorkbenchResourceType.DOCUMENT) || fileType.equals(WorkbenchResourceType.DOCUMENT_CONTAINER)) {
                   return file;
                }
            }
        }        
        return null;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish() {
        try {
            // fork=false runs the export in the UI thread and cancelable=false disables
            // cancelling, which lets the catch block below open an ErrorDialog directly.
            getContainer().run(false, false, new IRunnableWithProgress() {
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    FileOutputStream fos = null;
                    ByteArrayOutputStream os = null;
                    ByteArrayInputStream is = null;
                    IPath target = mExportPage.getExportPath();
                    try {
                        if (mExportPage.getExportTarget().equals(SelectExportDestinationWizardPage.ExportTarget.workspace)) {
                            // Workspace files are written from an InputStream, so the converted
                            // output is first buffered in memory in os and then wrapped in is.
                            IFile targetFile = ResourcesPlugin.getWorkspace().getRoot().getFile(target);
                            os = new ByteArrayOutputStream();
                            if (mExportDocument != null) {
                                XWPFWriter writer = new XWPFWriter();
                                writer.convert(mExportDocument, os);
                            } else {
                                if (mSelectionPage == null) {
                                    throw new IOException(Messages.getString("ExportOpenXMLWizard.ERROR_LOADING_INPUT_DOCUMENT"));
                                }                                
                                // The workspace path returned by the selection page is resolved at
                                // finish time, so the page's result, not the initial selection,
                                // decides the input file.
                                mExportFile = ResourcesPlugin.getWorkspace().getRoot().getFile(mSelectionPage.getResult());
                                OpenXmlExporter exporter = new OpenXmlExporter();
                                // The name of the output file is passed to the exporter together
                                // with the source contents; for a target of /proj/out/report.docx
                                // this is "report.docx".
                                exporter.convert(target.lastSegment(), mExportFile.getContents(), os);
                            }
                            is = new ByteArrayInputStream(os.toByteArray());
                            if (!targetFile.exists()) {
                                // A new file is created with force=true; an existing one is
                                // replaced through setContents with force=false and
                                // keepHistory=true, so its previous contents stay in local
                                // history.
                                targetFile.create(is, true, monitor);
                            } else {
                                targetFile.setContents(is, false, true, monitor);
                            }
                            returnCode = true;
                        } else {
                            File targetFile = target.toFile();
                            if (!targetFile.exists()) {
                                // FileOutputStream truncates an existing file, so an earlier
                                // export at the same path is overwritten without asking.
                                targetFile.createNewFile();
                            }
                            fos = new FileOutputStream(targetFile);
                            if (mExportDocument != null) {
                                XWPFWriter writer = new XWPFWriter();
                                writer.convert(mExportDocument, fos);
                            } else {
                                if (mSelectionPage == null) {
                                    throw new IOException(Messages.getString("ExportOpenXMLWizard.ERROR_LOADING_INPUT_DOCUMENT"));
                                }                                
                                mExportFile = ResourcesPlugin.getWorkspace().getRoot().getFile(mSelectionPage.getResult());
                                OpenXmlExporter exporter = new OpenXmlExporter();
                                exporter.convert(target.lastSegment(), mExportFile.getContents(), fos);
                            }
                            returnCode = true;
                            // Only file-system exports update the remembered folder; workspace
                            // exports leave it unchanged.
                            ConvertPlugin.getDefault().getDialogSettings().put(LAST_XML_EXPORT_FOLDER, mExportPage.getLastExportFolder());
                        }
                    } catch (Exception e) {
                        // Any exception ends the export here, including the IOException thrown
                        // when no selection page exists. returnCode is not set on this path, and
                        // the user sees the error dialog.
                        CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                        ErrorDialog dialog = new ErrorDialog(Display.getDefault().getActiveShell(),
                                Messages.getString("ExportOpenXMLWizard.ERROR_TITLE"),
                                Messages.getString("ExportOpenXMLWizard.ERROR_MESSAGE"),
                                new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.convert", e.getLocalizedMessage()),
                                IStatus.ERROR);
                        dialog.open();
                    } finally {
                        // All three streams are closed whether the export succeeded or not; a
                        // failure while closing is only logged and does not change returnCode.
                        try {
                            if (os != null) {
                                os.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                        }
                    }
                }
            });
        } catch (InvocationTargetException e) {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
        } catch (InterruptedException e) {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
        }
        // A false result keeps the wizard open; true lets it close.
        return returnCode;
    }
}
