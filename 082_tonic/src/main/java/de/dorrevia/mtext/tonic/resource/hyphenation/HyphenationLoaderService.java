package de.dorrevia.mtext.tonic.resource.hyphenation;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.utils.shared.hyphenation.HyphenationTree;

/**
 * A hyphenation loader service creates Hyphenation objects for a given Language configuration.
 */
public interface HyphenationLoaderService 
{
	/**
	 * Creates a Hyphenation for the given language. If no hyphenation can be created for the language
	 * null is returned.
	 * 
	 * @param language the language to create a hyphenation for.
	 * @return the hyphenation.
	 */
	HyphenationTree getHyphenationTree(Language language);

	/**
	 * Adds a HyphenationLoaderServiceListener to the service. 
	 * 
	 * @param listener the listener.
	 */
	void addListener(HyphenationLoaderServiceListener listener);

	/**
	 * Removes a HyphenationLoaderServiceListener from the service. 
	 * 
	 * @param listener the listener.
	 */
	void removeListener(HyphenationLoaderServiceListener listener);

	/**
	 * Returns whether the hyphenation loader service still have pending requests.
	 * @return true if there are pending requests, false otherwise.
	 */
	boolean hasPendingRequests();
	
    /**
     * A HyphenationLoaderServiceListener is notified when a hyphenation for a language was created.
     */
    public interface HyphenationLoaderServiceListener 
	{
		/** 
		 * The method is called when a hyphenation for a specified language was created.
		 * 
		 * hyphenation will be null if no hyphenation was found for the given language.
		 */
		void hyphenationLoaded(Language language, HyphenationTree hyphenation);
	}	
}
