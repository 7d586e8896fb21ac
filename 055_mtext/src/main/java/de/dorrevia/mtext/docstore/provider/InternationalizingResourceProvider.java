/*
 * Decorates a resource provider so that query and listing results carry localized titles and
 * descriptions. After the delegate answers, each ResourceInfo goes through an I18nResolver. The
 * resolver looks up values starting with "%" in a bundle, read through the caching provider if one
 * is set and otherwise through this decorator, and swaps in a new ResourceInfo when anything was
 * resolved. For executeQuery the returned list is rewritten in place, while the listing overload
 * wraps the collector so each entry is resolved as the delegate adds it.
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
 * Thin wrapper around a resource provider to resolve localised titles and
 * descriptions of resources.
 */
public class InternationalizingResourceProvider extends ResourceProviderDecorator {

	/**
	 * Optional; when set, bundles are read through it instead of this decorator. It stays null
	 * until setCachingProvider is called.
	 */
	private CachingResourceProvider mCachingProvider;

	public InternationalizingResourceProvider(IResourceProvider target) {
		super(target);
	}

	public InternationalizingResourceProvider() {
		super();
	}

	public CachingResourceProvider getCachingProvider() {
		return mCachingProvider;
	}

	public void setCachingProvider(CachingResourceProvider cachingProvider) {
		this.mCachingProvider = cachingProvider;
	}

	private enum I18nProperties {
		description, title
	}

	/**
	 * One instance serves a whole result list for one language and type, because resolve resets
	 * the per-resource fields on every call; the mutable state means an instance must not be used
	 * by two threads at once.
	 */
	private static class I18nResolver {
		
		private final EnumMap<I18nProperties, String> mResolved = new EnumMap<>(I18nProperties.class);
		
		private final IResourceProvider mProvider;
		private final Locale mLanguage;
		private final ResourceType mResourceType;

		// dependent on resource name
		private LocalizedStringResolver mBundle;
		private DocumentName mResourceName;

		public I18nResolver(IResourceProvider provider, Locale language, ResourceType resourceType) {
			this.mProvider = provider;
			this.mLanguage = language;
			this.mResourceType = resourceType;
		}
		
		/**
		 * Description is resolved before title, and both share one lazily read bundle. For
		 * example, a title "%k" whose label has a resource key, together with a plain description,
		 * puts only the title into mResolved. The new ResourceInfo then gets the bundle text as
		 * title and the original description. Returns null when neither value was resolved, so
		 * callers keep the original object.
		 */
		public ResourceInfo resolve(ResourceInfo resource) {
			mResolved.clear();
			mBundle = null;
			mResourceName = resource.getFullName();
			resolveString(I18nProperties.description, resource.getDescription());
			resolveString(I18nProperties.title, resource.getTitle());
			if (!mResolved.isEmpty())
				return new ResourceInfo(resource.getDocumentId(), resource.getBase(), resource.getName(), 
						getValue(I18nProperties.title, resource)
					, getValue(I18nProperties.description, resource)
					, resource.getResourceType()
					, resource.getVersionNumber()
					, resource.getChangeDate()
					, resource.getContentHash()		
					);
			return null;
		}

		/**
		 * Falls back to the unresolved original value when this property was not resolved.
		 */
		private String getValue(I18nProperties prop, ResourceInfo resource) {
			final String result = mResolved.get(prop);
			if (result == null)
				switch (prop) {
				case description:
					return resource.getDescription();
				case title:
					return resource.getTitle();
				}
			return result;
		}

		/**
		 * Reads at most one bundle per resolve call, and only when some value actually needs it.
		 */
		private void loadBundle() {
			if (mBundle == null)
				mBundle = LocalizedStringResolver.readResourceBundle(mProvider, mResourceType, mResourceName, mLanguage);
		}

		private void resolveString(I18nProperties key, String value) {
			// Values without a leading "%", and labels without a resource key, are left unchanged
			// and never trigger a bundle read.
			if (value != null && value.startsWith("%")) {
				final InternationalLabel intl = new InternationalLabel(value);
				if (intl.getResourceKey() != null) {
					// lazy open bundle
					loadBundle();
					mResolved.put(key, mBundle.resolve(intl));
				}
			}
		}
	}
	
	@Override
	public List<ResourceInfo> executeQuery(FolderName projectName, Locale language, ResourceType resourceType, ListFilter query) throws ProviderException {
		List<ResourceInfo> result = super.executeQuery(projectName, language, resourceType, query);
		return resolveBundleStrings(language, resourceType, result);
	}

	/**
	 * Replaces the entries of the given list by entries with resolved
	 * localised title and description, where needed.
	 * 
	 * @param language
	 * @param resourceType
	 * @param result
	 * @return the given list
	 */
	private List<ResourceInfo> resolveBundleStrings(Locale language, ResourceType resourceType, List<ResourceInfo> result) {
		final I18nResolver resolver = new I18nResolver(mCachingProvider == null ? this : mCachingProvider, language, resourceType);
		// replace each entry whose title or description was resolved
		for (int i = 0; i < result.size(); i++) {
			final ResourceInfo r = result.get(i);
			ResourceInfo modified = resolver.resolve(r);
			if (modified != null)
				result.set(i, modified);
		}
		return result;
	}

	@Override
	public List<ResourceInfo> executeQuery(FolderName[] projectNames, boolean includeProjectSubfolders, Locale language, ResourceType resourceType, ListFilter query) throws ProviderException {
		List<ResourceInfo> result = super.executeQuery(projectNames, includeProjectSubfolders, language, resourceType, query);
		return resolveBundleStrings(language, resourceType, result);
	}
	
	
	/**
	 * List-filtering collection implementation to inject a bundle resolver.
	 *
	 */
	private static class IntlResourceInfoCollectionFilter implements IResourceInfoCollection {
		
		private final IResourceInfoCollection mTarget;
		private final I18nResolver mIntlResolver;

		public IntlResourceInfoCollectionFilter(IResourceInfoCollection target, IResourceProvider provider, Locale language, ResourceType resourceType) {
			this.mTarget = target;
			mIntlResolver = new I18nResolver(provider, language, resourceType);
		}

		@Override
		public boolean add(ResourceInfo resourceInfo) {
			ResourceInfo resolved = mIntlResolver.resolve(resourceInfo);
			// Entries that need no resolution are passed on as the same object.
			return mTarget.add(resolved == null ? resourceInfo : resolved);
		}

		@Override
		public void addAll(Collection<ResourceInfo> resourceNames) {
			for (ResourceInfo resourceInfo : resourceNames) {
				add(resourceInfo);
			}
		}
	}

	@Override
	public void listResources(IResourceInfoCollection collection, FolderName base, String namePrefix, ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale language)
			throws ProviderException {
		// Without a language, or for resource types that have no localized title, the collector is
		// passed through unwrapped and nothing is resolved.
		if (language == null || !ResourceTypeUtil.isResourceWithLocalizedTitle(resourceType))
			super.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, language);
		else {
			final IntlResourceInfoCollectionFilter intl = new IntlResourceInfoCollectionFilter(collection, mCachingProvider == null ? this : mCachingProvider, language, resourceType);
			super.listResources(intl, base, namePrefix, resourceType, validAt, recurseSubdirectories, language);
		}
	}
	
}
