/*
 * Chooses an output file name for each extracted object container. The base name is the resource
 * name with path and NUL characters replaced, or a numbered "unnamed" name when the resource has
 * none. The extension comes from looking up the container's registered object ID in
 * AFPObjectContainers, falling back to "dat" when there is no ID or no matching entry.
 */
package de.dorrevia.mtext.afpbox.tools.extractcontainers;

import de.dorrevia.mtext.afpbox.internal.common.ByteArray;
import de.dorrevia.mtext.afpbox.io.out.FilenameFactory;

public class AFPExtractObjectContainersFileNameFactory implements FilenameFactory<AFPObjectContainerDescriptor> {

    private static final String DEFAULT_EXT = "dat";

    /**
     * Counts unnamed resources per factory instance; named resources leave it untouched, so
     * numbering stays consecutive across unnamed ones.
     */
    private int mUnnamed = 0;

    @Override
    public String newFilename(AFPObjectContainerDescriptor resource) {
        String resourceName = resource.mResourceName;
        if (resourceName == null) {
            // The counter is incremented before formatting, so the first unnamed resource becomes
            // "unnamed-001"; past 999 the number just grows, giving "unnamed-1000".
            resourceName = String.format("unnamed-%03d", ++mUnnamed);
        } else {
            // Named resources are not deduplicated, so two containers with the same name get the
            // same file name.
            resourceName = toFileNameComponent(resourceName);
        }

        String fileExtension = DEFAULT_EXT;

        // Both the triplet and its object ID may be null; either case keeps the "dat" extension.
        if (resource.mClassificationTriplet != null && resource.mClassificationTriplet.mRegisteredObjectID != null) {
            // The raw ID bytes are wrapped in ByteArray, the key type of the mapping.
            ByteArray oid = new ByteArray(resource.mClassificationTriplet.mRegisteredObjectID);
            fileExtension = AFPObjectContainers.OBJECT_ID_TO_EXTENSION_MAPPING.getOrDefault(oid, fileExtension);
        }

        return resourceName + "." + fileExtension;
    }

    private static String toFileNameComponent(String name) {
        // Replaces slash, backslash, colon and NUL with underscores and leaves every other
        // character, so "a/b:c" becomes "a_b_c".
        return name.replace('/', '_').replace('\\', '_').replace(':', '_').replace('\0', '_');
    }
}
