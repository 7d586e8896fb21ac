package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;

/**
 * An interface for receiving notifications that a resource has changed.
 *
 * @see de.dorrevia.mtext.docstore.provider.IResourceChanger#addResourceChangeListener
 */
public interface IResourceChangeListener
{
	/**
	 * Notifies that a resource has changed.
	 * 
	 * @param name
	 *          the {@link DocumentName} of the resource that has been changed.
	 */
	public void resourceChanged(DocumentName name);

	/**
	 * Notifies that several resources have changed.
	 * 
	 * @param names
	 *          a list of {@link DocumentName} objects of the resources that have
	 *          been changed.
	 */
	public void resourceChanged(DocumentName names[]);

	/**
	 * The resource cache has been cleared.
	 */
	public void resourceCacheInvalidated();
}
