package de.dorrevia.mtext.editor.view;

/**
 * Implemented by a class that provides a {@link PrintExtensionListener}
 * by {@link #newPrintExtensionListener()}.
 */
public interface PrintExtensionServiceProvider {

	/**
	 * Called to obtain a listener from this provider.
	 */
	public PrintExtensionListener newPrintExtensionListener();
}
