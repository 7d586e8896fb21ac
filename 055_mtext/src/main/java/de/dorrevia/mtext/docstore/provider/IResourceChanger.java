package de.dorrevia.mtext.docstore.provider;

/**
 * An interface for setting and clearing resource change listeners. This
 * interface must be implemented by all resource providers that notify
 * {@link de.dorrevia.mtext.docstore.provider.IResourceChangeListener
 * change listeners} on changes.
 */
public interface IResourceChanger
{
	/**
	 * Adds a
	 * {@link de.dorrevia.mtext.docstore.provider.IResourceChangeListener}.
	 * 
	 * @param resourceChangeListener
	 *          Listener to be notified on changes. Must not be
	 *          <code>null</code>.
	 */
	public void addResourceChangeListener(IResourceChangeListener resourceChangeListener);

	/**
	 * Removes a {@link de.dorrevia.mtext.docstore.provider.IResourceChangeListener}.
	 * The call has no effect if <code>resourceChangeListener</code> was not registered before.
	 * 
	 * @param resourceChangeListener
	 *          Listener to be removed from this provider. Must not be
	 *          <code>null</code>.
	 */
	public void removeResourceChangeListener(IResourceChangeListener resourceChangeListener);
}
