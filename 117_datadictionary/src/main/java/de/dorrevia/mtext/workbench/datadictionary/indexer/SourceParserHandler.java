package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler that obtains any MText source / non-source related information.
 *
 */
public interface SourceParserHandler {

	/**
	 * @param file resource to process.
	 * @param changeType type of the change.
	 * @return true, if this handler can process the given source.
	 */
	boolean canHandle(IFile file, MTextCompiler.ChangeType changeType);

	/**
	 * Call to prepare for parsing.
	 * 
	 * @param file resource to process.
	 */
	void prepare(IFile file) throws CoreException;

	/**
	 * Processes a line.
	 * 
	 * @param line line.
	 * @param lineNumber number of the line.
	 * @param lineOffset absolute offset of the line.
	 * @param lineLength length of the line.
	 */
	void handleLine(String line, int lineNumber, int lineOffset, int lineLength);

	/**
	 * @return true, if this handler is based on xml.
	 */
	boolean isXMLBased();

	/**
	 * @return the data handler to use (only in case of xml based handler).
	 */
	DefaultHandler getXMLHandler();

	/**
	 * @param in input stream to wrap.
	 * @return non-null input stream (may be simply the given input stream).
	 */
	InputStream wrapInput(InputStream in);

	/**
	 * Flushes the handler (called at end of parsing). 
	 * @throws IOException in case of storing information issues.
	 */
	void finish() throws CoreException, IOException;
}
