/*
 * Imports the selected DOCX files into a workspace project by converting each one into template
 * resources. The wizard's single page supplies the source-to-destination map, converter flags,
 * overwrite choice and target project, and performFinish runs the conversion through the workbench
 * progress service. Each source file gets its own ConverterDocxToTonic, but all of them share one
 * CommonWorkspaceOutputStreamFactory. That factory's streams hold their output in memory and write
 * a workspace file only when closed. It also remembers which files this run created, so later
 * writes to the same name are not prompted, and an overwrite-all answer applies to every following
 * document.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.tonic.docx.docx2tonic.ConverterDocxToTonic;
import de.dorrevia.mtext.tonic.docx.docx2tonic.DocxOutputResources;
import de.dorrevia.mtext.tonic.migration.utils.OutputStreamFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class DocxImportWizard extends Wizard implements IImportWizard
{

    public static final String DEFAULT_INPUT_EXTENSION = ".docx";

    public static final String DEFAULT_OUTPUT_EXTENSION = ".template";

    private DocxImportWizardPage mDocxSelectionImportPage;

    public DocxImportWizard()
    {
        setWindowTitle(Messages.getString("DocxImportWizard.WizardTitle"));
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        // The page is built here because the workbench calls init before addPages, so the page
        // exists by the time addPages registers it.
        this.mDocxSelectionImportPage = new DocxImportWizardPage("DocxImportWizardPage", selection);
    }

    @Override
    public boolean performFinish()
    {
        // Preferences are saved before the conversion starts, so they are kept even when the
        // import later fails.
        this.mDocxSelectionImportPage.storePreferences();

        Map<File, String> targetFilesMap = this.mDocxSelectionImportPage.getTargetFilesMap();
        int flags = this.mDocxSelectionImportPage.getFlags();
        boolean overwrite = this.mDocxSelectionImportPage.isOverwriteExisting();
        IProject targetProject = this.mDocxSelectionImportPage.getTargetProject();

        try
        {
            // With fork set to false the runnable stays on the UI thread, where the error dialogs
            // and overwrite prompts it opens can be shown. The second argument makes the operation
            // cancelable.
            PlatformUI
                .getWorkbench()
                .getProgressService()
                .run(false, true, new IRunnableWithProgress()
                {
                    @Override
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                    {
                        runConverter(targetFilesMap, targetProject, flags, overwrite, monitor);
                    }
                });
        }
        catch (InvocationTargetException e)
        {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
            WizardUtils.showException(e, e.getLocalizedMessage(), getClass());
            return false;
        }
        catch (InterruptedException e)
        {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
            WizardUtils.showException(e, e.getLocalizedMessage(), getClass());
            // Restores the interrupt flag that was cleared when InterruptedException was thrown.
            Thread.currentThread().interrupt();
            return false;
        }

        // The wizard closes even if single documents failed, because runConverter reports each
        // document's IOException itself and does not rethrow it.
        return true;
    }

    @Override
    public void addPages()
    {
        addPage(this.mDocxSelectionImportPage);
    }

    private void runConverter(Map<File, String> targetFilesMap, IProject targetProject, int flags, boolean overwrite,
        IProgressMonitor monitor)
    {
        // One factory serves all documents, so the created-file list and an overwrite-all answer
        // carry over from one document to the next.
        OutputStreamFactory factory = new CommonWorkspaceOutputStreamFactory(targetProject, overwrite, monitor);

        for (Map.Entry<File, String> entry : targetFilesMap.entrySet())
        {
            File document = entry.getKey();
            String destinationFile = entry.getValue();

            // Strips the extension from the destination, for example "forms/letter.template"
            // becomes "forms/letter". The destination must contain a dot: without one, lastIndexOf
            // returns -1 and substring throws.
            String prefix = destinationFile.substring(0, destinationFile.lastIndexOf('.'));
            DocxOutputResources outputResources = new DocxOutputResources(targetProject.getName(), prefix, factory);

            ConverterDocxToTonic converter = new ConverterDocxToTonic(document, destinationFile, outputResources, flags);
            // A failure is shown for its document only, and the loop goes on with the next entry.
            try
            {
                converter.run();
            }
            catch (IOException e)
            {
                CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                ErrorDialog.openError(getShell(), Messages.getString("DocxImportWizard.ImportFailedTitle"),
                    Messages.format("DocxImportWizard.ImportFailedMessage", document.toString()),
                    Status.error(e.getLocalizedMessage(), e));
            }
        }
    }

    /**
     * Creates streams that store converter output as files under the target project. The streams
     * also ask the user before replacing existing files.
     */
    public static class CommonWorkspaceOutputStreamFactory implements OutputStreamFactory
    {

        IProject mTargetProject;

        IProgressMonitor mMonitor;

        boolean mOverwrite;

        /**
         * Holds the names created by this factory, so a second write to the same name overwrites
         * without asking, and alreadyExists can answer for them.
         */
        List<String> mCreatedFiles = new ArrayList<>();

        public CommonWorkspaceOutputStreamFactory(IProject targetProject, boolean overwrite, IProgressMonitor monitor)
        {
            this.mTargetProject = targetProject;
            this.mMonitor = monitor;
            this.mOverwrite = overwrite;
        }

        @Override
        public OutputStream newOutputStream(final String filename) throws IOException
        {
            // Buffers the written bytes and stores them as a workspace file on close
            return new OutputStream()
            {
                ByteArrayInputOutputStream buffer = new ByteArrayInputOutputStream();

                // Only the single-byte write is overridden, so bulk writes go through
                // OutputStream's default loop one byte at a time into the buffer.
                @Override
                public void write(int b) throws IOException
                {
                    buffer.write(b);
                }

                @Override
                public void close() throws IOException
                {
                    // The filename is resolved relative to the target project, not the workspace
                    // root.
                    IFile file = mTargetProject.getFile(Path.fromOSString(filename));
                    IContainer parent = file.getParent();

                    try
                    {
                        // Missing intermediate folders are created first, because file.create
                        // needs an existing parent.
                        if (!parent.exists())
                        {
                            if (parent instanceof IFolder)
                            {
                                WorkspaceResourceUtils.createFolderRecursively((IFolder)parent, mMonitor);
                            }
                            else if (parent instanceof IProject)
                            {
                                // The project root cannot be created here. The exception is caught
                                // below and reported to the caller as an IOException.
                                throw new CoreException(new Status(
                                    IStatus.ERROR,
                                    "de.dorrevia.mtext.tonic.workbench.contentDesigner",
                                    Messages.format(
                                        "CommonWorkspaceOutputStreamFactory.TargetProjectDoesNotExist",
                                        parent.getName())));
                            }
                        }

                        if (file.exists())
                        {
                            // The prompt appears only when overwriting is off and the file existed
                            // before this run; files this factory created itself are replaced
                            // silently.
                            if (!mOverwrite && !mCreatedFiles.contains(filename))
                            {
                                int result =
                                    WizardUtils.askForOverwrite(null, file.getFullPath().toOSString(), true, false);

                                switch (result)
                                {
                                    // skip this file
                                    case 3:
                                        // Returning here leaves the existing file unchanged, and
                                        // the finally block still discards the buffer.
                                        return;
                                    // overwrite this and all following files
                                    case 4:
                                        // This changes the factory's shared flag, so every later
                                        // stream, including those for later documents, overwrites
                                        // without asking.
                                        mOverwrite = true;
                                        break;
                                    // Any other answer falls through to setContents and replaces
                                    // this file.
                                    default:
                                        break;
                                }
                            }
                            // Writes the buffered bytes without forcing (force false) and keeps
                            // local history (true).
                            file.setContents(buffer.toInputStream(), false, true, mMonitor);
                        }
                        else
                        {
                            file.create(buffer.toInputStream(), false, mMonitor);
                            // Only newly created files are recorded; files that existed before and
                            // were overwritten are not added.
                            mCreatedFiles.add(filename);
                        }

                    }
                    catch (CoreException e)
                    {
                        // The failure is logged and reported to the caller, so the import does
                        // not report success for a missing output file.
                        CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                        throw new IOException(e.getLocalizedMessage(), e);
                    }
                    finally
                    {
                        // The buffer is released on every path, including success, skip and
                        // failure, so its bytes never outlive this close call.
                        buffer.close();
                        super.close();
                    }
                }

            };
        }

        @Override
        public boolean alreadyExists(String filename)
        {
            // Reports only files created by this factory, not files that already existed in the
            // workspace.
            return mCreatedFiles.contains(filename);
        }

    }

}
