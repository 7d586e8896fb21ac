package de.dorrevia.mtext.api.editor;

/**
 * Optional extension to the editor called by the MTeXT editor component for
 * the preview component.
 *
 */
public interface PreviewExtensionListener {

	/**
	 * Registers this listener with the given preview context.
	 * 
	 * @param context
	 *            the program context
	 */
	public void register(PreviewContext context);

	/**
	 * Unregisters this listener from the given preview context.
	 * 
	 * @param context
	 *            the program context
	 */
	public void unregister(PreviewContext context);
	
}
