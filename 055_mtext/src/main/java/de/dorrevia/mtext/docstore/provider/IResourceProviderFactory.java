package de.dorrevia.mtext.docstore.provider;

/**
 * Factory to create {@link IResourceProvider} instances.
 */
public interface IResourceProviderFactory {

	/**
	 * Creates a new {@link IResourceProvider} instance.
	 * 
	 * @return new resource provider
	 */
	IResourceProvider newResourceProvider();
}
