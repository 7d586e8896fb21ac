/*
 * Keeps one dictionary per language and tells registered listeners whether each load succeeded or
 * failed. A dictionary arrives either through loadDictionary, which calls the resource loading
 * service directly, or through the service's load callbacks. Both paths end in dictionaryLoaded or
 * dictionaryLoadingFailed, so storing and notifying work the same way for each. A failed language
 * gets an EmptyDictionary placeholder, so getDictionary stops throwing for it. That placeholder is
 * swapped for the parent language's dictionary once a dictionary without variant and with the same
 * base language is stored.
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

/**
 * Dictionary provider based on a resource load service.
 *
 */
public class ResourceLoadDictionaryProvider implements DictionaryProvider, ResourceLoadListener<Language, Dictionary>
{
    private final ResourceLoadingService<Language, Dictionary, ResourceLoadListener<Language, Dictionary>> mService;
    /**
     * Holds loaded dictionaries and EmptyDictionary placeholders for failed languages, keyed by
     * language.
     */
    private final Map<Language, Dictionary> mDictionaries = new HashMap<>();
    private final List<DictionaryProviderListener> mListeners = new ArrayList<>();


    // ResourceLoadDictionaryProvider

    public ResourceLoadDictionaryProvider(
        ResourceLoadingService<Language, Dictionary, ResourceLoadListener<Language, Dictionary>> service)
    {
        mService = service;
        // Registering here means dictionaries the service delivers through callbacks are stored
        // and announced as well.
        service.addResourceListener(this);
    }


    // DictionaryProvider

    @Override
    public Dictionary getDictionary(Language language) throws DictionaryNotLoadedException
    {
        Dictionary dictionary = mDictionaries.get(language);
        // Thrown only for languages that have neither loaded nor failed; a failed language returns
        // its placeholder or the parent's dictionary.
        if (dictionary == null) {
            throw new DictionaryNotLoadedException(language);
        }
        return dictionary;
    }

    @Override
    public void loadDictionary(Language language)
    {
        try {
            Dictionary dictionary = mService.load(language);
            // Only a non-null result is stored and announced here.
            if (dictionary != null) {
                dictionaryLoaded(dictionary);
            }
        }
        catch (ResourceLoaderException e)
        {
            StaticLoggerFactory.getLogger(getClass()).debug(
                "Spellchecking dictionary for " + language + " could not be loaded. " + e.getMessage());
            // The exception takes the same failure path as a failed callback.
            dictionaryLoadingFailed(language);
        }
    }

    @Override
    public void addDictionary(Dictionary dictionary)
    {
        mDictionaries.put(dictionary.getLanguage(), dictionary);

        // Only real dictionaries replace placeholders, so storing an EmptyDictionary never spreads
        // to other entries.
        if (!(dictionary instanceof EmptyDictionary)) {
            checkEmptyChildDictionaries(dictionary);
        }
    }

    @Override
    public void addListener(DictionaryProviderListener listener)
    {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(DictionaryProviderListener listener)
    {
        mListeners.remove(listener);
    }


    // ResourceLoadListener

    @Override
    public void resourceLoaded(Language key, Dictionary resource) {
        dictionaryLoaded(resource);
    }


    @Override
    public void resourceLoadFailed(Language key) {
        dictionaryLoadingFailed(key);
    }


    @Override
    public void allResourcesLoaded() { }


    protected void dictionaryLoaded(Dictionary dictionary)
    {
        addDictionary(dictionary);
        // The dictionary is stored before listeners are told, so a listener calling getDictionary
        // finds it.
        fireDictionaryLoaded(dictionary);
    }

    protected void dictionaryLoadingFailed(Language key)
    {
        // Fallback handling comes before the failure event, so listeners already see the parent's
        // dictionary when that parent was stored.
        checkParentDictionary(key);
        fireDictionaryLoadingFailed(key);
    }


    protected void fireDictionaryLoaded(Dictionary dictionary)
    {
        for (DictionaryProviderListener listener : mListeners) {
            listener.dictionaryLoaded(dictionary);
        }
    }


    protected void fireDictionaryLoadingFailed(Language language)
    {
        for (DictionaryProviderListener listener : mListeners) {
            listener.dictionaryLoadingFailed(language);
        }
    }

    private void checkParentDictionary(Language language)
    {
        addDictionary(new EmptyDictionary(language));
        Language parent = language.getParent();
        if (parent != null)
        {
            Dictionary dictionary = mDictionaries.get(parent);
            if (dictionary == null) {
                // An unloaded parent is loaded now; if it loads, addDictionary replaces the
                // placeholder, and if it fails, this fallback repeats one level up.
                loadDictionary(parent);
            }
            else {
                // Suppose a variant language fails while its parent (no variant, same base
                // language) is stored. The placeholder goes in first, then re-adding the parent
                // replaces it, so getDictionary returns the parent dictionary for the variant.
                addDictionary(dictionary);
            }
        }
    }

    private void checkEmptyChildDictionaries(Dictionary dictionary)
    {
        // A dictionary with a variant never stands in for other languages.
        if (dictionary.getLanguage().hasVariant()) {
            return;
        }

        for (Map.Entry<Language, Dictionary> entry : mDictionaries.entrySet())
        {
            if (!(entry.getValue() instanceof EmptyDictionary)) {
                continue;
            }

            if (entry.getKey().getLanguage().equals(dictionary.getLanguage().getLanguage()))
            {
                // setValue changes no keys, so it is allowed while iterating; every placeholder
                // with the same base language receives this dictionary.
                entry.setValue(dictionary);
            }
        }
    }
}
