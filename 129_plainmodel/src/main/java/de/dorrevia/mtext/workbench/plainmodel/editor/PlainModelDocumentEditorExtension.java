/*
 * Gives the document editor inplace editing for plain and normal models, and a way to create a new
 * plain model from a selected file. createModelFromSelection runs NewPlainModelWizard as a modal
 * dialog. It writes the given content into the created model through a
 * PlainModelInplaceEditingSupport and writes the processed document back into the input file. It
 * then either returns that support or opens the new model in an editor through SleepAndOpen.
 */
package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.doceditor.core.DocumentEditorExtension;
import de.dorrevia.mtext.workbench.doceditor.core.InplaceEditingSupport;
import de.dorrevia.mtext.workbench.plainmodel.wizard.NewPlainModelWizard;
import de.dorrevia.mtext.workbench.plainmodel.wizard.TemplateSelectionComposite;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.ide.IDE;
import org.eclipse.albireo.internal.FocusHandler;

public class PlainModelDocumentEditorExtension implements DocumentEditorExtension
{

    /**
     * Each call creates a new support bound to the given file; model types other than PLAIN and
     * NORMAL get null.
     */
    public InplaceEditingSupport getInplaceEditing(IFile model, MTextModelType modelType)
    {
        if (!MTextModelType.PLAIN.equals(modelType) && !MTextModelType.NORMAL.equals(modelType))
        {
            return null;
        }
        return new PlainModelInplaceEditingSupport(model);
    }

    public boolean isInplaceEditingSupported(MTextModelType modelType)
    {
        if (!MTextModelType.PLAIN.equals(modelType) && !MTextModelType.NORMAL.equals(modelType))
        {
            return false;
        }
        return true;
    }

    /**
     * <p>Open the NewPlainModelWizard.</p>
     * <p>If the input file is of an allowed template resource type, it is used as the
     *    template of the new model and the editing support is returned.</p>
     * <p>Otherwise the created model is opened in an editor and null is returned.</p>
     */
    public InplaceEditingSupport createModelFromSelection(IFile inputFile,
                                                          Content content)
        throws IOException, CoreException
    {
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final Shell shell = workbench.getActiveWorkbenchWindow().getShell();
        final NewPlainModelWizard wizard = new NewPlainModelWizard();
        // A null input file gives the wizard an empty selection.
        final StructuredSelection selection = inputFile == null ? 
                                              StructuredSelection.EMPTY :
                                              new StructuredSelection(inputFile);
        wizard.init(workbench, selection);
        final WizardDialog dialog = new WizardDialog(shell, wizard);
        dialog.create();
        dialog.setBlockOnOpen(true);
        
        // The template check is done before the dialog opens, because the template path must be
        // set on the wizard in advance.
        WorkbenchResourceType documentType = WorkbenchResourceType.UNKNOWN;
        boolean doOpen = true;
        if (inputFile != null) {
            documentType = WorkbenchResourceType.getResourceType(inputFile);
            // For an allowed template type, the file's workspace path becomes the wizard's
            // template and no editor is opened; the caller gets the editing support back instead.
            boolean isTestFile = TemplateSelectionComposite.isAllowedResourceType(documentType);
            if (isTestFile) {
                final String fullname = inputFile.getFullPath().toString();
                wizard.setTemplateFile(fullname);
                doOpen = false;
            }
        }
        // The wizard never opens an editor itself; opening happens below, after the content has
        // been written.
        wizard.setOpenEditor(false);
        // Cancelling returns null before any file is written.
        if (dialog.open() != Window.OK) return null;
        final IProgressMonitor monitor = new NullProgressMonitor();
        
        final IFile modelFile = wizard.getCreatedFile();

        PlainModelInplaceEditingSupport result = new PlainModelInplaceEditingSupport(modelFile);
        // Marks the support as PLAIN, so saveResult processes the content as a plain model and
        // passes no original model text.
        result.setModelType(MTextModelType.PLAIN);

        // Receives the processed document that saveResult writes; this text then replaces the
        // input file's content.
        final CharArrayReaderWriter changedContent = new CharArrayReaderWriter();
        try {
            // The main content is read as UTF-8 and saved into the created model file.
            Reader contentText = new InputStreamReader(content.getMainContentStream(), "UTF-8");
            result.saveResult(contentText, monitor, changedContent);
            
            // The input file is written back only if it still exists; any other resource type
            // reaches the default branch and is left as it is.
            if (inputFile != null && inputFile.exists()) {
                switch (documentType) {
                case MODEL:
                case DOCUMENT:
                    // The provider stays connected only while the document is replaced and saved,
                    // and is disconnected in finally even if saving fails; true lets the save
                    // overwrite.
                    TextFileDocumentProvider contentProvider =
                        new TextFileDocumentProvider();
                    contentProvider.connect(inputFile);
                    try {
                        final IDocument document =
                            contentProvider.getDocument(inputFile);
                        document.set(changedContent.toString());
                        contentProvider.saveDocument(monitor, inputFile, document,
                            true);
                    } finally {
                        contentProvider.disconnect(inputFile);
                    }
                    break;
                case DOCUMENT_CONTAINER:
                    // A document container takes the processed text as its new main content and
                    // stores its compressed data. The support also keeps that compressed data as
                    // its test document content.
                    content.setMainContent(changedContent.toReader(), "UTF-8");
                    inputFile.setContents(content.getCompressedDataStream(),
                        IFile.FORCE, monitor);
                    result.setTestDocumentContent(content.getCompressedDataStream());

                    break;
                default:
                    break;
                }
            }
        } catch (Content.ContentCompressionException e) {
            // unwind() turns the compression failure into the exception that is thrown.
            throw e.unwind();
        }
        
        if (doOpen) {
            // open the editor from another thread after a short delay
            new Thread(new SleepAndOpen(modelFile)).start();
            return null;
        } else {
            return result;
        }
    }

    /**
     * Waits 100 ms on its own thread, then posts the editor opening to the display thread with
     * asyncExec, because workbench pages may only be used there. An interrupted sleep just opens
     * the editor sooner.
     */
    static class SleepAndOpen implements Runnable {
        final IFile mCreatedFile;

        SleepAndOpen(IFile createdFile) {
            mCreatedFile = createdFile;
        }

        public void run() {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                    try {
                        // Sets a static FocusHandler flag before opening; a PartInitException is
                        // rethrown unchecked on the display thread.
                        FocusHandler.IGNORE_WORKAROUND377104_EVENT = true;
                        IDE.openEditor(page, mCreatedFile, true);
                    } catch (PartInitException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }
}
