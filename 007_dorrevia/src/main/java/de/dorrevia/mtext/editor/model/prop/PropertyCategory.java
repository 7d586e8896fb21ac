/*
 * Groups properties into four categories; each constant hands out sequential idents through its
 * own atomic counter, reports how many it has issued, and keeps a synchronized name-to-property
 * map that Property constructors fill.
 */
package de.dorrevia.mtext.editor.model.prop;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public enum PropertyCategory
{
    DOCUMENT,
    SECTION,
    PARAGRAPH,
    INLINE_IMAGE;

    private final AtomicInteger mLastId = new AtomicInteger();

    private final Map<String, Property<?>> mProperties = Collections.synchronizedMap(new HashMap<String, Property<?>>());

    public int nextId()
    {
        return mLastId.getAndIncrement();
    }

    public int getCount()
    {
        return mLastId.get();
    }

    public Map<String, Property<?>> getProperties()
    {
        return mProperties;
    }
}
