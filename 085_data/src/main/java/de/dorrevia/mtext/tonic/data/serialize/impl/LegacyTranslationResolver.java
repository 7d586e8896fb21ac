/*
 * Looks up translations for keyed labels in line-based key/value translation files and builds
 * Localizable objects from them. Static helpers split a "%key;default" label, fetch the resolver
 * registered in ContextRegistry and ask it for translations; with no registered resolver they
 * return the default alone. On first use the resolver loads every translation file found for its
 * document names, or for a given metadata document name. It parses each file into a per-language
 * key map and caches the maps per metadata document name. Callers set a stack-like node path and
 * an optional subtype, and these form the keys for metadata labels.
 */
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
 * Resolves translations from a legacy resource translation definition.
 *
 */
public class LegacyTranslationResolver implements Context {

  /**
   * Holds one language's entries, filled by loadFrom. A later duplicate key overwrites the earlier
   * one, so the last occurrence wins.
   */
  static class TranslationResource {
    private final Language mLanguage;
    private final HashMap<String, String> mEntries = new HashMap<String, String>();

    TranslationResource(Language language) {
      mLanguage = language;
    }

    /**
     * INIT lies between entries, KEY_TRAILER follows blanks after a key, and VALUE_INTRODUCER
     * skips blanks after the separator.
     */
    private enum LoadState {
      INIT, COMMENT, KEY, KEY_TRAILER, VALUE_INTRODUCER, VALUE;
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
      StringBuilder key = new StringBuilder();
      StringBuilder value = new StringBuilder();
      LoadState state = LoadState.INIT;
      for (int i = 0; i < size; i++) {
        char c = content.charAt(i);
        switch (state) {
        case INIT:
          if (c == '#') {
            state = LoadState.COMMENT;
          } else if (c != '\r' && c != '\n' && c != ' ' && c != '\t') {
            state = LoadState.KEY;
            // Stepping back makes the KEY state read this character again. It then becomes the
            // key's first character or, for '=' or ':', leaves the key empty.
            i--;
          }
          break;
        case KEY:
          switch (c) {
            case '=':
            case ':':
              state = LoadState.VALUE_INTRODUCER;
              break;
            case ' ':
            case '\t':
              state = LoadState.KEY_TRAILER;
              break;
            case '\\':
              // The helper returns the index of the last character it consumed, and the loop's i++
              // then moves past it.
              i = processEscapeSequence(content, i, key);
              break;
            case '\r':
            case '\n':
              // A line end inside the key discards the partial key and stores no entry.
              key.setLength(0);
              state = LoadState.INIT;
              break;
            default:
              key.append(c);
          }
          break;
        // After blanks that follow a key, every character up to the separator is ignored; a line
        // end without a separator drops the key.
        case KEY_TRAILER:
          switch (c) {
            case '=':
            case ':':
              state = LoadState.VALUE_INTRODUCER;
              break;
            case '\r':
            case '\n':
              key.setLength(0);
              state = LoadState.INIT;
              break;
          }
          break;
        case COMMENT:
          // Both \r and \n end a comment, so a CRLF pair just passes through INIT twice.
          if (c == '\r' || c == '\n') {
            state = LoadState.INIT;
          }
          break;
        case VALUE_INTRODUCER:
          // A line end right after the separator is not a blank, so it enters VALUE, and VALUE at
          // once stores the key with an empty value.
          if (c != ' ' && c != '\t') {
            // Steps back so that VALUE reads this character as the value's first.
            i--;
            state = LoadState.VALUE;
          }
          break;
        case VALUE:
          switch (c) {
            case '\r':
            case '\n':
              state = LoadState.INIT;
              addValue(key, value);
              break;
            case '\\':
              // Through escapes a value can hold line breaks, because an escaped n is appended
              // instead of ending the entry.
              i = processEscapeSequence(content, i, value);
              break;
            default:
              value.append(c);
          }
          break;
        default:
          break;
        }
      }
      // Content that ends without a line end still stores its last entry. A key still in KEY,
      // KEY_TRAILER or VALUE_INTRODUCER state at the end is not stored.
      if (state == LoadState.VALUE) {
        addValue(key, value);
      }
    }

    /**
     * Decodes one backslash escape starting at pos into result and returns the index of the last
     * character it consumed.
     */
    private int processEscapeSequence(String content, int pos, StringBuilder result) {
      boolean appendExecuted = false;
      int originalPos = pos;
      pos++;
      if (pos < content.length()) {
        char c = content.charAt(pos);
        switch (c) {
        case '\\':
          result.append('\\');
          appendExecuted = true;
          break;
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
        case 'u':
          // Four characters must follow the 'u'. With fewer, nothing is appended, and the branch
          // below keeps the backslash.
          if (content.length() > pos + 4) {
            int value = 0;
            for (int i = 0; i < 4; i++) {
              pos++;
              char u = content.charAt(pos);
              if (u >= '0' && u <= '9') {
                // Each hex digit shifts in four bits. For example, digits 0, 0, 4, 1 give 0, 0, 4
                // and then 4*16+1 = 65.
                value = (value << 4) + u - '0';
              } else if (u >= 'a' && u <= 'f') {
                value = (value << 4) + 10 + u - 'a';
              } else if (u >= 'A' && u <= 'F') {
                value = (value << 4) + 10 + u - 'A';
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
      if (content.charAt(originalPos) == '\\' && !appendExecuted) {
        // unknown escape sequences keep the backslash; the following character is read again
        result.append('\\');
        return originalPos;
      } else {
        return pos;
      }
    }

    /**
     * An entry with an empty key is dropped, but both buffers are always cleared for the next
     * line.
     */
    protected void addValue(StringBuilder key, StringBuilder value) {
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
   * Caches parsed translation files by metadata document name. The null key stands for the
   * resolver's own document names.
   */
  private final HashMap<DocumentName, TranslationResource[]> mTranslations = new HashMap<DocumentName, TranslationResource[]>();

  /**
   * Current data model node path: "%/" followed by each pushed name and a slash.
   */
  private final StringBuilder mCurrentDataModelNode = new StringBuilder();

  /**
   * When set, metadata keys are built from the subtype instead of the node path.
   */
  private String mSubtype;

  public LegacyTranslationResolver(ResourceLoaderContext resourceLoader,
      DocumentName ... documentNames) {
    mResourceLoader = resourceLoader;
    mDocumentNames = documentNames;
    mCurrentDataModelNode.append("%/");
  }

  /**
   * Push and pop must be paired in reverse order with the same names. For example, pushing "a" and
   * then "bc" gives "%/a/bc/", and popping "bc" returns to "%/a/".
   */
  public void pushDataModelNode(String name) {
    mCurrentDataModelNode.append(name);
    mCurrentDataModelNode.append("/");
  }

  public String getDataModelNodePath() {
    return mCurrentDataModelNode.toString();
  }

  public void popDataModelNode(String name) {
    // Only the length of name is used: it removes that many characters plus the trailing slash. A
    // name whose length differs from the pushed one cuts the path at the wrong place.
    mCurrentDataModelNode.setLength(mCurrentDataModelNode.length() - name.length() - 1);
  }

  public void setSubtype(String subtype) {
    mSubtype = subtype;
  }

  public String getSubtype() {
    return mSubtype;
  }

  private static boolean isEmpty(String label) {
    return label == null || label.length() == 0;
  }

  /**
   * For "%title;Report" the key is "%title" and the default is "Report". A value with no leading %
   * or no ';' becomes a Localizable of the whole value with no translations.
   */
  public static Localizable createLocalizable(String value) throws SerializationException {
    String bundleKey = extractResourceKey(value);
    if (bundleKey == null) {
      // no resource key present
      return new Localizable(value);
    } else {
      String defaultValue = extractDefaultValue(value);
      LegacyTranslationResolver instance = ContextRegistry.getInstance().get(LegacyTranslationResolver.class);
      if (instance != null) {
        // fill in translations
        Translation[] translations;
        try {
          translations = instance.findTranslations(bundleKey);
        } catch (ResourceLoaderException e) {
          // The loader's global handler is told of the failure before it is wrapped for the
          // serializer.
          ResourceLoaderException.globalHandler(e, false);
          throw new SerializationException(e);
        }
        return new Localizable(defaultValue, translations);
      } else {
        // return value without translations
        return new Localizable(defaultValue);
      }
    }
  }

  public static Localizable createMetadataLocalizable(String partialKey, String defaultValue)
      throws SerializationException {
    return createMetadataLocalizable(partialKey, defaultValue, null, null);
  }

  /**
   * Returns null only for a null default. The key is, in order of preference, "%" + subtype + "/"
   * + partialKey, then the node path extended by nodePath, then the current node path. For
   * example, path "%/a/" with nodePath "b" and partialKey "label" gives "%/a/b/label".
   */
  public static Localizable createMetadataLocalizable(String partialKey, String defaultValue,
      String nodePath, DocumentName metadataDocumentName) throws SerializationException {
    if (defaultValue == null) {
      return null;
    }
    LegacyTranslationResolver instance = ContextRegistry.getInstance().get(LegacyTranslationResolver.class);
    if (instance != null) {
      String subtype = instance.getSubtype();
      String bundleKey;
      if (subtype != null) {
        // a subtype key does not use the current data model node path
        bundleKey = "%" + subtype + "/" + partialKey;
      } else if (nodePath != null) {
        // build path from outer node
        instance.pushDataModelNode(nodePath);
        bundleKey = instance.getDataModelNodePath() + partialKey;
        instance.popDataModelNode(nodePath);
      } else {
        bundleKey = instance.getDataModelNodePath() + partialKey;
      }
      Translation[] translations;
      try {
        translations = instance.findTranslations(bundleKey, metadataDocumentName);
      } catch (ResourceLoaderException e) {
        ResourceLoaderException.globalHandler(e, false);
        throw new SerializationException(e);
      }
      return new Localizable(defaultValue, translations);
    }
    // return value without translations
    return new Localizable(defaultValue);
  }

  /**
   * Returns the text before the first ';', including the leading %. It returns null for null,
   * empty or unmarked input: "%k;v" gives "%k", and "%k" gives null.
   */
  public static String extractResourceKey(String value) {
    if (isEmpty(value)) {
      return null;
    }
    if (value.startsWith("%")) {
      int idx = value.indexOf(';');
      if (idx > -1) {
        return value.substring(0, idx);
      }
    }
    return null;
  }

  /**
   * Counterpart of extractResourceKey: returns the text after the first ';' for marked labels, and
   * otherwise the label unchanged, including null and empty.
   */
  public static String extractDefaultValue(String label) {
    if (isEmpty(label)) {
      return label;
    }
    if (label.startsWith("%")) {
      int idx = label.indexOf(';');
      if (idx > -1) {
        return label.substring(idx + 1);
      }
    }
    return label;
  }

  public Translation[] findTranslations(String key) throws ResourceLoadPendingException, ResourceLoaderException {
    return findTranslations(key, null);
  }

  /**
   * Returns one Translation for each cached language file that contains the key, in loading order,
   * or an empty array when none does.
   */
  public Translation[] findTranslations(String key, DocumentName metadataDocumentName)
      throws ResourceLoadPendingException, ResourceLoaderException {
    // Translation files are read on the first successful call for each metadata document name;
    // later calls with the same name reuse them from mTranslations.
    TranslationResource[] translationResources = mTranslations.get(metadataDocumentName);
    if (translationResources == null) {
      // load translation resources - fixed per resolver and metadata document name
      // so we don't have to search again each time we have to resolve a translation
      ArrayList<TranslationResource> translations = new ArrayList<TranslationResource>();
      for (DocumentName resourceName : mDocumentNames) {
        int prefixLength; // length of base name without language suffix
        DocumentName[] translationNames;
        if (metadataDocumentName != null) {
          // With a metadata document name, its translation files are used on each pass over
          // mDocumentNames instead of the resource's own.
          translationNames = mResourceLoader.findTranslationResources(metadataDocumentName);
          prefixLength = metadataDocumentName.getName().length();
        } else {
          translationNames = mResourceLoader.findTranslationResources(resourceName);
          prefixLength = resourceName.getName().length();
        }
        // A pending load does not stop the loop, so loading of the remaining files is started
        // before the exception is rethrown. Nothing is then stored in mTranslations and the next
        // call tries again.
        ResourceLoadPendingException pendingException = null;
        for (int i = 0; i < translationNames.length; i++) {
          DocumentName documentName = translationNames[i];
          Resource resource;
          try {
            resource = mResourceLoader.loadResource(null, documentName);
          } catch (ResourceLoadPendingException e) {
            pendingException = e;
            continue;
          }
          String translationName = resource.getName().getName();
          // The language name lies between the base name plus one separator character and the
          // ".translation" ending. For example, base "labels" and file "labels_de.translation"
          // give substring(7, 9), which is "de".
          String lngName = translationName.substring(prefixLength + 1,
                       translationName.length() - ".translation".length());
          Language lng = Language.fromString(lngName);
          TranslationResource translation = new TranslationResource(lng);
          translation.loadFrom(resource);
          translations.add(translation);
        }
        // The rethrow comes after this document name's files only. Later names in mDocumentNames
        // are not reached in that call, and the list built so far is discarded.
        if (pendingException != null) {
          throw pendingException;
        }
      }
      translationResources = translations.toArray(new TranslationResource[translations.size()]);
      mTranslations.put(metadataDocumentName, translationResources);
    }
    // find key in translations
    ArrayList<Translation> result = new ArrayList<Translation>();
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
