/*
 * Creates a style collection file named Default.styleCollection at the root of the project chosen
 * on TonicStyleCollectionWizardPage, then opens it in an editor. On finish, the page's project and
 * default-styles choice are captured, and doFinish runs inside a progress operation. Within it,
 * createNewFile asks before overwriting, and openContentStream supplies either generated default
 * styles or an empty StyleCollection element. The editor is opened afterwards on the display
 * thread. addPages must have created the page before performFinish reads from it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class TonicStyleCollectionWizard extends Wizard implements INewWizard {
    private static final String STYLE_COLLECTION_FILE_NAME = "Default.styleCollection";
    private static final String STYLE_COLLECTION_CONTENT = "<StyleCollection xmlns=\"urn:dorrevia:mtext:tonic:dom\">\n</StyleCollection>";
    /**
     * Kept from init so that addPages can hand it to the page, which takes the preselected project
     * from it.
     */
    private IStructuredSelection mWorkbenchSelection;
    private TonicStyleCollectionWizardPage mPage;
    /**
     * When true, doFinish schedules opening the written file in an editor.
     */
    private boolean mOpenEditor = true;

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        mWorkbenchSelection = selection;
        setWindowTitle(getTitle());
    }

    @Override
    public void addPages() {
        mPage = new TonicStyleCollectionWizardPage(mWorkbenchSelection);
        addPage(mPage);
    }

    /**
     * Returns a serialized default StyleCollection built by ContentDesignerDOMUtils when the
     * checkbox was ticked, and otherwise the fixed empty StyleCollection element. createNewFile
     * closes the stream after writing it.
     */
    protected InputStream openContentStream(IContainer container, IFile file, boolean generateDefaultStyles)
            throws IOException {
        if (generateDefaultStyles) {
            StyleCollection defaultStyleCollection = ContentDesignerDOMUtils.createDefaultStyleCollection();
            return ContentDesignerDOMUtils.elementToStream(defaultStyleCollection);
        }
        byte[] content = STYLE_COLLECTION_CONTENT.getBytes();
        return new ByteArrayInputStream(content);
    }

    protected String getTitle() {
        return Messages.getString("TonicStyleCollectionWizard.WIZARD_TITLE");
    }

    @Override
    public boolean performFinish() {
        // Both page values are read here, before the operation starts, and kept as finals so that
        // the runnable works only on captured values and not on the page's widgets.
        final IProject project = mPage.getProject();
        final boolean generateDefaultStyles = mPage.generateDefaultStyles();
        IRunnableWithProgress op = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
                try {
                    doFinish(project, STYLE_COLLECTION_FILE_NAME, monitor, generateDefaultStyles);
                }
                catch (CoreException e) {
                    // CoreException is wrapped because IRunnableWithProgress.run may only throw
                    // InvocationTargetException or InterruptedException. monitor.done runs whether
                    // or not creation failed.
                    throw new InvocationTargetException(e);
                }
                finally {
                    monitor.done();
                }
            }
        };
        return CommonPlugin.busyCursorWhile(getShell(),
                Messages.format("TonicStyleCollectionWizard.CREATE_FILE_OPERATION_FAILED", STYLE_COLLECTION_FILE_NAME),
                op);
    }

    protected void doFinish(IProject project, String fileName, IProgressMonitor monitor, boolean generateDefaultStyles)
            throws CoreException {
        // The task has two work units: one after the file is written and one after the editor open
        // has been scheduled.
        monitor.beginTask(getCreatingFileMessage(fileName), 2);
        final IFile file = createNewFile(project, fileName, monitor, generateDefaultStyles);
        monitor.worked(1);
        if (mOpenEditor) {
            monitor.setTaskName(getOpeningFileMessage());
            // The workbench page is reached on the display thread, so asyncExec queues the open
            // there and returns at once. A PartInitException therefore surfaces on that thread and
            // not in this operation.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                    try {
                        IDE.openEditor(page, file, true);
                    }
                    catch (PartInitException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        monitor.worked(1);
    }

    protected String getOpeningFileMessage() {
        return Messages.getString("SimpleNewFileWizard.OPENING_FILE");
    }

    protected String getCreatingFileMessage(String fileName) {
        return Messages.format("SimpleNewFileWizard.CREATING_FILE", fileName);
    }

    protected IFile createNewFile(IProject project, String fileName, IProgressMonitor monitor,
                                  boolean generateDefaultStyles) throws CoreException {
        IFile file = project.getFile(new Path(fileName));
        if (file.exists()) {
            // If the file exists and the user cancels the question, the existing file is returned
            // unchanged, and doFinish still goes on to open it.
            if (!CommonPlugin.questionOkCancelMessage(getShell(),
                    Messages.getString("TonicStyleCollectionWizard.FILE_ALREADY_EXISTS"),
                    Messages.getString("TonicStyleCollectionWizard.DO_YOU_WANT_TO_OVERWRITE_FILE"))) {
                return file;
            }
        }
        try {
            InputStream stream = openContentStream(project, file, generateDefaultStyles);
            if (file.exists()) {
                // Overwriting passes force and keepHistory as true, so the previous contents are
                // kept in local history.
                file.setContents(stream, true, true, monitor);
            }
            else {
                file.create(stream, true, monitor);
            }
            stream.close();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }
}
