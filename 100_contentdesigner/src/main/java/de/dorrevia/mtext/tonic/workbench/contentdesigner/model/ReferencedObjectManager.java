/*
 * Ties one file to a ContentDesigner editor through the shared TextFileBufferManager, keyed by
 * file, editor and class. The constructor connects the buffer at once. Then, only when an editor
 * is given, it registers a platform file buffer listener that disconnects the buffer once the file
 * is moved or deleted, plus a dispose listener that removes that buffer listener when the editor
 * closes. The buffer, saveable and dirty state all come from the manager on each call rather than
 * being held here.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerSaveable;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerSaveableBuffer;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerSaveableManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.IDisposeListener;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.filebuffers.IFileBufferListener;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public class ReferencedObjectManager {

    private final ContentDesigner mEditor;

    private final Class mClassName;

    private final IFile mFile;

    private IFileBufferListener mBufferListener;

    private final ContentDesignerSaveableBuffer.SaveListener mSaveListener;

    public ReferencedObjectManager(ContentDesigner editor, Class className, IFile file,
            ContentDesignerSaveableBuffer.SaveListener saveListener) {
        this.mEditor = editor;
        this.mClassName = className;
        this.mFile = file;
        this.mSaveListener = saveListener;
        // This runs before the listener exists and even when the editor is null, so the buffer
        // gets connected even if no listener will ever be registered.
        this.connectFileBuffer();

        this.mBufferListener = new IFileBufferListener() {

            @Override
            public void dirtyStateChanged(IFileBuffer buffer, boolean isDirty) {
            }

            @Override
            public void bufferDisposed(IFileBuffer buffer) {
            }

            @Override
            public void underlyingFileMoved(IFileBuffer buffer, IPath path) {
                // A move is handled as a deletion: the buffer at the old location is disconnected.
                this.underlyingFileDeleted(buffer);
            }

            @Override
            public void underlyingFileDeleted(IFileBuffer buffer) {
                // Reacts only to the buffer at this manager's file path; after disconnecting it,
                // the listener removes itself, so later events for that path are no longer handled
                // here.
                if (mFile != null && buffer.getLocation().equals(mFile.getFullPath())) {
                    TextFileBufferManager.getInstance().disconnectDeletedFileBuffer(buffer, mEditor, mClassName);

                    FileBuffers.getTextFileBufferManager().removeFileBufferListener(this);
                }
            }

            @Override
            public void stateValidationChanged(IFileBuffer buffer, boolean isStateValidated) {
            }

            @Override
            public void stateChanging(IFileBuffer buffer) {
            }

            @Override
            public void stateChangeFailed(IFileBuffer buffer) {
            }

            @Override
            public void bufferCreated(IFileBuffer buffer) {
            }

            @Override
            public void bufferContentReplaced(IFileBuffer buffer) {
            }

            @Override
            public void bufferContentAboutToBeReplaced(IFileBuffer buffer) {
            }
        };
        // Without an editor neither listener is registered, so this class does not follow moves or
        // deletions of the file.
        if (mEditor != null) {
            FileBuffers.getTextFileBufferManager().addFileBufferListener(mBufferListener);

            mEditor.addDisposeListener(new IDisposeListener() {

                @Override
                public void contentDesignerDisposed(ContentDesigner contentDesigner) {
                    FileBuffers.getTextFileBufferManager().removeFileBufferListener(mBufferListener);
                }
            });
        }
    }

    public ContentDesignerSaveable getSaveable() {
        // The buffer is connected first, through the same call that getBuffer uses, before the
        // saveable for this file and editor is looked up.
        TextFileBufferManager.getInstance().connectBuffer(mFile, mEditor, mClassName, mSaveListener);
        return ContentDesignerSaveableManager.INSTANCE.getSaveable(mFile, mEditor);
    }

    public ITextFileBuffer getBuffer() {
        return TextFileBufferManager.getInstance().connectBuffer(mFile, mEditor, mClassName, mSaveListener);
    }

    public boolean isDirty() {
        return TextFileBufferManager.getInstance().isDirty(mFile);
    }

    public void connectFileBuffer() {
        this.getBuffer();
    }

    /**
     * Counterpart of connectFileBuffer; it passes the same file, editor and class key.
     */
    public void disconnectFileBuffer() {
        TextFileBufferManager.getInstance().disconnectFileBuffer(mFile, mEditor, mClassName);
    }
}
