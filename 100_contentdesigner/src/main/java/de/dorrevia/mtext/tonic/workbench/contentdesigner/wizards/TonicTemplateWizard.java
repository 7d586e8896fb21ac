/*
 * Creates a new template file through the SimpleNewFileWizard flow and opens it in an editor. The
 * content is an empty RootPart template serialized by ContentDesignerDOMUtils, and the main page
 * is TonicTemplatePage. doFinish writes the file and then schedules the editor open on the display
 * thread.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDOMUtils;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class TonicTemplateWizard extends SimpleNewFileWizard {
    @Override
    protected InputStream openContentStream(IContainer container, IFile file) throws IOException {
        // Each call builds a fresh empty template, so every new file starts from the same content
        // whatever container or file is passed in.
        RootPart template = ContentDesignerDOMUtils.createEmptyTemplate();
        return ContentDesignerDOMUtils.elementToStream(template);
    }

    @Override
    protected String getTitle() {
        return Messages.getString("TonicTemplateWizard.Title");
    }

    @Override
    protected SimpleNewFileWizardMainPage createMainPage() {
        return new TonicTemplatePage(mWorkbenchSelection);
    }

    @Override
    protected String getPluginId() {
        return "de.dorrevia.mtext.tonic.workbench.contentDesigner";
    }

    @Override
    protected void doFinish(String containerName, String fileName, IProgressMonitor monitor) throws CoreException {
        // Writing the file and scheduling the editor each report one unit of this task.
        monitor.beginTask(getCreatingFileMessage(fileName), 3);
        final IFile file = createNewFile(containerName, fileName, monitor);
        monitor.worked(1);
        openFileInEditor(monitor, file);
    }

    public void openFileInEditor(IProgressMonitor monitor, final IFile file) {
        monitor.setTaskName(getOpeningFileMessage());
        // Queued with asyncExec because the workbench page must be reached on the display thread.
        // This method returns before the editor is open, and a PartInitException is rethrown on
        // the display thread.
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
        monitor.worked(1);
    }
}
