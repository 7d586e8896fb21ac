/*
 * Defines a scoped span item for a page count that reports a length for each part instance but
 * resolves to empty text. A nested builder creates instances through the inherited scoped-item
 * builder, and cloning and undelete both produce new items carrying this item's scope.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

public class PageCount extends AbstractScopedSpanItem<PageCount>
{
    public static class Builder extends AbstractScopedSpanItem.Builder<PageCount, Builder>
    {
        protected Builder(SpanItemParent parent) {
            super(parent);
        }

        @Override
        protected PageCount createInstance() {
            return new PageCount();
        }
    }

    public static Builder builder(SpanItemParent parent) {
        return new Builder(parent);
    }

    protected PageCount()
    {
    }

    public PageCount(PageNumberScope scope) {
        super(scope);
    }

    @Override
    public int length(AbstractPartInstance partInstance, Language language) {
        // Uses the length stored for this part instance in the inherited map and falls back to 1
        // when none is stored, so an unmeasured item still occupies one position; the language is
        // not consulted.
        Integer textlength = mTextLengthMap.get(partInstance);
        if (textlength != null) {
            return textlength;
        }
        return 1;
    }

    @Override
    public String resolveText(AbstractPartInstance partInstance, Language language) {
        return "";
    }

    @Override
    public Builder getBulder(SpanItemParent parent) {
        return PageCount.builder(parent);
    }

    @Override
    public Undelete<PageCount> createUndelete() {
        // The anonymous Undelete reads mScope when create runs, so it rebuilds the item with the
        // scope this item has at that time.
        return new Undelete<PageCount>() {
            @Override
            public PageCount create(Element dom) {
                return new PageCount(mScope);
            }
        };
    }

    @Override
    public SpanItem cloneSpanItem(Span parent) {
        return builder(parent).copyFrom(this).build();
    }
}
