/*
 * Contract for supplying formatting context to a document and its view, given the resource
 * provider, post processor and extension context; failures are reported through a nested checked
 * exception carrying a message and a cause.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.view.DocumentView;

public interface ContextProvider
{
	/**
	 * Provides context for formatting the given document.
	 */
	void provideContext(Document document, DocumentView documentView,
						IResourceProvider resourceProvider, PostProcessor postProcessor,
						ExtensionContext context) throws ContextProviderException;

	class ContextProviderException extends Exception {

		public ContextProviderException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
