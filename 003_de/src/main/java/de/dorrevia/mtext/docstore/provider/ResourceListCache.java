/*
 * Caches resource listings. Each ListCacheKey captures every parameter of one listing request, and
 * the matching ListCacheValue holds the listed ResourceInfo entries with a timestamp. Storage,
 * lookup and the size limit come from the generic Cache superclass, which this class only
 * configures with its key type, value type and maximum size.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ResourceListCache extends Cache<ResourceListCache.ListCacheKey, ResourceListCache.ListCacheValue> {
    /**
     * 4 * 1024 * 1024 = 4194304, the limit the no-argument constructor hands to the Cache
     * constructor.
     */
    public static final int DEFAULT_CACHE_MAX_SIZE = 4 * 1024 * 1024;

    public ResourceListCache() {
        super(DEFAULT_CACHE_MAX_SIZE);
    }

    /**
     * Pairs one listing result with its timestamp. The list reference is stored as passed, so
     * later changes to that list also show in the cached value.
     */
    static class ListCacheValue {
        private final List<ResourceInfo> mResourceInfoList;
        private final Date mTimeStamp;

        public ListCacheValue(final List<ResourceInfo> resourceInfoList, final Date timeStamp) {
            super();
            mResourceInfoList = resourceInfoList;
            mTimeStamp = timeStamp;
        }

        public Date getTimeStamp() {
            return mTimeStamp;
        }

        public List<ResourceInfo> getResourceInfoList() {
            return mResourceInfoList;
        }
    }

    /**
     * Two keys match only when folder, prefix, recursion flag, locale and referenced-projects flag
     * all match. A listing with another locale or recursion setting therefore never hits this
     * entry.
     */
    static class ListCacheKey {
        private final FolderName mFolder;
        private final String mPrefix;
        private final boolean mRecurseSubdirectories;
        private final Locale mLocale;
        private final boolean mIncludereferencedProjects;

        public ListCacheKey(final FolderName folder, final String prefix, final boolean recurseSubdirectories,
                final Locale locale, boolean includeReferencedProjects) {
            super();
            mFolder = folder;
            mPrefix = prefix;
            mRecurseSubdirectories = recurseSubdirectories;
            mLocale = locale;
            mIncludereferencedProjects = includeReferencedProjects;
        }

        public FolderName getFolder() {
            return mFolder;
        }

        public String getPrefix() {
            return mPrefix;
        }

        public boolean isRecurseSubdirectories() {
            return mRecurseSubdirectories;
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields that equals compares, which keeps the equals/hashCode
            // contract. Objects.hash and Objects.equals accept nulls, so a null prefix or locale
            // is a valid key part.
            return Objects.hash(mFolder, mIncludereferencedProjects, mLocale, mPrefix, mRecurseSubdirectories);
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Compares exact classes, so a subclass instance never equals a ListCacheKey.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ListCacheKey other = (ListCacheKey) obj;
            if (!Objects.equals(mFolder, other.mFolder)) {
                return false;
            }
            if (mIncludereferencedProjects != other.mIncludereferencedProjects) {
                return false;
            }
            if (!Objects.equals(mLocale, other.mLocale)) {
                return false;
            }
            if (!Objects.equals(mPrefix, other.mPrefix)) {
                return false;
            }
            if (mRecurseSubdirectories != other.mRecurseSubdirectories) {
                return false;
            }
            return true;
        }

    }

}
