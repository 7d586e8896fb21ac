package de.dorrevia.mtext.api;

import de.dorrevia.mtext.api.client.PreviewResult;

/**
 * A transportable format of a document.
 * In contrary to {@link TransportableDocumentFormat}, it holds the serializable buffered in-memory formatted pages and 
 * it can even hold {@link de.dorrevia.mtext.api.client.PrintResult} in some cases, but usually it does not.
 * 
 * @see TransportableFormat
 */
public interface TransportablePrintFormat extends TransportableFormat {
	/**
	 * Returns the preview result, if a preview result was saved into this transportable format object, 
	 * or <code>null</code> otherwise.
	 * 
	 * @return the preview result, which was saved in this object, or <code>null</code>
	 * @throws IllegalStateException if the object is already disposed 
	 */
	PreviewResult getPreviewResult ();
}
