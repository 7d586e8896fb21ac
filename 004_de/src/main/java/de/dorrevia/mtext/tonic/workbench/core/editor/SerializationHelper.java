package de.dorrevia.mtext.tonic.workbench.core.editor;

import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;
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
 * Usefull methods for serialization.
 */
public class SerializationHelper {
	private SerializationHelper() {
		// hidden because helper class
	}
	
	/**
	 * Make the serialization of a DOM object into a Writer
	 * @param <T> A typed DOM instance
	 * @param dom The DOM object which should be serialized.
	 * @param out The writer where the content of this model is stored
	 * @throws IOException
	 * @throws XMLStreamException
	 * @throws SerializationException
	 */
	public static <T> void serializeDom(T dom, Writer out) throws IOException, XMLStreamException,
			SerializationException {
		XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		PrettyPrintXMLStreamWriter prettyPrintWrapper = new PrettyPrintXMLStreamWriter(streamWriter);
		// The DOM is written through the pretty-print wrapper. The wrapped stream writer is closed
		// directly afterwards.
		new de.dorrevia.mtext.tonic.serialize.Writer().write(dom, new XMLStreamWriterOutput(prettyPrintWrapper));
		streamWriter.close();
		// Closing an XMLStreamWriter does not close the underlying output, so out is closed here
		// as well. Both are closed only after a successful write.
		out.close();
	}

	/**
	 * This method has the only purpose to centralize the code which is needed for the save or "Finish" finish action.
	 * @param <T> The typed DOM object representing the content to persist
	 * @param input The EditorInput of the current Tonic Editor
	 * @param dom The in memory typed DOM model
	 * @param monitor The monitor to be used to save the contents
	 * @return false if the content could not be created or stored
	 */
	public static <T> boolean doSave(IEditorInput input, T dom, IProgressMonitor monitor) {
		// Serializing into memory first means a failed serialization never touches the stored
		// file.
		CharArrayWriter result = new CharArrayWriter();
		try {
			serializeDom(dom, result);
		} catch (IOException | XMLStreamException | FactoryConfigurationError | SerializationException e) {
			// Marking the monitor as canceled tells the caller that the save did not complete, in
			// addition to the message shown.
			monitor.setCanceled(true);
			CommonPlugin.errorMessage(SerializationHelper.class,
					"Error saving content",
					MessageFormat.format("Could not create content for \"{0}\". {1}", getInputName(input),
							e.getLocalizedMessage()));
			return false;
		}
		String contents = result.toString();
		// File inputs are checked before URI inputs because a workspace file input can also be a
		// URI input. It must be saved through the workspace buffer.
		if (input instanceof IFileEditorInput) {
			IFileEditorInput fileInput = (IFileEditorInput)input;
			IFile file = fileInput.getFile();
			try {
				createFileFromContents(monitor, file, contents);
			} catch (CoreException e) {
				CommonPlugin.errorMessage(SerializationHelper.class,
						"Error saving content",
						MessageFormat.format("Could not store content in \"{0}\". {1}", getInputName(input),
								e.getLocalizedMessage()));
				return false;
			}
		} else if (input instanceof IURIEditorInput) {
			try {
				createFileStoreFromDocument(monitor, ((IURIEditorInput)input).getURI(), contents);
			} catch (CoreException e) {
				CommonPlugin.errorMessage(SerializationHelper.class,
						"Error saving content",
						MessageFormat.format("Could not store content in \"{0}\". {1}", getInputName(input),
								e.getLocalizedMessage()));
				return false;
			}
		}
		// Inputs of any other type are not written, but true is still returned.
		return true;
	}

	/**
	 * Creates or overwrites a file with the given contents
	 * 
	 * @param monitor
	 * @param file
	 * @param contents
	 * @throws CoreException when file creation fails
	 */
	static void createFileFromContents(IProgressMonitor monitor, IFile file, String contents) throws CoreException {
		// The 2000 work units are shared by connect, commit and disconnect. The finally block
		// marks the monitor done even when a step throws.
		SubMonitor submonitor = SubMonitor.convert(monitor, "Saving contents", 2000);
		try {
			ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
			manager.connect(file.getFullPath(), LocationKind.IFILE, submonitor);
			try {
				ITextFileBuffer buffer = ITextFileBufferManager.DEFAULT.getTextFileBuffer(file.getFullPath(),
						LocationKind.IFILE);
				buffer.getDocument().set(contents);
				// Passing true overwrites the file even if it changed on disk since the buffer was
				// connected.
				buffer.commit(submonitor, true);
			} finally {
				manager.disconnect(file.getFullPath(), LocationKind.IFILE, submonitor);
			}
		} finally {
			SubMonitor.done(monitor);
		}
	}

	/**
	 * Creates or overwrites a file store with the given contents
	 * 
	 * @param monitor
	 * @param uri
	 * @param contents
	 * @throws CoreException when file creation fails
	 */
	static void createFileStoreFromDocument(IProgressMonitor monitor, URI uri, String contents) throws CoreException {
		SubMonitor submonitor = SubMonitor.convert(monitor, "Saving contents", 2000);
		try {
			// Throws a CoreException when no file system is registered for the URI scheme.
			IFileStore fileStore = EFS.getStore(uri);
			FileBuffers.getTextFileBufferManager().connectFileStore(fileStore, submonitor);
			try {
				ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager().getFileStoreTextFileBuffer(fileStore);
				buffer.getDocument().set(contents);
				buffer.commit(submonitor, true);
			} finally {
				FileBuffers.getTextFileBufferManager().disconnectFileStore(fileStore, submonitor);
			}
		} finally {
			SubMonitor.done(monitor);
		}
	}

	/**
	 * Calculates the name of the EditorInput, depending on the type of input
	 * (URI, file, storage or the plain input name).
	 * @param input The EditorInput coming from the editor
	 * @return The resulting name of the associated component
	 */
	static String getInputName(IEditorInput input) {
		// Order of precedence: a non-null URI, then the workspace path, then the storage path,
		// then the input's own name. A null input yields the text "null". If the storage cannot be
		// obtained, the input name is used instead.
		if (input == null) {
			return "null";
		}
		if (input instanceof IURIEditorInput) {
			URI uri = ((IURIEditorInput) input).getURI();
			if (uri != null) {
				return uri.toString();
			}
		}
		if (input instanceof IFileEditorInput) {
			return ((IFileEditorInput) input).getFile().getFullPath().toOSString();
		} else if (input instanceof IStorageEditorInput) {
			try {
				IStorage storage = ((IStorageEditorInput) input).getStorage();
				return storage.getFullPath().toOSString();
			} catch (CoreException e) {
			}
		}
		return input.getName();
	}
}
