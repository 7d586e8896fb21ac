package de.dorrevia.mtext.tonic.multilingual;

import de.dorrevia.mtext.tonic.dom.part.ParPart;

/**
 * Utilities to deal with part elements.
 */
public final class TonicParPartUtils {
    /**
     * Returned for parts that have no id but some other identifying feature.
     */
    private static final String ANONYMOUS_PART = "part";

    private TonicParPartUtils() {
    }

    /**
     * Tries to resolve the element's identifier using the provided features.
     * If provided, its id is used. If the part has no id but some other identifying
     * feature, the default value ANONYMOUS_PART is returned. When no identifying
     * feature has been found, null is returned.
     *
     * NOTE: We ignore the fact, that an anonymous part
     * actually could have an identifying feature. If it cannot be identified, it is anonymous.
     *
     * @param element element to be identified
     * @return identifying feature of this element; can be null
     */
    static String resolveIdentifier(ParPart element) {
        // explicitly given identifier
        if (element.getId() != null && !element.getId().isEmpty()) {
            // An empty id counts as absent.
            return element.getId();
        }

        // various possible identifying features
        if (element.getVisibleIf() != null) return ANONYMOUS_PART;
        // Each of these features returns the same constant, so the order of the checks does not
        // change the result.
        if (element.getVisibleIfMarker() != null) return ANONYMOUS_PART;
        if (element.hasForEach()) return ANONYMOUS_PART;
        if (element.hasParams()) return ANONYMOUS_PART;
        if (element.getScriptResource() != null && !element.getScriptResource().isEmpty()) return ANONYMOUS_PART;
        if (element.getValidation() != null && !element.getValidation().isEmpty()) return ANONYMOUS_PART;

        // identifying features were not found
        return null;
    }
}
