/*
 * Looks up localized strings in translation resources that a resource provider loads, chaining
 * bundles for one locale. The static readResourceBundle factories build document names such as
 * name_lang.translation, name_lang_COUNTRY.translation and, optionally, name_default.translation.
 * Each one is loaded through readBundle, and the factories link the loaded bundles as parents
 * where they are ModelResourceBundle instances. The resolver keeps only the head of that chain.
 * The resolve methods strip a TRANSLATION_PREFIX marker and return null, or the caller's default,
 * when the bundle or key is missing.
 */
package de.dorrevia.mtext.docstore.i18n;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.resource.TranslationResource;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IGenericResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedStringResolver {
    public static final String TRANSLATION_EXTENSION = ".translation";
    public static final String TRANSLATION_PREFIX = "TRANSLATION: ";

    /**
     * Null when no locale was given or no bundle could be loaded; every resolve(String) call then
     * returns null.
     */
    private final ResourceBundle mResourceBundle;

    private LocalizedStringResolver(ResourceBundle resourceBundle) {
        mResourceBundle = resourceBundle;
    }

    /**
     * For MODEL resources this strips the first default extension the full name ends with, so
     * translations are looked up next to the bare name rather than name-plus-extension; the
     * default bundle is not used.
     */
    public static LocalizedStringResolver readResourceBundle(IResourceProvider resourceProvider, ResourceType resourceType, DocumentName resourceName, Locale locale) {
        String fullName = resourceName.getFullName();
        if (ResourceType.MODEL.equals(resourceType)) {
            for (String ext : resourceType.getDefaultExtensions()) {
                if (fullName.endsWith(ext)) {
                    fullName = fullName.substring(0, fullName.length() - ext.length());
                    break;
                }
            }
        }
        return readResourceBundle(resourceProvider, fullName, locale);
    }

    public static LocalizedStringResolver readResourceBundle(IResourceProvider resourceProvider, String resourceName, Locale locale) {
        return readResourceBundle(resourceProvider, resourceName, locale, false);
    }

    /**
     * Example for resourceName "x" and locale de_AT: x_de.translation is read first, then
     * x_de_AT.translation with the de bundle as its parent. With useDefaultLocale,
     * x_default.translation is attached below the bottom bundle. A null locale yields an empty
     * resolver.
     */
    public static LocalizedStringResolver readResourceBundle(IResourceProvider resourceProvider, String resourceName, Locale locale, boolean useDefaultLocale) {
        if (locale == null) {
            return new LocalizedStringResolver(null);
        }
        DocumentName languageDoc = DocumentName.fromPath(resourceName + "_" + locale.getLanguage() + TRANSLATION_EXTENSION);
        ResourceBundle languageBundle = readBundle(resourceProvider, languageDoc, new Locale(locale.getLanguage()));

        // root tracks the bottom of the chain: the language bundle, or the country bundle when no
        // language bundle exists; the default bundle is hung beneath it.
        ResourceBundle root = languageBundle;
        if (locale.getCountry().length() > 0) {
            DocumentName countryDoc = DocumentName.fromPath(resourceName + "_" + locale.getLanguage() + "_" + locale.getCountry() + TRANSLATION_EXTENSION);
            ResourceBundle countryBundle = readBundle(resourceProvider, countryDoc, locale);
            if (countryBundle != null) {
                if (countryBundle instanceof ModelResourceBundle) {
                    ((ModelResourceBundle) countryBundle).setParent(languageBundle);
                }
                // The country bundle becomes the head, so its keys win over the language bundle's
                // keys.
                languageBundle = countryBundle;

                if (root == null)
                    root = countryBundle;
            }
        }

        if (useDefaultLocale) {
            languageDoc = DocumentName.fromPath(resourceName + "_default" + TRANSLATION_EXTENSION);
            // The default bundle is read with the language-only locale, not the full one.
            ResourceBundle defaultLanguageBundle = readBundle(resourceProvider, languageDoc, new Locale(locale.getLanguage()));
            if (root instanceof ModelResourceBundle)
                ((ModelResourceBundle) root).setParent(defaultLanguageBundle);

            // When neither a language nor a country bundle exists, the default bundle stands
            // alone; it may itself still be null.
            if (languageBundle == null)
                languageBundle = defaultLanguageBundle;
        }

        return new LocalizedStringResolver(languageBundle);
    }

    public String resolve(String key) {
        if (mResourceBundle == null)
            return null;
        try {
            // ResourceBundle.getString also searches parent bundles and throws
            // MissingResourceException when no bundle in the chain has the key.
            String result = mResourceBundle.getString(key);
            // Example: a stored "TRANSLATION: Hello" is returned as "Hello"; values without the
            // marker pass through unchanged.
            if (result.startsWith(TRANSLATION_PREFIX))
                result = result.substring(TRANSLATION_PREFIX.length());
            return result;
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public String resolve(String key, String defaultValue) {
        String resolved = resolve(key);
        return resolved == null ? defaultValue : resolved;
    }

    /**
     * A label without a resource key is never looked up and yields its default value directly.
     */
    public String resolve(InternationalLabel label) {
        if (label.getResourceKey() != null)
            return resolve(label.getResourceKey(), label.getDefaultValue());
        else
            return label.getDefaultValue();
    }

    public static LocalizedStringResolver readResourceBundle(IResourceProvider provider, DocumentName bundleDoc, Locale locale) {
        ResourceBundle bundle = readBundle(provider, bundleDoc, locale);
        return new LocalizedStringResolver(bundle);
    }

    /**
     * Loads the document as a TRANSLATION resource from its own project folder. A
     * TranslationResource supplies its bundle; a generic resource's data is decoded as UTF-8 into
     * a ModelResourceBundle. Any other resource, and any provider or I/O failure, gives null, so a
     * missing translation file simply means no bundle.
     */
    private static ResourceBundle readBundle(IResourceProvider provider, DocumentName bundleDoc, Locale locale) {
        try {
            IResource resource = provider.loadResource(bundleDoc.getFolderName().getProjectFolder(), bundleDoc, ResourceType.TRANSLATION);
            if (resource instanceof TranslationResource)
                return ((TranslationResource) resource).getResourceBundle();
            else if (resource instanceof IGenericResource) {
                InputStream in = (InputStream) ((IGenericResource) resource).getData();
                try {
                    return new ModelResourceBundle(CharsetHelper.newInputStreamReader(in, "UTF-8"), locale);
                } finally {
                    // Closed in finally so the stream is released even when parsing the bundle
                    // fails.
                    in.close();
                }
            } else
                return null;
        } catch (ProviderException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static LocalizedStringResolver getEmptyResolver() {
        return new LocalizedStringResolver(null);
    }
}
