/*
 * Holds a tag's name, content and attributes; both constructors copy the given attributes into a
 * list of its own, a null argument yields no attributes, and getAttributes hands out that internal
 * list as an Iterable.
 */
package de.dorrevia.mtext.tonic.render.html.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TagConfig {

    public TagConfig(final String name, final String content, final AttributeConfig... attributes) {
        mName = name;
        mContent = content;
        if (attributes != null) {
            for (final AttributeConfig attribute : attributes) {
                // Elements are added in the given order; null elements are kept as they are.
                mAttributes.add(attribute);
            }
        }
    }

    public TagConfig(final String name, final String content,
            final Collection<AttributeConfig> attributes) {
        mName = name;
        mContent = content;
        if (attributes != null) {
            mAttributes.addAll(attributes);
        }
    }

    public String getName() {
        return mName;
    }

    public String getContent() {
        return mContent;
    }

    public Iterable<AttributeConfig> getAttributes() {
        return mAttributes;
    }

    private final String mName;
    private final String mContent;
    private final List<AttributeConfig> mAttributes = new ArrayList<>();
}
