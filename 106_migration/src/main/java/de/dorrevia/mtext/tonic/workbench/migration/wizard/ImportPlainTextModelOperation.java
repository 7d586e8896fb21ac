package de.dorrevia.mtext.tonic.workbench.migration.wizard;

import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.MultipleFormatExceptions;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.workbench.migration.Messages;
import de.dorrevia.mtext.tonic.workbench.migration.convert.BadModelException;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Context;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Converter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.MPath;
import de.dorrevia.mtext.tonic.workbench.migration.convert.ResourceProcessor;
import de.dorrevia.mtext.tonic.workbench.migration.convert.XmlWriter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.DefaultConversionReportHandler;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 * This {@link WorkspaceModifyOperation} converts a list of MTEXT 6 model, document defaults and template files
 * into the workspace.
 */
public class ImportPlainTextModelOperation extends WorkspaceModifyOperation {

    /**
     * Overwrite states
     */
    public enum OverwriteState {
        /**
         * ASK queries the callback for each existing file, NONE never overwrites, and ALL always
         * overwrites.
         */
        ASK, NONE, ALL
    }

    private final IPath mDestination;
    private final List<File> mResources;
    private final boolean mCreateDirectoryStructure;
    private final File mImportFolder;
    private IOverwriteQuery mOverwriteCallback;
    private OverwriteState mOverwriteState;
    private final String mEncoding;
    private final DefaultConversionReportHandler mReport;
    private final MTextModelType[] mAllowedModels;

    /**
     * 
     * Constructor for the operation.
     * 
     * @param destination location folder under which MTEXT 7 files should be created
     * @param resources list of selected files
     * @param importFolder defines the absolute path for the root of the file structure
     * @param createDirectoryStructure controls whether the subdirectory structure of the selected files should be recreated under the destination path
     * @param overwriteCallback callback queried before overwriting a file
     * @param overwriteAll flag if all files should be overwritten
     * @param encoding the MTEXT 6 file encoding
     * @param allowedModels the model types allowed when converting models
     * @param logger the report receiving conversion events
     */
    public ImportPlainTextModelOperation(final IPath destination, final List<File> resources, final File importFolder,
            final boolean createDirectoryStructure, final IOverwriteQuery overwriteCallback, final boolean overwriteAll, final String encoding,
            final MTextModelType[] allowedModels, final DefaultConversionReportHandler logger) {
        mDestination = destination;
        mResources = resources;
        mCreateDirectoryStructure = createDirectoryStructure;
        mImportFolder = importFolder;
        mOverwriteCallback = overwriteCallback;
        mOverwriteState = overwriteAll ? OverwriteState.ALL : OverwriteState.ASK;
        mEncoding = encoding;
        this.mAllowedModels = allowedModels;
        mReport = logger;
    }
   
    /**
     * Creates any missing folders along a full workspace path. Segment 0 is taken as the project
     * and is never created, so the loop starts at segment 1. A one-segment path returns the
     * project itself.
     */
    private static IContainer createFromRoot(IPath path) throws CoreException {
        // assumes that the path always starts with a project since the
        // project won't change

        int segmentCount = path.segmentCount();

        IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();

        // path contains the project
        Object project = workspace.getRoot().getProject(path.segment(0));

        for (int i = 1; i < segmentCount; i++) {
            project = ((IContainer) project).getFolder(new Path(path.segment(i)));
            if (!((IContainer) project).exists()) {
                ((IFolder) project).create(false, true, null);
            }
        }

        return (IContainer) project;
    }
    
    @Override
    protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException, InterruptedException  {
        
        // One unit for setup, then two per file: one before conversion and one in the finally
        // block. For example, 3 files give 7 units.
        monitor.beginTask(Messages.getString("ImportPlainTextModelOperation.InProgressTitle"), 1 + (2 * mResources.size())); //$NON-NLS-1$

        IWorkspace workspace = IDEWorkbenchPlugin.getPluginWorkspace();
        // The destination is only looked up, not created, so it must already exist in the
        // workspace.
        IContainer rootFolder = (IContainer) workspace.getRoot().findMember(mDestination);
        IContainer lastDestination = null;
        monitor.worked(1);
        for (int i = 0; i < mResources.size(); i++) {
            File file = mResources.get(i);
            monitor.subTask(file.getAbsolutePath());
            IContainer destinationFolder = mCreateDirectoryStructure ? getDestinationFolder(rootFolder, file) : rootFolder;

            // Ensure the destination exists in the workspace.
            if (!destinationFolder.equals(lastDestination)) {
                createFromRoot(destinationFolder.getFullPath());
                lastDestination = destinationFolder;
            }

            try {
                // Set before converting so that report events and the processed mark are
                // attributed to this file.
                mReport.setCurrentFile(file.getPath());
                // Build the Context for conversion.
                Context.Builder contextBuilder = Context.builder().reportHandler(mReport).charset(mEncoding);
                try (InputStream is = new FileInputStream(file)) {
                    
                    // Objects holding the converted file
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    monitor.worked(1);
                    // Files that are neither a model, document defaults nor a template are
                    // skipped. They still consume their work units but are not marked as
                    // processed.
                    if (Converter.isClassicModel(file.getName()) || Converter.isClassicDocumentDefaults(file.getName())) {
                        ContainerPart model = null;
                        StyleCollection styleCollection = null;
                        
                        if (Converter.isClassicModel(file.getName())) {
                            // We have a model file, so convert the model
                            Context context = contextBuilder.allowedModels(mAllowedModels)
                                    .workspaceRoot(file.getParentFile().getAbsoluteFile().toPath())
                                    .conversionDestination(destinationFolder.getLocation().toString())
                                    .build();                               
                            model = Converter.convertMText6Model(context, is);
                            XmlWriter.write(model, out);
                        } else {
                            // We have a document defaults file, so convert its styles
                            Context context = contextBuilder.allowOnlyNormalModel().build();
                            styleCollection = Converter.convertDocumentDefaults(context, is);
                            XmlWriter.write(styleCollection, out);
                        }

                        // Either 'model' or 'styleCollection' is non-null.                            
                        // Write the model to a file in the destination folder in the workspace
                        String convertedFilename = removeFileExtension(file.getName()) + ".model";
                        IFile destFile = destinationFolder.getFile(new Path(convertedFilename));
                        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
                        if (writeConvertedFile(destFile, in)) {
                            mReport.markFileProcessed();
                        }
                    } else if (Converter.isClassicTemplate(file.getName())) {
                        // Get the path for the workspace itself.
                        // We'll convert only relative paths relative to the workspace.
                        java.nio.file.Path workspaceRoot = Paths.get(IDEWorkbenchPlugin.getPluginWorkspace().getRoot().getLocationURI());
                                                
                        // Convert path of the source file
                        // We assume that the source file is located inside the workspace
                        // (otherwise converting path can't work)
                        java.nio.file.Path filePath = file.toPath();
                        // The assert is checked only when assertions are enabled. The relativize
                        // below relies on the file lying under the workspace root.
                        assert filePath.startsWith(workspaceRoot);
                        MPath template = MPath.ofWorkspacePathToResourceBasename(
                                workspaceRoot.relativize(filePath).toString(), ResourceType.TEMPLATE);
                        Context context = contextBuilder.allowAllModels().workspaceRoot(workspaceRoot)
                                      .conversionDestination(workspaceRoot)
                                      .setOriginalEntryPoint(template)
                                      .build();
                        // Overwrite decisions go through this operation's queryOverwrite. The
                        // callback runs once per written file, marks it processed and refreshes it
                        // so the workspace sees files written outside the Eclipse resource API.
                        Converter.convertTemplate(context, template, 
                                new ResourceProcessor(context, this::queryOverwrite, newFile -> {                                                                                                                              
                    		mReport.markFileProcessed();
                    		// Save File in workbench
                    		// Strip path of workspace (IPath always uses / as file separator..)
                    		java.nio.file.Path wsPath = workspace.getRoot().getLocation().toFile().toPath();
                    		// The IPath must be relative to the workspace root, e.g. "/ws/p/a/t"
                    		// with root "/ws" gives "p/a/t".
                    		if (newFile.startsWith(wsPath)) {
                    		    newFile = wsPath.relativize(newFile);
                    		}
                    		IPath ipath = Path.fromOSString(newFile.toString());
                    		try {
                    			IFile ifile = workspace.getRoot().getFile(ipath);
                    			ifile.refreshLocal(IResource.DEPTH_ZERO, monitor);
                    		} catch (CoreException e2) {
                    			CommonPlugin.logError(this.getClass(), e2.getMessage(), e2);
                    		}                    	
                    	}));
                    }
                }
            } catch (FileNotFoundException e) {
                addError(Messages.getString("ImportPlainTextModelOperation.FileNotFound"), e); //$NON-NLS-1$
            } catch (MultipleFormatExceptions e) {
                // Each contained format error is reported as its own entry.
                for (MTextFormatException formatException : e.getErrors()) {
                    addError(Messages.format("ImportPlainTextModelOperation.ErrorDuringImport"), formatException); //$NON-NLS-1$
                }               
            } catch (BadModelException e) {
            	addError(Messages.format("ImportPlainTextModelOperation.FileSkippedOnBadModelError"), e); //$NON-NLS-1$
            } catch (OperationCanceledException e) {
                throw e;
            } catch (Exception e) {
                // Any other failure is recorded for this file, and the loop moves on to the next
                // file.
                addError(Messages.format("ImportPlainTextModelOperation.ErrorDuringImport"), e); //$NON-NLS-1$
            } finally {
                // The second work unit for the file is always consumed, even when conversion
                // fails.
                monitor.worked(1);
            }
        }
    }

    /**
     * The file must lie below mImportFolder, because the loop walks up parents until it is equal.
     * File.equals compares path text, so both must use the same form, e.g. both absolute. For
     * example, import folder /in and file /in/a/b/x give root/a/b.
     */
    private IContainer getDestinationFolder(IContainer rootFolder, File file) {
        File path = file.getParentFile();
        // Collect the path elements between the import folder and the file
        ArrayList<String> create = new ArrayList<>();
        while (!path.equals(mImportFolder)) {
            // Inserting at index 0 keeps the folders in order from root to leaf.
            create.add(0, path.getName());
            path = path.getParentFile();
        }
        // The corresponding folder in the workspace (using Eclipse IFolder objects)
        for (int i = 0; i < create.size(); i++) {
            rootFolder = rootFolder.getFolder(new Path(create.get(i)));
        }
        return rootFolder;
    }

    /**
     * Creates a new filename for a converted MTEXT 6.x document.
     * 
     * @param fileName filename of an MTEXT 6.x (binary) file, with extension
     * 
     * @return The same filename, but without the file extension.
    */
    public static String removeFileExtension(String fileName) {
        // Examples: "a.b.c" gives "a.b", "noext" is unchanged, and ".x" gives "".
        int idx = fileName.lastIndexOf('.');
        return (idx > -1) ? fileName.substring(0, idx) : fileName;
    }
  
    /**
     * NONE and ALL are answered without asking. CANCEL throws. YES, and any answer not listed,
     * returns true for this file only. NOALL and ALL are stored in mOverwriteState for the rest of
     * this operation.
     */
    boolean queryOverwrite(java.nio.file.Path resourcePath) throws OperationCanceledException {

        switch (mOverwriteState) {

        case NONE:
            return false;

        case ALL:
            return true;

        default: {
            String overwriteAnswer = mOverwriteCallback.queryOverwrite(resourcePath.toString());

            if (overwriteAnswer.equals("CANCEL")) { //$NON-NLS-1$
                throw new OperationCanceledException("User canceled operation");
            }

            // return true if either "YES" or "ALL"
            if (overwriteAnswer.equals("NO")) { //$NON-NLS-1$
                return false;
            } else if (overwriteAnswer.equals("NOALL")) { //$NON-NLS-1$
                mOverwriteState = OverwriteState.NONE;
                return false;
            } else if (overwriteAnswer.equals("ALL")) { //$NON-NLS-1$
                mOverwriteState = OverwriteState.ALL;
            }
            break;
        }
        }

        return true;
    }
    /**
     * Creates a file with the given data. Does not open the destination file in any editor.
     * 
     * @return <code>false</code> if writing the file failed, otherwise <code>true</code>
     * @exception OperationCanceledException if the query for this file is cancelled.
     */
    private boolean writeConvertedFile(IFile destFile, InputStream data) {
        try {
            // New files are created without asking. Existing files are replaced only after the
            // query, and setContents keeps local history.
            if (!destFile.exists()) {
                destFile.create(data, true, new NullProgressMonitor());
            } else if (queryOverwrite(destFile.getFullPath().toFile().toPath())) {
                destFile.setContents(data, true, true, new NullProgressMonitor());
            }
        } catch (CoreException e) {
            addError(Messages.format("ImportPlainTextModelOperation.FileWriteError", destFile), e); //$NON-NLS-1$
            return false;
        } finally {
            // The stream is closed in every case, including when the query throws.
            try {
                data.close();
            } catch (IOException e) {
            	CommonPlugin.logError(this.getClass(), e.getMessage(), e);
            }
        }

        // Also returns true when overwriting was declined, so a declined file still counts as
        // processed.
        return true;
    }
    
    public IStatus getStatus() {
    	String message = Messages.format("ImportPlainTextModelOperation.ErrorDialogReason", mReport.getTotalErrors(), mReport.getTotalWarnings());
    	// Errors take precedence over warnings. With neither, the status is OK.
    	if (mReport.getTotalErrors() != 0) {
    		return new Status(IStatus.ERROR, "de.dorrevia.mtext.tonic.workbench.migration.wizard", message);
    	} else if (mReport.getTotalWarnings() != 0) {
    		return new Status(IStatus.WARNING, "de.dorrevia.mtext.tonic.workbench.migration.wizard", message);
    	}
    	return Status.OK_STATUS;
    	
    }

    /**
     * Logs the error and records it in the report.
     * 
     * @param message the message for the report
     * @param e the error
     */
    void addError(String message, Throwable e) {
    	
    	CommonPlugin.logError(this.getClass(), e.getMessage(), e);
    	mReport.error(message, e);
    	
    }
}
