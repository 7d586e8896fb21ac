/*
 * Keeps one dictionary per language in a map, filled by synchronous loads through the resource
 * service and by its callbacks, and reports each outcome to its listeners. A failed language gets
 * an EmptyDictionary, so lookups stop throwing, and its parent language is then loaded or
 * re-added. A real dictionary whose language has no variant replaces every EmptyDictionary stored
 * under the same base language. getDictionary throws until some dictionary, real or empty, has
 * been stored.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.resource.ResourceLoadListener;
import de.dorrevia.mtext.tonic.resource.ResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceLoadDictionaryProvider implements DictionaryProvider, ResourceLoadListener<Language, Dictionary> {
	private final Map<Language, Dictionary> mDictionaries = new HashMap<>();
	private final ResourceLoadingService<Language, Dictionary, ResourceLoadListener<Language, Dictionary>> mService;
	private final List<DictionaryProviderListener> mListeners = new ArrayList<>();

	public ResourceLoadDictionaryProvider(ResourceLoadingService<Language, Dictionary, ResourceLoadListener<Language, Dictionary>> service) {
		mService = service;
		// Registering at construction means that dictionaries the service reports through
		// callbacks also reach the map.
		service.addResourceListener(this);
	}

	@Override
	public Dictionary getDictionary(Language language) throws DictionaryNotLoadedException {
		Dictionary dictionary = mDictionaries.get(language);
		if (dictionary == null) {
			throw new DictionaryNotLoadedException(language);
		}
		return dictionary;
	}

	@Override
	public void loadDictionary(Language language) {
		try {
			Dictionary dictionary = mService.load(language);
			// A null result stores nothing and fires no event.
			if (dictionary != null) {
				dictionaryLoaded(dictionary);
			}
		} catch (ResourceLoaderException ex) {
			StaticLoggerFactory.getLogger(getClass()).debug(
				"Spellchecking dictionary for "
					+ language
					+ " could not be loaded. "
					+ ex.getMessage());
			dictionaryLoadingFailed(language);
		}
	}

	@Override
	public void addDictionary(Dictionary dictionary) {
		mDictionaries.put(dictionary.getLanguage(), dictionary);
		if (!(dictionary instanceof EmptyDictionary)) {
			// An actual dictionary has been loaded (not an "empty" one)
			checkEmptyChildDictionaries(dictionary);
		}
	}

	@Override
	public void addListener(DictionaryProviderListener listener) {
		// Unlike DefaultSpellChecker, this allows duplicates, so a listener added twice is
		// notified twice.
		mListeners.add(listener);
	}

	@Override
	public void removeListener(DictionaryProviderListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void resourceLoaded(Language key, Dictionary resource) {
		dictionaryLoaded(resource);
	}

	public void allResourcesLoaded() {
		// nothing to do
	}

	@Override
	public void resourceLoadFailed(Language key) {
		dictionaryLoadingFailed(key);
	}

	protected void dictionaryLoaded(Dictionary dictionary) {
		addDictionary(dictionary);
		fireDictionaryLoaded(dictionary);
	}

	protected void dictionaryLoadingFailed(Language key) {
		checkParentDictionary(key);
		fireDictionaryLoadingFailed(key);
	}

	protected void fireDictionaryLoaded(Dictionary dictionary) {
		for (DictionaryProviderListener listener : mListeners) {
			listener.dictionaryLoaded(dictionary);
		}
	}

	protected void fireDictionaryLoadingFailed(Language language) {
		for (DictionaryProviderListener listener : mListeners) {
			listener.dictionaryLoadingFailed(language);
		}
	}

	private void checkParentDictionary(Language language) {
		addDictionary(new EmptyDictionary(language));
		Language parent = language.getParent();
		if (parent != null) {
			Dictionary dictionary = mDictionaries.get(parent);
			if (dictionary == null) {
				// If the parent fails as well, this recurses up the parent chain, and each failed
				// language gets its own EmptyDictionary.
				loadDictionary(parent);
			} else {
				// Re-adding an existing parent lets it take the place of the EmptyDictionary just
				// stored for the child, provided the parent is real and has no variant.
				addDictionary(dictionary);
			}
		}
	}

	private void checkEmptyChildDictionaries(Dictionary dictionary) {
		// Example: if "de-AT" failed earlier, loading "de" replaces the empty entry stored under
		// "de-AT", while loading a variant dictionary replaces nothing.
		if (dictionary.getLanguage().hasVariant()) {
			return;
		}
		for (Map.Entry<Language, Dictionary> entry : mDictionaries.entrySet()) {
			if (    (entry.getValue() instanceof EmptyDictionary) &&
				entry.getKey().getLanguage().equals(dictionary.getLanguage().getLanguage())) {
				// HashMap allows setValue during iteration because no key changes.
				entry.setValue(dictionary);
			}
		}
	}
}
