/*
 * Loads a spell-checking dictionary for one language through a ResourceLoader and wraps it for the
 * editor. For each language it fetches two resources, a .bin and a .json file named after the
 * language, from the spellchecking subfolder of the Configuration project folder. It opens both as
 * streams and builds a byte-array trie SpellChecker from them, reading with UTF-8. The result is
 * exposed through a private adapter that implements the editor's Dictionary interface on top of
 * the spell library's Dictionary class.
 */
package de.dorrevia.mtext.tonic.swt.service;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.editor.spellcheck.Dictionary;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckResult;
import de.dorrevia.mtext.tonic.resource.AbstractResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.ResourceLoadListener;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.spell.SpellChecker;
import de.dorrevia.mtext.tonic.spell.io.SpellCheckerIO;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DictionaryLoaderServiceJVM
        extends AbstractResourceLoadingService<Language, Dictionary, ResourceLoadListener<Language, Dictionary>> {

    private final ResourceLoader mLoader;

    public DictionaryLoaderServiceJVM(ResourceLoader loader) {
        mLoader = loader;
    }

    @Override
    public Dictionary load(Language key) throws ResourceLoaderException {
        FolderName base = FolderName.fromProjectName("Configuration");
        FolderName folder = base.addSubFolder("spellchecking");

        String language = key.toString();
        // For a key whose toString() returns en_US, the names are en_US.bin and en_US.json. Both
        // files are required, and if either is missing, load throws before anything is parsed.
        Resource bin = mLoader.loadResource(base, new DocumentName(folder, language + ".bin"), null);
        Resource json = mLoader.loadResource(base, new DocumentName(folder, language + ".json"), null);

        if (bin == null || json == null) {
            throw new ResourceLoaderException("Failed to load the dictionary: " + language);
        }

        try {
            SpellChecker spellChecker = SpellCheckerIO.loadByteArrayTrie(getInputStream(bin), getInputStream(json),
                    StandardCharsets.UTF_8);
            return new SpellCheckerDictionary(key, spellChecker);
        } catch (IOException e) {
            StaticLoggerFactory.getLogger(getClass()).error(e.getMessage(), e);
            throw new ResourceLoaderException("Failed to load the dictionary: " + language, e);
        }
    }

    private InputStream getInputStream(Resource resource) throws ResourceLoaderException, IOException {
        // The resource is asked for its IResource representation, and that representation's stream
        // is returned to the caller.
        IResource res = resource.getRepresentation(ResourceProviderResourceLoader.IRESOURCE);
        return res.getStream();
    }

    private static class SpellCheckerDictionary
            extends de.dorrevia.mtext.tonic.spell.Dictionary
            implements Dictionary {

        private final Language mLanguage;

        SpellCheckerDictionary(Language language, SpellChecker spellChecker) {
            super(spellChecker);
            mLanguage = language;
        }

        @Override
        public SpellCheckResult checkWord(String word) {
            // Maps the library's boolean check onto the editor's CORRECT or INCORRECT result.
            return check(word) ? SpellCheckResult.CORRECT : SpellCheckResult.INCORRECT;
        }

        @Override
        public String[] suggestCorrections(String misspelledWord) {
            // Passes 5 as the second argument to the inherited suggest method.
            return suggest(misspelledWord, 5);
        }

        @Override
        public Language getLanguage() {
            return mLanguage;
        }
    }
}
