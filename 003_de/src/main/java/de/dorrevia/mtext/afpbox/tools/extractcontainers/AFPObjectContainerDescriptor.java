/*
 * Holds the resource name and object classification triplet that the filename factory reads when
 * naming an extracted container.
 */
package de.dorrevia.mtext.afpbox.tools.extractcontainers;

import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;

public class AFPObjectContainerDescriptor {
    /**
     * Either field may be null; the filename factory handles both cases.
     */
    public final String mResourceName;
    public final ObjectClassificationTriplet mClassificationTriplet;

    public AFPObjectContainerDescriptor(final String resourceName, final ObjectClassificationTriplet classificationTriplet) {
        mResourceName = resourceName;
        mClassificationTriplet = classificationTriplet;
    }
}
