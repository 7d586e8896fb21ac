/*
 * Collects the names of documents a resource refers to and turns the set into one compact string
 * and back. toString sorts the full names and front-compresses them, and fromString decompresses a
 * string and rebuilds a name from each entry. A name can be tagged with a representation key
 * before it is stored.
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

    public ReferencedResources() {
    }

    private ReferencedResources(String resourceList) {
        final String[] resourceNames = FrontCompression.decompress(resourceList);
        for (final String resourceName : resourceNames) {
            mResourceNames.add(DocumentName.fromResourceName(resourceName));
        }
    }

    @Override
    public String toString() {
        final List<String> sortedResourceNames = new ArrayList<>(mResourceNames.size());
        mResourceNames.forEach(resourceName -> {
            sortedResourceNames.add(resourceName.getFullName(true));
        });
        // Sorting makes the string independent of the hash set's iteration order, so equal sets
        // always give the same string.
        Collections.sort(sortedResourceNames);
        return FrontCompression.compress(sortedResourceNames.toArray(new String[sortedResourceNames.size()]));
    }

    public static ReferencedResources fromString(String resourceList) {
        return new ReferencedResources(resourceList);
    }

    public void add(DocumentName resourceName, Resource.RepresentationKey<?> key) {
        if (key != null) {
            resourceName = new DocumentName(resourceName.getFolderName(), key.getKey() + "@" + resourceName.getName());
        }
        mResourceNames.add(resourceName);
    }

    /**
     * Returns the internal set itself, so changes made through it alter this object.
     */
    public Set<DocumentName> getResourceNames() {
        return mResourceNames;
    }

    public void remove(DocumentName scriptName) {
        mResourceNames.remove(scriptName);
    }
}
