/*
 * Exposes HyphenationPatternLoader through the HyphenationLoaderService interface, loading each
 * requested tree synchronously from one resource provider, so listeners are ignored and no request
 * is ever pending.
 */
package de.dorrevia.mtext.tonic.hyphenation;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationLoaderService;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationException;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationTree;

public class ResourceProviderHyphenationLoaderService implements
		HyphenationLoaderService {

	private final IResourceProvider mResourceProvider;
	private final HyphenationPatternLoader mLoader = new HyphenationPatternLoader();

	/**
	 * @param resourceProvider resource provider
	 */
	public ResourceProviderHyphenationLoaderService(IResourceProvider resourceProvider) {
		mResourceProvider = resourceProvider;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addListener(HyphenationLoaderServiceListener listener) {
		// not supported
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HyphenationTree getHyphenationTree(Language language) {
		try {
			// A new tree is loaded on every call, as nothing is cached here; a
			// HyphenationException is swallowed and shows only as a null return, so callers must
			// check for null.
			return mLoader.loadHyphenationTree(mResourceProvider, language);
		} catch (HyphenationException e) {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasPendingRequests() {
		// False because getHyphenationTree finishes all its work before it returns.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeListener(HyphenationLoaderServiceListener listener) {
		// not supported
	}

}
