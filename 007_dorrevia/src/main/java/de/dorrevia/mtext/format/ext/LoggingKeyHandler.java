/*
 * Handles each key-handler callback only by writing a level 5 debug message that names the
 * callback and its arguments. This traces the order in which events arrive without changing
 * anything.
 */
package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.util.debug.Debug;

import org.w3c.dom.Element;

/**
 * Logging handler for the most interface methods.
 */
public class LoggingKeyHandler implements ScopeAwareKeyHandler
{
	/**
	 * Key names and values are logged verbatim, so their content ends up in the debug output.
	 */
	public void handleKey(String name, String value) throws ExtensionException {
		Debug.message("LoggingKeyHandler.handleKey, name = " + name + ", value = " + value, 5);
	}

	public void configure(Element configuration) throws ExtensionException {
		Debug.message("LoggingKeyHandler.configure, configuration = " + configuration, 5);
	}

	/**
	 * Context and configuration are logged through string concatenation, so their toString output
	 * is what appears, and null shows as "null".
	 */
	public void setContext(ExtensionContext context) throws ExtensionException {
		Debug.message("LoggingKeyHandler.setContext, context = " + context, 5);
	}

	public void pageStarted() throws ExtensionException {
		Debug.message("LoggingKeyHandler.pageStarted", 5);
	}

	public void pageEnded() throws ExtensionException {
		Debug.message("LoggingKeyHandler.pageEnded", 5);
	}

	public void documentStarted() throws ExtensionException {
		Debug.message("LoggingKeyHandler.documentStarted", 5);
	}

	public void documentEnded() throws ExtensionException {
		Debug.message("LoggingKeyHandler.documentEnded", 5);
	}

	public void pageSequenceStarted() throws ExtensionException {
		Debug.message("LoggingKeyHandler.pageSequenceStarted", 5);
		
	}

	public void pageSequenceEnded() throws ExtensionException {
		Debug.message("LoggingKeyHandler.pageSequenceEnded", 5);
	}
	
}
