/*
 * Rebuilds a PageNumber marker from a "PageNumber" element. The scoped span item base reads the
 * shared content into mBuilder, and this class adds the "position" attribute. The parent must be a
 * SpanItemParent, which createBuilder passes to the builder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPositionConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class PageNumberDeserializer extends AbstractScopedSpanItemDeserializer<PageNumber, PageNumber.Builder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<PageNumber>
    {
        @Override
        public PageNumberDeserializer createDeserializer()
        {
            return new PageNumberDeserializer();
        }
    }

    public PageNumberDeserializer()
    {
        super("PageNumber");
    }

    @Override
    protected void deserializeAttributes(Input serializer, DeserializerContext context) throws SerializationException
    {
        // The base attributes go into mBuilder first. The position text is then converted with
        // PageNumberPositionConverter, the same converter the serializer uses, and the serializer
        // leaves the attribute out whenever the position equals the default.
        super.deserializeAttributes(serializer, context);
        mBuilder.setPosition(new PageNumberPositionConverter().deconvert(serializer.getAttributeValue("position")));
    }

    @Override
    protected PageNumber.Builder createBuilder(Object parentObject)
    {
        return PageNumber.builder((SpanItemParent) parentObject);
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
