/*
 * Base for undoable operations that move extracted content out into a new workspace file. The
 * target file handle is resolved in the constructor from a container path and a file name.
 * Subclasses fill mResourceContent while executing and then call createFile. Undo reverts the DOM
 * through the superclass, then releases the file buffer and deletes the file after closing any
 * editor open on it. Redo writes the file again from the same stream before reapplying the DOM
 * changes.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.expression.AbstractExtractedResourceFileOperation;
import de.dorrevia.mtext.tonic.expression.ExpressionExtractor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TextFileBufferManager;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.FileEditorInput;

public abstract class CreateNewExtractedResourceFileOperation extends AbstractExtractedResourceFileOperation {
    protected ContentDesigner mContentDesigner;

    protected IFile mCreatedFile;

    /**
     * Kept after execution so redo can write the same content; createFile resets it before each
     * write.
     */
    protected InputStream mResourceContent;

    public CreateNewExtractedResourceFileOperation(String containerName, String fileName, ContentDesigner designer,
            ExpressionExtractor expressionExtractor) {
        super(expressionExtractor);
        mContentDesigner = designer;
        mCreatedFile = initFile(containerName, fileName);
    }

    public IFile getFile() {
        return mCreatedFile;
    }

    /**
     * On failure the error is shown to the user and null is returned; createFile and deleteFile
     * then do nothing.
     */
    protected IFile initFile(String containerName, String fileName) {
        try {
            IContainer container = getSelectedContainer(containerName);
            final IFile file = container.getFile(new Path(fileName));
            return file;
        } catch (final CoreException e) {
            CommonPlugin.errorMessage(getClass(), Messages.getString("CreateNewModelFileOperation.InitError"),
                    e.getMessage());
        }
        return null;
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException {
        TreePosition position = super.doUndo(dom);
        disconnectFileBuffer();
        deleteFile();
        return position;
    }

    /**
     * The reverse order of doUndo, which reverts the DOM first and removes the file last.
     */
    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException {
        createFile(mResourceContent);
        TreePosition position = super.doRedo(dom);
        return position;
    }

    /**
     * The path is looked up from the workspace root. A missing resource, one that does not exist
     * or one that is not a container raises a CoreException, so the cast below is reached only for
     * a container.
     */
    public IContainer getSelectedContainer(String containerName) throws CoreException {
        final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        final IResource resource = root.findMember(new Path(containerName));
        if (resource == null || !resource.exists() || !(resource instanceof IContainer)) {
            throwCoreException("Container \"" + containerName + "\" does not exist.");
        }
        return (IContainer) resource;
    }

    /**
     * Wraps the message in an error status tagged with the content designer plugin id.
     */
    protected void throwCoreException(String message) throws CoreException {
        final IStatus status = new Status(IStatus.ERROR, "de.dorrevia.mtext.tonic.workbench.contentDesigner", //$NON-NLS-1$
                IStatus.OK, message, null);
        throw new CoreException(status);
    }

    private void disconnectFileBuffer() {
        TextFileBufferManager.getInstance().disconnectFileBuffer(mCreatedFile, mContentDesigner, getClass());
    }

    protected String getProjectName() {
        return mCreatedFile.getProject().getName();
    }

    protected void createFile(InputStream content) {
        if (mCreatedFile != null) {
            try {
                // Rewinds the stream so that a redo writes the full content again rather than the
                // already consumed remainder.
                content.reset();
                if (mCreatedFile.exists()) {
                    // An existing file is overwritten with force and local history kept; otherwise
                    // it is created with force.
                    mCreatedFile.setContents(content, true, true, null);
                } else {
                    mCreatedFile.create(content, true, null);
                }
            } catch (final Exception e) {
                CommonPlugin.errorMessage(getClass(), Messages.getString("CreateNewModelFileOperation.FileCreationError"),
                        e.getMessage());
            }
        }
    }

    protected void deleteFile() {
        if (mCreatedFile != null) {
            // The file's document name is recorded as a pending file buffer change on the designer
            // before the file is removed.
            mContentDesigner.addPendingFileBufferChange(PathUtil.toDocumentName(mCreatedFile.getFullPath()));
            forceCloseEditor();
            try {
                // Forced delete with no local history kept.
                mCreatedFile.delete(true, false, null);
            } catch (final CoreException e) {
                CommonPlugin.errorMessage(getClass(), Messages.getString("CreateNewModelFileOperation.FileDeletionError"),
                        e.getMessage());
            }
        }
    }

    /**
     * Closes any editor on the file without saving, so the deleted file is not written back by a
     * save.
     */
    protected void forceCloseEditor() {
        final IWorkbenchPage activePage = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
        final IEditorPart editor = activePage.findEditor(new FileEditorInput(mCreatedFile));
        if (editor != null) {
            activePage.closeEditor(editor, false);
        }
    }

}
