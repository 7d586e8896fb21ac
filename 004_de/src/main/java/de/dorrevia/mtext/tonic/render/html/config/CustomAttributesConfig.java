package de.dorrevia.mtext.tonic.render.html.config;

import java.util.List;

import org.jsoup.select.Evaluator;

/**
 * Configuration of custom attribute settings.
 * The query determines the element to which the attributes are set.
 */
public class CustomAttributesConfig {

    private final Evaluator mQuery;
    private final List<AttributeModificationConfig> mAttributes;

    /**
     * The list is stored, not copied, so later changes by the caller show through getAttributes().
     */
    public CustomAttributesConfig(Evaluator query, List<AttributeModificationConfig> attributes) {
        mQuery = query;
        mAttributes = attributes;
    }

    public Evaluator getQuery() {
        return mQuery;
    }

    public Iterable<AttributeModificationConfig> getAttributes() {
        return mAttributes;
    }
}
