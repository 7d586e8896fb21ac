/*
 * Wraps an ordered list of fallback parts and, under the Nullable contract, reports itself as null
 * when that list is empty.
 */
package de.dorrevia.mtext.tonic.dom.part.ref;

import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.List;

public class FallbackContent<E extends PartRef, P extends Element, T extends Part> implements Nullable {

    private DefaultItemList<Part<E, P, T>> mFallbackContent;

    /**
     * The list is raw, so its elements are not checked against Part at this point.
     */
    public FallbackContent(List content) {
        mFallbackContent = new DefaultItemList<>(content);
    }

    protected FallbackContent() {
        mFallbackContent = new DefaultItemList<>();
    }

    public DefaultItemList<Part<E, P, T>> getContent() {
        return mFallbackContent;
    }

    @Override
    public boolean isNull() {
        return Utils.isEmpty(mFallbackContent);
    }

    /**
     * Only subclasses and this package can add items; the public API only reads.
     */
    protected void add(Part<E, P, T> content) {
        mFallbackContent.add(content);
    }

}
