/*
 * A resource provider that callers can also dispose of when done.
 */
package de.dorrevia.mtext.docstore.provider;

public interface IDisposableResourceProvider extends IResourceProvider
{
	public void dispose();
}
