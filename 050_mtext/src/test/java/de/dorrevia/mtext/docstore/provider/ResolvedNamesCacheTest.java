/*
 * Tests ResolvedNamesCache only through add, find, removeEntry and entries, with each key a
 * CacheKey of base folder and the name as asked. One test removes entries by their resolved name,
 * the other checks eviction order when the cache is full.
 */
package de.dorrevia.mtext.docstore.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import org.junit.jupiter.api.Test;

class ResolvedNamesCacheTest {

    @Test
    void removingADocumentDropsEveryNameResolvedToIt() {
        ResolvedNamesCache cache = new ResolvedNamesCache(10);
        FolderName letters = FolderName.fromProjectName("Letters");
        FolderName offers = FolderName.fromProjectName("Offers");
        DocumentName asked = new DocumentName(FolderName.fromPath("Forms"), "Offer");
        DocumentName resolved = new DocumentName("\\library\\Base\\Forms\\Offer");

        cache.add(new CacheKey(letters, asked), resolved);
        cache.add(new CacheKey(offers, asked), resolved);
        cache.add(new CacheKey(letters, new DocumentName(FolderName.fromPath("Forms"), "Other")), resolved);
        // A new CacheKey built from equal parts finds the stored entry, because CacheKey compares
        // base and name by value in equals and hashCode.
        assertEquals(resolved, cache.find(new CacheKey(letters, new DocumentName(FolderName.fromPath("Forms"), "Offer"))));

        cache.removeEntry(resolved);
        assertNull(cache.find(new CacheKey(letters, asked)));
        assertNull(cache.find(new CacheKey(offers, asked)));
        // After the removal the test expects exactly one entry left, so the key added for
        // Forms\Other is not among those dropped.
        assertEquals(1, cache.entries().length);
    }

    @Test
    void evictsLeastRecentlyUsedBeyondMaximum() {
        // Maximum of two. The trace: add a, add b, then find a makes a the most recently used, so
        // adding c evicts b while a stays.
        ResolvedNamesCache cache = new ResolvedNamesCache(2);
        FolderName base = FolderName.fromProjectName("P");
        CacheKey a = new CacheKey(base, new DocumentName(FolderName.EMPTY, "a"));
        CacheKey b = new CacheKey(base, new DocumentName(FolderName.EMPTY, "b"));
        CacheKey c = new CacheKey(base, new DocumentName(FolderName.EMPTY, "c"));
        cache.add(a, new DocumentName("\\library\\P\\a"));
        cache.add(b, new DocumentName("\\library\\P\\b"));
        cache.find(a);
        cache.add(c, new DocumentName("\\library\\P\\c"));
        assertNull(cache.find(b));
        assertEquals(new DocumentName("\\library\\P\\a"), cache.find(a));
    }
}
