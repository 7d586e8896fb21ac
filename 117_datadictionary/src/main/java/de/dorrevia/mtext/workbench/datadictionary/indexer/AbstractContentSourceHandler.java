package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.xml.sax.Locator;

/**
 * Abstract base class for resource parsers for file formats other than MText model files. 
 *
 */
public abstract class AbstractContentSourceHandler implements SourceParserHandler {
	/**
	 * Shared model indexer that receives every reference. prepare and finish are forwarded to it.
	 */
	private final AbstractModelDependenciesHandler mDependencyIndexer;
	private Locator mLocator;
	private LineSearchInputStream mInputStreamDelegate;
	
	/**
	 * Create instance of handler.
	 * @param dependencyIndexer
	 */
	public AbstractContentSourceHandler(final AbstractModelDependenciesHandler dependencyIndexer) {
		mDependencyIndexer = dependencyIndexer;
	}

	@Override
	public void handleLine(final String line, final int lineNumber, final int lineOffset, final int lineLength) {
		// unused for XML content handlers
	}

	@Override
	public InputStream wrapInput(final InputStream in) {
		// Kept so that getCurrentLine can read back the text and start of the locator's line. Each
		// wrapped input replaces the previous one.
		mInputStreamDelegate = new LineSearchInputStream(in);
		return mInputStreamDelegate;
	}
	
	@Override
	public boolean isXMLBased() {
		return true;
	}

    /**
     * Add reference to other model or resource to dependency index.
     * @param resourceType resource type
     * @param ref name of resource
     */
    protected void addModelReference(final ResourceType resourceType, final String ref) {
    	final LineInfo lineInfo = getCurrentLine();
    	addModelReference(lineInfo, resourceType, ref);
    }
    
    /**
     * Get information for the current line.
     * @return line information
     */
	protected LineInfo getCurrentLine() {
    	// Without a locator or a known line number the result is line 0, offset 0 and empty text,
    	// never null.
    	int lineNumber = 0;
    	int lineStart = 0;
    	int lineLen = 0;
    	String line = "";
    	if(mLocator != null) {
    		lineNumber = mLocator.getLineNumber();
    		if(mInputStreamDelegate != null && lineNumber > 0) {
    			// SAX locators count lines from 1 and report -1 when the line is unknown, so only
    			// positive numbers are looked up, shifted down by one.
    			lineStart = (int)mInputStreamDelegate.getLineStart(lineNumber - 1);
    			line = mInputStreamDelegate.getLine(lineNumber - 1);
    			lineLen = line.length();
    		}
    	}
		return new LineInfo(line, lineNumber, lineStart, lineLen);
	}
	
	protected void addModelReference(final LineInfo lineInfo, final ResourceType resourceType, String ref) {
		// Null line info and null or empty references are ignored.
		if(lineInfo == null || ref == null || ref.length() == 0) {
    		return;
    	}
    	int idx = ref.indexOf(':');
    	if(idx > 0) {
    		if(!ref.startsWith("mtx:")) {
    			return;
    		}
    		ref = ref.substring(4);
    	}
    	mDependencyIndexer.addModelReference(lineInfo.getLineNumber(), lineInfo.getLineOffset(), lineInfo.getLineLength(), 
    			resourceType, ref, lineInfo.getLine());
    }
	
	/**
	 * Handle source start.
	 */
	@Override
	public void prepare(final IFile source) throws CoreException {
		mDependencyIndexer.prepare(source);
	}
	
	/**
	 * Handle end of source file.
	 */
	@Override
	public void finish() throws CoreException, IOException {
		mDependencyIndexer.finish();
	}

	/**
	 * Get locator for current document.
	 * @return locator instance
	 */
	public Locator getLocator() {
		return mLocator;
	}
	
	/**
	 * Set locator for current document.
	 * @param locator locator instance
	 */
	public void setLocator(final Locator locator) {
		mLocator = locator;
	}
	
	/**
	 * Location in document.
	 *
	 */
	protected static class LineInfo {
		private final String mLine;
		private final int mLineNumber;
		private final int mLineOffset;
		private final int mLineLength;
		
		public LineInfo(final String line, final int lineNumber, final int lineOffset, final int lineLength) {
			mLine = line;
			mLineNumber = lineNumber;
			mLineOffset = lineOffset;
			mLineLength = lineLength;
		}

		public String getLine() {
			return mLine;
		}
		public int getLineNumber() {
			return mLineNumber;
		}
		public int getLineOffset() {
			return mLineOffset;
		}
		public int getLineLength() {
			return mLineLength;
		}
	}
	
	/**
	 * Parse line for load("...") javascript statement and log to dependency index if present. 
	 * @param line line text
	 */
	protected void addJavascriptReference(final LineInfo lineInfo, final String line) {
		final String jsLine = line.trim();
		if(jsLine.startsWith("load")) {
			// extract the quoted argument of
			//    load('...')
			// or
			//    load("...")
			final int singleIndex = line.indexOf('\'');
			final int doubleIndex = line.indexOf('\"');
			final int startIndex = 
					(singleIndex >= 0 && (doubleIndex < 0 || singleIndex < doubleIndex)) ? 
					singleIndex :
					doubleIndex;
			final int endIndex = 
					(startIndex >= 0) ? 
					line.indexOf(line.charAt(startIndex), startIndex + 1) :
					-1;
			if(startIndex >= 0 && endIndex >= 0 && startIndex < endIndex) {
				// The "mtx:" prefix is stripped again by addModelReference, and it keeps names
				// that contain a colon from being dropped. load('a.js') yields "a.js".
				final String JsFileName = "mtx:" + line.substring(startIndex+1, endIndex);
			    addModelReference(lineInfo, ResourceType.JAVASCRIPT, JsFileName);
			}
		}		
	}
	
}
