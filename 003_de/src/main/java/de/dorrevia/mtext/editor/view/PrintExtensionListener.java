package de.dorrevia.mtext.editor.view;

/**
 * Listener created by a {@link PrintExtensionServiceProvider}.
 */
public interface PrintExtensionListener {

	/**
	 * Paired with unregister().
	 */
	public void register();

	public void unregister();

	public void printStarted();
	
	public void printFinished();
}
