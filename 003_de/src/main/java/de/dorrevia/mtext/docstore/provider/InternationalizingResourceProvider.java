/*
 * Decorates a provider so that titles and descriptions beginning with % are replaced by strings
 * from a localized bundle for the requested locale. Both executeQuery overloads rewrite the
 * decorated provider's result list in place. listResources instead wraps the caller's collection
 * in a filter that translates each entry as it is added, but only when a locale is given and the
 * type has localized titles. I18nResolver parses each label, loads the bundle lazily through the
 * caching provider if one was set or through this decorator otherwise, and builds a new
 * ResourceInfo only when something was translated.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceTypeUtil;

import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

/**
 * Resource provider decorator that internationalizes titles and descriptions using resource bundles.
 * <p>Internationalized strings start with %.</p>
 */
public class InternationalizingResourceProvider extends ResourceProviderDecorator {
    /**
     * The constant names double as EnumMap keys for the two translatable fields.
     */
    private enum I18nProperties {
        description, title
    }

    /**
     * Optional; while it is null, bundles are read through this decorator itself.
     */
    private CachingResourceProvider mCachingProvider;

    // **********************************************************************
    // Constructors and factory methods
    // **********************************************************************

    public InternationalizingResourceProvider(IResourceProvider decorated) {
        super(decorated);
    }

    public InternationalizingResourceProvider() {
        super();
    }

    public CachingResourceProvider getCachingProvider() {
        return mCachingProvider;
    }

    public void setCachingProvider(CachingResourceProvider cachingProvider) {
        mCachingProvider = cachingProvider;
    }

    // **********************************************************************
    // Inner classes
    // **********************************************************************

    private static class I18nResolver {
        /**
         * Holds the translations for the current resource only; resolve clears it first so entries
         * never carry over between resources.
         */
        private final EnumMap<I18nProperties, String> mResolved = new EnumMap<I18nProperties, String>(I18nProperties.class);
        private final IResourceProvider mProvider;
        private final Locale mLanguage;
        private final ResourceType mResourceType;
        private LocalizedStringResolver mBundle;
        private DocumentName mResourceName;


        public I18nResolver(IResourceProvider provider, Locale language, ResourceType resourceType) {
            mProvider = provider;
            mLanguage = language;
            mResourceType = resourceType;
        }

        public ResourceInfo resolve(ResourceInfo resource) {
            mResolved.clear();
            // The bundle depends on mResourceName, and one resolver is reused across a whole
            // result list, so the bundle must be dropped for each new resource.
            mBundle = null;

            // the bundle is loaded lazily on the first i18n request

            // the resource name determines which resource bundle is read
            mResourceName = resource.getFullName();

            // check description and title whether they must be translated
            resolveString(I18nProperties.description, resource.getDescription());
            resolveString(I18nProperties.title, resource.getTitle());

            // For example, with title "%x" and description "plain", only title is in the map, and
            // the new info keeps "plain" through getValue.
            if (!mResolved.isEmpty()) {
                // only create a new instance if strings are localized
                return new ResourceInfo(resource.getDocumentId(), resource.getBase(), resource.getName(),
                        this.getValue(I18nProperties.title, resource),
                        this.getValue(I18nProperties.description, resource),
                        resource.getResourceType(), resource.getVersionNumber(),
                        resource.getChangeDate(), resource.getContentHash());
            }
            else {
                // Null tells the caller to keep the original object unchanged.
                return null;
            }
        }

        private String getValue(I18nProperties prop, ResourceInfo resource) {
            // Any property without a translation falls back to the resource's original string.
            String result = mResolved.get(prop);
            if (result == null) {
                switch (prop) {
                    case description:
                        return resource.getDescription();
                    case title:
                        return resource.getTitle();
                    default:
                        break;
                }
            }
            return result;
        }

        /**
         * Read at most once per resource, and only once a label with a resource key is found.
         */
        private void loadBundle() {
            if (mBundle == null) {
                mBundle = LocalizedStringResolver.readResourceBundle(mProvider, mResourceType, mResourceName, mLanguage);
            }
        }

        private void resolveString(I18nProperties key, String value) {
            // Null values, values without the % prefix and labels without a resource key are all
            // left untouched.
            if (value != null && value.startsWith("%")) {
                InternationalLabel intl = new InternationalLabel(value);
                if (intl.getResourceKey() != null) {
                    loadBundle();
                    // EnumMap allows null values, so if the bundle yields null the key is still
                    // recorded; a new ResourceInfo is then built, but getValue falls back to the
                    // original string.
                    mResolved.put(key, mBundle.resolve(intl));
                }
            }
        }
    }

    // **********************************************************************
    // Overrides from ResourceProviderDecorator
    // **********************************************************************

    @Override
    public List<ResourceInfo> executeQuery(FolderName projectName, Locale language, ResourceType resourceType, ListFilter query) throws ProviderException {
        List<ResourceInfo> result = super.executeQuery(projectName, language, resourceType, query);
        return resolveBundleStrings(language, resourceType, result);
    }

    private List<ResourceInfo> resolveBundleStrings(Locale language, ResourceType resourceType, List<ResourceInfo> result) {
        // A single resolver serves the whole list; the list returned by the decorated provider is
        // modified and returned itself.
        I18nResolver resolver = new I18nResolver(mCachingProvider == null ? this : mCachingProvider, language, resourceType);
        // replace the entries whose title or description was localized
        for (int i = 0; i < result.size(); i++) {
            ResourceInfo r = result.get(i);
            ResourceInfo modified = resolver.resolve(r);
            if (modified != null) {
                result.set(i, modified);
            }
        }
        return result;
    }

    @Override
    public List<ResourceInfo> executeQuery(FolderName[] folders, boolean includeProjectSubfolders, Locale language, ResourceType resourceType, ListFilter query) throws ProviderException {
        List<ResourceInfo> result = super.executeQuery(folders, includeProjectSubfolders, language, resourceType, query);
        return resolveBundleStrings(language, resourceType, result);
    }

    /**
     * Translates entries on their way into the caller's collection, so the decorated provider's
     * listing interface stays unchanged.
     */
    private static class IntlResourceInfoCollectionFilter implements IResourceInfoCollection {
        private final IResourceInfoCollection mTarget;
        private final I18nResolver mIntlResolver;


        public IntlResourceInfoCollectionFilter(IResourceInfoCollection target, IResourceProvider provider, Locale language, ResourceType resourceType) {
            mTarget = target;
            mIntlResolver = new I18nResolver(provider, language, resourceType);
        }

        public boolean add(ResourceInfo resourceInfo) {
            ResourceInfo resolved = mIntlResolver.resolve(resourceInfo);
            // The target's own add result is returned, so duplicate handling stays with the target
            // collection.
            return mTarget.add(resolved == null ? resourceInfo : resolved);
        }

        public void addAll(Collection<ResourceInfo> list) {
            for (ResourceInfo resourceInfo : list) {
                add(resourceInfo);
            }
        }
    }

    @Override
    public void listResources(IResourceInfoCollection collection, FolderName base, String namePrefix, ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale) throws ProviderException {
        // Translation applies only when a locale is given and the type has localized titles.
        if (locale != null && ResourceTypeUtil.isResourceWithLocalizedTitle(resourceType)) {
            // filter the strings in the result to perform i18n in strings w/o modifying the original provider interfaces..
            IntlResourceInfoCollectionFilter intl = new IntlResourceInfoCollectionFilter(collection,
                    mCachingProvider == null ? this : mCachingProvider, locale, resourceType);
            super.listResources(intl, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
        }
        else {
            // Otherwise the call goes straight to the decorated provider with the caller's own
            // collection.
            super.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
        }
    }
}
