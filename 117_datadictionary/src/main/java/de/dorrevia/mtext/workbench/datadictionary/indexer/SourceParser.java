/*
 * Parses one workspace file by offering it to the registered handlers. Each handler that accepts
 * the file is prepared first. XML-based handlers then get a SAX pass over the file's byte stream,
 * and line-based handlers receive every decoded line. Finally every accepting handler is finished.
 * Document containers are unzipped first, so handlers see only the main content. Checked I/O, core
 * and SAX errors are logged rather than thrown to the caller.
 */
package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.util.source.BufferedLineReader;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.xml.sax.SAXException;

/**
 * Central mtext source parsing class.
 * 
 */
public class SourceParser {

	/**
	 * Registration order matters: a handler's index in this list is its bit position in the
	 * BitSets built by parse, and handlers are called in this order.
	 */
	private List<SourceParserHandler> mHandlers = new ArrayList<SourceParserHandler>();

	/**
	 * Shared instance SAX Parser.
	 */
	private SAXParser mSAXParser;

	/**
	 * Constructor.
	 */
	public SourceParser() {
		// If the factory cannot be configured, the error is only logged and mSAXParser stays null.
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			mSAXParser = factory.newSAXParser();
		}
		catch (ParserConfigurationException e) {
			CommonPlugin.logError(SourceParser.class, "Error processing XML", e); //$NON-NLS-1$
		}
		catch (SAXException e) {
			CommonPlugin.logError(SourceParser.class, "Error processing XML", e); //$NON-NLS-1$
		}
	}

	private InputStream getInputStream(IFile file) throws CoreException, IOException {
		WorkbenchResourceType type = WorkbenchResourceType.getResourceType(file);
		InputStream in = file.getContents();
		if (WorkbenchResourceType.DOCUMENT_CONTAINER.equals(type)) {
			try {
				// The container is read as ZIP and only its main content stream is returned; the
				// raw workspace stream is closed here, while other files return the raw stream
				// open for parse to close.
				Content content = new Content(in, Compression.ZIP);
				return content.getMainContentStream();
			}
			catch (Content.ContentCompressionException e) {
				throw e.unwind();
			}
			finally {
				in.close();
			}
		}
		else {
			return in;
		}
	}

	private Reader getTextContents(IFile file) throws IOException, CoreException {
		WorkbenchResourceType type = WorkbenchResourceType.getResourceType(file);
		InputStream in = file.getContents();
		if (WorkbenchResourceType.DOCUMENT_CONTAINER.equals(type)) {
			try {
				Content content = new Content(in, Compression.ZIP);
				try {
					return new InputStreamReader(content.getMainContentStream(), "UTF-8"); //$NON-NLS-1$
				}
				catch (Content.ContentCompressionException e) {
					throw e.unwind();
				}
			}
			finally {
				in.close();
			}
		}
		else {
			// Plain files are decoded with the file's workspace charset, whereas container content
			// above is always read as UTF-8.
			return CharsetHelper.newInputStreamReader(in, file.getCharset());
		}
	}

	/**
	 * Parses a source.
	 * 
	 * @param file source file.
	 * @param changeType type of the change.
	 */
	public void parse(IFile file, MTextCompiler.ChangeType changeType) {
		String line = ""; //$NON-NLS-1$
		int lineNum = 1;
		try {
			int handlerCount = mHandlers.size();
			int idx = 0;
			boolean anyXMLHandler = false;
			boolean anyLineHandler = false;

			// canHandle marks accepting handlers and processLine marks the line-based subset, so
			// an XML handler is canHandle set and processLine clear. Example: handler 0 XML and
			// accepting, 1 rejecting, 2 line-based and accepting gives canHandle {0,2},
			// processLine {2}.
			BitSet canHandle = new BitSet(handlerCount);
			BitSet processLine = new BitSet(handlerCount);
			for (SourceParserHandler handler : mHandlers) {
				boolean xmlBased = handler.isXMLBased();
				boolean handle = handler.canHandle(file, changeType);
				canHandle.set(idx, handle);
				processLine.set(idx++, handle && !xmlBased);
				if (handle) {
					anyXMLHandler = anyXMLHandler || xmlBased;
					anyLineHandler = anyLineHandler || !xmlBased;
					// prepare runs during this scan, before any content is read, and only for
					// handlers that accepted the file.
					handler.prepare(file);
				}
			}
			try {

				// apply xml based scans
				if (anyXMLHandler) {
					InputStream stream = getInputStream(file);
					try {
						// parse as xml stream
						mSAXParser.reset();
						for (int i = 0; i < handlerCount; ++i) {
							if (canHandle.get(i) && !processLine.get(i)) {
								SourceParserHandler handler = mHandlers.get(i);
								// The wrapped stream replaces stream, so each later XML handler
								// gets the previous wrapper and the finally below closes the
								// outermost one.
								stream = handler.wrapInput(stream);
								mSAXParser.parse(stream, handler.getXMLHandler());
							}
						}
					}
					finally {
						stream.close();
					}
				}

				if (anyLineHandler) {
					// apply line based scans
					Reader contents = getTextContents(file);
					try {
						BufferedLineReader br = new BufferedLineReader(contents);
						try {
							lineNum = 1;
							// Each line goes to all line handlers in registration order before the
							// next is read; lineNum starts at 1 and getLineOffset supplies the
							// absolute offset.
							while ((line = br.readLine()) != null) {
								for (int i = 0; i < handlerCount; ++i) {
									if (processLine.get(i)) {
										SourceParserHandler handler = mHandlers.get(i);
										handler.handleLine(line, lineNum, br.getLineOffset(), line.length());
									}
								}
								lineNum++;
							}
						}
						finally {
							br.close();
						}
					}
					finally {
						contents.close();
					}
				}
			}
			finally {
				// regardless the result
				for (int i = 0; i < handlerCount; ++i) {
					// finish runs for every accepting handler even when reading or SAX parsing
					// threw, letting handlers store what they collected; an exception from finish
					// reaches the catches below.
					if (canHandle.get(i)) {
						SourceParserHandler handler = mHandlers.get(i);
						handler.finish();
					}
				}
			}
		}
		catch (UnsupportedEncodingException e) {
			CommonPlugin.logError(SourceParser.class, "Error reading source", e); //$NON-NLS-1$
		}
		catch (CoreException e) {
			CommonPlugin.logError(SourceParser.class, "Error reading source", e); //$NON-NLS-1$
		}
		catch (IOException e) {
			CommonPlugin.logError(SourceParser.class, "Error reading source", e); //$NON-NLS-1$
		}
		catch (SAXException e) {
			CommonPlugin.logError(SourceParser.class, "Error parsing XML", e); //$NON-NLS-1$
		}
	}

	/**
	 * Adds a source parser handler. Only applies to the next {@link #parse(IFile, MTextCompiler.ChangeType)} call!
	 * 
	 * @param handler parser handler.
	 */
	public void addSourceParserHandler(SourceParserHandler handler) {
		// The list is read without locking in parse, so handlers should be registered before
		// parsing starts.
		mHandlers.add(handler);
	}

}
