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

/**
 * A class to resolve international strings.
 */
public class LocalizedStringResolver
{
    public static final String TRANSLATION_EXTENSION = ".translation";
    public static final String TRANSLATION_PREFIX = "TRANSLATION: ";

    private final ResourceBundle mResourceBundle;

    /**
     * A null bundle makes every resolve(String) return null.
     */
    private LocalizedStringResolver(ResourceBundle resourceBundle)
    {
        mResourceBundle = resourceBundle;
    }

    /**
     * Read a ResourceBundle based on the specified resource name and locale.
     *
     * @param resources
     * @param resourceType
     * @param resourceName
     * @param locale
     * @return
     */
    public static LocalizedStringResolver readResourceBundle(IResourceProvider resources, ResourceType resourceType,
        DocumentName resourceName, Locale locale)
    {
        String fullName = resourceName.getFullName();
        // For models, the first matching default extension is stripped, so translation files are
        // looked up by the base name.
        if (ResourceType.MODEL.equals(resourceType))
        {
            String[] extensions = resourceType.getDefaultExtensions();
            for (String ext : extensions)
            {
                if (fullName.endsWith(ext))
                {
                    fullName = fullName.substring(0, fullName.length() - ext.length());
                    break;
                }
            }
        }
        return readResourceBundle(resources, fullName, locale);
    }

    /**
     * Read a ResourceBundle based on the specified resource name and locale.
     *
     * @param resources
     * @param resourceName
     * @param locale
     * @return
     */
    public static LocalizedStringResolver readResourceBundle(IResourceProvider resources, String resourceName,
        Locale locale)
    {
        return readResourceBundle(resources, resourceName, locale, false);
    }

    /**
     * Read a ResourceBundle based on the specified resource name and locale.
     *
     * @param resources
     * @param resourceName
     * @param locale
     * @param useDefaultLocale
     * @return
     */
    public static LocalizedStringResolver readResourceBundle(IResourceProvider resources, String resourceName,
        Locale locale, boolean useDefaultLocale)
    {
        // Without a locale, no bundle is read and nothing resolves.
        if (locale == null)
            return new LocalizedStringResolver(null);

        ResourceBundle languageBundle = null;
        // For example, with name "forms/letter" and locale de_CH, this reads
        // "forms/letter_de.translation", then "forms/letter_de_CH.translation".
        DocumentName languageDoc = DocumentName.fromPath(resourceName + "_" + locale.getLanguage() + TRANSLATION_EXTENSION);
        languageBundle = readBundle(resources, languageDoc, new Locale(locale.getLanguage()));
        // root is the end of the parent chain where the default bundle gets attached: the language
        // bundle if it exists, otherwise the country bundle.
        ResourceBundle root = languageBundle;
        if (locale.getCountry().length() > 0)
        {
            // try if there is a country specific bundle; when this is available it is used with the language bundle as its parent
            DocumentName countryDoc = DocumentName.fromPath(resourceName + "_" + locale.getLanguage() + "_" + locale.getCountry() + TRANSLATION_EXTENSION);
            ResourceBundle countryBundle = readBundle(resources, countryDoc, locale);
            if (countryBundle != null)
            {
                // Only a ModelResourceBundle takes the language bundle as parent; a bundle from a
                // TranslationResource keeps its own lookup chain.
                if (countryBundle instanceof ModelResourceBundle)
                    ((ModelResourceBundle)countryBundle).setParent(languageBundle);
                languageBundle = countryBundle;
                if (root == null)
                {
                    root = countryBundle;
                }
            }
        }

        if (useDefaultLocale)
        {
            // fall back to the default translation when no translation is available
            languageDoc = DocumentName.fromPath(resourceName + "_default" + TRANSLATION_EXTENSION);
            ResourceBundle defaultLanguageBundle = readBundle(resources, languageDoc, new Locale(locale.getLanguage()));
            // Lookup then runs country, then language, then default. If root is null or not a
            // ModelResourceBundle, the default bundle is used only when no language bundle was
            // found at all.
            if (root instanceof ModelResourceBundle)
            {
                ((ModelResourceBundle)root).setParent(defaultLanguageBundle);
            }
            if (languageBundle == null)
            {
                languageBundle = defaultLanguageBundle;
            }
        }
        return new LocalizedStringResolver(languageBundle);
    }

    /**
     * Resolve a key to a translated value. When the String cannot be resolved
     * then `null` is returned.
     *
     * @param key
     * @return
     */
    public String resolve(String key)
    {
        if (mResourceBundle == null)
            return null;
        try
        {
            String result = mResourceBundle.getString(key);
            // The marker prefix is removed from translated values before they are returned.
            if (result.startsWith(TRANSLATION_PREFIX))
            {
                result = result.substring(TRANSLATION_PREFIX.length());
            }
            return result;
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }

    /**
     * Resolve a key to a translated value. When the String cannot be resolved
     * then the specified default value is returned.
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public String resolve(String key, String defaultValue)
    {
        String resolved = resolve(key);
        return resolved == null ? defaultValue : resolved;
    }

    /**
     * Resolve a key to a translated value. When the String cannot be resolved
     * then the default value is returned.
     *
     * @param label
     * @return
     */
    public String resolve(InternationalLabel label)
    {
        // A label without a resource key is never looked up and always shows its default value.
        if (label.getResourceKey() != null)
            return resolve(label.getResourceKey(), label.getDefaultValue());
        else
            return label.getDefaultValue();
    }

    public static LocalizedStringResolver readResourceBundle(IResourceProvider provider, DocumentName translationName, Locale locale)
    {
        ResourceBundle bundle = readBundle(provider, translationName, locale);
        return new LocalizedStringResolver(bundle);
    }

    /**
     * Returns null when the resource is absent, of another type, or fails to load, so callers
     * treat every failure as "no bundle". The stream taken from a generic resource is closed here.
     */
    private static ResourceBundle readBundle(IResourceProvider provider, DocumentName bundleDoc, Locale locale)
    {
        try
        {
            IResource resource = provider.loadResource(bundleDoc.getFolderName().getProjectFolder(),
                bundleDoc, ResourceType.TRANSLATION);
            if (resource instanceof TranslationResource )
            {
                return ((TranslationResource)resource).getResourceBundle();
            }
            if (!(resource instanceof IGenericResource))
                return null;

            InputStream in = (InputStream)((IGenericResource)resource).getData();
            try
            {
                // Translation files are always decoded as UTF-8.
                return new ModelResourceBundle(CharsetHelper.newInputStreamReader(in, "UTF-8"), locale);
            }
            finally
            {
                in.close();
            }
        }
        catch (ProviderException e)
        {
            // ignore
        }
        catch (IOException e)
        {
            // ignore
        }
        return null;
    }

    public static LocalizedStringResolver getEmptyResolver()
    {
        return new LocalizedStringResolver(null);
    }
}
