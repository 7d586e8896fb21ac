package de.dorrevia.mtext.workbench.datadictionary.indexer;

import java.io.InputStream;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for handlers reading from line based text resources. 
 *
 */
public abstract class AbstractLineSourceHandler implements SourceParserHandler {

	@Override
	public boolean isXMLBased() {
		return false;
	}
	
	@Override
	public InputStream wrapInput(final InputStream in) {
		// Line-based sources are read as they are, and their text arrives through handleLine
		// rather than a SAX handler.
		return in;
	}
	
	@Override
	public DefaultHandler getXMLHandler() {
		return null;
	}
}
