/*
 * Rebuilds a PageCount marker from a "PageCount" element. The scoped span item base reads the
 * content, and this class only supplies the builder and the rule for which parents are allowed.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class PageCountDeserializer extends AbstractScopedSpanItemDeserializer<PageCount, PageCount.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<PageCount>
    {
        @Override
        public PageCountDeserializer createDeserializer()
        {
            return new PageCountDeserializer();
        }
    }

    public PageCountDeserializer()
    {
        super("PageCount");
    }

    @Override
    protected PageCount.Builder createBuilder(Object parentObject)
    {
        // The cast holds only for parents that pass checkParentObject, and the builder is given
        // that SpanItemParent.
        return PageCount.builder((SpanItemParent) parentObject);
    }

    protected Class<?> getParentObjectClass()
    {
        return SpanItemParent.class;
    }

    protected boolean checkParentObject(Object parentObject)
    {
        return parentObject instanceof SpanItemParent;
    }
}
