/*
 * Turns an in-memory dom object into pretty-printed XML and writes that text into the file behind
 * an editor input through Eclipse text file buffers. doSave first serializes into memory with
 * serializeDom, then hands the text to createFileFromContents for workspace files or to
 * createFileStoreFromDocument for URI-based inputs. Every failure is shown to the user through
 * CommonPlugin.errorMessage, using getInputName to identify the input, and reported to the caller
 * as false. The class keeps no state, and all of its members are static.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.util.PrettyPrintXMLStreamWriter;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.text.MessageFormat;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IURIEditorInput;

/**
 * Common class for serializing of dom object and saving dom in document etc.
 * 
 *
 */
public class SerializationHelper {
    
    /**
     * Not instantiable; the class only groups static helpers.
     */
    private SerializationHelper() {}
    
    /**
     * Writes dom as indented XML to out and closes both the stream writer and out, so callers must
     * not write to out afterwards.
     */
    public static <T> void serializeDom(T dom, Writer out) throws IOException, XMLStreamException, SerializationException {
        XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        PrettyPrintXMLStreamWriter prettyPrintWrapper = new PrettyPrintXMLStreamWriter(streamWriter);
        de.dorrevia.mtext.tonic.serialize.Writer writer = new de.dorrevia.mtext.tonic.serialize.Writer();
        writer.write(dom, new XMLStreamWriterOutput(prettyPrintWrapper));
        streamWriter.close();
        out.close();
    }
    
    /**
     * Serializes the given <code>dom</code> and saves it to the given <code>input</code>.
     * <p>
     * <b>NOTE:</b>For internal use only.
     * 
     * @param input
     * @param dom
     * @param monitor
     */
    static <T> boolean doSave(IEditorInput input, T dom, IProgressMonitor monitor) {
        // Serializing into memory before touching the file means a serialization failure leaves
        // the stored file unchanged.
        CharArrayWriter result = new CharArrayWriter();
        try {
            serializeDom(dom, result);
        } catch (IOException | XMLStreamException | FactoryConfigurationError | SerializationException e) {
            // Marking the monitor as canceled tells the caller that nothing was saved, on top of
            // the false return value.
            monitor.setCanceled(true);
            CommonPlugin.errorMessage(SerializationHelper.class, Messages.getString("SerializationHelper.ErrorTitle"), 
                    MessageFormat.format(Messages.getString("SerializationHelper.SerializationError"), 
                    getInputName(input), e.getLocalizedMessage()));
            return false;
        }
        // CharArrayWriter.toString returns everything written so far, which is the complete
        // document because serializeDom has already closed the writer.
        String contents = result.toString();

        // The workspace-file check comes first, so an input that is both a file input and a URI
        // input is saved through the IFile path.
        if (input instanceof IFileEditorInput) {
            IFile file = ((IFileEditorInput)input).getFile();
            
            try {
                createFileFromContents(monitor, file, contents);
            } catch (CoreException e) { 
                CommonPlugin.errorMessage(SerializationHelper.class, Messages.getString("SerializationHelper.ErrorTitle"), 
                        MessageFormat.format(Messages.getString("SerializationHelper.SaveError"), getInputName(input),
                        e.getLocalizedMessage()));
                return false;
            }
        } else if (input instanceof IURIEditorInput) {
            try {
                createFileStoreFromDocument(monitor, ((IURIEditorInput)input).getURI(), contents);
            } catch (CoreException e) {
                CommonPlugin.errorMessage(SerializationHelper.class, Messages.getString("SerializationHelper.ErrorTitle"), 
                        MessageFormat.format(Messages.getString("SerializationHelper.SaveError"), getInputName(input),
                        e.getLocalizedMessage()));
                return false;
            }
        }
        return true;
    }
    
    /**
     * Creates a new file from the current document content or changes the content of an existing file
     * <p>
     * <b>NOTE:</b>For internal use only.
     * <p>
     * 
     * @param monitor
     * @param file IFile Object
     * @param contents the document content
     * @throws CoreException
     */
    static void createFileFromContents(IProgressMonitor monitor, IFile file, String contents) throws CoreException {
        // The 2000 ticks are shared by connect, commit and disconnect through submonitor.
        SubMonitor submonitor = SubMonitor.convert(monitor, Messages.getString("SerializationHelper.SaveProgressTitle"), 2000);
        try
        {
            ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
            // A buffer only exists for a connected location, so connect must come before
            // getTextFileBuffer, and each connect is balanced by the disconnect in the finally
            // block.
            manager.connect(file.getFullPath(), LocationKind.IFILE, submonitor);
            try {
                ITextFileBuffer buffer = ITextFileBufferManager.DEFAULT.getTextFileBuffer(file.getFullPath(), LocationKind.IFILE);
                // Replacing the whole document text creates a new file or overwrites an existing
                // one, depending on what the buffer holds.
                buffer.getDocument().set(contents);
                // Passing true lets the commit overwrite the file even when it is out of sync with
                // the file system.
                buffer.commit(submonitor, true);
            } finally {
                manager.disconnect(file.getFullPath(), LocationKind.IFILE, submonitor);
            }
        } finally {
            // Runs even when connect or commit throws, so the caller's monitor is always marked
            // done.
            SubMonitor.done(monitor);
        }
    }
    
    /**
     * Creates a new file store from the current document content or changes the content of an existing file store
     * <p>
     * <b>NOTE:</b>For internal use only.
     * 
     * @param monitor
     * @param uri
     * @param contents
     * @throws CoreException
     */
    static void createFileStoreFromDocument(IProgressMonitor monitor, URI uri, String contents) throws CoreException {
        // Works like createFileFromContents, but it addresses the target through an EFS file
        // store, so URIs outside the workspace can be written.
        SubMonitor submonitor = SubMonitor.convert(monitor, Messages.getString("SerializationHelper.SaveProgressTitle"),
                2000);
        try {
            // EFS.getStore throws CoreException when no file system is registered for the URI
            // scheme, and doSave reports that as a save error.
            IFileStore fileStore = EFS.getStore(uri);
            FileBuffers.getTextFileBufferManager().connectFileStore(fileStore, submonitor);
            try {
                ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager().getFileStoreTextFileBuffer(fileStore);
                buffer.getDocument().set(contents);
                buffer.commit(submonitor, true);
            } finally {
                // Balances connectFileStore even when set or commit fails, so the buffer is not
                // left connected.
                FileBuffers.getTextFileBufferManager().disconnectFileStore(fileStore, submonitor);
            }

        } finally {
            SubMonitor.done(monitor);
        }
    }
    
    /**
     * Returns the name of the given <code>input</code>.
     * 
     * @param input
     * @return name of the input
     */
    static String getInputName(IEditorInput input)
    {
        // Returns the literal text "null" rather than null, so message formatting always gets a
        // string.
        if (input == null)
        {
            return "null"; //$NON-NLS-1$
        }

        // Lookups go from most to least specific: URI, workspace path, storage path, then the
        // plain name; a URI input without a URI falls through to the later checks.
        if (input instanceof IURIEditorInput)
        {
            URI uri = ((IURIEditorInput)input).getURI();
            if (uri != null)
            {
                return uri.toString();
            }
        }

        if (input instanceof IFileEditorInput)
        {
            // return relative path with project
            return ((IFileEditorInput)input).getFile().getFullPath().toOSString();
        }

        // If getStorage throws, the exception is swallowed and the method falls through to
        // input.getName().
        if (input instanceof IStorageEditorInput)
        {
            try
            {
                IStorage storage = ((IStorageEditorInput)input).getStorage();
                return storage.getFullPath().toOSString();
            }
            catch (
                    CoreException ex)
            {
                // don't log anything, just return the name of the input
            }
        }

        return input.getName();
    }

}
