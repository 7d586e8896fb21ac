/*
 * Collects the document names of referenced resources and round-trips them through a compact
 * string. toString sorts the full names and front-compresses them; fromString decompresses the
 * string and parses each entry back with DocumentName.fromResourceName. add can prefix the
 * document name with a representation key and an '@', so one document referenced under different
 * keys is kept as separate entries.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.utils.shared.compress.FrontCompression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReferencedResources {

    private final Set<DocumentName> mResourceNames = new HashSet<>();

    public ReferencedResources() {}

    private ReferencedResources(String resourceList) {

        String[] resourceNames = FrontCompression.decompress(resourceList);
        for (String resourceName : resourceNames) {
            mResourceNames.add(DocumentName.fromResourceName(resourceName));
        }
    }

    /**
     * Sorting makes equal sets produce the same string and puts names with shared prefixes next to
     * each other, which front compression relies on to shorten them.
     */
    public String toString() {
        List<String> sortedResourceNames = new ArrayList<>(mResourceNames.size());
        mResourceNames.forEach(resourceName -> sortedResourceNames.add(resourceName.getFullName(true)));
        Collections.sort(sortedResourceNames);
        return FrontCompression.compress(sortedResourceNames.toArray(new String[sortedResourceNames.size()]));
    }

    public static ReferencedResources fromString(String resourceList) {
        return new ReferencedResources(resourceList);
    }

    /**
     * Example: a name in folder F with key "content" is stored as a name in F whose local part is
     * "content@" followed by the original name; a null key stores the name unchanged.
     */
    public void add(DocumentName resourceName, Resource.RepresentationKey<?> key) {
        if (key != null) {
            resourceName = new DocumentName(resourceName.getFolderName(), key.getKey() + "@" + resourceName.getName());
        }
        mResourceNames.add(resourceName);
    }

    /**
     * Returns the live set, so changes made by the caller change this object.
     */
    public Set<DocumentName> getResourceNames() {
        return mResourceNames;
    }

    /**
     * Removes only an exact match; an entry added with a key carries the key prefix and is not
     * removed by the plain name.
     */
    public void remove(DocumentName scriptName) {
        mResourceNames.remove(scriptName);
    }
}
