/*
 * Serves hyphenation trees synchronously by handing each request, with the resource provider given
 * at construction, to a HyphenationPatternLoader. Every load completes inside getHyphenationTree,
 * so listener registration is ignored and no request is ever pending.
 */
package de.dorrevia.mtext.tonic.hyphenation;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationLoaderService;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationException;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationTree;

/**
 * An implementation of HyphenationLoaderService backed by a docstore resource provider.
 */
public class ResourceProviderHyphenationLoaderService implements HyphenationLoaderService {

    /**
     * @param resourceProvider
     *            the resource provider to talk to
     */
    public ResourceProviderHyphenationLoaderService(final IResourceProvider resourceProvider) {
        super();
        this.mResourceProvider = resourceProvider;
    }

    private final IResourceProvider mResourceProvider;

    private final HyphenationPatternLoader mLoader = new HyphenationPatternLoader();

    /**
     * {@inheritDoc}
     */
    @Override
    public HyphenationTree getHyphenationTree(final Language language) {
        // Each call reloads and parses the dictionary, and nothing is cached. A load failure
        // returns null instead of throwing, so callers must check for null.
        try {
            return mLoader.loadHyphenationTree(mResourceProvider, language);
        } catch (HyphenationException e) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(final HyphenationLoaderServiceListener listener) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeListener(final HyphenationLoaderServiceListener listener) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingRequests() {
        // Always false, since loading has finished before getHyphenationTree returns.
        return false;
    }

}
