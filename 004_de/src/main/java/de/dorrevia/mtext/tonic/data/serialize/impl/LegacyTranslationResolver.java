package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * De/Serialization context that supports the use of resource keys instead of texts that are translated at runtime. A
 * resource key starts with % and is followed by ; and a default value that is used if no real translation can be
 * found.
 *
 * <p>
 * Translations are resolved from resource files named after the resource this context is created for, plus a
 * language suffix and the .translation extension.
 * So for template <i>basic</i>, translation files are named like <i>basic-de.translation</i>. These translation files
 * contain properties like (text before the first = or : is the resource key):
 * </p>
 *
 * <code>
 * %title = Title<br/>
 * %header = Header<br/>
 * </code>
 */
public class LegacyTranslationResolver implements Context {
    /**
     * One language's key/value pairs parsed from a single .translation resource. Keys are stored
     * as written, including a leading %, so they match the keys that extractResourceKey returns.
     */
    static class TranslationResource {
        private enum LoadState {
            INIT,
            COMMENT,
            KEY,
            KEY_TRAILER,
            VALUE_INTRODUCER,
            VALUE
        }

        private final Language mLanguage;
        private final HashMap<String, String> mEntries = new HashMap<String, String>();

        TranslationResource(Language language) {
            mLanguage = language;
        }

        public Language getLanguage() {
            return mLanguage;
        }

        public String getValue(String key) {
            return mEntries.get(key);
        }

        void loadFrom(Resource resource) throws ResourceLoaderException {
            String content = resource.getRepresentation(Resource.CONTENT);
            int size = content.length();
            StringBuilder key = new StringBuilder(), value = new StringBuilder();
            LoadState state = LoadState.INIT;
            for (int i = 0; i < size; i++) {
                char c = content.charAt(i);
                switch (state) {
                    case INIT:
                        if (c == '#') {
                            state = LoadState.COMMENT;
                        } else if (c != '\r' && c != '\n' && c != ' ' && c != '\t') {
                            state = LoadState.KEY;
                            // Step back so that the first key character is read again in KEY
                            // state.
                            i--;
                        }
                        break;
                    case COMMENT:
                        if (c == '\r' || c == '\n') {
                            state = LoadState.INIT;
                        }
                        break;
                    case KEY:
                        if (c == '=' || c == ':') {
                            state = LoadState.VALUE_INTRODUCER;
                        } else if (c == ' ' || c == '\t') {
                            // An unescaped space or tab ends the key. Everything after it up to =
                            // or : is ignored.
                            state = LoadState.KEY_TRAILER;
                        } else if (c == '\\') {
                            // Returns the index of the last consumed character, and the loop's i++
                            // moves past it.
                            i = processEscapeSequence(content, i, key);
                        } else {
                            key.append(c);
                        }
                        break;
                    case KEY_TRAILER:
                        if (c == '=' || c == ':') {
                            state = LoadState.VALUE_INTRODUCER;
                        }
                        break;
                    case VALUE_INTRODUCER:
                        if (c != ' ' && c != '\t') {
                            // A line break right after the separator is reprocessed in VALUE,
                            // which stores the key with an empty value.
                            i--; // reprocess char - may be just anything
                            state = LoadState.VALUE;
                        }
                        break;
                    case VALUE:
                        if (c == '\r' || c == '\n') {
                            state = LoadState.INIT;
                            addValue(key, value);
                        } else if (c == '\\') {
                            i = processEscapeSequence(content, i, value);
                        } else {
                            value.append(c);
                        }
                        break;
                }
            }

            // The last entry needs no trailing line break. A key whose separator is followed only
            // by blanks at the end of the content is not stored.
            if (state == LoadState.VALUE) {
                addValue(key, value);
            }
        }

        /**
         * Processes an escape sequence in the string content. It is assumed that the character at the position index
         * is a '\'. If a valid escape sequence follows, the replacement char is appended to the provided StringBuilder
         * instance, otherwise the '\' itself is appended.
         * @param content content to parse
         * @param pos current position
         * @param result StringBuilder to append content to
         * @return new position (pointing to last char to be processed); always call pos++ before continue processing
         * content after this method returns
         */
        private int processEscapeSequence(String content, int pos, StringBuilder result) {
            boolean appendExecuted = false;
            int originalPos = pos;

            pos++;
            if (pos < content.length()) {
                char c = content.charAt(pos);
                switch (c) {
                    case 't':
                        result.append('\t');
                        appendExecuted = true;
                        break;
                    case 'r':
                        result.append('\r');
                        appendExecuted = true;
                        break;
                    case 'n':
                        result.append('\n');
                        appendExecuted = true;
                        break;
                    case 'f':
                        result.append('\f');
                        appendExecuted = true;
                        break;
                    case '\\':
                        result.append('\\');
                        appendExecuted = true;
                        break;
                    case 'u':
                        if (content.length() > (pos + 4)) {
                            int value = 0;
                            for (int i = 0; i < 4; i++) {
                                pos++;
                                char u = content.charAt(pos);
                                if (u >= '0' && u <= '9') {
                                    value = (value << 4) + (u) - '0';
                                } else if (u >= 'a' && u <= 'f') {
                                    value = (value << 4) + 10 + (u) - 'a';
                                } else if (u >= 'A' && u <= 'F') {
                                    value = (value << 4) + 10 + (u) - 'A';
                                } else {
                                    throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                                }
                            }
                            result.append((char)value);
                            appendExecuted = true;
                        }
                        break;
                }
            }

            // reset original position if \ followed by invalid char - gracefully handle this
            if (content.charAt(originalPos) == '\\' && !appendExecuted) {
                result.append('\\');
                // Returning the backslash's own index makes the caller reprocess the character
                // after it.
                pos = originalPos;
            }

            return pos;
        }

        protected void addValue(StringBuilder key, StringBuilder value) {
            // Entries with an empty key are dropped, and a repeated key replaces the earlier
            // value. Both buffers are always cleared for the next entry.
            if (key.length() > 0) {
                mEntries.put(key.toString(), value.toString());
            }
            key.setLength(0);
            value.setLength(0);
        }
    }

    private final ResourceLoaderContext mResourceLoader;
    private final DocumentName[] mDocumentNames;

    /**
     * Loaded on the first findTranslations call for each metadata document name and reused for
     * every later key with that name. Nothing is stored for a name while its load is pending.
     */
    private final HashMap<DocumentName, TranslationResource[]> mTranslations = new HashMap<DocumentName, TranslationResource[]>();

    /**
     * Current key prefix. It starts at "%/", and pushing "doc" gives "%/doc/".
     */
    private final StringBuilder mCurrentDataModelNode = new StringBuilder();
    private String mSubtype;

    public LegacyTranslationResolver(ResourceLoaderContext resourceLoader, DocumentName... documentNames) {
        mResourceLoader = resourceLoader;
        mDocumentNames = documentNames;
        mCurrentDataModelNode.append("%/");
    }

    public void pushDataModelNode(String name) {
        mCurrentDataModelNode.append(name);
        mCurrentDataModelNode.append("/");
    }

    public String getDataModelNodePath() {
        return mCurrentDataModelNode.toString();
    }

    public void popDataModelNode(String name) {
        // Cuts the name plus its slash, so pops must match pushes by name and in reverse order.
        // For example, "%/doc/" (6) minus "doc" (3) minus 1 leaves length 2, which is "%/".
        mCurrentDataModelNode.setLength(mCurrentDataModelNode.length() - name.length() - 1);
    }

    public void setSubtype(String subtype) {
        mSubtype = subtype;
    }

    public String getSubtype() {
        return mSubtype;
    }

    private static boolean isEmpty(String label) {
        return (label == null || label.length() == 0);
    }

    /**
     * Convenience method to create a Localizable using the LegacyTranslationResolver registered in the current
     * ContextRegistry. If a current context is available the proper mechanism of translation resource resolving is used.
     * If there is no context a fall back to extract the default value from the label is used. So maybe translation
     * resources get lost and queries on the returned Localizable will simply report translations to be non existent.
     * @param value label pointing to a resource key
     * @return the created Localizable
     * @throws SerializationException if loading the translation resources fails
     */
    public static Localizable createLocalizable(String value) throws SerializationException {
        // A label without a "%key;" prefix, including null and empty labels, becomes a Localizable
        // of the whole label.
        String bundleKey = extractResourceKey(value);

        if (bundleKey == null) {
            return new Localizable(value);
        }

        String defaultValue = extractDefaultValue(value);

        // Without a registered resolver only the default value is kept.
        LegacyTranslationResolver instance = ContextRegistry.getInstance().get(LegacyTranslationResolver.class);
        if (instance != null) {
            Translation[] translations;
            try {
                translations = instance.findTranslations(bundleKey);
            } catch (ResourceLoaderException e) {
                ResourceLoaderException.globalHandler(e, false);
                throw new SerializationException(e);
            }
            return new Localizable(defaultValue, translations);
        } else {
            return new Localizable(defaultValue);
        }
    }

    public static Localizable createMetadataLocalizable(String partialKey, String defaultValue)
            throws SerializationException {
        return createMetadataLocalizable(partialKey, defaultValue, null, null);
    }

    public static Localizable createMetadataLocalizable(String partialKey, String defaultValue, String nodePath,
                                                        DocumentName metadataDocumentName) throws SerializationException {
        // A null default value yields null, not a Localizable.
        if (defaultValue == null) {
            return null;
        }

        LegacyTranslationResolver instance = ContextRegistry.getInstance().get(LegacyTranslationResolver.class);
        if (instance != null) {
            String bundleKey;
            String subtype = instance.getSubtype();
            // A subtype takes precedence: the key is "%<subtype>/<partialKey>" and nodePath is
            // ignored. Otherwise the key is the current data model path, with nodePath added for
            // this lookup only. For example, "%/" with nodePath "Customer" and partialKey "label"
            // gives "%/Customer/label".
            if (subtype != null) {
                bundleKey = "%" + subtype + "/" + partialKey;
            } else {
                if (nodePath != null) {
                    instance.pushDataModelNode(nodePath);
                    bundleKey = instance.getDataModelNodePath() + partialKey;
                    // Popping restores the path, so the instance's path is unchanged after the
                    // call.
                    instance.popDataModelNode(nodePath);
                } else {
                    bundleKey = instance.getDataModelNodePath() + partialKey;
                }
            }
            Translation[] translations;
            try {
                // metadataDocumentName only takes effect if no earlier call has loaded the
                // translations yet.
                translations = instance.findTranslations(bundleKey, metadataDocumentName);
            } catch (ResourceLoaderException e) {
                ResourceLoaderException.globalHandler(e, false);
                throw new SerializationException(e);
            }
            return new Localizable(defaultValue, translations);
        } else {
            return new Localizable(defaultValue);
        }
    }

    /**
     * Extracts the resource key from the specified label
     * @param value label - expected to have format {@code %RESOURCE_KEY;DEFAULT_VALUE}
     * @return the %RESOURCE_KEY portion of the label, or null if the label has no resource key
     */
    public static String extractResourceKey(String value) {
        if (isEmpty(value)) {
            return null;
        }

        if (value.startsWith("%")) {
            int idx = value.indexOf(';');
            if (idx > -1) {
                // The key keeps its % and stops before the first ';', so "%title;Title" gives
                // "%title". A % label without ';' has no key.
                return value.substring(0, idx);
            }
        }

        return null;
    }
    
    /**
     * Extracts the default value from the specified label
     * @param label label - expected to have format {@code %RESOURCE_KEY;DEFAULT_VALUE}
     * @return the DEFAULT_VALUE portion of the label, or the label itself if it has no resource key
     */
    public static String extractDefaultValue(String label) {
        if (isEmpty(label)) {
            return label;
        }

        if (label.startsWith("%")) {
            int idx = label.indexOf(';');
            if (idx > -1) {
                // The label is split at the first ';', so the default may itself contain ';'. Null
                // and empty labels are returned unchanged.
                return label.substring(idx + 1);
            }
        }

        return label;
    }

    public Translation[] findTranslations(String key) throws ResourceLoadPendingException, ResourceLoaderException {
        return findTranslations(key, null);
    }

    public Translation[] findTranslations(String key, DocumentName metadataDocumentName)
            throws ResourceLoadPendingException, ResourceLoaderException {
        // load translations if necessary
        TranslationResource[] translationResources = mTranslations.get(metadataDocumentName);
        if (translationResources == null) {
            ArrayList<TranslationResource> translations = new ArrayList<TranslationResource>();

            for (DocumentName resourceName : mDocumentNames) {
                DocumentName[] translationNames;
                int prefixLength;
                // With metadataDocumentName set, its translation resources are looked up instead
                // of the resource's own.
                if (metadataDocumentName != null) {
                    translationNames = mResourceLoader.findTranslationResources(metadataDocumentName);
                    prefixLength = metadataDocumentName.getName().length();
                } else {
                    translationNames = mResourceLoader.findTranslationResources(resourceName);
                    prefixLength = resourceName.getName().length();
                }
                // A pending resource does not stop the rest of this group from loading. The
                // exception is thrown afterwards, before mTranslations is filled, so the next call
                // starts the whole load again.
                ResourceLoadPendingException pendingException = null;
                for (int j = 0; j < translationNames.length; j++) {
                    DocumentName documentName = translationNames[j];
                    Resource resource;
                    try {
                        resource = mResourceLoader.loadResource(null, documentName);
                    } catch (ResourceLoadPendingException e) {
                        pendingException = e;
                        continue;
                    }
                    String translationName = resource.getName().getName();
                    // The language is the text between the document name plus one separator
                    // character and ".translation". For "basic-de.translation" with prefix "basic"
                    // (5), substring(6, 8) gives "de".
                    String lngName = translationName.substring(prefixLength + 1,
                                                               translationName.length() - ".translation".length());
                    Language lng = Language.fromString(lngName);

                    TranslationResource translation = new TranslationResource(lng);
                    translation.loadFrom(resource);
                    translations.add(translation);
                }

                if (pendingException != null) {
                    throw pendingException;
                }
            }

            translationResources = translations.toArray(new TranslationResource[translations.size()]);
            mTranslations.put(metadataDocumentName, translationResources);
        }

        ArrayList<Translation> result = new ArrayList<Translation>();

        // Result order follows load order, and languages without the key are left out. An empty
        // array means no translation was found.
        for (int i = 0; i < translationResources.length; i++) {
            TranslationResource t = translationResources[i];
            String value = t.getValue(key);

            if (value != null) {
                result.add(new Translation(t.getLanguage(), value));
            }
        }

        return result.toArray(new Translation[result.size()]);
    }
}
