/*
 * Stand-in for the document adapter of JSDT UI (org.eclipse.wst.jsdt.ui, which no registry serves):
 * the buffer of a script working copy is the document of its file's text file buffer, the one that
 * the script editors show, so the working copy holds the editor's text and saving it commits that
 * file buffer instead of writing the file behind it.
 */
package org.eclipse.wst.jsdt.internal.ui.javaeditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.wst.jsdt.core.BufferChangedEvent;
import org.eclipse.wst.jsdt.core.IBuffer;
import org.eclipse.wst.jsdt.core.IBufferChangedListener;
import org.eclipse.wst.jsdt.core.IOpenable;
import org.eclipse.wst.jsdt.core.JavaScriptModelException;

/**
 * Every read and edit goes straight to the file buffer's document, and each document change
 * reaches the buffer-changed listeners as an event with the same offset, length and text. Closing
 * removes the listener, disconnects the file buffer once and ends with an empty buffer-changed
 * event.
 */
public class DocumentAdapter implements IBuffer, IDocumentListener
{
    private final IOpenable fOwner;
    private final IFile fFile;
    private final ITextFileBuffer fTextFileBuffer;
    private final IDocument fDocument;
    private final List<IBufferChangedListener> fListeners = new ArrayList<IBufferChangedListener>();
    private boolean fClosed;

    /**
     * Connects the text file buffer of the file; it stays connected until the buffer is closed.
     */
    public DocumentAdapter(IOpenable owner, IFile file) throws CoreException
    {
        fOwner = owner;
        fFile = file;
        FileBuffers.getTextFileBufferManager().connect(file.getFullPath(), LocationKind.IFILE, null);
        fTextFileBuffer = FileBuffers.getTextFileBufferManager().getTextFileBuffer(file.getFullPath(), LocationKind.IFILE);
        fDocument = fTextFileBuffer.getDocument();
        fDocument.addDocumentListener(this);
    }

    public void addBufferChangedListener(IBufferChangedListener listener)
    {
        fListeners.add(listener);
    }

    public void removeBufferChangedListener(IBufferChangedListener listener)
    {
        fListeners.remove(listener);
    }

    private void fireBufferChanged(BufferChangedEvent event)
    {
        for (IBufferChangedListener listener : new ArrayList<IBufferChangedListener>(fListeners))
        {
            listener.bufferChanged(event);
        }
    }

    public void append(char[] text)
    {
        append(new String(text));
    }

    public void append(String text)
    {
        replace(fDocument.getLength(), 0, text);
    }

    public void close()
    {
        if (fClosed)
        {
            return;
        }
        fClosed = true;
        fDocument.removeDocumentListener(this);
        try
        {
            FileBuffers.getTextFileBufferManager().disconnect(fFile.getFullPath(), LocationKind.IFILE, null);
        }
        catch (CoreException e)
        {
            // the buffer is closed either way
        }
        fireBufferChanged(new BufferChangedEvent(this, 0, 0, null));
        fListeners.clear();
    }

    public char getChar(int position)
    {
        try
        {
            return fDocument.getChar(position);
        }
        catch (BadLocationException e)
        {
            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }

    public char[] getCharacters()
    {
        return fDocument.get().toCharArray();
    }

    public String getContents()
    {
        return fDocument.get();
    }

    public int getLength()
    {
        return fDocument.getLength();
    }

    public IOpenable getOwner()
    {
        return fOwner;
    }

    public String getText(int offset, int length)
    {
        try
        {
            return fDocument.get(offset, length);
        }
        catch (BadLocationException e)
        {
            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }

    public IResource getUnderlyingResource()
    {
        return fFile;
    }

    public boolean hasUnsavedChanges()
    {
        return fTextFileBuffer.isDirty();
    }

    public boolean isClosed()
    {
        return fClosed;
    }

    public boolean isReadOnly()
    {
        return fFile.isReadOnly();
    }

    public void replace(int position, int length, char[] text)
    {
        replace(position, length, new String(text));
    }

    public void replace(int position, int length, String text)
    {
        try
        {
            fDocument.replace(position, length, text);
        }
        catch (BadLocationException e)
        {
            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }

    public void save(IProgressMonitor monitor, boolean force) throws JavaScriptModelException
    {
        try
        {
            fTextFileBuffer.commit(monitor, force);
        }
        catch (CoreException e)
        {
            throw new JavaScriptModelException(e);
        }
    }

    public void setContents(char[] contents)
    {
        setContents(new String(contents));
    }

    /**
     * Text equal to the document's leaves the document untouched.
     */
    public void setContents(String contents)
    {
        if (!contents.equals(fDocument.get()))
        {
            fDocument.set(contents);
        }
    }

    public void documentAboutToBeChanged(DocumentEvent event)
    {
    }

    public void documentChanged(DocumentEvent event)
    {
        fireBufferChanged(new BufferChangedEvent(this, event.getOffset(), event.getLength(), event.getText()));
    }
}
