/*
 * Imports a list of ISIS IMP files from the file system into a workspace folder as MTEXT .mtx
 * documents, repeating the subfolder structure found below the import folder. execute creates one
 * IMPReader and, for each file, resolves and creates its target folder. importFile then reads the
 * file, serializes the document as UTF-8 into memory and hands it to writeFile. Existing targets
 * are overwritten according to mOverwriteState, which queryOverwrite can change for the rest of
 * the run. A failure in one file does not stop the loop; addError collects it and getStatus
 * reports it afterwards, while a cancel from the overwrite query aborts the whole operation.
 */
package de.dorrevia.mtext.workbench.convert.wizards;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.convert.isis.IMPReader;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6Configuration;
import de.dorrevia.mtext.editor.model.MTextRawDocumentWriter;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.convert.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 * A workspace modify operation that imports documents in ISIS IMP format and saves the corresponding MTEXT in the workspace.
 */
public class ImportIsisExternalTextBlockOperation extends WorkspaceModifyOperation {
    
    /**
     * Keeps track which files may be overwritten without a user query dialog.
     */
    private enum OverwriteState {
        /**
         * ask consults mOverwriteCallback for each existing file, none keeps every existing file,
         * and all overwrites every existing file.
         */
        ask, none, all
    };
    /**
     * Errors collected during execute, one status per failed file, read by getStatus after the
     * run.
     */
    private final List<IStatus> mFailures = new ArrayList<IStatus>();
    private final List<File> mResources;
    private final IPath mDestination;
    private final File mImportFolder;
    private IOverwriteQuery mOverwriteCallback;
    /**
     * Starts as all or ask, set by the constructor, and can switch to all or none after an answer
     * in queryOverwrite.
     */
    private OverwriteState mOverwriteState;
    private String mEncoding;
    

    /**
     * Creates a new ImportIsisExternalTextBlockOperation object.
     * 
     * @param destination
     *            the destination path in the workspace
     * @param resources
     *            the resources to be imported
     * @param importFolder
     *            the folder the resources are imported from
     * @param overwriteCallback
     *            asked before an existing file is overwritten
     * @param overwriteAll
     *            true if existing files should be overwritten without asking
     * @param encoding
     *            the encoding of the imported files
     */
    public ImportIsisExternalTextBlockOperation(IPath destination, List<File> resources, File importFolder, IOverwriteQuery overwriteCallback, boolean overwriteAll,
            String encoding) {
        mDestination = destination;
        mResources = resources;
        mImportFolder = importFolder;
        mOverwriteCallback = overwriteCallback;
        mOverwriteState = overwriteAll ? OverwriteState.all : OverwriteState.ask;
        mEncoding = encoding;
    }

    /*
     * Creates all missing folders of the given workspace path, starting at the project.
     */
    private IContainer createFromRoot(IPath path) throws CoreException {
        // Segment 0 is taken as the project name and each further segment as a nested folder; for
        // example, /proj/a/b creates proj/a and then proj/a/b where they are missing. The project
        // itself is not created here.
        int segmentCount = path.segmentCount();
        IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();
        IContainer result = workspace.getRoot().getProject(path.segment(0));
        for (int i = 1; i < segmentCount; i++) {
            result = result.getFolder(new Path(path.segment(i)));
            // Missing folders are created with force=false and local=true.
            if (!result.exists()) {
                ((IFolder) result).create(false, true, null);
            }
        }
        return result;
    }    

    /* (non-Javadoc)
     * @see org.eclipse.ui.actions.WorkspaceModifyOperation#execute(org.eclipse.core.runtime.IProgressMonitor)
     */
    protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException {
        // The work total is 1 for setup plus 2 per file: one unit after reading and one after
        // serializing. A file that fails early reports fewer units.
        monitor.beginTask(Messages.getString("ImportIsisOperation_ImportingStatus"), 1 + 2 * mResources.size());
        
        DocumentUserInformationProvider user = CommonPlugin.getInstance().getDocumentUserInformationProvider();
        
        UI ui = UI.getInstance();

        IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();
        // The destination must already exist as a container in the workspace; the name of its
        // project determines the FolderName passed to the reader.
        IContainer destFolder = (IContainer) workspace.getRoot().findMember(mDestination);
        FolderName project = FolderName.fromProjectName(destFolder.getProject().getName(), true);
        
        FontData defaultFontData = ui.getFontManager().getFont(ui.getDefaultFont());
        
        // One reader is shared by all files; it gets the default font, the global settings and the
        // font aliases, and the two encoding names UTF-8 and mEncoding.
        IMPReader reader = new IMPReader(user, defaultFontData, ui.getGlobalSettings(), ui.getFontNameAliases(), "UTF-8", mEncoding);
        IContainer lastContainer = null;
        monitor.worked(1);
        for (int i = 0; i < mResources.size(); ++i) {
            File resource = mResources.get(i);
            monitor.subTask(resource.getAbsolutePath());
            IContainer container = getDestinationFolder(destFolder, resource);
            // Folder creation runs only when the target differs from the previous file's. For
            // example, files in a, a, b call createFromRoot twice, but files in a, b, a call it
            // three times.
            if (!container.equals(lastContainer)) {
                createFromRoot(container.getFullPath());
                lastContainer = container;
            }
            // A failed import has already been recorded in mFailures, so the loop simply continues
            // with the next file.
            importFile(resource, reader, project, container, monitor);
        }
    }
    
    private IContainer getDestinationFolder(IContainer destFolder, File file) {
        // Walks up from the file's parent until it reaches mImportFolder, so every resource must
        // lie beneath the import folder. For example, import folder /in and file /in/x/y/f.imp
        // give the elements [x, y] and the container destFolder/x/y.
        file = file.getParentFile();
        ArrayList<String> pathElements = new ArrayList<String>();
        while (!file.equals(mImportFolder)) {
            // Inserting at index 0 keeps the elements in top-down order even though the walk goes
            // upwards.
            pathElements.add(0, file.getName());
            file = file.getParentFile();
        }
        for (int i=0; i < pathElements.size(); ++i) {
            destFolder = destFolder.getFolder(new Path(pathElements.get(i)));
        }
        return destFolder;
    }
    
    private String removeFileExtension(String name) {
        // Cuts at the last dot: "text.imp" becomes "text", "a.b.imp" becomes "a.b", and a name
        // without a dot is returned unchanged.
        int idx = name.lastIndexOf('.');
        if (idx > -1) {
            name = name.substring(0, idx);
        }
        return name;
    }
    
    boolean importFile(File file, IMPReader reader, FolderName project, IContainer destinationFolder, IProgressMonitor monitor) {
        UI ui = UI.getInstance();
        
        Document document;
        try (InputStream in = new FileInputStream(file)) {
            // The document name keeps the full file name, while the name without its extension
            // plus "_" is passed to the reader as a separate argument.
            document = reader.read(project, new DocumentName(project, file.getName()), removeFileExtension(file.getName()) + "_", in);
        } catch (FileNotFoundException e) {
            // A missing file and other read errors are reported with different messages; in both
            // cases the file is skipped and false is returned.
            addError(Messages.formatString("ImportIsisOperation_FileNotFound", file, e.getLocalizedMessage()), e);
            return false;
        } catch (IOException e) {
            addError(Messages.formatString("ImportIsisOperation_ImportError", file, e.getLocalizedMessage()), e);
            return false;
        }
        monitor.worked(1);
        MTextDocumentWriter6Configuration writerConfiguration = new MTextDocumentWriter6Configuration("UTF-8",
                ui.getGlobalSettings(), Constants.getSystemLineSeparator());

        MTextRawDocumentWriter writer = ui.createRawWriter(writerConfiguration);
        // The document is serialized into memory first because writeFile, like the workspace file
        // API, takes an InputStream.
        ByteArrayInputOutputStream data = new ByteArrayInputOutputStream();
        IFile destFile;
        try {
            // The target keeps the source's base name with the .mtx extension; for example,
            // text.imp becomes text.mtx in destinationFolder.
            destFile = destinationFolder.getFile(new Path(removeFileExtension(file.getName()) + ".mtx"));
            writer.saveDocument(document, CharsetHelper.newOutputStreamWriter(data, "UTF-8"));
            monitor.worked(1);
        } catch (IOException e) {
            addError(Messages.formatString("ImportIsisOperation_InternalImportError", file, e.getLocalizedMessage()), e);
            return false;
        }
        return writeFile(destFile, data.toInputStream());
    }
    
    boolean queryOverwrite(IPath resourcePath) throws OperationCanceledException {
        switch (mOverwriteState) {
            case none:
                return false;
            case all:
                return true;
            default:
                // The query receives the workspace path without its leading slash, for example
                // proj/a/text.mtx.
                String overwriteAnswer = mOverwriteCallback.queryOverwrite(resourcePath.makeRelative().toString());
                if (overwriteAnswer.equals(IOverwriteQuery.CANCEL)) {
                    // writeFile catches only CoreException, so this cancel propagates out of
                    // execute and ends the whole import.
                    throw new OperationCanceledException("");
                }
                if (overwriteAnswer.equals(IOverwriteQuery.NO)) {
                    return false;
                } else if (overwriteAnswer.equals(IOverwriteQuery.NO_ALL)) {
                    mOverwriteState = OverwriteState.none;
                    return false;
                } else if (overwriteAnswer.equals(IOverwriteQuery.ALL)) {
                    // ALL and NO_ALL are remembered, so later files are decided without asking;
                    // any answer other than NO, NO_ALL or CANCEL counts as yes for this file.
                    mOverwriteState = OverwriteState.all;
                }
                return true;
        }
    }
    
    private boolean writeFile(IFile destFile, InputStream data) {
        try {
            if (!destFile.exists()){
                // A new file is created with force=true; an existing one is overwritten with
                // force=true and keepHistory=true, and only when queryOverwrite allows it.
                destFile.create(data, true, new NullProgressMonitor());
            } else if (queryOverwrite(destFile.getFullPath())) {
                destFile.setContents(data, true, true, new NullProgressMonitor());
            }
        } catch (CoreException e) {
            addError(Messages.formatString("ImportIsisOperation_FileWriteError", destFile, e.getLocalizedMessage()), e);
            return false;
        }
        // A declined overwrite also returns true, so the file is skipped without being counted as
        // an error.
        return true;
    }
    
    void addError (String message, Throwable e) {
        // The log entry uses the exception's own message, while the stored status carries the
        // formatted, localized message together with the exception.
        CommonPlugin.logError(getClass(), e.getMessage(), e);
        IStatus s = new Status(IStatus.ERROR,"de.dorrevia.mtext.workbench.convert", message, e);
        mFailures.add(s);
    }
    
    /**
     * Returns the status of the operation with problems collected in a {@link MultiStatus}.
     */
    public IStatus getStatus() {
        // With no failures the shared OK status is returned; otherwise all collected statuses are
        // wrapped in one MultiStatus of severity ERROR.
        if (mFailures.size() == 0) {
            return Status.OK_STATUS;
        }
        IStatus[] errors = mFailures.toArray(new IStatus[mFailures.size()]);
        return new MultiStatus("de.dorrevia.mtext.workbench.convert", IStatus.ERROR, errors, Messages.getString("ImportIsisOperation_ErrorStatus"), null);
    }
}
